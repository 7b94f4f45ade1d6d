/*
 * Passes the name terrorist to OnlineJobs; all behaviour is inherited.
 */
package com.quarilio.terrorist;

import com.quarilio.tests.OnlineJobs;

public class terroristJobsTest extends OnlineJobs {
	public terroristJobsTest() {
		super("terrorist");
	}
}
