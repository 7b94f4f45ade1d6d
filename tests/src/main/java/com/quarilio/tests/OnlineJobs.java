package com.quarilio.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.XMEnDecrypt;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs that go through the web stand-in: the ring library, the wallpaper library, the album grid and the image viewer. */
public abstract class OnlineJobs extends WallJobs {
	private static final File WWW = new File("../../stubs/www");

	protected OnlineJobs(String app) {
		super(app);
	}

	/**
	 * The ring library page comes from the stand-in; outside links leave for the browser, Refresh, Home
	 * and Back work on the page; the page's audit(url) streams a preview and download(url) fetches the
	 * mp3 into the ring folder and offers set as / assign / delete / play.
	 */
	@Test
	public void ringLibraryPreviewsAndDownloads() throws Exception {
		Activity lib = ringLibrary();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		String home = shadowOf(web).getLastLoadedUrl(), url = mp3s(web).get(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page.html");
		assertEquals(Intent.ACTION_VIEW, shadowOf(lib).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "http://" + Uri.parse(home).getHost() + ".elsewhere.example/page.html");
		assertEquals(Intent.ACTION_VIEW, shadowOf(lib).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, url);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		shadowOf(lib).clickMenuItem(id("id", "home"));
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		shadowOf(lib).clickMenuItem(id("id", "refresh"));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).setCanGoBack(true);
		lib.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		Object js = shadowOf(web).getJavascriptInterface("apkshare");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		page(js, "audit", url);
		MediaPlayer player = field(lib, "previewPlayer");
		await("preview", () -> player.isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		File dir = new File(DefUtils.strRingPath + "version/" + DefUtils.getAppVersion(lib));
		List<String> before = Arrays.asList(dir.list());
		chooser(lib, js, url);
		String[] got = dir.list((d, n) -> !before.contains(n));
		assertEquals(1, got.length);
		sameBytes(new File(WWW, "ringtone/" + url.substring(url.lastIndexOf('/') + 1)), new File(dir, got[0]));
	}

	/** A download the stand-in doesn't hold (404): the loading dialog closes, no file, no choice. */
	@Test
	public void ringLibraryWrongUrlLeavesNoFile() throws Exception {
		Activity lib = ringLibrary();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		String url = mp3s(web).get(0);
		File dir = new File(DefUtils.strRingPath + "version/" + DefUtils.getAppVersion(lib));
		int files = dir.list().length;
		page(shadowOf(web).getJavascriptInterface("apkshare"), "download", url.replace(".mp3", "_gone.mp3"));
		ProgressDialog loading = field(lib, "dialog");
		await("loading closed", () -> ShadowDialog.getShownDialogs().contains(loading) && !loading.isShowing());
		assertEquals(loading, ShadowDialog.getLatestDialog());
		assertEquals(files, dir.list().length);
	}

	/** A second tone previewed while the first still plays plays in its place; a preview that fails closes its dialog. */
	@Test
	public void ringLibraryPreviewsAgainAndClosesAFailedPreview() throws Exception {
		Activity lib = ringLibrary();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		List<String> urls = mp3s(web);
		Object js = shadowOf(web).getJavascriptInterface("apkshare");
		for (String url : urls.subList(0, 2)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer player = field(lib, "previewPlayer");
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		audit(bridge, js, urls.get(0));
		await("first preview", () -> player.isPlaying());
		audit(bridge, js, urls.get(1));
		await("second preview", () -> DataSource.toDataSource(urls.get(1)).equals(shadowOf(player).getDataSource()) && player.isPlaying());
		audit(bridge, js, urls.get(0).replace(".mp3", "_gone.mp3"));
		await("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		bridge.quitSafely();
	}

	/** Play on a downloaded tone keeps its stop dialog up while the tone plays. */
	@Test
	public void ringLibraryPlayKeepsItsDialogWhilePlaying() throws Exception {
		Activity lib = ringLibrary();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		chooser(lib, shadowOf(web).getJavascriptInterface("apkshare"), mp3s(web).get(0));
		String[] options = lib.getResources().getStringArray(id("array", "set_ring_option"));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(options).indexOf("Play"));
		MediaPlayer player = field(lib, "previewPlayerPrev");
		await("play", () -> player.isPlaying());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Delete in the set-as chooser removes the downloaded tone, and only a file inside the ring folder: once
	 * the page's audit() has named a file outside, Delete keeps that file, and its toast says what happened.
	 */
	@Test
	public void ringLibraryDeletesOnlyInsideTheRingFolder() throws Exception {
		Activity lib = ringLibrary();
		WebView web = lib.findViewById(id("id", "mylibraryweb"));
		Object js = shadowOf(web).getJavascriptInterface("apkshare");
		String url = mp3s(web).get(0);
		File out = new File(DefUtils.strWallPath, "out.mp3"), dir = new File(DefUtils.strRingPath + "version/" + DefUtils.getAppVersion(lib));
		Files.write(out.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		int files = dir.list().length;
		Dialog chooser = chooser(lib, js, url);
		page(js, "audit", out.getPath());
		delete(chooser);
		assertTrue(out.exists());
		assertEquals(lib.getString(id("string", dir.list().length > files ? "msg_del_fail" : "msg_del_success")), ShadowToast.getTextOfLatestToast());
		delete(chooser(lib, js, url));
		assertEquals(files, dir.list().length);
		assertEquals(lib.getString(id("string", "msg_del_success")), ShadowToast.getTextOfLatestToast());
	}

	/** The page's download(url), then the set-as chooser it opens once the tone is in the ring folder. */
	private Dialog chooser(Activity lib, Object js, String url) throws Exception {
		page(js, "download", url);
		String[] options = lib.getResources().getStringArray(id("array", "set_ring_option"));
		await("set-as choice", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& Arrays.equals(options, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
		return ShadowDialog.getLatestDialog();
	}

	/** Picks Delete in the set-as chooser and confirms. */
	private static void delete(Dialog chooser) {
		shadowOf((AlertDialog) chooser).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the page's audit(url) on one lasting bridge thread, as the WebView does for every call of a page. */
	private static void audit(HandlerThread bridge, Object js, String url) throws Exception {
		Method m = js.getClass().getDeclaredMethod("audit", String.class);
		m.setAccessible(true);
		FutureTask<Object> call = new FutureTask<>(() -> m.invoke(js, url));
		new Handler(bridge.getLooper()).post(call);
		call.get();
	}

	/** A search opens no page, and leaves no endless loading dialog. */
	@Test
	public void ringLibrarySearchLeavesNoLoadingDialog() throws Exception {
		ringLibrary();
		Robolectric.buildActivity(cls("ring.RingLibrary"), new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bell")).setup();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A catalogue link with a scheme no installed app opens leaves the library open instead of crashing it. */
	@Test
	public void wallpaperLibraryIgnoresLinksNoAppOpens() throws Exception {
		Activity lib = library();
		shadowOf(lib.getApplication()).checkActivities(true);
		follow(lib, "unknown-scheme:page");
		assertFalse(lib.isFinishing());
	}

	/** Leaving the wallpaper library before its page has loaded (a rotation, say) closes its loading dialog with it. */
	@Test
	public void wallpaperLibraryLeftWhileLoadingClosesItsDialog() throws Exception {
		ActivityController<Activity> lib = Robolectric.buildActivity(this.<Activity>cls("wallpaper.ImageLibrary")).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		lib.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	/**
	 * The catalogue's album links open GridActivity with the album as url and bookmark; albums saved
	 * there (Save album) are listed, open again, and can be removed.
	 */
	@Test
	public void wallpaperLibraryOpensAlbumsAndSavedOnes() throws Exception {
		Activity lib = library();
		String album = albums(lib).get(0);
		Intent open = follow(lib, album);
		assertEquals(cls("wallpaper.GridActivity").getName(), open.getComponent().getClassName());
		assertEquals(album, open.getStringExtra("url"));
		assertEquals(album, open.getStringExtra("bookmark"));
		shadowOf(grid(open)).clickMenuItem(id("id", "savegrid"));

		Menu menu = new RoboMenu(lib);
		lib.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(lib.getString(id("string", "txt_localimg")))) lib.onOptionsItemSelected(menu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
		ListView saved = lib.findViewById(id("id", "category_list"));
		assertTrue(saved.isShown());
		assertEquals(1, saved.getCount());
		assertEquals(Uri.parse(album).getLastPathSegment(),
				((TextView) saved.getChildAt(0).findViewById(id("id", "tv_txt_cat"))).getText().toString());
		shadowOf(saved).performItemClick(0);
		assertEquals(album, shadowOf(lib).getNextStartedActivity().getStringExtra("url"));
		saved.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lib.getString(id("string", "tip_del_album")), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, saved.getCount());
	}

	/** The album's thumbnails come from the stand-in and show; Save album says saved, then that it exists. */
	@Test
	public void albumGridShowsThumbnailsAndSavesTheAlbum() throws Exception {
		Activity lib = library();
		String album = albums(lib).get(0);
		Activity grid = grid(follow(lib, album));
		GridView g = grid.findViewById(id("id", "grid"));
		for (int i = 0; i < g.getCount(); i++) assertNotNull(g.getItemAtPosition(i));
		String[] thumbs = new File(DefUtils.strWallDownload + rel(album)).list();
		assertEquals(g.getCount(), thumbs.length);
		for (String t : thumbs) sameBytes(new File(WWW, "wallpaper/" + rel(album) + t), new File(DefUtils.strWallDownload + rel(album) + t));
		shadowOf(grid).clickMenuItem(id("id", "savegrid"));
		assertEquals(grid.getString(id("string", "txt_album_save")), ShadowToast.getTextOfLatestToast());
		shadowOf(grid).clickMenuItem(id("id", "savegrid"));
		assertEquals(grid.getString(id("string", "txt_album_save_exist")), ShadowToast.getTextOfLatestToast());
	}

	/** An album the stand-in doesn't hold (404 on its index.xml): the no-data notice, and OK closes the grid. */
	@Test
	public void albumGridWithoutDataShowsItsNotice() throws Exception {
		Activity lib = library();
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), follow(lib, albums(lib).get(0) + "gone/")).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(id("string", "txt_no_wifi_data")), shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid.isFinishing());
	}

	/** An album link outside the wallpaper root (the site's top page) fails to load: the grid says so instead of staying silent. */
	@Test
	public void albumGridOutsideTheRootSaysItHasNoData() throws Exception {
		library();
		Intent open = new Intent().putExtra("url", Uri.parse(Protocals.strHomeRootURL).buildUpon().path("/").toString()).putExtra("bookmark", "top");
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(grid.getString(id("string", "txt_no_wifi_data")), ShadowToast.getTextOfLatestToast());
	}

	/** Thumbnails that fail to download (404) still let the ones queued behind them load. */
	@Test
	public void albumGridLoadsQueuedThumbnailsAfterFailedOnes() throws Exception {
		library();
		new File(DefUtils.strWallLocal + "city").mkdirs();
		String entry = "<Name>%s</Name><Type>img</Type><CoverImg>%1$s</CoverImg><Category>city</Category>\n";
		StringBuilder index = new StringBuilder();
		for (String t : new String[] {"sm_gone1.jpg", "sm_gone2.jpg", "sm_gone3.jpg", "sm_street.jpg", "sm_sunset.jpg", "sm_tower.jpg"})
			index.append(String.format(entry, t));
		Files.write(new File(DefUtils.strWallLocal + "city/index.xml").toPath(), XMEnDecrypt.XMEncryptString(index.toString().getBytes("UTF-8")));
		Intent open = new Intent().putExtra("url", Protocals.strHomeRootURL + "city/").putExtra("bookmark", "city");
		GridView g = Robolectric.buildActivity(cls("wallpaper.GridActivity"), open).setup().get().findViewById(id("id", "grid"));
		await("queued thumbnails", () -> g.getCount() == 3);
	}

	/** Leaving the album grid while its images download starts none of those still queued behind them. */
	@Test
	public void albumGridLeftWhileLoadingStartsNoQueuedDownload() throws Exception {
		library();
		String entry = "<Name>%s</Name><Type>img</Type><CoverImg>%1$s</CoverImg><Category>all</Category>\n";
		StringBuilder index = new StringBuilder();
		for (String album : new String[] {"city", "nature"})
			for (String jpg : jpgs(new File(WWW, "wallpaper/" + album)))
				index.append(String.format(entry, album + "/" + jpg));
		Files.write(new File(DefUtils.strWallLocal + "index.xml").toPath(), XMEnDecrypt.XMEncryptString(index.toString().getBytes("UTF-8")));
		ActivityController<Activity> grid = Robolectric.buildActivity(this.<Activity>cls("wallpaper.GridActivity"),
				new Intent().putExtra("url", Protocals.strHomeRootURL).putExtra("bookmark", "all")).setup();
		List<?> queued = new ArrayList<>(OnlineJobs.<List<?>>field(grid.get(), "mDataAlbumProc"));
		assertFalse(queued.isEmpty());
		grid.pause().stop().destroy();
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (Object album : queued)
			assertFalse(((Protocals.Album) album).name, new File(DefUtils.strWallDownload + ((Protocals.Album) album).name).exists());
	}

	/**
	 * A thumbnail opens ImgActivity: each full image is downloaded and shown, prev/next, Set wallpaper,
	 * Save into the local wallpapers, a banner tap hides it (where the app has that), and the last
	 * image asks for more: OK closes the viewer and the grid with RESULT_OK.
	 */
	@Test
	public void imageViewerDownloadsSetsAndSaves() throws Exception {
		Activity lib = library();
		String album = albums(lib).get(0);
		Activity grid = grid(follow(lib, album));
		GridView g = grid.findViewById(id("id", "grid"));
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(cls("wallpaper.ImgActivity").getName(), open.getComponent().getClassName());
		Activity img = Robolectric.buildActivity(cls("wallpaper.ImgActivity"), open).setup().get();
		File dir = new File(DefUtils.strWallLocal + rel(album));
		View prev = img.findViewById(id("id", "prev1")), next = img.findViewById(id("id", "next1"));
		View bar = img.findViewById(id("id", "img_progressbar"));
		await("first image", () -> jpgs(dir).length == 1 && !bar.isShown());
		assertNotNull(((ImageView) img.findViewById(id("id", "image"))).getDrawable());
		String first = jpgs(dir)[0];
		sameBytes(new File(WWW, "wallpaper/" + rel(album) + first), new File(dir, first));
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
		assertTrue(OnlineJobs.<List<String>>field(local, "mList").contains(saved.getAbsolutePath()));

		View banner = ((ViewGroup) img.findViewById(id("id", "adlayout"))).getChildAt(0);
		banner.performClick();
		assertEquals(!bannerTapHides(), banner.isShown());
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

	/**
	 * Set wallpaper and Save act only on the image on screen: chosen before the first image arrived
	 * they do nothing and leave no dialog up; Save while the next image downloads writes nothing;
	 * a download that ends after the user went back leaves the image on screen as it is.
	 */
	@Test
	public void imageViewerActsOnlyOnTheImageOnScreen() throws Exception {
		Activity lib = library();
		String album = albums(lib).get(0);
		Activity grid = grid(follow(lib, album));
		GridView g = grid.findViewById(id("id", "grid"));
		g.performItemClick(g.getChildAt(0), 0, 0);
		File dir = new File(DefUtils.strWallLocal + rel(album));
		for (String jpg : jpgs(dir)) new File(dir, jpg).delete();
		// The first image's download task is held until both menu items were chosen, so it can't
		// arrive before them while the screen is set up.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		Activity img = Robolectric.buildActivity(cls("wallpaper.ImgActivity"), shadowOf(grid).getNextStartedActivity()).setup().get();
		View bar = img.findViewById(id("id", "img_progressbar"));
		Dialog before = ShadowDialog.getLatestDialog();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(img)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		shadowOf(img).clickMenuItem(id("id", "set_wallpaper"));
		shadowOf(img).clickMenuItem(1002);
		Dialog early = ShadowDialog.getLatestDialog();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		await("first image", () -> jpgs(dir).length == 1 && !bar.isShown());
		await("menu done", () -> early == before || !early.isShowing());
		assertSame(wallpaper, shadowOf(WallpaperManager.getInstance(img)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		String first = jpgs(dir)[0];

		img.findViewById(id("id", "next1")).performClick();
		shadowOf(img).clickMenuItem(1002);
		Dialog saving = ShadowDialog.getLatestDialog();
		await("save done", () -> saving == early || !saving.isShowing());
		img.findViewById(id("id", "prev1")).performClick();
		await("second image", () -> jpgs(dir).length == 2);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		String second = jpgs(dir)[0].equals(first) ? jpgs(dir)[1] : jpgs(dir)[0];
		assertFalse(new File(DefUtils.strWallLocal, second).exists());
		assertTrue(OnlineJobs.<Bitmap>field(img, "mBitmap").sameAs(BitmapFactory.decodeFile(new File(dir, first).getPath())));
	}

	/** Whether a tap on the image viewer's banner hides it; the ads group's apps have no tap-to-hide. */
	protected boolean bannerTapHides() {
		return true;
	}

	/**
	 * For the apps whose album grid checks where each thumbnail lies: an album whose index lists an
	 * image outside the download folder shows only the one inside, though both files are there.
	 */
	protected void assertGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		byte[] jpg = Files.readAllBytes(new File(WWW, "wallpaper/city/sm_tower.jpg").toPath());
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
	 * For the ads group: online, the splash reads the ad ids (ads.txt lines 2..n) from the stand-in,
	 * offline none; a screen adds its banner only while the list holds its slot (2 for the local grid).
	 */
	protected void assertAdsReadAndBannersBySlot() throws Exception {
		@SuppressWarnings("unchecked")
		List<String> ads = (List<String>) cls("SplashActivity").getField("mAdsList").get(null);
		ads.clear();
		Activity start = launch();
		List<String> lines = Files.readAllLines(new File(WWW, "ads.txt").toPath());
		assertEquals(lines.subList(1, lines.size()), ads);
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		assertTrue(banner(cls("wallpaper.WallGridActivity")) instanceof AdView);
		ads.subList(2, ads.size()).clear();
		assertEquals(null, banner(cls("wallpaper.WallGridActivity")));
		ads.clear();
		for (NetworkInfo n : ((ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		launch();
		assertTrue(ads.isEmpty());
	}

	/** The banner a freshly built screen adds to its ad layout, or null. */
	private View banner(Class<? extends Activity> screen) {
		return ((ViewGroup) Robolectric.buildActivity(screen).setup().get().findViewById(id("id", "adlayout"))).getChildAt(0);
	}

	private Activity ringLibrary() throws Exception {
		launch();
		Activity lib = Robolectric.buildActivity(cls("ring.RingLibrary")).setup().get();
		shadowOf((WebView) lib.findViewById(id("id", "mylibraryweb"))).performSuccessfulPageLoadClientCallbacks();
		return lib;
	}

	/** The mp3 URLs the ring library page (fetched from the stand-in) hands to apkshare.download. */
	private static List<String> mp3s(WebView web) throws Exception {
		List<String> l = links(fetch(shadowOf(web).getLastLoadedUrl()), "apkshare\\.download\\('([^']+)'\\)");
		assertTrue(l.size() >= 2);
		return l;
	}

	/** An album URL's folder under the wallpaper root, e.g. "city/". */
	private static String rel(String album) {
		return album.substring(album.indexOf("/wallpaper/") + "/wallpaper/".length());
	}

	private static void sameBytes(File served, File got) throws Exception {
		assertArrayEquals(got.getPath(), Files.readAllBytes(served.toPath()), Files.readAllBytes(got.toPath()));
	}

	private static String[] jpgs(File dir) {
		String[] l = dir.list((d, n) -> n.endsWith(".jpg"));
		return l == null ? new String[0] : l;
	}

	/** Opens an album in GridActivity with the Intent ImageLibrary started and waits until its thumbnails show. */
	private Activity grid(Intent open) throws Exception {
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), open).setup().get();
		GridView g = grid.findViewById(id("id", "grid"));
		int n = new File(WWW, "wallpaper/" + rel(open.getStringExtra("url"))).list((d, f) -> f.startsWith("sm_")).length;
		await("thumbnails", () -> g.getCount() == n);
		return grid;
	}

	/** Launches the app, opens the Wallpapers screen and its Library tab (ImageLibrary). */
	private Activity library() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Activity wall = Robolectric.buildActivity(cls("wallpaper.WallTab"),
				shadowOf(start).getNextStartedActivity()).setup().get();
		// Robolectric starts no activities inside tabs: start the Library tab's Intent as the tab would
		Activity lib = Robolectric.buildActivity(cls("wallpaper.ImageLibrary"), new Intent(wall, cls("wallpaper.ImageLibrary"))).setup().get();
		shadowOf((WebView) lib.findViewById(id("id", "web"))).performSuccessfulPageLoadClientCallbacks();
		return lib;
	}

	/** The album links of the catalogue page ImageLibrary loads, fetched from the stand-in. */
	private List<String> albums(Activity lib) throws Exception {
		WebView web = lib.findViewById(id("id", "web"));
		List<String> l = links(fetch(shadowOf(web).getLastLoadedUrl()), "href=\"([^\"]+/)\"");
		assertTrue(l.size() >= 2);
		return l;
	}

	/** Follows a link in ImageLibrary's WebView as the WebView does (its client decides) and returns the Intent started. */
	private Intent follow(Activity lib, String url) {
		WebView web = lib.findViewById(id("id", "web"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(lib).getNextStartedActivity();
	}

	/** Fetches a URL through the JVM's proxy (the stand-in) and returns the body; fails unless 200. */
	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private static List<String> links(String html, String regex) {
		List<String> l = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(html); m.find();) l.add(m.group(1));
		return l;
	}

	/** Calls the page's JavaScript interface method as the WebView does: on its own looper thread ("JavaBridge"). */
	private static void page(Object js, String method, String url) throws Exception {
		Method m = js.getClass().getDeclaredMethod(method, String.class);
		m.setAccessible(true);
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		FutureTask<Object> call = new FutureTask<>(() -> m.invoke(js, url));
		new Handler(bridge.getLooper()).post(call);
		call.get();
		bridge.quitSafely();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
