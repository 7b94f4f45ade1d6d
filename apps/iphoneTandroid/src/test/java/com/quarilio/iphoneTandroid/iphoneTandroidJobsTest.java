package com.quarilio.iphoneTandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class iphoneTandroidJobsTest extends OnlineJobs {
	public iphoneTandroidJobsTest() {
		super("iphoneTandroid");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		assertGridSkipsAlbumsOutsideTheDownloadFolder();
	}

	/**
	 * The ring library deletes only files inside the ring folder: Delete in the chooser after a
	 * download removes the mp3; once the page's audit() has named a file outside, Delete keeps it and
	 * says it failed.
	 */
	@Test
	public void ringLibraryDeletesOnlyInsideTheRingFolder() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		Object js = shadowOf(web).getJavascriptInterface("apkshare");
		Method download = js.getClass().getDeclaredMethod("download", String.class), audit = js.getClass().getDeclaredMethod("audit", String.class);
		download.setAccessible(true);
		audit.setAccessible(true);
		String url = "http://" + Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost() + "/ringtone/" + new File("../../stubs/www/ringtone").list()[0];
		File out = new File(DefUtils.strWallPath, "out.mp3"), dir = new File(DefUtils.strRingPath + "version/" + DefUtils.getAppVersion(lib));
		Files.write(out.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		int files = dir.list().length;
		download.invoke(js, url);
		for (int i = 0; i < 400 && (ShadowDialog.getLatestDialog() instanceof ProgressDialog || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Dialog chooser = ShadowDialog.getLatestDialog();
		audit.invoke(js, out.getPath());
		delete(chooser);
		assertTrue(out.exists());
		assertEquals(lib.getString(id("string", "msg_del_fail")), ShadowToast.getTextOfLatestToast());
		download.invoke(js, url);
		delete(ShadowDialog.getLatestDialog());
		assertEquals(files, dir.list().length);
		assertEquals(lib.getString(id("string", "msg_del_success")), ShadowToast.getTextOfLatestToast());
	}

	/** Picks Delete in the set-as chooser and confirms. */
	private static void delete(Dialog chooser) {
		shadowOf((AlertDialog) chooser).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
