/*
 * Lists ringtone files from a versioned app directory a page at a time, and lets the user preview,
 * delete, search or refresh them. getLocalRings reloads mlist from POPOnlineUtil.getRings and
 * applies the search text through FilterList. It then copies the current page into mlist1, which
 * backs the SimpleAdapter, after putting each shown file's duration, read with the shared
 * MediaPlayer, into its "_artist" field. The page buttons, back key, refresh item, search intents
 * and later onResume calls change miPageIndex or mFilterTxt and then reload, directly or through
 * refreshListView, which holds a one-permit semaphore. A tap opens RingPreviewerActivity with the
 * whole list and an absolute index, a long press asks to delete the file, and dialog id 1
 * registers mStrFile as the default ringtone, notification or alarm.
 */
package com.quarilio.iphoneTandroid.ring;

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
import com.quarilio.iphoneTandroid.R;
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

    private static final String TAG = "RingdroidActivity";
	protected static final int REQUEST_CODE_EDIT = 1;
	/**
	 * Class name passed to setClassName when onRecord or startRingdroidEditor launches the editor
	 * activity.
	 */
	protected static String strEdit;
    private static final int CMD_EDIT = 1;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    public static final int CMD_SEARCH = 5;
    private static final int CMD_RESRESH = 6;
	private static final int REQUEST_SEARCH_CODE = 100;

	private ListView lvRings = null;
    /**
     * Rows per page, set by setNumPage from the screen's shorter side; caclTotalPages divides by
     * it, so setNumPage has to run before any page math.
     */
    public static int NumPerPage = 0;

	private Animation animation;

	protected SimpleAdapter mAdapter;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mloadDialog;
	private LocalRunnable mLocalRunnable;

	/**
	 * Full list of ring maps after any filter; mCurItemIndex and the previewer's index are
	 * positions in this list, not in the page.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * Rows of the current page only, and the adapter's data: it is cleared and refilled in place
	 * so the adapter keeps seeing the same list object.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
    private String mFilterTxt = "";
	
	private AdView adView;
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute position in mlist, computed as miPageIndex*NumPerPage plus the tapped row.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * Reused for every file whose duration is read; it is reset after each file so setDataSource
	 * can be called again, and released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
    private ImageButton mBtnPrev, mBtnNext;
    private TextView mPageInfo;
    /**
     * Stays false through the first onResume after onCreate, which has already loaded the list, so
     * only later resumes reload.
     */
    private boolean mbResume = false;

    /**
     * True while a search filter is applied; the back key then clears the filter instead of
     * leaving.
     */
    private boolean bSearchState = false;
	/**
	 * One permit, so refreshListView calls run one at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * Set when back clears a search, so the following back press goes to the default handling.
	 */
	private boolean bNewIntent = false;

    //Set Type
    private int miSetType;
    /**
     * Path of the file that the picker dialog copies and registers.
     */
    private String mStrFile;

    private int miPageIndex = 0;  //页码从0开始
    private int miPageTotal = 0;  //总页数

    /**
     * Needs setContentView first, since it looks up views from the layout.
     */
    private void  initView(){
        mBtnPrev = (ImageButton)findViewById(R.id.prev);
        mBtnNext = (ImageButton)findViewById(R.id.next);
        mPageInfo = (TextView)findViewById(R.id.page_info);
        // Run before the listeners or any reload, so NumPerPage is non-zero when pages are
        // counted.
        setNumPage();
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous button is hidden on page 0, so the index stays at 0 or above;
                // getLocalRings reads the new index to pick rows and notifyDataSetChanged redraws
                // them from mlist1.
                miPageIndex--;
                getLocalRings();
                updateView();
                mAdapter.notifyDataSetChanged();
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next button is hidden on the last page; if a reload shrinks the list,
                // updateView clamps the index back.
                miPageIndex++;
                getLocalRings();
                updateView();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clamps miPageIndex to 0..miPageTotal-1 and shows only the buttons that lead to an existing
     * page. When miPageTotal is 0 the index stays 0.
     */
    private void updateView(){
        //处理页码，页码从0开始
        if(miPageIndex <= 0){
            mBtnPrev.setVisibility(View.GONE);
            miPageIndex = 0;
        } else {
            mBtnPrev.setVisibility(View.VISIBLE);
        }
        // Example: 3 pages, index 2 gives no next button; index 5 is clamped to 2.
        if(miPageIndex < (miPageTotal - 1)){
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.GONE);
            miPageIndex = Math.max(miPageTotal -1, 0);
        }
        // With pages the text is the header plus a one-based position, e.g. index 1 of 3 shows
        // "2/3".
        if(miPageTotal <= 0){
            mPageInfo.setText(getResources().getString(R.string.page_info_head)+"0/0");
        } else {
            StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
            sb.append(miPageIndex + 1).append("/");
            sb.append(miPageTotal);
            mPageInfo.setText(sb.toString());
        }
    }

    /**
     * Example: a 480x800 screen has shorter side 480 and gets 6 rows; 720x1280 has shorter side
     * 720, falls to the default and gets 5.
     */
    private void setNumPage(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);//得到分辨率
        int iMinDisplay = Math.min(dm.widthPixels ,dm.heightPixels); //得到最小边
        switch (iMinDisplay){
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
     * Ceiling division: 13 items at 5 per page give 2 full pages plus a remainder of 3, so 3
     * pages; 0 items give 0 pages.
     */
    private int caclTotalPages(int size){
        int TotalPages = 0;
        TotalPages = size/ NumPerPage;
        if(((size%NumPerPage) != 0)){
            TotalPages += 1;
        }
        return TotalPages;
    }

    /**
     * Not cancelable, so the user has to press OK, which finishes the activity.
     */
    private void showFinalAlert(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message);

        builder.setPositiveButton(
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
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		// The dialog and player are created before any reload can use them; getLocalRings at setup
		// reads durations with previewPlayer.
		mloadDialog = new ProgressDialog(this);

		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		//需要较早的应用ProgressDialog，首要将其全局变量中初始化，以保证其他方法回调时可以使用本地Dialog对象
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);

        // Sets NumPerPage before getLocalRings pages the list.
        initView();
		// banner ad
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());


		// List Setting
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		try
		{
			// Fills mlist1 before the adapter is built over it.
			getLocalRings();
			// Each key's value in a row map is bound to the view at the same position of the id
			// array.
			String[] strFields = new String[] { "_artist", "_album", "_title","_id" };
			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, strFields, 
					//strFields中字段的取值
					new int[] {R.id.row_artist, R.id.row_album, R.id.row_title,R.id.row_icon });
			lvRings = getListView();
			lvRings.setAdapter(mAdapter);


			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int itemindex, long id) {
					// Example: page 2, row 3, 5 per page gives absolute index 13.
					mCurItemIndex = miPageIndex*NumPerPage + itemindex;
					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// Passes the whole list so the previewer can use the absolute index and move
					// past the current page.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
	
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurItemIndex = miPageIndex*NumPerPage + position;
					confirmDelete();
					return true;
				}
			});
			mLocalRunnable = new LocalRunnable();

		} catch (Exception e) {
			// Any failure in list setup shows the alert and returns before the animation starts.
			showFinalAlert(e.toString());
			return;
		}    

		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

    /**
     * Removes in place each entry whose "_dir" path does not contain txt, ignoring case, then
     * resets to page 0 and refills mlist1 with the first page.
     */
    private void FilterList(List list, String txt)
    {
        int i = 0;
        if(null == txt || txt.length() < 0)
            return;
        for (i = 0; i < list.size(); i++)
        {
            HashMap map = (HashMap) list.get(i);
            String strTitle = (String) map.get("_dir");
            if (!strTitle.toLowerCase().contains(txt.toLowerCase()))
            {
                // Stepping i back makes the loop test the element that slid into the removed slot:
                // for "a","b","ab" and filter "a", removing "b" at 1 leaves "ab" at 1, which is
                // tested next.
                list.remove(i);
                i--;
            }
        }
        miPageTotal = caclTotalPages(list.size());
        //重新刷新一页
        mlist1.clear();
        miPageIndex = 0;
        int imax = (miPageIndex + 1)*NumPerPage;
        //add之前需要判断大小
        if((miPageIndex + 1)*NumPerPage > mlist.size()){
            imax = mlist.size();
        }
        for(i = (miPageIndex)*NumPerPage; i < imax; i++){
            mlist1.add((HashMap)list.get(i));
        }

        updateView();
    }
    
	private void refreshListView() 
	{
		try
		{
			// Blocks while another refresh holds the permit; finally gives it back even when the
			// reload throws.
			semaphore.acquire();
			getLocalRings();
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
			}catch(Exception e)
		   {
			   e.printStackTrace();
		   }
		   
		   finally{
			   
			   semaphore.release(); 
		   }
		
	}

	/**
	 * Lock and unlock also bring the activity here, so every later resume reloads the list with
	 * the loading dialog.
	 */
	public void onResume() {
		//注意，android屏幕锁屏再解锁时也会调用onResume
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (mbResume && mLocalRunnable != null) {
			// Called directly, so the dialog shows now and the reload runs later as a task posted
			// to the list view.
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			 
			mbResume = true;
			//oncreate方法已经执行完毕
		} 
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Same callback shapes as a text watcher: a finished edit reloads the list, the other two do
	 * nothing.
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
     * Only id 1 builds a dialog, the type picker for mStrFile; other ids get null.
     */
    @Override    
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog adlg = null;
        if (id != 1) {
            return adlg;
        }

            // 设置为铃声、通知、闹钟
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.ring_picker_title);

            // Row 0 starts checked; each click stores the row in miSetType, which the OK handler
            // reads.
            b.setSingleChoiceItems(
                    R.array.ring_types, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            miSetType = whichButton;
                        }
                    })
                    .setPositiveButton(
                            R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    switch (miSetType) {
                                        case 0: //ringtone
                                        {
                                            // Each case copies the file with copyMP3 for its type,
                                            // then adds the copy to MediaStore with only that
                                            // type's flag set.
                                            File oldFile = new File(mStrFile);
                                            if (oldFile.isFile() && oldFile.exists()) {
                                                String filenew = RingPreviewerActivity.copyMP3(
                                                        getApplicationContext(), oldFile, RingtoneManager.TYPE_RINGTONE);
                                                ContentValues content = new ContentValues();
                                                // DATA is the copied path, while title and size are
                                                // taken from the source file.
                                                content.put(MediaStore.MediaColumns.DATA, filenew);
                                                content.put(MediaStore.MediaColumns.TITLE, oldFile.getName());
                                                content.put(MediaStore.MediaColumns.SIZE, oldFile.length());
                                                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                                content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                                content.put(MediaStore.Audio.Media.IS_ALARM, false);
                                                content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                                // The content table, internal or external, is chosen
                                                // from the copy's path.
                                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(filenew);
                                                Uri uri = getContentResolver().insert(newUri, content);
                                                // The default is changed only when the insert
                                                // returned a row; the toast reports the same result.
                                                if (uri != null)
                                                    RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, uri);
                                                Toast.makeText(RingdroidActivity.this, uri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
                                            } else {
                                                Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
                                            }
                                            break;
                                        }
                                        case 1: //notification
                                        {
                                            // Same steps as the ringtone case, with the
                                            // notification flag and type.
                                            File oldFile = new File(mStrFile);
                                            if (oldFile.isFile() && oldFile.exists()) {
                                                String filenew = RingPreviewerActivity.copyMP3(
                                                        getApplicationContext(), oldFile, RingtoneManager.TYPE_NOTIFICATION);
                                                ContentValues content = new ContentValues();
                                                content.put(MediaStore.MediaColumns.DATA, filenew);
                                                content.put(MediaStore.MediaColumns.TITLE, oldFile.getName());
                                                content.put(MediaStore.MediaColumns.SIZE, oldFile.length());
                                                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                                content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                                content.put(MediaStore.Audio.Media.IS_ALARM, false);
                                                content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(filenew);
                                                Uri uri = getContentResolver().insert(newUri, content);
                                                if (uri != null)
                                                    RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, uri);
                                                Toast.makeText(RingdroidActivity.this, uri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
                                            } else {
                                                Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
                                            }
                                            break;
                                        }
                                        case 2: //alarm
                                        {
                                            // Same steps as the ringtone case, with the alarm flag
                                            // and type.
                                            File oldFile = new File(mStrFile);
                                            if (oldFile.isFile() && oldFile.exists()) {
                                                String filenew = RingPreviewerActivity.copyMP3(
                                                        getApplicationContext(), oldFile, RingtoneManager.TYPE_ALARM);
                                                ContentValues content = new ContentValues();
                                                content.put(MediaStore.MediaColumns.DATA, filenew);
                                                content.put(MediaStore.MediaColumns.TITLE, oldFile.getName());
                                                content.put(MediaStore.MediaColumns.SIZE, oldFile.length());
                                                content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                                content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                                content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                                content.put(MediaStore.Audio.Media.IS_ALARM, true);
                                                content.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(filenew);
                                                Uri uri = getContentResolver().insert(newUri, content);
                                                if (uri != null)
                                                    RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, uri);
                                                Toast.makeText(RingdroidActivity.this, uri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
                                            } else {
                                                Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                    ).setNegativeButton(
                    R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }
            );
            adlg = b.create();
            return adlg;
    }

	/**
	 * Works on the entry at mCurItemIndex set by the long press; an empty path shows a failure
	 * toast with no dialog.
	 */
	private void confirmDelete() 
	{
		if(((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0 )
		{
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}
		else
		{
			new AlertDialog.Builder(RingdroidActivity.this)
			.setTitle(R.string.title_warning)
			.setMessage(R.string.msg_del) 
			.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog,
						int whichButton) 
				{   
					try
					{
						// The path is read again when the user confirms.
						String strDir = (String) mlist.get(mCurItemIndex).get("_dir");Log.i(TAG,"confirmDelete: "+strDir);
						if(strDir.length() > 0)
						{
							File file = new File(strDir);
							try
							{
								if(file.isFile() && file.exists() && file.delete())
								{ 
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000).show();
								}else
								{
									Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}catch(Exception e)
							{
								e.printStackTrace();
								Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// The entry leaves mlist whatever the delete result; getLocalRings
							// then reloads from disk, recounts pages and refills the page.
							mlist.remove(mCurItemIndex);
							mAdapter.notifyDataSetChanged();
                            getLocalRings();
                            updateView();
                            mAdapter.notifyDataSetChanged();
						}
					}catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}   
			})
			.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() 
			{   
				public void onClick(DialogInterface dialog, 
						int which) 
				{   
				}    
			})
			.setCancelable(true)
			.show();
		}
	}

	/**
	 * Starts the editor activity with the fixed URI "record"; any exception is swallowed.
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

	// 获得本地认证的应用铃声
	protected void getLocalRings() 
	{
		// Locked on mlist so two reloads do not interleave clearing and filling.
		synchronized (mlist) {
			if(mlist.size() > 0){
				mlist.clear();
			}
			// Reads from the "version" subfolder of the ring path for the current app version.
			String strVersion = (DefUtils.getAppVersion(getApplicationContext()));
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the current page is saved and restored.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			//元数据
            miPageTotal = caclTotalPages(mlist.size());
            mlist1.clear();
            int i;
            //add之前需要判断大小
            int imax = (miPageIndex + 1)*NumPerPage;
            if((miPageIndex + 1)*NumPerPage > mlist.size()){
                imax = mlist.size();
            }
            // 当前页已无数据时退回上一页
            if(miPageIndex*NumPerPage >= mlist.size()){
                i = (miPageIndex-1)*NumPerPage;
            }else{
                i = miPageIndex*NumPerPage;
            }
            // Covers page 0 of an empty list: the start would be -5, becomes 0, and with an end of
            // 0 nothing is added.
            if(i < 0 ){
                i =0;
            }
            for(; i < imax; i++){
                try {
                    String strLocalFile = (String) mlist.get(i).get("_dir");
                    // prepare reads the file synchronously; getDuration is in milliseconds, so
                    // dividing by 1000 gives whole seconds to format.
                    previewPlayer.setDataSource(strLocalFile);

                    previewPlayer.prepare();
                    //设置时间
                    String iSecond = OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000);
                    mlist.get(i).put("_artist", "Length: " + iSecond);
                    // Returns the player to idle so the next file's setDataSource works; the catch
                    // does the same so one bad file does not stop the rest.
                    previewPlayer.reset();
                } catch(Exception e) {
                    e.printStackTrace();
                    previewPlayer.reset();
                }
                // Both lists hold the same map, so the duration stored through mlist shows in the
                // row.
                mlist1.add(mlist.get(i));
            }

            // Clamps the page index and updates the buttons and page text to the new total.
            updateView();
		}
	}
	
	/**
	 * Opens the editor activity named by strEdit for a ringtone of the list.
	 * 
	 * @param iIndexDir
	 *            the number of the ringtone from directory
	 */
	protected void startRingdroidEditor(int iIndexDir) {
		// Out-of-range indexes do nothing; the ring's path is sent as an ACTION_EDIT URI, and any
		// exception is swallowed.
		try {
			if (mlist.size() > iIndexDir) {
				String strRingDir = (String) mlist.get(iIndexDir).get(
						"_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}
	  /**
	   * Back during a search clears the filter, reloads and consumes the key; other back presses
	   * go to the default handling, and the one after a cleared search also resets bNewIntent.
	   */
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean bResult = false;
		  if (keyCode == KeyEvent.KEYCODE_BACK) 
		     { 
			  if (bSearchState == true) {
				 
				    bNewIntent = true;
				    bSearchState = false;
					mFilterTxt = "";
					refreshListView();  
					bResult = true;
					return bResult;
				} else if (bNewIntent == true) {
					
					bNewIntent = false;

					return super.onKeyDown(keyCode, event);
				}
		       } 
		     bResult = super.onKeyDown(keyCode, event);
		   return bResult;
		 }
	    
		/**
		 * Asks to quit; OK finishes the activity and Cancel only closes the dialog.
		 */
		public void quitSystem() {
			       new AlertDialog.Builder(this)
		             .setTitle(getResources().getString(R.string.title_notice))
		             .setMessage(getResources().getString(R.string.txt_quit_body))
		             .setIcon(R.drawable.icon)
		                .setPositiveButton(getResources().getString(R.string.btn_ok),   
			                new DialogInterface.OnClickListener() 
	                 {   
	                     public void onClick(DialogInterface dialog,    
	                             int whichButton)    
	                     {
	                          finish();
	                     }
	                 })
	                 .setNegativeButton(getResources().getString(R.string.btn_cancel), 
	                 new DialogInterface.OnClickListener() 
	                 {   
	                     public void onClick(DialogInterface dialog,    
	                             int whichButton) {  
		                   
	                     }   
	                })
	                .show();
		    }

	  /**
	   * Adds the search and refresh items whose ids onOptionsItemSelected switches on.
	   */
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {		 
	    	super.onCreateOptionsMenu(menu);

            menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
                    R.drawable.search);
            menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

	         return true;
	    }
	    /**
	     * 选择点击单元处理
	     */
	    public boolean onOptionsItemSelected(MenuItem item) {
	        super.onOptionsItemSelected(item);
	   
	        // 处理选择的单元ID
	        switch (item.getItemId()) 
	        {
	        case CMD_SEARCH: 
                // Opens the search box; the query comes back as a search intent to onNewIntent.
                onSearchRequested();
	        	break;
            case CMD_RESRESH:
                // Clears the filter before reloading so every ring is listed again.
                mFilterTxt = "";
                refreshListView();
                break;
	    	}         
	        return true;
	    }
	    
	/**
	 * Acts on search intents only: the query becomes the filter, the page goes back to 0, and the
	 * reload filters through getLocalRings.
	 */
	private void handleIntent(Intent intent) {
			String queryAction = intent.getAction();
		    if (Intent.ACTION_SEARCH.equals(queryAction)) {
		        // Handle the normal search query case
		        String query = intent.getStringExtra(SearchManager.QUERY);
		        // The search text is stored and the list reloaded, so getLocalRings filters it.
		        mFilterTxt = query;
		        bSearchState = true;
		        miPageIndex = 0;
		        refreshListView();
		    }
		}

	@Override
	public boolean onSearchRequested(){
		// Starts a local search with "Search" pre-filled and selected, so typing replaces it; no
		// extra search data is sent.
		startSearch("Search", true, null, false);
		return true;
	}

	// 处理搜索意图
	protected void onNewIntent(Intent intent) {
			// Intents sent to this running instance arrive here, including the search query
			// started above.
			super.onNewIntent(intent);
		    handleIntent(intent);
	}
	  /**
	   * Reload task used by onResume, which keeps the loading dialog open while the list is
	   * refreshed.
	   */
	  class LocalRunnable implements Runnable {

		/**
		 * Shows the loading dialog and posts the reload, so the dialog is drawn before the reload
		 * runs and is dismissed after it.
		 */
		public void run() {
			mloadDialog.show();
			// The posted task runs on the UI thread, so the dialog is dismissed right after the
			// reload finishes.
			lvRings.post(new Runnable() {
				public void run() {
					refreshListView();
					mloadDialog.dismiss();
				}
			});
		}

		  
	}
}
