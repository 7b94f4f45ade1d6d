/*
 * Shows audio files from a versioned ring directory in a paged list and lets the user preview,
 * delete, search and assign them. getLocalRings reloads the full list into mlist, applies the path
 * filter in mFilterTxt, and copies the current page into mlist1, which backs the adapter. Paging
 * state (miPageIndex, miPageTotal, NumPerPage) is shared by every reload, and updateView clamps it
 * and sets the buttons. Any change to the list must go through getLocalRings followed by
 * mAdapter.notifyDataSetChanged so the visible page matches mlist. An options menu starts a search
 * or a refresh, and a dialog inserts a chosen file into MediaStore as the default ringtone,
 * notification or alarm.
 */
package com.quarilio.animal.ring;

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
import com.quarilio.animal.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity{
	private static final String TAG = "RingdroidActivity";
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	/**
	 * Ids for the two options-menu items; CMD_DELETE's value is also matched as a dialog id in
	 * onCreateDialog.
	 */
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;

	/**
	 * Request code passed to startActivityForResult when the editor activity named by strEdit is
	 * launched.
	 */
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final int REQUEST_SEARCH_CODE = 100;
	private TextView mPageInfo;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	
	/**
	 * Path read by the assign dialog; it is checked with isFile and exists before any copy or
	 * insert.
	 */
	private String mStrFile;
	/**
	 * An empty value means no filter, because getLocalRings calls FilterList only when this is
	 * non-empty.
	 */
	private String mFilterTxt="";
	/**
	 * Full list of row maps, keyed by "_dir", "_artist" and the adapter keys; absolute indexes
	 * into it are page * NumPerPage + row position.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * Holds just the visible page and backs the adapter; it holds the same map objects as mlist,
	 * so durations written into mlist show up here.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	/**
	 * Reused only to read durations, reset after each file, and released in onDestroy; it must
	 * exist before the first getLocalRings call.
	 */
	private MediaPlayer previewPlayer;
	private ListView lvRings;
    private ProgressDialog mloadDialog; 
	protected static String strEdit;
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist of the row last tapped or long-pressed; confirmDelete reads it.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Stays false until the first onResume, so that resume skips a second load right after
	 * onCreate has already loaded.
	 */
	private boolean mbResume = false;
	/**
	 * True while a search filter is active; the back key clears it together with the filter.
	 */
	private boolean bSearchState = false;
	
	/**
	 * Single permit, so refreshListView reloads do not overlap.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;
    /**
     * Radio index chosen in the assign dialog: 0 ringtone, 1 notification, 2 alarm; it starts at
     * 0, matching the item checked at first.
     */
    private int miSetType;
	/**
	 * Stays 0 until setNumPage runs; caclTotalPages divides by it, so setNumPage must run before
	 * the first load, as initView does in onCreate.
	 */
	public static int NumPerPage = 0; 
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private ProgressDialog mStreamingProgressDlg;
	private Animation  animation;
	private AdView adView;
	
	/**
	 * Must run after setContentView, since it looks up views. The page buttons only move
	 * miPageIndex and reload; getLocalRings and updateView then bring an out-of-range index back
	 * into range.
	 */
	private void initView(){
		mBtnPrev = (ImageButton)findViewById(R.id.prev);
		mBtnNext = (ImageButton)findViewById(R.id.next);
		mPageInfo = (TextView)findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				miPageIndex -- ;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				miPageIndex++;
				getLocalRings();                    
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Clamps miPageIndex into [0, total-1] while setting button visibility. Example: total 3 and
	 * index 5 hides Next, sets the index to 2 and shows head + "3/3". A total of 0 sets the index
	 * to 0 and shows "0/0".
	 */
	private void updateView(){
		if(miPageIndex <= 0){
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		}else{
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		
		if(miPageIndex < (miPageTotal-1)){
			mBtnNext.setVisibility(View.VISIBLE);
		}else{
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(0, miPageTotal - 1);	
		}
		
		if(miPageTotal <= 0){
		    mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
		}else{
		    StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
		    sb.append((miPageIndex+1)).append("/");
		    sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());	
		}
	}
	
	/**
	 * Matches only exact pixel sizes. A 720x1280 screen has a shorter side of 720 and falls to the
	 * default of 5, and case 1280 is reached only when both sides are at least 1280.
	 */
	private void setNumPage(){
		
		// Items per page depend on the shorter screen side
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
		switch(iMinDisplay){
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
		}
	}
	
	/**
	 * Ceiling division: 11 items at 5 per page gives 11/5 = 2, and the remainder 1 adds a page, so
	 * 3. Zero items give 0 pages.
	 */
	private int caclTotalPages(int iTotal){
		int totals = iTotal/NumPerPage; 
		if((iTotal%NumPerPage)!=0)
			totals+=1; 		
		return totals;
	}
	/**
	 * Non-cancelable failure dialog whose OK button finishes the activity; onCreate shows it when
	 * list setup throws.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
			.setTitle(getResources().getText(R.string.alert_title_failure))
	        .setMessage(message)
	        .setPositiveButton(
	            R.string.btn_ok,
	            new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	finish();
		            }
	            })
	        .setCancelable(false)
	        .show();
	}
	/**
	 * The loading dialog and the player are created first because getLocalRings, called below,
	 * prepares files with previewPlayer.
	 */
	public void onCreate(Bundle icicle) {
		mloadDialog = new ProgressDialog(this);    
		mloadDialog.setIndeterminate(true);  
		mloadDialog.setMessage("Loading...");    
		previewPlayer = new MediaPlayer();
		super.onCreate(icicle);
		setContentView(R.layout.ring_select);
		initView();
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
		
		// Add the ad to the layout
		layout.addView(adView);
		
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		// Both lists must exist before getLocalRings, which clears and fills them.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();			
		try {			
			getLocalRings();
			// Binds each row map's keys in order to the row views, so "_artist" carries the
			// "Length: …" text that getLocalRings writes.
			String[] from = new String[] {"_artist", "_album", "_title", "_id"};
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, from,
					new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,
			            int position, long id) {
			        // Converts the row position to an mlist index. Example: second page (index 1),
			        // 5 per page, row 3 gives 1*5+3 = 8.
			        mCurItemIndex = miPageIndex*NumPerPage + position;
			        
			        //Preview mp3
			        Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
			        intent.putExtra("cur_index", mCurItemIndex);
			        // Sends the whole list rather than the page, so the previewer gets every entry
			        // and the absolute index.
			        intent.putExtra("cur_list", mlist);
			        startActivity(intent);
			    }
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
	                mCurItemIndex = miPageIndex*NumPerPage + position;
	                confirmDelete();
                    return true;
                }
			    
			});
			// Created only when setup succeeds; onResume checks it for null before running it.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			// Returns before the animation below runs, because lvRings may not be set if the
			// failure came earlier.
			showFinalAlert(e.toString());
			return;
		}

        animation = AnimationUtils.loadAnimation(RingdroidActivity.this, R.anim.grow_from_top);
        lvRings.startAnimation(animation);
	}
	/**
	 * Removes in place each entry whose "_dir" does not contain strValue, ignoring case. Example:
	 * "bird" keeps "/r/Birds.mp3". After the removals it resets to page 0 and fills mlist1 with
	 * the first page. getLocalRings passes mlist itself, restores the page index afterwards, and
	 * rebuilds mlist1 again.
	 */
	private void FilterList(List alist,String strValue){
		if((strValue == null)||(strValue.length() < 0)) return;
		String strInfo;
		for(int i = 0;i < alist.size();i++){
			strInfo = (String)(((HashMap)alist.get(i)).get("_dir"));
			if(strInfo.toLowerCase().contains(strValue.toLowerCase()) != true){
				alist.remove(i);
				// Steps back so the element that shifted into slot i after the removal is tested
				// too.
				i--;
			}
		}
		miPageTotal = caclTotalPages(alist.size());
		mlist1.clear();
		miPageIndex = 0;
		// Caps the page end at the list size, so a short list fills mlist1 with fewer than
		// NumPerPage rows.
		int pageCount =(miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;
		
		
		for (int i = miPageIndex * NumPerPage; i < pageCount; i++) {
			mlist1.add((HashMap<String, Object>) alist.get(i));
		}

		updateView();
	}
	/**
	 * Reloads under the semaphore; release sits in finally, so a throw during the load still frees
	 * the permit.
	 */
	private void refreshListView(){
		try{
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl","refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();

		}catch(Exception e){
			e.printStackTrace();;
		}finally{
			semaphore.release();
		}
		
	}
    private LocalRunnable mLocalRunnable;
	@Override
	public void onResume(){
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        if(mbResume == true && mLocalRunnable != null){
        	mLocalRunnable.run();
        	
        	Log.v("zxl","onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        	updateView();
            mAdapter.notifyDataSetChanged();
        }
        else{
            mbResume = true;
        }
	    super.onResume(); 
	}
	
	   /**
	    * Shows the loading dialog and posts the refresh, so the dialog is drawn before the
	    * refresh runs on the UI thread.
	    */
	   class LocalRunnable implements Runnable{

        @Override
        public void run() {
            mloadDialog.show();   
            lvRings.post(new Runnable() {
                public void run() {
                    // Runs later from the UI thread's queue, after the current callback returns,
                    // so the dialog shown above can be drawn first.
                    RingdroidActivity.this.refreshListView();
                    mloadDialog.dismiss();
                }
            });
        }
	     
	 }
	 
	protected SimpleAdapter mAdapter;

	/**
	 * Reloads the list on each text edit; the two callbacks below do nothing.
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
	 * Only id 1 builds a dialog; every other id returns null. OK copies mStrFile with
	 * RingPreviewerActivity.copyMP3 and inserts the copy's path into MediaStore with exactly one
	 * of the ringtone, notification or alarm flags set. If the insert returns a URI, it becomes
	 * the default for that type, and a toast reports success or failure.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingdroidActivity.this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);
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
					    	            ContentValues cv = null;							
									switch (miSetType) {
									case 0: {
									   // Ringtone case: copyMP3 gets 1 here, 2 for notification
									   // and 4 for alarm; the three branches differ only in that
									   // value, the flags and the toast strings.
									   File temp = new File(mStrFile);
									   if(temp.isFile()&&temp.exists()){									    
											 String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),temp,1);
								            cv = new ContentValues();
								            cv.put(android.provider.MediaStore.MediaColumns.DATA, strDest); 
								            cv.put(android.provider.MediaStore.MediaColumns.TITLE, temp.getName());     
								            cv.put(android.provider.MediaStore.MediaColumns.SIZE, temp.length());     
								            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
								            cv.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, true);     
								            cv.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, false);     
								            cv.put(android.provider.MediaStore.Audio.Media.IS_ALARM, false);     
								            cv.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, false);     
								            
								            //插入音频文件并设置为来电铃声   
								            Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);					    
								            Uri newUri = getContentResolver().insert(uri, cv);  
								            // insert returns null when the provider rejects the
								            // row; the default is then left as it was, and the
								            // toast below reports failure.
								            if (newUri != null)
									            RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
								            Toast toast = Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,1000);  
								            toast.show();  
									   }else{
									       Toast toast = Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed,1000);  
									       toast.show();  						    
									   }
									}
										break;
									case 1: {
	                                       File temp = new File(mStrFile);
	                                       if(temp.isFile()&&temp.exists()){           
	                                            String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),temp,2);
	                                            cv = new ContentValues();
	                                            cv.put(android.provider.MediaStore.MediaColumns.DATA, strDest); 
	                                            cv.put(android.provider.MediaStore.MediaColumns.TITLE, temp.getName());     
	                                            cv.put(android.provider.MediaStore.MediaColumns.SIZE, temp.length());     
	                                            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, false);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, true);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_ALARM, false);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, false);     
	                                            
	                                            //插入音频文件并设置为通知铃声   
	                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);                     
	                                            Uri newUri = getContentResolver().insert(uri, cv);  
	                                            if (newUri != null)
		                                            RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
	                                            Toast toast = Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,1000);  
	                                            toast.show();  
	                                       }else{
	                                           Toast toast = Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed,1000);  
	                                           toast.show();                          
	                                       }
									}
										break;
									case 2: {
	                                       File temp = new File(mStrFile);
	                                       if(temp.isFile()&&temp.exists()){           
	                                            String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(),temp,4);
	                                            cv = new ContentValues();
	                                            cv.put(android.provider.MediaStore.MediaColumns.DATA, strDest); 
	                                            cv.put(android.provider.MediaStore.MediaColumns.TITLE, temp.getName());     
	                                            cv.put(android.provider.MediaStore.MediaColumns.SIZE, temp.length());     
	                                            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_RINGTONE, false);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, false);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_ALARM, true);     
	                                            cv.put(android.provider.MediaStore.Audio.Media.IS_MUSIC, false);     
	                                            
	                                            //插入音频文件并设置为闹钟铃声   
	                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);                     
	                                            Uri newUri = getContentResolver().insert(uri, cv);  
	                                            if (newUri != null)
		                                            RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);
	                                            Toast toast = Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,1000);  
	                                            toast.show();  
	                                       }else{
	                                           Toast toast = Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed,1000);  
	                                           toast.show();                          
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
							});
			dialog = builder.create();
			break;
		}
		case CMD_DELETE:			
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Checks the path before asking, then deletes on Yes. The entry is removed from mlist whether
	 * or not the file delete succeeded, and getLocalRings then rebuilds the list and page from the
	 * directory. The outer catch absorbs failures such as an index no longer in mlist.
	 */
	private void confirmDelete() {
	    String pathName = (String) mlist.get(mCurItemIndex).get("_dir");
	    if(pathName.length() <=0){
	        Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
	        return;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(R.string.title_warning).setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    try{
					        // Reads the path again at confirm time, using the current
					        // mCurItemIndex.
					        String pathName = (String) mlist.get(mCurItemIndex).get("_dir");
					        Log.i("RingdroidActivity", "confirmDelete: " + pathName);
					        if(pathName.length() > 0){
					            File file = new File(pathName);
					            try{
					                if(file.isFile()&&file.exists()&&file.delete()){
					                    Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
					                }else{
					                    Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
					                }
					            }catch(Exception e){
					                e.printStackTrace();
					                Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
					            }
					            mlist.remove(mCurItemIndex);
					            mAdapter.notifyDataSetChanged();
					            getLocalRings();
					            updateView();
		                        mAdapter.notifyDataSetChanged();
					        }
					    }catch(Exception e){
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
	 * Opens the strEdit activity with the literal URI "record" for a result; any failure, such as
	 * no class set, is swallowed.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(
					"android.intent.action.EDIT", uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(this, strEdit);
			
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		
		    
		}
	}

	/**
	 * Synchronized on mlist. It rebuilds the list from strRingPath/version/<app version>/, filters
	 * it, recomputes the pages and copies one page into mlist1. If the page start is past the end,
	 * it backs up one page. Example: 10 items, 5 per page, index 2 gives from = 10 >= 10, so 5,
	 * and pageCount = min(15, 10) = 10, so rows 5 through 9; updateView then sets the index to 1.
	 */
	protected void getLocalRings() {
		
		synchronized(mlist){
		    if(mlist.size()>0)mlist.clear();
		    String strVersion = DefUtils.getAppVersion(getApplicationContext());
		    mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator));
		    if (mFilterTxt != null && mFilterTxt.length() > 0) {
		    	// FilterList resets the page index to 0, so it is saved here and put back
		    	// afterwards.
		    	int iPage = miPageIndex;
		    	FilterList(mlist, mFilterTxt);
		    	miPageIndex = iPage;
		    }
		    miPageTotal = caclTotalPages(mlist.size());
		    mlist1.clear();
		    int pageCount =(miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;
		    int from = miPageIndex * NumPerPage >= mlist.size() ? (miPageIndex - 1) * NumPerPage : miPageIndex * NumPerPage;
		    if (from < 0) {
		        from = 0;
		    }
		    
		    for (int i = from; i < pageCount; i++) {
		        try{
		            String strLocalFile = (String) mlist.get(i).get("_dir");
		            // Each visible file is prepared to read its duration in ms; /1000 gives
		            // seconds for FormatDuration.
		            previewPlayer.setDataSource(strLocalFile);
		            previewPlayer.prepare();
		            mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
		            // The player is reset on success and on failure so it can take the next data
		            // source; a file that fails to prepare keeps no length text.
		            previewPlayer.reset();
		        }catch(Exception e){
		            e.printStackTrace();
		            previewPlayer.reset();
		        }
		        mlist1.add(mlist.get(i));
		    }
		    
		    updateView();
		}
	}

	/**
	 * Launches the editor for mlist[iIndex] only when the index is in range; exceptions are
	 * swallowed.
	 */
	protected void startRingdroidEditor(int iIndex) {
		try {
		    if(mlist.size()>iIndex){
		        String path = (String) mlist.get(iIndex).get("_dir");
		        Uri uri = Uri.parse(path);
		        Intent intent = new Intent(
		                "android.intent.action.EDIT", uri);
		        intent.putExtra("was_get_content_intent", mbGetContentIntent);
		        intent.setClassName(this, strEdit);
		        startActivityForResult(intent, REQUEST_CODE_EDIT);
		    }
		} catch (Exception e) {

		}
	}
	/**
	 * While searching, Back clears the filter, reloads and consumes the key instead of leaving.
	 * Otherwise the key goes to super, which may finish the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState == true) { // exit search state
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			} else if (bNewIntent) { //have been search
				bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}	
	 /**
	  * Confirmation dialog whose OK finishes the activity and whose Cancel only closes it.
	  */
	 public void quitSystem()
	    {                                                
	        AlertDialog.Builder bb = new AlertDialog.Builder(this);
	        bb.setTitle(getResources().getString(R.string.title_notice));
	        bb.setMessage(getResources().getString(R.string.txt_quit_body));
	        bb.setIcon(R.drawable.icon);
	        bb.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	        		RingdroidActivity.this.finish();
	            }
	        });
	        bb.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	                
	            }
	        });
	        bb.show();
	    }				
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	} 

	/**
	 * Refresh drops the filter before reloading; the method returns true for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
	    {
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
	/** Handle search query intents */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		startSearch("Search", true, null, false);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}	

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		super.onDestroy();
	}
}
