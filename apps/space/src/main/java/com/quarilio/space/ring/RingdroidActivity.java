/*
 * Lists the ring files found under a directory built from DefUtils.strRingPath and the app
 * version, one screen-sized page at a time, and lets the user preview, delete or assign them.
 * getLocalRings rescans the directory into mlist, applies any search text through FilterList, and
 * copies the current page into mlist1, which backs the SimpleAdapter. NumPerPage comes from the
 * shorter screen side, and miPageIndex and miPageTotal drive the arrows and page label through
 * updateView. Row positions are turned back into mlist indexes before opening
 * RingPreviewerActivity or deleting. Reloads through refreshListView are serialised by a
 * one-permit semaphore, and each resume after the first reloads behind a loading dialog through
 * LocalRunnable.
 */
package com.quarilio.space.ring;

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
import com.quarilio.space.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Paged list of the locally stored rings. Tapping an item opens the
 * previewer, a long press offers to delete the file.
 */
public class RingdroidActivity extends ListActivity {
    private static final String TAG = "RingdroidActivity";
    /**
     * Dialog id handled by onCreateDialog, which builds the ring-type picker for it.
     */
    private static final int CMD_EDIT = 1;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    /**
     * Menu item ids added in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
     */
    public static final int CMD_SEARCH = 5;
    private static final int CMD_RESRESH = 6;
    private static final int REQUEST_SEARCH_CODE = 100;
    private ImageButton mBtnNext;
    private ImageButton mBtnPrev;
    private String mFilterTxt = "";
    /**
     * Rows per page, set by setNumPage from initView; caclTotalPages divides by it, so it must be
     * set before the first getLocalRings.
     */
    public static int NumPerPage = 0;
    /**
     * Class name given to Intent.setClassName by onRecord and startRingdroidEditor.
     */
    protected static String strEdit ;
    private ListView lvRings ;
    /**
     * Every ring after filtering; each map holds the file path under "_dir", and getLocalRings
     * writes the formatted length into "_artist" for rows it shows.
     */
    protected ArrayList<HashMap<String, Object>> mlist ;
    /**
     * Current page only, holding the same map objects as mlist; the adapter keeps this reference,
     * so it is cleared and refilled in place, never replaced.
     */
    protected ArrayList<HashMap<String, Object>> mlist1 ;
    protected SimpleAdapter mAdapter;
    protected boolean mbGetContentIntent = true;
    /**
     * Index into the full mlist, not the row position on the page.
     */
    protected int mCurItemIndex = 0;
    /**
     * False until the first onResume, so that first resume, which follows the load in onCreate,
     * does not reload again.
     */
    private boolean mbResume = false;
    /**
     * True while a search filter is applied; the back key clears the filter first instead of
     * leaving.
     */
    private boolean bSearchState = false;
    /**
     * One permit, so reloads in refreshListView run one at a time.
     */
    private Semaphore semaphore = new Semaphore(1);
    /**
     * Set when back cleared a search and cleared again on the next back press, which then goes to
     * the default handling.
     */
    private boolean bNewIntent = false;
    /**
     * Choice index from the ring-type list; the OK handler treats 0 as ringtone, 1 as notification
     * and 2 as alarm.
     */
    private int miSetType;
    private int miPageIndex = 0;
    private int miPageTotal = 0;
    private String mStrFile;
    /**
     * Reused only to read durations in getLocalRings and released in onDestroy.
     */
    private MediaPlayer previewPlayer ;
    private ProgressDialog mloadDialog ;
	private ProgressDialog mStreamingProgressDlg;
    private Animation animation ;
    private TextView mPageInfo ;
    private LocalRunnable mLocalRunnable ;
    private AdView adView;

