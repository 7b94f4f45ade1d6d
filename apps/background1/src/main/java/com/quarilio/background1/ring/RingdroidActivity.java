/*
 * Lists audio files found under a directory keyed by the app version, one page at a time, and lets
 * the user preview, delete or assign them as ringtone, notification or alarm sound. getLocalRings
 * reloads the full list into mlist and copies the current page's entries into mlist1, the list the
 * SimpleAdapter shows; the paging buttons, search, refresh, resume and delete all go through it
 * and then through updateView, which clamps the page index and sets the controls. A search query
 * becomes mFilterTxt, which getLocalRings applies by dropping entries whose "_dir" path lacks the
 * text. NumPerPage, both lists and previewPlayer must exist before the first getLocalRings call,
 * which is why onCreate creates them first.
 */
package com.quarilio.background1.ring;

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
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.MediaColumns;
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
import com.quarilio.background1.R;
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
	 * Rows per page, chosen by setNumPage from the screen size; it stays 0 until initView runs,
	 * and caclTotalPages divides by it, so it must be set before any list is loaded.
	 */
	public static int NumPerPage = 0;

	/**
	 * Class name used as the target component of the edit intents built by onRecord and
	 * startRingdroidEditor.
	 */
	protected static String strEdit;
	private static final int CMD_PREVIEW = 4;
	private static final int CMD_DELETE = 2;
	private static final int CMD_EDIT = 1;
	private static final int CMD_ASSIGN = 3;

	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;

	private static final int REQUEST_SEARCH_CODE = 100;
	protected static final int REQUEST_CODE_EDIT = 1;
	protected SimpleAdapter mAdapter;
	/**
	 * mlist holds every loaded entry (maps keyed "_dir", "_artist", "_album", "_title", "_id");
	 * mlist1 holds only the current page and backs the adapter, so it is cleared and refilled in
	 * place, never replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist, mlist1;
	private ListView lvRings;
	private ImageButton mBtnNext, mBtnPrev;
	private TextView mPageInfo;
	private Animation animation;
	private String mFilterTxt = "";
	private AdView adView;
	private ProgressDialog mStreamingProgressDlg;
	private LocalRunnable mLocalRunnable;
	private MediaPlayer previewPlayer;
	private ProgressDialog mloadDialog;
	protected boolean mbGetContentIntent = true;
	/**
	 * Index into the full mlist, not into the visible page: page * NumPerPage + row position.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Row picked in the sound-type chooser; it starts at 0, matching the item the chooser
	 * preselects.
	 */
	private int miSetType;
	/**
	 * File path the sound-type chooser copies and registers.
	 */
	private String mStrFile;
	/**
	 * Stays false through the first onResume so the load already done in onCreate is not repeated.
	 */
	private boolean mbResume = false;
	private boolean bSearchState = false;
	/**
	 * One permit, so refreshListView runs one reload at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;
	/**
	 * Zero-based current page and page count; updateView keeps the index within 0..miPageTotal-1.
	 */
	private int miPageIndex = 0, miPageTotal = 0;

	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);

		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The slice is rebuilt with the new index before updateView clamps it;
				// getLocalRings copes with an index past the end by stepping back a page.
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
	 * Clamps miPageIndex and hides a button at either end; e.g. with 3 pages and index 5, Next is
	 * hidden and the index becomes 2, and with 0 pages the index becomes 0 and "0/0" is shown.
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
			mPageInfo.setText(this.getResources().getString(
					R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder sb = new StringBuilder(this.getResources().getString(
					R.string.page_info_head));
			// The label is one-based, so index 0 of 3 pages reads "1/3".
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();

		// 获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Using the smaller side gives the same page size in portrait and landscape.
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);

		// Only these exact pixel counts are matched; any other size gets 5 rows.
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
	 * Ceiling division: 13 entries at 5 per page give 2 with remainder 3, so 3 pages; 10 give 2; 0
	 * give 0.
	 */
	private int caclTotalPages(int ilistSize) {
		int iValue = ilistSize;
		int iPageCount = iValue / NumPerPage;
		if (ilistSize % NumPerPage != 0) {
			iPageCount++;
		}
		return iPageCount;
	}

	/**
	 * Non-cancelable failure dialog whose OK button closes the activity; onCreate uses it when the
	 * first load throws.
	 */
	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message);

		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 自定义进度条对话
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");

		// Created before the first load because getLocalRings uses it to read each track's
		// duration.
		previewPlayer = new MediaPlayer();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_select);
		// Must run before getLocalRings, since it sets NumPerPage that the paging arithmetic
		// divides by.
		initView();

		// 添加廣告
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// Both lists must exist before getLocalRings, which locks on mlist and refills mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		try {// 加载本地铃声列表
			getLocalRings();

			// Map keys bound to row views in the same order; "_artist" holds the length text
			// getLocalRings writes.
			String[] from = { "_artist", "_album", "_title", "_id" };
			int[] to = { R.id.row_artist, R.id.row_album, R.id.row_title,
					R.id.row_icon };
			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, from, to);
			lvRings = getListView();

			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The row position is relative to the page; with 5 rows per page, row 2 on
					// page 1 is entry 7.
					mCurItemIndex = miPageIndex * NumPerPage + position;

					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list goes to the previewer, not just the page, so it can move
					// through every entry from the given index.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});
			// Created only after a successful load; onResume checks it for null before reloading.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			// Returning here skips the animation, since lvRings may not be set when the load
			// failed.
			return;
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * 根据指定的条件过滤铃声
	 * 
	 * @param list
	 */
	private void FilterList(List list, String strFilter) {
		// Removes entries from the given list in place when their "_dir" path does not contain the
		// filter (case ignored), then recounts pages and fills mlist1 with page 0.
		int iIndex = 0;
		final int iMax;

		if (strFilter == null || strFilter.length() < 0)
			return;

		for (iIndex = 0; iIndex < list.size(); iIndex++) {
			String strTitle = (String) ((HashMap) list.get(iIndex))
					.get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase()))
			{
				list.remove(iIndex);
				// Stepping back after a removal makes the loop check the element that shifted into
				// this slot.
				iIndex--;
			}
		}

		miPageTotal = caclTotalPages(list.size());

		mlist1.clear();
		// The filtered list always starts at page 0; getLocalRings restores its saved page
		// afterwards and rebuilds the slice again.
		miPageIndex = 0;
		if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
			iMax = mlist.size();
		} else {
			iMax = (miPageIndex + 1) * NumPerPage;
		}
		for (iIndex = miPageIndex * NumPerPage; iIndex < iMax; iIndex++) {
			mlist1.add((HashMap) list.get(iIndex));
		}

		updateView();
	}

	/**
	 * Reloads the list and tells the adapter; exceptions are only logged, and the permit is
	 * released in every case.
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
	 * The first call only sets the flag, since onCreate has already loaded; each later call
	 * reloads through LocalRunnable behind the loading dialog, so changes made by other screens
	 * show up.
	 */
	@Override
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
		// Frees the player that getLocalRings used for reading durations.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Reloads the whole list on each text change; the two methods below do nothing.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Id 1 builds the sound-type chooser. Each of the three OK branches copies mStrFile with
		// RingPreviewerActivity.copyMP3 for its type, inserts a MediaStore row for the copy
		// flagged as that type only, makes the new row the default for the type when the insert
		// returns a uri, and toasts success or failure from that result.
		switch (id) {
		case 1:// 切换铃声
			AlertDialog dlg = new AlertDialog.Builder(RingdroidActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title)
					.setSingleChoiceItems(R.array.ring_types, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Index into R.array.ring_types; the switch below reads 0 as
									// ringtone, 1 as notification and 2 as alarm.
									miSetType = whichButton;
								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									switch (miSetType) {
									case 0:// 铃声
									{
										File mP3File = new File(mStrFile);
										// A missing file or a directory skips the copy and shows
										// only the failure toast.
										if (mP3File.isFile()
												&& mP3File.exists()) {
											String muri = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															mP3File,
															RingtoneManager.TYPE_RINGTONE);
											ContentValues values = new ContentValues();
											values.put(MediaColumns.DATA, muri);
											values.put(MediaColumns.TITLE,
													mP3File.getName());
											values.put(MediaColumns.SIZE,
													mP3File.length());
											values.put(MediaColumns.MIME_TYPE,
													"audio/mp3");

											values.put(Audio.Media.IS_RINGTONE,
													true);
											values.put(
													Audio.Media.IS_NOTIFICATION,
													false);
											values.put(Audio.Media.IS_ALARM,
													false);
											values.put(Audio.Media.IS_MUSIC,
													false);
											// Picks the MediaStore audio content uri matching the
											// storage that holds the copied path.
											Uri uriPath = MediaStore.Audio.Media
													.getContentUriForPath(muri);
											Uri uri = getContentResolver()
													.insert(uriPath, values);
											// The default is changed only when the insert gave
											// back a row uri.
											if (uri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_RINGTONE,
																uri);
											Toast.makeText(
													RingdroidActivity.this,
													uri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_ring_failed,
													1000).show();
										}
									}
										break;
									case 1:// 通知铃声
									{
										File mP3File = new File(mStrFile);
										if (mP3File.isFile()
												&& mP3File.exists()) {
											String muri = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															mP3File,
															RingtoneManager.TYPE_NOTIFICATION);

											ContentValues values = new ContentValues();
											values.put(MediaColumns.DATA, muri);
											values.put(MediaColumns.TITLE,
													mP3File.getName());
											values.put(MediaColumns.SIZE,
													mP3File.length());
											values.put(MediaColumns.MIME_TYPE,
													"audio/mp3");

											values.put(Audio.Media.IS_RINGTONE,
													false);
											values.put(
													Audio.Media.IS_NOTIFICATION,
													true);
											values.put(Audio.Media.IS_ALARM,
													false);
											values.put(Audio.Media.IS_MUSIC,
													false);
											Uri uriPath = MediaStore.Audio.Media
													.getContentUriForPath(muri);
											Uri uri = getContentResolver()
													.insert(uriPath, values);
											if (uri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_NOTIFICATION,
																uri);
											Toast.makeText(
													RingdroidActivity.this,
													uri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_notification_failed,
													1000).show();
										}
									}
										break;
									case 2:
									// 闹铃
									{
										File mP3File = new File(mStrFile);
										if (mP3File.isFile()
												&& mP3File.exists()) {
											String muri = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															mP3File,
															RingtoneManager.TYPE_ALARM);

											ContentValues values = new ContentValues();
											values.put(MediaColumns.DATA, muri);
											values.put(MediaColumns.TITLE,
													mP3File.getName());
											values.put(MediaColumns.SIZE,
													mP3File.length());
											values.put(MediaColumns.MIME_TYPE,
													"audio/mp3");

											values.put(Audio.Media.IS_RINGTONE,
													false);
											values.put(
													Audio.Media.IS_NOTIFICATION,
													false);
											values.put(Audio.Media.IS_ALARM,
													true);
											values.put(Audio.Media.IS_MUSIC,
													false);

											Uri uriPath = MediaStore.Audio.Media
													.getContentUriForPath(muri);
											Uri uri = getContentResolver()
													.insert(uriPath, values);

											if (uri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_ALARM,
																uri);
											Toast.makeText(
													RingdroidActivity.this,
													uri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_alarm_failed,
													1000).show();
										}
									}
										break;
									}
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return dlg;
		default:
			break;
		}
		return null;
	}

	private void confirmDelete() {
		// An entry with an empty path shows the failure toast without asking.
		if (((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingdroidActivity.this).setTitle(R.string.title_warning)
					.setMessage(R.string.msg_del);

			builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								String muri = (String) mlist.get(
										mCurItemIndex).get("_dir");
								Log.i(TAG, "confirmDelete: " + muri);
								if (muri.length() > 0) {
									File file = new File(muri);
									try {
										// The success toast needs all three: a regular file, still
										// present, and a successful delete.
										if (file.isFile() && file.exists() && file.delete()) {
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

									// The entry leaves mlist whatever the delete result; the
									// reload below then rebuilds mlist from the directory, so the
									// list again matches what is on disk.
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
	}

	/**
	 * Opens the editor class named by strEdit with an edit intent on the uri "record"; any
	 * exception is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	/**
	 * Locks on mlist while it reloads every entry, optionally filters, recounts pages, fills
	 * mlist1 with the current page and reads each shown file's duration.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// 下载目录
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath
					+ "version" + File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the page is saved and put back to keep
				// paging through filtered results.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}

			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			final int iMax;
			int iMin;
			// End of the page, exclusive: min((page + 1) * NumPerPage, size).
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			// If the page starts past the end, e.g. after a delete, the previous page is used:
			// with 5 per page, 10 entries and page 2, the range is 5..10 and updateView then
			// clamps the index to 1.
			if (miPageIndex * NumPerPage >= mlist.size()) {
				iMin = (miPageIndex - 1) * NumPerPage;
			} else {
				iMin = miPageIndex * NumPerPage;
			}
			// On an empty list at page 0 the start would be -5; it becomes 0 and, with an end of
			// 0, nothing is copied.
			iMin = iMin < 0 ? 0 : iMin;
			for (int iIndex = iMin; iIndex < iMax; iIndex++) {
				try {
					String strLocalFile = (String) mlist.get(iIndex).get(
							"_dir");

					// Durations are read only for entries on the visible page; prepare blocks
					// until the file is parsed.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					// Overwrites "_artist" with the track length in whole seconds, formatted by
					// OtherUtil.FormatDuration; that key fills the row's artist view.
					mlist.get(iIndex)
							.put(
									"_artist",
									"Length: "
											+ OtherUtil
													.FormatDuration(previewPlayer
															.getDuration() / 1000));
					// Reset returns the player to idle so the next file can be set; the catch
					// resets too, so one unreadable file does not stop the rest.
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}

				// mlist1 shares the same map objects as mlist, so later changes to an entry show
				// on both.
				mlist1.add(mlist.get(iIndex));
			}

			updateView();
		}
	}

	/**
	 * Opens the editor class named by strEdit on the entry's path as a uri; an out-of-range index
	 * does nothing and exceptions are ignored.
	 */
	protected void startRingdroidEditor(int iIndex) {
		try {
			if (mlist.size() > iIndex) {
				String muri = (String) mlist.get(iIndex).get("_dir");
				Uri uri = Uri.parse(muri);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a search filter is active, Back clears it, reloads the full list and consumes the
		// key; otherwise Back goes to the default handling.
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
	 * Asks for confirmation and closes the activity on OK; Cancel only dismisses.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 结束主Activity
								finish();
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
		// Item ids are the CMD_SEARCH and CMD_RESRESH constants that onOptionsItemSelected
		// switches on.
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;
		case CMD_RESRESH:
			// Refresh drops any search filter before reloading.
			mFilterTxt = "";
			refreshListView();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * A search query becomes the filter, marks search state and restarts at page 0 before
	 * reloading.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = strQuery;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search box prefilled with "Search", the text selected, no extra data, not
		// global search.
		startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Search intents delivered to this instance are handled here.
		handleIntent(intent);
	}

	/*
	 * 显示载入对话框并刷新列表
	 * 
	 */
	class LocalRunnable implements Runnable {
		/**
		 * run() is called directly rather than on a new thread. It shows the dialog and posts the
		 * refresh, so the dialog is drawn before the list is refreshed and the dialog dismissed.
		 */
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
}
