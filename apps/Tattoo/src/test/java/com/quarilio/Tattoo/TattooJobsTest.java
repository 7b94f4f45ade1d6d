/*
 * Reuses OnlineJobs unchanged, passing the fixed name "Tattoo" to its constructor.
 */
package com.quarilio.Tattoo;

import com.quarilio.tests.OnlineJobs;

public class TattooJobsTest extends OnlineJobs {
	public TattooJobsTest() {
		super("Tattoo");
	}
}
