/*
 * Sets up the OnlineJobs test base for the app name "baby" and adds no tests of its own.
 */
package com.quarilio.baby;

import com.quarilio.tests.OnlineJobs;

public class babyJobsTest extends OnlineJobs {
	public babyJobsTest() {
		super("baby");
	}
}
