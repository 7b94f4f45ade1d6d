package com.quarilio.coolCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.quarilio.coolCar.ring.RingLibrary;
import com.quarilio.coolCar.wallpaper.ImgActivity;
import com.quarilio.coolCar.wallpaper.WallGridActivity;
import com.quarilio.coolCar.wallpaper.WallTab;
import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class coolCarJobsTest extends OnlineJobs {
	public coolCarJobsTest() {
		super("coolCar");
	}

	/** Online, the splash reads the ad ids (ads.txt lines 2..n) from the stand-in, offline none; a screen adds its banner only while the list holds its slot. */
	@Test
	public void adsReadAndBannersBySlot() throws Exception {
		List<String> ads = SplashActivity.mAdsList;
		ads.clear();
		Activity start = launch();
		List<String> lines = Files.readAllLines(new File("../../stubs/www/ads.txt").toPath());
		assertEquals(lines.subList(1, lines.size()), ads);
		start.findViewById(R.id.btn_wall).performClick();
		Robolectric.buildActivity(WallTab.class, shadowOf(start).getNextStartedActivity()).setup();
		assertTrue(banner(WallGridActivity.class) instanceof AdView);
		ads.subList(2, ads.size()).clear();
		assertNull(banner(WallGridActivity.class));
		ads.clear();
		for (NetworkInfo n : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		launch();
		assertTrue(ads.isEmpty());
	}

	/** coolCar's ring library deletes a kept ring only inside the ring folder: a link there to a file outside stays. */
	@Test
	public void ringLibraryDeletesOnlyInsideTheRingFolder() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(RingLibrary.class).setup().get();
		Object js = shadowOf((WebView) lib.findViewById(R.id.mylibraryweb)).getJavascriptInterface("apkshare");
		String dir = "http://any.example/ringtone";
		File kept = new File(ringDir(), "bell_tone_" + dir.hashCode() + ".mp3"), outside = new File(DefUtils.strPackageRoot, "outside.mp3");
		Files.write(outside.toPath(), new byte[] {1});
		Files.createSymbolicLink(kept.toPath(), outside.toPath());
		deleteKept(js, dir + "/bell_tone.mp3");
		assertEquals(lib.getString(R.string.msg_del_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(outside.exists() && Files.isSymbolicLink(kept.toPath()));
		Files.move(outside.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		deleteKept(js, dir + "/bell_tone.mp3");
		assertEquals(lib.getString(R.string.msg_del_success), ShadowToast.getTextOfLatestToast());
		assertFalse(kept.exists());
	}

	/** The suite's image viewer job, but the ads group has no banner tap-to-hide (job 42): a tapped banner stays. */
	@Override
	@Test
	public void imageViewerDownloadsSetsAndSaves() throws Exception {
		Activity lib = suite("library");
		String album = this.<List<String>>suite("albums", lib).get(0), rel = suite("rel", album);
		Activity grid = suite("grid", (Intent) suite("follow", lib, album));
		GridView g = grid.findViewById(R.id.grid);
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImgActivity.class.getName(), open.getComponent().getClassName());
		Activity img = Robolectric.buildActivity(ImgActivity.class, open).setup().get();
		File dir = new File(DefUtils.strWallLocal + rel);
		View prev = img.findViewById(R.id.prev1), next = img.findViewById(R.id.next1), bar = img.findViewById(R.id.img_progressbar);
		await("first image", () -> jpgs(dir) == 1 && !bar.isShown());
		assertNotNull(((ImageView) img.findViewById(R.id.image)).getDrawable());
		String first = dir.list((d, n) -> n.endsWith(".jpg"))[0];
		suite("sameBytes", new File("../../stubs/www/wallpaper/" + rel + first), new File(dir, first));
		assertFalse(prev.isShown());
		next.performClick();
		await("second image", () -> jpgs(dir) == 2 && !bar.isShown());
		assertTrue(prev.isShown());
		prev.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prev.isShown());

		shadowOf(img).clickMenuItem(R.id.set_wallpaper);
		await("wallpaper", () -> shadowOf(WallpaperManager.getInstance(img)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		shadowOf(img).clickMenuItem(1002);
		File saved = new File(DefUtils.strWallLocal, first);
		await("saved", () -> saved.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		Activity local = Robolectric.buildActivity(WallGridActivity.class).setup().get();
		assertTrue(this.<List<String>>suite("field", local, "mList").contains(saved.getAbsolutePath()));

		View banner = ((ViewGroup) img.findViewById(R.id.adlayout)).getChildAt(0);
		banner.performClick();
		assertTrue(banner.isShown());
		next.performClick();
		next.performClick();
		await("third image", () -> jpgs(dir) == 3 && !bar.isShown());
		next.performClick();
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(img.getString(R.string.tips_lastimg), shadowOf(more).getMessage().toString());
		more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(img).getResultCode());
		shadowOf(grid).receiveResult(open, Activity.RESULT_OK, shadowOf(img).getResultIntent());
		assertTrue(img.isFinishing() && grid.isFinishing());
	}

	/** The banner a freshly built screen adds to its ad layout, or null. */
	private static View banner(Class<? extends Activity> screen) {
		return ((ViewGroup) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.adlayout)).getChildAt(0);
	}

	/** The page's download(url) of a ring already kept, then Delete and Yes in the dialogs it opens. */
	private static void deleteKept(Object js, String url) throws Exception {
		Method download = js.getClass().getDeclaredMethod("download", String.class);
		download.setAccessible(true);
		download.invoke(js, url);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int jpgs(File dir) {
		String[] l = dir.list((d, n) -> n.endsWith(".jpg"));
		return l == null ? 0 : l.length;
	}

	private void await(String what, java.util.function.BooleanSupplier done) throws Exception {
		suite("await", what, done);
	}

	/** One of the suite's own private helpers in OnlineJobs, by name. */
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
