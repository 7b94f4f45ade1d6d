package com.quarilio.coolCar;

import com.quarilio.tests.OnlineJobs;

public class coolCarJobsTest extends OnlineJobs {
	public coolCarJobsTest() {
		super("coolCar");
	}
}