    /**
     * Must run after setContentView so the views exist, and before getLocalRings so NumPerPage is
     * set.
     */
    private void initView(){
    	mBtnPrev = (ImageButton) findViewById(R.id.prev);
    	mBtnNext = (ImageButton) findViewById(R.id.next);
    	mPageInfo = (TextView) findViewById(R.id.page_info);
    	setNumPage();
    	mBtnPrev.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			// Going below zero is undone by the clamp in updateView, which getLocalRings calls
    			// after slicing.
    			miPageIndex--;
    			getLocalRings();
    			updateView();
    			mAdapter.notifyDataSetChanged();
    		}
    	});
    	mBtnNext.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			// getLocalRings copes with an index past the last page: it slices the page before
    			// it and updateView then clamps the index back.
    			miPageIndex++;
    			getLocalRings();
    			updateView();
    			mAdapter.notifyDataSetChanged();
    		}
    	});
    }
    
    /**
     * Keeps miPageIndex inside [0, miPageTotal-1] and hides whichever arrow would leave that
     * range. When there are no pages, the index stays 0 and the label shows "0/0".
     */
    private void updateView(){
    		if(miPageIndex <= 0){
    			mBtnPrev.setVisibility(View.GONE);
    			miPageIndex = 0;
    		}else{
    			mBtnPrev.setVisibility(View.VISIBLE);
    		}
    		// With miPageTotal 3, index 1 shows the next arrow and index 2 hides it.
    		if(miPageIndex < miPageTotal-1){
    			mBtnNext.setVisibility(View.VISIBLE);
    		}else{
    			mBtnNext.setVisibility(View.GONE);
    			miPageIndex = Math.max(miPageTotal-1,0);
    		}
    	if(miPageTotal <= 0){
    		String sDownloadPage = getResources().getString(R.string.page_info_head)+"0/0";;
    		mPageInfo.setText(sDownloadPage.toString());
    	}else{
    		StringBuilder sPageNum = new StringBuilder(getResources().getString(R.string.page_info_head));
    		// The label is one-based, so index 0 of 3 pages reads "1/3".
    		sPageNum.append((miPageIndex + 1)).append("/");
    		sPageNum.append((miPageTotal));
    		mPageInfo.setText(sPageNum.toString());
    	}
    }
    
    private void setNumPage(){
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Uses the shorter side so rotation does not change the page size; only exact matches are
    	// special-cased, so a 720x1280 screen gives 720 and the default of 5.
    	int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
    	switch(iMinDisplay){
    	case 240://QVGA
    		NumPerPage = 4;
    		break;
    	case 320://HVGA
    		NumPerPage = 5;
    		break;
    	case 480://WVGA
    		NumPerPage = 6;
    		break;
    	// Reached only when the shorter side is exactly 1280 pixels.
    	case 1280:
    		NumPerPage = 6;
    		break;
    	default:
    		NumPerPage = 5;
    		break;
    	}
    }
    
    /**
     * Ceiling division: 11 items at 5 per page gives 2 with remainder 1, so 3 pages; 0 items gives
     * 0 pages.
     */
    private int caclTotalPages(int itemCount){
    	int iPages = itemCount / NumPerPage ;
    	if(itemCount % NumPerPage != 0){
    		iPages ++ ;
    	}
    	return iPages;
    }
    
    /**
     * Non-cancelable; OK finishes the activity, since it is shown when the list could not be set
     * up.
     */
    private void showFinalAlert(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(getResources().getText(R.string.alert_title_failure))
        .setMessage(message);
	
	    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	        
	        public void onClick(DialogInterface dialog, int id) {
	            finish();
	        }
	    })
	            .setCancelable(false)
	            .show();
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The dialog and player are made first because getLocalRings, called below, already uses
    	// the player.
    	mloadDialog = new ProgressDialog(this);
    	mloadDialog.setIndeterminate(true);
    	mloadDialog.setMessage("Loading...");
    	previewPlayer = new MediaPlayer();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_select);
        initView();
        
        adView =new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
	    layout.addView(adView);
        adView.loadAd(new AdRequest());
          
        // Both lists must exist before getLocalRings, which locks on mlist and fills mlist1.
        mlist = new ArrayList<HashMap<String, Object>>();
        mlist1 = new ArrayList<HashMap<String, Object>>();
        // Any failure here is shown in an alert, and onCreate returns before the animation below.
        try {
            getLocalRings();
            // Each key fills the row view at the same position in the id array, so "_id" goes to
            // row_icon.
            String[] from = new String[] { "_artist", "_album", "_title", "_id" };
            mAdapter = new SimpleAdapter(this, mlist1,
                    R.layout.ring_select_row, from, new int[] {
                            R.id.row_artist, R.id.row_album, R.id.row_title,
                            R.id.row_icon });
            lvRings = getListView();
            lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Row position on the current page mapped to mlist: page index 1 with 5 per
					// page and row 3 gives 8.
					mCurItemIndex = miPageIndex*NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list is passed so the previewer can move beyond the current page.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});
            lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                	mCurItemIndex = miPageIndex*NumPerPage + position;
                    confirmDelete();
                    return true;
                }
            });
            // Created only when setup succeeded; onResume reloads only while this is non-null.
            mLocalRunnable = new LocalRunnable();
        } catch (Exception e) {
	    	showFinalAlert(e.toString());
	    	return;
	    }
		
        animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        lvRings.startAnimation(animation);
    }
    
    /**
     * Drops from the list, in place, every entry whose "_dir" path does not contain the filter,
     * ignoring case, then slices the first page into mlist1.
     */
    private void FilterList(List lst, String strFilter) {
        if (strFilter == null || strFilter.length() < 0)
            return;
        int i = 0;
        for (i = 0; i < lst.size(); i++) {
            String string = (String) ((HashMap) lst.get(i)).get("_dir");
            if (!string.toLowerCase().contains(strFilter.toLowerCase()))
            {
                lst.remove(i);
                // Stepping back keeps i on the entry that shifted into the removed slot; without
                // it the next entry would be skipped.
                i--;
            }
        }
        // Page count now follows the filtered size.
        miPageTotal = caclTotalPages(lst.size());
        mlist1.clear();
        miPageIndex = 0 ;//避免第1，2页删除掉，索引指向头，防止指向-1
        int iMax,iMin ;
    	if((miPageIndex + 1) * NumPerPage > mlist.size()){
    		iMax = mlist.size();
    	}else{
    		iMax = (miPageIndex + 1) * NumPerPage ;
    	}
    	iMin = miPageIndex * NumPerPage ;
    	for(i = iMin; i < iMax; i++){
        	mlist1.add((HashMap<String, Object>)lst.get(i));
        }
        updateView();
    }

    /**
     * Reloads the list and tells the adapter; any exception is only printed, so the adapter is
     * then not notified.
     */
    private void refreshListView() {
        try {
            semaphore.acquire();
			getLocalRings();
            Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            mAdapter.notifyDataSetChanged();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            semaphore.release();
        }
    }
    
    @Override
    public void onResume(){
    	Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    	// Returning from the previewer may leave files changed, so each later resume reloads; the
    	// reload itself is posted by LocalRunnable and runs after this method, and refreshListView
    	// then notifies the adapter again.
    	if(mbResume && mLocalRunnable != null){
    				mLocalRunnable.run();
    				Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
	        		updateView();
	        		mAdapter.notifyDataSetChanged();
    	}else{
    		mbResume = true;
    	}
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// Frees the native player used for duration lookups.
    	previewPlayer.release();
    	super.onDestroy();
    }

    /**
     * Reloads through refreshListView; the text is not read, the filter comes from mFilterTxt.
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
     * Only CMD_EDIT produces a dialog, a single-choice list of ring types that assigns the file at
     * mStrFile; other ids return null.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        switch (id) {
            case CMD_EDIT: {
            	AlertDialog.Builder builder;
				AlertDialog alertDialog;
				builder = new AlertDialog.Builder(RingdroidActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ring_picker_title);
				// Item 0 starts checked, which matches miSetType's initial value of 0.
				builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						miSetType = which ;
					}
				});

				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								File f = null ;
								// Each case checks the file, copies it with
								// RingPreviewerActivity.copyMP3 for that ring type, inserts a
								// MediaStore row with only that type's flag true, and sets it as
								// the default only when the insert returned a Uri.
								switch(miSetType){
								case 0://铃声
									f = new File(mStrFile);
					                if (!f.isFile() || !f.exists())
					                {
					                	Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed,1000).show();
					                    break;
					                }
				                    String dest = RingPreviewerActivity.copyMP3(getApplicationContext(), f, RingtoneManager.TYPE_RINGTONE);
				                    ContentValues cv = new ContentValues();
				                    cv.put(MediaStore.Audio.Media.DATA, dest);
				                    cv.put(MediaStore.Audio.Media.TITLE, f.getName());
				                    // Size and title come from the source file, while DATA points
				                    // at the copy.
				                    cv.put(MediaStore.Audio.Media.SIZE, f.length());
				                    cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
				                    cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				                    cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				                    cv.put(MediaStore.Audio.Media.IS_ALARM, false);
				                    cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
					                // The content Uri is chosen from the copy's path, internal or
					                // external storage.
					                Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest);
				                	Uri newUri = getContentResolver().insert(uri, cv);
				                	if (newUri != null)
					                	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
				                	Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
									break;
								case 1://通知
									f = new File(mStrFile);
					                if (!f.isFile() || !f.exists())
					                {
					                	Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed,1000).show();
					                    break;
					                }
				                    String dest1 = RingPreviewerActivity.copyMP3(getApplicationContext(), f,RingtoneManager.TYPE_NOTIFICATION);
				                    ContentValues cv1 = new ContentValues();
				                    cv1.put(MediaStore.Audio.Media.DATA, dest1);
				                    cv1.put(MediaStore.Audio.Media.TITLE, f.getName());
				                    cv1.put(MediaStore.Audio.Media.SIZE, f.length());
				                    cv1.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
				                    cv1.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				                    cv1.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				                    cv1.put(MediaStore.Audio.Media.IS_ALARM, false);
				                    cv1.put(MediaStore.Audio.Media.IS_MUSIC, false);
					                Uri uri1 = MediaStore.Audio.Media.getContentUriForPath(dest1);
				                	Uri newUri1 = getContentResolver().insert(uri1, cv1);
				                	if (newUri1 != null)
					                	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri1);
				                	Toast.makeText(RingdroidActivity.this, newUri1 != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
				                	break;
								case 2:
									f = new File(mStrFile);
					                if (!f.isFile() || !f.exists())
					                {
					                	Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed,1000).show();
					                    break;
					                }
				                    String dest2 = RingPreviewerActivity.copyMP3(getApplicationContext(), f, RingtoneManager.TYPE_ALARM);
				                    ContentValues cv2 = new ContentValues();
				                    cv2.put(MediaStore.Audio.Media.DATA, dest2);
				                    cv2.put(MediaStore.Audio.Media.TITLE, f.getName());
				                    cv2.put(MediaStore.Audio.Media.SIZE, f.length());
				                    cv2.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
				                    cv2.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				                    cv2.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				                    cv2.put(MediaStore.Audio.Media.IS_ALARM, true);
				                    cv2.put(MediaStore.Audio.Media.IS_MUSIC, false);
					                Uri uri2 = MediaStore.Audio.Media.getContentUriForPath(dest2);
				                	Uri newUri2 = getContentResolver().insert(uri2, cv2);
				                	if (newUri2 != null)
					                	RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri2);
				                	Toast.makeText(RingdroidActivity.this, newUri2 != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
				                	break;
								default:
									break;
								}

							}
						}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton){
		                    }
	            });
				alertDialog = builder.create();
				return alertDialog;
			}
            default:
                break;
        }
        return null;

    }

    /**
     * Rejects an entry with an empty path with a toast before asking; otherwise confirms, then
     * deletes the file at mCurItemIndex and reloads.
     */
    private void confirmDelete() {
    	
        if (((String)mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
            Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this).setTitle(R.string.title_warning)// 提示框标题

                .setMessage(R.string.msg_del)// 提示内容

                .setPositiveButton(R.string.btn_yes,// 确定按钮事件

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String strFilePath;
                            strFilePath = (String)mlist.get(mCurItemIndex).get("_dir");
                            Log.i(TAG,"confirmDelete: "+strFilePath);
                            if (strFilePath.length() > 0) {

                                File f = new File(strFilePath);
                                try {
                                    // The toast reports success only when the path is a file and
                                    // delete returned true.
                                    if (f.isFile() && f.exists() && f.delete()) {
                                        Toast.makeText(RingdroidActivity.this,
                                                R.string.msg_del_success, 1000)
                                                .show();
                                    }
                                    else {
                                        Toast.makeText(RingdroidActivity.this,
                                                R.string.msg_del_fail, 1000)
                                                .show();
                                    }
                                }
                                catch (Exception err) {
                                    err.printStackTrace();
                                    Toast.makeText(RingdroidActivity.this,
                                            R.string.msg_del_fail, 1000)
                                            .show();
                                }
                                // The entry leaves mlist even if the delete failed, but
                                // getLocalRings below rescans the directory, so a file that
                                // survived shows up again.
                                mlist.remove(mCurItemIndex);
                                mAdapter.notifyDataSetChanged();
                                getLocalRings();
                                updateView();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).setNegativeButton(R.string.btn_cancel,// 取消按钮事件
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }

                }).setCancelable(true);

        AlertDialog al = builder.create();

        al.show();

    }

    /**
     * Opens the editor class strEdit for a new recording; any exception while starting it is
     * ignored.
     */
    private void onRecord() {
        try {

            Uri uri = Uri.parse("record");
            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
            intent.putExtra("was_get_content_intent", mbGetContentIntent);
            intent.setClassName(this, strEdit);
            startActivityForResult(intent, REQUEST_CODE_EDIT);

        }
        catch (Exception e) {
        }

    }

    /**
     * Request code for the editor started by onRecord and startRingdroidEditor.
     */
    protected static final int REQUEST_CODE_EDIT = 1;

    /**
     * Locks on mlist, rescans the ring directory, filters if search text is set, recomputes the
     * page count, and copies the rows for miPageIndex into mlist1.
     */
    protected void getLocalRings() {
        synchronized (mlist) {
            if (mlist.size() > 0) {
            	mlist.clear();
            }
            	String strVersion = DefUtils.getAppVersion(getApplicationContext());
    		// The path is DefUtils.strRingPath, then "version", then the app version, each
    		// followed by a separator.
    		mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator));
    		if (mFilterTxt != null && mFilterTxt.length() > 0) {
    			// FilterList resets miPageIndex to 0 and fills mlist1 itself; the index is
    			// restored so the slice below uses the page the user was on.
    			int iPage = miPageIndex;
    			FilterList(mlist, mFilterTxt);
    			miPageIndex = iPage;
    		}
            miPageTotal = caclTotalPages(mlist.size());
            mlist1.clear();
            int iMax,iMin ;
        	if((miPageIndex + 1) * NumPerPage > mlist.size()){
        		iMax = mlist.size();
        	}else{
        		iMax = (miPageIndex + 1) * NumPerPage ;
        	}
        	// An index past the end slices the previous page: 10 items at 5 per page with index 2
        	// gives iMax 10 and iMin 5, and updateView then moves the index to 1.
        	if(miPageIndex * NumPerPage >= mlist.size()){
        		iMin = (miPageIndex-1) * NumPerPage ;
        	}else {
        		iMin = miPageIndex * NumPerPage ;
			}
        	if(iMin < 0) {
        		iMin = 0;
			}
            // Only the rows on this page are probed for their length, which keeps each reload to
            // at most NumPerPage prepares.
            for (int i = iMin; i < iMax; i++) {
                try {
                    String strFile = (String) mlist.get(i).get(
                    		"_dir");
                    // The player must be reset after each file, or the next setDataSource fails.
                    // If prepare throws, the catch resets it, and the row is still added without a
                    // length.
                    previewPlayer.setDataSource(strFile);
		            previewPlayer.prepare();
                    mlist.get(i).put("_artist",
                            "Length: "+OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
		            previewPlayer.reset();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    previewPlayer.reset();
                }
                mlist1.add(mlist.get(i));
            }
            updateView();
        }
    }

    /**
     * Opens the editor class strEdit on the "_dir" path of the given mlist entry, skipping indexes
     * past the end; any exception while starting it is ignored.
     */
    protected void startRingdroidEditor(int iIndex_) {
        try {
            if (mlist.size() > iIndex_) {
            	String strRingDir = (String)mlist.get(iIndex_).get("_dir");
            	Uri uri = Uri.parse(strRingDir);
            	Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.putExtra("was_get_content_intent", mbGetContentIntent);
                intent.setClassName(this, strEdit);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a search is shown clears the filter, reloads the full list and consumes the
        // key so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bSearchState == true) {
                bNewIntent = true;
                bSearchState = false;
                mFilterTxt = "";
                refreshListView();
                return true;
            }else if(bNewIntent){
                bNewIntent = false ;
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks before finishing the activity; cancel only closes the dialog.
     */
    public void quitSystem() {
	    // Exit the app
	    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice))
	        .setMessage(getResources().getString(R.string.txt_quit_body))
	        .setIcon(R.drawable.icon)
        .setPositiveButton(getResources().getString(R.string.btn_ok),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	finish();
                }
        })
        .setNegativeButton(getResources().getString(R.string.btn_cancel),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
        })
        .show();
	}

    /**
     * Adds the search and refresh items with their icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
                R.drawable.search);
        menu.add(0, CMD_RESRESH, 0,R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case CMD_SEARCH:
                this.onSearchRequested();
                break;

            // Clears the filter before reloading so the full list returns; bSearchState is left
            // unchanged.
            case CMD_RESRESH:
                mFilterTxt = "";
                refreshListView();
                break;

            default:
                break;
        }
        // Returns true for every item, including unknown ones.
        return true;
    }

    /**
     * Stores the query in mFilterTxt and reloads the list, which getLocalRings filters by it.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            String query = intent.getStringExtra(SearchManager.QUERY);
            mFilterTxt = query;
            // Marks the search so the next back press clears it.
            bSearchState = true;
            // Results start at the first page, since the old index may not exist in the filtered
            // list.
            miPageIndex = 0;
            refreshListView();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search box with "Search" preselected as the initial query, no app data and a
        // local rather than global search.
        startSearch("Search", true, null, false);
        return true;
    }

    /**
     * Search results sent to this activity while it runs arrive here and are applied by
     * handleIntent.
     */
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
    	 * Shows a dialog, so it must run on the UI thread, as it does when called from onResume.
    	 */
    	public void run(){
    		RingdroidActivity.this.mloadDialog.show();
	        RingdroidActivity.this.lvRings.post(new Runnable() {
	        	public void run() {
	        		RingdroidActivity.this.refreshListView();
	        		RingdroidActivity.this.mloadDialog.dismiss();
	        	}
	        });
		}
    }
    
}
