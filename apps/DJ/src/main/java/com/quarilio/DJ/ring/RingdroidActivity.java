/*
 * Shows the ring audio files found under a versioned folder as a paged list, with the page size
 * chosen from the screen size. Tapping a row opens a previewer, a long press asks to delete the
 * file, and search text filters rows by file path. A choice dialog can set a file as the default
 * ringtone, notification or alarm sound. getLocalRings rebuilds mlist (every matching entry) and
 * mlist1 (the rows of the current page that back the adapter) and clamps the paging state; callers
 * then notify the adapter. onCreate creates previewPlayer and runs initView, which sets
 * NumPerPage, before the first getLocalRings, because that method measures durations with the
 * player and divides by NumPerPage.
 */
package com.quarilio.DJ.ring;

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
import com.quarilio.DJ.R;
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
	 * Command ids; CMD_EDIT is also the dialog id that onCreateDialog answers, and CMD_SEARCH and
	 * CMD_RESRESH are the option menu item ids.
	 */
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final String TAG = "RingdroidActivity";

	private static final int REQUEST_SEARCH_CODE = 100;

	/**
	 * Static, so it is shared by every instance; setNumPage must give it a non-zero value before
	 * caclTotalPages divides by it.
	 */
	public static int NumPerPage = 0;

	/**
	 * Class name that onRecord and startRingdroidEditor pass to setClassName for the editor
	 * intent.
	 */
	protected static String strEdit;
	protected SimpleAdapter mAdapter;
	private ListView lvRings;
	private AdView adView;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * mlist holds every entry that passes the filter and is also the lock in getLocalRings; mlist1
	 * holds only the current page's entries, and positions in it map back to mlist as miPageIndex
	 * * NumPerPage + position.
	 */
	protected ArrayList<HashMap<String, Object>> mlist, mlist1;
	private Animation animation;
	/**
	 * An empty string means no filter is applied when the list is reloaded.
	 */
	private String mFilterTxt = "";
	private LocalRunnable mLocalRunnable;
	protected boolean mbGetContentIntent = true;
	protected int mCurItemIndex = 0;
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not load the
	 * list a second time.
	 */
	private boolean mbResume = false;
	/**
	 * bSearchState and bNewIntent drive the back key in onKeyDown: the first back press leaves
	 * search, and a later one goes to the default handling.
	 */
	private boolean bSearchState = false;
	private ProgressDialog mloadDialog;
	/**
	 * One permit, so refreshListView calls never overlap.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;

	/**
	 * The page index is 0-based, and updateView clamps it to the range 0 to miPageTotal-1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ImageButton mBtnPrev, mBtnNext;
	private TextView mPageInfo;

	private MediaPlayer previewPlayer;
	private String mStrFile;
	/**
	 * Index picked in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, per the switch in
	 * onCreateDialog.
	 */
	private int miSetType;

	/**
	 * Must run after setContentView. After each paging click, getLocalRings re-slices the page and
	 * updateView clamps the index before the adapter is notified.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev is visible only when miPageIndex is greater than 0, so the decrement does
				// not go below 0.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next is visible only when miPageIndex is below miPageTotal-1, so the increment
				// stays inside the last page.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows or hides the paging buttons and clamps miPageIndex to the range 0 to miPageTotal-1.
	 * When miPageTotal is 0, the index stays 0. The label shows a 1-based page
	 * number, for example "2/3".
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}
		if (miPageTotal <= 0) {
			mPageInfo.setText(this.getResources().getString(
					R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder sb = new StringBuilder(this.getResources().getString(
					R.string.page_info_head));
			sb.append((miPageIndex + 1)).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
	/**
	 * Picks rows per page from the shorter screen side: 480x800 gives 480 and 6 rows, while
	 * 720x1280 gives 720, which is not listed, and so 5 rows. The 1280 case applies only when both
	 * sides are 1280.
	 */
	private void setNumPage() {
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay= Math.min(dm.widthPixels, dm.heightPixels);     //获取最小分辨率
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
	 * Rounds up: 11 entries at 5 per page give 2 with a remainder of 1, so 3 pages, and 0 entries
	 * give 0 pages.
	 */
	private int caclTotalPages(int totalCount) {
		int iRet = totalCount / NumPerPage;
		if (totalCount % NumPerPage != 0) {
			++iRet;
		}
		return iRet;
	}

	/**
	 * The alert can't be cancelled, and its OK button finishes the activity; onCreate uses it when
	 * list setup throws.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								RingdroidActivity.this.finish();
							}
						}).setCancelable(false).show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// The player is created before getLocalRings, which uses it to read each row's duration.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();

		super.onCreate(icicle);

		setContentView(R.layout.ring_select);

		// initView sets NumPerPage, which getLocalRings needs for paging, so it must come before
		// the first load.
		initView();

		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// Both lists must exist before getLocalRings, which locks on mlist and refills mlist1 in
		// place.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		try {
			getLocalRings();
			// Each key's value is bound to the view id at the same position in the id array, so
			// the two arrays must keep the same order.
			String[] from = { "_artist", "_album",
					"_title", "_id" };

			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, from, new int[] {
							R.id.row_artist, R.id.row_album,
							R.id.row_title, R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Turns the row position on the page into an mlist index: page index 1 with 5
					// rows and position 3 gives 8. The previewer gets the whole list plus that
					// index.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}

			});

			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// Uses the same page-to-list index as a tap, and confirmDelete reads the entry
					// from mlist with it.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();

					return true;
				}
			});

			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Removes in place every entry whose "_dir" path does not contain the filter, ignoring case,
	 * so "Beat" keeps ".../beats.mp3". It then resets the page to 0 and fills mlist1 with the
	 * first page. getLocalRings restores the page index and re-slices after calling it.
	 */
	private void FilterList(List list, String strFilter) {
		HashMap<String, Object> map;
		if (null == strFilter || strFilter.length() < 0)
			return;

		int iIndex = 0;
		int iMax = 0;
		String strTitle = "";

		for (iIndex = 0; iIndex < list.size(); iIndex++) {
			map = (HashMap<String, Object>) list.get(iIndex);
			strTitle = (String) map.get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				list.remove(iIndex);
				// After a removal the next entry shifts into this slot, so the index steps back to
				// check it.
				iIndex--;
			}
		}

		miPageTotal = caclTotalPages(list.size());
		mlist1.clear();
		miPageIndex = 0;
		if (((miPageIndex + 1) * NumPerPage) > mlist.size()) {
			iMax = mlist.size();
		} else {
			iMax = (miPageIndex + 1) * NumPerPage;
		}
		iIndex = miPageIndex * NumPerPage;
		for (; iIndex < iMax; iIndex++) {
			mlist1.add((HashMap<String, Object>) list.get(iIndex));
		}
		updateView();
	}

	private void refreshListView() {
		try {
			// Acquiring here and releasing in finally lets only one reload at a time rebuild the
			// shared lists; a failure is only logged.
			semaphore.acquire();
			getLocalRings();
			Log.v("rdlog", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {
			semaphore.release();
		}
	}

	@Override
	public void onResume() {
		Log.v("rdlog", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// Later resumes reload the list behind the loading dialog; mLocalRunnable stays null when
		// onCreate failed, and then nothing is reloaded.
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();
			Log.v("rdlog", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}

		super.onResume();
	}

	/**
	 * Every call reloads the whole list; the other two text callbacks do nothing.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();

	}

	public void beforeTextChanged(CharSequence s, int start, int before,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int after) {
	}

	class LocalRunnable implements Runnable {
		@Override
		public void run() {
			// The reload is posted, so the load dialog is drawn before it runs and is dismissed
			// after it.
			mloadDialog.show();
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Only CMD_EDIT builds a dialog; any other id returns null.
		switch (id) {
		case CMD_EDIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);

			// The list starts with item 0 checked, but miSetType changes only when an item is
			// tapped, so OK without a tap uses its last value, 0 at first.
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					}).setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each case copies mStrFile with the matching RingtoneManager type,
							// registers the copy in MediaStore with only that type's flag true,
							// and then makes the new row the default for that type.
							switch (miSetType) {
							case 0: {
								File k = new File(mStrFile);
								if (k.isFile() && k.exists()) {
									String strDest = RingPreviewerActivity
											.copyMP3(getApplicationContext(), k,
													RingtoneManager.TYPE_RINGTONE);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											k.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											k.length());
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

									// The media table is chosen from the path of the copied file,
									// so the row is inserted into the store that covers strDest.
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									// insert can return null. The default ringtone then stays as it
									// was and the toast says the set failed.
									final Uri newUri = getContentResolver()
											.insert(uri, values);
									if (newUri != null)
										RingtoneManager
												.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_RINGTONE,
														newUri);
									Toast.makeText(RingdroidActivity.this,
											newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
											1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_ring_failed, 1000)
											.show();
								}
							}
								;
								break;
							// Same steps as the ringtone case, but flagged and set as the
							// notification sound.
							case 1: {
								File k = new File(mStrFile);
								if (k.isFile() && k.exists()) {
									String strDest = RingPreviewerActivity
											.copyMP3(
													getApplicationContext(),
													k,
													RingtoneManager.TYPE_NOTIFICATION);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											k.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											true);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									final Uri newUri = getContentResolver()
											.insert(uri, values);
									if (newUri != null)
										RingtoneManager
												.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_NOTIFICATION,
														newUri);

									Toast.makeText(
											RingdroidActivity.this,
											newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
											1000).show();
								} else {
									Toast.makeText(
											RingdroidActivity.this,
											R.string.tip_set_notification_failed,
											1000).show();
								}
							}
								;
								break;
							// Same steps again, flagged and set as the alarm sound.
							case 2: {
								File k = new File(mStrFile);
								if (k.isFile() && k.exists()) {
									String strDest = RingPreviewerActivity
											.copyMP3(getApplicationContext(), k,
													RingtoneManager.TYPE_ALARM);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											k.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											true);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									final Uri newUri = getContentResolver()
											.insert(uri, values);
									if (newUri != null)
										RingtoneManager
												.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_ALARM,
														newUri);

									Toast.makeText(
											RingdroidActivity.this,
											newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,
											1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
								}
							}
								;
								break;
							default:
								break;
							}

						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			return builder.create();
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * An entry with an empty path gets a failure toast and no dialog. Otherwise the OK handler
	 * reads the entry again at mCurItemIndex when it is clicked.
	 */
	private void confirmDelete() {
		HashMap<String, Object> map = null;
		String strRing = "";

		// 将解码后文件进行删除
		// 弹出对话框，是否真的要删除
		map = mlist.get(mCurItemIndex);
		strRing = (String) map.get("_dir");
		if (strRing.length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							HashMap<String, Object> map = null;
							String strRing = "";

							map = mlist.get(mCurItemIndex);
							strRing = (String) map.get("_dir");
							Log.i(TAG, "confirmDelete: " + strRing);
							if (strRing.length() > 0) {
								File k = new File(strRing);
								try {
									if (k.isFile() && k.exists() && k.delete()) {
										// 文件存在，进行删除
										Toast.makeText(
												RingdroidActivity.this,
												R.string.msg_del_success,
												1000).show();
									} else {
										// 文件不存在，不做操作
										Toast.makeText(
												RingdroidActivity.this,
												R.string.msg_del_fail,
												1000).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingdroidActivity.this,
											R.string.msg_del_fail, 1000)
											.show();
								}
								// The entry is removed even when the delete failed, but
								// getLocalRings then rebuilds mlist from the folder, so the list
								// matches the files still on disk.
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
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).setCancelable(true).show();

	}

	private void onRecord() {
		try {
			// Sends the "record" uri to the editor class instead of a file path.
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	/**
	 * 功能：加载本地铃声列表并填充当前页
	 */
	protected void getLocalRings() {
		// Rebuilds the ring list, filtered by any search text, and the current page slice under one lock. Reloading clears
		// mlist first, so every entry and any per-item changes are discarded. mlist1 is the
		// adapter's backing list and is refilled in place, so the adapter instance never has to
		// change.
		synchronized (mlist) {
			HashMap<String, Object> map;
			String strLocalFile = "";
			
			// Clearing first means each reload starts from an empty list, so earlier "_artist"
			// values are recomputed.
			if (mlist.size() > 0) {
				mlist.clear();
			}

			// Reads from strRingPath + "version" + separator + app version + separator, so each
			// app version has its own ring folder.
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil
					.getRings(DefUtils.strRingPath + "version"
							+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets miPageIndex to 0, so the page is saved and restored around it.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			// Recounted after filtering, so the pages cover only the matching entries.
			miPageTotal = caclTotalPages(mlist.size());
			
			mlist1.clear();
			int iIndex = 0, iMax = 0;
			// The end is clamped to the list size: 12 entries, 5 per page and page index 2 give
			// 15, which is over 12, so iMax is 12.
			if (((miPageIndex + 1) * NumPerPage) > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			// When the page start is past the end, for example after a delete leaves 10 entries on
			// page index 2, the slice starts one page back at 5, and updateView then clamps
			// miPageIndex to 1.
			if (miPageIndex * NumPerPage >= mlist.size()) {
				iIndex = (miPageIndex-1) * NumPerPage;
			} else {
				iIndex = miPageIndex * NumPerPage;
			}
			// An empty list on page 0 gives -NumPerPage here, so it is raised to 0 and no rows are
			// added.
			if( iIndex < 0 ) iIndex = 0;
			for (; iIndex < iMax; iIndex++) {
				try {
					map = mlist.get(iIndex);
					strLocalFile = (String) map.get("_dir");

					// prepare loads the file synchronously, and getDuration is in milliseconds, so
					// dividing by 1000 passes whole seconds to FormatDuration; the result replaces
					// "_artist".
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					mlist.get(iIndex)
							.put("_artist",
									"Length: "
											+ OtherUtil
													.FormatDuration(previewPlayer
															.getDuration() / 1000));
					// The player must be reset before it takes the next data source.
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					// The player is reset on failure too, so one bad file does not stop the next
					// file from being measured; the row is still added.
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(iIndex));
			}
			updateView();
		}
	}

	protected void startRingdroidEditor(int iIndexParam) {
		try {
			String filename;
			HashMap<String, Object> map;

			// An index past the end of mlist returns without starting the editor.
			if (mlist.size() > iIndexParam) {
				map = mlist.get(iIndexParam);
			} else {
				return;
			}

			filename = (String) map.get("_dir");
			Uri uri = Uri.parse(filename);

			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press in search state clears the filter, reloads and consumes the
			// key; bNewIntent then lets the next back press reach the default handling.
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
	 * 功能：询问是否要真的要退出系统
	 */
	public void quitSystem() {
		// Asks before finishing; Cancel only closes the dialog.
		new AlertDialog.Builder(this)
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Refresh clears the search text before reloading, so every entry is listed again.
		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;
		case CMD_RESRESH:
			mFilterTxt = "";
			refreshListView();
			break;
		default:
			break;
		}

		return true;
	}

	private void handleIntent(Intent intent) {
		// 获得搜索关键字
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// The filter text is stored and the list is reloaded, so getLocalRings applies it.
			mFilterTxt = query;
			bSearchState = true;
			// Search results start on the first page.
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search box with "Search" as selected initial text, no app data, and local
		// rather than global search.
		startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Search intents sent to the running activity arrive here and are filtered by
		// handleIntent.
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// The player is released here, so no list reload, which needs it, may run after this.
		previewPlayer.release();
		super.onDestroy();
	}

}
