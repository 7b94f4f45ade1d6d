/*
 * Shows a grid of wallpaper thumbnails for one album URL, from local copies or by downloading
 * them. showAlbums gets the category list from Protocals, shows files that already exist at once,
 * and starts or queues downloads for the rest. Each QueryImgTask starts a MultiDownloadNew plus a
 * polling thread, which reports back through MyHandler on the UI thread; each finished download
 * adds its bitmap and starts the next queued album. The counter iDownloadGen marks one loading
 * round, so messages from an older round are ignored. mDataAlbumName and mDataImg are filled
 * together, so one position in the grid names the same image in both.
 */
package com.quarilio.iphoneTandroid.wallpaper;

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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarilio.iphoneTandroid.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
    private static final String TAG = "GridActivity";
    private static final int NumPerPage = 100;
    /**
     * True while the current round may still download; the polling threads and the DISMISS_DIALOG
     * queue step both check it.
     */
    private volatile boolean bIndownload = false;
    /**
     * Loading-round counter, raised by each showAlbums and by onDestroy; tasks capture it when
     * created and compare it to this value later.
     */
    private volatile int iDownloadGen = 0;
    private ProgressDialog dialog;

    private GridView mGridView;
    private MyAdapter mAdapter;
    /**
     * Decoded thumbnails, kept in the same order as mDataAlbumName so that one grid position
     * indexes both lists.
     */
    private List mDataImg = new ArrayList<Bitmap>(); 
    private List<String> mDataAlbumName = new ArrayList<String>(); 
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>(); 
    /**
     * Remote albums waiting to download; a finished download removes the head of the list and
     * starts it.
     */
    private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>(); 
	/**
	 * Holds two entries, the root URL or download folder first and the current album URL last, for
	 * getRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>(); 
    private static String mPath;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private static boolean bPageInterrupt;
	private MyHandler myHandler = new MyHandler();
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullScreen();
        setContentView(R.layout.wp_grid);

        initView();
        initData();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Assumes the launching intent carries extras; the url extra is the album to show and,
		// unchanged, the target of every reload.
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		
		showAlbums(strWebImgRootURL);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
    }

	private void showAlbums(String strURL){
		try{
			//init
			mDataAlbum.clear();
	    	// Resets every list and starts a new round, so threads still running from an earlier
	    	// round stop and their messages are dropped.
	    	mDataAlbumName.clear();
	    	mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;

			//init url list
			mDataURLList.clear();
			// A URL that contains the local download folder is shown from disk only and never
			// downloads.
			if(strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1){
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
		
			// An empty result is treated as having no data connection, and the dialog shown then
			// closes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
        
	    	Log.i(TAG,"------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG,"------------> mDataImg.size()begin = " + mDataImg.size());

			//no wifi data connection
			if(mDataAlbum.size() == 0){
				// The notice dialog's OK button finishes the activity.
				String msgTitle = this.getResources().getString(R.string.title_notice);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			}
			else{
				Protocals.Album albumTemp = null;
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
				Log.i(TAG,"getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;
				
				// At most the first 51 albums are looked at; for example, 80 albums give 51 and 20
				// albums give 20.
				if(mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
					
				// Up to three remote images start at once; later ones wait in mDataAlbumProc and
				// start one by one as earlier downloads finish.
				for(int iIndex = 0;iIndex < iMax;iIndex++){
					albumTemp = mDataAlbum.get(iIndex);
					if(albumTemp != null){
						Object[] arrObjects = getObjectList(albumTemp);
						String strLocalImgPath = (String)arrObjects[1];
						// mPath is set to the same download folder in initData, so both branches
						// check against one base folder plus the relative path.
						String strLocalFolder = (bLocal ? DefUtils.strWallDownload : mPath) + this.strRelativePath;
						// Names that resolve outside the album folder, for example through ../,
						// are skipped and not counted.
						if(!isInsideFolder(strLocalFolder, strLocalImgPath)){
							continue;
						}
			
						// Counts images that exist on disk and remote images that will be fetched,
						// so the toast below appears only when neither kind exists.
						if(FileUtil.fileExist(strLocalImgPath)){//local file exists
							iDataCount += 1;
							if(bLocal)
								addAdapterDataLocal(strLocalImgPath);	
							else
								addAdapterData(albumTemp.name);
						}
						else if(!bLocal && bConn){//remote file
							// Remote images are only fetched when not in local mode and a network
							// is reported available; otherwise missing files are skipped.
							iDataCount += 1;
							// Each of the first three downloads waits 300 ms on the calling thread
							// before it starts.
							if(iTask <= 2){
								try {
									//thread sleep 
									{
										Thread.currentThread().sleep(300);	
									}
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
				        		qit.execute(arrObjects);
				        		iTask += 1;
							}
							else{
								mDataAlbumProc.add(albumTemp);
							}
						}
					}
				}

				//dismiss dialog
				myHandler.dismissMyDialog();
				
	        	Log.i(TAG,"------------> mDataImg.size() = " + mDataImg.size());

				// A zero count here means nothing could be shown or fetched, even though the
				// category list was not empty.
				if(iDataCount ==0){
					String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the QueryImgTask parameters: remote URL, local target path, thread count as a string,
	 * and album name. In local mode only the path in slot 1 is filled, because local items are
	 * never downloaded.
	 */
	private Object[] getObjectList(Protocals.Album pAlbum){
        Object[] arrObjects=new Object[4]; 
		if(bLocal){//reference local image
			arrObjects[0]="";
			arrObjects[1]=DefUtils.strWallDownload + this.strRelativePath + pAlbum.name;
			arrObjects[2]="";
			arrObjects[3]="";
		}
		else{
			arrObjects[0]=strWebImgRootURL + pAlbum.name;
			arrObjects[1]=mPath + this.strRelativePath + pAlbum.name;
			arrObjects[2]=String.valueOf(1);
			arrObjects[3]=pAlbum.name;
		}
		Log.i(TAG,"arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
	}
	
	/**
	 * Compares canonical paths, so . and .. and symbolic links are resolved first. A separator is
	 * appended to the base so that folder /d/x does not match /d/xy/a.png.
	 */
	private boolean isInsideFolder(String strFolder, String strPath){
		try{
			String strBase = new File(strFolder).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
			return strTarget.startsWith(strPrefix);
		}
		catch(IOException e){
			return false;
		}
	}
	
	private void clearImg(){
		for(int iIndex = 0;iIndex < mDataImg.size();iIndex++){
			Bitmap imgTemp = (Bitmap)mDataImg.get(iIndex);
		}	
		mDataImg.clear();
	}
	
	/**
	 * Returns the part of the last URL past the length of the first; for example, first R/ and
	 * last R/x/y/ give x/y/. A list with fewer than two entries gives the empty string.
	 */
	private String getRelativePath(List<String> mURLList){
		String strRTN = "";
		if(mURLList.size() <= 1){
			return strRTN;
		}
		else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() -1);

			// Throws StringIndexOutOfBoundsException if the last entry is shorter than the first;
			// showAlbums' catch reports it.
			strRTN =strLast.substring(strFirst.length());
		}
		
		return strRTN;
	}
    
    /**
     * The ProgressDialog is created here, once, and shown or dismissed only through MyHandler.
     */
    private void initData() {
    	dialog = new ProgressDialog(this);
    	
    	mPath = DefUtils.strWallDownload;    	
    }
    
    private ProgressBar mProgress;
    private TextView mDownloadPercent;
    private RelativeLayout mProgressLayout;
    /**
     * initView must run before showAlbums, because showAlbums uses mAdapter.
     */
    private void initView() {
    	mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
    	mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
    	mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
    	
        mGridView = (GridView)findViewById(R.id.grid);
        mAdapter = new MyAdapter();
        
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				// Only names that contain sm_ open the viewer; the text after it is passed on, so
				// sm_cat.jpg becomes cat.jpg. Clearing bIndownload first lets running downloads
				// finish their loop and stops the queue.
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if(iStart >= 0){
					bIndownload = false;
					iStart += "sm_".length();					
					bundle.putString("album_name",strName.substring(iStart));
					bundle.putInt("image_pos",position);
					bundle.putString("base_url",strWebImgRootURL);
					bundle.putString("bookmark",strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);

					startActivityForResult(intent, 0);
				}
			}
        });
        // Returning true consumes the long press, so it does nothing and does not also trigger the
        // click.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return true;
			}
		});
    }

	/**
	 * Returns the first album whose name matches exactly, or null when none does.
	 */
	public Protocals.Album getAlbum(String strAlbumName){
		Protocals.Album albumRTN = null;
		for(int iIndex = 0;iIndex < mDataAlbum.size();iIndex++){
			String strAlbumNameTmp = mDataAlbum.get(iIndex).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				albumRTN = mDataAlbum.get(iIndex);
				break;
			}
		}
		return albumRTN;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen; every other key goes to the default handling.
		boolean bRTN = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (keyCode == KeyEvent.KEYCODE_BACK){
				finish();
			}
				bRTN = super.onKeyDown(keyCode, event);
		} else {
			bRTN = super.onKeyDown(keyCode, event);
		}
		return bRTN;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG,"GridActivity.requestCode = " + requestCode);
		Log.i(TAG,"GridActivity.resultCode = " + resultCode);

		// Request code 0 is the image viewer. If it returns RESULT_OK, this screen passes
		// RESULT_OK to its own caller and closes, so both screens close together.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				Intent  intentA = new Intent();
				setResult(RESULT_OK, intentA);
				finish();
				break;
			case RESULT_CANCELED:
			default:
			}
			break;
			
		default:
		}
	}

    /**
     * Created as a field while the activity is built on the main thread, so messages from download
     * threads are handled on the UI thread, where views and the lists may be changed.
     */
    class MyHandler extends Handler {
    	private static final String INFO = "info";
    	private static final String REMOTE_VERSION = "remote_version";
    	
    	
    	/**
    	 * Only NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHOW_MSG have cases below; any other
    	 * code only reaches the base handler.
    	 */
    	private static final int NOTIFY_DATA = 1;
    	private static final int SHOW_PROGRESSBAR = 2;
    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_DOWNLOAD_PERCENT = 4;
    	private static final int SET_PAGEINFO = 5;
    	
    	private static final int SHOW_DIALOG = 6;
    	private static final int DISMISS_DIALOG = 7;
    	private static final int SHOW_MSG = 8;
    	
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
    	
    	@Override
    	public void handleMessage(Message message) {
    		switch (message.what) {

    		// Reused when a progress message arrives; the text is always Loading..., whatever the
    		// message object holds.
    		case SHOW_DIALOG:
    			if(dialog != null){
					dialog.setMessage("Loading...");
					dialog.show();
    			}
    			break;
    		
    		// A download that ended incomplete or was stopped still frees its slot. The next
    		// queued album starts only if the message is from the current round and loading is
    		// active; the dismiss sent by showAlbums has arg1 0, which never matches a round
    		// because showAlbums raises the counter first.
    		case DISMISS_DIALOG:
    			if(dialog != null){
    				dialog.dismiss();    			
    			}
    			if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
    				QueryImgTask qitNext = new QueryImgTask();
    				qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
    				mDataAlbumProc.remove(0);
    			}
    			break;
    			
    		// Messages from an earlier round still close the dialog but add no image and start
    		// nothing.
    		case NOTIFY_DATA:
				if(dialog!=null){
					dialog.dismiss();
				}
				if (message.arg1 != iDownloadGen)
					break;
        		String strImgName = (String)message.obj;
        		addAdapterData(strImgName);
            	// Starts the next queued album without checking bIndownload, so the chain goes on
            	// until the queue is empty.
            	if(mDataAlbumProc.size() > 0){
            		QueryImgTask qit = new QueryImgTask();
            		Protocals.Album albumTemp = mDataAlbumProc.get(0);
            		qit.execute(getObjectList(albumTemp));
            		mDataAlbumProc.remove(0);
            	}
				break;
    		// Expects the text under the info key in the message's bundle; a message without a
    		// bundle is ignored.
    		case SHOW_MSG:
    			Bundle bundle = message.getData();
    			if(bundle != null) {
    			    // 重要说明：Builder对象的所有设置函数都返回Builder本身，因此这里可以一直“点”下去。
    				android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(GridActivity.this)
	    					.setTitle("Message:")
	    					.setIcon(R.drawable.toast_warnning);
    				android.app.AlertDialog.Builder alertBuilder1 = alertBuilder.setMessage(bundle.getString(INFO));
    				android.app.AlertDialog.Builder alertBuilder2 = alertBuilder1.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
    					
					    public void onClick(DialogInterface dialog, int which) {
					    	
					    }
					    
					});
    				
    				alertBuilder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    					
					    public void onClick(DialogInterface dialog, int which) {
					    
					    }
					    
					}).show();
    			}
    			break;
    		}    		
    		super.handleMessage(message);
    	}
    }
    
    private int getSize() {
    	// Gives the adapter its count and returns 0 when the list is null.
    	return null != mDataImg ? mDataImg.size() : 0;
    }
    
    private Bitmap getElement(int iIndex) {
    	Log.i(TAG,"-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
    	// Out-of-range positions give null, which the grid item shows as an empty image.
    	return null != mDataImg && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
    }
    
    /**
     * Returns the image field of the first album with this exact name, or the empty string if none
     * matches.
     */
    private String GetImagePathByName(String strImgName){
    	String strImgPath = "";
    	Protocals.Album albumTemp = null;
    	for(int iIndex = 0;iIndex < mDataAlbum.size();iIndex++){
    		albumTemp = mDataAlbum.get(iIndex);
    		if(albumTemp.name.equals(strImgName)){
    			strImgPath = albumTemp.image;
    			break;
    		}
    	}
    	return strImgPath;
    }
    
    private void addAdapterData(String strImgName){
    	// The name is added before decoding, so the two lists stay the same length even if
    	// decodeFile returns null for an unreadable file.
    	mDataAlbumName.add(strImgName);
		
		String strImgPath = mPath + strRelativePath + strImgName;

		Log.i(TAG,"addAdapterData: strImgPath = " + strImgPath);
				
    	Bitmap pngBM=BitmapFactory.decodeFile(strImgPath);
	    mDataImg.add(pngBM);
				
    	mAdapter.notifyDataSetChanged();
    }
    
    private void addAdapterDataLocal(String strImgPath){
    	// In local mode the full path is stored as the name, so the sm_ check on click looks at
    	// the whole path.
    	mDataAlbumName.add(strImgPath);
    	Log.i(TAG,"addAdapterDataLocal: strImgPath = " + strImgPath);

    	Bitmap pngBM=BitmapFactory.decodeFile(strImgPath);
	    mDataImg.add(pngBM);
	    
    	mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the image view of one grid cell so that a recycled cell does not need findViewById
     * again.
     */
    public final class ViewHolder {
   		public ImageView iv_img_cat;
    }

    class MyAdapter extends BaseAdapter {  		
      	
		public MyAdapter() { 
		}
		
       	@Override
    	public int getCount() {
    		// The count comes from mDataImg, so each item added through addAdapterData or
    		// addAdapterDataLocal shows up after notifyDataSetChanged.
    		int iRTN = getSize();
       		return iRTN;
    	}
    	
    	@Override
    	public Object getItem(int iIndex){
    		return getElement(iIndex);
    	}  	
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}  

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder;
    		// Inflates a new cell only when the grid has none to recycle; a recycled cell takes
    		// its holder back from the tag.
    		if(convertView == null ){
    			holder = new ViewHolder();
       			convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
               	holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
            	convertView.setTag(holder);
   			}
    		else
    			holder = (ViewHolder)convertView.getTag();
    			
    		Log.i(TAG,"getView:pos=" + position);
    		Bitmap bitmap = getElement(position);
   			holder.iv_img_cat.setImageBitmap(bitmap);
       			
    		return convertView;
    	}
    }

    /**
     * tag starts at -1 until a caller sets it.
     */
    class AlbumInfo {
        int tag;
        Protocals.Album mAlbum;
        Bitmap mThumbnail;

        public AlbumInfo() {
            tag = -1;
        }
    }
    
    class QueryImgTask extends AsyncTask  {    	
		/**
		 * Takes the round number when the task is created, before it runs, so a task created in an
		 * old round stays tied to that round.
		 */
		private final int iGen = iDownloadGen;
		@Override    	
		protected void onCancelled() {    		
			super.onCancelled();    	
		}    	
		@Override    	
		protected void onPreExecute() { 

			super.onPreExecute();    	
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
    	}
		
		  
		public QueryImgTask() {
		   
		}
		
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();         
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);	
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP = DefUtils.strWallTemp;
	        // Slot 2 gives the thread count for MultiDownloadNew; it is always 1 for remote
	        // albums.
	        int startThread = Integer.parseInt((String)arrParams[2]);
	        System.out.println((String)arrParams[0]);
	        System.out.println((String)arrParams[1]);
	        System.out.println(bookFolderTMP);
	        
	        
	        final String strAlbumImage = (String)arrParams[3];
	        
	        // Downloads from slot 0 to the path in slot 1, using the temp folder while it runs.
	        final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
	        //启动下载任务
	        multiDownload.start();
	        
	        //计数器
            Thread tdDownload = new Thread (new Runnable(){              

                // Polls every 200 ms until the download reports 100 percent, loading is stopped,
                // or a new round begins.
                @Override
                public void run() {
                    long timedata = new Date().getTime();
                    long lastdata = 0;
                    
                    long currData = 0;
                    // The loop does not end on a download error; it waits for one of these three
                    // conditions.
                    while(multiDownload.getPercntInt() < 100 && bIndownload == true && iGen == iDownloadGen) {
                        try {
                            Thread.sleep(200);
		                    timedata = new Date().getTime();
		                    currData = multiDownload.getFileDownloadTotal();
                            if (currData != lastdata) {
                                lastdata = currData;
                            }
                            Message m = new Message();
                            m.obj = ""+multiDownload.getPercntInt();
                            m.what = 2;
					 		myHandler.sendMessage(m);

                        } catch (InterruptedException e) {
                            Message m = new Message();         
                            m.what = -1;
                            myHandler.sendMessage(m);
                        }                
                    }
                    
                    Message m = new Message();
                    m.arg1 = iGen;
                    // Only a complete download with loading still active posts the image.
                    // Otherwise the dialog is dismissed and the slot is freed for the queue.
                    if(multiDownload.getPercntInt() == 100 && bIndownload == true && iGen == iDownloadGen){
                       m.obj = strAlbumImage;
                       m.what = MyHandler.NOTIFY_DATA;
                    }
                    else{
                    	m.what = MyHandler.DISMISS_DIALOG;
                    }
					myHandler.sendMessage(m);
                }});
            tdDownload.start();

			// Returns at once; the download and the polling thread go on after doInBackground has
			// finished.
			return true;    	
		}    
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wp_grid_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Any menu item returns true; only savegrid is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        switch(item.getItemId()) {            
        case R.id.savegrid:
        	
        	
            String msgString = "";
        	// No bookmark text gives the same message as the case where add returns false.
        	if(strBookMark==null||strBookMark.equals("")){
        		msgString = this.getResources().getString(R.string.txt_album_save_exist);
        	}
        	else{
            	if(setBookMark()){
            		msgString = this.getResources().getString(R.string.txt_album_save);
            	}
            	else{
            		msgString = this.getResources().getString(R.string.txt_album_save_exist);
            	}
        	}
			Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
        	
            break;
      }
      
      return true;
    }
    
    public boolean setBookMark(){
		// Bookmarks are kept in bookmark.xml in the download folder, and the toast is chosen by
		// what add returns.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
    }
    
	public void showInfoNoWifi(String msgTitle,String msgString){
		new AlertDialog.Builder(this).setTitle(msgTitle)
        							.setMessage(msgString)
        							.setPositiveButton(this.getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GridActivity.this.finish();
				}
			}).show();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG,"-------------- OnResume called !");
		// onCreate has already loaded the grid, so the first onResume only sets the flag; every
		// later one reloads from the original URL.
		if(bResume){
			showAlbums(strWebImgRootURLOriginal);
		}
		else{
			bResume = true;
		}
		
        super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling threads and makes any message they still send belong to an old round,
		// so no more images are added or downloads started.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
}
