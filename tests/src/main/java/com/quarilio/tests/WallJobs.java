package com.quarilio.tests;

/** Jobs of the local wallpapers and the recommend page: the grid, the viewer and MoreRing. */
public abstract class WallJobs extends RingJobs {
	protected WallJobs(String app) {
		super(app);
	}
}
