package com.quarilio.space;

import com.quarilio.tests.OnlineJobs;

public class spaceJobsTest extends OnlineJobs {
	public spaceJobsTest() {
		super("space");
	}
}
