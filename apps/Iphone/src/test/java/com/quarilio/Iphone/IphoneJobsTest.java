package com.quarilio.Iphone;

import com.quarilio.tests.OnlineJobs;

public class IphoneJobsTest extends OnlineJobs {
	public IphoneJobsTest() {
		super("Iphone");
	}
}
