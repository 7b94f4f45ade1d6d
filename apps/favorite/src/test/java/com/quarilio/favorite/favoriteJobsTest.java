package com.quarilio.favorite;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;

public class favoriteJobsTest extends OnlineJobs {
	public favoriteJobsTest() {
		super("favorite");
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
