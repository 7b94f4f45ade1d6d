/*
 * Lists ring audio files for the installed app version page by page, shows each file's duration,
 * and lets the user preview, delete or search them and set one as ringtone, notification or alarm.
 * getLocalRings is the hub: it reloads mlist from POPOnlineUtil.getRings, applies the search text
 * in mFilterTxt, and copies the current page into mlist1, which backs the SimpleAdapter. The
 * paging buttons, deletion, search results, Back, the refresh menu item and every resume after the
 * first all end in that reload, most of them through refreshListView, which holds a one-permit
 * semaphore around it. setNumPage must run before the first reload, because the page math divides
 * by NumPerPage.
 */
package com.quarilio.mostdownloaded.ring;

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
import com.quarilio.mostdownloaded.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {

	private static final String TAG = "RingdroidActivity";
	/**
	 * Rows per page, chosen from the screen size by setNumPage. It is static, so every instance
	 * shares it, and it stays 0 until setNumPage runs.
	 */
	public static int NumPerPage = 0;
	protected static final int REQUEST_CODE_EDIT = 1;
	protected static String strEdit;
	private MediaPlayer previewPlayer;
	/**
	 * Every ring entry for the current filter. Each map holds the file path under "_dir" and the
	 * row texts under "_artist", "_album", "_title" and "_id".
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * Only the entries of the current page, sharing the same map objects as mlist. The adapter is
	 * bound to this list, so it must be refilled in place and never replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	protected SimpleAdapter mAdapter;
	private ListView lvRings;
	private Animation animation;
	private AdView adView;
	private String mFilterTxt = "";
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist, not a row position. It is set by item clicks and read later by
	 * the delete dialog.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not reload
	 * the list a second time.
	 */
	private boolean mbResume = false;
	private boolean bSearchState = false;
	/**
	 * Serializes refreshListView. The permit is released in a finally block, so a failed reload
	 * cannot leave the next one blocked.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;

	private static final int REQUEST_SEARCH_CODE = 100;

	/**
	 * Zero-based page number. It may go out of range briefly after a button press, until
	 * updateView clamps it.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;

	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;

	private static final int CMD_RESRESH = 6;
	public static final int CMD_SEARCH = 5;

	private int miSetType;
	private String mStrFile;
	private ProgressDialog mStreamingProgressDlg;
	private LocalRunnable mLocalRunnable;
	private ProgressDialog mloadDialog;

	/**
	 * Binds the paging controls. setNumPage is called here, and onCreate calls this before its
	 * first getLocalRings, which keeps caclTotalPages from dividing by zero.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		this.setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The index is moved without a bounds check. getLocalRings and updateView pull it
				// back into 0..miPageTotal-1.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clamps miPageIndex to the valid pages, hides Prev on the first page and Next on the last,
	 * and writes the "head n/total" label. With 0 pages the index ends at max(-1, 0) = 0, both
	 * buttons are hidden and the label reads "0/0".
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
	 * Uses the shorter screen side in pixels and matches only exact sizes. 480x800 gives 480, so 6
	 * rows, while 720x1280 gives 720, which falls to the default of 5.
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
			break;
		}
	}

	/**
	 * Ceiling division. With 11 entries and 5 per page, 11/5 = 2 with a remainder of 1, so 3
	 * pages, and 0 entries give 0 pages.
	 */
	private int caclTotalPages(int count) {
		int iPages = count / NumPerPage;
		if (count % NumPerPage != 0)
			iPages++;
		return iPages;
	}

	/**
	 * Shows the failure alert without a cancel option. Pressing OK closes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog and the player are created first because getLocalRings, called later in
		// onCreate, uses previewPlayer to read durations.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		initView();

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		// Lookup your layout and add it to the hierarchy
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// Both lists must exist before getLocalRings, which locks on mlist and fills mlist1.
		mlist = new ArrayList();
		mlist1 = new ArrayList();
		try {
			getLocalRings();
			String[] from = new String[] { "_artist", "_album", "_title", "_id" };
			int[] to = new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon };
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, from, to);
			lvRings = getListView();
			lvRings.setAdapter(this.mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Converts the row position to an index into mlist. With 5 rows per page, page
					// 2 and row 3 give 2*5+3 = 13.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// Sends the whole list, not just the page, so the previewer can move across
					// pages from cur_index.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}

			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e1) {
			// On any setup failure the alert ends the activity, and the return skips the animation
			// because lvRings may never have been set.
			showFinalAlert(e1.toString());
			return;
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Removes, in place, every entry whose "_dir" path does not contain the filter text, ignoring
	 * case. It then recomputes the page count, resets to page 0, refills mlist1 with the first
	 * page and refreshes the paging controls.
	 */
	private void FilterList(List Listin, String strFilter) {
		if (strFilter == null || strFilter.length() < 0)
			return;
		for (int iInx = 0; iInx < Listin.size(); iInx++) {
			String strTitle = (String) ((HashMap) Listin.get(iInx)).get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				Listin.remove(iInx);
				// After a removal the next entry shifts into this slot, so the index steps back to
				// test it too.
				iInx--;
				continue;
			}

		}
		miPageTotal = caclTotalPages(Listin.size());
		mlist1.clear();
		miPageIndex = 0;
		int iMax = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;
		for (int iInx = miPageIndex * NumPerPage; iInx < iMax; iInx++) {
			mlist1.add((HashMap) Listin.get(iInx));
		}
		updateView();
	}

	/**
	 * Reloads the current page and tells the adapter that mlist1 changed. Any exception is only
	 * printed, so the list keeps its last content.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();

			getLocalRings();
			android.util.Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}

	}

	@Override
	public void onResume() {
		android.util.Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// Later resumes reload through LocalRunnable, behind the loading dialog, to pick up files
		// that changed while the activity was away.
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();
			android.util.Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The player is owned by this activity, and nothing may reload the list after this
		// release, since getLocalRings uses the player.
		previewPlayer.release();
		super.onDestroy();
	}

	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		case REQUEST_CODE_EDIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Keeps the last checked choice. OK reads it, and with no tap it is still the
					// field's value, 0 at first.
					miSetType = which;
				}
			}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (miSetType) {
					case 0: {
						// set ringtone
						File file = new File(mStrFile);
						if (!file.isFile() || !file.exists()) {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
							return;
						}

						// Each case copies the file first, then registers the copy at strDest, not
						// the source file, in the media store.
						String strDest = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), file, 1);
						// Insert it into the database
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, strDest);
						values.put(MediaStore.MediaColumns.TITLE, file.getName());
						values.put(MediaStore.MediaColumns.SIZE, file.length());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						Uri newUri = getContentResolver().insert(uri, values);
						// The default sound is changed only when the insert returned a row, and
						// the toast reports the same result.
						if (newUri != null)
							RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);

						Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();

					}
						break;
					case 1: {
						// set notification
						File file = new File(mStrFile);
						if (!file.isFile() || !file.exists()) {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
							return;
						}

						String strDest = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), file, 2);
						// Insert it into the database
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, strDest);
						values.put(MediaStore.MediaColumns.TITLE, file.getName());
						values.put(MediaStore.MediaColumns.SIZE, file.length());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
						values.put(MediaStore.Audio.Media.IS_ALARM, false);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						Uri newUri = getContentResolver().insert(uri, values);
						if (newUri != null)
							RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);

						Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
					}
						break;
					case 2: {
						// set alarm
						File file = new File(mStrFile);
						if (!file.isFile() || !file.exists()) {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
							return;
						}

						String strDest = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), file, 4);
						// Insert it into the database
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, strDest);
						values.put(MediaStore.MediaColumns.TITLE, file.getName());
						values.put(MediaStore.MediaColumns.SIZE, file.length());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
						values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						values.put(MediaStore.Audio.Media.IS_ALARM, true);
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);

						Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						Uri newUri = getContentResolver().insert(uri, values);
						if (newUri != null)
							RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);

						Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
					}
						break;

					default:
						break;
					}

				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alert = builder.create();
			break;
		}

		}
		return alert;
	}

	/**
	 * Checks the path of the entry at mCurItemIndex, then asks for confirmation before deleting
	 * the file.
	 */
	private void confirmDelete() {
		String path = (String) mlist.get(mCurItemIndex).get("_dir");
		if (!(path.length() > 0)) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.title_warning).setMessage(R.string.msg_del)

			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// The path is read again because the dialog is asynchronous and mlist may
						// have been reloaded before the user answered.
						String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strDir);
						if (strDir.length() > 0) {

							File file = new File(strDir);
							try {
								// Only an existing regular file is deleted, and any failure,
								// including an exception, shows the failure toast.
								if (file.isFile() && file.exists() && file.delete()) {
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// The entry is removed whatever the outcome, but getLocalRings then
							// rebuilds mlist from POPOnlineUtil.getRings, so the page reflects
							// that result.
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
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setCancelable(true).show();
		}

	}

	/**
	 * Opens the class named by strEdit with the EDIT action and the "record" URI. Any failure to
	 * start it is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent("android.intent.action.EDIT", uri);
			intent.putExtra("was_get_content_intent", this.mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	/**
	 * Locks on mlist so the clear and the refill run as one step. It reads from the folder for the
	 * current app version under DefUtils.strRingPath.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0)
				mlist.clear();
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the page the user was on is saved and put
				// back.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			// The page end is capped at the list size. With 5 per page, 12 entries and page 2, the
			// cap is min(15, 12) = 12.
			int iMax = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;

			// Past the end of the list, fall back to the previous page
			int iMin = (miPageIndex * NumPerPage >= mlist.size()) ? (miPageIndex - 1) * NumPerPage : (miPageIndex * NumPerPage);
			// With page 2 and only 10 entries, 10 >= 10 picks the previous page start, 5, and
			// updateView then moves the index back to page 1.
			if (iMin < 0)
				iMin = 0;

			// Fill in the duration of each ring shown on the current page
			for (int iInx = iMin; iInx < iMax; iInx++) {
				try {
					String strLocalFile = (String) mlist.get(iInx).get("_dir");

					// Each file is prepared only to read its length in milliseconds, and /1000
					// turns it into seconds for FormatDuration.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();

					mlist.get(iInx).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));
					// The player must be reset before it can take the next data source. The catch
					// resets it too, so one unreadable file does not stop the rest of the page.
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}

				// The entry is added even when the duration could not be read, so its row still
				// appears, with the old "_artist" text.
				mlist1.add(mlist.get(iInx));

			}
			updateView();
		}
	}

	/**
	 * Opens the editor for the entry at index in mlist. An out-of-range index does nothing, and
	 * launch failures are ignored.
	 */
	protected void startRingdroidEditor(int index) {
		try {
			if (mlist.size() > index) {
				String strRingDir = (String) mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent("android.intent.action.EDIT", uri);
				intent.putExtra("was_get_content_intent", this.mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While search results are shown, Back clears the filter, reloads the full list and is
		// consumed, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.bSearchState) {
				this.bNewIntent = true;
				bSearchState = !bSearchState;
				this.mFilterTxt = "";
				refreshListView();
				return true;
			}
			// bNewIntent is cleared on the next Back after leaving search. Both branches then hand
			// the key to the default handling.
			if (this.bNewIntent) {
				this.bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Asks for confirmation and closes the activity only on OK.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						return;
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		super.onOptionsItemSelected(pItem);
		switch (pItem.getItemId()) {
		case CMD_SEARCH: {
			onSearchRequested();
		}
			break;

		case CMD_RESRESH: {
			// Refresh drops the filter but leaves bSearchState set, so the next Back still just
			// reloads instead of leaving.
			this.mFilterTxt = "";
			refreshListView();
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with "Search" as the selected starting text and without global
		// search. The query comes back as an intent that handleIntent processes.
		startSearch("Search", true, null, false);
		return true;
	}

	/**
	 * Only ACTION_SEARCH intents are handled. The query is stored in mFilterTxt and the list
	 * reloaded, which getLocalRings filters by it.
	 */
	private void handleIntent(Intent pIntent) {
		if (Intent.ACTION_SEARCH.equals(pIntent.getAction())) {
			String strQuery = pIntent.getStringExtra(SearchManager.QUERY);
			this.mFilterTxt = strQuery;
			bSearchState = true;
			// The page goes back to 0 so the results start at their first page, because
			// getLocalRings keeps whatever page index it finds.
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Used on resume: shows the loading dialog, then runs the refresh on the UI thread after the
	 * dialog has been drawn.
	 */
	class LocalRunnable implements Runnable {

		@Override
		public void run() {
			mloadDialog.show();
			// The reload and the dismiss run in the same posted task, so the dialog closes only
			// once the reload is done. refreshListView catches its own exceptions, so the dismiss
			// still runs when the reload fails.
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}

	}
}
