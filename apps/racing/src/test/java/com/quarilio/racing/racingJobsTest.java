package com.quarilio.racing;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class racingJobsTest extends OnlineJobs {
	public racingJobsTest() {
		super("racing");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}
}
