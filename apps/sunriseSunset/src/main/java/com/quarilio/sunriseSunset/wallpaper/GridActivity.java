/*
 * Shows a grid of album thumbnails for one album URL, taking each from the local download folder
 * when it is there and otherwise downloading it in the background. showAlbums fetches the album
 * list, decodes thumbnails already on disk straight into the grid and starts downloads for missing
 * ones, three at once with the rest queued. Each download is a MultiDownloadNew watched by a
 * polling thread that reports through MyHandler on the main thread, which adds the finished image
 * and starts the next queued album. mDataImg and mDataAlbumName grow together, so one grid
 * position indexes both, and tapping a thumbnail opens ImgActivity for that album.
 */
package com.quarilio.sunriseSunset.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
    
	private MyAdapter mAdapter;
	/**
	 * Decoded thumbnails behind the grid, raw-typed; an entry is null when its file could not be
	 * decoded, and index i always matches index i of mDataAlbumName.
	 */
	private List mDataImg = new ArrayList<Bitmap>();
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Album list from the last getCategories call; each reload replaces it rather than refilling
	 * it.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Queue of albums waiting for a free download slot; MyHandler removes the head each time a
	 * download completes.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private ProgressDialog dialog;
	/**
	 * Read by the watcher threads: clearing it makes every running watcher stop polling and report
	 * no completion.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	/**
	 * After showAlbums it holds two entries, the base root (download folder or home root URL) and
	 * then the current album URL; getRelativePath compares them.
	 */
	private List<String> mDataURLList = new ArrayList<String>(); 
    
	private GridView mGridView;
	private static final int NumPerPage = 100;
	
    private ProgressBar mProgress;
    private RelativeLayout mProgressLayout;
    private TextView mDownloadPercent;
    private static final String TAG = "GridActivity";
	
    private String strRelativePath = "";
    private String strWebImgRootURL = "";
    private String strWebImgRootURLOriginal = "";
    /**
     * False until the first onResume, so the load already done in onCreate is not repeated.
     */
    private Boolean bResume = false;
    private String strBookMark ="";
    private Boolean bLocal = false;
    
    private static boolean bPageInterrupt = false;
    
    /**
     * Set in initData to the download folder; thumbnail paths are built as mPath + strRelativePath
     * + name.
     */
    private static String mPath;
    /**
     * Created on the main thread, so its messages are handled there even when the watcher threads
     * send them.
     */
    private MyHandler myHandler = new MyHandler();
    
	protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //current activity on full screen
		this.fullScreen();        
        setContentView(R.layout.wp_grid);
        initView();
        initData();
        // The launching intent must carry extras with a "url" entry; "bookmark" may be absent and
        // is checked before use.
        Intent intent =getIntent(); 
        Bundle extras = intent.getExtras(); 
        strWebImgRootURL = extras.getString("url");
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark= extras.getString("bookmark");
		showAlbums(strWebImgRootURL);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}
	
	/**
	 * Rebuilds the grid from scratch for strURL: clears every list, picks local or remote mode
	 * from strWebImgRootURL, loads the album list, then fills the grid from disk or schedules
	 * downloads. Any exception ends the reload with a message and keeps whatever was already added.
	 */
	private void showAlbums(String strURL)
	{
		try{
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();

			clearImg();		
			bIndownload = false;
			iDownloadGen++;
			
			mDataURLList.clear();
			
			// A root URL inside the download folder means the album is browsed offline, so the
			// download folder becomes the base entry instead of the home URL.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1)
			{	
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else
			{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			
			// Shows the now empty grid before the album list is fetched.
			mAdapter.notifyDataSetChanged();			
			
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG,"------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG,"------------> mDataImg.size()begin = " + mDataImg.size());
			// An empty album list shows a notice whose OK button finishes the activity.
			if (mDataAlbum.size() == 0) {
				
					String msgTitle = getResources().getString(R.string.title_notice);
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					showInfoNoWifi(msgTitle, msgString);		
			}
			else
			{	
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
				
				Log.i(TAG,"getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// Only the first 51 albums are considered; a shorter list lowers the cap to its
				// size.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				for (int iIndex=0; iIndex < iMax; iIndex++) {
					
					Album album = mDataAlbum.get(iIndex);
					
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];

						// A thumbnail already on disk is shown at once; local mode stores its full
						// path, remote mode only the name, which addAdapterData turns back into
						// the same path.
						if (FileUtil.fileExist(strLocalImgPath)){
							iDataCount = iDataCount + 1;
							if (bLocal) addAdapterDataLocal(strLocalImgPath);
							else  addAdapterData(album.name);
						}
						else
						{
							//online
							if (!bLocal && bConn) {
								// iDataCount counts both shown and scheduled thumbnails, so the
								// toast below appears only when nothing is on disk and nothing can
								// be fetched, for example with no network in remote mode.
								iDataCount = iDataCount + 1;
								
								if (iTask <=2) { // at most three downloads start right away, the rest wait in mDataAlbumProc
									try{
										Thread.currentThread().sleep(300);
									}catch(InterruptedException e) {
										e.printStackTrace();
									}
									bIndownload = true;
									// With ten missing thumbnails, tasks start for iTask 0, 1 and
									// 2 and the other seven wait in mDataAlbumProc, each started
									// when a running download completes.
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask++;
								}
								else  mDataAlbumProc.add(album);
							}
						}
					}
				}
				myHandler.dismissMyDialog();
				Log.i(TAG,"------------> mDataImg.size() = " + mDataImg.size());
				
				if (iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		catch(Exception exception)
		{
			Log.e(TAG, "showAlbums failed", exception);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Packs the parameters QueryImgTask reads: [0] source URL, [1] local file path, [2] download
	 * thread count as text, [3] album name. Local mode leaves the others empty because nothing is
	 * downloaded. Since mPath is the download folder, both modes give the same local path.
	 */
	private Object[] getObjectList(Album album)
	{
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0] = ""; //local doesnt need to download
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		Log.i(TAG,"arrObjects[0] = " + (String)arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = " + (String)arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = " + (String)arrObjects[2]);
		
		return arrObjects;
	}
	
	private void clearImg()
	{
		for (int i=0; i<mDataImg.size(); i++){
			Bitmap btmp = (Bitmap)mDataImg.get(i);
		}	
		mDataImg.clear();
	}
	/**
	 * Returns the part of the last URL after the first; base "A/" and last "A/B/" give "B/". With
	 * fewer than two entries the result is empty. The last entry must start with the first; a last
	 * entry shorter than the first throws, and showAlbums catches that.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strreturn = "";
		
		if (mURLList.size()<= 1) 
		{
			strreturn = "";
		}	
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			strreturn = strLast.substring(strFirst.length());
		}
		return strreturn;
	}
	
	/**
	 * Must run before showAlbums, which uses both mPath and dialog.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
        mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				String strName = mDataAlbumName.get(position);
				
				// Only names containing "sm_" open ImgActivity, and the text after the prefix
				// becomes the album name: "x/sm_7.jpg" gives "7.jpg". Other names ignore the tap.
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0)
				{
					// Clearing the flag before leaving stops every watcher thread still polling a
					// download.
					bIndownload = false;
					iStart = iStart + "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult checks.
					startActivityForResult(intent, 0);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press so it does not also count as a click.
				return true;
			}
		});
	}
	
    /**
     * Linear search by exact name through the last loaded album list; returns null when no album
     * matches.
     */
    public Album getAlbum(String strAlbumName) {
    	Album allAlbum;
        for (int i=0; i<mDataAlbum.size() ; i++) {
        	String strAlbumNameTmp = mDataAlbum.get(i).name;
        	if (strAlbumNameTmp.equals(strAlbumName)) {
        		allAlbum = mDataAlbum.get(i);
        		return allAlbum;
        	}
        }
        allAlbum = null;
        return allAlbum;
    }
	
    /**
     * Back finishes the activity and is still passed on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK){
                finish();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch(requestCode)
		{
		case 0:	
			switch(resultCode)
			{
			// When ImgActivity reports success, the grid passes RESULT_OK on to
			// its own caller with an empty intent and closes too.
			case RESULT_OK:
				Intent intent = new Intent();
				
				setResult(RESULT_OK,intent);
				finish();
				break;
			default:
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Count and items come straight from mDataImg, so every change to that list must be followed
	 * by notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter
	{

		public MyAdapter()
	    {
			
	    }
	
		public int getCount()
	    { 
			return GridActivity.this.getSize();
	    }
	
		public Object getItem(int iIndex)
	    {
			return GridActivity.this.getElement(iIndex);
	    }
	
		public long getItemId(int position)
	    {
			return position;
	    }
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycles cells: a new one is inflated only when no old cell is handed in, and its
			// ImageView is kept in the view tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this) .inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = ((ImageView) convertView.findViewById(R.id.grid_img));
	
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
	
			Log.i(TAG, "getView:pos=" + position); 
			// A null bitmap from a failed decode leaves the cell empty.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap); 
			
			return convertView;
		}
		
	}

    
    private int getSize()
    {
    	
    	if (mDataImg != null)
    		return mDataImg.size();
    	else
    		return 0;
    }
    
    /**
     * Returns null for any index outside the list instead of throwing.
     */
    private Bitmap getElement(int iIndex)
    {
    	Log.i(TAG, "-----getElement:"+iIndex +", mDataImg.size="
		+mDataImg.size());
        if (mDataImg == null || iIndex<0 || iIndex>= mDataImg.size()) {
            return null;
        }
        else {
        	return (Bitmap)mDataImg.get(iIndex);
        }
    }
    
    //inner class
	public final class ViewHolder
	{
		public ImageView iv_img_cat;
	}
    
    /**
     * Each instance runs one download; doInBackground returns as soon as the download and its
     * watcher thread are started, so the task finishing says nothing about the download.
     */
    class QueryImgTask extends AsyncTask<Object, Integer, Object> {//AsyncTask<Params, Progress, Result>           
        private final int iGen = iDownloadGen;
    	
        protected void onCancelled()
        {
            super.onCancelled();    
        }
                 
        protected void onPreExecute() {
        	
        	super.onPreExecute();
        }       

        protected void onPostExecute(String strtxt)                
        {
        	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        }
             
        protected void onProgressUpdate(int iPercent){    
        	Message m = new Message();
        	m.what = MyHandler.SHOW_DIALOG;
        	m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);

        }
        
		@Override
		protected Object doInBackground(Object... arrParams) {
			boolean bResult = false;
			
			String bookFolderTMP = DefUtils.strWallTemp;
			String strAlbumImage = "";
			// Thread count from getObjectList, always "1" in remote mode.
			int startThread =  Integer.parseInt((String) arrParams[2]);
			
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			
			
			strAlbumImage = (String)arrParams[3];
			String ipString = (String)arrParams[0];
			String savePath = (String)arrParams[1];
			
			// Downloads ipString to savePath and uses the temp folder for intermediate data.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, ipString, savePath,
						bookFolderTMP);
			final String strTmp = strAlbumImage;
			multiDownload.start();
			// Polls every 200 ms until the download reaches 100 percent or bIndownload is cleared,
			// sending the percentage as text with what 2 each round.
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run() {
					long time = new Date().getTime();
					long lastdata = 0;
					while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {
						try {

							Thread.sleep(200);
							long newtime = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
								time = newtime;
							}

							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							
							m.what = 2;
							myHandler.sendMessage(m);
							
						} catch (InterruptedException e) {
							// An interrupted sleep sends what -1 and polling goes on.
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					m.arg1 = iGen;

					// Only a download that reached 100 percent while bIndownload stayed set sends
					// NOTIFY_DATA with the album name; any other end sends what 7, which closes
					// the loading dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen){
						
						m.obj = strTmp;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else
					{
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			bResult = true;
            return bResult;
		}
    }


    class AlbumInfo
    {
    	Album mAlbum;
    	Bitmap mThumbnail;
    	int tag = -1;

    	public AlbumInfo()
    	{
    	}
    }    
    /**
     * Runs UI work for showAlbums and the watcher threads on the main thread; only NOTIFY_DATA,
     * SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG are acted on, and any other code is ignored.
     */
    class MyHandler extends Handler {

    	private static final int NOTIFY_DATA = 1;
    	
        private static final int SHOW_PROGRESSBAR = 2;
        
        private static final int DISMISS_PROGRESSBAR = 3;
        
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        
        private static final int SHOW_MSG = 8;
        
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";        
        
        private void notifyDataSetChanged() {
        	Message msg = new Message();
        	msg.what = NOTIFY_DATA;
        	sendMessage(msg);
		}
        
        private void showMyDialog(){
        	sendEmptyMessage(SHOW_DIALOG);
        }
		
        private void dismissMyDialog(){
        	sendEmptyMessage(DISMISS_DIALOG);
        }
        
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A completed download: its thumbnail is added, then the head of mDataAlbumProc
            // starts, so each finish frees one slot and hands it straight to the next album.
            // DISMISS_DIALOG does the same for a download of this load that ended unfinished.
            case NOTIFY_DATA:
                if (dialog!=null)dialog.dismiss();
                if (msg.arg1 != iDownloadGen)
                	break;
                String strImgName = (String)msg.obj;
                addAdapterData(strImgName);
                if (mDataAlbumProc.size()>0) {
            		QueryImgTask qit = new QueryImgTask();
            		Album album = mDataAlbumProc.get(0);
            		qit.execute(getObjectList(album));
            		mDataAlbumProc.remove(0);
                }
            	break;
            case SHOW_DIALOG:
                if (dialog!=null){
                    dialog.setMessage("Loading...");
                    dialog.show();
                }
            	break;
            case DISMISS_DIALOG:
                if (dialog!=null)dialog.dismiss();
                if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
                {
                	QueryImgTask qitNext = new QueryImgTask();
                	qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
                	mDataAlbumProc.remove(0);
                }
                  break;
            // Shows the "info" string from the message's data bundle; both buttons only close the
            // dialog.
            case SHOW_MSG:
    			Bundle bundle = msg.getData();
    			if (bundle != null) {
    				AlertDialog.Builder alertBuilder =new AlertDialog.Builder(GridActivity.this)
    					.setTitle("Message:")
    					.setIcon(R.drawable.toast_warnning);

    				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
    				alertBuilder.setPositiveButton("Never show",
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog,
    										int which) {
    								}
    							});
    					alertBuilder.setNegativeButton("Cancel",
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog,
    										int which) {
    								}
    							}).show();
    			}      
            	
            	break;
            default:
            	break;
            }

            super.handleMessage(msg);
        }
    }
    
    /**
     * Adds the name and the decoded bitmap together so one grid position indexes both lists; the
     * file path is rebuilt as mPath + strRelativePath + name.
     */
    private void addAdapterData(String strImgName) 
    {        
    	mDataAlbumName.add(strImgName);
        String strImgPath = mPath + strRelativePath + strImgName;
        Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Local-mode version: the full path is both stored as the name and decoded.
     */
    private void addAdapterDataLocal(String strImgPath) 
    {        
    	mDataAlbumName.add(strImgPath);
        Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);
        mAdapter.notifyDataSetChanged();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A non-empty bookmark is saved; a false result from the save, or no bookmark at all, shows
	 * the already-exists message. The event always counts as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        String msgString;

        switch (item.getItemId()) {
            case R.id.savegrid:
				if (strBookMark!= null && !strBookMark.equals(""))
				{            			
					if (setBookMark()){
						msgString = getResources().getString(R.string.txt_album_save);
					}
					else{
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}	
				}
				else{
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
	           
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();

            	break;
            default:
            	break;
        }

        return true;
    }
	
	/**
	 * Adds strBookMark to bookmark.xml in the download folder and returns BookMarkUtil's result.
	 */
	public boolean setBookMark()
	{
	
		//save to bookmark
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}
    
	// a warning dialog
	public void showInfoNoWifi(String msgTitle,String msgString){
		
		new AlertDialog.Builder(this)
		
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

			// OK closes the grid, so this notice ends the activity when showAlbums finds no
			// albums.
			public void onClick(DialogInterface dialog, int which) {
					GridActivity.this.finish();
			}
		})
		.show();
	}
	
	/**
	 * Later resumes, such as coming back from ImgActivity, reload everything from the original
	 * root URL; the first resume is skipped because onCreate has already loaded.
	 */
	@Override
	public void onResume(){
		Log.i(TAG,"-------------- OnResume called !");
		if (bResume)
		{	
			showAlbums(strWebImgRootURLOriginal);
		}
		else
		{
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
	
}
