package com.quarilio.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.WallpaperManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.XMEnDecrypt;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class gunJobsTest extends OnlineJobs {
	public gunJobsTest() {
		super("gun");
	}

	/** The splash reads the ad ids (ads.txt lines 2..n) from the stand-in; a screen adds its banner only while the list holds its slot. */
	@Test
	@SuppressWarnings("unchecked")
	public void adsReadAndBannersBySlot() throws Exception {
		List<String> ads = (List<String>) cls("SplashActivity").getField("mAdsList").get(null);
		ads.clear();
		ListActivity list = localRings();
		List<String> lines = Files.readAllLines(new File("../../stubs/www/ads.txt").toPath());
		assertEquals(lines.subList(1, lines.size()), ads);
		assertTrue(((ViewGroup) list.findViewById(id("id", "adlayout"))).getChildAt(0) instanceof AdView);
		ads.subList(1, ads.size()).clear();
		list.getListView().performItemClick(null, 0, 0);
		Activity p = Robolectric.buildActivity(cls("ring.RingPreviewerActivity"), shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(0, ((ViewGroup) p.findViewById(id("id", "adlayout"))).getChildCount());
	}

	/** GridActivity skips an album whose local path climbs out of the download folder, though the file it names is there. */
	@Test
	public void albumOutsideTheDownloadFolderIsSkipped() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		String jpg = new File(DefUtils.strWallLocal).list((d, n) -> n.endsWith(".jpg"))[0];
		String name = "../../" + DefUtils.strWallLocal.substring(DefUtils.strWallPath.length()) + jpg;
		File index = new File(DefUtils.strWallLocal + "city/index.xml");
		index.getParentFile().mkdirs();
		Files.write(index.toPath(), XMEnDecrypt.XMEncryptString(("<Name>" + name
				+ "</Name><Type>img</Type><CoverImg>" + name + "</CoverImg><Category>city</Category>").getBytes("UTF-8")));
		String url = Protocals.strHomeRootURL + "city/";
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"),
				new Intent(start, cls("wallpaper.GridActivity")).putExtra("url", url).putExtra("bookmark", url)).setup().get();
		assertEquals(0, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
		assertEquals(grid.getString(id("string", "txt_no_wifi_data")), ShadowToast.getTextOfLatestToast());
	}

	/** gun's RingLibrary sets and deletes only files inside the ring folder: a kept download that resolves outside it is refused. */
	@Test
	public void ringLibraryRefusesFilesOutsideTheRingFolder() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		Object js = shadowOf((WebView) lib.findViewById(id("id", "mylibraryweb"))).getJavascriptInterface("apkshare");
		Method download = js.getClass().getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		File dir = ringDir();
		List<String> before = Arrays.asList(dir.list());
		download.invoke(js, "http://any.example/ringtone/bell_tone.mp3");
		await("download", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && dir.list().length > before.size());
		File got = dir.listFiles((d, n) -> !before.contains(n))[0], outside = new File(DefUtils.strPackageRoot, "outside.mp3");
		Files.move(got.toPath(), outside.toPath());
		Files.createSymbolicLink(got.toPath(), outside.toPath());
		download.invoke(js, "http://any.example/ringtone/bell_tone.mp3");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lib.getString(id("string", "msg_del_fail")), ShadowToast.getTextOfLatestToast());
		assertTrue(Files.isSymbolicLink(got.toPath()));
		shadowOf(choice).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lib.getString(id("string", "tip_set_ring_failed")), ShadowToast.getTextOfLatestToast());
	}

	/** The suite's viewer job, but the ads group has no banner tap-to-hide (job 42): a tapped banner stays. */
	@Override
	@Test
	public void imageViewerDownloadsSetsAndSaves() throws Exception {
		Activity lib = suite("library");
		String album = this.<List<String>>suite("albums", lib).get(0);
		Activity grid = suite("grid", (Intent) suite("follow", lib, album));
		GridView g = grid.findViewById(id("id", "grid"));
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(cls("wallpaper.ImgActivity").getName(), open.getComponent().getClassName());
		Activity img = Robolectric.buildActivity(cls("wallpaper.ImgActivity"), open).setup().get();
		File dir = new File(DefUtils.strWallLocal + suite("rel", album));
		View prev = img.findViewById(id("id", "prev1")), next = img.findViewById(id("id", "next1"));
		View bar = img.findViewById(id("id", "img_progressbar"));
		await("first image", () -> jpgs(dir).length == 1 && !bar.isShown());
		assertNotNull(((ImageView) img.findViewById(id("id", "image"))).getDrawable());
		String first = jpgs(dir)[0];
		suite("sameBytes", new File("../../stubs/www/wallpaper/" + suite("rel", album) + first), new File(dir, first));
		assertFalse(prev.isShown());
		next.performClick();
		await("second image", () -> jpgs(dir).length == 2 && !bar.isShown());
		assertTrue(prev.isShown());
		prev.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prev.isShown());

		shadowOf(img).clickMenuItem(id("id", "set_wallpaper"));
		await("wallpaper", () -> shadowOf(WallpaperManager.getInstance(img)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		shadowOf(img).clickMenuItem(1002);
		File saved = new File(DefUtils.strWallLocal, first);
		await("saved", () -> saved.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		Activity local = Robolectric.buildActivity(cls("wallpaper.WallGridActivity")).setup().get();
		assertTrue(this.<List<String>>suite("field", local, "mList").contains(saved.getAbsolutePath()));

		View banner = ((ViewGroup) img.findViewById(id("id", "adlayout"))).getChildAt(0);
		banner.performClick();
		assertTrue(banner.isShown());
		next.performClick();
		next.performClick();
		await("third image", () -> jpgs(dir).length == 3 && !bar.isShown());
		next.performClick();
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(img.getString(id("string", "tips_lastimg")), shadowOf(more).getMessage().toString());
		more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(img.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(img).getResultCode());
		shadowOf(grid).receiveResult(open, Activity.RESULT_OK, shadowOf(img).getResultIntent());
		assertTrue(grid.isFinishing());
	}

	private static String[] jpgs(File dir) {
		String[] l = dir.list((d, n) -> n.endsWith(".jpg"));
		return l == null ? new String[0] : l;
	}

	private void await(String what, BooleanSupplier done) throws Exception {
		suite("await", what, done);
	}

	/** One of the suite's own (private) helpers in OnlineJobs, by name. */
	@SuppressWarnings("unchecked")
	private <T> T suite(String name, Object... args) throws Exception {
		for (Method m : OnlineJobs.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return (T) m.invoke(this, args);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Error) throw (Error) e.getCause();
					throw (Exception) e.getCause();
				}
			}
		throw new AssertionError(name);
	}
}
