/*
 * Lists ringtone files from a versioned ring directory one page at a time, with previous and next
 * buttons and a page label. Tapping a row opens a previewer, a long press deletes the file, and
 * the options menu searches or refreshes. A dialog can register a file as the ringtone,
 * notification or alarm sound. getLocalRings does the main work: it reloads mlist from disk,
 * applies the current filter text, recomputes the page count, refills mlist1 (the adapter's data)
 * with the current page, and reads each shown file's duration with the shared MediaPlayer. Callers
 * then run updateView and notifyDataSetChanged so the buttons, label and rows match. Search
 * queries arrive through onNewIntent and set mFilterTxt; Back and Refresh clear it.
 */
package com.quarilio.love.ring;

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
import com.quarilio.love.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Shows the locally stored ringtones page by page.
 */
public class RingdroidActivity extends ListActivity {

	private static final String TAG = "RingdroidActivity";
	/**
	 * Request code that onRecord and startRingdroidEditor pass to startActivityForResult.
	 */
	protected static final int REQUEST_CODE_EDIT = 1;
	/**
	 * Class name that onRecord and startRingdroidEditor set as the explicit target of their edit
	 * intents.
	 */
	protected static String strEdit;

	/**
	 * CMD_EDIT is also the dialog id that onCreateDialog answers; CMD_SEARCH and CMD_RESRESH are
	 * options menu item ids.
	 */
	private final static int CMD_EDIT = 1;
	private final static int CMD_DELETE = 2;
	private final static int CMD_ASSIGN = 3;
	private final static int CMD_PREVIEW = 4;
	public final static int CMD_SEARCH = 5;
	private final static int CMD_RESRESH = 6;
	private final static int REQUEST_SEARCH_CODE = 100;

	/**
	 * Bound to mlist1, so it only ever shows the rows of the current page.
	 */
	protected SimpleAdapter mAdapter;

	/**
	 * Case-insensitive substring matched against each entry's "_dir" path; an empty string means
	 * no filter.
	 */
	private String mFilterTxt = "";
	/**
	 * Sent as the "was_get_content_intent" extra on both edit intents.
	 */
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist, computed as page * NumPerPage + row; for example, row 3 on the
	 * second page with 5 per page gives 1 * 5 + 3 = 8.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Every ring entry, after filtering; each map holds at least a "_dir" path.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * The current page's slice of mlist; getLocalRings clears and refills this same object so the
	 * adapter keeps its reference.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	private ListView lvRings;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mloadDialog;
	/**
	 * Used only to read durations; it is reset after each file and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * Index picked in the single-choice list: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType;
	/**
	 * Path of the file that the set-sound dialog registers.
	 */
	private String mStrFile;
	private AdView adView;
	private Animation animation;
	/**
	 * Stays false until the first onResume, because onCreate has already loaded the list by then.
	 */
	private boolean mbResume = false;
	private LocalRunnable mLocalRunnable;
	/**
	 * True while a search filter is applied, so Back clears the filter instead of leaving.
	 */
	private boolean bSearchState = false;
	/**
	 * One permit, so calls to refreshListView run one after another.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;

	/**
	 * Zero-based page index; updateView keeps it within 0 to miPageTotal - 1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;
	/**
	 * Rows per page, set by setNumPage; it must be non-zero before caclTotalPages divides by it.
	 */
	public static int NumPerPage = 0;

