/*
 * Reuses OnlineJobs for this app by passing "love", the app's folder name, to the superclass
 * constructor.
 */
package com.quarilio.love;

import com.quarilio.tests.OnlineJobs;

public class loveJobsTest extends OnlineJobs {
	public loveJobsTest() {
		super("love");
	}
}
