package com.quarilio.iphoneTandroid;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class iphoneTandroidJobsTest extends OnlineJobs {
	public iphoneTandroidJobsTest() {
		super("iphoneTandroid");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
