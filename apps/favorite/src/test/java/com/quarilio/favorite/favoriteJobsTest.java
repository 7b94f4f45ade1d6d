package com.quarilio.favorite;

import com.quarilio.tests.OnlineJobs;

public class favoriteJobsTest extends OnlineJobs {
	public favoriteJobsTest() {
		super("favorite");
	}
}
