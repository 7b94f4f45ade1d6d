package com.quarilio.sexy;

import com.quarilio.tests.OnlineJobs;

public class sexyJobsTest extends OnlineJobs {
	public sexyJobsTest() {
		super("sexy");
	}
}
