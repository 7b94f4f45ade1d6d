/*
 * Shows a grid of wallpaper thumbnails for the category URL passed in the launching intent. Images
 * come from files already saved on the device or are downloaded when missing. showAlbums fetches
 * the album list through Protocals, decodes existing files into bitmaps that MyAdapter serves by
 * position, starts at most three QueryImgTask downloads and queues the rest in mDataAlbumProc.
 * Each task polls its MultiDownloadNew on a worker thread and posts NOTIFY_DATA to MyHandler,
 * which adds the finished image and starts the next queued download, so downloads chain through
 * the main thread's message queue. mDataImg and mDataAlbumName always grow together, so a grid
 * position indexes both.
 */
package com.quarilio.sexy.wallpaper;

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

import com.quarilio.sexy.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final String TAG="GridActivity";
	private static final int NumPerPage = 100; // Number of images per page.
	/**
	 * Shared between the main thread and the polling threads: clearing it makes every running poll
	 * loop stop and report DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	private static boolean bPageInterrupt = false;
	
	/**
	 * Root folder for downloaded images, set in initData; addAdapterData must build the same path
	 * that getObjectList gave the downloader, or a finished file will not be found.
	 */
	private static String mPath; // Save data path.
	private ProgressDialog dialog;
	/**
	 * Decoded bitmaps in grid order; an entry may be null when a file cannot be decoded, and it
	 * stays so that indexes keep matching mDataAlbumName.
	 */
	private List mDataImg = new ArrayList();
	/**
	 * Per grid cell: the album name in remote mode, or the full local file path in local mode; the
	 * click handler reads it by position.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	private GridView mGridView;
	private List<Album> mDataAlbum = new ArrayList<Album>();
    /**
     * FIFO of albums waiting for a free download slot; NOTIFY_DATA takes from its head.
     */
    private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private MyAdapter mAdapter;
	
    private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	
	/**
	 * Holds exactly two entries after showAlbums: the root (download folder or home URL) first,
	 * the current URL last; getRelativePath derives the subfolder from them.
	 */
	private List<String> mDataURLList= new ArrayList<String>();
	private String strRelativePath="";
	private String strWebImgRootURL = ""; 
	private String strWebImgRootURLOriginal = ""; 
	/**
	 * False until the first onResume, so the load done in onCreate is not repeated; every later
	 * resume reloads the grid.
	 */
	private Boolean bResume = false;
	private String strBookMark="";
	private Boolean bLocal = false;
	private MyHandler myHandler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();
		
	    Intent intent = this.getIntent();
	    Bundle extras = intent.getExtras();
	    // Expects extras carrying "url" and "bookmark"; getExtras() returning null would throw
	    // here.
	    strWebImgRootURL = extras.getString("url");
	    strWebImgRootURLOriginal = strWebImgRootURL;
	    strBookMark = extras.getString("bookmark");

	    showAlbums(strWebImgRootURL);
    	
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(loadAnimation);
	}
	
    private void showAlbums(String strURL){
    	try{
			// Resets all per-load lists before refilling them, so a reload from onResume never
			// appends to the previous grid.
			mDataAlbum.clear();
			mDataAlbumName.clear();
	        mDataAlbumProc.clear();
	        
	    	clearImg();
	    	// Stops the poll loops of downloads from an earlier load; they then post
	    	// DISMISS_DIALOG and never add cells or pull from the cleared queue.
	    	bIndownload=false;//Stop download
	    	iDownloadGen++;
			mDataURLList.clear();
			// A URL that contains the download folder path switches to local browsing; bLocal is
			// never set back to false in this class.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1){
				bLocal = true; //Search from local
				mDataURLList.add( DefUtils.strWallDownload);
			}
			else
				mDataURLList.add( Protocals.strHomeRootURL);
			
		 	mDataURLList.add( strWebImgRootURL);
			mAdapter.notifyDataSetChanged(); 

			mDataAlbum= Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			// No albums at all shows a notice whose OK button closes the screen.
			if(mDataAlbum.size() == 0){
		    	String msgTitle = this.getResources().getString(R.string.title_notice);
		    	String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
		    	this.showInfoNoWifi(msgTitle, msgString);
			}else{
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// Runs on the main thread, so this SHOW_DIALOG and the DISMISS_DIALOG below are
				// both handled only after this method returns, in that order.
				myHandler.showMyDialog ();
			    Album album =null;

				Log.i(TAG, "getRelativePath = " + this.getRelativePath(mDataURLList));
				strRelativePath = this.getRelativePath(mDataURLList);
				int iTask = 0;
				// Caps one load at the first 51 albums; shorter lists are scanned whole.
				int iMax = 51;
				int iDataCount=0;//Count of images shown or queued for download
				
				if (mDataAlbum.size() < iMax)	iMax = mDataAlbum.size();
				
				for(int i = 0; i< iMax; i++){
					album = mDataAlbum.get(i);
					
					if (album != null){
				    	Object[] objects = getObjectList(album);
				    	String strLocalImgPath = (String)objects[1];
				    	// Skips any album whose computed local path resolves outside the download
				    	// folder, for example a name containing "../" that climbs above it.
				    	if (!isInsideFolder(DefUtils.strWallDownload, strLocalImgPath))
				    		continue;
				    	Boolean bImgExist = FileUtil.fileExist(strLocalImgPath);
				    	// Files already present are shown at once; missing files are fetched only
				    	// in remote mode with a network connection, and otherwise the album is
				    	// left out.
				    	if (bImgExist){
				    		iDataCount++;
				    		if (bLocal)
				    			addAdapterDataLocal(strLocalImgPath);
				    		else
				    			addAdapterData(album.name);
				    	}
				    	else if ((!bLocal) && bConn){
				    		// Counted even when only queued, so the empty-result toast appears
				    		// only when nothing is shown, downloading or waiting.
				    		iDataCount++;
				    		// iTask takes 0, 1 and 2 here, so three downloads start right away and
				    		// every later missing album waits in mDataAlbumProc.
				    		if (iTask<=2){
				    			try {
									// Pauses the calling thread 300 ms before each task start.
									Thread.currentThread().sleep(300); //wait for a while before another task
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				    			bIndownload=true;//Start download
				    			QueryImgTask qit=new QueryImgTask();
								qit.execute(objects); 
								iTask++;
				    		}else
				    			mDataAlbumProc.add(album); //Queued, downloaded when a running task finishes.
				    			
				    	}
					}
				}   
				
			    myHandler.dismissMyDialog();
			    
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
		    	// Zero means nothing existed locally and nothing could be fetched.
		    	if (iDataCount == 0){
			    	String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
			        Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			        toast.show();
		    	}
			}

		}
		catch(Exception ex){
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
    }
    
    private boolean isInsideFolder(String strBase, String strPath){
    	try {
    		String strBaseDir = new File(strBase).getCanonicalPath();
    		String strTarget = new File(strPath).getCanonicalPath();
    		// Canonical paths resolve ".." and links before comparing; appending the separator
    		// keeps "/data/wallx" from counting as inside "/data/wall". A path that cannot be
    		// resolved counts as outside.
    		return strTarget.equals(strBaseDir) || strTarget.startsWith(strBaseDir + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Packs the download parameters as doInBackground reads them: [0] source URL, [1] local target
     * path, [2] thread count as a string, [3] album name carried back in NOTIFY_DATA.
     */
    private Object[] getObjectList(Album album){
    	Object[] objects = new Object[4];
    	
		if (bLocal){
			// Local entries only use [1]; they never reach QueryImgTask, because downloads require
			// !bLocal, so the empty [2] is never parsed.
			objects[0] = "";	
			objects[1] = DefUtils.strWallDownload + strRelativePath +  album.name;	
			objects[2] = "";
			objects[3] = "";
		}else{
			objects[0] = strWebImgRootURL + album.name;
			objects[1] = mPath + strRelativePath +  album.name;	
			objects[2] = String.valueOf(1);//Single thread	
			objects[3] = album.name;	
		}
		Log.i(TAG, "arrObjects[0] = " + objects[0]);
		Log.i(TAG, "arrObjects[1] = " + objects[1]);
		Log.i(TAG, "arrObjects[2] = " + objects[2]);
		return objects;
    }
    
    /*
     * Clear the image.
     */
    private void clearImg(){
		Bitmap aBM;
		for(int i = 0; i < mDataImg.size(); i++){			
			aBM = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();     	
    }
   /*
    * Get relative path based on root URL.
    */    
    private String getRelativePath(List<String> mURLList){
    	String s="";
    	if(mURLList.size() <=1){
    		s = "";
    	}else{
			String strFirst =  mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			// Drops as many leading characters as the first entry has; with first "/sd/wall/" and
			// last "/sd/wall/x/" the result is "x/". Fewer than two entries give "".
			s = strLast.substring(strFirst.length());
		}
	
		return s;
    }
    
    private void initData(){
		// The dialog must exist before any handler message arrives, since SHOW_DIALOG and
		// DISMISS_DIALOG use it.
		dialog = new ProgressDialog(this);
		mPath= DefUtils.strWallDownload; 		
    }
    
    private void initView(){
	    mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
    	mGridView = (GridView) findViewById(R.id.grid);
    	mAdapter = new MyAdapter();
    	mGridView.setAdapter(mAdapter);
    	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    			Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				// Only names containing "sm_" open the viewer, which receives the text after the
				// first "sm_": "sm_beach.jpg" becomes "beach.jpg", and in local mode "/x/sm_a.jpg"
				// becomes "a.jpg".
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if(iStart>=0){ // allow 'sm_' prefix only
					// Leaving for the viewer stops all downloads in progress; the queue is rebuilt
					// when onResume reloads.
					bIndownload=false;//Stop download
	    			iStart += "sm_".length(); 
	       			bundle.putString("album_name", strName.substring(iStart)); ///trim( 'sm_' ) of album name
	    			bundle.putInt("image_pos", position);
	    			bundle.putString("base_url", strWebImgRootURL);
	    			bundle.putString("bookmark", strBookMark);
					
	    			intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					startActivityForResult(intent, 0);
				}
    		}
    	});
    	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        		// Returning true consumes the long press, so it does nothing and no click follows
        		// it.
        		return true;
    		}
    	});
    }

    public Album getAlbum(String strAlbumName){
    	String strAlbumNameTmp;
    	// Linear search by exact name; the first match wins and null means not found.
    	for(int i = 0; i< mDataAlbum.size(); i++){
    		strAlbumNameTmp = mDataAlbum.get(i).name;
    		if(strAlbumNameTmp.equals(strAlbumName)){
    			return mDataAlbum.get(i);
    		}
    	}    	
    	return null;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent  event){
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					// Finishes the screen, then still passes the key to the default handling.
					finish();
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
    }  
	
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {	
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);

    	switch( requestCode )
    	{
    		case 0:
    			switch( resultCode ){
    				// The viewer reporting RESULT_OK closes this screen with RESULT_OK as well;
    				// any other result leaves it open, and onResume then reloads the grid.
    				case RESULT_OK:
    			    	Intent  intent = new Intent();
    					setResult(RESULT_OK, intent);
    					finish();
    				break;
    	    	}
    		break;
    	}
    }

    private int getSize(){
    	int iCount=0;
    	if ( mDataImg != null)
    		iCount = mDataImg.size();
    	return iCount;
    }
    
    private Bitmap getElement(int iIndex){
    	Bitmap elBitmap =  null;
    	Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		// Out-of-range positions give null, which getView sets on the ImageView as an empty cell.
		if (mDataImg != null && iIndex>=0 && iIndex<mDataImg.size()  )
			elBitmap = (Bitmap)mDataImg.get(iIndex);
    	return elBitmap; 	
    }

    private String GetImagePathByName(String strImgName){
    	String strResult ="";
    	for(int iCount=0; iCount<mDataAlbum.size(); iCount++){
    		Album aAlbum=this.mDataAlbum.get(iCount);
    		// Returns the image field of the first album with that name, or "" when none matches.
    		if(aAlbum.name.equals(strImgName)==true){
    			strResult=aAlbum.image;
    			break;
    		}
    	}
    	
    	return strResult;
    }
    
    private void addAdapterData(String strImgName){
    	// The name is added before the bitmap so both lists stay the same length even if decoding
    	// fails.
    	mDataAlbumName.add(strImgName);

	    String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);

		Bitmap pngBM;
		// decodeFile yields null for a missing or undecodable file; the null is kept as an empty
		// cell.
		pngBM=BitmapFactory.decodeFile(strImgPath);
	    mDataImg.add(pngBM);       
      	mAdapter.notifyDataSetChanged();  
    }
    
     private void addAdapterDataLocal(String strImgPath){
     	// Stores the full path rather than a name, so the click handler takes the "sm_" suffix
     	// from the path.
     	mDataAlbumName.add(strImgPath); //local path
	
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM;
		pngBM=BitmapFactory.decodeFile(strImgPath);
	    mDataImg.add(pngBM);       
      	mAdapter.notifyDataSetChanged();  
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	String msgString;

      super.onOptionsItemSelected(item);
      Toast toast;
      switch (item.getItemId()){
        default:
              break;
        case R.id.savegrid:         
        	// A missing bookmark and a failed add both show the same "already saved" message; only
        	// a successful add shows the saved message.
        	if (strBookMark == null || strBookMark.equals("")){
             	msgString = this.getResources().getString(R.string.txt_album_save_exist);
            	toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                toast.show();
        	}else{
         		if (setBookMark() == true){
                	msgString = this.getResources().getString(R.string.txt_album_save);
                	toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                    toast.show();
         		}
        		else{
                 	msgString = this.getResources().getString(R.string.txt_album_save_exist);
                	toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
                    toast.show();
         		}
        	}

              break;
      }


        // Always reports the item as handled, including unknown ids.
        return true;
    }
    
    public boolean setBookMark(){
      	boolean bRet = false;
    	String aName="blank";
    	// Bookmarks live in bookmark.xml inside the download folder; the result of add decides
    	// which toast the menu shows.
    	BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
    	aName= strBookMark;
    	bRet = bUtil.add(aName);   
    	return bRet;
    }
    
    public void showInfoNoWifi(String msgTitle, String msgString){
    	new AlertDialog.Builder(this)
        .setTitle(msgTitle)
        .setMessage(msgString)
        .setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
        		// Closing the notice closes the whole screen.
        		finish(); 
            }
        })
     .show();
       
    }
    
    class MyAdapter extends BaseAdapter{

    	public MyAdapter(){
    	}
    	public int getCount(){
    		// Reads the live list, so each notifyDataSetChanged after an add makes the new cell
    		// appear.
    		return getSize();
    	}

    	public Object getItem(int iIndex){
    		return getElement(iIndex);
    	}

    	public long getItemId(int position){
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent){
    		ViewHolder  holder;
    		// Reuses recycled cells through the tag holder; only new cells inflate the layout and
    		// look up the ImageView.
    		if (convertView == null) {
    			holder = new ViewHolder();  	
    			convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);  

    			holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);

    			convertView.setTag(holder);
    		}else {
    			holder = (ViewHolder)convertView.getTag();  
       		}
      		Log.i(TAG, "getView:pos=" + position);
       		Bitmap bitmap = getElement(position);
        	
       		holder.iv_img_cat.setImageBitmap(bitmap);

       		return convertView;
    	}
    }
    
    public final class ViewHolder {
      public ImageView iv_img_cat;
    }
    
    class AlbumInfo{
    	Album mAlbum;
    	Bitmap mThumbnail;
    	int tag = -1;

    	public AlbumInfo(){
    	}
    }

    @Override
    public void onResume(){
		Log.i(TAG, "-------------- OnResume called !");
		// The first resume, which follows onCreate, only arms the flag; later ones reload from the
		// original URL, not from any later one.
		if (bResume){
			showAlbums(strWebImgRootURLOriginal);
		}
		else bResume = true;
		super.onResume();
    }

    @Override
    protected void onDestroy() {
        bIndownload = false;
        iDownloadGen++;
        mDataAlbumProc.clear();
        super.onDestroy();
    }
   /*
    * Download class.
    */    
    class QueryImgTask extends AsyncTask {
    	private final int iGen = iDownloadGen;
    	private MultiDownloadNew multiDownload;
    	
    	protected void onCancelled (){
    		super.onCancelled();
    	}

    	protected void onPreExecute(){
    		super.onPreExecute();
    	}

    	protected void onPostExecute(String strtxt){
    		
    	    myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
    	}

    	protected void onProgressUpdate(int iPercent){
    		Message m = new Message();
    		m.what = MyHandler.SHOW_DIALOG;
    		m.obj = iPercent + "%"; 
    		myHandler.sendMessageDelayed(m, 0);
    	}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String strAlbumImage;
			String bookFolderTMP=DefUtils.strWallTemp; //Temp download folder.
			// getObjectList always sets "1" here for remote albums, so each download uses a single
			// thread.
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			strAlbumImage=(String)arrParams[3];

			multiDownload = new MultiDownloadNew( startThread, 
					(String)arrParams[0], 
					(String)arrParams[1], 
					bookFolderTMP);
			multiDownload.start();
			
			// Poll the download until it completes or is stopped.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
				long pool_time = 200;
				long t11 = new Date().getTime();
				long lastdata = 0;
				long currData = 0;
				// Polls every 200 ms until the download reaches 100 percent or bIndownload is
				// cleared, posting the current percent as a SHOW_PROGRESSBAR message each round.
				while(multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen ){ 
					try {
						Thread.sleep(pool_time);
						t11 = new Date().getTime();
					    currData = multiDownload.getFileDownloadTotal();
					    
						if (currData != lastdata){
							lastdata = currData;
						}

						Message m = new Message();
						m.obj = "" + multiDownload.getPercntInt();
						m.what = MyHandler.SHOW_PROGRESSBAR;
						myHandler.sendMessage(m);
					} catch (InterruptedException e) {
						// An interrupted sleep posts a message with code -1, which handleMessage
						// ignores, and polling continues.
						Message m1 = new Message();
						m1.what = -1;
						myHandler.sendMessage(m1);
					}
				}
				
				Message m2 = new Message();
				m2.arg1 = iGen;
				// Only a finished download with downloads still enabled adds a cell and starts the
				// next queued album; any other one dismisses the dialog and frees the slot.
				if(multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen){
					m2.obj = strAlbumImage;
					m2.what = MyHandler.NOTIFY_DATA;
				}else{
					m2.what = MyHandler.DISMISS_DIALOG;
				}
				
				myHandler.sendMessage(m2);
				}
				});
				tdDownload.start();
				
				return true;
		}

    }
    
    /**
     * Handler callback.
     */
    class  MyHandler extends Handler{
    	private static final String REMOTE_VERSION = "remote_version";
    	private static final String INFO = "info";
    	/**
    	 * Only NOTIFY_DATA, SHOW_MSG, SHOW_DIALOG and DISMISS_DIALOG have cases in handleMessage;
    	 * every other code falls through to default.
    	 */
    	private static final int NOTIFY_DATA=1;
    	private static final int SHOW_PROGRESSBAR= 2;
    	private static final int DISMISS_PROGRESSBAR = 3;
    	private static final int SHOW_DOWNLOAD_PERCENT=4;
    	private static final int SET_PAGEINFO=5;	
    	private static final int SHOW_DIALOG=6;
    	private static final int DISMISS_DIALOG=7;
    	private static final int SHOW_MSG=8;

    	private void notifyDataSetChanged(){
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
    	
    	public void handleMessage(Message msg){
    		String strImgName="";
    		Bundle bundle;
      	    QueryImgTask qit=null;

      	    switch (msg.what){
      	    	case NOTIFY_DATA: //Image downloaded.
   	    		    if (dialog != null) dialog.dismiss();
   	    		    if (msg.arg1 != iDownloadGen)
   	    		    	break;
	      	    		strImgName = (String)msg.obj;
	      	    		// obj is the album name from objects[3], so addAdapterData rebuilds the
	      	    		// same local path the download wrote to.
	      	    		addAdapterData(strImgName);

					    // Each finished download starts exactly one queued album, so no more than
					    // three downloads run at once.
					    if (mDataAlbumProc.size() > 0){
					    	qit=new QueryImgTask();
					    	Album aAlbum = mDataAlbumProc.get(0);
					    	qit.execute(getObjectList(aAlbum)); 
					    	mDataAlbumProc.remove(0);
					    }
				    
      	    		break;
        	    	        	    	
        	    case SHOW_MSG:
        	    	// Shows the INFO string from the message data; both buttons only close the
        	    	// alert.
        	    	bundle = msg.getData();
        	    	if (bundle != null){
        	    		
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
                        alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
                        alertBuilder=alertBuilder.setPositiveButton("Never show", new android.content.DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){
                            }
                          });
                    	  alertBuilder.setNegativeButton ("Cancel",new DialogInterface.OnClickListener () {
                
                    		  public void onClick (DialogInterface dialog, int which) { 	
                    		  
                    		  }
                    	  })
                    	  .show();
                    	  
        	    	}        	    	
        	    	break;	
        	    	        	    	
        	    case SHOW_DIALOG:
        	    	// Reuses the single ProgressDialog created in initData for every load.
        	    	if (dialog != null){
        		        dialog.setMessage("Loading...");
        		        dialog.show();
        	        }
        	    	break;

        	    case DISMISS_DIALOG:
         	    	if (dialog != null) dialog.dismiss();           	    	
         	    	if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
         	    		QueryImgTask qitNext = new QueryImgTask();
         	    		qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
         	    		mDataAlbumProc.remove(0);
         	    	}
        	    	break;
        	    
        	    default :
        	    	break;
      	    }
      	    super.handleMessage(msg);
      	  }

    }

 }
