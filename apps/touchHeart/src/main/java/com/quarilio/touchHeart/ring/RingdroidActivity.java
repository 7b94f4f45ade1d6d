/*
 * Lists the ring audio files stored under a folder named for the app version, one page at a time,
 * with a page size chosen from the screen size. getLocalRings reloads every entry into mlist,
 * filters it by any search text, and copies the current page into mlist1. The adapter shows only
 * mlist1, so each change to the page or the filter runs getLocalRings, then updateView, then
 * notifyDataSetChanged. Tapping a row opens a previewer, and a long press deletes the file after a
 * confirmation dialog. Dialog id 1 registers a file in MediaStore as the default ringtone,
 * notification or alarm.
 */
package com.quarilio.touchHeart.ring;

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
import com.quarilio.touchHeart.R;
import com.quarilio.touchHeart.SplashActivity;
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
	 * Rows per page, set by setNumPage from the screen size. It is 0 until initView runs, and
	 * caclTotalPages divides by it, so initView must run before getLocalRings.
	 */
	public static int NumPerPage = 0;

	protected static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Every entry found, after any filter. Each map holds the file path under "_dir" and the row
	 * text under the other keys.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	
	/**
	 * Rows on the current page. It is the adapter's backing list, so it is cleared and refilled in
	 * place and never replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;

	/**
	 * Class name that setClassName uses as the target of the edit intents.
	 */
	protected static String strEdit;

	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	/**
	 * Menu item ids that onCreateOptionsMenu adds and onOptionsItemSelected matches.
	 */
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private static final int REQUEST_SEARCH_CODE = 100;

	protected SimpleAdapter mAdapter;

	/**
	 * An empty value means no filter. handleIntent sets it, and the back key and the refresh menu
	 * item clear it.
	 */
	private String mFilterTxt = "";

	protected boolean mbGetContentIntent = true;

	private AdView adView;

	/**
	 * Index into mlist, not mlist1, of the last row that was tapped or long-pressed.
	 */
	protected int mCurItemIndex = 0;

	/**
	 * Choice from the single-choice dialog. It starts at 0, which matches the item that dialog
	 * preselects.
	 */
	private int miSetType;
	private String mStrFile;
	private ListView lvRings;

	/**
	 * Stays false until the first onResume, so the list loaded in onCreate is not loaded again at
	 * once.
	 */
	private boolean mbResume = false;

	private ProgressDialog mStreamingProgressDlg;

	/**
	 * True while a search filter is active. The first back press then clears the filter instead of
	 * leaving.
	 */
	private boolean bSearchState = false;

	/**
	 * A single permit, so refreshListView never runs two reloads at once.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Set when back clears a search, so the next back press goes to the default handling.
	 */
	private boolean bNewIntent = false;

	private Animation animation;

	private LocalRunnable mLocalRunnable;

	private ProgressDialog mloadDialog;

	/**
	 * Used only to read durations in getLocalRings, and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;

	/**
	 * Zero-based index of the page shown. updateView keeps it inside 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;

	private int miPageTotal = 0;

	private ImageButton mBtnPrev;

	private ImageButton mBtnNext;

	private TextView mPageInfo;

	/**
	 * Looks up the page controls and sets NumPerPage before any paging happens.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Prev is visible only when the index is above 0, so this decrement stays at 0 or
				// above.
				miPageIndex--;
				// getLocalRings slices the new page, updateView fixes the buttons and label, and
				// the notify call redraws from mlist1.
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Next is visible only when the index is below miPageTotal-1, so this never goes
				// past the last page.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Keeps miPageIndex inside 0..miPageTotal-1 and shows a page button only where a page exists.
	 * With no pages, the index stays 0 and the label shows 0/0.
	 */
	private void updateView() {
		if (miPageIndex > 0) {
			mBtnPrev.setVisibility(View.VISIBLE);
			if (miPageIndex < miPageTotal - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
				// With 3 pages and index 2, Next is hidden and the index stays 2. An index of 5
				// would be pulled back to 2.
				miPageIndex = Math.max(miPageTotal - 1, 0);
			}
		} else {
			miPageIndex = 0;
			mBtnPrev.setVisibility(View.GONE);
			if (miPageIndex < miPageTotal - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
				miPageIndex = Math.max(miPageTotal - 1, 0);
			}
		}
		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}else{
			StringBuilder sb=new StringBuilder(getResources().getString(R.string.page_info_head));
			// The label counts from one, so index 1 of 3 pages reads as "2/3".
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Chooses rows per page from the shorter screen side, capped at 480. A side of 240 gives 4,
	 * 320 gives 5, and 480 or more gives 6, so a 720x1280 screen gives 6. Any other size gives 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay=Math.min(dm.widthPixels, dm.heightPixels);
		if(iMinDisplay>480){
			iMinDisplay=480;
		}
		switch (iMinDisplay) {
		case 320:
			NumPerPage = 5;
			break;
		case 480:
			NumPerPage = 6;
			break;
		case 240:
			NumPerPage = 4;
			break;
		default:
			NumPerPage = 5;
			break;
		}
	}

	/**
	 * Rounds up, so 13 items at 6 per page give 2 full pages plus 1, which makes 3. Zero items
	 * give 0 pages.
	 */
	private int caclTotalPages(int iAllItems) {
		int iPages = iAllItems / NumPerPage;
		if (iAllItems % NumPerPage != 0) {
			iPages += 1;
		}
		return iPages;
	}

	/**
	 * A dialog the user cannot cancel. Its OK button ends the activity. It is shown when setup in
	 * onCreate throws.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog and the player are created first because getLocalRings, called further down,
		// probes durations with previewPlayer.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_select);
		// Must come before getLocalRings, which needs NumPerPage and the page views.
		initView();
		int iIndex=0;
		// A banner is added only if SplashActivity.mAdsList has a first entry, which is passed to
		// AdView as its ad id.
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			Log.v("SplashActivity", "sAds  = " + sAds);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		// Both lists must exist before getLocalRings, which locks on mlist and fills both.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		try {
			getLocalRings();

			final String[] keys = { "_artist", "_album", "_title", "_id" };
			final int[] resources = { R.id.row_artist, R.id.row_album,
					R.id.row_title, R.id.row_icon };
			// Binds the mlist1 maps to the row views key by key. The "_id" value goes to the icon
			// view.
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row,
					keys, resources);

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position counts within the page, so it becomes an mlist index: page
					// index 1 with 6 per page and position 3 give 9.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					 Intent intent=new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					 intent.putExtra("cur_index", mCurItemIndex);
					 // The previewer gets the whole list and the index into it, not only the
					 // visible page.
					 intent.putExtra("cur_list", mlist);
					 startActivity(intent);
				}
			});

			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					// confirmDelete reads mlist at this index, so the page offset must be added
					// here too.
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
	 * Removes in place every entry whose "_dir" path does not contain the filter text, ignoring
	 * case, so a filter of "bell" keeps "/x/Bell.mp3". Then it recounts the pages, resets to the
	 * first page and fills mlist1 from it. getLocalRings passes mlist itself, so mlist shrinks.
	 */
	private void FilterList(List<HashMap<String, Object>> templist,
			String strFilterTxt) {
		if (strFilterTxt == null || strFilterTxt.length() < 0) {
			return;
		}
		for (int iIndex = 0; iIndex < templist.size(); iIndex++) {
			HashMap<String, Object> map = templist.get(iIndex);
			String strTitle = ((String) map.get("_dir"));
			if (!strTitle.toLowerCase().contains(strFilterTxt.toLowerCase())) {
				templist.remove(iIndex);
				// After a removal the next element moves into this slot, so the index steps back
				// to check it.
				iIndex--;
			}
		}
		miPageTotal = caclTotalPages(templist.size());
		mlist1.clear();
		miPageIndex = 0;
		int iMax;
		if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
			iMax = mlist.size();
		} else {
			iMax = (miPageIndex + 1) * NumPerPage;
		}
		for (int iIndex = miPageIndex * NumPerPage; iIndex < iMax; iIndex++) {
			mlist1.add(templist.get(iIndex));
		}
		updateView();
	}

	/**
	 * Holds the permit through the reload and the redraw, and releases it in finally even if the
	 * reload throws. Exceptions are printed, not rethrown.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			semaphore.release();
		}
	}

	@Override
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// LocalRunnable posts its refresh, so the updateView and notify calls below run first on
		// the current page. The posted refresh then reloads the list.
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
		// The player is created in onCreate before anything can fail, so it is never null here.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Any text change reloads the list. The other two text callbacks do nothing.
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
	 * Only id 1 is built: a list of ring types whose OK button copies mStrFile and makes it the
	 * default for the chosen role.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {

		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							miSetType = whichButton;
						}
					})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Choice index: 0 ringtone, 1 notification, 2 alarm
									switch (miSetType) {
									case 0:
										// A missing file or a directory skips the MediaStore work
										// and shows the failure toast.
										File ringtoneFile = new File(mStrFile);
										if (ringtoneFile.isFile()
												&& ringtoneFile.exists()) {
											// Type code 1 is passed for ringtones. The returned
											// path becomes the DATA column and chooses the content
											// Uri.
											String strRingPath = RingPreviewerActivity
													.copyMP3(getApplicationContext(),
															ringtoneFile,
															1);
											ContentValues valuesTone = new ContentValues();
											valuesTone
													.put(MediaStore.MediaColumns.DATA,
															strRingPath);
											valuesTone
													.put(MediaStore.MediaColumns.TITLE,
															ringtoneFile
																	.getName());
											// The size and title come from the source file, not
											// from the copy.
											valuesTone
													.put(MediaStore.MediaColumns.SIZE,
															ringtoneFile
																	.length());
											valuesTone
													.put(MediaStore.MediaColumns.MIME_TYPE,
															"audio/mp3");
											valuesTone
													.put(MediaStore.Audio.Media.IS_RINGTONE,
															true);
											valuesTone
													.put(MediaStore.Audio.Media.IS_NOTIFICATION,
															false);
											valuesTone
													.put(MediaStore.Audio.Media.IS_ALARM,
															false);
											valuesTone
													.put(MediaStore.Audio.Media.IS_MUSIC,
															false);
											// getContentUriForPath chooses the external or
											// internal audio table from the path.
											Uri toneUri = MediaStore.Audio.Media
													.getContentUriForPath(strRingPath);
											Uri toneNewUri = getContentResolver()
													.insert(toneUri,
															valuesTone);
											// The default tone becomes the new row's Uri. If
											// insert returned null, the default stays as it was
											// and the toast says the set failed.
											if (toneNewUri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_RINGTONE,
																toneNewUri);
											Toast.makeText(
													RingdroidActivity.this,
													toneNewUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_ring_failed,
													1000).show();
										}
										break;
									// Same steps as the ringtone case, but with type code 2, the
									// notification flag and the notification toasts.
									case 1:
										File notificationFile = new File(
												mStrFile);
										if (notificationFile.isFile()
												&& notificationFile.exists()) {
											String strNotifiPath = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															notificationFile,
															2);
											ContentValues valuesNotification = new ContentValues();
											valuesNotification
													.put(MediaStore.MediaColumns.DATA,
															strNotifiPath);
											valuesNotification
													.put(MediaStore.MediaColumns.TITLE,
															notificationFile
																	.getName());
											valuesNotification
													.put(MediaStore.MediaColumns.SIZE,
															notificationFile
																	.length());
											valuesNotification
													.put(MediaStore.MediaColumns.MIME_TYPE,
															"audio/mp3");
											valuesNotification
													.put(MediaStore.Audio.Media.IS_RINGTONE,
															false);
											valuesNotification
													.put(MediaStore.Audio.Media.IS_NOTIFICATION,
															true);
											valuesNotification
													.put(MediaStore.Audio.Media.IS_ALARM,
															false);
											valuesNotification
													.put(MediaStore.Audio.Media.IS_MUSIC,
															false);
											Uri notificationUri = MediaStore.Audio.Media
													.getContentUriForPath(strNotifiPath);
											Uri notificationNewUri = getContentResolver()
													.insert(notificationUri,
															valuesNotification);
											if (notificationNewUri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_NOTIFICATION,
																notificationNewUri);
											Toast.makeText(
													RingdroidActivity.this,
													notificationNewUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_notification_failed,
													1000).show();
										}
										break;
									// Same steps again, with type code 4, the alarm flag and the
									// alarm toasts.
									case 2:
										File alarmFile = new File(mStrFile);
										if (alarmFile.isFile()
												&& alarmFile.exists()) {
											String strAlarmPath = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															alarmFile,
															4);
											ContentValues valuesAlarm = new ContentValues();
											valuesAlarm
													.put(MediaStore.MediaColumns.DATA,
															strAlarmPath);
											valuesAlarm
													.put(MediaStore.MediaColumns.TITLE,
															alarmFile
																	.getName());
											valuesAlarm
													.put(MediaStore.MediaColumns.SIZE,
															alarmFile
																	.length());
											valuesAlarm
													.put(MediaStore.MediaColumns.MIME_TYPE,
															"audio/mp3");
											valuesAlarm
													.put(MediaStore.Audio.Media.IS_RINGTONE,
															false);
											valuesAlarm
													.put(MediaStore.Audio.Media.IS_NOTIFICATION,
															false);
											valuesAlarm
													.put(MediaStore.Audio.Media.IS_ALARM,
															true);
											valuesAlarm
													.put(MediaStore.Audio.Media.IS_MUSIC,
															false);
											Uri alarmUri = MediaStore.Audio.Media
													.getContentUriForPath(strAlarmPath);
											Uri alarmNewUri = getContentResolver()
													.insert(alarmUri,
															valuesAlarm);
											if (alarmNewUri != null)
												RingtoneManager
														.setActualDefaultRingtoneUri(
																RingdroidActivity.this,
																RingtoneManager.TYPE_ALARM,
																alarmNewUri);
											Toast.makeText(
													RingdroidActivity.this,
													alarmNewUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,
													1000).show();
										} else {
											Toast.makeText(
													RingdroidActivity.this,
													R.string.tip_set_alarm_failed,
													1000).show();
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
							});
			dialog = builder.create();
			break;
		}
		// Any other id gives no dialog.
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * An entry with an empty path is refused at once. Otherwise a yes answer deletes the file and
	 * toasts whether delete succeeded.
	 */
	private void confirmDelete() {
		if (((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									String strDelPath = (String) mlist.get(mCurItemIndex).get("_dir");
									Log.i(TAG,
											"confirmDelete: " + strDelPath);
									if (strDelPath.length() > 0) {
										File delFile = new File(strDelPath);
										try {
											if (delFile.isFile()
													&& delFile.exists() && delFile.delete()) {
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_success,
														1000).show();
											}else{
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_fail,
														1000).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(
													RingdroidActivity.this,
													R.string.msg_del_fail,
													1000).show();

										}
										// The entry is removed even if the file could not be
										// deleted. getLocalRings then rebuilds mlist from disk, so
										// an undeleted file comes back.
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

	/**
	 * Starts the editor named by strEdit with the Uri "record". A failure to start it is ignored.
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
	 * Rebuilds mlist from the ring folder for the current app version, applies the filter, then
	 * copies the current page into mlist1. Locking on mlist keeps a reload from overlapping
	 * another one.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}
			String strAppVersion = DefUtils.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
					+ File.separator + strAppVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				// FilterList resets the page to 0. Restoring it keeps the user on their page after
				// a plain refresh, while handleIntent sets 0 itself.
				miPageIndex = iPage;
			}
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			int iMax;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			int iMin;
			// If the page starts past the end, for example after a delete, the previous page is
			// used. With 12 items, 6 per page and index 2, the start 12 is not below 12, so rows 6
			// to 11 are shown and updateView sets the index to 1.
			if (miPageIndex * NumPerPage >=mlist.size()){
				iMin=(miPageIndex-1)*NumPerPage;
			}else{
				iMin=miPageIndex * NumPerPage;
			}
			// An empty list at index 0 gives (0-1)*6 = -6, which becomes 0. iMax is then 0, so no
			// rows are added.
			if(iMin<0){
				iMin=0;
			}
			for (int iIndex = iMin; iIndex < iMax; iIndex++) {
				try {
					String strPath = (String) mlist.get(iIndex).get("_dir");
					// setDataSource is only legal on an idle player, so reset must run before the
					// next item. If prepare throws, the catch resets it; the item is still added
					// without a length.
					previewPlayer.setDataSource(strPath);
					previewPlayer.prepare();
					// Only the rows on the page are probed, so each reload prepares at most
					// NumPerPage files. The duration in milliseconds is turned into seconds before
					// formatting.
					mlist.get(iIndex).put(
							"_artist",
							"Length: "
									+ OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}
				// Each row is added even if probing its length failed.
				mlist1.add(mlist.get(iIndex));
			}
			updateView();
		}
	}

	/**
	 * Opens the editor named by strEdit on the file path of mlist at position. An out-of-range
	 * position does nothing, and launch errors are ignored.
	 */
	protected void startRingdroidEditor(int position) {
		try {
			if (mlist.size() > position) {
				String strFilename = (String) mlist.get(position)
						.get("_dir");
				Uri uri = Uri.parse(strFilename);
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
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press during a search clears the filter, reloads the full list and is
			// consumed.
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			}
			// The back press after a cleared search goes to the default handling and resets the
			// flag.
			if (bNewIntent) {
				bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}

	/**
	 * Asks for confirmation, then ends the activity on OK. Cancel does nothing.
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
		// Adds two menu items, search and refresh, using the command ids as item ids.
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
			// Refresh drops any filter before reloading, so all entries come back.
			mFilterTxt = "";
			refreshListView();
			break;
		default:
			break;
		}

		return true;
	}

	private void handleIntent(Intent intent) {
		final String strAction = intent.getAction();

		// Stores the query and reloads the list, which getLocalRings filters by it.
		if (Intent.ACTION_SEARCH.equals(strAction)) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = strQuery;
			bSearchState = true;
			// A new query starts at the first page of the filtered results.
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens local search, not global search, with the initial text "Search" selected and no
		// app data.
		startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Search queries come in as new intents, which handleIntent turns into a filter.
		handleIntent(intent);
	}

	/**
	 * Shows a loading dialog around a refresh. The refresh is posted, so from onResume the
	 * dialog is drawn before the work starts.
	 */
	class LocalRunnable implements Runnable {

		public void run() {
			mloadDialog.show();
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					// Dismissed in the same posted task, so the dialog stays up for the whole
					// reload.
					mloadDialog.dismiss();
				}
			});
		}
	}

}
