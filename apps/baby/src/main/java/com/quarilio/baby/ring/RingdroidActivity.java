/*
 * Lists the ring files stored under a version-specific folder, shows them one page at a time in a
 * list, and lets the user search, preview, delete or set one as ringtone, notification or alarm
 * sound. Every reload goes through getLocalRings, which rebuilds the full list mlist from disk,
 * applies the search text, copies the current page into mlist1 (the adapter's list) and then calls
 * updateView to clamp the page index and refresh the prev/next buttons. The page size NumPerPage
 * comes from the screen size and must be set before any paging arithmetic runs. Tapping a row
 * opens the previewer with the whole list, and long-pressing a row offers to delete its file.
 * Search text arrives through new intents and is cleared by the back key or the refresh menu item.
 */
package com.quarilio.baby.ring;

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
import com.quarilio.baby.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {   
    /**
     * Request code for the editor activity that onRecord and startRingdroidEditor start for a
     * result.
     */
    protected static final int REQUEST_CODE_EDIT = 1;
	private static final String TAG = "RingdroidActivity";
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
    private static final int REQUEST_SEARCH_CODE=100;
	/**
	 * Rows per page, shared by every instance; it stays 0 until setNumPage runs, so caclTotalPages
	 * must not be called before that.
	 */
	public static int NumPerPage=0;
    /**
     * Class name of the editor activity that onRecord and startRingdroidEditor start.
     */
    protected static String strEdit;
	private ProgressDialog mloadDialog;
	private LocalRunnable mLocalRunnable;
	protected SimpleAdapter mAdapter;
	/**
	 * Full list of ring entries, each a map holding "_dir" (file path) plus the display columns;
	 * list positions match absolute item indexes.
	 */
	protected ArrayList<HashMap<String,Object>> mlist;
	/**
	 * Rows of the current page only; the adapter holds this exact object, so it is cleared and
	 * refilled in place, never replaced.
	 */
	protected ArrayList<HashMap<String,Object>> mlist1;	
	private ListView lvRings;
	/**
	 * Current search text; an empty string means no filtering.
	 */
	private String mFilterTxt="";
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist (page start plus row position), not the row position on screen.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * False until the first onResume, so the reload done in onCreate is not repeated straight
	 * away.
	 */
	private boolean mbResume = false;
	private boolean bSearchState=false;
	/**
	 * One permit, so only one refreshListView can reload the lists at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * Index of the choice picked in the ring-type dialog: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType;
	/**
	 * Path of the file that the ring-type dialog copies and registers.
	 */
	private String mStrFile;
	private boolean bNewIntent=false;
	/**
	 * One player reused to read each file's duration and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	private ProgressDialog mStreamingProgressDlg;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	/**
	 * Zero-based page number, kept in range by updateView.
	 */
	private int miPageIndex=0;
	private int miPageTotal=0;
	private TextView mPageInfo;
	
    private void initView()
    {
    	
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo= (TextView) findViewById(R.id.page_info);
		
		// The page size must be known before the first getLocalRings call divides by it.
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The index may go below 0 here; updateView, run after the reload, pulls it back
				// to 0.
				miPageIndex--;
				getLocalRings();
				updateView();				

				mAdapter.notifyDataSetChanged();	
			}			
		});
		mBtnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Past the last page, getLocalRings shows the previous page's rows and updateView
				// then clamps the index back.
				miPageIndex++;	
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();	
			}			
		});
    }   
	
    /**
     * Clamps miPageIndex into 0..miPageTotal-1 and shows the prev/next buttons only where a
     * neighbouring page exists. The prev/next handlers change the index before calling this, so
     * the clamp here is what stops them leaving the range. With zero pages the index ends at 0
     * and the label reads 0/0.
     */
    private void updateView()
    {
    	if(miPageIndex<=0)
    	{
    		mBtnPrev.setVisibility(View.GONE);
    		miPageIndex=0;
    	}
		else
			mBtnPrev.setVisibility(View.VISIBLE);
		if(miPageIndex<miPageTotal-1)
			mBtnNext.setVisibility(View.VISIBLE);
		else
		{
			mBtnNext.setVisibility(View.GONE);
			miPageIndex=Math.max(miPageTotal-1,0);
		}
		if(miPageTotal<=0)
			mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0"+"/"+"0");
		else
		{
			StringBuilder sb=new StringBuilder(getResources().getString(R.string.page_info_head));   		
			sb.append(miPageIndex+1).append("/");
			sb.append(miPageTotal);		
			mPageInfo.setText(sb.toString());
		}
    }
    
    private void setNumPage()
    {
    	 // Uses the shorter side in pixels, so the page size is the same in portrait and
    	 // landscape.
    	 DisplayMetrics  dm = new DisplayMetrics();   
         getWindowManager().getDefaultDisplay().getMetrics(dm);   
         int  iMinDisplay=Math.min(dm.widthPixels, dm.heightPixels);
		// Only exact matches change the size; any other shorter side falls to the default of 5
		// rows.
		switch(iMinDisplay)
		{
		case 240:
			NumPerPage=4;
			break;
		case 320:
			NumPerPage=5;
			break;
		case 480:
			NumPerPage=6;
			break;
		case 1280:
			NumPerPage=6;
			break;
		default:
			NumPerPage=5;
		}
    }
    
    /**
     * Rounds up, so a partly filled last page counts: 12 items at 5 per page gives 2 full pages
     * plus 1, so 3 pages, and 0 items gives 0 pages.
     */
    private int caclTotalPages(int iTotal)
    {
    	int iPages=0;
    	
    	iPages=iTotal/NumPerPage;
    	if((iTotal%NumPerPage)!=0)
    		iPages++;
    	return iPages;
    }
    
    /**
     * Used for a fatal error during setup; the only button closes the activity, and the dialog
     * cannot be cancelled any other way.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(this)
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
        
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        // The loading dialog and the player are created first because getLocalRings, called below,
        // uses the player.
        mloadDialog = new ProgressDialog(RingdroidActivity.this);            
        mloadDialog.setIndeterminate(true);
        mloadDialog.setMessage("Loading...");            
        previewPlayer = new MediaPlayer();
        
        super.onCreate(savedInstanceState);               
        setContentView(R.layout.ring_select);    
        
        // Buttons and page size must exist before getLocalRings, which ends by calling updateView
        // on those buttons.
        initView();
        adView = new AdView(this,
                AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        
        // Both lists must exist before the first load, which locks on mlist and fills mlist1.
        mlist = new ArrayList<HashMap<String,Object>>();
        mlist1 = new ArrayList<HashMap<String,Object>>();
        try {
            getLocalRings();
            // We need to specify the row layout (HashMap), the columns to 
            // display, the data to retrieve for the columns and the view 
            // IDs for the columns.           
            String[] dataColumns = { "_artist", "_album", "_title", "_id"};
            // Binds each map in mlist1 to a row, showing its "_artist", "_album", "_title" and
            // "_id" values in the matching row views.
            mAdapter = new SimpleAdapter(
            		this, 
            		mlist1,
                    R.layout.ring_select_row, 
                    dataColumns,
                    new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon} );
            lvRings =getListView();           

            lvRings.setAdapter(mAdapter);                
            lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent,
                        View view, int position, long id) {
                    // Turns the row position into an absolute index: with 5 rows per page, row 2
                    // on page 1 is item 7.
                    mCurItemIndex=(miPageIndex*NumPerPage+position);
	                Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
	                intent.putExtra("cur_index", mCurItemIndex);
	                // The previewer gets the full list, not just the page, so the absolute index
	                // points into it.
	                intent.putExtra("cur_list", mlist);
					startActivity(intent);  
                }
            }); 

            lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {	           	
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {                	
                	mCurItemIndex=(miPageIndex*NumPerPage+position);
                	confirmDelete();
                	return true;
                }
            });
            mLocalRunnable=new LocalRunnable();
        } catch (Exception e) {
        	// Any failure in loading or list setup ends here, and the alert closes the activity
        	// once confirmed.
        	showFinalAlert(e.toString());
        	return;
        }
        // Runs only when setup succeeded, since the failure path returns first.
        animation=AnimationUtils.loadAnimation(this, com.quarilio.baby.R.anim.grow_from_top);
        lvRings.startAnimation(animation);
    }
    
	/**
	 * Only ever called from getLocalRings with mlist, so list and mlist are the same object here.
	 */
	private void FilterList(List list,String strFilter)
	{
		if(strFilter==null||strFilter.length()<0)
			return;
		
		String strTitle;
		// 遍历List
		for(int i=0;i<list.size();i++){
			// Matches against the file path in "_dir", ignoring case, so a folder name can also
			// match.
			strTitle=(String)((HashMap)list.get(i)).get("_dir");
			if(!strTitle.toLowerCase().contains(strFilter.toLowerCase())){
				// 删除List中的元素
				list.remove(i);
				// Steps back after a removal so the element that shifted into slot i is checked
				// too.
				i--;
			}	
		}
   		// Resets to the first page and fills mlist1 with it; getLocalRings then restores its saved
   		// page index and rebuilds mlist1 itself.
   		miPageTotal = caclTotalPages(list.size());

		mlist1.clear();	
		miPageIndex=0;  
		
		int iMax;
		if((miPageIndex+1)* NumPerPage>mlist.size())
    		iMax=mlist.size();
    	else
    		iMax=(miPageIndex+1)* NumPerPage;

		for(int i=miPageIndex*NumPerPage;i<iMax;i++)
		{
			mlist1.add((HashMap<String,Object>)list.get(i));
		}   
   		updateView();		
	}
	
	/**
	 * Reloads the lists and redraws the rows; the semaphore keeps two reloads from running at
	 * once, and finally releases it even when the load throws.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
	        Log.v("zxl","refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");                
			mAdapter.notifyDataSetChanged();		
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			semaphore.release();
		}
	}
		
    public void onResume()
    {
    	Log.v("zxl","onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	// Later resumes reload from disk, so files deleted or changed while the previewer was open
    	// show up here.
    	if(mbResume && mLocalRunnable != null)
    	{
    		mLocalRunnable.run();        
	        Log.v("zxl","onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	        updateView();		
	        mAdapter.notifyDataSetChanged();
    	}
        else
        {
        	mbResume=true;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Frees the player used for reading durations.
        previewPlayer.release();
        super.onDestroy();
    }

	/**
	 * Reloads the list when the text changes.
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
     * Builds the ring-type dialog for id 1 and returns null for every other id.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        switch (id) {
        case 1:
            builder = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.ring_picker_title);
            
            // Item 0 starts checked, and miSetType starts at 0 as an int field, so OK without a
            // new pick sets a ringtone the first time; later shows keep the last choice made.
            builder.setSingleChoiceItems(R.array.ring_types, 0,
            	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {        
                    	miSetType=item;
                    }
            	})
            	
            .setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each case copies the file with the matching RingtoneManager type,
                        // inserts a media row flagged for that one use, and makes the new row the
                        // default for that type.
                        switch(miSetType)
                        {
                        case 0:
                    		File src = new File(mStrFile); 
							// A missing or non-regular file stops here with a failure toast,
							// before anything is copied.
							if(!src.isFile()||!src.exists()){
								Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
								return;
							}
                    		
							String mSavedPath =RingPreviewerActivity.copyMP3(getApplicationContext(),src,RingtoneManager.TYPE_RINGTONE);
                    		
                			ContentValues values = new ContentValues();
                			values.put(MediaStore.MediaColumns.DATA, mSavedPath);
                			values.put(MediaStore.MediaColumns.TITLE, src.getName());
                			values.put(MediaStore.MediaColumns.SIZE, src.length());
                			values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
                			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                			values.put(MediaStore.Audio.Media.IS_ALARM, false);
                			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                			// The content URI is chosen from the copied file's path, so internal
                			// and external storage map to their own media tables.
                			Uri uri = MediaStore.Audio.Media.getContentUriForPath(mSavedPath);
                			final Uri newUri = RingdroidActivity.this.getContentResolver().insert(uri, values);
                			// The default ringtone is changed only when the insert returned a row;
                			// otherwise just the failure toast is shown.
                			if (newUri != null)
	                			RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
							Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();               			
                        	break;
                        case 1:
                    		src = new File(mStrFile); 
							if(!src.isFile()||!src.exists()){
								Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
								return;
							}
                    		
							mSavedPath =RingPreviewerActivity.copyMP3(getApplicationContext(),src,RingtoneManager.TYPE_NOTIFICATION);
                    		
                			values = new ContentValues();
                			values.put(MediaStore.MediaColumns.DATA, mSavedPath);
                			values.put(MediaStore.MediaColumns.TITLE, src.getName());
                			values.put(MediaStore.MediaColumns.SIZE, src.length());
                			values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
                			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                			values.put(MediaStore.Audio.Media.IS_ALARM, false);
                			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                			uri = MediaStore.Audio.Media.getContentUriForPath(mSavedPath);
                			final Uri newUri1 = RingdroidActivity.this.getContentResolver().insert(uri, values);
                			if (newUri1 != null)
	                			RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri1);
							Toast.makeText(RingdroidActivity.this, newUri1 != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();               								
                        	break;
                        case 2:
                    		src = new File(mStrFile); 
							if(!src.isFile()||!src.exists()){
								Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
								return;
							}
                    		
							mSavedPath =RingPreviewerActivity.copyMP3(getApplicationContext(),src,RingtoneManager.TYPE_ALARM);
                    		
                			values = new ContentValues();
                			values.put(MediaStore.MediaColumns.DATA, mSavedPath);
                			values.put(MediaStore.MediaColumns.TITLE, src.getName());
                			values.put(MediaStore.MediaColumns.SIZE, src.length());
                			values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
                			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                			values.put(MediaStore.Audio.Media.IS_ALARM, true);
                			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                			uri = MediaStore.Audio.Media.getContentUriForPath(mSavedPath);
                			final Uri newUri2 = RingdroidActivity.this.getContentResolver().insert(uri, values);
                			if (newUri2 != null)
	                			RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri2);
							Toast.makeText(RingdroidActivity.this, newUri2 != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();               								
                        	break;
                        }
                    }
                }
            )
            .setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            );
            alert = builder.create();                	
            break;
        default:
            alert = null;
        }
        return alert;
    }
    
    private AdView adView;
	private Animation animation;
	
    /**
     * Uses mCurItemIndex set by the long-click handler; an entry with an empty path gets an
     * immediate failure toast and no dialog.
     */
    private void confirmDelete() {    
    	if(((String)mlist.get(mCurItemIndex).get("_dir")).length()<=0){
    		Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
    	}
    	else{
    		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_warning).setMessage(R.string.msg_del);
    		builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	try{       		
                    		String strDir=(String)mlist.get(mCurItemIndex).get("_dir");
                    		Log.i(TAG, "confirmDelete: " + strDir);
    	                    if(strDir.length()>0){       
    	                    	File file = new File(strDir);
    	                    	try {
    								// Deletion counts as successful only if the path is a regular
    								// file that exists and delete() returns true.
    								if(file.isFile() && file.exists() && file.delete()){
        	                    		Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();    									
    								}
    								else
    	                        		Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();    									                        	
    							} catch (Exception e) {
    								e.printStackTrace();
    	                    		Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();    									                        	
    							}
    	                    	// The entry is removed whether or not the delete worked, and the
    	                    	// reload right after rebuilds mlist from disk anyway.
    	                    	mlist.remove(mCurItemIndex);
    	                    	mAdapter.notifyDataSetChanged();	    		                    	
    	                    	getLocalRings();
    	                		// The page index may now be past the last page; updateView clamps
    	                		// it.
    	                		updateView();				
    	                		
    	                		mAdapter.notifyDataSetChanged();
    	                    }    	                	
                    	}
                    	catch(Exception e){
                    		e.printStackTrace();
                    	}
                    }
                })
            .setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
            ).setCancelable(true);
           builder.show();
    	}
    }
    
    /**
     * Shows the loading dialog around a refresh. The refresh is posted, so the dialog is drawn
     * before it runs and is dismissed after it.
     */
    class LocalRunnable implements Runnable {
        public void run() {
            mloadDialog.show();            
            // Posting to the list's queue lets the dialog be drawn before the blocking reload
            // starts.
            lvRings.post(new Runnable() {
                public void run() {
                    refreshListView();
                    mloadDialog.dismiss();
                }
            });
        }
    }

    /**
     * Opens the editor activity named by strEdit with a "record" URI instead of a file; any
     * failure is ignored.
     */
    private void onRecord() {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
            intent.putExtra("was_get_content_intent", mbGetContentIntent);
            intent.setClassName(RingdroidActivity.this, strEdit);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }
    }

    protected void getLocalRings() {
    	// Locks on mlist so the clear, reload, filter and page copy happen as one step against
    	// other users of that list.
    	synchronized (mlist) {
    		//clear old list
      	  	if(mlist.size()>0)
      	  		mlist.clear();
    		//get all ring name list    		
  	        String strVersion=DefUtils.getAppVersion(getApplicationContext());    		
  	        // Rings are read from the ring folder's "version/<app version>/" subfolder, so each
  	        // app version has its own set.
  	        mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator));
  	        if (mFilterTxt != null && mFilterTxt.length() > 0) {
  	        	// FilterList resets the page to 0, so the page index is saved and restored to keep
  	        	// the user on the same page.
  	        	int iPage = miPageIndex;
  	        	FilterList(mlist, mFilterTxt);
  	        	miPageIndex = iPage;
  	        }
    		
    		//show current paged list
    		miPageTotal = caclTotalPages(mlist.size());
    		mlist1.clear();
    		
    		int iMax;
    		// Upper bound is the end of the current page, capped at the list size: 12 items, 5 per
    		// page, page 2 gives 12.
    		if((miPageIndex+1)*NumPerPage>mlist.size())
        		iMax=mlist.size();
        	else
        		iMax=(miPageIndex+1)*NumPerPage;
    		int iMin;
    		// If the page starts past the end, for example page 2 of 10 items after a deletion,
    		// the previous page (items 5 to 9) is shown instead.
    		if((miPageIndex*NumPerPage)>=mlist.size())
            	iMin=(miPageIndex-1)*NumPerPage;
        	else
        		iMin=(miPageIndex)*NumPerPage;
			// Keeps the start at 0 when the list is empty and the page index is 0.
			if (iMin < 0)
				iMin = 0;    		
    		
    		for(int i=iMin;i<iMax;i++)
    		{
    			
    			try {
    	        	  String strLocalFile=(String)mlist.get(i).get("_dir");
    	        	  // Loads each file on the page only to read its duration, which is shown in
    	        	  // the "_artist" column.
    	        	  previewPlayer.setDataSource(strLocalFile);
    	              previewPlayer.prepare();  		
    				  // getDuration is in milliseconds; dividing by 1000 gives whole seconds for
    				  // formatting.
    				  mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer
    	                        .getDuration()/1000));			   	       	   
    		      	  // reset returns the player to its idle state so the next file can be set; it
    		      	  // also runs after a failure for the same reason.
    		      	  previewPlayer.reset();  				
    			} catch (Exception e) {
    				e.printStackTrace();
    				previewPlayer.reset();
    			}
    			// A row is added even when its duration could not be read, keeping its old
    			// "_artist" value.
    			mlist1.add(mlist.get(i));			
    		}	  
		    
      		updateView();
		}    	
    }

    /**
     * Opens the editor on the file of the entry at the given absolute index; indexes past the end
     * do nothing and errors are ignored.
     */
    protected void startRingdroidEditor(int indext) {
        try {
        	if(mlist.size()>indext){
        		String strRingDir=(String)mlist.get(indext).get("_dir");
	            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(strRingDir));
	            intent.putExtra("was_get_content_intent", mbGetContentIntent);
	            intent.setClassName(RingdroidActivity.this, strEdit);
	            startActivityForResult(intent, REQUEST_CODE_EDIT);
        	}
        } catch (Exception e) {
        }
    }   
 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK){ 
          // While a search is showing, back clears the filter and reloads the full list instead of
          // leaving the screen.
          if(bSearchState){    
   			   	bNewIntent=true;
        	   	bSearchState=false;
        	   	mFilterTxt="";
				refreshListView();
				return true;
        	 }  
        	 else if(bNewIntent){
        		 bNewIntent=false;
        		 return super.onKeyDown(keyCode, event);
        	 }
         } 
         return super.onKeyDown(keyCode, event);
     }

    /**
     * Asks before closing the activity; cancel leaves everything as it was.
     */
    public void quitSystem(){
    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice)).setMessage(getResources().getString(R.string.txt_quit_body))
    .setIcon(R.drawable.icon)
    .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) { 
       finish();
     }
    })
    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) {
     }
    }).show();
    }
 
    @Override   
    public boolean onCreateOptionsMenu(Menu menu)   {   

        super.onCreateOptionsMenu(menu);   
       //主菜单不参与切换分组，始终只有一个分组。并把此菜单  的排列序列号设为Menu. NONE，按添加顺序显示   
      
        menu.add(Menu.NONE,CMD_SEARCH,Menu.NONE,R.string.search_edit_box).setIcon(R.drawable.search);
        menu.add(Menu.NONE,CMD_RESRESH,Menu.NONE,R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
        return   true;   
    }   
  
    @Override   
    public   boolean onOptionsItemSelected(MenuItem item)   {   
         super.onOptionsItemSelected(item);   
         switch(item.getItemId())   {   
        	 // Opens the search bar, whose query returns through onNewIntent and handleIntent.
        	 case CMD_SEARCH:
        		 onSearchRequested();
        		 break;            	
        	 case CMD_RESRESH:
        		 // Refresh also drops any search filter before reloading.
        		 mFilterTxt="";
 			 	 refreshListView();
        		 break;            	
        }   
        return   true;   
    }   
    
    /**
     * Stores the search text from a search intent and reloads the list, which getLocalRings
     * filters by mFilterTxt.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            mFilterTxt=query;
            bSearchState = true;
            // A new search always starts from the first page.
            miPageIndex = 0;
            refreshListView();
        }
    }
    @Override 
    public boolean onSearchRequested() { 
        // Pre-fills the search box with "Search", selected so typing replaces it, and searches
        // only this app rather than globally.
        startSearch("Search", true, null, false); 
        return true; 
    }   
      
    @Override   
    protected void onNewIntent(Intent intent) {   
        super.onNewIntent(intent);   
        // Search results come back as a new intent to this activity, which filters the list
        // already shown.
        handleIntent(intent);   
    } 
}
