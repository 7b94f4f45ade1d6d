/*
 * Runs the shared online checks from OnlineJobs against the gun app and adds one check of its ring
 * library. The ring test downloads a ringtone through the page's apkshare bridge and swaps the
 * saved file for a symbolic link to a file outside the ring folder. It then drives the option
 * dialog twice: delete must fail and leave the link in place, and setting the file as ringtone
 * must fail.
 */
package com.quarilio.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class gunJobsTest extends OnlineJobs {
	public gunJobsTest() {
		super("gun");
	}

	/**
	 * Delegates to the shared check in OnlineJobs with this app's settings.
	 */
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

	/** gun's RingLibrary sets and deletes only files inside the ring folder: a kept download that resolves outside it is refused. */
	@Test
	public void ringLibraryRefusesFilesOutsideTheRingFolder() throws Exception {
		// The download method is private to the bridge object, so it is fetched by reflection and
		// made accessible before it is invoked.
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		Object js = shadowOf((WebView) lib.findViewById(id("id", "mylibraryweb"))).getJavascriptInterface("apkshare");
		Method download = js.getClass().getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		File dir = ringDir();
		List<String> before = Arrays.asList(dir.list());
		download.invoke(js, "http://any.example/ringtone/bell_tone.mp3");
		// Waits until the progress dialog is gone and the folder holds more entries than before,
		// so the new file is complete when it is picked up.
		await("download", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && dir.list().length > before.size());
		// The new file is the one name absent from the earlier listing; outside.mp3 sits under the
		// package root, outside the ring folder.
		File got = dir.listFiles((d, n) -> !before.contains(n))[0], outside = new File(DefUtils.strPackageRoot, "outside.mp3");
		Files.move(got.toPath(), outside.toPath());
		// The link keeps the downloaded file's name, so the same URL still maps to a path that
		// exists but resolves outside the folder.
		Files.createSymbolicLink(got.toPath(), outside.toPath());
		// A second download of the same URL finds the file present and opens the option dialog at
		// once, with no progress dialog.
		download.invoke(js, "http://any.example/ringtone/bell_tone.mp3");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lib.getString(id("string", "msg_del_fail")), ShadowToast.getTextOfLatestToast());
		assertTrue(Files.isSymbolicLink(got.toPath()));
		// The option dialog from the first lookup is clicked again: item 0 opens the type picker,
		// whose positive button applies the preselected ringtone type.
		shadowOf(choice).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lib.getString(id("string", "tip_set_ring_failed")), ShadowToast.getTextOfLatestToast());
	}
}
