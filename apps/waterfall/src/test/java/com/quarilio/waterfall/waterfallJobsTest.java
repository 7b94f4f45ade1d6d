/*
 * Runs the shared online job tests against the waterfall app and adds the check that ad ids are
 * read and banners follow their slot.
 */
package com.quarilio.waterfall;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class waterfallJobsTest extends OnlineJobs {
	public waterfallJobsTest() {
		super("waterfall");
	}

	@Test
	public void adsReadAndBannersBySlot() throws Exception {
		assertAdsReadAndBannersBySlot();
	}

	/** The ads group has no banner tap-to-hide. */
	@Override
	protected boolean bannerTapHides() {
		// With false, the image viewer test expects the banner to stay shown after a tap.
		return false;
	}
}
