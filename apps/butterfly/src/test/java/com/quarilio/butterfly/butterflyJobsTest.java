package com.quarilio.butterfly;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class butterflyJobsTest extends OnlineJobs {
	public butterflyJobsTest() {
		super("butterfly");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
