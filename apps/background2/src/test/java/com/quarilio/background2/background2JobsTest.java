package com.quarilio.background2;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class background2JobsTest extends OnlineJobs {
	public background2JobsTest() {
		super("background2");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
