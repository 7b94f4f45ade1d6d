package com.quarilio.waterfall;

import com.quarilio.tests.OnlineJobs;

public class waterfallJobsTest extends OnlineJobs {
	public waterfallJobsTest() {
		super("waterfall");
	}
}
