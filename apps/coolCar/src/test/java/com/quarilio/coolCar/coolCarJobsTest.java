/*
 * Robolectric tests for the coolCar app, built on the shared OnlineJobs base. The ring test plants
 * a symbolic link named like a kept ring that points outside the ring folder, and expects a failed
 * delete that leaves both files. It then swaps in a real file at that path and expects the delete
 * to succeed. deleteKept drives the page bridge by reflection and answers both dialogs.
 */
package com.quarilio.coolCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilio.coolCar.ring.RingLibrary;
import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class coolCarJobsTest extends OnlineJobs {
	public coolCarJobsTest() {
		super("coolCar");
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

	/** coolCar's ring library deletes a kept ring only inside the ring folder: a link there to a file outside stays. */
	@Test
	public void ringLibraryDeletesOnlyInsideTheRingFolder() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(RingLibrary.class).setup().get();
		Object js = shadowOf((WebView) lib.findViewById(R.id.mylibraryweb)).getJavascriptInterface("apkshare");
		String dir = "http://any.example/ringtone";
		// The name joins the hash of the URL's folder part with the base name, so it matches the
		// ring that deleteKept's URL refers to.
		File kept = new File(ringDir(), "bell_tone_" + dir.hashCode() + ".mp3"), outside = new File(DefUtils.strPackageRoot, "outside.mp3");
		Files.write(outside.toPath(), new byte[] {1});
		Files.createSymbolicLink(kept.toPath(), outside.toPath());
		deleteKept(js, dir + "/bell_tone.mp3");
		assertEquals(lib.getString(R.string.msg_del_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(outside.exists() && Files.isSymbolicLink(kept.toPath()));
		// Moving the real file over the link leaves a regular file at the kept path, so the second
		// delete should pass.
		Files.move(outside.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		deleteKept(js, dir + "/bell_tone.mp3");
		assertEquals(lib.getString(R.string.msg_del_success), ShadowToast.getTextOfLatestToast());
		assertFalse(kept.exists());
	}

	/** The page's download(url) of a ring already kept, then Delete and Yes in the dialogs it opens. */
	private static void deleteKept(Object js, String url) throws Exception {
		Method download = js.getClass().getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		download.invoke(js, url);
		// Item 2 is the Delete entry of the first dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted to the main thread, so the toast exists before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
