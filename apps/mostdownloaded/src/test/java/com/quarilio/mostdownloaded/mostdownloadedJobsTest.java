package com.quarilio.mostdownloaded;

import com.quarilio.tests.OnlineJobs;

public class mostdownloadedJobsTest extends OnlineJobs {
	public mostdownloadedJobsTest() {
		super("mostdownloaded");
	}
}
