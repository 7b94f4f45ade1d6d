package com.quarilio.hotSexy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.quarilio.tests.OnlineJobs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class hotSexyJobsTest extends OnlineJobs {
	public hotSexyJobsTest() {
		super("hotSexy");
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

	/** hotSexy's RingLibrary keeps a link in the app only on its own host over http: https or a look-alike host leaves for the browser. */
	@Test
	public void ringLibraryKeepsOnlyItsExactHost() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		String host = Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost();
		for (String out : new String[] {"https://" + host + "/a.html", "http://" + host + ".other.example/a.html"}) {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, out);
			assertEquals(out, shadowOf(lib).getNextStartedActivity().getDataString());
		}
	}
}
