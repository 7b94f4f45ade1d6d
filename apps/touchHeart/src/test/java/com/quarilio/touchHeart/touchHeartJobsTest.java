/*
 * Runs the inherited OnlineJobs ads-and-banner check for the app name "touchHeart", overriding
 * bannerTapHides to return false.
 */
package com.quarilio.touchHeart;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class touchHeartJobsTest extends OnlineJobs {
	public touchHeartJobsTest() {
		super("touchHeart");
	}

	@Test
	public void adsReadAndBannersBySlot() throws Exception {
		assertAdsReadAndBannersBySlot();
	}

	/** The ads group has no banner tap-to-hide. */
	@Override
	protected boolean bannerTapHides() {
		return false;
	}
}
