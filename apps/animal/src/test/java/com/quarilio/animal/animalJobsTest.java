/*
 * Subclasses OnlineJobs, passing "animal" to its constructor with no other setup.
 */
package com.quarilio.animal;

import com.quarilio.tests.OnlineJobs;

public class animalJobsTest extends OnlineJobs {
	public animalJobsTest() {
		super("animal");
	}
}
