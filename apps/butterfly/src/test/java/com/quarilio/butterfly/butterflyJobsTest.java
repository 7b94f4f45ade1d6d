package com.quarilio.butterfly;

import com.quarilio.tests.OnlineJobs;

public class butterflyJobsTest extends OnlineJobs {
	public butterflyJobsTest() {
		super("butterfly");
	}
}
