package com.quarilio.touchHeart;

import com.quarilio.tests.OnlineJobs;

public class touchHeartJobsTest extends OnlineJobs {
	public touchHeartJobsTest() {
		super("touchHeart");
	}
}
