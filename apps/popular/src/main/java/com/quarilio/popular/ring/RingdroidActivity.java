/*
 * Lists ring audio files from a folder named after the app version, in pages sized to the screen,
 * and lets the user page through them, search, preview, delete, and set one as ringtone,
 * notification or alarm sound. getLocalRings is the central reload: it refills mlist with every
 * entry, filters it when mFilterTxt is set, computes the page count, and copies the current page
 * into mlist1, which backs the SimpleAdapter. While copying, it probes each visible file's length
 * with the shared MediaPlayer. updateView then clamps miPageIndex and sets the paging controls,
 * and callers notify the adapter last. Search queries arrive through onNewIntent, and the back key
 * clears an active filter.
 */
package com.quarilio.popular.ring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.popular.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {
	/**
	 * Must run before the first getLocalRings, because updateView uses these views and
	 * caclTotalPages divides by NumPerPage, which is 0 until setNumPage runs.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index changes before the reload so getLocalRings slices the new page;
				// updateView then pulls it back into range if it overshoots.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();

			}
		});

	}

	private final static String TAG = "RingdroidActivity";
	private ProgressDialog mloadDialog;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * An empty string means no filter, because getLocalRings filters only when the text is
	 * non-empty.
	 */
	private String mFilterTxt = "";

	private Animation animation;
	protected static final int REQUEST_CODE_EDIT = 1;
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist, not a row position on the current page.
	 */
	protected int mCurItemIndex = 0;

	private MediaPlayer previewPlayer;

	/**
	 * Stays false until the first onResume, so the load already done in onCreate is not repeated
	 * then.
	 */
	private boolean mbResume = false;// 是否resume

	private AdView adView;
	/**
	 * File path read by the ring-type dialog when OK is pressed.
	 */
	private String mStrFile;
	protected static String strEdit;

	private boolean bSearchState = false;

	protected SimpleAdapter mAdapter;
	/**
	 * Only the current page's entries; this is the list the adapter displays.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	/**
	 * Every entry read from the ring folder, after any filtering.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	private ListView lvRings;
	/**
	 * Static, so every instance shares the value from the last setNumPage call.
	 */
	public static int NumPerPage = 0;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;

	/**
	 * One permit, so only one refreshListView reload runs at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private LocalRunnable mLocalRunnable;
	private boolean bNewIntent = false;// 是否是更新Intent后的状态

	/**
	 * Zero-based current page.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	/**
	 * Reload wrapped in the loading dialog. The reload is posted, so the dialog is drawn before
	 * it runs.
	 */
	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			mloadDialog.show();
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}
	}

	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	/**
	 * CMD_SEARCH and CMD_RESRESH are the ids added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	/**
	 * Position chosen in the ring-type list; the OK handler reads 0 as ringtone, 1 as notification
	 * and 2 as alarm.
	 */
	private int miSetType;

	private static final int REQUEST_SEARCH_CODE = 100;

	/**
	 * Picks rows per page from the shorter screen side in pixels, matching exact values only. For
	 * example, 480x800 gives 480 and 6 rows, while 720x1280 gives 720, which falls to the default
	 * of 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);

		switch (iMinDisplay) {
		case 240:
			NumPerPage = 4;
			break;
		case 320:
			NumPerPage = 5;
			break;
		case 480:
			NumPerPage = 6;
			break;
		case 1280:
			NumPerPage = 6;
			break;
		default:
			NumPerPage = 5;
		}
	}

	/**
	 * Ceiling division. For example, 13 items at 5 per page give 13/5 = 2 with remainder 3, so 3
	 * pages; 0 items give 0 pages.
	 */
	private int caclTotalPages(int iSize) {
		int iPages = iSize / NumPerPage;
		if (iSize % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	/**
	 * The dialog cannot be cancelled, and its only button finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		CharSequence title = getResources().getText(R.string.alert_title_failure);

		AlertDialog.Builder builder2;
		builder2 = new AlertDialog.Builder(this).setTitle(title).setMessage(message);

		builder2.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}

	public void onCreate(Bundle savedInstanceState) {

		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		// The player must exist before getLocalRings, which reuses it to read each visible file's
		// duration.
		previewPlayer = new MediaPlayer();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		// initView comes before getLocalRings so that NumPerPage is set and the paging views
		// exist.
		initView();

		// init the admob
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// init the list
		mlist = new ArrayList<HashMap<String, Object>>();
		// Created before getLocalRings, which clears and fills both lists.
		mlist1 = new ArrayList<HashMap<String, Object>>();

		// Any failure while building the list is shown in an alert, and onCreate returns before the
		// animation below.
		try {
			getLocalRings();

			// Keys read from each row's map; "_artist" holds the length text that getLocalRings
			// writes.
			String[] from = new String[] { "_artist", "_album", "_title", "_id" };
			int[] to = new int[] { R.id.row_artist, R.id.row_album,
					R.id.row_title, R.id.row_icon };

			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row,
					from, to);

			lvRings = this.getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					// Converts a row on the page to an index in mlist. For example, page index 1
					// with 5 per page and row 3 gives 1*5+3 = 8.
					mCurItemIndex = miPageIndex * NumPerPage + position;

					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// Passes the full list with the absolute index, not the page slice.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);

				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					// confirmDelete reads the entry at mCurItemIndex, so the index is set first.
					confirmDelete();
					return true;
				}
			});

			// Created last; onResume checks it for null, so a failed setup does not trigger later
			// reloads.
			mLocalRunnable = new LocalRunnable();

		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);

	}

	/**
	 * Drops entries whose "_dir" path does not contain the filter text, ignoring case. list is
	 * changed in place, and i-- keeps the loop from skipping the element that shifts into the
	 * removed slot. The page index is then reset to the first page.
	 */
	private void FilterList(List list, String strFilterTxt) {
		if (strFilterTxt != null && strFilterTxt.length() >= 0) {
			String strTitle = null;
			for (int i = 0; i < list.size(); i++) {
				strTitle = (String) ((HashMap<String, Object>) list.get(i))
						.get("_dir");
				if (!strTitle.toLowerCase().contains(strFilterTxt.toLowerCase())) {
					list.remove(i);
					i--;
				}
			}
			// When called from getLocalRings, list is mlist itself, so the page bounds below use
			// the filtered size.
			miPageTotal = caclTotalPages(list.size());
			mlist1.clear();
			int iMax = 0;
			miPageIndex = 0;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			for (int j = miPageIndex * NumPerPage; j < iMax; j++) {
				mlist1.add((HashMap<String, Object>) list.get(j));
			}
			updateView();
		}
	}

	/**
	 * The permit is released in finally even when the reload throws, and any exception is only
	 * logged.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
	}

	/**
	 * The first call only sets mbResume; later calls show the loading dialog and post a reload.
	 * The updateView and notify here run at once, before the posted reload.
	 */
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The player is released here and must not be used after this.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * These callbacks have TextWatcher signatures; only afterTextChanged acts, by reloading the
	 * list.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	protected static final int CHOOSE_RINGTONE = 1;

	/**
	 * Only CHOOSE_RINGTONE builds a dialog; any other id returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		switch (id) {
		case CHOOSE_RINGTONE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);

			builder.setSingleChoiceItems(R.array.ring_types,
					0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// miSetType starts at 0, the same as the pre-checked item, so pressing
							// OK without a tap sets a ringtone.
							miSetType = whichButton;
						}
					}).setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int OK) {
							switch (miSetType) {
							case 0: // Ringer ringtone

								// mStrFile is read when OK is pressed, not when the dialog is
								// built.
								File sdrfile = new File(mStrFile);

								if (sdrfile.isFile() && sdrfile.exists()) {

									// The path returned by the copy is stored as DATA and also
									// picks the content URI for the insert.
									String strAudioPath = RingPreviewerActivity.copyMP3(
											getApplicationContext(), sdrfile, 1);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strAudioPath);
									values.put(MediaStore.MediaColumns.TITLE,
											sdrfile.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											sdrfile.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri mUri = MediaStore.Audio.Media
											.getContentUriForPath(strAudioPath);

									// The insert may return null; the default ringtone changes
									// only for a non-null URI, and the toast reports which case
									// happened.
									Uri uri = getContentResolver().insert(mUri, values);

									if (uri != null)
										RingtoneManager.setActualDefaultRingtoneUri(
												RingdroidActivity.this,
												RingtoneManager.TYPE_RINGTONE, uri);

									Toast.makeText(RingdroidActivity.this,
											uri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
											1000).show();

								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_ring_failed, 1000)
											.show();
								}

								break;
							// Same steps as the ringtone case, with only IS_NOTIFICATION set and
							// TYPE_NOTIFICATION as the default.
							case 1: // Notification sound

								File sdrfileNoti = new File(mStrFile);

								if (sdrfileNoti.isFile() && sdrfileNoti.exists()) {

									String strAudioPath = RingPreviewerActivity.copyMP3(
											getApplicationContext(), sdrfileNoti, 2);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strAudioPath);
									values.put(MediaStore.MediaColumns.TITLE,
											sdrfileNoti.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											sdrfileNoti.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											true);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri mUri = MediaStore.Audio.Media
											.getContentUriForPath(strAudioPath);

									Uri uri = getContentResolver().insert(mUri, values);

									if (uri != null)
										RingtoneManager.setActualDefaultRingtoneUri(
												RingdroidActivity.this,
												RingtoneManager.TYPE_NOTIFICATION, uri);

									Toast.makeText(RingdroidActivity.this,
											uri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
											1000).show();

								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_notification_failed, 1000)
											.show();
								}

								break;
							// Same steps again, with only IS_ALARM set and TYPE_ALARM as the
							// default.
							case 2: // Alarm sound

								File sdrfileAlarm = new File(mStrFile);

								if (sdrfileAlarm.isFile() && sdrfileAlarm.exists()) {

									String strAudioPath = RingPreviewerActivity.copyMP3(
											getApplicationContext(), sdrfileAlarm, 4);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strAudioPath);
									values.put(MediaStore.MediaColumns.TITLE,
											sdrfileAlarm.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											sdrfileAlarm.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM, true);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);

									Uri mUri = MediaStore.Audio.Media
											.getContentUriForPath(strAudioPath);

									Uri uri = getContentResolver().insert(mUri, values);

									if (uri != null)
										RingtoneManager.setActualDefaultRingtoneUri(
												RingdroidActivity.this,
												RingtoneManager.TYPE_ALARM, uri);

									Toast.makeText(RingdroidActivity.this,
											uri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000)
											.show();

								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
								}

								break;
							}
						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int cancel) {
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * An empty "_dir" path shows the failure toast at once without asking.
	 */
	private void confirmDelete() {
		String strRingName = (String) (mlist.get(mCurItemIndex).get("_dir"));

		if ((strRingName.length()) <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int ok) {
								try {
									// The path is read again when the user confirms, using the
									// mCurItemIndex current at that moment.
									String strDir = (String) mlist.get(
											mCurItemIndex).get("_dir");
									Log.i(TAG, "confirmDelete: " + strDir);
									if (strDir.length() > 0) {
										File sdrfile = new File(strDir);

										try {// delete audio
											if (sdrfile.isFile()
													&& sdrfile.exists() && sdrfile.delete()) {
												Toast
														.makeText(
																RingdroidActivity.this,
																R.string.msg_del_success,
																1000).show();
											} else {
												Toast
														.makeText(
																RingdroidActivity.this,
																R.string.msg_del_fail,
																1000).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast
													.makeText(
															RingdroidActivity.this,
															R.string.msg_del_fail,
															1000).show();
										}
										// The entry is removed whether or not the file was
										// deleted; getLocalRings then re-reads the folder and
										// rebuilds mlist and the page.
										mlist.remove(mCurItemIndex);
										mAdapter.notifyDataSetChanged();
										getLocalRings();
										updateView();
										mAdapter.notifyDataSetChanged();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int cancel) {
							}
						}).setCancelable(true).show();
	}

	/**
	 * Opens the activity class named by strEdit with a "record" URI; any exception is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);

			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception ex) {
		}
	}

	protected void getLocalRings() {
		// Locking on mlist keeps concurrent reloads from interleaving their clear and refill
		// steps.
		synchronized (mlist) {

			int iStart = 0;
			if (mlist.size() > 0) {
				mlist.clear();
			}
			int iEnd = 0;
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// Reads from strRingPath + "version" + separator + app version + separator.
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				// FilterList resets the page to 0, so the saved page index is restored before
				// slicing.
				miPageIndex = iPage;
			}

			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();

			// End of the slice. For example, 13 items at 5 per page on page index 2 give 15 > 13,
			// so iEnd = 13.
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iEnd = mlist.size();
			} else {
				iEnd = (miPageIndex + 1) * NumPerPage;
			}
			// If the page start is past the end, for example after a deletion, the slice starts
			// one page earlier. With 10 items on page index 2, start 10 is not below 10, so iStart
			// = 5 and rows 5 to 9 are shown; updateView then sets the index to 1.
			if (miPageIndex * NumPerPage < mlist.size()) {
				iStart = miPageIndex * NumPerPage;
			} else {
				iStart = (miPageIndex - 1) * NumPerPage;
			}
			// With an empty list on page 0, the branch above gives -NumPerPage, so the start is
			// clamped to 0.
			if (iStart < 0) {
				iStart = 0;
			}

			for (int j = iStart; j < iEnd; j++) {
				try {
					String strLocalFile = (String) mlist.get(j).get("_dir");

					// setDataSource needs the player idle; the reset in finally returns it to idle
					// after each file, whether or not the load worked.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();

					// Overwrites "_artist" with the duration in whole seconds, formatted by
					// OtherUtil. If loading fails, the entry keeps its old value but is still
					// shown.
					mlist.get(j).put(
							"_artist",
							"Length: "
									+ OtherUtil.FormatDuration(previewPlayer
											.getDuration() / 1000));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// return the player to idle so the next file can be loaded
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(j));
			}
			// Clamps miPageIndex and refreshes the paging controls; callers still notify the
			// adapter.
			updateView();
		}
	}

	/**
	 * Shows or hides the paging buttons and keeps miPageIndex in range. When there are no pages,
	 * the index stays 0 and the label reads 0/0.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			// For example, with 3 pages and index 5 this gives 2; with 0 pages it gives 0, not -1.
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}
		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		} else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Does nothing when iIndex is not below the list size; any exception while launching is
	 * ignored.
	 */
	protected void startRingdroidEditor(int iIndex) {
		try {
			if (mlist.size() > iIndex) {
				String strRingDir = (String) mlist.get(iIndex).get("_dir");

				Uri uri = Uri.parse(strRingDir);

				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);

				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}

		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in search state clears the filter, reloads and consumes the key. Otherwise the key
		// goes to the default handling, and bNewIntent is cleared on the way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			} else if (bNewIntent) {
				bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before finishing; Cancel leaves the activity open.
	 */
	public void quitSystem() {

		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(
						getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								RingdroidActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Adds the two menu items handled below.
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);

		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return true;
	}

	/**
	 * Returns true for every item, whether or not it is one of the handled ids.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;
		case CMD_RESRESH:
			// Clears the filter but leaves bSearchState as is, so a later back press still takes
			// the search branch in onKeyDown.
			mFilterTxt = "";
			refreshListView();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Stores the query and reloads the list, which getLocalRings filters by mFilterTxt.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strFilterTxt = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = strFilterTxt;
			bSearchState = true;
			// A new query always starts on the first page.
			miPageIndex = 0;
			refreshListView();
		}
	}

	public boolean onSearchRequested() {
		// Opens the app's own search with "Search" as the pre-selected initial text and no extra
		// data.
		startSearch("Search", true, null, false);
		return true;
	}

	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// handleIntent acts only on ACTION_SEARCH, so other intents change nothing.
		handleIntent(i);
	}
}
