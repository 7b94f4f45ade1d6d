package com.quarilio.hypnotize;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class hypnotizeJobsTest extends OnlineJobs {
	public hypnotizeJobsTest() {
		super("hypnotize");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
