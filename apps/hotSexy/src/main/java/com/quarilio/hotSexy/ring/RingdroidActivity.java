/*
 * Shows audio files from a versioned ring folder as a paged list, and lets the user preview,
 * delete, search and assign them. getLocalRings is the core: it reloads mlist from
 * POPOnlineUtil.getRings, optionally narrows it by mFilterTxt, recomputes miPageTotal and refills
 * mlist1 (the adapter's backing list) with the current page, reading each shown file's length
 * through the shared previewPlayer. Page buttons, search intents, the back key, the refresh menu,
 * deletion and later resumes all change miPageIndex or mFilterTxt and then call that reload.
 * updateView keeps the page index in range and relabels the page counter. Taps open
 * RingPreviewerActivity with the whole list, and long presses ask to delete the file.
 */
package com.quarilio.hotSexy.ring;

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
import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SplashActivity;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The list view shows only mlist1, so any row position must be turned into an mlist index as
 * miPageIndex * NumPerPage + position.
 */
public class RingdroidActivity extends ListActivity {

	/**
	 * Of these ids, only CMD_SEARCH and CMD_RESRESH are added to the options menu here.
	 */
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private static final int REQUEST_SEARCH_CODE = 100;
	private static final String TAG = "RingdroidActivity";

	private Animation animation;

	/**
	 * mlist holds every loaded, and possibly filtered, entry, each map keyed by "_dir" (the file
	 * path) plus the "_artist", "_album", "_title" and "_id" row fields. mlist1 holds the same map
	 * objects for the current page, so writing a field into an mlist entry also changes its row.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	protected ArrayList<HashMap<String, Object>> mlist1;
	protected int mCurItemIndex = 0;

	protected SimpleAdapter mAdapter;
	private MediaPlayer previewPlayer;
	private ProgressDialog mloadDialog;
	/**
	 * mbResume stays false until the first onResume, so the resume that follows onCreate does not
	 * reload a list that onCreate has just built.
	 */
	private boolean mbResume = false;
	private boolean bSearchState = false;
	/**
	 * One permit, so refreshListView calls run one at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * Set when the back key leaves search mode and cleared by the next back press.
	 */
	private boolean bNewIntent = false;
	protected static String strEdit;
	private AdView adView;
	/**
	 * miPageIndex is zero-based; miPageTotal is the page count for the current size of mlist.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;
	/**
	 * An empty or null filter means no filtering in getLocalRings.
	 */
	private String mFilterTxt = "";
	private ProgressDialog mStreamingProgressDlg;
	private LocalRunnable mLocalRunnable;
	private ListView lvRings;

	/**
	 * setNumPage runs first because NumPerPage is the divisor in every page calculation. Both
	 * buttons move the page, reload through getLocalRings (which reads miPageIndex), then let
	 * updateView clamp the index and redraw.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);

		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prev button is hidden on page 0, and updateView clamps the index back to 0
				// in any case.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next button is hidden on the last page; an index past the end is stepped
				// back by getLocalRings and clamped by updateView.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clamps miPageIndex into 0..max(miPageTotal - 1, 0) while setting button visibility. For
	 * example, with 3 pages and index 2, next is hidden and the label reads the head text plus
	 * "3/3".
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
			// With no pages this yields 0, and the label below shows "0/0".
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}

		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder strInfo = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			strInfo.append(miPageIndex + 1).append("/");
			strInfo.append(miPageTotal);
			mPageInfo.setText(strInfo.toString());
		}
	}

	/**
	 * Static and 0 until setNumPage runs; caclTotalPages divides by it.
	 */
	public static int NumPerPage = 0;

	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// The shorter screen side, capped at 480 pixels. For example, 720x1280 gives 720, then
		// 480, so 6 rows; 240x320 gives 4 rows; 360 falls to the default of 5.
		int paint = Math.min(screenWidth, screenHeight);

		if (paint > 480) {
			paint = 480;
		}