	/**
	 * Must run after setContentView, and before any getLocalRings call, because it sets
	 * NumPerPage.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage(); // 设置每页显示的数量
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateView hides Prev on page 0, so the decrement stays in range; the reload
				// rebuilds mlist1 for the new page before the adapter is notified.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next is hidden on the last page, so the index cannot pass miPageTotal - 1 here.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clamps the page index to the valid range and hides the buttons that would leave it. Runs the
	 * lower clamp first; with zero pages the index stays 0 while the label shows 0/0.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// With 3 pages, index 2 hides Next and the else branch keeps it at 2.
		if (miPageIndex < (miPageTotal - 1)) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}

		/* 页面信息更新 */
		if (miPageTotal <= 0)
			mPageInfo
					.setText(getResources().getString(R.string.page_info_head)
							+ "0" + "/" + "0");
		else {
			StringBuilder sPageInfo = new StringBuilder(getResources()
					.getString(R.string.page_info_head));
			// The label is one-based: index 0 of 3 pages shows "1/3" after the heading.
			sPageInfo.append(miPageIndex + 1).append("/");
			sPageInfo.append(miPageTotal);
			mPageInfo.setText(sPageInfo.toString());
		}
	}

	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Uses the smaller side, so rotating the screen does not change the page size.
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);

		// Only exact pixel sizes match; for example, 480x800 gives 6, while 720x1280 has a smaller
		// side of 720 and falls to the default of 5.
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
	 * Ceiling division: 11 items at 5 per page give 2 + 1 = 3 pages, 10 give 2, and 0 give 0.
	 */
	private int caclTotalPages(int iTotalNum) {
		int iTotalPage = iTotalNum / NumPerPage;
		iTotalPage += iTotalNum % NumPerPage == 0 ? 0 : 1;
		return iTotalPage;
	}

	/**
	 * Non-cancelable failure dialog; its OK button finishes the activity, so onCreate uses it when
	 * setup fails.
	 */
	private void showFinalAlert(CharSequence message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
				getResources().getText(R.string.alert_title_failure)).setMessage(
				message);

		b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		}).setCancelable(false).show();
	}

	/**
	 * Called with the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// The player must exist before getLocalRings, which uses it to read durations.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");

		previewPlayer = new MediaPlayer();

		super.onCreate(icicle);
		setContentView(R.layout.ring_select);

		initView();

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adlayout = (LinearLayout) (this
				.findViewById(R.id.adlayout));
		adlayout.addView(adView);
		adView.loadAd(new AdRequest());

		// Both lists exist before getLocalRings clears and fills them; the adapter then wraps
		// mlist1 itself, so later refills show up through notifyDataSetChanged.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		try {
			getLocalRings();

			// set up adapter for this list
			String[] from = { "_artist", "_album", "_title", "_id" };
			int[] to = { R.id.row_artist, R.id.row_album, R.id.row_title,
					R.id.row_icon };
			mAdapter = new SimpleAdapter(this, // context
					mlist1, // data
					R.layout.ring_select_row, // item row
					from, // data mapping
					to); // view mapping

			lvRings = this.getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The previewer receives the whole list together with the absolute index, not
					// just the page.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}

			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The index is stored in a field because confirmDelete and its dialog both
					// read it.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}

			});

			// Created only when setup succeeds; onResume checks it for null.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}
		
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		// lvRings is assigned inside the try above; a failure there has already returned.
		lvRings.startAnimation(animation);
	}

	/**
	 * Removes non-matching entries from list in place, stepping i back after each removal so the
	 * element that shifts down is still checked. For [a, b, c] with b removed at i = 1, i drops to
	 * 0 and the next pass reads c at 1. It then recomputes the page count, jumps to page 0 and
	 * fills mlist1 with the first page; getLocalRings restores the page index and refills mlist1
	 * afterwards.
	 */
	@SuppressWarnings("unchecked")
	private void FilterList(List list, String strFilter) {
		if (strFilter == null || strFilter.length() < 0) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			String strTitle = (String) ((HashMap<String, Object>) list.get(i))
					.get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				list.remove(i);
				i--;
			}
		}
		miPageTotal = caclTotalPages(list.size());

		mlist1.clear();
		miPageIndex = 0;
		int maxIndex = 0;
		maxIndex = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size()
				: (miPageIndex + 1) * NumPerPage;

		// For example, 7 matches at 5 per page put indices 0 to 4 into mlist1.
		for (int i = miPageIndex * NumPerPage; i < maxIndex; i++) {

			mlist1.add((HashMap<String, Object>) list.get(i));

		}

		updateView();
	}

	/**
	 * The permit is taken before the reload and returned in finally, so a failed reload does not
	 * keep the next one waiting; exceptions are only printed.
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

	@Override
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// Later resumes, such as returning from the previewer, reload from disk under the loading
		// dialog; the first resume only sets the flag.
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();

			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView(); // 页面显示信息更新
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources; getLocalRings must not run after this.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * A text edit that reaches this callback reloads the list.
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
	 * For id CMD_EDIT, builds a single-choice dialog over R.array.ring_types whose OK button
	 * handles mStrFile according to miSetType. Each branch checks that the file exists, copies it
	 * with copyMP3 using flag 1, 2 or 4, inserts a MediaStore row flagged for that one use, and
	 * makes it the matching default only if the insert returned a URI. Any other id yields null.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case CMD_EDIT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							miSetType = item;
						}
					}).setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (miSetType) {
							case 0: { // Set ringtone
								File f = new File(mStrFile);
								// break leaves this case after the failure toast, so nothing is
								// copied or inserted.
								if (!f.isFile() || !f.exists()) {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_ring_failed,
											1000).show();
									break;
								}

								String newFile = RingPreviewerActivity
										.copyMP3(getApplicationContext(), f, 1);

								// DATA holds the copied path, while TITLE and SIZE are taken from
								// the source file.
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										newFile);
								values.put(MediaStore.MediaColumns.TITLE,
										f.getName());
								values.put(MediaStore.MediaColumns.SIZE,
										f.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE,
										true);
								values.put(
										MediaStore.Audio.Media.IS_NOTIFICATION,
										false);
								values.put(MediaStore.Audio.Media.IS_ALARM,
										false);
								values.put(MediaStore.Audio.Media.IS_MUSIC,
										false);
								// The content URI follows the storage volume of the copied file's
								// path.
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(newFile);
								Uri newUri = getContentResolver().insert(uri,
										values);
								// The default ringtone changes only when the insert succeeded, and
								// the toast reports the same outcome.
								if (newUri != null)
									RingtoneManager.setActualDefaultRingtoneUri(
											RingdroidActivity.this,
											RingtoneManager.TYPE_RINGTONE,
											newUri);

								Toast.makeText(RingdroidActivity.this,
										newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
										1000).show();
								break;
							}
							// Same steps as the ringtone case, with copy flag 2 and only
							// IS_NOTIFICATION set.
							case 1: { // Set notification sound
								File f = new File(mStrFile);
								if (!f.isFile() || !f.exists()) {
									Toast.makeText(
											RingdroidActivity.this,
											R.string.tip_set_notification_failed,
											1000).show();
									break;
								}

								String newFile = RingPreviewerActivity
										.copyMP3(getApplicationContext(), f, 2);

								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										newFile);
								values.put(MediaStore.MediaColumns.TITLE,
										f.getName());
								values.put(MediaStore.MediaColumns.SIZE, f.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE,
										false);
								values.put(
										MediaStore.Audio.Media.IS_NOTIFICATION,
										true);
								values.put(MediaStore.Audio.Media.IS_ALARM, false);
								values.put(MediaStore.Audio.Media.IS_MUSIC, false);
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(newFile);
								Uri newUri = getContentResolver().insert(uri,
										values);
								if (newUri != null)
									RingtoneManager.setActualDefaultRingtoneUri(
											RingdroidActivity.this,
											RingtoneManager.TYPE_NOTIFICATION,
											newUri);
								Toast.makeText(RingdroidActivity.this,
										newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
										1000).show();

								break;
							}
							// Same steps again, with copy flag 4, only IS_ALARM set, and the alarm
							// default.
							case 2: { // Set alarm sound
								File f = new File(mStrFile);
								if (!f.isFile() || !f.exists()) {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
									break;
								}

								String newFile = RingPreviewerActivity
										.copyMP3(getApplicationContext(), f, 4);

								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										newFile);
								values.put(MediaStore.MediaColumns.TITLE,
										f.getName());
								values.put(MediaStore.MediaColumns.SIZE,
										f.length());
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
										.getContentUriForPath(newFile);
								Uri newUri = getContentResolver().insert(uri,
										values);
								if (newUri != null)
									RingtoneManager.setActualDefaultRingtoneUri(
											RingdroidActivity.this,
											RingtoneManager.TYPE_ALARM, newUri);
								Toast.makeText(RingdroidActivity.this,
										newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000)
										.show();
								break;
							}
							default:
								break;
							}
						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * An empty path shows the failure toast without asking. Confirming reads the path again by
	 * mCurItemIndex and deletes the file, then reloads from disk, so the list shows the files that
	 * remain.
	 */
	private void confirmDelete() {
		String strFile = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strFile.length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(R.string.title_warning).setMessage(
						R.string.msg_del);

		b.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					String strFile = (String) mlist.get(mCurItemIndex).get(
							"_dir");
					Log.i(TAG, "confirmDelete: " + strFile);
					if (strFile.length() > 0) {
						File f = new File(strFile);
						try {
							if (f.isFile() && f.exists() && f.delete()) {
								Toast.makeText(RingdroidActivity.this,
										R.string.msg_del_success, 1000).show();
							} else {
								Toast.makeText(RingdroidActivity.this,
										R.string.msg_del_fail, 1000).show();
							}

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(RingdroidActivity.this,
									R.string.msg_del_fail, 1000).show();
						}
						// The entry is dropped whether or not the delete succeeded; the reload
						// that follows rebuilds mlist from the directory anyway.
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
		}).setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				}).setCancelable(true).show();
	}

	/**
	 * Opens the strEdit activity with ACTION_EDIT on the URI "record"; any exception is ignored.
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
	 * Holds mlist's lock for the whole rebuild. The source directory is strRingPath + "version" +
	 * separator + the app version + separator.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}

			String strVersionName = DefUtils
					.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath
					+ "version" + File.separator + strVersionName
					+ File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList sets the page to 0, so the current page is saved here and restored
				// afterwards.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}

			miPageTotal = caclTotalPages(mlist.size());

			mlist1.clear();
			int maxIndex = 0;
			// For example, page index 1 at 5 per page with 7 items gives min(10, 7) = 7, so the
			// slice is 5 to 6.
			maxIndex = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist
					.size() : (miPageIndex + 1) * NumPerPage;
			int minIndex = 0;
			// When the list shrinks below the current page, the previous page is shown instead.
			// For example, 6 items on page index 1 with one deleted leave 5: since 1 * 5 >= 5,
			// minIndex is 0 and maxIndex is 5, and updateView then moves the index to 0.
			minIndex = miPageIndex * NumPerPage >= mlist.size() ? (miPageIndex - 1)
					* NumPerPage
					: miPageIndex * NumPerPage; // 防止页数减少时，页码错位
			if (minIndex < 0) {
				minIndex = 0;
			}
			for (int i = minIndex; i < maxIndex; i++) {
				try {
					String strRingDir = (String) mlist.get(i).get("_dir");
					// Only the current page's entries are probed, so each reload opens at most
					// NumPerPage files; getDuration is in milliseconds, hence the division by
					// 1000.
					previewPlayer.setDataSource(strRingDir);
					previewPlayer.prepare();

					mlist.get(i).put(
							"_artist",
							"Length: "
									+ OtherUtil
											.FormatDuration(previewPlayer
													.getDuration() / 1000));

					// reset puts the player back in the idle state so setDataSource can take the
					// next file.
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					// leave the player usable for the next file
					previewPlayer.reset();
				}
				// The entry is shown even when its duration could not be read.
				mlist1.add(mlist.get(i));
			}

			updateView();

		}
	}

	/**
	 * Opens the editor on entry i's path when i is within mlist; any exception is ignored.
	 */
	protected void startRingdroidEditor(int i) {
		try {
			if (mlist.size() > i) {
				String strRingDir = (String) mlist.get(i).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);

				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent event) {
		// The first Back after a search clears the filter, reloads and consumes the key; any other
		// Back gets the default handling.
		if (i == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			} else if (bNewIntent) {
				bNewIntent = false;
				return super.onKeyDown(i, event);
			}
		}
		return super.onKeyDown(i, event);
	}

	/**
	 * Asks for confirmation, and OK finishes the activity.
	 */
	public void quitSystem() {

		// 创建退出对话框并显示
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int i) {
								RingdroidActivity.this.finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

	}

	/**
	 * 第一次被调用时执行 返回true才会显示，false时不显示
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu, with its search and refresh items, appear.
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	/**
	 * 选择菜单的菜单项时调用，即用户选择了哪个菜单项
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// The superclass result is ignored, and every selection returns true.
		super.onOptionsItemSelected(menuItem);

		switch (menuItem.getItemId()) {
		case CMD_SEARCH:
			this.onSearchRequested();
			break;
		case CMD_RESRESH:
			// Refresh drops the filter and reloads from disk, keeping the current page index,
			// which updateView then brings into range.
			mFilterTxt = "";
			refreshListView();
			break;
		}
		return true;
	}

	/**
	 * Only ACTION_SEARCH intents are acted on; any other intent changes nothing.
	 */
	private void handleIntent(Intent intent) {

		// Records the query and reloads the list, which getLocalRings filters by it.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			// Results start on the first page, since the old page may not exist in the filtered
			// list.
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the app's own search box (globalSearch false) prefilled with "Search" and with
		// that text selected, so typing replaces it.
		startSearch("Search", true, null, false);
		return true;
	}

	/** Called when the activity is to be shown at the top of the activity stack */
	@Override
	protected void onNewIntent(Intent intent) {
		// A search result delivered to this running instance arrives here rather than through
		// onCreate.
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	/**
	 * onResume calls run directly on the UI thread; lvRings must already be set, which onCreate
	 * does before creating this object.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			// The refresh is posted, so the dialog is drawn before the refresh runs and is
			// dismissed after it.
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
