/*
 * A paged list screen for ring files: getLocalRings loads every entry from a version-specific
 * folder through POPOnlineUtil.getRings into mlist. It copies the slice for the current page into
 * mlist1, which backs the list adapter. The prev and next buttons, search, refresh and delete all
 * change the shared state (miPageIndex, mFilterTxt, the lists) and then call getLocalRings again,
 * followed by updateView and an adapter notify. Tapping a row opens RingPreviewerActivity with the
 * full list. A long press deletes the file, and a dialog registers a file as ringtone,
 * notification or alarm. setNumPage must run before any reload, because NumPerPage starts at 0 and
 * caclTotalPages divides by it.
 */
package com.quarilio.favorite.ring;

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
import com.quarilio.favorite.R;
import com.quarilio.favorite.SplashActivity;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity
{	
	/**
	 * Rows per page, chosen from the screen size by setNumPage. It is static, so every instance
	 * shares it.
	 */
	public static int NumPerPage = 0;
	
    private AdView adView;
    
	private Animation animation;
	
    /**
     * Current search text matched against each entry's "_dir"; an empty or null value means
     * getLocalRings applies no filter.
     */
    private String mFilterTxt = "";

    private ListView lvRings;
    
    /**
     * Class name that onRecord and startRingdroidEditor put into their edit intents.
     */
    protected static String strEdit;
    private MediaPlayer previewPlayer;
    
    /**
     * Row picked in the set-type dialog; the OK handler treats 0 as ringtone, 1 as notification
     * and 2 as alarm.
     */
    private int miSetType;
    
    /**
     * Path of the file that the set-type dialog copies and registers.
     */
    private String mStrFile;
    
    private ProgressDialog mloadDialog;
    
    /**
     * mlist holds every loaded entry. mlist1 is the current page slice and is the same list object
     * the adapter reads, so it is cleared and refilled in place, never replaced.
     */
    protected ArrayList<HashMap<String, Object>> mlist;
    protected ArrayList<HashMap<String, Object>> mlist1;
    
    private LocalRunnable mLocalRunnable;
    
    private ProgressDialog mStreamingProgressDlg;
    
    private static final String TAG = "RingdroidActivity";
    
    protected static final int REQUEST_CODE_EDIT = 1;
    protected boolean mbGetContentIntent = true;
    /**
     * Absolute index into mlist, computed as page index times NumPerPage plus the row position.
     */
    protected int mCurItemIndex = 0;
    /**
     * False until the first onResume, so the load already done in onCreate is not repeated
     * straight away.
     */
    private boolean mbResume = false;
    
    protected SimpleAdapter mAdapter;
    
    private boolean bSearchState = false;
    
    /**
     * Single permit, so reloads through refreshListView run one at a time.
     */
    private Semaphore semaphore = new Semaphore(1);
    
    private static final int REQUEST_SEARCH_CODE = 100;
    
    /**
     * Set when Back ends a search, so the next Back press falls through to the default handling.
     */
    private boolean bNewIntent = false;
    
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	
	private static final int CMD_PREVIEW = 4;
	
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;
	/**
	 * Zero-based current page and page count; updateView keeps the index inside the count.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
    /**
     * Also fixes NumPerPage through setNumPage, which getLocalRings and caclTotalPages depend on.
     */
    private void initView()
    {
    	mBtnPrev = (ImageButton)findViewById(R.id.prev);
    	mBtnNext = (ImageButton)findViewById(R.id.next);
    	mPageInfo = (TextView)findViewById(R.id.page_info);
    	
    	setNumPage();
    	
    	mBtnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index may briefly go out of range here; the reload's slicing and updateView
				// bring it back in.
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
    	
    	mBtnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * Clamps miPageIndex into [0, miPageTotal-1] and shows the prev and next buttons only where a
     * neighbouring page exists. When miPageTotal is 0 the index stays 0.
     */
    private void updateView()
    {
    	if(miPageIndex<=0)
    	{
    		mBtnPrev.setVisibility(View.GONE);
    		miPageIndex = 0;
    	}
    	else
    	{
    		mBtnPrev.setVisibility(View.VISIBLE);
    	}
    	// With miPageTotal 3, index 2 hides next because 2 < 2 is false; index 1 shows it.
    	if(miPageIndex<miPageTotal-1)
    	{
    		mBtnNext.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mBtnNext.setVisibility(View.GONE);
    		miPageIndex =  Math.max(miPageTotal-1,0);
    	}
    	if(miPageTotal<=0)
    	{
    		// For index 0 of 3 pages, the label reads as the page_info_head text followed by
    		// "1/3".
    		mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
    	}
    	else
    	{
    		StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
    		sb.append(miPageIndex+1).append("/");
    		sb.append(miPageTotal);
    		mPageInfo.setText(sb.toString());
    		
    	}
    }
    
    private void setNumPage()
    {
    	DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Takes the smaller side and caps it at 480. A 1080x1920 screen gives 480 and so 6 rows; a
		// 360x640 screen gives 360, which falls to the default of 5. Only exact sizes 240, 320 and
		// 480 get their own counts.
		int iMinDisplay = Math.min(dm.widthPixels,dm.heightPixels);
		
		if(iMinDisplay>480)
			iMinDisplay = 480;
		switch(iMinDisplay)
		{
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
     * Ceiling division: 13 items at 6 per page gives 2 with remainder 1, so 3 pages; 0 items gives
     * 0 pages. NumPerPage must be nonzero.
     */
    private int caclTotalPages(int iSize)
    {
    	int iTotal = iSize/NumPerPage;
    	if(iSize%NumPerPage!=0)
    		iTotal+=1;
    	return iTotal;
    }
    
    /**
     * Non-cancelable, so the only way out is OK, which finishes the activity.
     */
    private void showFinalAlert(CharSequence message)
    {
        new AlertDialog.Builder(this)
            .setTitle(getResources().getText(R.string.alert_title_failure))
            .setMessage(message)
            .setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                })
            .setCancelable(false)
            .show();
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
    	// The dialog and the player are created before the first getLocalRings, which shows
    	// nothing but uses previewPlayer to measure each item on the page.
    	mloadDialog = new ProgressDialog(this);
    	mloadDialog.setIndeterminate(true);
    	mloadDialog.setMessage("Loading...");
        previewPlayer = new MediaPlayer();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_select);
        initView();
        
        int iAdsIndex = 0;
        
        // A banner is added only when SplashActivity.mAdsList has an entry at index 0, used as the
        // ad unit string.
        int iSize = SplashActivity.mAdsList.size();
        if(iSize>iAdsIndex)
        {
        	String sAds = SplashActivity.mAdsList.get(iAdsIndex);
        	Log.v("SplashActivity","sAds  = "+sAds);
        	adView = new AdView(this,AdSize.BANNER,sAds);
            LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        	layout.addView(adView);
        	adView.loadAd(new AdRequest());
        }
        mlist = new ArrayList<HashMap<String, Object>>();
        mlist1 = new ArrayList<HashMap<String, Object>>();
        try
        {
        	getLocalRings();
            String[] from = { "_artist", "_album", "_title", "_id" };
            // Binds the map keys "_artist", "_album", "_title" and "_id" of each mlist1 entry to
            // the row's views in that order.
            mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, from, new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });
            lvRings=getListView();
            lvRings.setAdapter(mAdapter);
            
    		lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener()
    		{
    			public void onItemClick(AdapterView<?> adapterView,View view,int position,long count)
    			{
    				// The position is within the visible page, so the page offset is added. For
    				// example, page 2 with 5 rows and row 3 gives index 13. The whole mlist goes
    				// along so the previewer can move beyond this page.
    				mCurItemIndex = miPageIndex*NumPerPage+position;
    				Intent intent = new Intent(RingdroidActivity.this,RingPreviewerActivity.class);
    				intent.putExtra("cur_index", mCurItemIndex);
    				intent.putExtra("cur_list", mlist);
    				RingdroidActivity.this.startActivity(intent);
    			}
    		});
    		
    		lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
                public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
                {
                	mCurItemIndex = miPageIndex*NumPerPage+position;
                	RingdroidActivity.this.confirmDelete();
                    return true;
                }
            });
    		
    		mLocalRunnable = new LocalRunnable();
        }
        catch(Exception e)
        {
        	// Any failure while loading or wiring the list ends the screen through the alert,
        	// skipping the animation below.
        	showFinalAlert(e.toString());
        	return;
        }
        
		animation=AnimationUtils.loadAnimation(this,R.anim.grow_from_top);
		lvRings.startAnimation(animation);
		 
    }

    
    /**
     * Removes, in place, every entry whose "_dir" does not contain strTitle, ignoring case; for
     * example "bell" keeps ".../Bells.mp3". Each entry needs a non-null "_dir" string. It then
     * resets to page 0 and fills mlist1 with the first page. The page bounds use mlist.size(),
     * which matches listTmp only when mlist itself is passed, as getLocalRings does.
     */
    private void FilterList(List listTmp,String strTitle)
    {
    	if(strTitle==null || strTitle.length()<0) return;
    	for(int i=0; i<listTmp.size();i++)
    	{
    			HashMap hmRing = (HashMap)listTmp.get(i);
    			String strSong = (String)hmRing.get("_dir");
    			if(!strSong.toLowerCase().contains(strTitle.toLowerCase()))
    			{
    				listTmp.remove(i);
    				// Stepping back compensates for the shift left after remove, so the next
    				// element is not skipped.
    				i--;
    			}
    	}
    	miPageTotal = caclTotalPages(listTmp.size());
		mlist1.clear();
		miPageIndex = 0;
		int iMin;
		int iMax;
		if((miPageIndex+1)*NumPerPage>mlist.size())
			iMax = mlist.size();
		else
			iMax = (miPageIndex+1)*NumPerPage;
		
		iMin = miPageIndex*NumPerPage;
		
		for(int i=iMin;i<iMax;i++)
		{
			mlist1.add((HashMap) listTmp.get(i));
		}
		updateView();
    }
    
    private void refreshListView()
    {
    	try
        {
    		// The permit is released in finally, so an exception during the reload is logged
    		// without blocking later refreshes.
    		semaphore.acquire();
    		getLocalRings();
    		Log.v("zxl","refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    		mAdapter.notifyDataSetChanged();
    	}
    	catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	semaphore.release();
        	
        }
    }
    
	public void onResume()
	{
		Log.v("zxl","onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// On later resumes, LocalRunnable.run is called directly on the UI thread. It shows the
		// dialog and posts the reload, so the updateView and notify below run before the posted
		// reload finishes.
		if(mbResume && mLocalRunnable != null)
		{
			mLocalRunnable.run();
			Log.v("zxl","onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			mbResume  = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The player is created in onCreate and used by each reload; releasing it here frees its
		// native resources.
		previewPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Each call reloads the list; the two other text callbacks below do nothing.
	 */
	public void afterTextChanged(Editable s)
	{
		refreshListView();
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,int after)
	{
		
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}
	
    @Override
    protected AlertDialog onCreateDialog(int id)
    {
        switch (id)
        {
        	case REQUEST_CODE_EDIT:
        		AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.ring_picker_title);
                // Row 0 is shown checked, but miSetType changes only when a row is tapped, so OK
                // without a tap keeps the previous choice, initially 0.
                adb.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() 
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	miSetType = which;
                    }
                })
                .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener()
                {        
                    public void onClick(DialogInterface dialog, int which)
                    {  
                        switch(miSetType)
                        {
	                        case 0:
	                        	// Each branch copies the file with copyMP3 for its type and
	                        	// inserts a MediaStore row with only that type's flag true. It
	                        	// makes the new URI the system default only when the insert
	                        	// returned one, and the toast reports which of the two happened.
	                        	File f = new File(mStrFile);
	                        	if(f.isFile() && f.exists())
	                        	{
	                        		String strCopiedFile = RingPreviewerActivity.copyMP3(getApplicationContext(),f,RingtoneManager.TYPE_RINGTONE);
	                        		ContentValues values = new ContentValues();
	                        		values.put(MediaStore.MediaColumns.DATA, strCopiedFile);
	                        		values.put(MediaStore.MediaColumns.TITLE, f.getName());
	                        		values.put(MediaStore.MediaColumns.SIZE, f.length());
	                        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	                        		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	                        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	                        		values.put(MediaStore.Audio.Media.IS_ALARM, false);
	                        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	                           	 	Uri rawrui = MediaStore.Audio.Media.getContentUriForPath(strCopiedFile);
	                           	 	Uri rui = getContentResolver().insert(rawrui, values);
	                           	 	if (rui != null)
		                           	 	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,RingtoneManager.TYPE_RINGTONE,rui);
	                           	 	Toast.makeText(RingdroidActivity.this, rui != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,1000).show();
	                        	}
	                        	else
	                        	{
	                        		Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed,1000).show();
	                        	}
	                        	break;
	                        case 1:
	                        	File file = new File(mStrFile);
	                        	if(file.isFile() && file.exists())
	                        	{
	                        		String strCopiedFile = RingPreviewerActivity.copyMP3(getApplicationContext(),file,RingtoneManager.TYPE_NOTIFICATION);
	                        		ContentValues values = new ContentValues();
	                        		values.put(MediaStore.MediaColumns.DATA, strCopiedFile);
	                        		values.put(MediaStore.MediaColumns.TITLE, file.getName());
	                        		values.put(MediaStore.MediaColumns.SIZE, file.length());
	                        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	                        		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	                        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
	                        		values.put(MediaStore.Audio.Media.IS_ALARM, false);
	                        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	                           	 	Uri rawrui = MediaStore.Audio.Media.getContentUriForPath(strCopiedFile);
	                           	 	Uri rui = getContentResolver().insert(rawrui, values);
	                           	 	if (rui != null)
		                           	 	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,RingtoneManager.TYPE_NOTIFICATION,rui);
	                           	 	Toast.makeText(RingdroidActivity.this, rui != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,1000).show();
	                        	}
	                        	else
	                        	{
	                        		Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed,1000).show();
	                        	}
	                        	break;
	                        case 2:
	                        	File ffile = new File(mStrFile);
	                        	if(ffile.isFile() && ffile.exists())
	                        	{
	                        		String strCopiedFile = RingPreviewerActivity.copyMP3(getApplicationContext(),ffile,RingtoneManager.TYPE_ALARM);
	                        		ContentValues values = new ContentValues();
	                        		values.put(MediaStore.MediaColumns.DATA, strCopiedFile);
	                        		values.put(MediaStore.MediaColumns.TITLE, ffile.getName());
	                        		values.put(MediaStore.MediaColumns.SIZE, ffile.length());
	                        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	                        		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	                        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	                        		values.put(MediaStore.Audio.Media.IS_ALARM, true);
	                        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	                           	 	Uri rawrui = MediaStore.Audio.Media.getContentUriForPath(strCopiedFile);
	                           	 	Uri rui = getContentResolver().insert(rawrui, values);
	                           	 	if (rui != null)
		                           	 	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,RingtoneManager.TYPE_ALARM,rui);
	                           	 	Toast.makeText(RingdroidActivity.this, rui != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,1000).show();
	                        	}
	                        	else
	                        	{
	                        		Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed,1000).show();
	                        	}
	                        	break;
	                        default:
	                        	break;
                        }
                    }
                 })
                .setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener()
                {  
                    public void onClick(DialogInterface dialog, int which)
                    {  
                         	
                    }
                });
                return adb.create();
    	}
    	return null;
    }
    
    private void confirmDelete()
    {
    	
    	// The path is checked before asking, so an empty "_dir" fails at once without a dialog.
    	String strRootDir = (String) mlist.get(mCurItemIndex).get("_dir");
    	if(strRootDir.length()<=0)
    	{
    		Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,Toast.LENGTH_SHORT).show();
    		return;
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.title_warning)
        .setMessage(R.string.msg_del);
        builder.setPositiveButton(R.string.btn_yes,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	try
            	{
            		// The path is read again when the user confirms, using the same mCurItemIndex
            		// chosen by the long press.
            		String strListPath = (String) mlist.get(mCurItemIndex).get("_dir");
	        		Log.i(TAG,"confirmDelete: "+strListPath);
	            	if(strListPath.length()>0)
	            	{
	            		File f = new File(strListPath);
	            		try
	                	{
	                		if(f.isFile() && f.exists() && f.delete())
	                		{
	                			 Toast.makeText(RingdroidActivity.this,R.string.msg_del_success,1000).show();
	                		}
	                		else
	                		{
	                			Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
	                		}
	                	}
	            		catch (Exception e)
	            		{
	            			e.printStackTrace();
	            			Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
	            		}
	            		// The entry is dropped whether or not the file delete worked.
	            		// getLocalRings then rebuilds both lists from POPOnlineUtil.getRings, and
	            		// its slicing falls back a page if the current one became empty.
	            		mlist.remove(mCurItemIndex);
	            		mAdapter.notifyDataSetChanged();
	            		getLocalRings();
	            		updateView();
	            		mAdapter.notifyDataSetChanged();
	            	}
            	}
            	catch (Exception e)
				{
            		e.printStackTrace();
				}
            }
        })
        .setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	    	
            }
        }).setCancelable(true).show();
    }
    
    private void onRecord()
    {
    	try
    	{
            // Sends an EDIT intent with the literal Uri "record" to the strEdit class; any
            // exception, such as ActivityNotFoundException, is silently swallowed.
            Uri uri = Uri.parse("record");
            Intent intent = new Intent("android.intent.action.EDIT", uri);
            intent.putExtra("was_get_content_intent", mbGetContentIntent);
            intent.setClassName(this, RingdroidActivity.strEdit);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
    	}
    	catch (Exception e)
    	{
    	}
    }

    
    protected void getLocalRings()
    {
    	// Holds mlist's lock so the clear, reload, filter and slice happen as one step for any
    	// other code locking the list.
    	synchronized (mlist)
    	{
    		if(mlist.size()>0)
        		mlist.clear();
    		
    		String strVersion = DefUtils.getAppVersion(getApplicationContext());
    		// The folder is strRingPath followed by version, separator, the app version and a
    		// trailing separator.
    		String strRings = DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
			mlist.addAll(POPOnlineUtil.getRings(strRings));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the current page is saved and restored
				// around it.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			int iMax;
			int iMin;
			// iMax is the smaller of the page end and the list size. With 5 rows, 10 items and
			// page 2, the start 10 is at or past the size, so iMin falls back to 5 and items 5 to
			// 9 are shown. updateView then clamps the index to 1.
			if((miPageIndex+1)*NumPerPage>mlist.size())
				iMax = mlist.size();
			else
				iMax = (miPageIndex+1)*NumPerPage;
			
			// fall back to the previous page when the current one no longer has items
			if(miPageIndex*NumPerPage>=mlist.size())
				iMin = (miPageIndex-1)*NumPerPage;
			else
				iMin = miPageIndex*NumPerPage;
			
			// An empty list at page 0 yields a start of -5; it is clamped to 0 and the loop adds
			// nothing.
			if(iMin<0) iMin=0;
			
			for(int i = iMin;i<iMax;i++)
			{
				try
				{
					String strFile = (String)mlist.get(i).get("_dir");
					// Only items on the visible page are opened, to read their length in seconds
					// into "_artist". Reset returns the player to the idle state, which a new
					// setDataSource requires.
					previewPlayer.setDataSource(strFile);
					previewPlayer.prepare();
					mlist.get(i).put("_artist","Length: "+OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
					previewPlayer.reset();
 				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Reset also on failure, so the next item can load; the entry is still shown,
					// without a length.
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(i) ); 
			}
			updateView();
    	}
    	
    }
    
    /**
     * Shows the loading dialog around a reload, which is posted so that the dialog is drawn
     * first.
     */
    class LocalRunnable implements Runnable
	{
		@Override
		public void run()
		{
			mloadDialog.show();
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					// The dismiss runs even when the reload fails, because refreshListView catches
					// its exceptions.
					mloadDialog.dismiss();
				}
			});
		}
	}

    /**
     * Opens the strEdit editor with the entry's "_dir" path as the data URI, for indices below the
     * list size. Any exception is swallowed.
     */
    protected void startRingdroidEditor(int index)
    {
    	try
    	{
    		if(mlist.size()>index)
    		{
    			String strRingDir = (String)mlist.get(index).get("_dir");
    			
    			Uri uri = Uri.parse(strRingDir);
    			Intent intent = new Intent("android.intent.action.EDIT", uri);
    			intent.putExtra("was_get_content_intent", mbGetContentIntent);
    			intent.setClassName(this, strEdit);
    			startActivityForResult(intent, REQUEST_CODE_EDIT);
    		}
    	}
    	catch (Exception e)
		{
		}
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The first Back during a search clears the filter, reloads the full list and consumes
			// the key. The next Back clears bNewIntent and gets the default handling, as does Back
			// outside a search.
			if(bSearchState)
			{
				bNewIntent = true;
				bSearchState=false;
				mFilterTxt = "";
				refreshListView();
				return true;
			}
			else if(bNewIntent)
			{
				bNewIntent = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	 
	
	/**
	 * Asks before leaving; only OK finishes the activity, and Cancel leaves everything as it was.
	 */
	public void quitSystem()
    {
    	new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			
			}
		})
		.show();
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The item ids are the CMD_SEARCH and CMD_RESRESH constants that onOptionsItemSelected
		// switches on.
		menu.add(0,CMD_SEARCH,0, R.string.search_edit_box).setIcon(R.drawable.search);
		
		menu.add(0,CMD_RESRESH,0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
    	switch(item.getItemId())
    	{
    		case CMD_SEARCH:
    			onSearchRequested();
    			break;
    		case CMD_RESRESH:
    			// Refresh clears the filter but leaves bSearchState unchanged, so after a search
    			// the next Back still takes the search branch in onKeyDown.
    			mFilterTxt = "";
    			refreshListView();
				break;
			default:
				break;
    	}
    	return true;
    }
   
	// ---------------------搜索 代码开始 ：
    private void handleIntent(Intent intent)
    {
        // Only search intents are handled here. The query is stored in mFilterTxt and the list
        // reloaded, which getLocalRings filters by it.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
        	String query = intent.getStringExtra(SearchManager.QUERY);
        	mFilterTxt = query;
        	bSearchState = true;
        	// Results start on the first page; getLocalRings keeps this index through the filter
        	// step.
        	miPageIndex = 0;
        	refreshListView();
        }
    }
    
    @Override
    public boolean onSearchRequested()
    {
    	// Opens the search bar with "Search" as the pre-selected initial text, no extra app data
    	// and a local, not global, search.
    	startSearch("Search", true, null, false);
    	return true;
    } 
    
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// New intents come through here; handleIntent ignores any whose action is not
		// ACTION_SEARCH.
		handleIntent(intent);
	}
}
