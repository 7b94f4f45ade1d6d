// Stand-in for the banner size of the old com.google.ads ad SDK, which is not rebuilt.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
