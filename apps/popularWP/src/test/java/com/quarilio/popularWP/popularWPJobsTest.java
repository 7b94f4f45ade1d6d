package com.quarilio.popularWP;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class popularWPJobsTest extends OnlineJobs {
	public popularWPJobsTest() {
		super("popularWP");
	}

	@Test
	public void adsReadAndBannersBySlot() throws Exception {
		assertAdsReadAndBannersBySlot();
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}

	/** The ads group has no banner tap-to-hide. */
	@Override
	protected boolean bannerTapHides() {
		return false;
	}
}
