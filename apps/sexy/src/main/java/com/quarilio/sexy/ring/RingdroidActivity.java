/*
 * Shows the ring audio files stored in an app-version folder as a paged list, lets the user search
 * them by path, and opens, deletes or sets them as ringtones. getLocalRings rescans the folder
 * into mlist, applies the search filter, and copies one page into mlist1, the list the
 * SimpleAdapter displays. Each page entry gets its duration from the shared MediaPlayer.
 * updateView keeps the page index in range and sets the prev/next buttons and page label. Every
 * reload path (page buttons, resume, delete, refresh, search, back) calls getLocalRings and then
 * notifyDataSetChanged, and getLocalRings depends on initView having set NumPerPage first.
 */
package com.quarilio.sexy.ring;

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
import com.quarilio.sexy.R;
import com.quarilio.sexy.SplashActivity;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {
	protected static final int REQUEST_CODE_EDIT = 1;

	private static final String TAG = "RingdroidActivity";
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private static final int REQUEST_SEARCH_CODE = 100;

	/**
	 * Search text matched case-insensitively against each entry's "_dir" path; an empty string
	 * means the list is not filtered.
	 */
	private String mFilterTxt = "";

	/**
	 * Sent as the "was_get_content_intent" extra with every edit intent this activity starts.
	 */
	protected boolean mbGetContentIntent = true;
	private ProgressDialog mloadDialog;
	/**
	 * Absolute index into mlist (not into the page), computed as page index times NumPerPage plus
	 * the tapped row.
	 */
	protected int mCurItemIndex = 0;

	protected SimpleAdapter mAdapter;
	protected ArrayList<HashMap<String, Object>> mlist; // all rings
	protected ArrayList<HashMap<String, Object>> mlist1; // rings of the current page

	/**
	 * Set by setNumPage and zero until initView runs; caclTotalPages divides by it, so no reload
	 * may happen before initView.
	 */
	public static int NumPerPage = 0;
	/**
	 * Stays false through the first onResume so the load already done in onCreate is not repeated;
	 * later resumes reload.
	 */
	private boolean mbResume = false;
	/**
	 * Row picked in the ring-type dialog: 0 ringtone, 1 notification, 2 alarm, as the OK handler's
	 * switch reads it.
	 */
	private int miSetType;
	private Animation animation;
	private String mStrFile;
	private ImageButton mBtnPrev, mBtnNext;
	private TextView mPageInfo;
	private AdView adView;
	private ListView lvRings;
	protected static String strEdit;
	/**
	 * True while search results are shown; the back key uses it to clear the filter instead of
	 * leaving.
	 */
	private boolean bSearchState = false;
	/**
	 * One permit, so only one refreshListView reload runs at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;
	/**
	 * Zero-based page shown; updateView clamps it to the range 0 to miPageTotal-1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Used only to read durations in getLocalRings, reset after every file and released in
	 * onDestroy.
	 */
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Must run before the first getLocalRings because setNumPage fills NumPerPage. Each page
	 * button changes the index and then does a full reload, which rebuilds mlist1 for the new
	 * page.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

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
	 * Clamps miPageIndex and sets the buttons from it. Example: 3 pages on index 2 shows prev,
	 * hides next and prints the header plus "3/3". With 0 pages the index becomes 0 and the label
	 * ends in "0/0".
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
	 * Uses the shorter screen side, capped at 480, so orientation makes no difference. Only exact
	 * sizes get their own value: 240 gives 4, 320 gives 5, 480 or larger gives 6. Anything else,
	 * such as 360, gives 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
		if (iMinDisplay > 480) {
			iMinDisplay = 480;
		}
		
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
	 * Ceiling division. For example, 11 items at 5 per page is 2 remainder 1, so 3 pages, and 0
	 * items gives 0 pages.
	 */
	private int caclTotalPages(int total) {
		int iPages = total / NumPerPage;
		if ((total % NumPerPage) != 0) {
			iPages = iPages + 1;
		}
		return iPages;
	}

	/**
	 * The dialog cannot be cancelled, and its OK button closes the activity; it is used when setup
	 * in onCreate throws.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	/**
	 * The load dialog and previewPlayer are created before anything else because getLocalRings,
	 * called below, uses the player. initView comes before that load so NumPerPage is set.
	 */
	public void onCreate(Bundle bundle) {
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		super.onCreate(bundle);
		setContentView(R.layout.ring_select);
		initView();

		int iIndex = 0;
		// A banner is added only when SplashActivity.mAdsList has an entry at index 0, which is
		// passed to AdView as the ad unit id.
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			Log.v("SplashActivity", "sAds  = " + sAds);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		try {
			getLocalRings();

			String[] from = new String[] { "_artist", "_album", "_title", "_id" };
			// The adapter keeps a reference to mlist1, so the lists are only cleared and refilled,
			// never replaced, or the view would stop updating.
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, from, new int[] {
					R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,
						android.view.View view, int position,
						long id) {
					// Turns the page row into an index in the full list, for example row 3 on the
					// second page at 6 per page gives 9.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The full list goes to the previewer with the absolute index, so it can move
					// beyond the current page.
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

			// Created only if setup succeeded; onResume checks it for null before reloading.
			mLocalRunnable = new LocalRunnable();

		} catch (Exception e) {
			showFinalAlert(e.toString());
			// Returns before the animation because lvRings may not be set when setup failed.
			return;
		}
		animation = AnimationUtils.loadAnimation(RingdroidActivity.this,
				R.anim.grow_from_top);
		lvRings.startAnimation(animation);

	}

	/**
	 * Filters the list in place. The loop steps i back after each removal so the element that
	 * moved into slot i is still checked. It then resets to the first page and fills mlist1 from
	 * it. getLocalRings puts back its own page index afterwards and rebuilds mlist1 again.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter == null || strFilter.length() < 0) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			String strTitle = (String) ((HashMap) list.get(i)).get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				list.remove(i);
				i--;
			}
		}
		miPageTotal = caclTotalPages(list.size());
		mlist1.clear();
		miPageIndex = 0;
		int iMax;
		if ((miPageIndex + 1) * NumPerPage > list.size()) {
			iMax = list.size();
		} else {
			iMax = (miPageIndex + 1) * NumPerPage;
		}
		for (int j = miPageIndex * NumPerPage; j < iMax; j++) {
			mlist1.add((HashMap) list.get(j));
		}
		updateView();
	}

	/**
	 * Reloads and redraws under the one-permit semaphore; exceptions are only logged, and the
	 * permit is released in finally.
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
	 * Shows the loading dialog and posts the reload to the list view's queue, so the reload runs
	 * after the current callback returns and the dialog is dismissed once it ends.
	 */
	class LocalRunnable implements Runnable {
		public void run() {
			mloadDialog.show();
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}

	};

	private LocalRunnable mLocalRunnable;

	/**
	 * On the first call this only sets mbResume. On later resumes, such as returning from the
	 * previewer, it reloads. This updateView and notify run before the posted reload, which
	 * redraws again when it runs.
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
		// getLocalRings cannot be used after this, since the player it reads durations with is
		// released.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Any text change reloads the list; the two methods below do nothing.
	 */
	public void afterTextChanged(Editable editable) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence text,
			int start, int count, int after) {
	}

	public void onTextChanged(CharSequence text, int start,
			int before, int count) {
	}

	/**
	 * Only id 1 builds a dialog: a single-choice list of ring types plus OK and Cancel; any other
	 * id returns null. On OK, each type copies mStrFile with RingPreviewerActivity.copyMP3 for
	 * that type. It then inserts a MediaStore row flagged only for that type and makes the row the
	 * default for that type if the insert returned a Uri. A toast reports success or failure.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(17301543).setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							miSetType = whichButton;
						}
					}).setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							String strDest = null;
							switch (miSetType) {
							case 0:
								// set ringtone
								{
									// Copying happens only if the path is an existing regular
									// file; otherwise only the failure toast is shown.
									File file = new File(mStrFile);
									if (file.isFile() && file.exists()) {
										strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),
												file,RingtoneManager.TYPE_RINGTONE);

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
										Uri newItemUri = getContentResolver().insert(uri, values);
										if (newItemUri != null)
											RingtoneManager.setActualDefaultRingtoneUri(
													RingdroidActivity.this,RingtoneManager.TYPE_RINGTONE,newItemUri);
										Toast.makeText(RingdroidActivity.this,newItemUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,1000).show();
									} else {
										Toast.makeText(RingdroidActivity.this,R.string.tip_set_ring_failed,1000).show();
									}
								}
								break;

							case 1:
								// set notification
								{
									File file = new File(mStrFile);
									if (file.isFile() && file.exists()) {
										strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),
												file,
												RingtoneManager.TYPE_NOTIFICATION);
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
										Uri newItemUri = getContentResolver().insert(uri, values);
										if (newItemUri != null)
											RingtoneManager.setActualDefaultRingtoneUri(
													RingdroidActivity.this,RingtoneManager.TYPE_NOTIFICATION,newItemUri);
										Toast.makeText(RingdroidActivity.this,
												newItemUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,1000).show();
									} else {
										Toast.makeText(RingdroidActivity.this,R.string.tip_set_notification_failed,1000).show();
									}
								}
								break;

							case 2:
								// set alarm
								{
									File file = new File(mStrFile);
									if (file.isFile() && file.exists()) {
										strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),
												file,RingtoneManager.TYPE_ALARM);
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
										Uri newItemUri = getContentResolver().insert(uri, values);
										if (newItemUri != null)
											RingtoneManager.setActualDefaultRingtoneUri(
													RingdroidActivity.this,RingtoneManager.TYPE_ALARM,newItemUri);
										Toast.makeText(RingdroidActivity.this,newItemUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,1000).show();
									} else {
										Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed,1000).show();
									}
								}
								break;
							default:
								break;
							}
						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
						}
					});
			dialog = builder.create();
		 }
		return dialog;
	}

	/**
	 * Checks the "_dir" path of the entry at mCurItemIndex before asking; an empty path shows the
	 * failure toast with no dialog.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int which) {
						try {
							// The path is read again when Yes is pressed, using mCurItemIndex as
							// it is at that moment.
							String strFile = (String) mlist.get(mCurItemIndex).get("_dir");
							Log.i(TAG, "confirmDelete: "+ strFile);
							if (strFile.length() <= 0) {
								return;
							}
							File file = new File(strFile);
							try {
								if (file.isFile() && file.exists() && file.delete()) {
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

							// The entry is removed even when the delete failed, but getLocalRings
							// then rescans the folder, so a file that was not deleted shows up
							// again.
							mlist.remove(mCurItemIndex);
							mAdapter.notifyDataSetChanged();
							getLocalRings();
							updateView();
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int which) {
					}
				});
		builder.setCancelable(true).show();
	}

	/**
	 * Starts the editor named by strEdit with an EDIT intent whose data Uri is "record", expecting
	 * a result for REQUEST_CODE_EDIT; any exception is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent("android.intent.action.EDIT", uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	/**
	 * Rescans under a lock on mlist. The folder is strRingPath plus "version/", the app version
	 * and a separator, so version 1.2 reads strRingPath/version/1.2/. Filtering resets the page
	 * index, so it is saved and put back.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0)
				mlist.clear();

			String strVersion = DefUtils.getAppVersion(this.getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath
					+ "version" + File.separator + strVersion
					+ File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}

			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();

			// Page window example: with 10 items, 5 per page and index 2, iMax is 10 and the start
			// (10) is not below 10, so iMin drops to 5. That shows items 5 to 9, and updateView
			// then clamps the index to 1.
			int iMax;
			int iMin = 0;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			if (miPageIndex * NumPerPage >= mlist.size()) {
				// current page no longer exists, fall back to the previous one
				iMin = (miPageIndex - 1) * NumPerPage;
			} else {
				iMin = miPageIndex * NumPerPage;
			}
			if (iMin < 0)
				iMin = 0;

			for (int i = iMin; i < iMax; i++) {
				try {
					String strLocalFile = (String) mlist.get(i).get("_dir");

					// Only the rows on the current page are prepared, one at a time, to read their
					// duration. "_artist" is overwritten with "Length: " plus the formatted
					// seconds.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					// Reset after a failure too, so the next setDataSource starts from a clean
					// state; the entry is still added to the page without a length.
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(i));
			}
			updateView();
		}
	}

	/**
	 * Opens the editor for mlist[index] with its path as the data Uri; an index beyond the list
	 * does nothing and exceptions are ignored.
	 */
	protected void startRingdroidEditor(int index) {
		try {
			if (mlist.size() > index) {
				String strRingDir = (String) mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent("android.intent.action.EDIT",uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Back while search results are shown clears the filter, reloads the full list and consumes
	 * the key. bNewIntent records this, and the next back clears it and goes to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
	 * Asks before closing; OK finishes the activity and Cancel does nothing.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * Adds Search and Refresh, keyed by CMD_SEARCH and CMD_RESRESH, which onOptionsItemSelected
	 * switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box)
				.setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	/**
	 * Refresh drops the filter and reloads the full list; Search opens the search UI. It returns
	 * true for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_RESRESH:
			mFilterTxt = "";
			refreshListView();
			break;

		case CMD_SEARCH:
			onSearchRequested();
			break;
		default:
			break;
		}
		return true;
	}

	private void handleIntent(Intent intent) {
		// Only search intents are handled: the query is stored in mFilterTxt and the list reloaded.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = strQuery;
			bSearchState = true;
			// New results always start on the first page.
			miPageIndex = 0;
			refreshListView();

		}

	}

	public boolean onSearchRequested() {
		// Opens local (not global) search with "Search" as the initial text, selected so typing
		// replaces it.
		startSearch("Search", true, null, false);
		return true;
	}

	/**
	 * Search queries made while this activity runs arrive here and are passed to handleIntent.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
