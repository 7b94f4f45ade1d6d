/*
 * Lists ring audio files from a versioned folder under DefUtils.strRingPath, one screen-sized page
 * at a time, and lets the user preview, delete, search and set a file as ringtone, notification or
 * alarm sound. getLocalRings reloads the full list into mlist, applies any search text in
 * mFilterTxt, works out miPageTotal and copies the current page's slice into mlist1, which backs
 * the list adapter. Row clicks turn a position on the page into an index into mlist. Search
 * queries arrive through onNewIntent and handleIntent, and the back key clears them. Page state
 * (miPageIndex, miPageTotal, NumPerPage) is shared by every reload path, and updateView clamps it
 * after each reload.
 */
package com.quarilio.sunriseSunset.ring;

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
import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Because it extends ListActivity, the ring_select layout must contain a ListView with the id
 * android:list, which getListView returns.
 */
public class RingdroidActivity extends ListActivity
{
	private static final String TAG = "RingdroidActivity";
	
	/**
	 * Request code passed to startActivityForResult by both onRecord and startRingdroidEditor.
	 */
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final int REQUEST_SEARCH_CODE = 100;
	
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	/**
	 * Used as menu item ids in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	
	// control page
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;
	/**
	 * Rows per page, set by setNumPage from the screen size. It stays 0 until setNumPage runs, and
	 * caclTotalPages divides by it.
	 */
	public static int NumPerPage = 0;
	
	/**
	 * An empty string or null means no filter. handleIntent sets it, and the back key and the
	 * refresh menu item clear it.
	 */
	private String mFilterTxt = "";
	private ProgressDialog mStreamingProgressDlg;
	
	protected static String strEdit;
	/**
	 * mlist holds every row map (keys such as "_dir" and "_artist"). mlist1 holds only the rows of
	 * the current page and is the adapter's data.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	protected ArrayList<HashMap<String, Object>> mlist1;

	protected SimpleAdapter mAdapter;

	/**
	 * Absolute index into mlist, not a position on the page.
	 */
	protected int mCurItemIndex = 0;

	protected boolean mbGetContentIntent = true;
	private Animation animation;
	
	private LocalRunnable mLocalRunnable;
	private ProgressDialog mloadDialog;
	private ListView lvRings;
	/**
	 * Stays false through the first onResume, so the list that onCreate just loaded is not loaded
	 * again.
	 */
	private boolean mbResume = false;
	/**
	 * True after a search. The next back key then clears the filter instead of leaving the screen.
	 */
	private boolean bSearchState = false;
	/**
	 * One permit, so calls to refreshListView run one at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;

	/**
	 * Zero-based page index; the page label shows it plus one.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private String mStrFile;
	/**
	 * Choice from dialog 1's list: 0 ringtone, 1 notification, 2 alarm. mStrFile is the source
	 * file that dialog uses.
	 */
	private int miSetType;
	/**
	 * Created in onCreate, used by getLocalRings to read each row's duration, released in
	 * onDestroy.
	 */
	private MediaPlayer previewPlayer;
	
	private AdView adView ;

	/**
	 * setNumPage must run before any call to getLocalRings, because the page maths divides by
	 * NumPerPage.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		
		setNumPage();

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getLocalRings rebuilds mlist1 for the new index, and updateView then clamps the
				// index and updates the buttons.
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
     * Clamps miPageIndex into [0, miPageTotal-1] after prev/next or a reload, and shows only the
     * buttons that lead to an existing page. With zero pages the index stays 0.
     */
    private void updateView() {
    	if(miPageIndex<=0) {
    		mBtnPrev.setVisibility(View.GONE);
    		miPageIndex=0;
    	} else {
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}
    	
    	if(miPageIndex<(miPageTotal-1)) {
    		mBtnNext.setVisibility(View.VISIBLE);
    		
    	} else {
    		mBtnNext.setVisibility(View.GONE);
    		miPageIndex=Math.max(miPageTotal-1,0);
    	}
    	
    	if(miPageTotal<=0)
    		mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
    	else {
    		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
    		// For example, a zero-based index of 2 with 5 pages shows "3/5".
    		sb.append(miPageIndex+1).append("/");
    		sb.append(miPageTotal);
    		mPageInfo.setText(sb.toString());
    	}
	}
	
