/*
 * Passes the app name "SMS" to the OnlineJobs base constructor; every test comes from the base
 * class.
 */
package com.quarilio.SMS;

import com.quarilio.tests.OnlineJobs;

public class SMSJobsTest extends OnlineJobs {
	public SMSJobsTest() {
		super("SMS");
	}
}
