/*
 * Runs the shared online job tests for the background1 app.
 */
package com.quarilio.background1;

import com.quarilio.tests.OnlineJobs;

public class background1JobsTest extends OnlineJobs {
	public background1JobsTest() {
		super("background1");
	}
}
