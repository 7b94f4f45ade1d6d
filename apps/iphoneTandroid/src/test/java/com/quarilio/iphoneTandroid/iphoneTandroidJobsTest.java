package com.quarilio.iphoneTandroid;

import com.quarilio.tests.OnlineJobs;

public class iphoneTandroidJobsTest extends OnlineJobs {
	public iphoneTandroidJobsTest() {
		super("iphoneTandroid");
	}
}
