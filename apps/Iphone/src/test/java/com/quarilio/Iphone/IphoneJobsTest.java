package com.quarilio.Iphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;

import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.XMEnDecrypt;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IphoneJobsTest extends OnlineJobs {
	public IphoneJobsTest() {
		super("Iphone");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder, though the file is there. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		byte[] jpg = Files.readAllBytes(new File("../../stubs/www/wallpaper/city/sm_tower.jpg").toPath());
		new File(DefUtils.strWallDownload + "city").mkdirs();
		Files.write(new File(DefUtils.strWallDownload + "city/sm_in.jpg").toPath(), jpg);
		Files.write(new File(DefUtils.strWallPath + "sm_out.jpg").toPath(), jpg);
		new File(DefUtils.strWallLocal + "city").mkdirs();
		String entry = "<Name>%s</Name><Type>img</Type><CoverImg>%1$s</CoverImg><Category>city</Category>\n";
		Files.write(new File(DefUtils.strWallLocal + "city/index.xml").toPath(), XMEnDecrypt.XMEncryptString(
				(String.format(entry, "sm_in.jpg") + String.format(entry, "../../sm_out.jpg")).getBytes("UTF-8")));
		Intent open = new Intent().putExtra("url", Protocals.strHomeRootURL + "city/").putExtra("bookmark", "city");
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), open).setup().get();
		assertEquals(1, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
	}

	/**
	 * The ring library's set and delete toasts go through runOnUiThread: after a download, Delete
	 * removes the mp3 and says so; Set as ringtone on the deleted file says it failed.
	 */
	@Test
	public void ringLibraryToastsDeleteAndFailedSet() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		Object js = shadowOf(web).getJavascriptInterface("apkshare");
		Method download = js.getClass().getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		download.invoke(js, "http://" + Uri.parse(shadowOf(web).getLastLoadedUrl()).getHost() + "/ringtone/"
				+ new File("../../stubs/www/ringtone").list()[0]);
		for (int i = 0; i < 400 && (ShadowDialog.getLatestDialog() instanceof ProgressDialog || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		Field f = lib.getClass().getDeclaredField("strMP3File");
		f.setAccessible(true);
		File mp3 = new File((String) f.get(lib));
		shadowOf(chooser).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp3.exists());
		assertEquals(lib.getString(id("string", "msg_del_success")), ShadowToast.getTextOfLatestToast());
		shadowOf(chooser).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lib.getString(id("string", "tip_set_ring_failed")), ShadowToast.getTextOfLatestToast());
	}
}