	/**
	 * Uses the shorter screen side so that rotating the device does not change the count. Only
	 * exact widths are matched: 240 gives 4, 320 gives 5, 480 or 1280 gives 6, and any other width
	 * (such as 720) gives 5.
	 */
	private void setNumPage() {
		  DisplayMetrics dm = new DisplayMetrics();   
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		  int width = Math.min(dm.widthPixels, dm.heightPixels);
		  switch(width) {
		  case 240:
			  NumPerPage = 4;
			  break;
		  case 320:
			  NumPerPage = 5;
			  break;
		  case 480:
		  case 1280:
			  NumPerPage = 6;
			  break;
		  default:
			  NumPerPage = 5;
			  break;
		  }
	}
	
	/**
	 * Rounds up: 13 items at 5 per page gives 2 full pages plus 1, so 3. 10 items gives 2, and 0
	 * items gives 0.
	 */
	private int caclTotalPages(int total) {
		int pages = total/NumPerPage;
		return total%NumPerPage!=0 ? pages + 1 : pages;
	}
	
	/**
	 * The dialog cannot be cancelled, and OK closes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		CharSequence title = getResources().getText(R.string.alert_title_failure);

		new AlertDialog.Builder(RingdroidActivity.this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setCancelable(false).show();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		// The dialog and the player are created first, because the load below uses previewPlayer.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		
		previewPlayer = new MediaPlayer();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_select);
		
		initView();

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		// Both lists must exist before getLocalRings runs, because it synchronizes on mlist and
		// fills mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		
		{
			// If loading throws, an alert reports it and onCreate returns; onResume skips the reload
			// while mLocalRunnable is null.
			try {
				getLocalRings();
				// Each row shows the "_artist", "_album" and "_title" values, and "_id" is bound
				// to the icon view. getLocalRings overwrites "_artist" with the track length.
				String[] data = { "_artist", "_album", "_title", "_id" };
				mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, data, new int[] {
								R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });

				lvRings = getListView();
				lvRings.setAdapter(mAdapter);
				lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Turns a position on the page into an index into mlist. For example, page
						// index 2 at 5 per page with position 1 gives index 11.
						mCurItemIndex = miPageIndex*NumPerPage + position;
						Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
						intent.putExtra("cur_index", mCurItemIndex);
						// Passes the whole list, not just the current page, so the previewer can
						// use the absolute index.
						intent.putExtra("cur_list", mlist);
						startActivity(intent);
					}
				});

				lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent, View view,
							int position, long id) {
						mCurItemIndex = miPageIndex*NumPerPage + position;
						confirmDelete();
						// Returning true consumes the long press, so no normal click follows it.
						return true;
					}
				});

				mLocalRunnable = new LocalRunnable();
			} catch (Exception ev) {
				showFinalAlert(ev.toString());
				return;
			}
		}

		// Only reached when loading succeeded, since the catch returns before this and lvRings is
		// assigned inside the try.
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}
	
	/**
	 * Removes rows in place whose "_dir" path does not contain the keyword, ignoring case. It then
	 * resets the page to 0, fills mlist1 with the first page and updates the controls. When called
	 * from getLocalRings, that method restores the page index and rebuilds mlist1 afterwards.
	 */
	private void FilterList(List list, String keyword) {
		if (keyword == null || keyword.length() < 0) {
			return;
		}
		
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> data = (HashMap<String, Object>) list.get(i);
			String file = (String) data.get("_dir");
			if (!file.toLowerCase().contains(keyword.toLowerCase())) {
				list.remove(i);
				// After a removal the next row moves into slot i, so the index steps back to check
				// that row as well.
				i--;
			}
		}
		
	    miPageTotal = caclTotalPages(list.size());
	    
