package com.quarilio.racing;

import com.quarilio.tests.OnlineJobs;

public class racingJobsTest extends OnlineJobs {
	public racingJobsTest() {
		super("racing");
	}
}
