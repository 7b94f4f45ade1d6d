/*
 * Lists ring audio files found in a folder named after the app version, one screen-sized page at a
 * time, with paging buttons, a search filter on file paths, a banner ad and actions for each row.
 * getLocalRings is the central reload. It refills mlist with every ring, filters it when
 * mFilterTxt is set, and recomputes the page count. It then copies the current page's rows into
 * mlist1, the adapter's backing list, and probes each of those files with the shared MediaPlayer
 * to label its length. Paging, search, the refresh menu, onResume and deletion each change
 * miPageIndex or mFilterTxt, then reload and notify the adapter.
 */
package com.quarilio.racing.ring;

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
import com.quarilio.racing.R;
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
	 * Menu item ids; only CMD_SEARCH and CMD_RESRESH are added to the options menu.
	 */
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;

	private AdView adView;
	
	/**
	 * Rows of the page on screen; this is the list handed to mAdapter, so it is cleared and
	 * refilled in place, never replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	/**
	 * Every ring row that passes the current filter; a list position maps into it as miPageIndex *
	 * NumPerPage + position.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;

	private ListView lvRings;
	protected SimpleAdapter mAdapter;

	/**
	 * Class name used as the explicit target of the edit intents in onRecord and
	 * startRingdroidEditor.
	 */
	protected static String strEdit;
	
	/**
	 * File path that the ring-type dialog copies and registers.
	 */
	private String mStrFile;
	/**
	 * Ring type picked in the dialog: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType;

	/**
	 * Used only to read durations in getLocalRings; it is reset after every file and released in
	 * onDestroy.
	 */
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;
	
	private ProgressDialog mloadDialog;

	private Animation animation;
	
	private String mFilterTxt = "";

	protected boolean mbGetContentIntent = true;
	
	/**
	 * Absolute index into mlist of the row last tapped or long-pressed.
	 */
	protected int mCurItemIndex= 0;
	
	private static final int REQUEST_SEARCH_CODE = 100;
	
	/**
	 * False until the first onResume, so the resume right after onCreate skips a second reload of
	 * the list that onCreate just loaded.
	 */
	private boolean mbResume = false;
	/**
	 * True while a search filter is active; Back then clears the filter instead of leaving.
	 */
	private boolean bSearchState = false;

	/**
	 * Shows the loading dialog and posts the reload, so the dialog is drawn before the reload
	 * runs and is dismissed after it.
	 */
	class LocalRunnable implements Runnable{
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
	private LocalRunnable mLocalRunnable;
	/**
	 * One permit, so refreshListView bodies never overlap.
	 */
	private Semaphore semaphore = new Semaphore(1);

	
	/**
	 * Set when Back has just cleared a search; the next Back clears it and takes the default
	 * handling.
	 */
	private boolean bNewIntent = false;

	/**
	 * Rows per page, set by setNumPage; caclTotalPages divides by it, so it must be set before any
	 * getLocalRings call.
	 */
	public static int NumPerPage = 0;
	/**
	 * Zero-based page index, clamped into range by updateView.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	
	/**
	 * Must run after setContentView, and before getLocalRings in onCreate, because it sets
	 * NumPerPage.
	 */
	private void initView(){
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Prev is visible only while miPageIndex > 0 (see updateView), so this never goes
				// below zero.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next is visible only while miPageIndex < miPageTotal - 1, so this stays within
				// the page count.
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Shows each button only where a page exists in that direction and writes a one-based label;
	 * e.g. 3 pages at index 2 hides Next and shows the head text followed by 3/3.
	 */
	private void updateView(){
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
			// Clamps the index to the last page, or to 0 when there are no pages.
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}
		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
		}
		else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
	/**
	 * Chooses rows per page from the smaller screen dimension in pixels; e.g. 480x800 gives 480
	 * and 6 rows, while an unlisted size such as 720 falls to 5.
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
	 * Ceiling division: 13 items at 5 per page gives 2 full pages plus a remainder, so 3 pages; 0
	 * items gives 0 pages.
	 */
	private int caclTotalPages(int count) {
		int iPages = count / NumPerPage;
		if (count % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	/**
	 * The dialog can't be cancelled, and its OK button finishes the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message).setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The dialog and player are built before the first load, because getLocalRings and
		// LocalRunnable both use them.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		
		super.onCreate(icicle);
		setContentView(R.layout.ring_select);
		initView();
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		try {
			getLocalRings();
			String[] items = new String[] { "_artist", "_album", "_title",
					"_id" };
			// Shows _artist, _album, _title and _id of each row; getLocalRings overwrites _artist
			// with a length label.
			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, items, new int[] { R.id.row_artist,
							R.id.row_album, R.id.row_title, R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					// Example: on page index 1 with 5 rows per page, position 3 maps to mlist
					// index 8.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					
					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The preview screen gets the whole filtered list and an absolute index, not
					// just the visible page.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});

			// Created only when setup succeeds; onResume checks it for null before running it.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}
	
	/**
	 * Removes in place every entry whose _dir lacks strFilter, ignoring case, then resets to page
	 * 0 and fills mlist1 with the first page; getLocalRings calls it with mlist and restores the
	 * page index afterwards.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter != null && strFilter.length() >= 0) {
			String strTitle;
			for (int i = 0; i < list.size(); i++) {
				strTitle = (String) ((HashMap<String, String>) list.get(i)).get("_dir");
				if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
					list.remove(i);
					// Steps back so the element that shifted into slot i after the removal is also
					// tested.
					i--;
				}
			}
			miPageTotal = caclTotalPages(list.size());
			mlist1.clear();
			miPageIndex = 0;
			int iMax;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			for (int j = miPageIndex * NumPerPage; j < iMax; j++) {
				mlist1.add((HashMap<String, Object>) list.get(j));
			}
			updateView();
		}
	}

	/**
	 * Reloads the current page under the semaphore and notifies the adapter; exceptions are only
	 * logged, and the permit is returned in finally.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl","refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
	}

	/**
	 * After the first resume, it runs LocalRunnable on this thread: the loading dialog shows now,
	 * and the reload is posted to the list's queue, so the reload runs after this method returns.
	 */
	@Override  
    public void onResume(){
		Log.v("zxl","onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if(mbResume && mLocalRunnable != null){
			mLocalRunnable.run();
			Log.v("zxl","onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		}else{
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
	 * Reloads the list after an edit; the two callbacks below do nothing.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Builds the ring-type picker for id 1; any other id gets null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog resultDialog = null;
		switch (id) {
		// dialog for choosing the ring type to assign the current file to
		case 1:{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
				// Item 0 is shown checked, but miSetType changes only when the user taps an item,
				// so it keeps its earlier value until then.
				dialog.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {  
			           public void onClick(DialogInterface dialog, int which) {  
			        	   miSetType = which;
			           }  
			       });
				dialog
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Each case copies the file with copyMP3 for that type and inserts a
						// MediaStore row for the copy, flagged for that type only. It makes the
						// row the default only if the insert returned a Uri.
						switch (miSetType) {
						case 0:{
								File k = new File(mStrFile);
								if(k.isFile() && k.exists()) {
									String strPath = RingPreviewerActivity.copyMP3(getApplicationContext(), k, RingtoneManager.TYPE_RINGTONE);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strPath);
									// Title and size come from the source file, while DATA points
									// at the copy.
									values.put(MediaStore.MediaColumns.TITLE, k.getName());
									values.put(MediaStore.MediaColumns.SIZE, k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									
									values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									
				                      // Picks the media table that matches the storage volume of
				                      // the copied path.
				                      Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPath);
									
									  Uri newSoundUri = getContentResolver().insert(newUri, values);
									  if (newSoundUri != null)
										  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
											        RingtoneManager.TYPE_RINGTONE, newSoundUri);
									  Toast.makeText(RingdroidActivity.this, newSoundUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
								}
							}
							break;
						// Same flow as the ringtone case, for the notification sound.
						case 1:{
								File k = new File(mStrFile);
								if(k.isFile() && k.exists()) {
									String strPath = RingPreviewerActivity.copyMP3(getApplicationContext(), k, RingtoneManager.TYPE_NOTIFICATION);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strPath);
									values.put(MediaStore.MediaColumns.TITLE, k.getName());
									values.put(MediaStore.MediaColumns.SIZE, k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									
				                      Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPath);
									
									  Uri newSoundUri = getContentResolver().insert(newUri, values);
									  if (newSoundUri != null)
										  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
											        RingtoneManager.TYPE_NOTIFICATION, newSoundUri);
									  Toast.makeText(RingdroidActivity.this, newSoundUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
								}
							}
							break;
						// Same flow again, for the alarm sound.
						case 2:{
								File k = new File(mStrFile);
								if(k.isFile() && k.exists()) {
									String strPath = RingPreviewerActivity.copyMP3(getApplicationContext(), k, RingtoneManager.TYPE_ALARM);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strPath);
									values.put(MediaStore.MediaColumns.TITLE, k.getName());
									values.put(MediaStore.MediaColumns.SIZE, k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, true);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									
				                      Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPath);
									
									  Uri newSoundUri = getContentResolver().insert(newUri, values);
									  if (newSoundUri != null)
										  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
											        RingtoneManager.TYPE_ALARM, newSoundUri);
									  Toast.makeText(RingdroidActivity.this, newSoundUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
								}
							}
							break;
						default:
							break;
						}
						}
					})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
				resultDialog = dialog.create();
			}
			break;
		default:
			break;
		}
		return resultDialog;
	}
	
	/**
	 * A row with an empty _dir gets a failure toast and no confirmation dialog.
	 */
	private void confirmDelete() { 
		if(((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.msg_del);
			dialog.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				            try {
				                // Reads the entry again at click time, using the index stored by
				                // the long press.
				                String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
				                Log.i(TAG, "confirmDelete: " + strDir);
				                if(strDir.length() > 0){
				                	File k = new File(strDir);
				                	try {
										if(k.isFile() && k.exists() && k.delete()) {
											Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();								
											
										} else {
											Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();											
										}
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();											
									}
				                	
				                	mlist.remove(mCurItemIndex);
									mAdapter.notifyDataSetChanged();
									
									// Rebuilds mlist and the page from the folder; if the page is
									// now empty, getLocalRings shows the previous page's rows and
									// updateView pulls the index back.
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
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(true).show();				
		}
		
	}

	/**
	 * Opens the editor class with a "record" Uri; any failure to start it is ignored.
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
	 * Locks on mlist while clearing, reloading and slicing it. The folder is DefUtils.strRingPath
	 * plus "version", the app version and a separator.
	 */
	protected void getLocalRings() {
        synchronized(mlist) {
            if (mlist.size() > 0) {
                mlist.clear();
            }
    		String strVersion = DefUtils.getAppVersion(getApplicationContext());
    		mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator));
    		if (mFilterTxt != null && mFilterTxt.length() > 0) {
    			// FilterList resets the page to 0, so the caller's page is saved and restored
    			// around it.
    			int iPage = miPageIndex;
    			FilterList(mlist, mFilterTxt);
    			miPageIndex = iPage;
    		}

            miPageTotal = caclTotalPages(mlist.size());
            mlist1.clear();
            int iMax;
            // Example: page index 1, 5 per page and 7 items gives 10 > 7, so iMax is 7 and the
            // page holds rows 5 and 6.
            if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
                iMax = mlist.size();
            } else {
                iMax = (miPageIndex + 1) * NumPerPage;
            }
            int iMin;
            // Example: 10 items, 5 per page, index 2 (after a deletion) gives 10 >= 10, so iMin is
            // 5 and rows 5–9 are shown until updateView sets the index to 1.
            if (miPageIndex * NumPerPage >= mlist.size()) {
                iMin = (miPageIndex - 1) * NumPerPage;
            }
            else
                iMin = miPageIndex * NumPerPage;
            if (iMin < 0)
                iMin = 0;
            for (int j = iMin; j < iMax; j++){
            	try {
            		String strLocalFile = (String) mlist.get(j).get("_dir");
            		// The duration is in milliseconds and is divided by 1000 for FormatDuration.
            		// reset runs on both paths so the next setDataSource call works; a file that
            		// fails keeps its old _artist but is still listed.
            		previewPlayer.setDataSource(strLocalFile);
            		previewPlayer.prepare();
					mlist.get(j).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));
					previewPlayer.reset();
				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}
                mlist1.add(mlist.get(j));
            }
            updateView();
        }
	}
	
	/**
	 * Opens the editor on the file path of row iIndexParam; an index past the end does nothing,
	 * and start failures are ignored.
	 */
	protected void startRingdroidEditor(int iIndexParam) {
		try {
			if(mlist.size() > iIndexParam){
				String strRingDir = (String) mlist.get(iIndexParam).get("_dir");
				
				Uri uri = Uri.parse(strRingDir);
		        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		        intent.putExtra("was_get_content_intent", mbGetContentIntent);
		        
		        intent.setClassName(RingdroidActivity.this, strEdit);
		        startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}
	
	protected static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Back during a search clears the filter, reloads the list and consumes the key; otherwise
	 * Back gets the default handling.
	 */
	public boolean onKeyDown(int nKeyCode, KeyEvent msg) {
		if (nKeyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			} else if(bNewIntent){
				bNewIntent = false;
				return super.onKeyDown(nKeyCode, msg);
			}
		}
		return super.onKeyDown(nKeyCode, msg);
	}
	
	/**
	 * Asks for confirmation, then finishes the activity on OK.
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

		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box)
			.setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh)
			.setIcon(R.drawable.ic_menu_refresh);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search opens the search UI; Refresh clears the filter and reloads the current page.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case CMD_SEARCH:{
			onSearchRequested();
		}
			break;

		case CMD_RESRESH:{
				mFilterTxt = "";
				refreshListView();
			}
			break;
			
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Stores the search query and reloads the list, which getLocalRings filters by it.
	 */
	private void handleIntent(Intent intent) {
		// Resets to the first page so filtered results start at page one; bSearchState makes Back
		// clear the filter.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}
	
	@Override public boolean onSearchRequested() {
		// Opens search with "Search" prefilled and selected, no app data, and local search only.
		startSearch("Search", true, null, false);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
}
