package com.quarilio.space;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class spaceJobsTest extends OnlineJobs {
	public spaceJobsTest() {
		super("space");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
