/*
 * Lists the ring files from a version-specific directory as a paged list, with a banner ad, a
 * search filter, preview on tap and file deletion on long press. getLocalRings is the one reload
 * path: it rebuilds mlist from disk, optionally filters it, then copies the current page into
 * mlist1, which the SimpleAdapter shows. Paging buttons, search, refresh, delete and resume all
 * change state such as miPageIndex or mFilterTxt, then call getLocalRings, directly or through
 * refreshListView. updateView keeps the page index and the prev/next buttons consistent with
 * miPageTotal afterwards. Dialog id 1 copies a file and registers it in MediaStore as the default
 * ringtone, notification or alarm sound.
 */
package com.quarilio.popularWP.ring;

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
import com.quarilio.popularWP.R;
import com.quarilio.popularWP.SplashActivity;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Only CMD_SEARCH and CMD_RESRESH below are used as option menu item ids, and they must differ
 * from each other.
 */
public class RingdroidActivity extends ListActivity {
	private static final String TAG = "RingdroidActivity";

	// Request codes
	protected static final int REQUEST_CODE_EDIT = 1;

	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH=5;
	private static final int CMD_RESRESH=6;

	/**
	 * Rows per page, set from the screen size by setNumPage; it stays 0 until then, and
	 * caclTotalPages divides by it, so initView must run before the first getLocalRings.
	 */
	public static int NumPerPage=0;
	// All rings, and the rings shown on the current page
	protected ArrayList<HashMap<String, Object>> mlist, mlist1;

	protected SimpleAdapter mAdapter;


	/**
	 * Passed to the editor activity as the "was_get_content_intent" extra.
	 */
	protected boolean mbGetContentIntent = true;
	/**
	 * Path of the file the type dialog (id 1) copies and registers; it must name an existing file
	 * or the dialog only shows a failure toast.
	 */
	private String mStrFile;

	/**
	 * Index into the full list mlist, not into the visible page mlist1.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Choice from the single-choice list in dialog 1: 0 ringtone, 1 notification, 2 alarm; it
	 * keeps the last choice across dialog openings.
	 */
	private int miSetType;

	private ListView lvRings;

	/**
	 * Fully qualified class name of the editor activity that onRecord and startRingdroidEditor
	 * launch.
	 */
	protected static String strEdit;

	private Animation animation;

	/**
	 * False until the first onResume, which follows onCreate and so skips a second reload of the
	 * list onCreate just built.
	 */
	private boolean mbResume = false;

	private TextView mPageInfo;

	private ImageButton mBtnPrev, mBtnNext;

	/**
	 * True while a search filter is applied, so the back key clears the filter instead of leaving
	 * the activity.
	 */
	private boolean bSearchState = false;

	/**
	 * Used only to read each visible file's duration in getLocalRings; it is reset after every
	 * file so the next setDataSource is accepted, and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;

	/**
	 * One permit, so only one refreshListView reload runs at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);

	private boolean bNewIntent = false;

	private AdView adView;

	private ProgressDialog mStreamingProgressDlg;

	private ProgressDialog mloadDialog;
	
	/**
	 * Zero-based current page and the page count; updateView clamps the index into
	 * 0..miPageTotal-1.
	 */
	private int miPageIndex=0,miPageTotal=0;

	/**
	 * Case-insensitive substring matched against each entry's "_dir" path; empty means no filter.
	 */
	private String mFilterTxt="";

	private LocalRunnable mLocalRunnable;

	private static final int REQUEST_SEARCH_CODE=100;

