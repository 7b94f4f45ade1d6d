package com.quarilio.mostdownloaded;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class mostdownloadedJobsTest extends OnlineJobs {
	public mostdownloadedJobsTest() {
		super("mostdownloaded");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
