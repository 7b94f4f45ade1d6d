package com.quarilio.DJ;

import com.quarilio.tests.StartJobs;

public class DJJobsTest extends StartJobs {
	public DJJobsTest() {
		super("DJ");
	}
}