	/**
	 * The paging buttons only move the index; getLocalRings rebuilds the page for the new index
	 * and updateView then clamps it and redraws the page label.
	 */
	private void initView(){
		mBtnPrev=(ImageButton)findViewById(R.id.prev);
		mBtnNext=(ImageButton)findViewById(R.id.next);
		mPageInfo=(TextView)findViewById(R.id.page_info);
		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clamps the page index and shows or hides the buttons; with 3 pages and index 3, next is
	 * hidden and the index becomes 2, and with 0 pages the index is 0 and the label ends "0/0".
	 */
	private void updateView(){
		if(miPageIndex<=0){
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex=0;
		}else{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if(miPageIndex < miPageTotal-1){
			mBtnNext.setVisibility(View.VISIBLE);
		}else{
			mBtnNext.setVisibility(View.GONE);
			miPageIndex=Math.max(miPageTotal-1,0);
		}
		if(miPageTotal<=0){
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		}else{
			StringBuilder sb =new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Rows per page come from the shorter screen side, capped at 480: 720x1280 gives 480 and 6
	 * rows, 240 gives 4, 320 gives 5, and any other width such as 360 falls to the default 5.
	 */
	private void setNumPage(){
		DisplayMetrics dm=new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidth=Math.min(dm.widthPixels, dm.heightPixels);
		if(iWidth>480){
			iWidth=480;
		}
		switch(iWidth){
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
	 * Ceiling division: 13 items at 5 per page gives 2 full pages plus a remainder of 3, so 3
	 * pages, and 0 items gives 0 pages.
	 */
	private int caclTotalPages(int size){
		int i= size/NumPerPage;
		if(size%NumPerPage !=0){
			i+=1;
		}
		return i;
	}


	/**
	 * Failure dialog that cannot be cancelled, and whose OK button closes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(
						R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		
		// The loading dialog must exist before onResume, because LocalRunnable shows and dismisses
		// it.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		
		previewPlayer = new MediaPlayer();

		// setContentView must come before initView, which looks up the paging views and reads the
		// display metrics.
		super.onCreate(icicle);
		
		setContentView(R.layout.ring_select);
		initView();
		int iIndex=0;
		// The banner is added only if SplashActivity supplied at least one ad unit id; the first
		// one is used.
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

			// Fills mlist and mlist1 before the adapter is built; the adapter keeps the mlist1
			// reference, so later reloads must clear and refill that same list rather than replace
			// it.
			getLocalRings();
			// Each row map key is bound to the view at the same position in valueViewID.
			String keyString[] = new String[] { "_artist", "_album", "_title",
					"_id" };
			int valueViewID[] = new int[] { R.id.row_artist, R.id.row_album,
					R.id.row_title, R.id.row_icon };

			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, keyString, valueViewID);

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Converts a position on the page to an index in mlist: on page 2 with 5 rows,
					// position 1 gives 11.
					mCurItemIndex=pos+miPageIndex*NumPerPage;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list is passed, not just the page, so the previewer can use
					// mCurItemIndex directly.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}

			});

			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(final AdapterView<?> parent,
						final View v, int pos, long id) {
					mCurItemIndex=pos+miPageIndex*NumPerPage;
					confirmDelete();
					return true;
				}
			});

			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			// Any setup failure shows the closing alert, and the return skips the list animation.
			showFinalAlert(e.toString());
			return;
		}
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Removes from the given list, in place, each entry whose "_dir" path does not contain the
	 * filter, ignoring case, then rebuilds page 0 into mlist1; getLocalRings restores its own page
	 * index afterwards and rebuilds mlist1 again.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter != null && strFilter.length() >= 0) {
			for (int iIndex = 0; iIndex < list.size(); iIndex++) {
				String strTitle = (String) ((HashMap) list.get(iIndex))
						.get("_dir");
				if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
					list.remove(iIndex);
					// Stepping back one index after a removal keeps the following entry, which has
					// just shifted into this slot, from being skipped.
					iIndex--;
				}
			}

			miPageTotal=caclTotalPages( list.size() );
			mlist1.clear();
			miPageIndex=0;

			int iMax,iMin;
			if((miPageIndex+1)*NumPerPage > mlist.size()){
				iMax = mlist.size();

			}else{
				iMax = (miPageIndex+1)*NumPerPage;

			}

			iMin= miPageIndex*NumPerPage;
			for(int iIndex = iMin; iIndex < iMax; iIndex++){
				mlist1.add((HashMap<String, Object>) list.get(iIndex));
			}

			updateView();			
		}
	}

	/**
	 * Blocks on the semaphore, so a reload that starts while another is running waits for it; the
	 * permit is returned in finally even if the reload throws.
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
		// Later resumes, for example returning from the previewer, reload through LocalRunnable so
		// the list reflects files changed meanwhile.
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		}else{
			mbResume=true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Text changes reload the list; the filter text itself comes only from search intents.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Only id 1 is built here; any other id yields no dialog.
		if (id != 1) {
			return null;
		}
		// Dialog for choosing whether the file becomes ringtone, notification or alarm
		return new AlertDialog.Builder(RingdroidActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title)
				.setSingleChoiceItems(R.array.ring_types, 0,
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
								// The three cases differ only in the copy target type, the
								// MediaStore flag set to true, the default sound replaced and the
								// toast texts.
								switch (miSetType) {
								case 0: {
									File file = new File(mStrFile);
									if (!file.isFile() || !file.exists()) {
										Toast.makeText(
												RingdroidActivity.this,
												R.string.tip_set_ring_failed,
												1000).show();
										break;
									}

									// The registered row points at the copy returned by copyMP3,
									// while title and size are read from the source file.
									String strDest = RingPreviewerActivity
											.copyMP3(
													getApplicationContext(),
													file,
													RingtoneManager.TYPE_RINGTONE);
									final ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(
											MediaStore.Audio.Media.IS_RINGTONE,
											true);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											false);

									// getContentUriForPath picks the internal or external media
									// table from the destination path.
									Uri uriSrc = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri uri = getContentResolver().insert(
											uriSrc, values);

									// The default ringtone changes only if the MediaStore insert
									// returned a row; the toast reports the same outcome.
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
									break;
								}
								case 1: {

									File file = new File(mStrFile);
									if (!file.isFile() || !file.exists()) {
										Toast.makeText(
												RingdroidActivity.this,
												R.string.tip_set_notification_failed,
												1000).show();
										break;
									}

									String strDest = RingPreviewerActivity
											.copyMP3(
													getApplicationContext(),
													file,
													RingtoneManager.TYPE_NOTIFICATION);
									final ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(
											MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											true);

									Uri uriSrc = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri uri = getContentResolver().insert(
											uriSrc, values);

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
									break;
								}
								case 2: {
									File file = new File(mStrFile);
									if (!file.isFile() || !file.exists()) {
										Toast.makeText(
												RingdroidActivity.this,
												R.string.tip_set_alarm_failed,
												1000).show();
										break;
									}

									String strDest = RingPreviewerActivity
											.copyMP3(
													getApplicationContext(),
													file,
													RingtoneManager.TYPE_ALARM);
									final ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(
											MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											true);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											false);

									Uri uriSrc = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri uri = getContentResolver().insert(
											uriSrc, values);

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
									break;
								}
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
	}

	/**
	 * Checks the path first, so an entry with no file shows the failure toast without asking.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									// The entry is read again when the user confirms, because
									// reloads may have happened while the dialog was open.
									String strDir = (String) mlist.get(
											mCurItemIndex).get("_dir");
									Log.i(TAG, "confirmDelete: " + strDir);
									if (strDir.length() > 0) {
										File file = new File(strDir);
										try {
											if (file.isFile() && file.exists() && file.delete()) {
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_success,
														1000).show();
											} else {
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_fail,
														1000).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(
													RingdroidActivity.this,
													R.string.msg_del_fail, 1000)
													.show();
										}
										// The entry is dropped whether or not the delete
										// succeeded, but getLocalRings then reloads from disk, so
										// the list ends up matching the files that exist.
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
	 * Starts the editor named by strEdit with the placeholder "record" URI; any launch failure,
	 * such as an unset or unknown class name, is ignored.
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
	 * Locking on mlist keeps two reloads from interleaving their clear and refill of the shared
	 * lists.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}
			

			// Rings are read from DefUtils.strRingPath + "version/<app version>/", so each app
			// version has its own directory.
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page index to 0, so the current page is saved here and
				// restored.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}

			miPageTotal=caclTotalPages( mlist.size() );
			mlist1.clear();

			int max;
			// The page end is capped at the list size: 12 items at 5 per page on page 2 gives max
			// 12.
			if((miPageIndex+1)*NumPerPage > mlist.size()){
				max = mlist.size();

			}else{
				max = (miPageIndex+1)*NumPerPage;
			}

			int min;
			// If the page starts past the end, for example 10 items, 5 per page and page 2 after a
			// delete, the previous page 5..9 is shown instead, and updateView then lowers the
			// index to 1.
			if((miPageIndex)*NumPerPage >= mlist.size() ){
				min = (miPageIndex-1)*NumPerPage;
			}else{
				min = (miPageIndex)*NumPerPage;
			}
			if(min<0)
				min=0;

			// Only entries on the visible page are opened to read their length, so other entries
			// keep whatever "_artist" value they were loaded with.
			for(int iIndex = min; iIndex < max; iIndex++){

				try {
					String strLocalFile = (String) mlist.get(iIndex).get("_dir");
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					// getDuration is in milliseconds, so it is divided by 1000 before formatting.
					mlist.get(iIndex).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));

					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					// Reset on failure as well, or the next setDataSource would be rejected.
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(iIndex));
			}
			updateView();
		}

	}

	/**
	 * Opens the editor on the file of the given mlist entry; an index past the end does nothing,
	 * and launch failures are ignored.
	 */
	protected void startRingdroidEditor(int iIndex) {
		try {
			if (mlist.size() > iIndex) {

				String strDir = (String) mlist.get(iIndex).get("_dir");
				Uri uri = Uri.parse(strDir);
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
		// The first back press after a search clears the filter and reloads instead of closing;
		// bNewIntent marks that state, and the next back press is passed on as usual.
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

	public void quitSystem() {
		new AlertDialog.Builder(RingdroidActivity.this)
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
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;
		case CMD_RESRESH:
			// Refresh also drops any search filter, so the full list is reloaded.
			mFilterTxt="";
			refreshListView();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Records the query text and reloads the list, which getLocalRings filters by it.
	 */
	private void handleIntent(Intent intent) {
		String query="";
		// Only ACTION_SEARCH intents change the filter; searching starts again at page 0.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt=query;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the system search UI with "Search" as the initial query, selected so typing
		// replaces it; the query comes back through onNewIntent.
		startSearch("Search", true, null, false);
		return true;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Shows the loading dialog and posts the reload, so the dialog is drawn before the reload
	 * runs and is dismissed after it.
	 */
	class LocalRunnable implements Runnable{

		/**
		 * Runs on the caller's thread, which is the UI thread from onResume, and the post delays
		 * the reload until after the dialog is shown.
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
