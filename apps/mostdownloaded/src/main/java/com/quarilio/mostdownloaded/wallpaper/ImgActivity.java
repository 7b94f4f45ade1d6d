/*
 * Shows the images of one album full screen and pages through them, taking the album name, start
 * position, base URL and bookmark from the launching Intent. For each position it derives a remote
 * URL and a local cache path. A file that already exists locally is decoded at once; otherwise a
 * background download runs, and a polling thread posts its progress and completion to MyHandler,
 * which decodes and displays the file on the main thread. The decoded bitmap is kept in mBitmap
 * and shared with the wallpaper, save and activity-result code, and each image is resized for the
 * screen by combinHImageS2B before display. initView must run before initData, because initData
 * already shows the first image.
 */
package com.quarilio.mostdownloaded.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.quarilio.mostdownloaded.R;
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

public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	private String strFilename;
	private String strFilePath;
	private String strPath;
	private boolean bclickable = true;
	/**
	 * Controls both the download poller's loop and whether percent text is shown; viewImg sets it
	 * to true before every download.
	 */
	private boolean bDownloading = true;
	private Bitmap mBitmap = null;
    /**
     * Checked by onActivityResult before it writes a saved copy.
     */
    private boolean bDownloadSuccess = true;
    private String strAlbumName;
    private String strImgUrl;
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * URL part below the root, filled by initData; it is appended to strLocalRoot to build every
     * cache path.
     */
    private String strRelativePath = "";
    private static String mPath;
    /**
     * True when the album URL already points into DefUtils.strWallDownload; getObjectList then
     * builds no remote URL, so nothing is downloaded.
     */
    private Boolean bLocal = false;
    private String strLocalRoot = "";
    private String strBookMark = "";
    /**
     * These codes are sent to myHandler, which switches on MyHandler's own constants by value, so
     * 2 reaches SHOW_PROGRESSBAR and 3 reaches DISMISS_PROGRESSBAR.
     */
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int BUFFERSIZE = 1024;
	/**
	 * Static, so once the banner is tapped it stays hidden in every later instance for the life of
	 * the process.
	 */
	private static boolean mbAdView = true;
    private AdView mAdView;
    View.OnClickListener mOnClickListener;
	private ImageView imgView;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private int iAlbumnum;
	private ProgressDialog progressDialog = null;
	private int iImgPos;
	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	/**
	 * Counts up without bound; taking it modulo animations.size() cycles through the five
	 * animations in order (0, 1, 2, 3, 4, 0, ...).
	 */
	private int iAnimPos = 0;
	/**
	 * Constructed on the thread that creates the activity, so handleMessage runs on the main
	 * thread; worker threads route all view changes through it.
	 */
	private MyHandler myHandler = new MyHandler();
	private int iDownloadSize;
	private int iFileSize;
    public static final int NORMAL_SCREEN_WIDTH=320;
    public static final int NORMAL_SCREEN_HEIGHT=480;
    public static final int LARGE_SCREEN_WIDTH=480;
    public static final int LARGE_SCREEN_HEIGHT=800;
	
	/**
	 * Cuts the first entry's length off the last entry, without checking that the first is a
	 * prefix. For example, first "abc/" and last "abc/x/y/" give "x/y/". A list with zero or one
	 * entry gives "".
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strRelativePath = "";
		if (mURLList.size() <= 1)
		{
			return strRelativePath;
		}
		String strFirst= mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		strRelativePath = strLast.substring(strFirst.length());
		return strRelativePath;
	}
	
	private void dismissProgress()
	{
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	
	private void showProgress()
	{
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.wp_image);
        // Views must exist before initData, since initData calls next(), which touches imgView,
        // the buttons and mhsv.
        initView();
        initData();
    }
    
	private void initData()
    {
    	Intent data = getIntent();
    	
        strAlbumName = data.getStringExtra("album_name");
        Log.i(TAG, "initData: album_name=" + strAlbumName);
    	
        iImgPos = data.getIntExtra("image_pos", 0);
        Log.i(TAG, "initData: image_pos=" + iImgPos);
        // Lowered by one because next() raises it again before showing anything, so "image_pos" 0
        // ends up displaying entry 0. With an empty album, -1 >= iAlbumnum-1 holds and the "last
        // image" dialog appears instead.
        iImgPos = iImgPos-1;
        
    	strImgUrl = data.getStringExtra("base_url");
    	Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
    	
    	strBookMark = data.getStringExtra("bookmark");
    	// The root pushed first decides what getRelativePath strips from strImgUrl: the download
    	// folder for local albums, or the web root otherwise.
    	if(strImgUrl.indexOf(DefUtils.strWallDownload) > -1)
    	{
    		bLocal = true;
    		strLocalRoot = DefUtils.strWallDownload;
        	mDataURLList.add(DefUtils.strWallDownload);
    	}
    	else
    	{
    		strLocalRoot = DefUtils.strWallLocal;
        	mDataURLList.add(Protocals.strHomeRootURL);
    	}
    	mDataURLList.add(strImgUrl);
    	strRelativePath = getRelativePath(mDataURLList);
    	Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
    	strFilename = strAlbumName;
    	
    	String strWebImgRootURL = Protocals.strHomeRootURL;
    	mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
    	// The size of mDataAlbum bounds paging; next() and viewImg treat indices 0 to iAlbumnum-1
    	// as valid.
    	iAlbumnum = mDataAlbum.size();
    	Log.i(TAG,"initData: this.iAlbumnum=" + iAlbumnum);
    	
    	mPath = DefUtils.strWallLocal;
    	next();
    }
    private void initView()
    {
      	imgView = (ImageView)findViewById(R.id.image);
      	if (null == imgView)
      	{
      		Log.i(TAG,"imgView is null");
      	}
      	
      	btnPrev = (ImageButton)findViewById(R.id.prev1);
      	btnNext = (ImageButton)findViewById(R.id.next1);
      	progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
      	txtProgress = (TextView) findViewById(R.id.txt_progress);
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
		
        // When an earlier instance hid the ad through the static flag, the banner is still loaded
        // and added but set to GONE.
        mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        mAdView.loadAd(new AdRequest());
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        adLayout.addView(mAdView);
        if (!mbAdView)
        {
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
		// Plays the first animation at startup; viewImg and the download handler each advance the
		// cycle by one.
		mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
    }
	/**
	 * Prev is hidden at index 0. Next always stays visible, because next() shows the "last image"
	 * dialog when no image follows.
	 */
	private void reajustbtn()
	{
		if (iImgPos <= 0)
		{
			btnPrev.setVisibility(View.GONE);
		}
		else
		{
			btnPrev.setVisibility(View.VISIBLE);
		}
		
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}
	private void next()
	{
		// At the last index it offers to leave instead of advancing. For example, with 5 entries,
		// index 4 opens the dialog.
		if (iImgPos >= (iAlbumnum-1))
		{
			goMoreImg();
		}
		else
		{
			iImgPos++;
			viewImg(iImgPos);
		}
	}
	/**
	 * Works on the field iImgPos, which callers change before the call, and ignores an index
	 * outside the album.
	 */
	public void viewImg(int iPos)
	{
		if (iImgPos < mDataAlbum.size() && iImgPos >= 0)
		{
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);				

			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String)arrObjects[1];
			// A cached file is shown at once. Otherwise a download starts if the network is up,
			// else a toast reports that no data is available.
			if (FileUtil.fileExist(strLocalFile))
			{   
				// The previous bitmap is recycled before the new decode so that only one full
				// image is held at a time.
				if (null != mBitmap && !mBitmap.isRecycled()){
					
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				Bitmap bitmapTmp = null;				
				if (null != mBitmap){
					bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				}else{					
					imgView.setImageBitmap(mBitmap);
				}
				// Value 3 hides the progress bar again, undoing the show sent at the top of this
				// branch.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			}
			else if (bConn && !bLocal)
			{
	    		// Re-armed for each download so that the poller loops and percent text updates.
	    		mBitmap = null;
	    		bDownloading = true;
	    		QueryImgTask qit = new QueryImgTask();
	    		qit.execute(arrObjects);
			}
			else
			{
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			reajustbtn();
	    	// The scroll target is taken from mBitmap, which is null while a download is
	    	// running.
	    	redjustImgPos();
			mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
		}
	}
	/**
	 * On screens below normal size it scrolls to iScreenWidth. Otherwise getOffsetX centres the
	 * scaled image against a 960-pixel reference width and the screen height.
	 */
	private void redjustImgPos()
	{
		int iOffxet = 0;
		
		if(!isLargeScreen() && !isNormalScreen())
		{
			iOffxet = iScreenWidth;
		}
		else{
			iOffxet = getOffsetX(mBitmap, 960, iScreenHeight);
		}
		
		mhsv.smoothScrollTo(iOffxet, 0);
	}
	private void prev()
	{
		// viewImg ignores a negative index, and the Prev button is hidden at index 0.
		iImgPos--;
		viewImg(iImgPos);
	}
	
	/**
	 * Returns the parameters in the order QueryImgTask expects: [0] remote URL (empty for local
	 * albums), [1] local file path, [2] download thread count as text, [3] the original entry
	 * name.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		
		// Every "sm_" is removed to form the full-size name, for example "sm_a.jpg" becomes
		// "a.jpg", which is used for both the URL and the cache file.
		String strBigName = album.name.replace("sm_", "");
		if (bLocal)
		{
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// Parsed back with Integer.parseInt in doInBackground and passed to MultiDownloadNew
			// as its thread count.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG,"arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG,"arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
        String strDir ="";
        // The folder comes from the "M_DIR" extra only for a successful REQUEST_SAVE; otherwise it
        // stays empty and strFilename alone becomes the path.
        if(requestCode == REQUEST_SAVE && resultCode == RESULT_OK)
        {
        	strDir=data.getStringExtra("M_DIR");
        	strFilePath = strDir;
        }
        try {
			if (bDownloadSuccess)
			{
				// Writes only when both name fields are non-null. The copy is mBitmap as a
				// quality-100 JPEG.
				if (strFilename != null && strFilePath != null)
				{
					strDir=strDir+strFilename;
					File file =new File(strDir);
		        	FileOutputStream fos = new FileOutputStream(file);

					if (mBitmap != null) 				{
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);	
						
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 


						intent.setData(Uri.fromFile(file)); 

						sendBroadcast(intent); 

					}
					fos.close();
				}
			}

		} catch (Exception e) {

		}

    }
    @Override
    protected void onDestroy() {
      bDownloading = false;
      super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wp_image_menu, menu);
        // Item 1002 is added in code on top of the inflated menu, and onOptionsItemSelected
        // matches it by that number.
        menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 1002:
        	saveWallpaperFun();
            break;
        case R.id.set_wallpaper:
        	setWallpaperFun();
            break;
        }
        // Reports every selection as handled, whether or not an item matched.
        return true;
    }
    public void setBookMark()
    {
        // Passes the bookmark extra to BookMarkUtil for bookmark.xml in the download folder.
        BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
    }

    /**
     * Shows an indeterminate dialog, then composes mBitmap for the screen and sets it as the
     * wallpaper on a worker thread. The dialog is dismissed even when setWallpaper throws.
     */
    public void setWallpaperFun() {
    	final Bitmap bmpCur = mBitmap;
    	if (bmpCur == null) {
    		return;
    	}
    	progressDialog = ProgressDialog.show(ImgActivity.this, 
    			getResources().getString(R.string.title_setWallpaper), 
    			getResources().getString(R.string.msg_setWallpaper_body),
    			true); 

		new Thread() {
			@Override
			public void run() {
				try {
					
					setWallpaper(combinHImageS2B(bmpCur));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				progressDialog.dismiss();
			}
		}.start(); 
    }
    
    /**
     * Saves mBitmap under a per-version folder on a worker thread, reusing the cache file's name.
     */
    public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, 
				getResources().getString(R.string.title_saveWallpaper), 
				getResources().getString(R.string.msg_setWallpaper_body), 
				true);  
		new Thread() {
			@Override
			public void run() {
				
				String strVersion =DefUtils.getAppVersion((ImgActivity.this).getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
				if (iImgPos < 0)
				{
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size())
				{
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);	
				Object[] strImgObj = getObjectList(album);
				String strImgFile = (String)strImgObj[1];
				// Only the last path segment is kept. For example, a cache path ending
				// "/cats/a.jpg" becomes strWallPath + "version/<ver>/a.jpg".
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();               
                
			}
		}.start(); 
    }
    
    private Bitmap getImageBmp(Bitmap bitmap){
    	Bitmap bitmapTmp = null;
    	
    	int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int iWidthPhone = dm.widthPixels;
    	int iHeightPhone = dm.heightPixels;
    	
    	int[] iSize;
    	iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		
    	Log.i(TAG, "iSize[0] = " + iSize[0]);
    	Log.i(TAG, "iSize[1] = " + iSize[1]);
    	
    	Bitmap resizeBmp;
    	if(iSize[0] == iWidthImg && iSize[1] == iHeightImg ){
    		resizeBmp = bitmap;
    	}else{
    		resizeBmp = Bitmap.createScaledBitmap(bitmap,iSize[0],iSize[1], false);
    	}

    	Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

    	return bitmapTmp;

		
    }
    
    // fits the image into the phone size, keeping its aspect ratio
    private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
    	int[] iSize = new int[2];
    	iSize[0] = iWImg;
    	iSize[1] = iHImg;
    	
    	// Scales only when either side is too big. For example, a 1000x800 image on a 480x800
    	// phone gives ratios 2.08 and 1.0, so the width branch yields 480x384. A 400x300 image is
    	// returned unchanged.
    	if(iWImg > iWPhone || iHImg  > iHPhone  ){
    		
	    	double dRatioW = ((double)iWImg)/iWPhone;
	    	double dRatioH = ((double)iHImg)/iHPhone;
	    	if(dRatioH > dRatioW){
	    		iSize[0] = (int)(iWImg * (((double)iHPhone)/iHImg));
	    		iSize[1] = iHPhone;
	    	}else{
	    		iSize[0] = iWPhone;
	    		iSize[1] = (int)(iHImg * (((double)iWPhone)/iWImg));
	    	}
    	}

		return iSize;
    }

    /**
     * Delegates directly to the inherited stream overload.
     */
    public void setWallpaper(InputStream data) throws IOException {
    	super.setWallpaper(data);
    }

	/**
	 * OK returns RESULT_OK with an empty Intent and finishes. Cancel only closes the dialog and
	 * keeps the current image.
	 */
	public void goMoreImg(){
	    		new AlertDialog.Builder(ImgActivity.this)
	    			.setTitle(getResources().getString(R.string.title_notice))
	    			.setMessage(getResources().getString(R.string.tips_lastimg))
	    			.setIcon(R.drawable.icon)
	    			.setPositiveButton(getResources().getString(R.string.btn_ok),
	    					new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								Intent intent=new Intent();
	    								ImgActivity.this.setResult(RESULT_OK,intent);
	    								ImgActivity.this.finish();
	    							}} )
	    			.setNegativeButton(getResources().getString(R.string.btn_cancel),
	    				new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int whichButton) {
	    								
	    							}}).show();

	}
	public boolean isLargeScreen()
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
	    int iScreenWidth = dm.widthPixels;
	    int iScreenHeight = dm.heightPixels;
	    float fDesity = dm.density;
		Log.i(TAG,"iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+ fDesity);
		
		// The test holds in either orientation. 480x800 and 800x480 both pass; 320x480 fails the
		// first clause, and 540x400 fails the second.
		return ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) 
				&&(iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH) );
	}

	public boolean isNormalScreen()
	{
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
    int iScreenWidth = dm.widthPixels;
    int iScreenHeight = dm.heightPixels;
    // 320x480 and 480x320 pass, and 240x320 fails. Large screens pass as well, so callers test
    // isLargeScreen first.
    return (iScreenWidth>=NORMAL_SCREEN_WIDTH || iScreenHeight>=NORMAL_SCREEN_HEIGHT)
    	   && (iScreenWidth>=LARGE_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}
  
    
    void saveBitmap(Bitmap bm,String strFile){
		File file = new File(strFile);
		
		// Missing parent folders are created before the stream opens. The bitmap is written as
		// PNG, where the quality argument 100 has no effect.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			return;
		}
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Decodes finished downloads and toggles the progress views and percent text, all on the main
     * thread.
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
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		private void notifyDataSetChanged(){
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				String strImgName = (String)msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				// The old bitmap is recycled first; the decoded file then becomes the shared
				// mBitmap that the wallpaper and save actions use.
				if (null != mBitmap && !mBitmap.isRecycled()){
					
					mBitmap.recycle();
					mBitmap = null;		
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				Bitmap bitmapTmp = null;				
				if (null != mBitmap) {
					bitmapTmp =  combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				}else {					
					imgView.setImageBitmap(mBitmap);
				}
				dismissProgress();
		    	redjustImgPos();
				mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
				break;
			case SHOW_PROGRESSBAR:
	    		showProgress();
	    		break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text changes only while a download is active.
				if (bDownloading == true)
				{
					txtProgress.setText((String)msg.obj);
				}
				break;
			case SHOW_MSG:
	            // A message carries its text in the Bundle under INFO; both buttons just close the
	            // dialog.
	            Bundle bundle = msg.getData();
	            if(null != bundle){
			          	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
			        	.setTitle("Message:").setIcon(R.drawable.toast_warnning);
			        		alertBuilder = alertBuilder.setMessage(    bundle.getString(INFO)   );
			        		alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
			            					@Override
			            					public void onClick(DialogInterface dialog,
			            							int which) {
			            					}
			            			});
			        		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            					@Override
			            					public void onClick(DialogInterface dialog,
			            							int which) {
			            					}
			            			})
			            			.show(); 	    
	            }
	            break;
			}
			super.handleMessage(msg);
		}
	}
    /**
     * Raw AsyncTask whose doInBackground takes the array from getObjectList and returns before the
     * download finishes, leaving completion to its own polling thread.
     */
    class QueryImgTask extends AsyncTask 
    {
    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	protected void onPostExecute(String strtxt)
    	{
    		myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
    	}
    	protected void onProgressUpdate(int iPercent)
    	{
    		Message msg = new Message();
    		msg.what = MyHandler.SHOW_DIALOG;
    		msg.obj = iPercent + "%";
    		myHandler.sendMessageDelayed(msg,0);
    	}
    	
	/**
	 * An existing target file is reported straight away. Otherwise MultiDownloadNew starts on ([0]
	 * URL, [1] target, the temp folder), and a separate thread polls it.
	 */
	@Override
	protected Object doInBackground(Object[] arrParams) {
		File file = new File((String)arrParams[1]);
		if (file.exists())
		{
			Message msg = new Message();
			msg.obj = (String)arrParams[1];
			msg.what = MyHandler.NOTIFY_DATA;
			myHandler.sendMessage(msg);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			return true;
		}
		else
		{
			Log.i(TAG, "In downloading...");
			String bookFolderTMP = DefUtils.strWallTemp;
			int startThread = Integer.parseInt((String)arrParams[2]);
			Log.i(TAG, (String)arrParams[0]);
			Log.i(TAG, (String)arrParams[1]);
			Log.i(TAG, bookFolderTMP);
			
	        
	        final String strAlbumImage = (String)arrParams[1];
    		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],bookFolderTMP);
    		multiDownload.start();
	         
			// polls the download progress until it completes or is stopped
			Thread tdDownload = new Thread(new Runnable(){

				@Override
				public void run() {
					long lNow =new Date().getTime();
					long pretotal=0,certotal;
	    			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					// Every 200 ms the loop posts the current percent, and it stops when the
					// download reports 100 or bDownloading turns false.
					while (multiDownload.getPercntInt() < 100 && bDownloading)
					{
						try{
							Thread.sleep(200);
							lNow =new Date().getTime();
							certotal = multiDownload.getFileDownloadTotal();
							if(certotal != pretotal)
							{
								pretotal  = certotal;
							}
							Message msg = new Message();
				    		msg.obj = multiDownload.getPercntInt() + "%";
				    		msg.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
				    		myHandler.sendMessage(msg);
						}catch (InterruptedException e) {
	  						Message errMsg = new Message();
	  						// What -1 matches no case in MyHandler, so only the superclass sees
	  						// it.
	  						errMsg.what = -1;
	  						myHandler.sendMessage(errMsg);
						}
		    		}
			    	Message msg = new Message();
					// Only a complete download that is still wanted triggers a decode of
					// strAlbumImage; any other end just hides the progress bar.
					if (multiDownload.getPercntInt() == 100 && bDownloading)
					{
						msg.obj  = strAlbumImage;
						msg.what = MyHandler.NOTIFY_DATA;
					}
					else
					{
						msg.what = MyHandler.DISMISS_PROGRESSBAR;					    		
					}
					myHandler.sendMessage(msg);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	}
	/**
	 * Stretches the whole source into exactly iWidth x iHeight in RGB_565, so the aspect ratio is
	 * not kept and alpha is lost.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0,0,iWidth,iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Scales the image to fit the reference box and, when the result is wider than the box,
	 * returns half the overflow. Example (1000x800, 960, 800): ratios 0.8 < 0.833, so the width
	 * scales to 1000 and the offset is 20. Otherwise it returns a quarter of the width, 240, which
	 * is also the result when bInimg is null.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		int offsetX = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			
			int halfWidth = iStardWidth/2;
			float fRatioI = (float)iImgHeight/(float)iImgWidth; 
			float fRatioS = ((float)iStardHeight)/(float)iStardWidth;
			int iScaleW = iStardWidth;
			int scaleH = 0;
			if(fRatioI < fRatioS)
			{
				iScaleW = iImgWidth*iStardHeight/iImgHeight;
				scaleH = iStardHeight;
			}
			else{
				iScaleW = iStardWidth;
				scaleH = iImgHeight * iStardWidth/iImgWidth;
			}

			if(iScaleW > iStardWidth)
			{
				offsetX = (iScaleW-iStardWidth)/2;
				Log.i(TAG,"getOffsetX="+offsetX);
			}
			else
			{
				offsetX = iStardWidth/4;
			}
		} catch (Exception e) {
			e.printStackTrace();
			offsetX = iStardWidth/4;
			
		}
		return offsetX;
	}
	
	// on screens smaller than large, draws the image scaled to the screen height on a white canvas
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay(); 
		int iScreenWidth = display.getWidth(); 
		int iScreenHeight = display.getHeight();
    	
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if(!isLargeScreen()){
			float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
			if(!isNormalScreen()){  // small screen(240x320)
				fXWidth = 240;
				fYHeight = 320;
			}
			
			int ivWidth = (int)fXWidth*2; 
			float fwh = ((float)iImgHeight)/iImgWidth;
	    	float fH = fYHeight/ivWidth;
			
			int iScaleH = (int)fYHeight;
			// Integer arithmetic runs left to right. Example on a 320x480 screen with a 960x800
			// image: 480*960/800 = 576, giving a 576x480 target.
			int iScaleW = (int)fYHeight * iImgWidth/iImgHeight;

			ivWidth = iScaleW;
			
			Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH );
			// The canvas is exactly as wide as the scaled image and as tall as the screen, so any
			// leftover height shows white.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			int iR = iScaleW - ivWidth;
			int iOffx = 0;
			if(iR > 0){
				iOffx = (iScaleW -ivWidth)/2;
			}
			int iOffY = 0;
			int iOffy2 = (iScaleH - iScreenHeight);
			// A scaled image taller than the screen is shifted by half the excess.
			if(iOffy2 > 0){
				iOffY = -iOffy2/2;
			}
			
			canvas.drawBitmap(bmScale, iOffx, iOffY, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Builds a canvas twice the screen width, with the image in the centre and wrapped strips on
	 * both sides.
	 */
	public Bitmap combinHImage(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		int iScreenWidth = display.getWidth(); 
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// only images lower than a large screen are combined
		if (iImgHeight >= LARGE_SCREEN_HEIGHT)
		{
			return bmBackground;
		}
		int ivWidth = iScreenWidth*2;
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		// Example on a 480x800 screen: ivWidth 960 and fLeft 240. The image is scaled to 480x800;
		// its right half (x 240 to 480) fills 0 to 240, the whole image fills 240 to 720, and its
		// left half fills 720 to 960.
		if(isLargeScreen())
		{
			float fXWidth = (float)iScreenWidth;
			float fYHeight = (float)iScreenHeight;
			
			float fLeft = (ivWidth-fXWidth)/(float)2;
	    	
			Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth, iScreenHeight);
			
			Log.i(TAG,"bmScale1");
			
			Rect rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft),0,iScreenWidth,iScreenHeight);
			RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			Log.i(TAG,"bmScale2");
			
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			
			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth-fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		}
		else
		{
			float fXWidth = (float)iScreenWidth;
			
			float fYHeight = (float)iScreenHeight;
			
			// The small-screen branch draws the unscaled bitmap into a 240x320 box centred
			// vertically on the screen height.
			if(!isNormalScreen())// 240x320
			{
				fXWidth = 240;
				fYHeight = 320;
			}
			Log.i(TAG, "fXWidth = " + fXWidth);
			Log.i(TAG, "fYHeight = " + fYHeight);
			float fLeft = (ivWidth-fXWidth)/(float)2;
	    	
			Rect rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft),0,bmBackground.getWidth(),bmBackground.getHeight());
			RectF rtDst = new RectF(0,(iScreenHeight-fYHeight)/2,Math.round(fLeft),(iScreenHeight-fYHeight)/2+fYHeight);
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			rtSrc.right = Math.round(fLeft);
			rtDst.left = ivWidth-fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		}

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		bmBackground = bm;
		
		return bmBackground;
	}
}
