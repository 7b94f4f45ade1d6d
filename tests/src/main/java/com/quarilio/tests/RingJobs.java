package com.quarilio.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quarilio.utils.DefUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs of the local ringtones: the ring tab menus, the list, the previewer, set as and assign to a contact. */
public abstract class RingJobs extends StartJobs {
	protected static final String MEDIA_COLS = "_data, title, _size, mime_type, is_ringtone, is_notification, is_alarm, is_music";

	protected RingJobs(String app) {
		super(app);
	}

	/** Share sends the store link by SMS, e-mail chooser and browser; Unset ringtone sets vibrate, then silent. */
	@Test
	public void ringTabMenus() throws Exception {
		TabActivity tab = ringTab();
		String link = "http://market.android.com/details?id=" + tab.getPackageName();
		for (int i = 0; i < 3; i++) {
			shadowOf(tab).clickMenuItem(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent sent = shadowOf(tab).getNextStartedActivity();
			if (i > 0) {
				assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
				sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			assertEquals(i == 0 ? Intent.ACTION_VIEW : Intent.ACTION_SEND, sent.getAction());
			assertEquals(link, sent.getStringExtra(i == 0 ? "sms_body" : Intent.EXTRA_TEXT));
		}
		AudioManager audio = (AudioManager) tab.getSystemService(Context.AUDIO_SERVICE);
		int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		for (int i = 0; i < 2; i++) {
			shadowOf(tab).clickMenuItem(1);
			AlertDialog unset = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(unset).clickOnItem(i);
			click(unset, AlertDialog.BUTTON_POSITIVE);
			assertEquals(modes[i], audio.getRingerMode());
		}
	}

	/** After silent was picked once, reopening the ringer dialog and pressing OK applies vibrate, the row shown checked. */
	@Test
	public void ringerDialogOkAppliesCheckedRow() throws Exception {
		TabActivity tab = ringTab();
		AudioManager audio = (AudioManager) tab.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(tab).clickMenuItem(1);
		AlertDialog unset = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(unset).clickOnItem(1);
		click(unset, AlertDialog.BUTTON_POSITIVE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		shadowOf(tab).clickMenuItem(1);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	/** The unpacked rings with their lengths; one more than a page pages (next/prev); long press deletes. */
	@Test
	public void localRingsPagedAndDeleted() throws Exception {
		ListActivity list = localRings();
		assertEquals(List.of("Beep Length: 0:03", "Chime Length: 0:08", "Hum Length: 1:05"), rows(list));
		assertEquals("Page 1/1", text(list, "page_info"));
		int perPage = cls("ring.RingdroidActivity").getField("NumPerPage").getInt(null);
		for (int i = 1; i <= perPage - 2; i++) {
			File f = new File(ringDir(), "Zap" + i + ".mp3");
			Files.copy(new File(ringDir(), "Beep.mp3").toPath(), f.toPath());
			length(f, 2000);
		}
		shadowOf(list).clickMenuItem(6);
		assertEquals("Page 1/2", text(list, "page_info"));
		assertEquals(perPage, rows(list).size());
		list.findViewById(id("id", "next")).performClick();
		assertEquals("Page 2/2", text(list, "page_info"));
		assertEquals(List.of("Zap" + (perPage - 2) + " Length: 0:02"), rows(list));
		list.findViewById(id("id", "prev")).performClick();
		assertEquals("Page 1/2", text(list, "page_info"));
		list.getListView().getOnItemLongClickListener().onItemLongClick(list.getListView(), null, 0, 0);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(ringDir(), "Beep.mp3").exists());
		assertEquals("Page 1/1", text(list, "page_info"));
		assertEquals("Chime Length: 0:08", rows(list).get(0));
	}

	/** No rings left: Refresh shows an empty list as page 0/0. */
	@Test
	public void localRingsEmpty() throws Exception {
		ListActivity list = localRings();
		for (File f : ringDir().listFiles((d, n) -> n.endsWith(".mp3"))) f.delete();
		shadowOf(list).clickMenuItem(6);
		assertEquals("Page 0/0", text(list, "page_info"));
		assertEquals(0, rows(list).size());
	}

	/** A ring that comes back after the list was empty shows on page 1 at the next Refresh. */
	@Test
	public void localRingsRefilled() throws Exception {
		ListActivity list = localRings();
		for (File f : ringDir().listFiles((d, n) -> n.endsWith(".mp3"))) f.renameTo(new File(f + ".off"));
		shadowOf(list).clickMenuItem(6);
		new File(ringDir(), "Chime.mp3.off").renameTo(new File(ringDir(), "Chime.mp3"));
		shadowOf(list).clickMenuItem(6);
		assertEquals("Page 1/1", text(list, "page_info"));
		assertEquals(List.of("Chime Length: 0:08"), rows(list));
	}

	/** A search lists only the matching rings, also once the screen resumes; Back lists all again. */
	@Test
	public void localRingsSearched() throws Exception {
		TabActivity tab = ringTab();
		ActivityController<ListActivity> c = Robolectric.buildActivity(this.<ListActivity>cls("ring.RingdroidActivity"),
				new Intent(tab, cls("ring.RingdroidActivity"))).setup();
		ListActivity list = c.get();
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chime")).resume();
		assertEquals(List.of("Chime Length: 0:08"), rows(list));
		assertEquals("Page 1/1", text(list, "page_info"));
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(3, rows(list).size());
	}

	/** The tapped ring plays with its length; Stop/Play; Next/Prev walk the list; Delete removes the file. */
	@Test
	public void previewPlaysStepsAndDeletes() throws Exception {
		Activity p = preview(1);
		MediaPlayer mp = playing(p);
		assertEquals("Chime 0:08", text(p, "tv_song_name") + " " + text(p, "tvend"));
		p.findViewById(id("id", "btnstop")).performClick();
		assertFalse(mp.isPlaying());
		p.findViewById(id("id", "btnplay")).performClick();
		playing(p);
		p.findViewById(id("id", "btn_previewnext")).performClick();
		playing(p);
		assertEquals("Hum 1:05", text(p, "tv_song_name") + " " + text(p, "tvend"));
		assertEquals(View.GONE, p.findViewById(id("id", "btn_previewnext")).getVisibility());
		p.findViewById(id("id", "btn_previewprev")).performClick();
		playing(p);
		p.findViewById(id("id", "btn_previewprev")).performClick();
		playing(p);
		assertEquals("Beep 0:03", text(p, "tv_song_name") + " " + text(p, "tvend"));
		p.findViewById(id("id", "btnpause")).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		playing(p);
		assertFalse(new File(ringDir(), "Beep.mp3").exists());
		assertEquals("Chime", text(p, "tv_song_name"));
	}

	/** Set as ringtone, notification, alarm: a copy in the type's folder becomes that type's default; a vanished file fails. */
	@Test
	public void previewSetsDefaults() throws Exception {
		host(MediaStore.AUTHORITY, MEDIA_COLS);
		Activity p = preview(0);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] kinds = {"ringtone", "notification", "alarm"};
		for (int i = 0; i < 3; i++) {
			setAs(p, i);
			Uri def = RingtoneManager.getActualDefaultRingtoneUri(p, types[i]);
			assertEquals(new File(ringDir(), kinds[i] + "/Beep.mp3").getAbsolutePath(), media(def, "is_" + kinds[i]));
		}
		new File(ringDir(), "Beep.mp3").delete();
		setAs(p, 0);
		assertEquals(p.getString(id("string", "tip_set_ring_failed")), ShadowToast.getTextOfLatestToast());
	}

	/** Set as contact: the contacts listed and filtered by the search box; a tap gives that contact the ring. */
	@Test
	public void previewAssignsToContact() throws Exception {
		host(MediaStore.AUTHORITY, MEDIA_COLS);
		ContentProvider people = host(ContactsContract.AUTHORITY, "display_name, starred, custom_ringtone");
		for (String name : new String[] {"Joanna", "Bob", "Ann"}) {
			ContentValues v = new ContentValues();
			v.put("display_name", name);
			people.insert(ContactsContract.Contacts.CONTENT_URI, v);
		}
		Activity p = preview(1);
		setAs(p, 3);
		Intent pick = shadowOf(p).getNextStartedActivity();
		assertEquals(new File(ringDir(), "ringtone/Chime.mp3").getAbsolutePath(), media(pick.getData(), "is_ringtone"));
		ListActivity choose = (ListActivity) Robolectric.buildActivity(cls("ring.ChooseContactActivity"), pick).setup().get();
		assertEquals(List.of("Ann", "Bob", "Joanna"), names(choose));
		((EditText) choose.findViewById(id("id", "search_filter"))).setText("ann");
		assertEquals(List.of("Ann", "Joanna"), names(choose));
		shadowOf(choose.getListView()).performItemClick(1);
		assertTrue(choose.isFinishing());
		assertEquals(choose.getString(id("string", "success_contact_ringtone")), ShadowToast.getTextOfLatestToast());
		try (Cursor c = people.query(ContactsContract.Contacts.CONTENT_URI, new String[] {"display_name", "custom_ringtone"},
				null, null, "display_name")) {
			c.moveToFirst();
			assertNull(c.getString(1));
			c.moveToLast();
			assertEquals("Joanna " + pick.getData(), c.getString(0) + " " + c.getString(1));
		}
	}

	/** Delete shows the next ring with its own length; once every ring is deleted, Delete and Set are gone. */
	@Test
	public void previewDeletesEveryRing() throws Exception {
		Activity p = preview(0);
		for (String next : new String[] {"Chime 0:08", "Hum 1:05", null}) {
			p.findViewById(id("id", "btnpause")).performClick();
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			if (next == null) break;
			playing(p);
			assertEquals(next, text(p, "tv_song_name") + " " + text(p, "tvend"));
		}
		assertEquals(View.GONE, p.findViewById(id("id", "btnpause")).getVisibility());
		assertEquals(View.GONE, p.findViewById(id("id", "btnset")).getVisibility());
	}

	/** Set as ringtone says it failed when the copy cannot be written (a folder stands in its place). */
	@Test
	public void previewSetFailsWithoutCopy() throws Exception {
		host(MediaStore.AUTHORITY, MEDIA_COLS);
		Activity p = preview(0);
		assertTrue(new File(ringDir(), "ringtone/Beep.mp3").mkdirs());
		setAs(p, 0);
		assertEquals(p.getString(id("string", "tip_set_ring_failed")), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(p, RingtoneManager.TYPE_RINGTONE));
	}

	/** Launches the app and opens Ringtones: RingTab, with the rings' lengths known to the media player. */
	protected TabActivity ringTab() throws Exception {
		Activity start = launch();
		length(new File(ringDir(), "Beep.mp3"), 3000);
		length(new File(ringDir(), "Chime.mp3"), 8000);
		length(new File(ringDir(), "Hum.mp3"), 65000);
		start.findViewById(id("id", "btn_ring")).performClick();
		return (TabActivity) Robolectric.buildActivity(cls("ring.RingTab"), shadowOf(start).getNextStartedActivity())
				.setup().get();
	}

	/** RingTab's first tab, the local ring list (Robolectric does not start a tab's activity, so this does). */
	protected ListActivity localRings() throws Exception {
		TabActivity tab = ringTab();
		assertEquals("LOCALRING", tab.getTabHost().getCurrentTabTag());
		return (ListActivity) Robolectric.buildActivity(cls("ring.RingdroidActivity"),
				new Intent(tab, cls("ring.RingdroidActivity"))).setup().get();
	}

	/** Taps a ring in the local list and opens the previewer it starts, once it plays. */
	protected Activity preview(int index) throws Exception {
		ListActivity list = localRings();
		list.getListView().performItemClick(null, index, index);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(index, open.getIntExtra("cur_index", -1));
		assertEquals(3, ((List<?>) open.getSerializableExtra("cur_list")).size());
		Activity p = Robolectric.buildActivity(cls("ring.RingPreviewerActivity"), open).setup().get();
		playing(p);
		return p;
	}

	protected File ringDir() {
		return new File(DefUtils.strRingPath + "version/" + DefUtils.getAppVersion(RuntimeEnvironment.getApplication()));
	}

	/** What the platform's decoder would report as the file's length. */
	protected static void length(File f, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new MediaInfo(ms, 0));
	}

	/** Waits for the previewer's player thread to start playing. */
	private static MediaPlayer playing(Activity p) throws Exception {
		Field f = p.getClass().getDeclaredField("previewPlayer");
		f.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) f.get(p);
		for (int i = 0; i < 400 && !mp.isPlaying(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		return mp;
	}

	/** The previewer's Set button, then choice `which` and OK. */
	private void setAs(Activity p, int which) {
		p.findViewById(id("id", "btnset")).performClick();
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(set).clickOnItem(which);
		click(set, AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity a, String view) {
		return ((TextView) a.findViewById(id("id", view))).getText().toString();
	}

	/** Each row of the ring list as shown: title and length. */
	private List<String> rows(ListActivity a) {
		List<String> rows = new ArrayList<>();
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, a.getListView());
			rows.add(((TextView) v.findViewById(id("id", "row_title"))).getText() + " "
					+ ((TextView) v.findViewById(id("id", "row_artist"))).getText());
		}
		return rows;
	}

	private List<String> names(ListActivity a) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			Cursor c = (Cursor) a.getListAdapter().getItem(i);
			names.add(c.getString(c.getColumnIndexOrThrow("display_name")));
		}
		return names;
	}

	/** The _data of a media row, asserting the given flag is set on it. */
	private String media(Uri row, String flag) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(row, new String[] {"_data", flag}, null, null, null)) {
			assertTrue(row.toString(), c.moveToFirst());
			assertEquals(1, c.getInt(1));
			return c.getString(0);
		}
	}

	/**
	 * The host's provider for an authority Robolectric leaves empty (MediaStore, contacts): one
	 * in-memory table with the given columns; a numeric last path segment picks that row.
	 */
	protected static ContentProvider host(String authority, String cols) {
		HostProvider p = new HostProvider(cols);
		p.onCreate();
		ShadowContentResolver.registerProviderInternal(authority, p);
		hosts.add(p.db);
		return p;
	}

	private static final List<SQLiteDatabase> hosts = new ArrayList<>();

	@After
	public void closeHosts() {
		hosts.forEach(SQLiteDatabase::close);
		hosts.clear();
	}

	private static class HostProvider extends ContentProvider {
		private final String cols;
		private SQLiteDatabase db;

		HostProvider(String cols) {
			this.cols = cols;
		}

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + cols + ")");
			return true;
		}

		private static boolean byId(Uri u) {
			return u.getLastPathSegment() != null && u.getLastPathSegment().matches("\\d+");
		}

		private static String where(Uri u, String sel) {
			return !byId(u) ? sel : sel == null ? "_id=?" : "_id=? AND (" + sel + ")";
		}

		private static String[] args(Uri u, String[] args) {
			if (!byId(u)) return args;
			List<String> all = new ArrayList<>(List.of(u.getLastPathSegment()));
			if (args != null) all.addAll(List.of(args));
			return all.toArray(new String[0]);
		}

		@Override
		public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
			return db.query("t", proj, where(u, sel), args(u, args), null, null, sort);
		}

		@Override
		public String getType(Uri u) {
			try (Cursor c = query(u, new String[] {"mime_type"}, null, null, null)) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return ContentUris.withAppendedId(u, db.insert("t", null, v));
		}

		@Override
		public int delete(Uri u, String sel, String[] args) {
			return db.delete("t", where(u, sel), args(u, args));
		}

		@Override
		public int update(Uri u, ContentValues v, String sel, String[] args) {
			return db.update("t", v, where(u, sel), args(u, args));
		}
	}
}
