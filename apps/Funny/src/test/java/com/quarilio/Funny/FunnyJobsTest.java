/*
 * Runs the shared OnlineJobs tests for the app named Funny.
 */
package com.quarilio.Funny;

import com.quarilio.tests.OnlineJobs;

public class FunnyJobsTest extends OnlineJobs {
	public FunnyJobsTest() {
		super("Funny");
	}
}
