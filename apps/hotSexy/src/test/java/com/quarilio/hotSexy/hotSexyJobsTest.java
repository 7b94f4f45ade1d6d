package com.quarilio.hotSexy;

import com.quarilio.tests.OnlineJobs;

public class hotSexyJobsTest extends OnlineJobs {
	public hotSexyJobsTest() {
		super("hotSexy");
	}
}
