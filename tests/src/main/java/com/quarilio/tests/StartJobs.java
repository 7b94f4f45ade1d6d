/*
 * Robolectric tests for the splash, the start screen and the settings screen, run against the app
 * named by a concrete subclass. Most tests begin with launch() from the base class and then drive
 * the returned start activity: they click buttons, read the intents it queued and inspect the
 * dialogs shown. Two tests mark external storage as removed so that the no-card notice appears.
 * The settings test compares the stored preference flags before and after its taps.
 */
package com.quarilio.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs of the splash, the start screen and the settings. */
public abstract class StartJobs extends AppTestBase {
	/**
	 * The app string only passes up to the base class, so each subclass picks the app under test.
	 */
	protected StartJobs(String app) {
		super(app);
	}

	/** The splash unpacks the bundled zip into this version's folders, then opens the start screen. */
	@Test
	public void start() throws Exception {
		Activity start = launch();
		// The printed screen only goes to the log; no assertion uses it.
		System.out.println(screen(start));
		assertEquals(cls("StartActivity"), start.getClass());
		// The folder is fixed at version/1.0, and the test expects at least two unpacked rings and
		// two unpacked wallpapers there.
		String[] rings = new File(DefUtils.strRingPath + "version/1.0").list((d, n) -> n.endsWith(".mp3"));
		String[] walls = new File(DefUtils.strWallPath + "version/1.0").list((d, n) -> n.endsWith(".jpg"));
		assertTrue(rings.length >= 2 && walls.length >= 2);
		for (String b : new String[] {"btn_ring", "btn_wall", "btn_more", "btn_great"})
			assertTrue(b, start.findViewById(id("id", b)).isShown());
	}

	@Test
	public void splashWithoutStorageShowsItsNotice() {
		// Storage is removed before the splash is built, so the notice already shows once setup()
		// returns.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity splash = Robolectric.buildActivity(cls("SplashActivity")).setup().get();
		assertEquals(splash.getString(id("string", "msg_nosdcard")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The card is taken out after the start: Wallpapers shows the no-card notice, whose OK closes it. */
	@Test
	public void wallpapersWithoutStorageShowItsNotice() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Intent wall = shadowOf(start).getNextStartedActivity();
		// Storage goes missing only after the start screen queued its intent, but before WallTab
		// is built, so WallTab meets a removed card during setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity tab = Robolectric.buildActivity(cls("wallpaper.WallTab"), wall).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tab.getString(id("string", "msg_nosdcard")), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This polls until the activity finishes, rather than asserting right after the OK click.
		await("WallTab to finish", tab::isFinishing);
	}

	@Test
	public void startButtonsOpenTheirScreens() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_ring")).performClick();
		// Each getNextStartedActivity call takes the intent queued by the click just before it, so
		// every assertion sees only that button's target.
		assertEquals(cls("ring.RingTab").getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(id("id", "btn_wall")).performClick();
		assertEquals(cls("wallpaper.WallTab").getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(id("id", "btn_great")).performClick();
		assertEquals(cls("ring.MoreRing").getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.findViewById(id("id", "btn_more")).performClick();
		Intent more = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("http://market.android.com/search?q=pub:"));
		shadowOf(start).clickMenuItem(1006);
		assertEquals(cls("SettingActivity").getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// The quit-rate dialog, not a finish, is what Back is expected to produce; the return
		// value of onKeyDown is not checked.
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(start.getString(id("string", "quit_rate")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Each checkbox shows the stored flag and stores its new state when tapped. */
	@Test
	public void settingsStoreBothFlags() throws Exception {
		launch();
		// Both flags are read first, so the test holds whichever way they start; for example, a
		// stored ring flag of true must read false after the tap.
		boolean ring = AppPreference.getIsRingWP(), vibrate = AppPreference.getIsVibrateRing();
		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(cls("SettingActivity")).setup().get();
		CheckBoxPreference cb = (CheckBoxPreference) settings.findPreference(settings.getString(id("string", "key_cb_ring")));
		assertEquals(ring, cb.isChecked());
		ListView list = settings.getListView();
		// Rows 0 and 1 are tapped once each, which flips the ring flag and then the vibrate flag.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		assertEquals(!ring, AppPreference.getIsRingWP());
		assertEquals(!vibrate, AppPreference.getIsVibrateRing());
	}
}
