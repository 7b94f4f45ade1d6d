/*
 * Lists ring audio files from a folder named after the app version, shows them one screen-sized
 * page at a time, and lets the user open a previewer, delete a file with a long press, filter by
 * search text or reload. getLocalRings is the one load path: it refills mlist with every entry,
 * filters it, works out the page count, and copies the current page into mlist1, which backs the
 * adapter, so callers only need notifyDataSetChanged afterwards. Paging state (miPageIndex,
 * miPageTotal, NumPerPage) is shared by the buttons, updateView and the click handlers. initView
 * must run before the first load, because it sets NumPerPage and the buttons that updateView uses.
 */
package com.quarilio.gun.ring;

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
import com.quarilio.gun.R;
import com.quarilio.gun.SplashActivity;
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
     * Class name given to setClassName when onRecord or startRingdroidEditor launches the editor
     * with ACTION_EDIT; it must hold a valid class before either runs.
     */
    protected static String strEdit;
    private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public  static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private  static final int REQUEST_SEARCH_CODE=100;
    protected static final int REQUEST_CODE_EDIT = 1;
	
	/**
	 * Rows per page, set by setNumPage from the screen size; it stays 0 until then, and
	 * caclTotalPages divides by it.
	 */
	public static int NumPerPage=0;
	private int miSetType;
	private String  mStrFile;
    /**
     * Every loaded entry, as maps keyed "_dir" (file path), "_artist", "_album", "_title" and
     * "_id"; click and delete indexes point into this list.
     */
    protected ArrayList<HashMap<String, Object>> mlist;
    /**
     * The current page's slice of mlist. The adapter is built on this exact object, so it is
     * cleared and refilled in place, never replaced.
     */
    protected ArrayList<HashMap<String, Object>> mlist1;
    protected SimpleAdapter mAdapter;
    protected boolean mbGetContentIntent = true;
    /**
     * Index into mlist, not into the visible page: page index * NumPerPage + row position.
     */
    protected int mCurItemIndex = 0;
    private ListView lvRings;
    private MediaPlayer previewPlayer;
    private LocalRunnable mLocalRunnable;
    private ProgressDialog mloadDialog;
    /**
     * False until the first onResume, so the load already done in onCreate is not repeated when
     * the activity first appears.
     */
    private boolean mbResume=false;
    private Animation animation;
    private ProgressDialog mStreamingProgressDlg;
    private boolean bSearchState=false;
    private String mFilterTxt="";
    /**
     * One permit, so refreshListView calls run one at a time.
     */
    private Semaphore semaphore =new Semaphore(1); 
    /**
     * Set when Back leaves search mode, and cleared by the next Back that reaches the default
     * handling.
     */
    private boolean  bNewIntent=false;
    private AdView adView;
    private ImageButton mBtnPrev,mBtnNext;
    private TextView mPageInfo;
    /**
     * Zero-based page number; updateView clamps it into [0, miPageTotal - 1].
     */
    private int miPageIndex=0;
    private int miPageTotal=0;
    
    private void initView()
    {
    	// Buttons move the page index first and then reload, so getLocalRings slices the new page;
    	// updateView then clamps the index and sets the buttons.
    	mBtnPrev = (ImageButton)findViewById(R.id.prev);
    	mBtnNext = (ImageButton)findViewById(R.id.next);
    	mPageInfo=(TextView)findViewById(R.id.page_info);
        setNumPage();
    	mBtnPrev.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				miPageIndex --;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
    	mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				miPageIndex ++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * Example: with miPageTotal 3 and miPageIndex 2, Prev shows, Next hides, the index stays 2 and
     * the label reads head + "3/3". With an empty list, both buttons hide, the index becomes 0 and
     * the label reads head + "0/0".
     */
    private void updateView()
    {
    	
    	if(miPageIndex<=0)
    	{
    		mBtnPrev.setVisibility(View.GONE);
    		miPageIndex = 0 ;
    	}
    	else
    	{
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}
    	if(miPageIndex<miPageTotal-1)
    	{
    		mBtnNext.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mBtnNext.setVisibility(View.GONE);
    		// On the last page, or past it, the index is pulled back to the last page; Math.max
    		// keeps it at 0 when there are no pages.
    		miPageIndex = Math.max(miPageTotal -1, 0) ;
    	}
    	if(miPageTotal <= 0)
    		mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
    	else 
    	{
	    	StringBuilder  build = new StringBuilder(getResources().getString(R.string.page_info_head));
			build.append(miPageIndex+1).append("/");
			build.append(miPageTotal);
			mPageInfo.setText(build.toString());
    	}
    }
    
    /**
     * Sizes by the smaller screen side, capped at 480. Only exact matches choose a count: 480
     * gives 6, 320 gives 5, 240 gives 4, and anything else gives 5. Example: 720x1280 gives min
     * 720, capped to 480, so 6 rows; a 400-pixel side falls to the default of 5.
     */
    private void setNumPage()
    {
    	DisplayMetrics dm = new DisplayMetrics();  
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
    	iMinDisplay = iMinDisplay > 480 ? 480 : iMinDisplay;
    	switch (iMinDisplay) {
		case 480:
			NumPerPage=6;
			break;
		case 320:
			NumPerPage=5;
			break;
		case 240:
			NumPerPage=4;
			break;

		default:
			NumPerPage=5;
			break;
		}
    }
    
    /**
     * Division rounded up. 13 items at 6 per page gives 2 with remainder 1, so 3 pages; 0 items
     * gives 0 pages.
     */
    private int caclTotalPages(int iCount)
    {
    	int iPages = iCount/NumPerPage;
    	if(iCount%NumPerPage != 0)
    		iPages++;
    	return iPages;
    }
    
    /**
     * The dialog cannot be cancelled; its only button closes the activity.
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

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {   	
    	// The player is created here and reused by every getLocalRings call to read durations.
    	// setContentView and initView come before the first load because updateView needs the
    	// buttons and page label, and caclTotalPages needs NumPerPage.
    	mloadDialog = new ProgressDialog(this);  
    	mloadDialog.setIndeterminate(true);
    	mloadDialog.setMessage("Loading...");
    	previewPlayer = new MediaPlayer();
        super.onCreate(icicle);
        setContentView(R.layout.ring_select);
        initView();
        int iAdIndex = 0;
        // Uses the first ad unit id from SplashActivity.mAdsList; if that list is empty, no banner
        // is added.
        if (SplashActivity.mAdsList.size() > iAdIndex) {
			String sAds =  SplashActivity.mAdsList.get(iAdIndex);
	        Log.v("SplashActivity", "sAds  = " + sAds);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
			layout.addView(adView);
			// Initiate a generic request to load it with an ad
			adView.loadAd(new AdRequest());
		}
        mlist = new ArrayList<HashMap<String, Object>>();
        mlist1 = new ArrayList<HashMap<String, Object>>();
        try {
        	
			// This first load runs before mAdapter exists, which works because getLocalRings does
			// not touch the adapter.
			getLocalRings();
			
			String [] from = new String[]{"_artist","_album","_title","_id"};
	        // Each row binds the four map keys to the four views; "_artist" holds the length text
	        // that getLocalRings writes.
	        mAdapter = new SimpleAdapter(this,mlist1,R.layout.ring_select_row,
	        		from ,
	                new int[]
	                {R.id.row_artist, R.id.row_album, R.id.row_title,R.id.row_icon});
	        lvRings = getListView();
	        lvRings.setAdapter(mAdapter);
	        
	        lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	  public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        		  // Example: on the second page (index 1) with 6 per page, row 3 maps to mlist
	        		  // index 9.
	        		  mCurItemIndex = miPageIndex*NumPerPage + position;
	        		  Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class); 
	        		  intent.putExtra("cur_index", mCurItemIndex);
	        		  // The whole list goes with the index, so the previewer receives every entry,
	        		  // not just this page.
	        		  intent.putExtra("cur_list", mlist);
	        		  startActivity(intent); 
	        	  }
	        	});
	        lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
	            	mCurItemIndex = miPageIndex*NumPerPage + position;
	            	confirmDelete();        	
	                return true;
	            }


	        });
	        mLocalRunnable = new LocalRunnable();
        } catch (Exception e) {
			// Any failure while loading or wiring the list ends in the closing alert; the return
			// skips the animation, which needs lvRings.
			showFinalAlert(e.toString());
			return;
		}
              
        animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);	
        lvRings.startAnimation(animation);
    }
    
    /**
     * Removes, in place, each entry whose "_dir" path does not contain the filter text, ignoring
     * case. Example: paths "a/x.mp3" and "b/Y.mp3" with filter "y": index 0 is removed, i steps
     * back to 0, and "b/Y.mp3" is kept. getLocalRings, its only caller here, then restores the
     * page index and rebuilds mlist1 itself.
     */
    private void FilterList(List<HashMap<String, Object>> alllist,String strFilter)
    {
    	if(strFilter ==null || strFilter.length() < 0)
    		return ;
    	for(int i = 0; i < alllist.size(); i++)
    	{
    		String strTitle = (String) alllist.get(i).get("_dir");    
    		if(!strTitle.toLowerCase().contains(strFilter.toLowerCase()))
    		{
    			alllist.remove(i);
    			// Stepping back keeps the next element, which has shifted into slot i, from being
    			// skipped.
    			i--;
    		}
    	}
    	// Page count now reflects only the entries that matched.
    	miPageTotal = caclTotalPages(alllist.size());
		mlist1.clear();
		miPageIndex = 0;
		int max = 0;
		if( (miPageIndex+1)*NumPerPage >mlist.size())
			max = mlist.size();
		else
			max = (miPageIndex+1)*NumPerPage;
		for(int j = miPageIndex*NumPerPage; j < max; j++)
		{
			mlist1.add(alllist.get(j));
		}
		updateView();	
    }
    
    /**
     * Reloads under the semaphore and tells the adapter. Exceptions, including an interrupted
     * acquire, are only printed; the permit is given back in finally.
     */
    private void refreshListView()
    {
    	try {
			semaphore.acquire();		
			 getLocalRings();
			 Log.v("dbg", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        	 mAdapter.notifyDataSetChanged();
			} 
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			semaphore.release();  //alway releases the semaphore
		}
    }
    
    @Override
    public void onResume()
    {
    	  // The first call only sets the flag, since onCreate has just loaded. Later calls go
    	  // through LocalRunnable, which shows the loading dialog and posts the reload, so the
    	  // updateView and notify that follow here run before that posted reload does.
    	  Log.v("dbg", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	  if(mbResume && mLocalRunnable != null){    	   		  
    	   		 mLocalRunnable.run();
    	   		 Log.v("dbg", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	   		updateView();
         	    mAdapter.notifyDataSetChanged();	
    	  }
    	  else{
    		  mbResume = true;  
  		  
    	  }
          super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// The shared player is released here; getLocalRings must not run after this.
    	previewPlayer.release();
    	super.onDestroy();
    }
    
        
    /**
     * Reloads whenever called; the edited text is not read, and filtering still comes from
     * mFilterTxt.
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
        AlertDialog d;		
        switch (id) {
		case CMD_EDIT:
			AlertDialog.Builder b = new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.ring_picker_title);
			b.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	miSetType =whichButton;	               
	            }
	        }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	switch (miSetType) {
					case 0:
					{
						// Works on mStrFile; a path that is not an existing regular file only
						// gives the failure toast.
						File srcFile = new File(mStrFile);
						if(srcFile.isFile() && srcFile.exists()){	     
						  // copyMP3 returns the destination path, which becomes DATA, while TITLE
						  // and SIZE come from the source file.
						  String  strDest=RingPreviewerActivity.copyMP3(getApplicationContext(),srcFile,RingtoneManager.TYPE_RINGTONE);
						  ContentValues values = new ContentValues();
						  values.put(MediaStore.MediaColumns.DATA, strDest);     	 					
						  values.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
						  values.put(MediaStore.MediaColumns.SIZE, srcFile.length());
						  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
						  values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
						  values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
						  values.put(MediaStore.Audio.Media.IS_ALARM, false);
						  values.put(MediaStore.Audio.Media.IS_MUSIC, false);					
						  // The content URI is chosen from the destination path, and the insert
						  // returns null on failure.
						  Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						  Uri newUri = getContentResolver().insert(uri, values);						  
						  // The default sound is changed only when the insert returned a row; the
						  // toast reports success or failure by the same test.
						  if (newUri != null)
							  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
						  Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
						}else{
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
						}
					}					
						break;
						
					case 1:
					{
						File srcFile = new File(mStrFile);
						if(srcFile.isFile() && srcFile.exists()){
							  // Same steps as the ringtone case, with the notification type and
							  // only IS_NOTIFICATION set true.
							  String strDest=RingPreviewerActivity.copyMP3(getApplicationContext(),srcFile,RingtoneManager.TYPE_NOTIFICATION);
							  ContentValues values = new ContentValues();
							  values.put(MediaStore.MediaColumns.DATA, strDest);     	
							  values.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
							  values.put(MediaStore.MediaColumns.SIZE, srcFile.length());
							  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							  values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							  values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							  values.put(MediaStore.Audio.Media.IS_ALARM, false);
							  values.put(MediaStore.Audio.Media.IS_MUSIC, false);						
							  Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						      Uri newUri = getContentResolver().insert(uri, values);
							  if (newUri != null)
								  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
							  Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
						}else{
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
						}
					}					
						break;
					case 2:
					{
						File srcFile = new File(mStrFile);
						if(srcFile.isFile() && srcFile.exists()){
									
							  // Same steps again, with the alarm type and only IS_ALARM set true.
							  String strDest=RingPreviewerActivity.copyMP3(getApplicationContext(),srcFile,RingtoneManager.TYPE_ALARM);
							  ContentValues values = new ContentValues();
							  values.put(MediaStore.MediaColumns.DATA, strDest);     	
							
							  values.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
							  values.put(MediaStore.MediaColumns.SIZE, srcFile.length());
							  values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							  values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							  values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							  values.put(MediaStore.Audio.Media.IS_ALARM, true);
							  values.put(MediaStore.Audio.Media.IS_MUSIC, false);														
							  Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
						      Uri newUri = getContentResolver().insert(uri, values);
							  if (newUri != null)
								  RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);
							  Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
						}else{
							Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
						}
					}
						break;

					default:
						break;
					}
	            }
	        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        });
			d = b.create();
			break;
		default:
			d = null;
    	}
    	return d;
    }

    private void confirmDelete(){
    	// An empty path gives a failure toast without asking; otherwise a Yes/Cancel dialog
    	// confirms the delete.
    	String strDel = (String) mlist.get(mCurItemIndex).get("_dir");
    	int iLen = strDel.length();
    	if (iLen<=0){
    		Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	 
		
    	 AlertDialog.Builder b = new AlertDialog.Builder(this)               
         .setTitle(R.string.title_warning)
         .setMessage(R.string.msg_del);
		 b.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
		
		 public void onClick(DialogInterface dialog, int whichButton) {
			 try {
				// The path is read again when Yes is clicked, using mCurItemIndex as it stands at
				// that moment.
				String strDel = (String) mlist.get(mCurItemIndex).get("_dir");
				 Log.i(TAG, "confirmDelete: "+strDel);
				 if (strDel.length() > 0){
					 File file = new File(strDel);
					 try {
						// isFile and exists are checked first, so a missing path or a directory
						// counts as a failed delete.
						if (file.isFile() && file.exists() && file.delete()){
							 Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
						}else{
							Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
						}
					} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
					}
					 // The entry is removed whether or not the file was deleted; getLocalRings
					 // then rebuilds mlist from the folder, so the list matches what is left on
					 // disk.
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
		
		public void onClick(DialogInterface dialog, int whichButton) {
		
		    }
		}).setCancelable(true).show();
    }

    // Record
    private void onRecord(){
	    	// Starts the strEdit activity with ACTION_EDIT on the uri "record" and request code
	    	// REQUEST_CODE_EDIT; any exception is ignored.
	    	String operation = "record";
	        
			try {
	    		Uri uri=Uri.parse(operation);				
	        	Intent intent = new Intent(Intent.ACTION_EDIT, uri);        	
	        	intent.putExtra("was_get_content_intent", mbGetContentIntent);
	        	intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
				
	    		} catch (Exception e) {
			}
    }
    
    protected void getLocalRings(){
    	// Locking on mlist keeps two loads from clearing and refilling the shared lists at the
    	// same time.
    	synchronized (mlist) {
    		if(mlist.size()>0){
        		mlist.clear();
        	}  
        	String strCurVer = DefUtils.getAppVersion(getApplicationContext());
        	// Source folder is strRingPath + "version/" + current app version + "/".
        	mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strCurVer+File.separator));
        	if (mFilterTxt != null && mFilterTxt.length() > 0) {
        		// FilterList resets the page to 0, so the page index is saved and put back to keep
        		// the user's page.
        		int iPage = miPageIndex;
        		FilterList(mlist, mFilterTxt);
        		miPageIndex = iPage;
        	}
        	miPageTotal = caclTotalPages(mlist.size());
        	mlist1.clear();
        	int max = 0,min = 0;
        	// The page slice is [min, max). Example: 12 entries, 6 per page, index 2: max is 12,
        	// and because 2*6 >= 12, min falls back to 6, so the last real page is shown and
        	// updateView then pulls the index back to 1.
        	if( (miPageIndex+1)*NumPerPage >mlist.size())
    			max = mlist.size();
    		else
    			max = (miPageIndex+1)*NumPerPage;
        	
        	if(miPageIndex*NumPerPage>=mlist.size())
        		min = (miPageIndex-1)*NumPerPage;
        	else
        		min = miPageIndex*NumPerPage;
        	
        	// With an empty list at index 0, min works out to -6, and is raised to 0 so the loop
        	// adds nothing.
        	if(min<0)
        		min =0;
        	for(int j=min ; j< max ;j++){
        		try {
        	   		String strLocalFile = (String) mlist.get(j).get("_dir");
	            	// Only rows on the visible page are prepared, to read their length;
	            	// getDuration is in milliseconds, so 95000 becomes 95 seconds passed to
	            	// FormatDuration.
	            	previewPlayer.setDataSource(strLocalFile);
	        		previewPlayer.prepare();
	           		mlist.get(j).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));		        	
	        		// The player must be reset before the next setDataSource call. When a file
	        		// fails to load, the catch resets it, and the row is still added without a length.
	        		previewPlayer.reset();
                } catch (Exception e ){
        			e.printStackTrace();
        			previewPlayer.reset();
        		}
        		mlist1.add(mlist.get(j));
        	}
        	// Clamps the page index and sets the buttons to match the new page count.
        	updateView();
    	}

    }
    
    /**
     * position indexes the full mlist, not a page row; out-of-range positions do nothing, and
     * launch errors are ignored.
     */
    protected void startRingdroidEditor(int position){
    	try {
    		if(mlist.size() > position){
	    		String operation = (String) mlist.get(position).get("_dir");
	    		Uri uri=Uri.parse(operation);				
	        	Intent intent = new Intent(Intent.ACTION_EDIT, uri);        	
	        	intent.putExtra("was_get_content_intent", mbGetContentIntent);
	        	intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
    	} catch (Exception e) {
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	// In search mode, Back clears the filter, reloads all entries and consumes the key.
    	// Outside search mode the key always reaches super.onKeyDown; the bNewIntent branch only
    	// clears that flag first.
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(bSearchState){
				bNewIntent = true;
				bSearchState =false;
				mFilterTxt="";	
				refreshListView();			
				return true;
			}else{
					if(bNewIntent){
						bNewIntent=false;
						return super.onKeyDown(keyCode, msg);
					}
			}			
			break;

		default:
			break;
		}

    	return super.onKeyDown(keyCode, msg);
    }
    
    public void quitSystem(){
    	// OK closes the activity; Cancel only dismisses the dialog.
    	new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), 
		        new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  RingdroidActivity.this.finish();
		      		}
		}).setNegativeButton(getResources().getString(R.string.btn_cancel), 
		        new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {

		      }
		    }).show();   
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids are the CMD_ constants, which onOptionsItemSelected switches on.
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
				// Refresh drops the search text before reloading, so all entries come back.
				mFilterTxt="";
				refreshListView();
				break;		
		}

		return true;
	}
    
    @Override
    public boolean onSearchRequested() {
      // Opens in-app search with "Search" as the starting text, selected so that typing replaces
      // it; false asks for local rather than global search.
      startSearch("Search", true, null, false);
      return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);    	
    	// Search results reach this running activity as a new intent, handled here.
    	handleIntent(intent);
    
    }
    /**
     * Only ACTION_SEARCH is acted on; any other action is ignored.
     */
    private void handleIntent(Intent intent) {
        // search action
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String query = intent.getStringExtra(SearchManager.QUERY);
          // The query text is stored and the list reloaded, so getLocalRings filters it.
          mFilterTxt=query;
          bSearchState = true;
          // Starts results at the first page, since getLocalRings otherwise keeps the current page
          // across filtering.
          miPageIndex = 0;
          refreshListView();
        }
        
    }
    /**
     * The loading dialog is shown, and the refresh posted so the dialog is drawn before it runs;
     * the dialog is dismissed after it, so it covers the whole reload.
     */
    class LocalRunnable implements Runnable
	 {
			public void run()
			{
				// run shows the dialog directly, so it is called on the UI thread, as onResume
				// does.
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
