/*
 * Binds the shared OnlineJobs base to the app name "DJ" through its constructor.
 */
package com.quarilio.DJ;

import com.quarilio.tests.OnlineJobs;

public class DJJobsTest extends OnlineJobs {
	public DJJobsTest() {
		super("DJ");
	}
}
