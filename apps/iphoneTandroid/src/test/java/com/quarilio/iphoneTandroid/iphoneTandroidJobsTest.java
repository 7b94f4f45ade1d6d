package com.quarilio.iphoneTandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

	/**
	 * GridActivity skips an album entry whose file lies outside the download folder: the album's
	 * index.xml, cached from an earlier visit, also lists "../../out.jpg", whose file exists; only the
	 * album's own thumbnails show.
	 */
	@Test
	public void albumGridSkipsEntriesOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Activity wall = Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup().get();
		Activity lib = Robolectric.buildActivity(cls("wallpaper.ImageLibrary"), new Intent(wall, cls("wallpaper.ImageLibrary"))).setup().get();
		File www = new File("../../stubs/www/wallpaper/city"), thumbs = new File(DefUtils.strWallDownload, "city"), cache = new File(DefUtils.strWallLocal, "city");
		thumbs.mkdirs();
		cache.mkdirs();
		String[] sm = www.list((d, n) -> n.startsWith("sm_"));
		for (String t : sm) Files.copy(new File(www, t).toPath(), new File(thumbs, t).toPath());
		Files.copy(new File(www, sm[0]).toPath(), new File(DefUtils.strWallPath, "out.jpg").toPath());
		String xml = Files.readString(new File(www, "index.xml").toPath()).replace("</Albums>",
				"<Name>../../out.jpg</Name><Type>img</Type><CoverImg>out.jpg</CoverImg><Category>city</Category></Albums>");
		Files.write(new File(cache, "index.xml").toPath(), XMEnDecrypt.XMEncryptString(xml.getBytes("UTF-8")));
		WebView web = lib.findViewById(id("id", "web"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Protocals.strHomeRootURL + "city/");
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), shadowOf(lib).getNextStartedActivity()).setup().get();
		assertEquals(sm.length, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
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