		mlist1.clear();
		miPageIndex = 0;
		int maxCount;
		if ((miPageIndex + 1) * NumPerPage > list.size()) {
			maxCount = list.size();
		} else {
			maxCount = (miPageIndex + 1) * NumPerPage;
		}
		for (int i = miPageIndex * NumPerPage; i < maxCount; i++) {
			mlist1.add((HashMap<String, Object>) list.get(i));
		}
		updateView();
	}
	
	/**
	 * refreshListView blocks the calling thread until the permit is free. The finally block
	 * releases the permit even when getLocalRings throws.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
			
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception ev) {
			ev.printStackTrace();
		} finally {
			semaphore.release();
		}
	}
	
	/**
	 * Later resumes, such as a return from RingPreviewerActivity, reload the list from disk behind
	 * the loading dialog.
	 */
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (mbResume && mLocalRunnable != null) {
			// Runs on the UI thread directly. It does not start a new thread; the work is posted
			// to the list view.
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else
			mbResume = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Shows the dialog and posts the refresh to the UI thread, so the dialog is drawn before it
	 * is dismissed.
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
	}

	/**
	 * Reloads the list whenever it is called. The two callbacks below do nothing.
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
	 * Only id 1 builds a dialog, a picker for the ring type; any other id returns null. The list
	 * preselects item 0, but miSetType changes only when an item is tapped, so OK uses whatever
	 * value it last held.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog mDialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								miSetType = whichButton;
							}
						});
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (miSetType) {
							case 0:
								File btFile = new File(mStrFile);
								if (btFile.isFile() && btFile.exists()) {
								// Copies the file, then inserts a MediaStore row for the copy,
								// marked as ringtone only. The title and size are taken from the
								// source file, not from the copy.
								String copyfile = RingPreviewerActivity.copyMP3(getApplicationContext(), btFile, 1);
								ContentValues values = new ContentValues();
						        values.put(MediaStore.MediaColumns.DATA, copyfile);
						        values.put(MediaStore.MediaColumns.TITLE, btFile.getName());
						        values.put(MediaStore.MediaColumns.SIZE, btFile.length());
						        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
						        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						        values.put(MediaStore.Audio.Media.IS_ALARM, false);
						        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						        // Chooses the internal or external audio table according to the
						        // storage volume of the copy's path.
						        Uri uri = MediaStore.Audio.Media.getContentUriForPath(copyfile);
						        Uri newUri = getContentResolver().insert(uri, values);
						        
						        // insert may return null. The default then stays as it was and the
						        // toast says the set failed.
						        if (newUri != null)
							        RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);	
						        Toast.makeText(RingdroidActivity.this,
						        	newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
								} else {
								Toast.makeText(RingdroidActivity.this,
										R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							case 1:
								File btnotifFile = new File(mStrFile);
								if (btnotifFile.isFile()
										&& btnotifFile.exists()) {
									// Same steps as the ringtone case, with notification marked
									// and TYPE_NOTIFICATION set as the default.
									String ncopyfile = RingPreviewerActivity.copyMP3(getApplicationContext(), btnotifFile, 2);
									ContentValues nvalues = new ContentValues();
									nvalues.put(MediaStore.MediaColumns.DATA, ncopyfile);
									nvalues.put(MediaStore.MediaColumns.TITLE, btnotifFile.getName());
									nvalues.put(MediaStore.MediaColumns.SIZE, btnotifFile.length());
									nvalues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									nvalues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									nvalues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									nvalues.put(MediaStore.Audio.Media.IS_ALARM, false);
									nvalues.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri nuri = MediaStore.Audio.Media.getContentUriForPath(ncopyfile);
									Uri nnewUri = getContentResolver().insert(nuri, nvalues);

									if (nnewUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_NOTIFICATION,
														nnewUri);
									Toast.makeText(RingdroidActivity.this,
													nnewUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
													R.string.tip_set_notification_failed, 1000).show();
								}
								break;

							case 2:
								File btalamFile = new File(mStrFile);
								if (btalamFile.isFile() && btalamFile.exists()) {
									// Same steps again, with alarm marked and TYPE_ALARM set as
									// the default.
									String acopyfile = RingPreviewerActivity.copyMP3(getApplicationContext(), btalamFile, 4);
									ContentValues avalues = new ContentValues();
									avalues.put(MediaStore.MediaColumns.DATA, acopyfile);
									avalues.put(MediaStore.MediaColumns.TITLE, btalamFile.getName());
									avalues.put(MediaStore.MediaColumns.SIZE, btalamFile.length());
									avalues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									avalues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									avalues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									avalues.put(MediaStore.Audio.Media.IS_ALARM, true);
									avalues.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri auri = MediaStore.Audio.Media.getContentUriForPath(acopyfile);
									Uri anewUri = getContentResolver().insert(auri, avalues);

									if (anewUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
														RingtoneManager.TYPE_ALARM, anewUri);
									Toast.makeText(RingdroidActivity.this,
													anewUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
													R.string.tip_set_alarm_failed, 1000).show();
								}
								break;
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {

						}
					});
			mDialog = builder.create();
			break;
		}
		return mDialog;
	}
	
	/**
	 * mCurItemIndex must index mlist. A row with an empty "_dir" shows the failure toast without
	 * asking for confirmation.
	 */
	private void confirmDelete() {
		String strdir = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strdir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichbutton) {
							try {
								// Reads the path again when Yes is pressed, using mCurItemIndex as
								// it is at that moment.
								String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
								Log.i(TAG, "confirmDelete: "+strDir);
								if (strDir.length() > 0) {
									File file = new File(strDir);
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
									// The row is removed from mlist whether or not the file delete
									// succeeded. getLocalRings then rebuilds the list from the
									// folder.
									mlist.remove(mCurItemIndex);
									mAdapter.notifyDataSetChanged();
									getLocalRings();
									updateView();

									mAdapter.notifyDataSetChanged();
								}
							} catch (Exception ev) {
								ev.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichbutton) {
						}
					}).setCancelable(true).show();
	}
	
	/**
	 * Opens the activity class named by strEdit with a "record" Uri. Any exception, such as no
	 * matching activity, is dropped without notice.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception ev) {

		}
	}

	/**
	 * Rebuilds everything from disk under a lock on mlist. The start row is
	 * miPageIndex*NumPerPage, unless that is past the end, in which case it is the previous page's
	 * start. The end is the smaller of the next page's start and the list size. Example: 10 rows,
	 * 5 per page, page index 2 gives rows 5 to 9, and updateView then moves the index to 1.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// Rings are read from strRingPath + "version/" + the app version + "/".
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList sets the page to 0, so the caller's page is saved here and put back
				// afterwards.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			// Computed after filtering, so the page count matches the rows that remain.
			miPageTotal = caclTotalPages(mlist.size());
			
			mlist1.clear();

			int maxCount = 0;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				maxCount = mlist.size();
			} else {
				maxCount = (miPageIndex + 1) * NumPerPage;
			}
			
			int startIndex = 0;
			if (miPageIndex * NumPerPage >= mlist.size()) {
				startIndex = (miPageIndex - 1) * NumPerPage;
			} else {
				startIndex = miPageIndex * NumPerPage;
			}
			startIndex = startIndex < 0 ? 0 : startIndex;

			for (int i = startIndex; i < maxCount; i++) {
				try {
					String strLocalFile = (String) mlist.get(i).get("_dir");
					
					// The player is reset after each file so setDataSource can be called again; if
					// prepare throws, the catch resets it and the row keeps its old "_artist" value.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					// 设置artist字段的值为时间长度
					mlist.get(i).put("_artist", "Length: "+OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
					previewPlayer.reset();
				}catch(Exception e){
					e.printStackTrace();
					previewPlayer.reset();
				}
				// The row is added to the page even if the duration probe failed.
				mlist1.add(mlist.get(i));
			}
			
		    updateView();
		}
	}

	/**
	 * Does nothing when the index is past the end of mlist. The row's "_dir" path is passed as the
	 * Uri to edit.
	 */
	protected void startRingdroidEditor(int iItemIndex) {
		try {
			if (mlist.size() > iItemIndex) {
				String strRingDir = (String) mlist.get(iItemIndex).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception ev) {

		}
	}

	/**
	 * In search mode, back clears the filter, reloads the list and consumes the key; it does not
	 * leave. Otherwise the default back handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
			} else {
				if (bNewIntent) {
					bNewIntent = false;
					bRet = super.onKeyDown(keyCode, msg);
				} else {
					bRet = super.onKeyDown(keyCode, msg);
				}
			}
		} else
			bRet = super.onKeyDown(keyCode, msg);
		return bRet;
	}

	/**
	 * Asks for confirmation first; only OK finishes the activity.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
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
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, known or not, returns true.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case CMD_SEARCH:
			onSearchRequested();
			break;
		case CMD_RESRESH:
			mFilterTxt = "";
			refreshListView();
			break;
		}
		return true;
	}

	/**
	 * Only ACTION_SEARCH intents are handled. If the query is null, getLocalRings treats
	 * mFilterTxt as no filter.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Stores the query and reloads; getLocalRings applies mFilterTxt through FilterList.
			mFilterTxt = query;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search bar with "Search" already entered and selected, with no extra app data
		// and without global search.
		startSearch("Search", true, null, false);

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}

}
