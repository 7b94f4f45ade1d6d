package com.quarilio.hypnotize;

import com.quarilio.tests.OnlineJobs;

public class hypnotizeJobsTest extends OnlineJobs {
	public hypnotizeJobsTest() {
		super("hypnotize");
	}
}
