package com.quarilio.popular;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class popularJobsTest extends OnlineJobs {
	public popularJobsTest() {
		super("popular");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
