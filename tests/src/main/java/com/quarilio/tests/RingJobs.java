package com.quarilio.tests;

/** Jobs of the local ringtones: the ring tab menus, the list, the previewer, set as and assign to a contact. */
public abstract class RingJobs extends StartJobs {
	protected RingJobs(String app) {
		super(app);
	}
}
