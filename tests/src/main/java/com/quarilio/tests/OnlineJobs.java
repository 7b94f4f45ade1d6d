package com.quarilio.tests;

/** Jobs that go through the web stand-in: the ring library, the wallpaper library, the album grid and the image viewer. */
public abstract class OnlineJobs extends WallJobs {
	protected OnlineJobs(String app) {
		super(app);
	}
}
