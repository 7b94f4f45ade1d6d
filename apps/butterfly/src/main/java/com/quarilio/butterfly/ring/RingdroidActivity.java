/*
 * Lists the ring files found in a version-specific folder, showing NumPerPage of them per page
 * with previous and next buttons. getLocalRings reloads the full list into mlist, optionally
 * filters it by a search query, and copies the current page into mlist1, which backs the list
 * adapter. Each entry on that page is opened in previewPlayer so its length can be shown.
 * updateView then clamps the page index and redraws the page controls. Tapping a row opens a
 * previewer with the row's index in the full list; a long press offers to delete the file. Search
 * intents, the refresh menu item and later resumes all reload through refreshListView.
 */
package com.quarilio.butterfly.ring;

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
import com.quarilio.butterfly.R;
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
	 * Created at the end of onCreate's setup and used by onResume to show a loading dialog while
	 * the list reloads.
	 */
	private LocalRunnable              mLocalRunnable;
	protected static final int         REQUEST_CODE_EDIT = 1;
	protected SimpleAdapter            mAdapter;
	/**
	 * Full list of ring entries, each a map with at least "_dir" (file path); indexes stored in
	 * mCurItemIndex point into this list.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	private ProgressDialog             mloadDialog;
	private static final String        TAG = "RingdroidActivity";
    private static final int CMD_EDIT = 1;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    public static final int CMD_SEARCH = 5;
    private static final int CMD_RESRESH = 6;
    protected static String strEdit;
    
	private String mFilterTxt = "";
	private static final int REQUEST_SEARCH_CODE = 100;
	/**
	 * Passed to the editor as "was_get_content_intent".
	 */
	protected boolean            mbGetContentIntent = true;
    private ProgressDialog  mStreamingProgressDlg;

    private MediaPlayer previewPlayer;
    
    private ListView lvRings; 

    /**
     * Index into mlist, not into the visible page, computed as page times NumPerPage plus row
     * position.
     */
    protected int mCurItemIndex = 0;
    
	/**
	 * Set by the first onResume so that only later resumes reload the list; the first load already
	 * happens in onCreate.
	 */
	private boolean                    mbResume = false;
    
	private boolean                    bSearchState = false;
	
	/**
	 * Rows of the current page only; the adapter is bound to this list, so any change must be
	 * followed by notifyDataSetChanged.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	/**
	 * One permit, so only one refreshListView reload runs at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private ImageButton mBtnPrev, mBtnNext;
	private TextView mPageInfo;
	private boolean bNewIntent = false;
	private Animation animation;
	/**
	 * Must be set by setNumPage before any page count or page slice is computed; caclTotalPages
	 * divides by it.
	 */
	public static int NumPerPage = 0;
	/**
	 * Zero-based current page, kept between 0 and miPageTotal - 1 by updateView.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private AdView adView;
	
	/**
	 * Needs the ring_select layout already set, and sets NumPerPage before getLocalRings first
	 * uses it.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The index may briefly go out of range here; getLocalRings falls back one page
            	// and updateView clamps it.
            	miPageIndex--;
            	getLocalRings();
            	updateView();
            	mAdapter.notifyDataSetChanged();
            }
        });
		mBtnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	miPageIndex++;
            	getLocalRings();
            	updateView();
            	mAdapter.notifyDataSetChanged();
            }
        });
	}
	
	/**
	 * Hides Prev on the first page and Next on the last. Example: three pages and index 5 leaves
	 * Prev visible and Next hidden, clamps the index to 2 and shows the heading plus "3/3". With
	 * no pages the index becomes 0, both buttons hide and the text reads "0/0".
	 */
	private void updateView() {
		if(miPageIndex <= 0) { 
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

		if(miPageTotal <= 0) mPageInfo.setText(getResources().getString(R.string.page_info_head) +  "0/0");
		else {
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}
	
	private void setNumPage() {
		// pick the number of items per page from the smaller screen dimension
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
		// Only exact values match. A 480x800 screen gives 6 per page, while 720x1280 has 720 as
		// its smaller side and falls to the default of 5.
		switch(iMinDisplay) {
			case 240: NumPerPage = 4; break;
			case 320: NumPerPage = 5; break;
			case 480: NumPerPage = 6; break;
			case 1280: NumPerPage = 6; break;
			default: NumPerPage = 5;
		}
	}
	
	/**
	 * Rounds up so a partly filled last page still counts: 13 items at 5 per page gives 2
	 * remainder 3, so 3 pages; 0 items gives 0 pages.
	 */
	private int caclTotalPages(int total) {
		int iPages = total/NumPerPage;
		if((total % NumPerPage) != 0) {
			iPages++;
		}
		return iPages;
	}
	
	/**
	 * Shows a dialog that cannot be cancelled; its OK button finishes the activity, so it is used
	 * only for setup errors.
	 */
	private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(RingdroidActivity.this)
            .setTitle(getResources().getText(R.string.alert_title_failure))
            .setMessage(message)
            .setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
            .setCancelable(false)
            .show();
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog and player are created first because getLocalRings, called below, uses
        // previewPlayer to read durations.
        mloadDialog = new ProgressDialog(this);
        mloadDialog.setIndeterminate(true);
        mloadDialog.setMessage("Loading...");
        previewPlayer = new MediaPlayer();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		// Must come before getLocalRings so NumPerPage is non-zero when pages are computed.
		initView();
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		try {
			getLocalRings();
			
			// "_artist" holds the length text written by getLocalRings, and "_id" is bound to the
			// row icon view.
			String mAdapterCols[] = {"_artist", "_album", "_title", "_id"};
	        mAdapter = new SimpleAdapter(
	                this,
	                mlist1,
	                R.layout.ring_select_row,
	                mAdapterCols,
	                new int[] {
	                R.id.row_artist,
	                R.id.row_album,
	                R.id.row_title,
	                R.id.row_icon });
	        lvRings = getListView();
	        lvRings.setAdapter(mAdapter);
	        
	        lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            	// Converts the page-relative row to an index in mlist: page 2 with 5 per page
	            	// and row 3 gives 13.
	            	mCurItemIndex = miPageIndex * NumPerPage + position;
	            	Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
	    			intent.putExtra("cur_index", mCurItemIndex);
	    			// The full list goes to the previewer together with the index, so it can move
	    			// through entries beyond the current page.
	    			intent.putExtra("cur_list", mlist);	
	    			startActivity(intent);
	            }
	        });
	        
	        lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
	        	  @Override
	        	  public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
	        	    long id) { 
	        		mCurItemIndex = miPageIndex * NumPerPage + position;
	        		confirmDelete();
	        	   return true; 
	        	  }
	        });
	        mLocalRunnable = new LocalRunnable();
		} catch(Exception e) {
			showFinalAlert(e.toString());
			// Returns before the animation, since lvRings may not have been assigned when the
			// setup failed.
			return;
		   
		}
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
    }
    
    /**
     * Removes every entry whose "_dir" path does not contain the text, ignoring case, so "bell"
     * keeps ".../Bells.mp3". After each removal the index is stepped back so the element that
     * moved into that slot is also checked. It then loads page 0 into mlist1, but getLocalRings
     * restores its own page index afterward and rebuilds mlist1 itself.
     */
    private void FilterList(List lst, String strTxt) {
    	if(strTxt == null || strTxt.length() < 0) return;
    	int iindex = 0;
    	String strTitle = "";
    	for(iindex=0; iindex < lst.size(); iindex++) {
    		strTitle = (String)((HashMap<String,Object>)lst.get(iindex)).get("_dir");
    		if(strTitle.toLowerCase().contains(strTxt.toLowerCase())) continue;
    		else {
    			lst.remove(iindex);
    			iindex--;
    		}
    	}
    	//calc total pages
		miPageTotal = caclTotalPages(lst.size());
    	
    	// set the view data from the specified page to adapter 
		mlist1.clear();
		miPageIndex = 0;
	    int iEndIndex = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;
	    int iBeginIndex = miPageIndex * NumPerPage;
		for(iindex = iBeginIndex; iindex < iEndIndex; iindex++) {
			mlist1.add((HashMap<String, Object>) lst.get(iindex));
		}
	    updateView();
    }
   
   /**
    * Reloads the list and notifies the adapter while holding the semaphore; errors are only
    * printed, and the permit is returned in finally.
    */
   private void refreshListView() {	
       try {
    	   semaphore.acquire();
    	   getLocalRings();
    	   Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	   mAdapter.notifyDataSetChanged();   
       }catch(Exception e) {
    	   e.printStackTrace();
       } finally {
    	   semaphore.release();
       }
   }
    
    @Override
    public void onResume() {
    	Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	// On the first resume this only sets mbResume. Later resumes, such as returning from the
    	// previewer, reload the list through LocalRunnable.
    	if(mbResume && mLocalRunnable != null) {
    		mLocalRunnable.run();
    		Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    		updateView();
    		mAdapter.notifyDataSetChanged();
    	}
    	else mbResume = true;
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// Frees the player that getLocalRings reuses to measure each file.
    	previewPlayer.release();
    	super.onDestroy();
    }
    /**
     * Each edit reloads the whole list; the two methods below do nothing.
     */
    public void afterTextChanged(Editable s) {
    	refreshListView();
	}

    public void beforeTextChanged(CharSequence s, int start,
    		int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before,
    		int count) {}
    
    /**
     * Shows the dialog and posts the reload to the UI thread, so the dialog is drawn before the
     * reload runs and is dismissed after it.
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
     * Id passed to showDialog for the dialog that sets mStrFile as ringtone, notification or
     * alarm.
     */
    private static final int DOWNLOAD_RING_DIALOG = 1;
    @Override
    protected AlertDialog onCreateDialog(int id) { 
    	AlertDialog resl = null;
    	switch(id){
    		case DOWNLOAD_RING_DIALOG:
    			AlertDialog.Builder dialog=new AlertDialog.Builder(RingdroidActivity.this)
    			    .setIcon(android.R.drawable.ic_dialog_alert)
    			    .setTitle(R.string.ring_picker_title);
    			// 设置下载对话框的列表项并设置事件侦听
    			dialog.setSingleChoiceItems(R.array.ring_types, 0,
    			    new DialogInterface.OnClickListener() {						
    			        @Override
    					public void onClick(DialogInterface dialog, int which) {
    			        	// Only records the choice; the OK button acts on it.
    			        	miSetType = which;
    					}
    			    });
    			//设置下载确定按钮
    			dialog.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {							
    			    @Override
    				public void onClick(DialogInterface dialog,
    						int whichButton) {
    			    	// Choices 0, 1 and 2 copy the file with copyMP3 flags 1, 2 and 4. Each
    			    	// inserts a MediaStore row marked only as ringtone, notification or alarm,
    			    	// and makes it the default of that type only when the insert returned a
    			    	// URI.
    			    	switch(miSetType) {
    			    	case 0:
    			    		File fRingCopy = new File(mStrFile);
    			    		// A missing path or a directory skips the copy and only shows the
    			    		// failure toast.
    			    		if(fRingCopy.isFile() && fRingCopy.exists()) {
    			    			String strFileDir = RingPreviewerActivity.copyMP3(getApplicationContext(), fRingCopy,1);
    			    			ContentValues values = new ContentValues();
    			    			values.put(MediaStore.MediaColumns.DATA, strFileDir);
    			    			values.put(MediaStore.MediaColumns.TITLE, fRingCopy.getName());
    			    			values.put(MediaStore.MediaColumns.SIZE, fRingCopy.length());
    			    			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); // mime类型
    			    			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    			    			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    			    			values.put(MediaStore.Audio.Media.IS_ALARM, false);
    			    			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    			    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFileDir);
    			    			//插入记录
    			    			Uri newUri = getContentResolver().insert(uri, values);
    			    			if (newUri != null)
	    			    			RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
    			    			Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
    			    		} else {
    			    			Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
    			    		}
    			    		break;
    			    	case 1:
    			    		File fNotificationCopy = new File(mStrFile);
    			    		if(fNotificationCopy.isFile() && fNotificationCopy.exists()) {
    			    			String strFileDir = RingPreviewerActivity.copyMP3(getApplicationContext(), fNotificationCopy,2);
    			    			ContentValues values = new ContentValues();
    			    			values.put(MediaStore.MediaColumns.DATA, strFileDir);
    			    			values.put(MediaStore.MediaColumns.TITLE, fNotificationCopy.getName());
    			    			values.put(MediaStore.MediaColumns.SIZE, fNotificationCopy.length());
    			    			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); // mime类型
    			    			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
    			    			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
    			    			values.put(MediaStore.Audio.Media.IS_ALARM, false);
    			    			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    			    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFileDir);
    			    			//插入记录
    			    			Uri newUri = getContentResolver().insert(uri, values);
    			    			if (newUri != null)
	    			    			RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
    			    			Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
    			    		} else {
    			    			Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
    			    		}
    			    		break;
    			    	case 2:
    			    		File fAlarmRingCopy = new File(mStrFile);
    			    		if(fAlarmRingCopy.isFile() && fAlarmRingCopy.exists()) {
    			    			String strFileDir = RingPreviewerActivity.copyMP3(getApplicationContext(), fAlarmRingCopy,4);
    			    			ContentValues values = new ContentValues();
    			    			values.put(MediaStore.MediaColumns.DATA, strFileDir);
    			    			values.put(MediaStore.MediaColumns.TITLE, fAlarmRingCopy.getName());
    			    			values.put(MediaStore.MediaColumns.SIZE, fAlarmRingCopy.length());
    			    			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); // mime类型
    			    			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
    			    			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    			    			values.put(MediaStore.Audio.Media.IS_ALARM, true);
    			    			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    			    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strFileDir);
    			    			//插入记录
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
    			});
    			//设置下载对话框的取消按钮
    			dialog.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {								
    				@Override
    			    public void onClick(DialogInterface dialog,
    				    int whichButton) {
    			       //do nothing here just dismiss
    				}
    		    });
    		    // The dialog is returned but not shown; the caller that requested it shows it.
    		    resl = dialog.create();
    			break;
    	}
    	return resl;
    }
    
    /**
     * Works on mlist[mCurItemIndex], set by the long-click handler. An empty path shows a failure
     * toast without asking.
     */
    private void confirmDelete() {
    	if(((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
    		Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
    	} else {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
						// The path is read again when Yes is pressed, from the same mCurItemIndex.
						String strFile = (String) mlist.get(mCurItemIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strFile);
						if(strFile.length() > 0) {
    						File f = new File(strFile);
    						try {
    							if (f.isFile()&&f.exists()&&f.delete()) {
    					            Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
    					        }
    							else Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    						Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
	    					}
    						// The entry is removed whether or not the file was deleted.
    						// getLocalRings then reloads from the folder, so the list ends up
    						// matching what is on disk and the page is pulled back if it is now
    						// past the end.
    						mlist.remove(mCurItemIndex);
			      	  		mAdapter.notifyDataSetChanged();
			      	  		getLocalRings();
			      	  		updateView();
			      	  		mAdapter.notifyDataSetChanged();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {/*nothing*/ }
			});
			builder.setCancelable(true);
			builder.show();
    	}
    }
    
    /**
     * Opens the editor class named by strEdit with the "record" URI, waiting for a result under
     * REQUEST_CODE_EDIT; any error is ignored.
     */
    private void onRecord() {
      try {
         Uri uri = Uri.parse("record");
         Intent intent = new Intent("android.intent.action.EDIT", uri);
         intent.putExtra("was_get_content_intent", this.mbGetContentIntent);
         intent.setClassName(this, strEdit);
         startActivityForResult(intent, REQUEST_CODE_EDIT); 
      }catch(Exception e) {
      }
    }

    /**
     * Locks mlist so reloads do not overlap. Reads the entries from DefUtils.strRingPath followed
     * by "version", the app version and a separator. It filters them when mFilterTxt is set,
     * computes the page count and copies the current page into mlist1.
     */
    protected void getLocalRings() {
    	synchronized(mlist) {
			if(mlist.size() > 0) mlist.clear();
			String strVersion=DefUtils.getAppVersion(getApplicationContext());		
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator));
			if(mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the index is saved and restored to keep the
				// user on the same page.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			
			//calc total pages
			miPageTotal = caclTotalPages(mlist.size());
			
			// set the view data from the specified page to adapter 
			mlist1.clear();
		    // End is (page+1)*NumPerPage capped at the list size; begin falls back one page when
		    // the page starts past the end. Example: 5 per page, 10 items and page 2 (after a
		    // deletion) gives begin 5 and end 10, and updateView then clamps the page to 1. An
		    // empty list gives begin -5, clamped to 0, so no rows.
		    int iEndIndex = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size() : (miPageIndex + 1) * NumPerPage;
		    int iBeginIndex = miPageIndex * NumPerPage >= mlist.size() ? (miPageIndex - 1) * NumPerPage : miPageIndex * NumPerPage;
		    iBeginIndex = iBeginIndex < 0 ? 0 : iBeginIndex;
			for(int iindex = iBeginIndex; iindex < iEndIndex; iindex++) {
				try {
					String strLocalFile = (String) mlist.get(iindex).get(("_dir"));
					// Only entries on the visible page are opened, so loading cost grows with
					// NumPerPage rather than with the list size.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					// getDuration is in milliseconds, so it is divided to seconds before
					// formatting. The result replaces "_artist", which the adapter shows in the
					// artist column.
					mlist.get(iindex).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
					// The player must be reset before it can take the next data source. A file
					// that fails to open is reset in the catch and is still listed.
					previewPlayer.reset();
				}catch(Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}
				// Added even when the file could not be opened, so it still appears, with whatever
				// "_artist" it already had.
				mlist1.add(mlist.get(iindex));
			}			
			updateView();
		}
    }
    
    /**
     * Opens the editor on the entry's "_dir" path as the data URI; an index past the end of mlist
     * is ignored, as is any launch error.
     */
    protected void startRingdroidEditor(int index) {
    	try { 
    		if(mlist.size() > index) {
    			String strRingDir = (String)mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent("android.intent.action.EDIT", uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
    	} catch (Exception e) {
 	   	 }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Back during a search clears the filter, reloads the full list and consumes the key.
    	// Otherwise Back gets the default handling, either way.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		if(bSearchState) {
    			bNewIntent = true;
    			bSearchState = false;
                mFilterTxt = "";
                refreshListView();
                return true;
    		}
    	    if(bNewIntent) {
    	    	bNewIntent = false;
    	    	return super.onKeyDown(keyCode, event); 
    	    }
    	}
    	return super.onKeyDown(keyCode, event); 
    }
            
    /**
     * Asks for confirmation and finishes the activity only on OK.
     */
    public void quitSystem()
    {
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
                           })
        .show();
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Item ids are CMD_SEARCH and CMD_RESRESH, which onOptionsItemSelected matches.
    	menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box)
    	     .setIcon(R.drawable.search);
    	menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh)
   	     .setIcon(R.drawable.ic_menu_refresh);
    	return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch(item.getItemId()) {
    	case CMD_SEARCH:
    		onSearchRequested();
    		break;
    	case CMD_RESRESH:
    		// Refresh clears any search filter before reloading.
    		mFilterTxt = "";
    		refreshListView();
    		break;
    	}
        return true;
    }
    
    private void handleIntent(Intent intent) {
    	 // Stores the query and reloads, so getLocalRings filters the list with FilterList.
    	 if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		 String strQuery = intent.getStringExtra(SearchManager.QUERY);
    		 mFilterTxt = strQuery;
    		 bSearchState = true;
    		 // Search results start on the first page; getLocalRings keeps whatever page index it
    		 // finds.
    		 miPageIndex = 0;
    		 refreshListView();
    	 }
    }
    
	public boolean onSearchRequested() {
		// Opens the search bar prefilled with "Search", selected so typing replaces it; local
		// search only, no extra app data.
		startSearch("Search", true, null, false);
		return true;
	}
	
	/**
	 * Each new intent goes to handleIntent, which acts only on ACTION_SEARCH.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Path of the file that the DOWNLOAD_RING_DIALOG OK handler copies and registers.
	 */
	private String mStrFile;
	/**
	 * Index of the last choice picked in that dialog: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType;
}
