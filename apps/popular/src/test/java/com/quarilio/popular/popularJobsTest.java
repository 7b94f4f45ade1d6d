package com.quarilio.popular;

import com.quarilio.tests.OnlineJobs;

public class popularJobsTest extends OnlineJobs {
	public popularJobsTest() {
		super("popular");
	}
}
