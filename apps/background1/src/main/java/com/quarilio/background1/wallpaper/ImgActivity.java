/*
 * Full-screen wallpaper viewer that pages through one album's images, loading each from a local
 * cache or downloading it, and lets the user set or save the shown image. initData reads the album
 * URL and start position from the launching intent, loads the album entries and calls next(). next
 * and prev move iImgPos, and viewImg either decodes the cached file or starts QueryImgTask, whose
 * polling thread reports progress and completion to MyHandler on the UI thread. mBitmap holds the
 * decoded original, while the view shows a copy from combinHImageS2B that scrolls horizontally in
 * mhsv.
 */
package com.quarilio.background1.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.background1.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImgActivity extends BaseImgActivity{
	private static final String TAG = "ImgActivity";
	private static final int BUFFERSIZE = 1024;
	private static final int MENU_SAVE = 1002;
	private String strAlbumName;
	private int iImgPos;  //记录当前图片在图片集中的位置
	private String strImgUrl;   //当前图片集的基础URL
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private boolean bclickable = true;
	/**
	 * The polling thread keeps running only while this is true, and percent text is only shown
	 * while it is true; viewImg sets it before each download.
	 */
	private boolean bDownloading = true;
    private ProgressBar progressBar;
    private TextView txtProgress;
	private Bitmap mBitmap = null;
	private String strFilename;
	private String strFilePath;
	private String strPath;
	private boolean bDownloadSuccess = true;
	private int iDownloadSize;
	private int iFileSize;
	private int iAlbumnum;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	/**
	 * Sent straight to myHandler, which handles the value 3 as MyHandler.DISMISS_PROGRESSBAR, so
	 * posting it hides the progress bar and percent text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries for getRelativePath: the root (the download root or the remote home URL)
	 * followed by the album URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * The album URL's suffix past its root; it is appended to strLocalRoot so cached files mirror
	 * the remote folder layout.
	 */
	private String strRelativePath = "";
	private Boolean bLocal = false; // Local data;
	private String strLocalRoot = ""; // Local :strWallDownload; Remote:strWallLocal;
	private String strBookMark = "";
	private AdView mAdView;
	View.OnClickListener mOnClickListener;
	private ProgressDialog progressDialog=null;
	
	
	private static String mPath = null;
	private static final int REQUEST_SAVE = 1;//保存壁纸
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    
    /**
     * Static, so once the ad is tapped and hidden it stays hidden for later instances in the same
     * process.
     */
    private static boolean mbAdView = true;
    private ArrayList<Animation> animations;
    /**
     * Each use takes iAnimPos++ modulo the list size, so the five animations play in turn.
     */
    private int iAnimPos = 0;
    /**
     * Created during construction on the main thread, so its messages, including those posted by
     * download threads, are handled on the UI thread.
     */
    private MyHandler myHandler = new MyHandler();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();        
        setContentView(R.layout.wp_image);
        // The layout must be set before initView looks up views. initView must run before initData
        // because initData ends in next(), which uses imgView, mhsv, animations and the progress
        // views.
        initView();
        initData();
    }
    
    
    /**
     * Returns the last entry with the first entry's length cut off its front, e.g. ["R/",
     * "R/cat/a/"] gives "cat/a/"; a list of zero or one entries gives "". The last entry must be
     * at least as long as the first, or substring throws.
     */
    private String getRelativePath(List<String> mURLList){
    	String strRet = "";
    	if(mURLList.size() <= 1){
    		strRet = "";
    	}else{
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get(mURLList.size() - 1);
    		strRet = strLast.substring(strFirst.length());
    	}
    	return strRet;
    }
    
    private void dismissProgress(){
    	progressBar.setVisibility(ProgressBar.GONE);
		txtProgress.setVisibility(TextView.GONE);
   }
    
    private void showProgress(){
    	progressBar.setVisibility(ProgressBar.VISIBLE);
		txtProgress.setVisibility(TextView.VISIBLE);
    }
    
    private void initData(){
    	Intent intent = getIntent();
    	String stralbumname = intent.getStringExtra("album_name");
    	strAlbumName = stralbumname;
    	Log.i(TAG, "initData: album_name="+stralbumname);
    	int iImgPos = intent.getIntExtra("image_pos", 0);
    	this.iImgPos = iImgPos - 1;  //next() advances to the requested position
    	Log.i(TAG, "initData: image_pos="+iImgPos);
    	strImgUrl = intent.getStringExtra("base_url");
    	Log.i(TAG, "initData: strImgUrl="+strImgUrl);
    	strBookMark = intent.getStringExtra("bookmark");
    	
    	// An album URL containing the download root is treated as local, and its files are looked
    	// up under strWallDownload. Otherwise files are cached under strWallLocal and fetched
    	// relative to the remote root.
    	if(strImgUrl.indexOf(DefUtils.strWallDownload) > -1){
    		bLocal = true;
    		strLocalRoot = DefUtils.strWallDownload;
    		mDataURLList.add(DefUtils.strWallDownload);
    		
    	}else{
    		strLocalRoot = DefUtils.strWallLocal;
    		mDataURLList.add(Protocals.strHomeRootURL);
    	}

    	mDataURLList.add(strImgUrl);
    	strRelativePath = getRelativePath(mDataURLList);
    	Log.i(TAG, "initData: strRelativePath="+strRelativePath);
    	strFilename = stralbumname;
    	String strWebImgRootURL = Protocals.strHomeRootURL;
    	// iAlbumnum bounds next(); an empty list makes the first next() open the last-image dialog
    	// instead of showing anything.
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal );
        iAlbumnum = mDataAlbum.size();
        Log.i(TAG, "initData: this.iAlbumnum="+iAlbumnum);
        mPath = DefUtils.strWallLocal;
        next();
    }
    
    private void initView(){
    	imgView = (ImageView)findViewById(R.id.image);
    	if(imgView == null){
    		Log.i(TAG, "imgView is null");
    	}
    	btnPrev = (ImageButton)findViewById(R.id.prev1);
    	btnNext = (ImageButton)findViewById(R.id.next1);
    	progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
    	txtProgress = (TextView)findViewById(R.id.txt_progress);
    	txtProgress.setText("0%");
    	btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				prev();
			}
		});
    	btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();			
			}
		});
    	
    	// Create the adView
    	mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

    	// Initiate a generic request to load it with an ad
    	mAdView.loadAd(new AdRequest());

    	// Add the adView to it
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
    	adLayout.addView(mAdView);
    	// Honors a tap that hid the ad in an earlier instance.
    	if(!mbAdView){
    		mAdView.setVisibility(View.GONE);
    	}
    	mAdView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});
    	
    	mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
    	animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
    	// Plays the first animation, leaving iAnimPos at 1.
    	mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
    	
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
    }
    
    /**
     * Hides prev on the first image; next stays visible because at the end it opens the last-image
     * dialog instead of moving.
     */
    private void reajustbtn(){
        if(iImgPos <= 0){
        	btnPrev.setVisibility(View.GONE);
        }else{
        	btnPrev.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "=--------------------> bLocal =  " + bLocal );
    }
    
    /**
     * At or past the last index (iAlbumnum - 1) it shows goMoreImg and leaves the position
     * unchanged; otherwise it advances by one and shows that image.
     */
    private void next(){
    	if(iImgPos >= iAlbumnum -1){
    		goMoreImg();
    	}else{
    		iImgPos = iImgPos + 1;
    		viewImg(iImgPos);
    	}
    }
    
    private HorizontalScrollView mhsv;
    /**
     * Shows the entry at the field iImgPos, which callers update first; an out-of-range position
     * does nothing, not even show the progress bar.
     */
    public void viewImg(int iPos){
        if(iImgPos < mDataAlbum.size() && iImgPos >= 0){
        	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
        	Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
        	Protocals.Album album = mDataAlbum.get(iImgPos);
        	Object[] arrObjects = getObjectList(album);
        	String strLocalFile = (String)arrObjects[1];
        	// A cached file is decoded at once. Otherwise a download starts only when the network
        	// is available, and with no network a toast is shown.
        	if(FileUtil.fileExist(strLocalFile)){
        		// The previous bitmap is recycled before decoding, so only one full-size decoded
        		// image is held. The view then gets the composed copy, or null when decoding
        		// failed, which clears it.
        		if(mBitmap != null && !mBitmap.isRecycled()){
        			mBitmap.recycle();
        			mBitmap = null;
        		}
        		
        		mBitmap = BitmapFactory.decodeFile(strLocalFile);
        		if(mBitmap != null){
    	    		Bitmap bitmapTmp = combinHImageS2B(mBitmap);
        			imgView.setImageBitmap(bitmapTmp);
        		}else{
        			imgView.setImageBitmap(mBitmap);
        		}
        		// The value 3 means dismissal in MyHandler, so this hides the progress bar shown
        		// above.
        		myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        	}else if(bConn && !bLocal){
        		// QueryImgTask returns at once; the image appears later, when the polling thread
        		// posts the finished path.
        		mBitmap = null;
        		bDownloading = true;
	 			QueryImgTask qit = new QueryImgTask();
	 			qit.execute(arrObjects);
        	}else{
        		myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
    			String msgString = getResources().getString(R.string.txt_no_wifi_data);
    			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
    			toast.show();
        	}
            reajustbtn();
    		redjustImgPos();
        	mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
        }
    }
    
   
    
    //重新调整滚动位置
    private void redjustImgPos(){
    	// Normal and large screens scroll to the offset getOffsetX derives for a 960-pixel
    	// standard width. When mBitmap is null, getOffsetX catches the failure and returns 960 / 4
    	// = 240.
    	if(isLargeScreen() || isNormalScreen()){
    		int iWidth = 960;
        	mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth , iScreenHeight), 0);
    	}else{
    		// Smaller screens scroll by a full screen width.
    		mhsv.smoothScrollTo(iScreenWidth, 0);
    	}
    }

    /**
     * At position 0 this sets iImgPos to -1, which viewImg ignores; the prev button is hidden
     * there anyway.
     */
    private void prev(){
    	iImgPos = iImgPos -1;
    	viewImg(iImgPos);
    }
    
    
    
    
    //获取图片路径列表  0：远程URL；1：本地路径；2：下载线程数；3：文件名；
	private Object[] getObjectList(Protocals.Album album){
		Object[] arrObjects = new Object[4];
		// Every "sm_" is dropped so the full-size file is used, e.g. "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");
		if(bLocal){
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			// Remote entries are fetched from the album URL plus the full-size name, using one
			// download thread, into the same mirrored cache path as local ones.
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		Log.i(TAG, "arrObjects[0] = "+arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = "+arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = "+arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = "+arrObjects[3]);
		return arrObjects;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);
        String strDir = "";
        // The target folder comes from the M_DIR extra only for a successful REQUEST_SAVE result;
        // otherwise strDir stays empty and the path is just strFilename.
        if ((requestCode == REQUEST_SAVE) && (resultCode == RESULT_OK))
        {
          strDir = data.getStringExtra("M_DIR");
        }
        try{

        	// Writes mBitmap as JPEG at quality 100 to strDir + strFilename and broadcasts the
        	// file's Uri. Any exception, including a failed open, is caught and ignored.
        	if ((bDownloadSuccess) && (strFilename != null)&& strFilePath != null) {
        		
        		strDir = strDir + strFilename;
        		File file = new File(strDir);
        		FileOutputStream fos = new FileOutputStream(file);
        		if (mBitmap != null) {
        			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        			Intent intent = new Intent("");
        			intent.setData(Uri.fromFile(file));
        			sendBroadcast(intent);
        		}
        		fos.close();
        	}
  		}catch (Exception e) {
  		}
      }
      
      @Override
      protected void onDestroy() {
        bDownloading = false;
        super.onDestroy();
      }

      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
          // Back finishes the activity, and the key is still passed on to super.
          switch (keyCode) {
          case KeyEvent.KEYCODE_BACK://返回键
              finish();
              break;
          }
      return super.onKeyDown(keyCode, event);
      }
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu)
  	{
  		MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.wp_image_menu, menu);
  		// MENU_SAVE is added in code next to the inflated items and handled in
  		// onOptionsItemSelected.
  		menu.add(0, MENU_SAVE, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
  		return super.onCreateOptionsMenu(menu);
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		super.onOptionsItemSelected(item);
  		// Every item is reported as handled by returning true.
  		switch(item.getItemId()){
  		case MENU_SAVE:
  			saveWallpaperFun();
  			break;
  			
  		case R.id.set_wallpaper:
  			setWallpaperFun();
  			break;
  		default:
  			break;
  		}
  		return true;
  	}
  	
  	public void setBookMark(){
  		// Appends strBookMark to bookmark.xml in the download root through BookMarkUtil.
  		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
  		bUtil.add(strBookMark);
  	}
  	
	/**
	 * Applies results on the UI thread for viewImg, QueryImgTask and its polling thread. Its codes
	 * differ in value from the outer class's constants with similar names.
	 */
	class MyHandler extends Handler{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NOTIFY_DATA:
				 // obj is the path of the finished file. The old bitmap is recycled and the new
				 // one decoded and shown composed, as in viewImg; then the progress views are
				 // hidden and the scroll position and animation refreshed.
				 String strImgName = (String)msg.obj;
				 Log.i(TAG, "Download ended: " + strImgName);
				 // A download for an image no longer on screen is not shown.
				 if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
				 	break;
				 }
	        	 if(mBitmap != null && !mBitmap.isRecycled()){
	        			mBitmap.recycle();
	        			mBitmap = null;
	        	 }
	        	 mBitmap = BitmapFactory.decodeFile(strImgName);
	        	if(mBitmap != null){
	        		Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				   	imgView.setImageBitmap(bitmapTmp);
	        	}else{
	        		imgView.setImageBitmap(mBitmap);
	        	}
        		dismissProgress();
        		 redjustImgPos();
	        	mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text updates only while bDownloading is true.
				if(bDownloading){
					txtProgress.setText((String)msg.obj);
				}
				break;
			// Shows the INFO string from the message bundle in an alert; both buttons only close
			// it.
			case SHOW_MSG:{
					Bundle bundle = msg.getData();
					if(bundle != null){
						AlertDialog.Builder builder = new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
						String strInfo = bundle.getString(INFO);
						builder = builder.setMessage(strInfo);
						builder = builder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
		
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
	}
    
    /**
     * QueryImgTask:通过AsyncTask方法实现根据Url下载文件.
     */
    class QueryImgTask extends AsyncTask
    {
        /**
         * Called when the background task is cancelled
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onPostExecute(String strtxt)
        {
        	Message m = new Message();
        	m.what = MyHandler.NOTIFY_DATA;
			myHandler.sendMessage(m);
        }

        protected void onProgressUpdate(int iPercent)
        {
        	
        	Message m = new Message();
        	m.what = MyHandler.SHOW_DIALOG;
        	m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
        	
        }

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean bResult = false;
			File file = new File((String)arrParams[1]);  //strLocalRoot + strRelativePath + strBigName;
			if(file.exists()){
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				// The value 3 then hides the progress views.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				bResult = true;
			}else{
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				// Slot 2 must hold a decimal string; parseInt throws on anything else.
				int startThread = Integer.parseInt((String)arrParams[2]);
				Log.i(TAG, (String)arrParams[0]);
				Log.i(TAG, (String)arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				
				final String strAlbumImage = (String)arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, 
						(String)arrParams[0], (String)arrParams[1],  bookFolderTMP);
				multiDownload.start();
				
				Thread tdDownload = new Thread(new Runnable() {
					
					@Override
					public void run() {
						Date dateStart = new Date();
						long currData = dateStart.getTime();
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms posts the current percentage, until it reaches 100 or
						// bDownloading turns false.
						while(multiDownload.getPercntInt() < 100 && bDownloading){
							try {
								Thread.sleep(200);
								Date dateNow = new Date();
								currData = multiDownload.getFileDownloadTotal();
								
								if(currData != lastdata){
									lastdata = currData;
								}
								
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
								
		    				} catch (InterruptedException e) {
		    					Message m = new Message();
		    					m.what = -1;
		    					myHandler.sendMessage(m);
		    				}
						}
						Message m = new Message();
						// Only a complete download that is still enabled shows the image (code 1
						// with the path); any other ending just hides the progress views.
						if(multiDownload.getPercntInt() == 100 && bDownloading){
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}else{
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
				bResult = true;
			}
			return bResult;
		}
    }
    
	/**
	 * Shows an indeterminate dialog, then on a worker thread composes mBitmap with combinHImageS2B
	 * and passes it to setWallpaper. An IOException is printed, and the dialog is dismissed either
	 * way.
	 */
	public void setWallpaperFun() {
        final Bitmap bmpCur = mBitmap;
        if (bmpCur == null) {
          return;
        }
        progressDialog= ProgressDialog.show(
        	ImgActivity.this,getResources().getString(R.string.title_setWallpaper),
        	getResources().getString(R.string.msg_setWallpaper_body),true);
		new Thread(new Runnable() {
        	public void run() {
        		try {
        			setWallpaper(combinHImageS2B(bmpCur));
        		} catch (IOException e) {
            			e.printStackTrace();
        		}
        		progressDialog.dismiss();
        	}
		}).start();	
	}
	  
    
	/**
	 * Saves the current mBitmap as PNG on a worker thread behind a progress dialog. The target is
	 * strWallPath/version/<app version>/ with the cached file's name.
	 */
	public void saveWallpaperFun() {
        final Bitmap bmpCur = mBitmap;
        if (bmpCur == null) {
          return;
        }
        progressDialog= ProgressDialog.show(
        	ImgActivity.this,getResources().getString(R.string.title_saveWallpaper),
        	getResources().getString(R.string.msg_setWallpaper_body),true);
		new Thread(new Runnable() {
        	public void run() {
        		String strVersion = DefUtils.getAppVersion(getApplicationContext());
        		String curVerWallPath = DefUtils.strWallPath + "version"+ File.separator + strVersion+ File.separator;
        		// Clamps iImgPos before indexing, and changes the field itself. A value below 0
        		// is raised by one, so -1 becomes 0. A value at or past the size is lowered
        		// by one, e.g. 5 with 5 entries becomes 4.
        		if(iImgPos < 0){
        			iImgPos = iImgPos + 1;
        		}
        		if(iImgPos >= mDataAlbum.size()){
        			iImgPos = iImgPos -1;
        		}
            	Protocals.Album album = mDataAlbum.get(iImgPos);
            	Object[] arrObjects = getObjectList(album);
            	String strImgFile = (String)arrObjects[1];
            	// Keeps only the text after the last separator of the cache path, e.g. "x/y/a.jpg"
            	// gives "a.jpg".
            	strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
            	saveBitmap(bmpCur, strImgFile);
        		progressDialog.dismiss();
        	}
		}).start();	
	}
	
    /**
     * Reads the display size and scales the bitmap to getResizeScale's size only when that differs
     * from the bitmap's own size, logging the result.
     */
    private Bitmap getImageBmp(Bitmap bitmap){
    	Bitmap bitmapTmp = null;
    	int iHeightImg = bitmap.getHeight();
    	int iWidthImg = bitmap.getWidth();
    	DisplayMetrics dm = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	int iWidthPhone = dm.widthPixels; 
    	int iHeightPhone =dm.heightPixels; 
    	int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
    	
    	Bitmap resizeBmp;
    	Log.i(TAG, "iSize[0] = " + iSize[0]);
    	Log.i(TAG, "iSize[1] = " + iSize[1]);
    	if(iSize[0] == iWidthImg && iSize[1] ==iHeightImg)
    	{             
    		resizeBmp = bitmap;
    	}else
    	{
    		 resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false );
    	}
    	Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
    	Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
    	return bitmapTmp;
    }
    
    /**
     * When either side is larger than the phone, fits the image inside it with the aspect ratio
     * kept. The side with the larger ratio is set to the phone's size. E.g. 1000x500 on 480x800
     * gives ratios 2.08 and 0.63, so 480 wide and 500*480/1000 = 240 high. An image that fits both
     * ways keeps its size.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
    	int[] iSize = {iWImg, iHImg};
    	if((iWImg > iWPhone || iHImg > iHPhone) || (iWImg > iWPhone || iHImg > iHPhone)){
    		double dRatioW = (double)iWImg/iWPhone;
    		double dRatioH = (double)iHImg/iHPhone;
    		if(dRatioH > dRatioW){ 
    			iSize[0] = (int)(iWImg*((double)iHPhone/iHImg));
    			iSize[1] = iHPhone;
    		}else{  
    			iSize[0] = iWPhone;
    			iSize[1] = (int)(iHImg*((double)iWPhone/iWImg));
    		}
    	}
    	return iSize;
    }
    
    /**
     * Passes the stream to the platform implementation unchanged.
     */
    @Override
    public void setWallpaper(InputStream data) throws IOException{
    	super.setWallpaper(data);
    }
   
   /**
    * Shown at the last image: OK returns RESULT_OK to the caller and finishes, while Cancel only
    * closes the dialog.
    */
   public void goMoreImg(){
	    new AlertDialog.Builder(ImgActivity.this)
	    .setTitle(getResources().getString(R.string.title_notice))
	    .setMessage(getResources().getString(R.string.tips_lastimg))
	    .setIcon(R.drawable.icon)
	    .setPositiveButton(getResources().getString(R.string.btn_ok), 
	      new DialogInterface.OnClickListener(){
	
	        	public void onClick(DialogInterface dialog,int whichButton){
	        		Intent intent = new Intent();
	        		setResult(RESULT_OK, intent);
	        		finish();
	        	}
	       }
	    )
	    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		}).show();
   }
	    
	    
   
   /**
    * False only when the display is below 480x800 in both dimensions, in either orientation; e.g.
    * 480x800 is large and 320x480 is not.
    */
   public boolean isLargeScreen(){
    	Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);  
	    int iScreenWidth = metrics.widthPixels;
	    int iScreenHeight = metrics.heightPixels;
	    float fDesity = metrics.density;
	    Log.i(TAG, "iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+ ", fDesity="+fDesity);
	    if( (iScreenWidth < ImgActivity.LARGE_SCREEN_WIDTH && iScreenHeight < ImgActivity.LARGE_SCREEN_HEIGHT) || 
	    		(iScreenWidth < ImgActivity.LARGE_SCREEN_HEIGHT && iScreenHeight < ImgActivity.LARGE_SCREEN_WIDTH)  ){
	    	return false;
	    }
	    return true;
    }
    
    /**
     * The same test against 320x480: 320x480 counts as normal and 240x320 does not. Every large
     * screen also passes.
     */
    public boolean isNormalScreen(){
        DisplayMetrics metrics = new DisplayMetrics();    
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
 	    if( (iScreenWidth < ImgActivity.NORMAL_SCREEN_WIDTH && iScreenHeight < ImgActivity.NORMAL_SCREEN_HEIGHT) || 
  	    		(iScreenWidth < ImgActivity.NORMAL_SCREEN_HEIGHT && iScreenHeight < ImgActivity.NORMAL_SCREEN_WIDTH)  ){
  	    	return false;
  	    }
  	    return true;
    }
    
    
  /**
   * Writes bm as PNG to strFile, creating missing parent folders first; the quality of 100 does
   * not matter for lossless PNG. A failure to open the stream is caught silently.
   */
  void saveBitmap(Bitmap bm, String strFile)
  {
    File f = new File(strFile);
    File parentDir = f.getParentFile();
    // The file is created ahead of time only when its folder was missing; FileOutputStream creates
    // it otherwise.
    if(!parentDir.exists())
    {
    	parentDir.mkdirs();
    	try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(f);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
    try {
      fOut.flush();
      fOut.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  } 
    
  /**
   * Rebuilds images under 800 pixels tall on a white canvas twice the screen width. The right part
   * of the image fills the left margin, the whole image the middle, and its left part the right
   * margin, so the picture wraps around when scrolled. Taller images are returned unchanged.
   */
  public Bitmap combinHImage(Bitmap bmBackground)   
  {   
	  WindowManager wm = getWindowManager();
	  Display display = wm.getDefaultDisplay();
	  int iScreenWidth = display.getWidth(); 
	  int iScreenHeight =display.getHeight();
	  int iImgWidth = bmBackground.getWidth();
	  int iImgHeight = bmBackground.getHeight();
	  
	  if(iImgHeight < 800){
		  int ivWidth = iScreenWidth * 2;
		  Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
	      Canvas canvas = new Canvas(bm);
	      canvas.drawColor(Color.WHITE);
	      if(isLargeScreen()){
	    	    float fXWidth = iScreenWidth;
	  	      	float fYHeight = iScreenHeight;
	    	  
	 		    // E.g. a 480-wide screen gives a 960 canvas and fLeft = (960 - 480) / 2 = 240, so
	 		    // the middle spans 240..720 and each margin is 240 pixels.
	 		    float fLeft = (ivWidth - fXWidth)/2;
	 		    
	 		    // On large screens the image is first stretched to exactly the screen size, so the
	 		    // source and the middle rectangle match.
	 		    Bitmap bmScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
	 		    Log.i(TAG, "bmScale1");
	 		   Rect rtSrc = new Rect( bmScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight );
 		    	RectF rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), 
			    							(iScreenHeight - fYHeight)/2 + fYHeight);
			    canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			    Log.i(TAG, "bmScale2");
			    // The rectangles are reused: the middle copy draws the whole source, then the
			    // right margin takes source columns 0..fLeft.
			    rtSrc.left = 0;
			    rtDst.left = fLeft;
			    rtDst.right = fLeft + fXWidth;
			    canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
			    
			    rtSrc.right = Math.round(fLeft);
			    rtDst.left = ivWidth - fLeft;
			    rtDst.right = ivWidth;
			    canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
 		  }else{
	    	  	float fXWidth = iScreenWidth;
		      	float fYHeight = iScreenHeight;
		      	// Screens below normal size draw into a 240x320 middle, centered vertically by
		      	// (iScreenHeight - 320) / 2.
		      	if(!isNormalScreen() ){
  	      			fXWidth = 240;
  	      			fYHeight = 320;
  	      		}
	  		
			    float fLeft = (ivWidth - fXWidth)/2;
			    Log.i(TAG, "fXWidth = "+fXWidth);
			    Log.i(TAG, "fYHeight = "+fYHeight);
			    Rect rtSrc = new Rect( bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight() );
			    RectF rtDst = new RectF( 0, (iScreenHeight - fYHeight)/2, Math.round(fLeft), 
			    							(iScreenHeight - fYHeight)/2 + fYHeight);
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			    rtSrc.left = 0;
			    rtDst.left = fLeft;
			    rtDst.right = fLeft + fXWidth;
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			    
			    rtSrc.right = Math.round(fLeft);
			    rtDst.left = ivWidth - fLeft;
			    rtDst.right = ivWidth;
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			    
	      }
	      
	      canvas.save(Canvas.ALL_SAVE_FLAG);
	      canvas.restore();
	      bmBackground = bm;
	  }
	  return bmBackground;
  }
    
 /**
  * Stretches the whole source onto a new RGB_565 bitmap of the given size without keeping the
  * aspect ratio; RGB_565 holds no alpha.
  */
 public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)  {
	  Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
	  Canvas canvas = new Canvas(bmScale);
	  Rect rtSrc = new Rect( 0, 0, bmSrc.getWidth(), bmSrc.getHeight() );
	  Rect rtDst = new Rect( 0, 0, iWidth, iHeight );
	  canvas.drawBitmap(bmSrc, rtSrc, rtDst, null); 
	  canvas.save(Canvas.ALL_SAVE_FLAG);
	  canvas.restore();
	  return bmScale;
  	}
 
 
 /**
  * Returns half the amount by which the image, scaled to the standard height, is wider than the
  * standard width. E.g. 1000x800 against 960x800: 0.8 is below 0.833, so it scales to 1000x800 and
  * the offset is (1000 - 960) / 2 = 20. Otherwise, or when reading the bitmap fails, it returns
  * iStardWidth / 4, 240 for 960.
  */
 private int getOffsetX(Bitmap bInimg , int iStardWidth , int iStardHeight ){
	 int iOff = 0;
	 try{
		 int iImgWidth = bInimg.getWidth();
		 int iImgHeight = bInimg.getHeight();
		 int iStandImgW = 480;
		 iStandImgW = iStardWidth / 2;
		int iScaleW = 0;
		int iScaleH = 0;
		float fRatioI = (float)iImgHeight/(float)iImgWidth;
		float fRatioS = (float)iStardHeight/(float)iStardWidth;
		if(fRatioI < fRatioS){ // zoom - width
			iScaleW = (int)((iImgWidth * iStardHeight) / iImgHeight);
			iScaleH = iStardHeight;
		}else{ // zoom - height
			iScaleH = (int)(iStardWidth * iImgHeight / iImgWidth);
			iScaleW = iStardWidth;
		}
		if(iScaleW > iStardWidth){
			iOff = (iScaleW - iStardWidth)/2;
			Log.i(TAG, "getOffsetX="+iOff);
			return iOff;
		}
		 
	 }catch(Exception ex){
		 ex.printStackTrace();
	 }
	 return iStardWidth / 4;
 }
    
 /**
  * Below large size, returns a new bitmap holding the image scaled to the target height with its
  * aspect ratio kept, for horizontal scrolling; large screens get the input back unchanged. The
  * target height is the screen height, or 320 below normal size.
  */
 public Bitmap combinHImageS2B(Bitmap bmBackground)   
  { 

	  Display display = getWindowManager().getDefaultDisplay();
	  Bitmap bm = null;
	  int iScreenWidth = display.getWidth(); 
	  int iScreenHeight =display.getHeight();
	  int iImgWidth = bmBackground.getWidth();
	  int iImgHeight = bmBackground.getHeight();
	  if(!isLargeScreen()){  //Small Screen.
	    	    float fXWidth = iScreenWidth;
	  	      	float fYHeight = iScreenHeight;
	  	      	if(!isNormalScreen()){
	  	      		fXWidth = 240;
	  	      		fYHeight = 320;
	  	      	}
	    	  
			    int ivWidth = (int)fXWidth * 2;
				int iScaleW, iScaleH;   
				float fRatioI = (float)iImgHeight/(float)iImgWidth;
				float fRatioS = (fYHeight)/(float)ivWidth;
				// scale to the screen height, keeping the aspect ratio
				iScaleH = (int)(fYHeight);
				// Integer arithmetic that truncates: a 1200x800 image on a 320x480 screen becomes
				// 480 * 1200 / 800 = 720 wide and 480 high.
				iScaleW = (int)(fYHeight) * iImgWidth / iImgHeight;

				Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			    // The canvas is the scaled width by the full screen height, left white where the
			    // image does not cover it, e.g. below a 320-high image on a taller screen.
			    bm = Bitmap.createBitmap(iScaleW, iScreenHeight, Config.RGB_565);
		        Canvas canvas = new Canvas(bm);
		        canvas.drawColor(Color.WHITE);
		        int iBmScaleWidth = iScaleW;
		        int iOffsetX = 0, iOffsetY = 0;
		        // iBmScaleWidth equals iScaleW, so iOffsetX stays 0. Only a scaled height above
		        // the screen height moves the image, down by half the excess.
		        if((iBmScaleWidth - iScaleW)>0){
		        	iOffsetX = (iScaleW - iBmScaleWidth)/2;
		        }
		        if((iScaleH - iScreenHeight)>0){
		        	iOffsetY = (iScreenHeight - iScaleH) / 2;
		        }
		        canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
		        
			    canvas.save(Canvas.ALL_SAVE_FLAG);
			    canvas.restore();
			    bmBackground = bm;
	  }
	  return bmBackground;
  }
 
}
