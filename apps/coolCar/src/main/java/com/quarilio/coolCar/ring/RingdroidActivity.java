/*
 * Lists ring files from a folder tied to the app version and shows them one page at a time. The
 * user can preview or delete an entry, filter the list by search, or set a file as ringtone,
 * notification or alarm. getLocalRings reloads mlist from disk, applies the filter in mFilterTxt,
 * recomputes miPageTotal and copies the current page into mlist1, which backs the SimpleAdapter;
 * updateView then clamps miPageIndex and sets the pager buttons. Page buttons, search, refresh,
 * deletion and resume all lead to getLocalRings, several of them through refreshListView, which
 * allows one reload at a time.
 */
package com.quarilio.coolCar.ring;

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
import com.quarilio.coolCar.R;
import com.quarilio.coolCar.SplashActivity;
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
	 * CMD_SEARCH and CMD_RESRESH are used as options menu item ids, and CMD_EDIT as the dialog id
	 * handled in onCreateDialog.
	 */
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	private static final int REQUEST_SEARCH_CODE = 100;

	/**
	 * mlist holds every entry that passes the filter, as maps keyed "_dir", "_artist", "_album",
	 * "_title" and "_id". mlist1 holds only the current page and is the adapter's data, so it is
	 * cleared and refilled rather than replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	protected ArrayList<HashMap<String, Object>> mlist1;
	/**
	 * Rows per page, set by setNumPage. It is static, and caclTotalPages divides by it, so
	 * setNumPage has to run before any reload.
	 */
	public static int NumPerPage = 0;
	/**
	 * An empty string means no filter; getLocalRings filters only when the text is non-empty.
	 */
	private String mFilterTxt = "";

	private AdView adView;

	private ProgressDialog mStreamingProgressDlg;


	protected SimpleAdapter mAdapter;
	protected boolean mbGetContentIntent = true;

	private LocalRunnable mLocalRunnable;
	private ListView lvRings;
	/**
	 * Class name of the activity that onRecord and startRingdroidEditor start.
	 */
	protected static String strEdit;

	/**
	 * An index into mlist, not mlist1, worked out from the page offset plus the row position.
	 */
	protected int mCurItemIndex = 0;
	protected static final int REQUEST_CODE_EDIT = 1;
	/**
	 * One player reused by getLocalRings to read the length of each file on the shown page;
	 * released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * False until the first onResume, so the resume that follows onCreate does not repeat the load
	 * onCreate just did.
	 */
	private boolean mbResume = false;

	/**
	 * bSearchState is true while a search filter is shown. bNewIntent marks that Back has just
	 * cleared a search.
	 */
	private boolean bSearchState = false;

	private Animation animation;

	/**
	 * A single permit, so refreshListView reloads never overlap.
	 */
	private Semaphore semaphore = new Semaphore(1);

	private boolean bNewIntent = false;
	/**
	 * mStrFile is the file the assignment dialog works on. miSetType is the chosen item: 0
	 * ringtone, 1 notification, 2 alarm.
	 */
	private String mStrFile;
	private int miSetType;
	private TextView mPageInfo;
	private ImageButton mBtnPrev, mBtnNext;
	/**
	 * miPageIndex counts from zero; miPageTotal is the number of pages.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ProgressDialog mloadDialog;

	/**
	 * Binds the pager controls and sizes the page first, because later reloads divide by
	 * NumPerPage.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Prev is visible only when miPageIndex > 0, so the index stays at zero or above.
				// The reload then rebuilds the page slice and updateView resets the buttons.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next is visible only while miPageIndex < miPageTotal - 1, so the new index names
				// an existing page.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clamps miPageIndex into [0, miPageTotal - 1] and shows only the buttons that lead to an
	 * existing page. With miPageTotal 0 the second branch keeps the index at 0.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// Checked after the lower clamp, so with zero pages this branch wins and keeps
		// miPageIndex at 0.
		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = miPageTotal > 0 ? miPageTotal - 1 : 0;
		}

		// 设置页数
		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0/0");
		} else {
			StringBuilder s = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			s.append(miPageIndex + 1).append("/");
			s.append(miPageTotal);

			mPageInfo.setText(s.toString());
		}
	}

	/**
	 * Uses the smaller screen side, capped at 480. Exactly 240 gives 4 rows, 320 gives 5, 480
	 * gives 6, and any other value gives 5. For example 720x1280 gives 720, capped to 480, so 6
	 * rows; 360x640 gives 360, so the default 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int scrennWidth = dm.widthPixels;
		int screenHight = dm.heightPixels;
		int iMinDisplay = screenHight > scrennWidth ? scrennWidth : screenHight;

		iMinDisplay = iMinDisplay > 480 ? 480 : iMinDisplay;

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

		default:
			NumPerPage = 5;
			break;
		}

	}

	/**
	 * Ceiling division: 13 entries at 6 per page give 13 / 6 = 2, remainder 1, so 3 pages; 0
	 * entries give 0 pages.
	 */
	private int caclTotalPages(int funSum) {
		int iPages = funSum / NumPerPage;
		if (funSum % NumPerPage != 0) {
			iPages += 1;
		}

		return iPages;
	}

	/**
	 * The dialog cannot be cancelled; OK closes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		
		
		// The player must exist before initView and getLocalRings, because the reload measures
		// durations with it.
		previewPlayer = new MediaPlayer();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		initView();
		
		// Add AdviewXml to LinearLayout
		int iIndex = 0;
		// A banner is added only when SplashActivity.mAdsList has an element at index 0; that
		// string is passed to the AdView as its ad unit id.
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			Log.v("SplashActivity", "sAds  = " + sAds);
			this.adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(this.adView);

			adView.loadAd(new AdRequest());
		}

		// Both lists must exist before getLocalRings, which locks on mlist and fills mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		// If setup throws, an alert reports it and onCreate returns before startAnimation.
		try {
			getLocalRings();
			String[] from = new String[] { "_artist", "_album", "_title", "_id" };

			// Each row binds the keys in from to the views in the same order, so "_id" is what the
			// adapter puts into row_icon.
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row,
					from, new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position counts within the page, so the page offset is added: page index 1
					// with 6 rows and position 3 gives mlist index 9.
					mCurItemIndex = (miPageIndex * NumPerPage) + position;

					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole mlist is passed, not the page, so the index above points into the
					// same list.
					intent.putExtra("cur_list", mlist);
					RingdroidActivity.this.startActivity(intent);
				}
			});

			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					mCurItemIndex =(miPageIndex * NumPerPage) + position;
					confirmDelete();
					return true;
				}
			});
			// Created last, so if setup throws it stays null and onResume skips its reload.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}

		animation = AnimationUtils.loadAnimation(RingdroidActivity.this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Keeps only entries whose "_dir" contains strFilter, ignoring case, then shows the first page of
	 * what is left. The list is trimmed in place.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter == null || strFilter.length() < 0) {
			return;
		}

		String strTitle;
		int index;

		// After a removal, j-- makes the element shifted into slot j get checked too. For example,
		// "a/Rock.mp3" and "b/jazz.mp3" with filter "ROCK" keep only the first.
		for (int j = 0; j < list.size(); j++) {
			strTitle = (String) ((HashMap<String, Object>) list.get(j)).get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				list.remove(j);
				j--;
			}
		}

		// The page total comes from the filtered size. The index is reset to 0 here; getLocalRings
		// saves and restores its own index around this call.
		miPageTotal = caclTotalPages(list.size());
		// Filter the list at current Page Pos
		int iStart = 0;
		int iEnd = 0;
		mlist1.clear();
		miPageIndex = 0;

		// 去取当前页的列表成员
		if ((miPageIndex + 1) * NumPerPage > list.size()) {
			iEnd = list.size();
		} else {
			iEnd = (miPageIndex + 1) * NumPerPage;
		}
		iStart = miPageIndex * NumPerPage;

		for (index = iStart; index < iEnd; index++) {
			mlist1.add((HashMap<String, Object>) list.get(index));
		}

		updateView();

	}

	/**
	 * acquire blocks until no other reload holds the permit. The finally block releases it whether
	 * or not the reload throws.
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
	 * The first call only sets mbResume. Later calls run LocalRunnable, which shows the loading
	 * dialog and posts the reload.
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
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Reloads the list from disk each time it is called.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}



	/**
	 * Only CMD_EDIT builds a dialog; every other id returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		switch (id) {
		case CMD_EDIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);

			// miSetType starts at 0, the preselected item, so pressing OK without picking anything
			// assigns a ringtone.
			builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					miSetType = i;
				}
			});

			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The three cases differ only in copyMP3's third argument, which IS_* flag is
					// true, the RingtoneManager type, and the messages shown.
					switch (miSetType) {
					case 0: {
						File checkFile = new File(mStrFile);
						// Only an existing regular file is assigned; anything else shows the
						// failure message.
						if (checkFile.isFile() && checkFile.exists()) {
							String newFileStr = RingPreviewerActivity.copyMP3(getApplicationContext(), checkFile, 1);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, newFileStr);
							values.put(MediaStore.MediaColumns.TITLE, checkFile.getName());
							values.put(MediaStore.MediaColumns.SIZE, checkFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							// The content URI is chosen from the copied file's path. The copy is
							// registered in MediaStore, and the new URI becomes the default only
							// when insert returns one.
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(newFileStr);

							Uri mNewUri = getContentResolver().insert(uri, values);

							if (mNewUri != null)
								RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
										RingtoneManager.TYPE_RINGTONE, mNewUri);
							Toast.makeText(RingdroidActivity.this, mNewUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
									1000).show();
						} else {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000)
									.show();
						}
						break;
					}

					case 1: {
						File checkFile1 = new File(mStrFile);
						if (checkFile1.isFile() && checkFile1.exists()) {
							String newFileStr1 = RingPreviewerActivity.copyMP3(getApplicationContext(), checkFile1, 2);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, newFileStr1);
							values.put(MediaStore.MediaColumns.TITLE, checkFile1.getName());
							values.put(MediaStore.MediaColumns.SIZE, checkFile1.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(newFileStr1);

							Uri mNewUri = getContentResolver().insert(uri, values);

							if (mNewUri != null)
								RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
										RingtoneManager.TYPE_NOTIFICATION, mNewUri);
							Toast.makeText(RingdroidActivity.this, mNewUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
									1000).show();
						} else {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed,
									1000).show();
						}
						break;
					}

					case 2: {
						File checkFile2 = new File(mStrFile);
						if (checkFile2.isFile() && checkFile2.exists()) {
							String newFileStr2 = RingPreviewerActivity.copyMP3(getApplicationContext(), checkFile2, 4);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, newFileStr2);
							values.put(MediaStore.MediaColumns.TITLE, checkFile2.getName());
							values.put(MediaStore.MediaColumns.SIZE, checkFile2.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, true);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(newFileStr2);

							Uri mNewUri = getContentResolver().insert(uri, values);
							if (mNewUri != null)
								RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
										RingtoneManager.TYPE_ALARM, mNewUri);
							Toast.makeText(RingdroidActivity.this, mNewUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000)
									.show();
						} else {
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000)
									.show();
						}

						break;
					}
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/* User clicked Cancel */
				}
			});
			alertDialog = builder.create();
		}

			break;

		}

		return alertDialog;
	}

	private void confirmDelete() {
		// Reads from mlist with the index set by the long-click listener. An empty path shows the
		// failure message without asking for confirmation.
		HashMap<String, Object> item = mlist.get(mCurItemIndex);
		String filePath = (String) item.get("_dir");

		if (filePath.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog deleteDialog = new AlertDialog.Builder(this).setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The entry is read again when the user confirms, using the current
							// mCurItemIndex.
							HashMap<String, Object> item = mlist.get(mCurItemIndex);
							String filePath = (String) item.get("_dir");
							Log.i(TAG, "confirmDelete: " + filePath);

							if (filePath.length() > 0) {
								File file = new File(filePath);
								try {
									if (file.isFile() && file.exists() && file.delete()) {
										Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
									} else {
										Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
								}

								// The entry is removed from mlist whatever the delete returned.
								// getLocalRings then rebuilds mlist from disk, so the list ends up
								// matching the folder.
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
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}

	/**
	 * Starts the strEdit activity with the URI "record" for a result; any exception is swallowed.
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
	 * Holds the lock on mlist for the whole rebuild, so the list is never read while half-built.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}
			
			
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// Reads from DefUtils.strRingPath + "version/" + the app version + "/", using the
			// platform file separator.
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the current index is saved and put back to
				// keep the user on the same page.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			
			miPageTotal = caclTotalPages(mlist.size());
			int iStart = 0;
			int iEnd = 0;
			mlist1.clear();

			// 去取当前页的列表成员
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iEnd = mlist.size();
			} else {
				iEnd = (miPageIndex + 1) * NumPerPage;
			}

			// If the page start is past the end, which happens after deleting the last entry of
			// the final page, the start moves back one page. For example, 6 entries at page index
			// 1 give start 6 >= 6, so iStart is 0 and iEnd is 6; updateView then clamps the index
			// to 0.
			if (miPageIndex * NumPerPage >= mlist.size()) {
				iStart = (miPageIndex - 1) * NumPerPage;
			} else {
				iStart = miPageIndex * NumPerPage;
			}

			// With an empty list at page 0 the line above gives (0 - 1) * NumPerPage, which is
			// negative, so it is raised to 0.
			if (iStart < 0){
				iStart = 0;
			}
				

			// Lengths are read only for the shown rows. "_artist" becomes "Length: " plus the
			// formatted whole seconds, and stays as it was if the file cannot be prepared.
			for (int i = iStart; i < iEnd; i++) {
				try {
					String sPath = (String) mlist.get(i).get("_dir");
					previewPlayer.setDataSource(sPath);
					previewPlayer.prepare();
					int iDuration = previewPlayer.getDuration() / 1000;
					mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(iDuration));
					// reset() must run before the next setDataSource on the same player; if
					// prepare throws, the catch below resets it instead.
					previewPlayer.reset();

				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(i));
			}

			// Clamps miPageIndex to the new page total and updates the buttons and the page label.
			updateView();
		}
	}


	/**
	 * The bounds check against mlist means an index past the end does nothing.
	 */
	protected void startRingdroidEditor(int index) {
		try {
			if (mlist.size() > index) {
				String strPath = (String) mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strPath);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bTmp = true;
		// While a search is shown, Back clears the filter, reloads and consumes the key. The next
		// Back clears bNewIntent and goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return bTmp;
			} else if (bNewIntent) {
				bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		bTmp = super.onKeyDown(keyCode, event);
		return bTmp;
	}

	/**
	 * Asks for confirmation; OK closes the activity and Cancel leaves it open.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;

		// Clears the filter text and reloads the whole list.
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
		// The query text is stored and the list is reloaded with the filter applied.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			// The page goes back to 0, since the filtered list may have fewer pages than the
			// current index.
			miPageIndex = 0;
			refreshListView();
		}
	}


	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with "Search" pre-filled and selected, using local search only, not
		// global search.
		startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Runs a reload behind the loading dialog; onResume calls run directly on the UI thread.
	 */
	class LocalRunnable implements Runnable {

		@Override
		public void run() {
			// The refresh is posted, so when called from onResume the dialog is drawn before
			// the refresh runs and is dismissed after it.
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
