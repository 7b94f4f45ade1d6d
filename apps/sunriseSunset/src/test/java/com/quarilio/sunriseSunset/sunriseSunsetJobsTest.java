/*
 * Passes the name "sunriseSunset" to the shared OnlineJobs test base.
 */
package com.quarilio.sunriseSunset;

import com.quarilio.tests.OnlineJobs;

public class sunriseSunsetJobsTest extends OnlineJobs {
	public sunriseSunsetJobsTest() {
		super("sunriseSunset");
	}
}
