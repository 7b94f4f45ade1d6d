/*
 * Lists ring audio files from a folder tied to the installed app version, splits them into pages,
 * and lets the user preview a ring, delete it, filter the list by search text, or set a file as
 * ringtone, notification or alarm. getLocalRings is the hub: it reloads every ring into mlist,
 * filters it by mFilterTxt, recomputes the page count and copies the current page into mlist1, the
 * list that backs the adapter. Paging buttons, search, refresh, resume and delete all rerun
 * getLocalRings, then updateView and an adapter notify. NumPerPage must be set by initView before
 * the first load, because the page count divides by it.
 */
package com.quarilio.hypnotize.ring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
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
import com.quarilio.hypnotize.R;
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
    /**
     * Class name of the editor activity that onRecord and startRingdroidEditor launch by name; it
     * is not assigned in this class.
     */
    protected static String strEdit;
    protected SimpleAdapter mAdapter;
    private LocalRunnable mLocalRunnable;
    private ProgressDialog mloadDialog;
    /**
     * Every ring loaded from disk, after any search filter, as maps keyed "_dir", "_artist",
     * "_album", "_title" and "_id".
     */
    protected ArrayList<HashMap<String, Object>> mlist;
    /**
     * Only the rows of the current page; the adapter holds this same list object, so it is cleared
     * and refilled, never replaced.
     */
    protected ArrayList<HashMap<String, Object>> mlist1;
    /**
     * Absolute index into mlist, not into the visible page.
     */
    protected int mCurItemIndex;
    private static final String TAG = "RingdroidActivity";
    /**
     * Sent with each editor intent under "was_get_content_intent".
     */
    protected boolean mbGetContentIntent = true;
    /**
     * False until the first onResume, so that first resume skips a reload onCreate has already
     * done.
     */
    private boolean mbResume;
    private ListView lvRings;
    private static final int CMD_EDIT = 1;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    public static final int CMD_SEARCH = 5;
    private static final int CMD_RESRESH = 6;
    private boolean bSearchState = false;
    /**
     * Single permit, so reloads run one at a time.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Set when Back leaves search mode; the next Back then clears it and goes on to the default
     * handling.
     */
    private boolean bNewIntent=false;
    private Animation animation;
    private AdView adView;
    private String mStrFile;
    private MediaPlayer previewPlayer;
    /**
     * Choice index from the ring-type dialog: 0 ringtone, 1 notification, 2 alarm.
     */
    private int miSetType;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Rows per page, shared as a static; setNumPage gives it 4, 5 or 6 from the screen size.
	 */
	public static int NumPerPage = 0;
	private TextView mPageInfo;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private int miPageIndex = 0;
	private int miPageTotal = 0;
	private String mFilterTxt = "";
	private static final int REQUEST_SEARCH_CODE=100;

    /**
     * Wires up the paging controls and sets NumPerPage, which must happen before any load because
     * caclTotalPages divides by it.
     */
    private void initView() {
        mBtnPrev = (ImageButton) findViewById(R.id.prev);
        mBtnNext = (ImageButton) findViewById(R.id.next);
        mPageInfo = (TextView) findViewById(R.id.page_info);
        setNumPage();
    	mBtnPrev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The index may go to -1 here; getLocalRings clamps its start at 0 and updateView
				// resets the index to 0.
				miPageIndex--;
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
     * Hides Prev on the first page and Next on the last, and clamps miPageIndex into 0 to
     * miPageTotal-1. With 3 pages and index 2 the label reads head text plus "3/3" and Next is
     * hidden. With no pages the index goes to 0 and the label shows "0/0".
     */
    private void updateView(){
    	if(miPageIndex <= 0){
    		mBtnPrev.setVisibility(View.GONE);
    		miPageIndex = 0;
    	} else {
    		mBtnPrev.setVisibility(View.VISIBLE);
    	} 
    	if(miPageIndex < miPageTotal - 1) {
    		mBtnNext.setVisibility(View.VISIBLE);
    	} else {
    		mBtnNext.setVisibility(View.GONE);
    		miPageIndex = Math.max(miPageTotal - 1, 0);
    	}
    	if(miPageTotal <= 0) {
    		mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
    	} else {
    		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
    		sb.append(miPageIndex + 1).append("/");
    		sb.append(miPageTotal);
    		mPageInfo.setText(sb.toString());
    	}
    }
    
    /**
     * Picks rows per page from the shorter screen side in pixels, so rotation does not change it.
     * Only exact values match: 480 and 1280 give 6, 320 gives 5, 240 gives 4, and anything else,
     * such as 720, falls to 5.
     */
    private void setNumPage(){
    	DisplayMetrics dm = new DisplayMetrics();    
        getWindowManager().getDefaultDisplay().getMetrics(dm);    
        int iMinDisplay = (dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels);
        switch(iMinDisplay){
		case 480:
			NumPerPage = 6;
			break;
		case 1280:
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
		}
    }
    
    /**
     * Ceiling division: 13 rings at 5 per page gives 13/5 = 2 with remainder 3, so 3 pages. 0
     * rings gives 0 pages.
     */
    private int caclTotalPages(int iNum){
    	int iResult = iNum / NumPerPage;
    	if(iNum % NumPerPage != 0){
    		iResult++;
    	}
    	return iResult;
    }
    
    /**
     * Shows an alert that cannot be cancelled; pressing OK closes the activity. onCreate uses it
     * when the first load fails.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(RingdroidActivity.this)
            .setTitle(
                    getResources().getText(R.string.alert_title_failure))
             .setMessage(message)
             .setPositiveButton(
                 R.string.btn_ok,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog,
                             int whichButton) {
                         finish();
                     }
                 }
             )
             .setCancelable(false)
             .show();
     }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The load dialog and the player are made before getLocalRings, which uses the player to
    	// read each file's duration.
    	mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_select);
        initView();

        this.adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout =  (LinearLayout)findViewById(R.id.adlayout);
        // The banner is added to the ad layout and asked to load before the list is built.
        layout.addView(this.adView);
        // Initiate a generic request to load it with an ad
        this.adView.loadAd(new AdRequest());
        
        mlist = new ArrayList<HashMap<String,Object>>();
        mlist1 = new ArrayList<HashMap<String,Object>>();
        try{
        	// Runs the first load; mlist and mlist1 must exist first because getLocalRings clears
        	// and fills both.
        	getLocalRings();
        	String[] listItemsKey = {"_artist","_album","_title","_id"};
        	int[] listItemIds = {R.id.row_artist,
        			R.id.row_album,
        			R.id.row_title,
        			R.id.row_icon};
        	mAdapter = new SimpleAdapter(
    				this,mlist1,
    				R.layout.ring_select_row,
    				listItemsKey,
    				listItemIds);
        			
    		lvRings = getListView();
    		lvRings.setAdapter(mAdapter);
    		lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> adapterview, View view,
    					int i, long l) {
    				// Turns the row position on the page into an mlist index: page 2 with 5 per
    				// page, row 1 gives 2*5+1 = 11. The whole mlist goes to the previewer with
    				// that index, so the previewer can move through every ring, not only this
    				// page.
    				mCurItemIndex = miPageIndex * NumPerPage + i;
    				Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
    				intent.putExtra("cur_index", mCurItemIndex);
    				intent.putExtra("cur_list", mlist);
    				startActivity(intent);
    			}
    		});
    		lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    			public boolean onItemLongClick(AdapterView<?> parent, View view,
    				 int position, long id) {
    				 // Same page-to-absolute mapping as a click, then asks before deleting.
    				 mCurItemIndex = miPageIndex * NumPerPage + position;
    				 confirmDelete();
    				 return true;
    			}
    		});
        	mLocalRunnable = new LocalRunnable();
        } catch(Exception e){
        	showFinalAlert(e.toString());
        	// Returning here skips the animation, since lvRings may not have been set.
        	return;
        }
        
        this.animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        lvRings.startAnimation(animation);
    }

	/**
	 * Removes in place every entry whose "_dir" path, lowercased, does not contain the lowercased
	 * search text, so "Bell" keeps "/r/bells.mp3". The i-- after a removal makes the loop recheck
	 * the entry that moved into the freed slot. It then resets to page 0 and fills mlist1 with
	 * that page; getLocalRings, its only caller here, saves and restores miPageIndex around this
	 * call and rebuilds mlist1 itself.
	 */
	private void FilterList(List lsource, String sub) {

		if (sub == null || sub.length() < 0)
			return;

		for (int i = 0; i < lsource.size(); i++) {
			String name = ((HashMap<String, String>) lsource.get(i))
					.get("_dir");
			if (!name.toLowerCase().contains(sub.toLowerCase())) {
				lsource.remove(i);
				i--;
			}

		}
		miPageTotal = caclTotalPages(lsource.size());
		mlist1.clear();
    	miPageIndex = 0;
    	int iEnd = 0;
    	if((miPageIndex + 1)* NumPerPage > mlist.size()){
    		iEnd = mlist.size();
    	} else {
    		iEnd = (miPageIndex + 1)* NumPerPage;
    	}
		for(int i = miPageIndex * NumPerPage ; i < iEnd; i++){
			mlist1.add((HashMap<String, Object>) lsource.get(i));
		}
		updateView();
	}
	
	/**
	 * Reloads the list and refreshes the adapter under the semaphore; any exception is printed and
	 * the permit is released in finally.
	 */
	private void refreshListView(){
		try{
			semaphore.acquire();
	        getLocalRings();
	        Log.v("zxl","refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	        mAdapter.notifyDataSetChanged();
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				semaphore.release();
			}
	}
    
    @Override
    public void onResume() {
    	Log.v("zxl","onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	// Reloads only on later resumes, for example after returning from the previewer where a
    	// ring may have changed; the first resume just sets the flag.
    	if (mbResume && mLocalRunnable != null){
    		mLocalRunnable.run();
            Log.v("zxl","onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            updateView();
            mAdapter.notifyDataSetChanged();
    	} else{
    		mbResume = true;
    	}
       super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// Frees the player that getLocalRings uses to measure durations.
    	previewPlayer.release();
    	super.onDestroy();
    }

    /**
     * Builds only the ring-type dialog for CMD_EDIT; every other id gets null. The OK handler acts
     * on the file at mStrFile.
     */
    protected AlertDialog onCreateDialog(int id) {
        switch (id) {
        case CMD_EDIT:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
        			.setIcon(android.R.drawable.ic_dialog_alert)
    			    .setTitle(R.string.ring_picker_title);

        	// Row 0 starts checked. miSetType keeps its last value if the user presses OK without
        	// touching a row, which is 0 on first use.
        	builder.setSingleChoiceItems(R.array.ring_types, 0, 
                new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton){
    	            	// Saves the tapped row; nothing is applied until OK.
    	            	miSetType = whichButton;
    	            }
        	 }
        	).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int whichButton) {
    				   // Each case copies the file with RingPreviewerActivity.copyMP3 for its
    				   // type, adds a MediaStore row for the copy flagged as only that type, and
    				   // makes the new row the system default when the insert returns a URI. The
    				   // toast reports success only when the insert succeeded.
    				   switch(miSetType){
    				   case 0:// set as ring
    					   File f = new File(mStrFile);
                           // A missing path or a directory goes straight to the failure toast and
                           // nothing is copied.
                           if (f.isFile() && f.exists()) {
                        	   String strNewPath = RingPreviewerActivity.copyMP3(getApplicationContext(),f,RingtoneManager.TYPE_RINGTONE);
                        	   
                        	   
                        	   ContentValues values = new ContentValues();     
                        	   values.put(MediaStore.MediaColumns.DATA, strNewPath);     
                        	   values.put(MediaStore.MediaColumns.TITLE, f.getName());     
                        	   values.put(MediaStore.MediaColumns.SIZE, f.length()); 
                        	   values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
                        	   values.put(MediaStore.Audio.Media.IS_RINGTONE, true);     
                        	   values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);     
                        	   values.put(MediaStore.Audio.Media.IS_ALARM, false); 
                        	   values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
                        	   // The content URI is chosen from the path of the copy, not the
                        	   // source file.
                        	   Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewPath);     
                        	   Uri newUri = getContentResolver().insert(uri, values);
                        	   if (newUri != null)
	                        	   RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
                        	   Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
                           } else {
                        	   Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
                           }
    					   break;
    				   case 1:// set as notification
    					   File f1 = new File(mStrFile);
                           if (f1.isFile() && f1.exists()) {
                        	   String strNewPath = RingPreviewerActivity.copyMP3(getApplicationContext(), f1,RingtoneManager.TYPE_NOTIFICATION);
                        	   ContentValues values = new ContentValues();     
                        	   values.put(MediaStore.MediaColumns.DATA, strNewPath);     
                        	   values.put(MediaStore.MediaColumns.TITLE, f1.getName());     
                        	   values.put(MediaStore.MediaColumns.SIZE, f1.length()); 
                        	   values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
                        	   values.put(MediaStore.Audio.Media.IS_RINGTONE, false);     
                        	   values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);     
                        	   values.put(MediaStore.Audio.Media.IS_ALARM, false); 
                        	   values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
                        	   Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewPath);     
                        	   Uri newUri = getContentResolver().insert(uri, values);
                        	   if (newUri != null)
	                        	   RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
                        	   Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
                           } else {
                        	   Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
                           }
    					   break;
    				   case 2:// set as alarm
    					   File f2 = new File(mStrFile);
                           if (f2.isFile() && f2.exists()) {
                        	   String strNewPath = RingPreviewerActivity.copyMP3(getApplicationContext(), f2,RingtoneManager.TYPE_ALARM);
                        	   ContentValues values = new ContentValues();     
                        	   values.put(MediaStore.MediaColumns.DATA, strNewPath);     
                        	   values.put(MediaStore.MediaColumns.TITLE, f2.getName());     
                        	   values.put(MediaStore.MediaColumns.SIZE, f2.length()); 
                        	   values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");     
                        	   values.put(MediaStore.Audio.Media.IS_RINGTONE, false);     
                        	   values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);     
                        	   values.put(MediaStore.Audio.Media.IS_ALARM, true); 
                        	   values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
                        	   Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewPath);     
                        	   Uri newUri = getContentResolver().insert(uri, values);
                        	   if (newUri != null)
	                        	   RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);
                        	   Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
                           } else {
                        	   Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                           }
    					   break;
    				   }
    			   }
    		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int whichButton) {
    			   }
    		  });
    		// The dialog is built only once here; the platform keeps it for later requests with
    		// the same id.
    		return builder.create();
        case CMD_DELETE:
        		break;
        case CMD_RESRESH:
        
        		break;
        default:
        	break;
        }
        return null;
    }
    
    /**
     * Editing text reloads the list through the semaphore; the two calls below do nothing.
     */
    public void afterTextChanged(Editable s) {
    	refreshListView();
    }

    public void beforeTextChanged(CharSequence s, int start, int before,
            int count) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    private void confirmDelete(){
    	// Entries with an empty "_dir" cannot be deleted and only get the failure toast.
    	if(((String) mlist.get(mCurItemIndex).get("_dir")).length() > 0){
    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del);

			alertDialog.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
								try {
									// The path is read again when Yes is pressed, from the index
									// saved on the long click.
									String strDir = (String) mlist.get(mCurItemIndex)
											.get("_dir");
									Log.i(TAG, "confirmDelete: " + strDir);
									if (strDir.length() > 0) {
										File f = new File(strDir);
										try {
											// Success needs the path to be an existing regular
											// file that delete() then removes; anything else,
											// including an exception, shows the failure toast.
											if (f.isFile() && f.exists() && f.delete()) {
												Toast.makeText(RingdroidActivity.this,R.string.msg_del_success,1000).show();
											} else{
												Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
										}
										// The entry leaves mlist even if the file delete failed;
										// getLocalRings then reloads from disk, so mlist ends up
										// matching the folder either way.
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
    	} else {
    		Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
			.show();
    	}
    	
    }
    
    /**
     * Starts the editor class named by strEdit with a "record" URI and waits for a
     * REQUEST_CODE_EDIT result; any exception is dropped, so a failed launch shows nothing.
     */
    private void onRecord() {
        try {
        	Uri uri = Uri.parse("record");

        	Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        	intent.putExtra("was_get_content_intent",mbGetContentIntent);
        	intent.setClassName(this, strEdit);
        	startActivityForResult(intent, REQUEST_CODE_EDIT);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Reloads all rings from the folder for the current app version, applies the filter, and fills
     * mlist1 with the current page. Each ring on that page is opened in the shared player to store
     * "Length: " plus its formatted duration in "_artist"; a file that fails is logged, the player
     * is reset and the row is still shown. Only rows on the page are measured, so rings on other
     * pages keep the "_artist" value the loader gave them. It holds the mlist lock for the whole
     * rebuild.
     */
    protected void getLocalRings(){
    	int i = 0;
    	synchronized(mlist){
        	if(mlist.size() > 0){
        		mlist.clear();
        	}
        	
        	String strVersion = DefUtils.getAppVersion(getApplicationContext());
        	mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath +"version"+java.io.File.separator+ strVersion + java.io.File.separator));
        	if (mFilterTxt != null && mFilterTxt.length() > 0) {
        		// FilterList resets the page to 0, so the page is saved and restored to keep the
        		// user's place.
        		int iPage = miPageIndex;
        		FilterList(mlist, mFilterTxt);
        		miPageIndex = iPage;
        	}
        	miPageTotal = caclTotalPages(mlist.size());
        	
        	mlist1.clear();
        	int iStart = 0;
        	int iEnd = 0;
        	// The end is clipped to the list size: 13 rings at 5 per page on page 2 gives iEnd =
        	// 13 instead of 15.
        	if((miPageIndex + 1)* NumPerPage > mlist.size()){
        		iEnd = mlist.size();
        	} else {
        		iEnd = (miPageIndex + 1)* NumPerPage;
        	}
        	
        	// current page is past the end of the list: show the previous page
        	if(miPageIndex * NumPerPage >= mlist.size()){
        		// After a delete the page can run past the end: with 10 rings and page 2, 2*5 >=
        		// 10, so the start becomes 5 and iEnd 10, showing page 1's rows; updateView then
        		// pulls the index back to 1.
        		iStart = (miPageIndex -1) * NumPerPage;
			} else {
				iStart = miPageIndex * NumPerPage;
			}
        	
        	// A negative start, from page -1 or page 0 of an empty list, is clamped to 0.
        	if(iStart < 0){
        		iStart = 0;
        	}
			
        	for(i = iStart; i < iEnd ; i++){
        		try{
        			String strLocalFile = (String) mlist.get(i).get("_dir");
    				previewPlayer.setDataSource(strLocalFile);
    				previewPlayer.prepare();
    				mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
    				previewPlayer.reset();
    			} catch (Exception e){
    				e.printStackTrace();
    				previewPlayer.reset();
    			}
        		mlist1.add(mlist.get(i));
        	}
        	// Called inside the lock so the buttons and label match the rows just built.
        	updateView();
        }
    }
    
    /**
     * Shows the load dialog and posts the reload to the list view's queue, so the dialog can
     * appear before the slow duration reads; it is dismissed once the reload finishes.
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
     * Opens the editor on the ring at an absolute mlist index; an index past the end does nothing
     * and exceptions are dropped.
     */
    protected void startRingdroidEditor(int index) {
    	try{
    		if(mlist.size() > index) {
                String strRingDir = (String) mlist.get(index).get("_dir");
                Uri uri = Uri.parse(strRingDir);
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.putExtra("was_get_content_intent", mbGetContentIntent);
    	        intent.setClassName(this, strEdit);
    	        startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
    	} catch(Exception e) {
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// While a search filter is active, Back clears it and reloads the full list instead of
		// leaving. It also sets bNewIntent, and the next Back clears that flag and goes to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(bSearchState){
				bNewIntent=true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return true;
			}else if(bNewIntent)
			{
				bNewIntent=false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Asks before closing; only OK finishes the activity.
	 */
	public void quitSystem(){
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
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
	public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);

      // Menu item ids reuse the CMD_SEARCH and CMD_RESRESH values, which onOptionsItemSelected
      // switches on.
      menu.add(Menu.NONE, CMD_SEARCH, Menu.NONE,R.string.search_edit_box).setIcon(
              R.drawable.search);
      menu.add(Menu.NONE, CMD_RESRESH, Menu.NONE,R.string.menu_refresh).setIcon(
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
			// Refresh drops any search filter before reloading, but keeps the current page.
			mFilterTxt = "";
            refreshListView();
			break;
		default:
			break;
		}
		return true;
	}
	
    /**
     * A search intent stores the query as the filter, enters search mode and goes back to page 0
     * before reloading; other intents are ignored.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String strQuery = intent.getStringExtra("query");
            mFilterTxt = strQuery;
            bSearchState = true;
            miPageIndex = 0;
            refreshListView();
        }
    }
    
    public boolean onSearchRequested(){
        // Opens the search box with "Search" as the starting text, selected so typing replaces it,
        // and asks for the app's own search rather than global search.
        startSearch("Search", true, null, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search results arrive here as a new intent to this running activity.
        handleIntent(intent);
    }
}
