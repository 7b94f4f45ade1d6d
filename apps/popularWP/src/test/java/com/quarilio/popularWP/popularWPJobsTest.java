package com.quarilio.popularWP;

import com.quarilio.tests.OnlineJobs;

public class popularWPJobsTest extends OnlineJobs {
	public popularWPJobsTest() {
		super("popularWP");
	}
}
