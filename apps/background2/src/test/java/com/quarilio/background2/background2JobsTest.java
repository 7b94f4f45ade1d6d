package com.quarilio.background2;

import com.quarilio.tests.OnlineJobs;

public class background2JobsTest extends OnlineJobs {
	public background2JobsTest() {
		super("background2");
	}
}
