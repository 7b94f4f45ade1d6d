package com.quarilio.gun;

import com.quarilio.tests.OnlineJobs;

public class gunJobsTest extends OnlineJobs {
	public gunJobsTest() {
		super("gun");
	}
}