		// rows per page depend on the shorter screen side
		switch (paint) {
		case 240:
			NumPerPage = 4;
			break;
		case 320:
			NumPerPage = 5;
			break;
		case 480:
			NumPerPage = 6;
			break;
		default:
			NumPerPage = 5;
			break;
		}

	}

	/**
	 * Ceiling division: 12 items at 5 per page gives 2 remainder 2, so 3 pages; 0 items gives 0
	 * pages.
	 */
	private int caclTotalPages(int iCount) {
		int aTotalPages = iCount / NumPerPage;
		if (iCount % NumPerPage != 0) {
			aTotalPages += 1;
		}

		return aTotalPages;
	}

	/**
	 * A non-cancellable alert whose OK button finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle icicle) {

		// The player is created before any reload because getLocalRings uses it to read durations.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");

		previewPlayer = new MediaPlayer();

		super.onCreate(icicle);
		setContentView(R.layout.ring_select);

		// initView must precede getLocalRings, which needs NumPerPage and the page buttons used by
		// updateView.
		initView();

		// A banner is added only when SplashActivity.mAdsList has an entry, and the first entry is
		// passed as the ad unit id.
		String sAds = null;
		int i = 0;
		if (SplashActivity.mAdsList.size() > i) {
			sAds = SplashActivity.mAdsList.get(i);
			Log.v("SplashActivity", "sAds  = " + sAds);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		// Both lists must exist before getLocalRings, which synchronizes on mlist and clears
		// mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		try {

			// mlist1 is filled before the adapter wraps it. Later reloads clear and refill this
			// same list object, so notifyDataSetChanged is enough to redraw.
			getLocalRings();
			// Each key is bound to the view at the same position, so the "_id" value goes to
			// row_icon.
			String[] from = new String[] { "_artist", "_album", "_title",
					"_id" };
			int[] imgto = new int[] { R.id.row_artist, R.id.row_album,
					R.id.row_title, R.id.row_icon };
			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, from, imgto);

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Example: page index 2, NumPerPage 5 and row 1 give mlist index 11.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list is sent, not the page, so the previewer gets the absolute
					// index computed above.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});

			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});

			// Created only when setup succeeds; onResume checks it for null before use.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Keeps entries whose "_dir" contains the filter, ignoring case, and removes the rest from lst
	 * in place. It then sets the page to 0 and fills mlist1 with that page. getLocalRings saves
	 * and restores miPageIndex around this call.
	 */
	private void FilterList(List lst, String strFilter) {
		if (strFilter == null || strFilter.length() < 0) {
			return;
		}

		for (int i = 0; i < lst.size(); i++) {
			HashMap<String, Object> map = (HashMap<String, Object>) lst.get(i);
			String strDir = (String) map.get("_dir");
			if (strDir.toLowerCase().contains(strFilter.toLowerCase())) {

			} else {
				// remove shifts later entries left, so i is stepped back to examine the one that
				// moved into slot i.
				lst.remove(i);
				i--;
			}
		}

		// getLocalRings recomputes the page total and refills mlist1 right after this returns,
		// using its restored page index.
		miPageTotal = caclTotalPages(lst.size());
		mlist1.clear();

		miPageIndex = 0;

		int iEnd = 0;
		if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
			iEnd = mlist.size();
		} else {
			iEnd = (miPageIndex + 1) * NumPerPage;
		}

		for (int i = miPageIndex * NumPerPage; i < iEnd; i++) {
			mlist1.add((HashMap<String, Object>) lst.get(i));
		}

		updateView();
	}

	/**
	 * Reloads while holding the semaphore. The release in finally lets later refreshes proceed
	 * even if a reload throws, and any exception is only logged.
	 */
	private void refreshListView() {

		try {
			semaphore.acquire();

			getLocalRings();

			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			// getLocalRings refilled mlist1 in place, so the adapter only needs to be notified.
			mAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
	}

	@Override
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// From the second resume on, the ring folder is reloaded behind the loading dialog.
		if (mbResume && mLocalRunnable != null) {
			// run() only shows the dialog and posts the reload, so the updateView and notify below
			// run before the posted reload takes place.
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
		// Frees the player; getLocalRings cannot read durations after this.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Reloads the list through refreshListView; the two methods below do nothing.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * miSetType holds the row picked in the type dialog and starts at 0, matching the preselected
	 * row; mStrFile is the path of the file to assign.
	 */
	private int miSetType;
	private String mStrFile;

	@Override
	protected AlertDialog onCreateDialog(int id) {

		// Id 1 builds the type chooser; the OK handler acts on miSetType 0, 1 or 2.
		switch (id) {
		case 1: {
			AlertDialog.Builder buil = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
							R.string.ring_picker_title);

			// The choice is only stored here; nothing is done until OK is pressed.
			buil.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Uri newUri = null;
									String strDest = null;

									// Each case follows the same steps. It checks the source file,
									// copies it with RingPreviewerActivity.copyMP3 using type code
									// 1, 2 or 4, and inserts a MediaStore row whose only true IS_
									// flag matches the type. It then sets that row as the default
									// for the type when the insert returns a URI, and toasts
									// success or failure.
									switch (miSetType) {
									case 0:
										File srcFile = new File(mStrFile);

										// A missing path or a non-file shows the failure toast,
										// and nothing is copied.
										if (!srcFile.isFile()
												|| !srcFile.exists()) {
											Toast
													.makeText(
															RingdroidActivity.this,
															R.string.tip_set_ring_failed,
															1000).show();
											break;
										}

										strDest = RingPreviewerActivity
												.copyMP3(
														getApplicationContext(),
														srcFile, 1);

										// DATA points at the copy, while TITLE and SIZE are taken
										// from the source file.
										ContentValues values = new ContentValues();
										values
												.put(MediaStore.MediaColumns.DATA,
														strDest);
										values.put(MediaStore.MediaColumns.TITLE,
												srcFile.getName());
										values.put(MediaStore.MediaColumns.SIZE,
												srcFile.length());
										values
												.put(
														MediaStore.MediaColumns.MIME_TYPE,
														"audio/mp3");
										values
												.put(MediaStore.Audio.Media.IS_RINGTONE,
														true);
										values
												.put(
														MediaStore.Audio.Media.IS_NOTIFICATION,
														false);
										values.put(MediaStore.Audio.Media.IS_ALARM,
												false);
										values
												.put(MediaStore.Audio.Media.IS_MUSIC,
														false);

										// Chooses the audio content URI that matches the storage
										// location of the copied file's path.
										Uri uriFile = MediaStore.Audio.Media
												.getContentUriForPath(strDest);

										newUri = getContentResolver().insert(
												uriFile, values);
										// Only a non-null insert result becomes the default, and
										// the toast tests the same value.
										if (newUri != null)
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingdroidActivity.this,
															RingtoneManager.TYPE_RINGTONE,
															newUri);

										Toast
												.makeText(
														RingdroidActivity.this,
														newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
														1000).show();
										break;
									// Same steps as case 0, with IS_NOTIFICATION set and
									// TYPE_NOTIFICATION as the default type.
									case 1:
										srcFile = new File(mStrFile);

										if (!srcFile.isFile()
												|| !srcFile.exists()) {
											Toast
													.makeText(
															RingdroidActivity.this,
															R.string.tip_set_notification_failed,
															1000).show();
											break;
										}
										strDest = RingPreviewerActivity
												.copyMP3(
														getApplicationContext(),
														srcFile, 2);
										values = new ContentValues();
										values.put(MediaStore.MediaColumns.DATA,
												strDest);
										values.put(MediaStore.MediaColumns.TITLE,
												srcFile.getName());
										values.put(MediaStore.MediaColumns.SIZE,
												srcFile.length());
										values
												.put(
														MediaStore.MediaColumns.MIME_TYPE,
														"audio/mp3");
										values
												.put(MediaStore.Audio.Media.IS_RINGTONE,
														false);
										values
												.put(
														MediaStore.Audio.Media.IS_NOTIFICATION,
														true);
										values.put(MediaStore.Audio.Media.IS_ALARM,
												false);
										values
												.put(MediaStore.Audio.Media.IS_MUSIC,
														false);

										uriFile = MediaStore.Audio.Media
												.getContentUriForPath(strDest);

										newUri = getContentResolver().insert(
												uriFile, values);
										if (newUri != null)
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingdroidActivity.this,
															RingtoneManager.TYPE_NOTIFICATION,
															newUri);

										Toast
												.makeText(
														RingdroidActivity.this,
														newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
														1000).show();
										break;
									// Same steps again, with IS_ALARM set and TYPE_ALARM as the
									// default type.
									case 2:
										srcFile = new File(mStrFile);

										if (!srcFile.isFile()
												|| !srcFile.exists()) {
											Toast
													.makeText(
															RingdroidActivity.this,
															R.string.tip_set_alarm_failed,
															1000).show();

											break;
										}

										strDest = RingPreviewerActivity
												.copyMP3(
														getApplicationContext(),
														srcFile, 4);

										values = new ContentValues();
										values.put(MediaStore.MediaColumns.DATA,
												strDest);
										values.put(MediaStore.MediaColumns.TITLE,
												srcFile.getName());
										values.put(MediaStore.MediaColumns.SIZE,
												srcFile.length());
										values
												.put(
														MediaStore.MediaColumns.MIME_TYPE,
														"audio/mp3");
										values
												.put(MediaStore.Audio.Media.IS_RINGTONE,
														false);
										values
												.put(
														MediaStore.Audio.Media.IS_NOTIFICATION,
														false);
										values.put(MediaStore.Audio.Media.IS_ALARM,
												true);
										values
												.put(MediaStore.Audio.Media.IS_MUSIC,
														false);

										uriFile = MediaStore.Audio.Media
												.getContentUriForPath(strDest);

										newUri = getContentResolver().insert(
												uriFile, values);
										if (newUri != null)
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingdroidActivity.this,
															RingtoneManager.TYPE_ALARM,
															newUri);

										Toast
												.makeText(
														RingdroidActivity.this,
														newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,
														1000).show();
										break;

									}
								}
							}).setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			return buil.create();
		}
		// The delete id and any other id return null.
		case CMD_DELETE:

			return null;
		default:
			break;

		}
		return null;
	}

	/**
	 * Acts on mCurItemIndex as set by the long press. An entry with an empty "_dir" is refused at
	 * once; otherwise a Yes/Cancel dialog is shown, and Yes deletes the file.
	 */
	private void confirmDelete() {
		if (((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		new AlertDialog.Builder(RingdroidActivity.this).setTitle(
				R.string.title_warning).setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								try {

									// The path is read again when Yes is pressed, using
									// mCurItemIndex at that moment.
									String strRingDir = (String) mlist.get(
											mCurItemIndex).get("_dir");
									Log.i("RingdroidActivity",
											"confirmDelete: "
													+ strRingDir);

									if (strRingDir.length() > 0) {
										File srcFile = new File(strRingDir);
										try {

											// Success is reported only when the path is a file,
											// exists and delete returns true.
											if (srcFile.isFile()
													&& srcFile.exists() && srcFile.delete()) {
												Toast
														.makeText(
																RingdroidActivity.this,
																R.string.msg_del_success,
																1000)
														.show();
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

										// The entry is removed whether or not the delete
										// succeeded. getLocalRings then rebuilds mlist from the
										// folder, so the list follows what is on disk.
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
				.setNegativeButton(
						R.string.btn_cancel,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						}).setCancelable(true).show();
	}

	/**
	 * Opens the editor class named by strEdit with ACTION_EDIT and the "record" URI. Any exception
	 * is caught and ignored.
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
	 * Holds the mlist lock for the whole rebuild. The folder path is strRingPath + "version/" +
	 * the app version + "/".
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}

			String strVersion = DefUtils
					.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath
					+ "version" + File.separator + strVersion + File.separator));
			// FilterList sets the page to 0, so the current page is saved and restored around it.
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();

			int iEnd = 0;

			// iEnd is the end of the current page, capped at the list size.
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iEnd = mlist.size();
			} else {
				iEnd = (miPageIndex + 1) * NumPerPage;
			}

			// If the page starts past the end of the list, the previous page is shown instead.
			// Example: 12 items, 5 per page and index 3 give iEnd 12; 15 >= 12, so the start is 10
			// and items 10 and 11 are shown, and updateView then sets the index to 2.
			int iCurPage = 0;
			if (miPageIndex * NumPerPage >= mlist.size()) {
				iCurPage = (miPageIndex - 1) * NumPerPage;
			} else {
				iCurPage = miPageIndex * NumPerPage;
			}

			if (iCurPage < 0) {
				iCurPage = 0;
			}

			// Loads each shown file into the shared player to read its length. getDuration is in
			// milliseconds, so 95000 becomes 95 seconds before formatting, and the result is
			// stored in the "_artist" field the row displays.
			for (int i = iCurPage; i < iEnd; i++) {
				try {
					String strRing = (String) mlist.get(i).get("_dir");
					previewPlayer.setDataSource(strRing);
					previewPlayer.prepare();
					mlist.get(i).put(
							"_artist",
							"Length: "
									+ OtherUtil.FormatDuration(previewPlayer
											.getDuration() / 1000));
					// The player must be reset before the next setDataSource; a file that fails to
					// load is reset in the catch block and is still shown, without a length.
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}

				// The entry is shown whether or not its length could be read.
				mlist1.add(mlist.get(i));
			}

			// Clamps the page index and relabels the counter for the new total.
			updateView();
		}
	}

	/**
	 * Same value as CMD_EDIT.
	 */
	protected static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Opens the editor for the mlist entry at iCurIndex, passing its path as the URI. An index
	 * past the end does nothing, and any exception is ignored.
	 */
	protected void startRingdroidEditor(int iCurIndex) {
		try {
			if (mlist.size() > iCurIndex) {
				String strRingDir = (String) mlist.get(iCurIndex).get("_dir");
				Uri uri = Uri.parse(strRingDir);

				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The back key first leaves search mode and reloads the list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				// Marks that search was just left; the next back press clears this and goes to the
				// default handling.
				bNewIntent = true;
				this.bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			} else if (bNewIntent) {
				bNewIntent = false; // to send to system;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks for confirmation, and OK finishes the activity.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.title_notice)).setMessage(
				getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon).setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Shows the loading dialog and posts the reload, so the dialog is drawn before the
	 * reload runs and is dismissed after it.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			mloadDialog.show();

			// Posting queues the reload on the UI thread, behind the drawing of the dialog.
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}

	}

	/**
	 * Passed to the editor as "was_get_content_intent"; true unless changed.
	 */
	protected boolean mbGetContentIntent = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds two items: search, which opens the search box, and refresh, which clears the
		// filter.
		menu
				.add(0, CMD_SEARCH, 0, R.string.search_edit_box)
				.setIcon(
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

			// Clearing the filter first makes the reload show the full folder again.
			mFilterTxt = "";
			refreshListView();
			break;
		default:
			break;

		}
		// Returns true for every item, including ids it does not handle.
		return true;
	}

	/**
	 * Stores the query and reloads the list, which getLocalRings filters by it.
	 */
	private void handleIntent(Intent intent) {
		// Only search actions are handled; any other intent is ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			// getLocalRings restores the page it saw before filtering, so setting 0 here makes
			// results start on the first page.
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Starts an in-app search (not global) with "Search" as the preselected initial query.
		startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// New intents reach a running instance of this activity here, so search results update the
		// existing list.
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
