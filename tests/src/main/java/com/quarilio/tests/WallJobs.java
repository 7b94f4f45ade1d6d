package com.quarilio.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs of the local wallpapers and the recommend page: the grid, the viewer and MoreRing. */
public abstract class WallJobs extends RingJobs {
	protected WallJobs(String app) {
		super(app);
	}

	/** Starts the activity that a started Intent names, with that Intent. */
	private Activity open(Intent next) {
		return Robolectric.buildActivity(cls(next.getComponent().getShortClassName().substring(1)), next).setup().get();
	}

	/** Presses and releases Back as the window would. */
	private static void back(Activity a) {
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(a, state, a);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(a, state, a);
	}

	/** The recommend page is loaded from the web (the stand-in serves it); Refresh reloads; Back walks the history, then closes. */
	@Test
	public void moreRingShowsTheRecommendPage() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_great")).performClick();
		Activity more = open(shadowOf(start).getNextStartedActivity());
		WebView wv = more.findViewById(id("id", "wv_page"));
		String url = shadowOf(wv).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		Menu menu = new PopupMenu(more, wv).getMenu();
		assertTrue(more.onCreateOptionsMenu(menu) && more.onPrepareOptionsMenu(menu));
		assertFalse(menu.findItem(id("id", "home")).isVisible());
		shadowOf(more).clickMenuItem(id("id", "refresh"));
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		shadowOf(wv).pushEntryToHistory(url); // the host's history: the page, then a link followed from it
		shadowOf(wv).pushEntryToHistory(new URL(new URL(url), "more.html").toString());
		back(more);
		assertEquals(url, wv.getUrl());
		assertFalse(more.isFinishing());
		back(more);
		assertTrue(more.isFinishing());
	}

	/** Runs the app to WallTab, after giving the unpacked jpgs (returned, oldest first) one minute apart in age. */
	private TabActivity wallTab(File[] jpgs) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity start = launch();
		File[] found = new File(DefUtils.strWallPath + "version/1.0").listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(3, found.length);
		for (int i = 0; i < 3; i++) (jpgs[i] = found[i]).setLastModified(1_000_000_000_000L + i * 60_000L);
		start.findViewById(id("id", "btn_wall")).performClick();
		return (TabActivity) open(shadowOf(start).getNextStartedActivity());
	}

	/** The Intent of a tab's content (Robolectric's TabHost records it and starts nothing). */
	private static Intent tab(TabActivity host, int i) {
		host.getTabHost().setCurrentTab(i);
		return shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	/** Taps the grid at pos and opens the viewer it starts. */
	private Activity viewer(Activity grid, int pos) {
		((GridView) grid.findViewById(id("id", "grid"))).performItemClick(null, pos, pos);
		return open(shadowOf(grid).getNextStartedActivity());
	}

	/** WallTab: the Local and Library tabs, the first showing the grid; menu Share offers three ways, Settings opens them. */
	@Test
	public void wallTabShowsTabsAndMenus() throws Exception {
		TabActivity tab = wallTab(new File[3]);
		assertEquals(cls("wallpaper.WallGridActivity").getName(), tab(tab, 0).getComponent().getClassName());
		assertEquals(cls("wallpaper.ImageLibrary").getName(), tab(tab, 1).getComponent().getClassName());
		shadowOf(tab).clickMenuItem(1006);
		assertEquals(cls("SettingActivity").getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		shadowOf(tab).clickMenuItem(0);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, share.getListView().getCount());
		shadowOf(share).clickOnItem(0);
		Intent sms = shadowOf(tab).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("details?id=" + tab.getPackageName()));
	}

	/** The grid lists the unpacked jpgs newest first; a tap opens the viewer on that one; a long press deletes it after asking
	 * (a tap on a cell the list no longer holds only says so). */
	@Test
	public void wallGridListsOpensAndDeletes() throws Exception {
		File[] jpgs = new File[3];
		Activity grid = open(tab(wallTab(jpgs), 0));
		GridView gv = grid.findViewById(id("id", "grid"));
		assertEquals(3, gv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) assertEquals(jpgs[2 - i].getAbsolutePath(), gv.getAdapter().getItem(i));

		gv.performItemClick(null, 1, 1);
		Intent view = shadowOf(grid).getNextStartedActivity();
		assertEquals(cls("wallpaper.WallImgActivity").getName(), view.getComponent().getClassName());
		assertEquals(1, view.getIntExtra("img_pos", -1));
		assertEquals(jpgs[1].getAbsolutePath(), ((List<?>) view.getSerializableExtra("img_list")).get(1));

		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 9 && jpgs[2].exists(); i++) shadowOf(Looper.getMainLooper()).runOneTask(); // up to the click
		assertFalse(jpgs[2].exists());
		gv.performItemClick(null, 2, 2); // the last cell, tapped before the grid has redrawn
		assertEquals(grid.getString(id("string", "grid_pos_error")), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, gv.getAdapter().getCount());
	}

	/** Only .jpg/.jpeg names are listed, any case; a rescan on resume while the delete dialog is open still deletes the pressed image. */
	@Test
	public void wallGridListsByExtensionAndDeletesPressedImageAfterRescan() throws Exception {
		File[] jpgs = new File[3];
		Intent next = tab(wallTab(jpgs), 0);
		File dir = jpgs[0].getParentFile(), upper = new File(dir, "Upper.JPG"), newer = new File(dir, "Newer.jpg");
		java.nio.file.Files.copy(jpgs[0].toPath(), upper.toPath());
		java.nio.file.Files.copy(jpgs[0].toPath(), new File(dir, "notes.jpg.txt").toPath());
		upper.setLastModified(jpgs[0].lastModified() - 60_000L);
		var grid = Robolectric.buildActivity(cls(next.getComponent().getShortClassName().substring(1)), next).setup();
		GridView gv = grid.get().findViewById(id("id", "grid"));
		assertEquals(4, gv.getAdapter().getCount());
		assertEquals(upper.getAbsolutePath(), gv.getAdapter().getItem(3));

		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		java.nio.file.Files.copy(jpgs[0].toPath(), newer.toPath());
		newer.setLastModified(jpgs[2].lastModified() + 60_000L);
		grid.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(jpgs[2].exists());
		assertTrue(newer.exists());
		assertEquals(4, gv.getAdapter().getCount());
	}

	/** A file where the wallpaper folder should be: the grid opens empty instead of crashing. */
	@Test
	public void wallGridOpensEmptyWithAFileForItsFolder() throws Exception {
		File[] jpgs = new File[3];
		Intent next = tab(wallTab(jpgs), 0);
		File dir = jpgs[0].getParentFile();
		for (File f : dir.listFiles()) assertTrue(f.delete());
		assertTrue(dir.delete() && dir.createNewFile());
		Activity grid = open(next);
		assertEquals(0, ((GridView) grid.findViewById(id("id", "grid"))).getAdapter().getCount());
	}

	/** With both settings on, each image shown plays the next ringtone and vibrates; prev/next step through; Set wallpaper sets it. */
	@Test
	public void wallViewerStepsRingsVibratesAndSetsWallpaper() throws Exception {
		TabActivity tab = wallTab(new File[3]);
		AppPreference.putIsRingWP(true);
		AppPreference.putIsVibrateRing(true);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		Activity viewer = viewer(open(tab(tab, 0)), 1);
		View prev = viewer.findViewById(id("id", "prev1")), next = viewer.findViewById(id("id", "next1"));
		assertTrue(prev.getVisibility() == View.VISIBLE && next.getVisibility() == View.VISIBLE);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		DataSource first = player.getDataSource();
		File[] rings = new File(DefUtils.strRingPath + "version/1.0").listFiles((d, n) -> n.endsWith(".mp3"));
		assertTrue(Arrays.stream(rings).anyMatch(r -> DataSource.toDataSource(r.getPath()).equals(first)));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1000, shadowOf(viewer.getSystemService(Vibrator.class)).getMilliseconds());

		next.performClick();
		assertEquals(View.GONE, next.getVisibility());
		assertNotEquals(first, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		prev.performClick();
		prev.performClick();
		assertEquals(View.GONE, prev.getVisibility());

		shadowOf(viewer).clickMenuItem(1001);
		WallpaperManager wm = WallpaperManager.getInstance(viewer);
		for (int i = 0; i < 100 && shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) == null; i++) Thread.sleep(50);
		assertNotNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	/** An image deleted while the grid still lists it: the viewer says the file does not exist. */
	@Test
	public void wallViewerMissingImageSaysSo() throws Exception {
		File[] jpgs = new File[3];
		Activity grid = open(tab(wallTab(jpgs), 0));
		assertTrue(jpgs[2].delete());
		Activity viewer = viewer(grid, 0);
		assertEquals(viewer.getString(id("string", "file_not_exist")), ShadowToast.getTextOfLatestToast());
	}

	/** Without the ring download folder and on an image that is gone, the viewer still opens, and Set wallpaper closes its dialog. */
	@Test
	public void wallViewerWithoutRingFolderOrImageSetsNothing() throws Exception {
		File[] jpgs = new File[3];
		Activity grid = open(tab(wallTab(jpgs), 0));
		File download = new File(DefUtils.strRingDownload);
		for (File f : download.listFiles()) assertTrue(f.delete());
		assertTrue(download.delete());
		assertTrue(jpgs[2].delete());
		Activity viewer = viewer(grid, 0);
		shadowOf(viewer).clickMenuItem(1001);
		await("the set-wallpaper dialog to close", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		});
	}

	/** After the viewer was paused and resumed, a ring that played to its end does not stop the next image's ring. */
	@Test
	public void wallViewerRingsAgainAfterPauseAndARingEnds() throws Exception {
		TabActivity tab = wallTab(new File[3]);
		AppPreference.putIsRingWP(true);
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> { // state errors as on a device
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(p);
		});
		Activity grid = open(tab(tab, 0));
		((GridView) grid.findViewById(id("id", "grid"))).performItemClick(null, 1, 1);
		ActivityController<Activity> c = Robolectric.buildActivity(cls("wallpaper.WallImgActivity"), shadowOf(grid).getNextStartedActivity()).setup();
		c.pause().resume();
		c.get().findViewById(id("id", "next1")).performClick();
		ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		DataSource ended = player.getDataSource();
		c.get().findViewById(id("id", "prev1")).performClick();
		assertNotEquals(ended, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}
}
