/*
 * Lists ring audio files from a versioned ring folder, a page at a time, and lets the user
 * preview, delete, search and assign them. getLocalRings is the central step: it reloads every
 * file into mlist, optionally filters it by mFilterTxt, computes the page count and copies the
 * current page into mlist1, which backs the list adapter. Each page row gets its playing length
 * from a shared MediaPlayer. The paging buttons, search intents, the refresh menu, long-press
 * delete and later resumes all change miPageIndex or mFilterTxt and then call getLocalRings,
 * updateView and notifyDataSetChanged in that order. A separate dialog copies mStrFile and
 * registers it in MediaStore as the default ringtone, notification or alarm sound.
 */
package com.quarilio.Tattoo.ring;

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
import com.quarilio.Tattoo.R;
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
	 * Passed to setClassName by onRecord and startRingdroidEditor, so it must hold the class name
	 * of the editor activity before either runs.
	 */
	protected static String strEdit;
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
    /**
     * Menu item id for refresh, used by onCreateOptionsMenu and onOptionsItemSelected together
     * with CMD_SEARCH.
     */
    private static final int CMD_RESRESH = 6;
    public static final int CMD_SEARCH = 5;
	
	
	/**
	 * An empty or null value means no filter, because getLocalRings only calls FilterList when the
	 * length is above zero.
	 */
	private String mFilterTxt ="";
	/**
	 * Sent to the editor as the "was_get_content_intent" extra.
	 */
	protected boolean mbGetContentIntent=true;
	/**
	 * Absolute index into mlist, not a position within the visible page.
	 */
	protected int mCurItemIndex=0;
	/**
	 * Stays false until the first onResume, so the load already done in onCreate is not repeated
	 * right away.
	 */
	private boolean mbResume=false;
	private boolean bSearchState = false;
	/**
	 * A single permit, so refreshListView calls run one at a time.
	 */
	private Semaphore semaphore=new Semaphore(1);
	/**
	 * Set when Back leaves search mode, and checked on the next Back press in onKeyDown.
	 */
	private boolean bNewIntent = false;
	/**
	 * Zero-based page shown; updateView clamps it into the valid range.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ImageButton mBtnPrev, mBtnNext;
	private TextView mPageInfo;
	/**
	 * Static and set by setNumPage; caclTotalPages divides by it, so it must be set before any
	 * load.
	 */
	public static int NumPerPage=0;
	private Animation animation;
	
	private ProgressDialog mStreamingProgressDlg;
	
	/**
	 * Must run after setContentView because it looks up views. It also sets NumPerPage before
	 * onCreate's first load. Each arrow moves the page by one and reloads.
	 */
	private void initView(){
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mPageInfo = (TextView)findViewById(R.id.page_info);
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
	 * Hides the arrows at either end and clamps miPageIndex into 0..miPageTotal-1. When there are
	 * no pages, the index stays at 0, and the text then shows 0/0.
	 */
	private void updateView(){
		if(miPageIndex <= 0){  
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		}else{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if(miPageIndex < miPageTotal-1){
			mBtnNext.setVisibility(View.VISIBLE);
		}else{
			mBtnNext.setVisibility(View.GONE);
			// This clamp runs after the prev check, and keeps the index at 0 when miPageTotal is 0.
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}
		if(miPageTotal <= 0){
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		}else{
			// For index 1 of 5 pages this appends "2/5" after the heading string.
			StringBuilder mSpannedMsg = new StringBuilder(getResources().getString(R.string.page_info_head));
			mSpannedMsg.append(miPageIndex+1).append("/");
			mSpannedMsg.append(miPageTotal);
			mPageInfo.setText(mSpannedMsg.toString());
		}
	}
	/**
	 * Chooses rows per page from the shorter screen side in pixels, by exact match only. 1280 or
	 * 480 give 6, 320 gives 5, 240 gives 4, and anything else gives 5; for example, 720x1280 has a
	 * shorter side of 720, which falls to the default of 5.
	 */
	private void setNumPage(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
		int HeightPx=Math.min(dm.widthPixels, dm.heightPixels);
		switch(HeightPx){		
		case 1280:
			NumPerPage = 6;
			break;
		case 480: 
			NumPerPage = 6;
			break;
		case 320:
			NumPerPage = 5;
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
	 * Ceiling division: with 11 items and 5 per page, 11/5 is 2 with a remainder, so there are 3
	 * pages. Zero items give 0 pages.
	 */
	private int caclTotalPages(int iNum){
		int iPages = iNum/NumPerPage;
		if(iNum%NumPerPage != 0)
			iPages++;
		return iPages;
	}
	 
	/**
	 * The dialog cannot be cancelled, so pressing OK is the only way out, and that finishes the
	 * activity.
	 */
	private void showFinalAlert(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(getResources().getText(R.string.alert_title_failure))
            .setMessage(message);
            
        builder.setPositiveButton(R.string.btn_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	RingdroidActivity.this.finish();
                }
            });
        builder.setCancelable(false);
        builder.show();
	} 
	/**
	 * Holds every ring after filtering. The row maps are shared with mlist1 and are sent whole to
	 * the previewer.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * The adapter's backing list, so it is cleared and refilled in place rather than replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	protected SimpleAdapter mAdapter;
	private ListView lvRings;
	private ProgressDialog mloadDialog;
	private LocalRunnable mLocalRunnable;
	/**
	 * Reused only to read durations. It is reset after each file and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * Path of the file that the ring-type dialog copies and registers.
	 */
	private String mStrFile;
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final int REQUEST_SEARCH_CODE = 100;
	private AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Shown by LocalRunnable while a reload runs.
		mloadDialog = new ProgressDialog(this); 
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		// Created before the first getLocalRings, which needs it to read lengths.
		previewPlayer=new MediaPlayer();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		// Runs before getLocalRings so that NumPerPage and the page views exist for the paging
		// math.
		initView();
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		
		// Both lists must exist before getLocalRings locks on mlist and fills mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 =  new ArrayList<HashMap<String, Object>>(); 
		// If anything in this block throws, an alert reports it and onCreate returns.
		try {
			// Fills mlist1 with the first page before the adapter wraps it.
			getLocalRings();
			String[] from= {"_artist", "_album", "_title", "_id"};
			// Binds each map key to a row view in order; "_id" goes to the icon view row_icon.
			mAdapter = new SimpleAdapter(this,mlist1,R.layout.ring_select_row, from, new int[] { R.id.row_artist, R.id.row_album,R.id.row_title,R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {
					// Turns the position on the page into an absolute index; on page index 2 with
					// 5 per page, position 3 gives 13.
					mCurItemIndex = miPageIndex*NumPerPage + position;
					
					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class); 
					intent.putExtra("cur_index", mCurItemIndex);
					// Sends the whole list, not just the page, so the previewer can move across
					// every ring from cur_index.
					intent.putExtra("cur_list", mlist);
				    startActivity(intent);
				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurItemIndex = miPageIndex*NumPerPage + position;
					// Returning true consumes the long press, so no normal click follows it.
					confirmDelete();
					return true;
				}
			});
			// Used only by onResume on later resumes.
			mLocalRunnable = new LocalRunnable();

		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}
		
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}
	/**
	 * Removes, in place, every entry whose "_dir" path does not contain the filter, ignoring case.
	 * The i-- re-checks the slot that the next entry shifts into after a removal. For example,
	 * "rock" keeps "/r/Rock1.mp3". It then resets to page 0 and fills mlist1 with that page.
	 * getLocalRings restores its own page index and rebuilds mlist1 afterwards.
	 */
	private void FilterList(List<HashMap<String, Object>> nList, String strFilter){    
        if (strFilter != null && strFilter.length() >= 0){  
            for (int i=0; i<nList.size(); i++){  
            	HashMap<String, Object> it = nList.get(i);
            	String strTitle = (String)it.get("_dir");
                if (!strTitle.toLowerCase() .contains(strFilter.toLowerCase())){
                	nList.remove(i);
                	i--;
                }
            }
            miPageTotal = caclTotalPages(nList.size());
            mlist1.clear();
            miPageIndex=0;
            
            int iTop,iBottom;
            if((miPageIndex+1)*NumPerPage > mlist.size())
            	iTop = mlist.size();
            else
            	iTop = (miPageIndex+1)*NumPerPage;
            iBottom = miPageIndex*NumPerPage;
            for(int i=iBottom;i < iTop;i++){
            	mlist1.add(nList.get(i));
            }
            updateView();
        }
    }  
	
	/**
	 * The permit is released in finally. Any error, an interrupt included, is printed and
	 * swallowed, so the list may simply stay as it was.
	 */
	private void refreshListView(){
		try {
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception e1) {
			e1.printStackTrace();
		}finally{
			semaphore.release();
		}
	}
	
    /**
     * The first call, right after onCreate, only arms mbResume. Every later call reloads through
     * mLocalRunnable and redraws the paging controls.
     */
    @Override 
	public void onResume() { 
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if(mbResume && mLocalRunnable != null){
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		}
		else
			mbResume=true;
		super.onResume();
    } 

    /**
     * Reloads the list after a text edit; the two callbacks below do nothing.
     */
    public void afterTextChanged(Editable s) {
    	refreshListView();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/**
	 * onResume calls run directly, so it runs on the UI thread and needs lvRings to be set.
	 */
	class LocalRunnable implements Runnable{
		public void run() {
	    	// The refresh is posted, so the dialog is drawn before it runs and is dismissed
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
	
	/**
	 * Index chosen in the single-choice list: 0 ringtone, 1 notification, 2 alarm. It starts at 0
	 * to match the default checked item and is not reset between showings.
	 */
	private int miSetType;
	@Override 
	protected AlertDialog onCreateDialog(int id) { 
		switch (id) { 
		case 1: 
			return new AlertDialog.Builder(RingdroidActivity.this) 
            .setIcon(android.R.drawable.ic_dialog_alert) 
            .setTitle(R.string.ring_picker_title) 
            .setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
            	
                // Records the choice without closing the dialog; the OK button acts on it.
                public void onClick(DialogInterface dialog, int whichButton) { 
                    miSetType=whichButton;
                }
            }
            ) 
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { 
                	// Each case copies the file with its own flag (1, 2 or 4) and inserts a
                	// MediaStore row with only its matching IS_ flag true. It sets the default
                	// sound of that type only when the insert returns a row, and shows a toast for
                	// success or failure.
                	switch(miSetType){
            	case 0:
            	{
            		// A missing path or a directory skips the copy and reports failure.
            		File pfile = new File(mStrFile);
            		if(pfile.isFile() && pfile.exists()){
            			String tpath = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), pfile, 1);
            			ContentValues values = new ContentValues();
            			values.put(MediaStore.MediaColumns.DATA, tpath);
            			values.put(MediaStore.MediaColumns.TITLE, pfile.getName());
            			values.put(MediaStore.MediaColumns.SIZE, pfile.length());
            			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            			values.put(MediaStore.Audio.Media.IS_ALARM, false);
            			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                		// Picks the internal or external audio content URI that matches where the
                		// copied file lives.
                		Uri uri = MediaStore.Audio.Media.getContentUriForPath(tpath);
                		Uri newUri = getContentResolver().insert(uri, values);
                		if (newUri != null)
	                		RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
        				Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
            		}else
            			Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
            	} 
            	break;
            	case 1:
            	{
            			File pfile = new File(mStrFile);
                		if(pfile.isFile() && pfile.exists()){
                			String tpath = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), pfile, 2);
                			ContentValues values = new ContentValues();
                			values.put(MediaStore.MediaColumns.DATA, tpath);
                			values.put(MediaStore.MediaColumns.TITLE, pfile.getName());
                			values.put(MediaStore.MediaColumns.SIZE, pfile.length());
                			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                			values.put(MediaStore.Audio.Media.IS_ALARM, false);
                			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                			Uri uri = MediaStore.Audio.Media.getContentUriForPath(tpath);
                    		Uri newUri = getContentResolver().insert(uri, values);
                    		if (newUri != null)
	                    		RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
            				Toast.makeText(RingdroidActivity.this,newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
                		}else
                			Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
                } 
                break;
            	case 2:
            	{
                    	File pfile = new File(mStrFile);
                		if(pfile.isFile() && pfile.exists()){
                			String tpath = RingPreviewerActivity.copyMP3(RingdroidActivity.this.getApplicationContext(), pfile, 4);
                			ContentValues values = new ContentValues();
                			values.put(MediaStore.MediaColumns.DATA, tpath);
                			values.put(MediaStore.MediaColumns.TITLE, pfile.getName());
                			values.put(MediaStore.MediaColumns.SIZE, pfile.length());
                			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                			values.put(MediaStore.Audio.Media.IS_ALARM, true);
                			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                			Uri uri = MediaStore.Audio.Media.getContentUriForPath(tpath);
                    		Uri newUri = getContentResolver().insert(uri, values);
                    		if (newUri != null)
	                    		RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);
            				
                			Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
                			
                		}else
                			Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                } 
                break;
            }
                
                }}) 
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }}) 
            .create();
		} 
		return null; 

	} 
	
	/**
	 * Works on mlist[mCurItemIndex] as set by the long press. An empty "_dir" shows a failure
	 * toast with no dialog.
	 */
	private void confirmDelete(){
		if(((String)mlist.get(mCurItemIndex).get("_dir")).length()>0){
			AlertDialog.Builder alertbox = new AlertDialog.Builder(RingdroidActivity.this); 
			alertbox.setTitle(R.string.title_warning); 
			alertbox.setMessage(R.string.msg_del); 
			alertbox.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 	
					try{
						String sr=(String)RingdroidActivity.this.mlist.get(mCurItemIndex).get("_dir");
						Log.i(TAG, "confirmDelete: "+sr);
						if(sr.length()>0){
							File file = new File(sr);
							try{
								// delete runs only after the file is confirmed to be a regular
								// file, and its result decides which toast is shown.
								if(file.isFile() && file.exists() && file.delete()){
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
								}else{
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}catch(Exception e){
								e.printStackTrace();
								Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// The entry is dropped even if the file was not deleted. getLocalRings
							// then rebuilds mlist from disk anyway.
							mlist.remove(mCurItemIndex);
							mAdapter.notifyDataSetChanged();
							// When the only row on the last page is deleted, say 11 items become
							// 10 on page index 2, iBottom falls back to 5. updateView then clamps
							// the index to page 1, showing items 5 to 9.
							getLocalRings();
					        updateView();	
					        mAdapter.notifyDataSetChanged();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				} 
			}); 
			alertbox.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
				} 
			});
			alertbox.setCancelable(true);
			alertbox.show();
		}else{
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}
		
	}
	/**
	 * Opens the editor activity named by strEdit on the "record" URI and waits for a result under
	 * REQUEST_CODE_EDIT. Any failure is ignored.
	 */
	private void onRecord(){
		try {
			
			Uri uri = Uri.parse("record");

			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(RingdroidActivity.this, RingdroidActivity.strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Locks on mlist so a reload is not interleaved with another. Files come from
	 * DefUtils.strRingPath plus "version/<app version>/". The page index is kept across filtering,
	 * and the bounds cover one page: with 12 items, 5 per page and page index 2, iTop is 12 and
	 * iBottom is 10, giving two rows. It ends with updateView so the index and arrows match the
	 * new total.
	 */
	protected void getLocalRings(){
		
		synchronized(mlist) {
			
		
			if(mlist.size()>0)
				mlist.clear();
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// The list is rebuilt from scratch on each call, so edits to row maps from earlier
			// loads are lost.
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			int iTop,iBottom;
			if((miPageIndex+1)*NumPerPage > mlist.size())
				iTop = mlist.size();
			else
				iTop = (miPageIndex+1)*NumPerPage;
			// past the end (e.g. after a delete) fall back to the previous page
			if(miPageIndex*NumPerPage >= mlist.size())
				iBottom = (miPageIndex-1)*NumPerPage;
			else
				iBottom = miPageIndex*NumPerPage;
			if(iBottom<0)
				iBottom=0;
			HashMap<String, Object> it = null;
			for(int i=iBottom; i<iTop; i++){
				try{
					it = mlist.get(i);
					String strLocalFile = (String)it.get("_dir");
					// getDuration is in milliseconds and is divided by 1000 to get seconds for
					// FormatDuration. A reset after each file, even on failure, lets the next
					// setDataSource be accepted.
					previewPlayer.setDataSource(strLocalFile);
		    		previewPlayer.prepare();
		    		it.put("_artist", "Length: "+OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
		    		previewPlayer.reset();
				}catch(Exception e){
					e.printStackTrace();
					previewPlayer.reset();
				}
				// The row is added even if its length could not be read.
				mlist1.add(it);
			}
			updateView();
		}
				
	}
	
	/**
	 * Does nothing if index is past the end of mlist. The row's "_dir" path is parsed as the edit
	 * URI, and failures are ignored.
	 */
	protected void startRingdroidEditor(int index) {
		try {
			
			if(mlist.size()>index){
				String t = (String)mlist.get(index).get("_dir");
				Uri uri = Uri.parse(t);
				
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, RingdroidActivity.strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
	        }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks for confirmation; OK finishes the activity and Cancel just closes the dialog.
	 */
	public void quitSystem() {    
	    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice))
	    .setMessage(getResources().getString(R.string.txt_quit_body))
	    .setIcon(R.drawable.icon)
	    .setPositiveButton(getResources().getString(R.string.btn_ok),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {    
	                	 RingdroidActivity.this.finish();    
	                }    
	            }    
	    )    
	    .setNegativeButton(getResources().getString(R.string.btn_cancel),    
	            new DialogInterface.OnClickListener() {    
	                public void onClick(DialogInterface dialog, int whichButton) {    
	                	
	                }    
	            }    
	    ).show();
	} 
	/**
	 * Adds search and refresh items; returning true lets the menu show.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
       
        menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

        return true;
    }
	/**
	 * Refresh clears the filter before reloading, so it always shows the full list. The method
	 * returns true for every item.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
     * While a search filter is active, Back clears it and reloads instead of leaving, and consumes
     * the key. Other presses go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result = true;
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		
	    	if(bSearchState){
	    		bNewIntent = true;
	    		bSearchState = false;
	    		mFilterTxt = "";
	    		refreshListView();
	    		return result;
	    	}
	    	if(bNewIntent){
	    		bNewIntent = false;
		    		return super.onKeyDown(keyCode, event);
	    	}
    	}
    	result = super.onKeyDown(keyCode, event);
	    return result;
    }
    
    /**
     * Only ACTION_SEARCH is handled. The page is reset to 0 so the results start at their first
     * page.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The filter text is stored and the list reloaded; getLocalRings applies it through FilterList.
            mFilterTxt = query;
            bSearchState = true;
            miPageIndex = 0;
            refreshListView();
        }
    }
    @Override
    public boolean onSearchRequested() {
       // Opens the search UI prefilled with "Search", with that text selected, no extra app data
       // and no global search.
       startSearch("Search", true, null, false);
       return true;
    }
    
    @Override
    protected void onDestroy(){
    	// Frees the player used to read ring lengths.
    	previewPlayer.release();
    	super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	// Search intents sent to the running activity arrive here and are routed to handleIntent.
    	super.onNewIntent(intent); 
    	handleIntent(intent);
    }
   
}
