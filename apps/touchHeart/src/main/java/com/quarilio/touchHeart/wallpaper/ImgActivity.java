/*
 * Displays the images of one album full screen and lets the user step through them, set one as
 * wallpaper or save it. initData reads the intent extras, builds the album list with
 * Protocals.getCategories and calls next(), which moves iImgPos and calls viewImg. viewImg decodes
 * a cached local file, or starts QueryImgTask, whose polling thread posts progress and completion
 * messages to MyHandler. MyHandler decodes the file on the thread that created the activity and
 * shows it. Each shown image is redrawn by combinHImageS2B into a bitmap sized for the
 * HorizontalScrollView, and mBitmap holds the decoded original that the wallpaper and save actions
 * read.
 */
package com.quarilio.touchHeart.wallpaper;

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
import com.quarilio.touchHeart.R;
import com.quarilio.touchHeart.SplashActivity;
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
import java.util.List;

/**
 * iImgPos indexes mDataAlbum and is shared by navigation, viewImg and the save thread; mBitmap is
 * replaced on every display and recycled first.
 */
public class ImgActivity extends BaseImgActivity {
	 // constants
    private static final String TAG = "ImgActivity";
    /**
     * These what values are posted from outer-class code; MyHandler's switch uses its own,
     * separate set of constants.
     */
    private static final int NOTIFY_CHANGED = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    /**
     * Compared with requestCode in onActivityResult to pick up the chosen directory.
     */
    private static final int    REQUEST_SAVE    = 1;
    private static final int BUFFERSIZE = 1024;    

    // View
    private ImageView imgView;
    private TextView txtProgress;
    private ProgressBar progressBar;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private HorizontalScrollView mhsv;
    /**
     * Five animations played in turn on mhsv, indexed by iAnimPos modulo the list size.
     */
    private ArrayList<Animation> animations;
    View.OnClickListener mOnClickListener;

    // Control flags
    private boolean bclickable = true;
    /**
     * Set true before each download; the polling loop keeps running and the percent text keeps
     * updating only while it stays true.
     */
    private boolean bDownloading = true;
    private static String mPath;
    /**
     * Decoded full-size image currently shown; recycled before a new decode in viewImg and in the
     * NOTIFY_DATA case, and read by the set and save actions.
     */
    private Bitmap mBitmap = null;
    /**
     * Gates the bitmap write in onActivityResult.
     */
    private boolean bDownloadSuccess = true;

    // List
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

    // counters
    private int iFileSize;
    private int iDownloadSize;
    /**
     * Cached size of mDataAlbum; next() compares against it to detect the last image.
     */
    private int iAlbumnum;
    /**
     * Stored one below the image_pos extra, so the first next() call lands on image_pos, e.g.
     * extra 3 is stored as 2 and next() shows index 3.
     */
    private int iImgPos;
    private String strAlbumName;
    private String strImgUrl;
    private String strPath;
    private String strFilename;
    private String strFilePath;
    /**
     * Holds two entries, a root first and strImgUrl second, and is read only by getRelativePath.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    /**
     * The part of strImgUrl after the root entry; inserted between strLocalRoot and the file name
     * to form local paths.
     */
    private String strRelativePath = "";
    /**
     * True when strImgUrl contains DefUtils.strWallDownload, meaning images are read from the
     * download folder instead of fetched.
     */
    private Boolean bLocal = false;
    private String strLocalRoot = "";
    /**
     * Taken from the "bookmark" extra and appended by setBookMark.
     */
    private String strBookMark = "";

    /**
     * Thresholds used by isNormalScreen; the LARGE pair below is used by isLargeScreen, each
     * tested in either orientation.
     */
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;

    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;

    /**
     * Shown by the set and save actions and dismissed from their worker threads.
     */
    private ProgressDialog progressDialog = null;

    // Ad Google
    private AdView adView;
    private static boolean mbAdView = true;

    /**
     * Incremented on every use so each display plays the next animation in the cycle.
     */
    private int iAnimPos = 0;

    /**
     * Created with the no-argument Handler constructor during activity construction, so its
     * messages run on that thread's looper.
     */
    private MyHandler myHandler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView so the window flags are in place before the layout is
        // inflated.
        fullScreen();

        setContentView(R.layout.wp_image);
        // initView must run first: initData ends in next(), which uses imgView, btnPrev, mhsv and
        // animations.
        initView();
        initData();
    }

    /**
     * Cuts the first entry's length off the front of the last entry, e.g. "/a/" and "/a/b/c/" give
     * "b/c/". It cuts by length only, so it assumes the last entry begins with the first; a last
     * entry shorter than the first throws StringIndexOutOfBoundsException. A list with fewer than
     * two entries gives "".
     */
    private String getRelativePath(List<String> mURLList){
    	String relativePath = "";
    	if (mURLList.size() <= 1){
    		return relativePath;
    	}else{
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get(mURLList.size()-1);
    		relativePath = strLast.substring(strFirst.length());
    		return relativePath;
    	}
    }

    /**
     * Hides the bar and the percent text together; showProgress below makes both visible.
     */
    private void dismissProgress(){
    	progressBar.setVisibility(View.GONE);
    	txtProgress.setVisibility(View.GONE);
    }

    private void showProgress(){
    	progressBar.setVisibility(View.VISIBLE);
    	txtProgress.setVisibility(View.VISIBLE);
    }

    private void initData() {
        Intent intent = this.getIntent();

        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        Log.i(TAG, "initData: " + "album_name=" + stralbumname);
        //
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos = iImgPos - 1;
        Log.i(TAG, "initData: " + "image_pos=" + iImgPos);
        //
        strImgUrl = intent.getStringExtra("base_url");
        Log.i(TAG, "initData: " + "strImgUrl=" + strImgUrl);
        //
        strBookMark = intent.getStringExtra("bookmark");

        // Generate data
        if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
            // Local mode reads files under the download folder, and the relative path is measured
            // from that folder.
            bLocal = true;
            strLocalRoot = DefUtils.strWallDownload;
            mDataURLList.add(DefUtils.strWallDownload);
        } else {
            // Remote mode caches files under strWallLocal, and the relative path is measured from
            // the home root URL.
            strLocalRoot = DefUtils.strWallLocal;
            mDataURLList.add(Protocals.strHomeRootURL);
        }
        mDataURLList.add(strImgUrl);

        // Get relative path
        strRelativePath = getRelativePath(mDataURLList);
        Log.i(TAG, "initData: " + "strRelativePath=" + strRelativePath);

        strFilename = stralbumname; 
        String strWebImgRootURL = Protocals.strHomeRootURL;
        // Album entries are built from the image URL, the web root and the local cache root; their
        // count sets iAlbumnum.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);

        iAlbumnum = mDataAlbum.size();
        Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

        mPath = DefUtils.strWallLocal;

        // Shows the first image, as the extra's position was stored one lower.
        next();
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        if (imgView == null){
        	Log.i(TAG, "imgView is null");
        }
        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prev();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        // Ad Google
        if (SplashActivity.mAdsList.size() > 2){
        	String sAds = SplashActivity.mAdsList.get(2);
            adView  = new AdView(this, AdSize.BANNER, sAds);

            LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);

            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }

        // Anim
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
        // Plays the first animation and leaves iAnimPos at 1.
        mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));

        //
        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides the previous button at index 0 or below; the next button always stays, since next() at
     * the end opens the last-image dialog.
     */
    private void reajustbtn() {
        if (iImgPos <= 0) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
    }

    /**
     * At or past the last index it asks to leave instead of moving, e.g. with 5 albums and iImgPos
     * 4 it calls goMoreImg and iImgPos stays 4.
     */
    private void next() {
        if (iImgPos >= iAlbumnum-1){
			goMoreImg();

        }else{
            iImgPos++;
            viewImg(iImgPos);
        }
    }

    /**
     * Reads the field iImgPos, not iPos, so callers must set the field first; an out-of-range
     * index returns before any view changes.
     */
    public void viewImg(int iPos) {
        if (iImgPos >= mDataAlbum.size() || iImgPos < 0){
        	return;
        }
        myHandler.sendEmptyMessage(DISMISS_PROGRESS);

        Boolean bConn = NetworkUtil.isNetworkAvailable(this.getApplicationContext());

        Protocals.Album album = mDataAlbum.get(iImgPos);
        // Slot 1 of the array is the local file path that is checked and decoded below.
        Object[] arrObjects = getObjectList(album);

        String strLocalFile = (String)arrObjects[1];

        // Three cases: a cached file is shown at once without network, a missing file is
        // downloaded when the network is up, and otherwise a toast reports no connection.
        if (FileUtil.fileExist(strLocalFile)) {
            // The previous bitmap is recycled before decoding the next one so two full-size images
            // are not held at once.
            if (mBitmap != null && !mBitmap.isRecycled()){
            	mBitmap.recycle();
                mBitmap = null;
            }
            Bitmap bitmapS = BitmapFactory.decodeFile(strLocalFile);

            mBitmap = bitmapS;

            if (mBitmap != null){
                // The shown bitmap is the widened copy; mBitmap keeps the original for the
                // wallpaper and save actions. A failed decode leaves mBitmap null and clears the
                // view.
                Bitmap bitmapTmp = combinHImageS2B(mBitmap);
                imgView.setImageBitmap(bitmapTmp);
            }else{
            	imgView.setImageBitmap(mBitmap);
            }
            myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        } else if (bConn && !bLocal){
        	mBitmap = null;
        	bDownloading = true;
        	// The image is shown later, when the download's NOTIFY_DATA message reaches MyHandler,
        	// not here.
        	QueryImgTask qit = new QueryImgTask();
        	qit.execute(arrObjects);
        }else{
        	myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
        	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
            toast.show();
        }

        // These run in all three cases; in the download case mBitmap is null at this point,
        // and NOTIFY_DATA scrolls again once the file is decoded.
        reajustbtn();
        redjustImgPos();
        mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
    }

    /**
     * Screens below normal size scroll to the inherited iScreenWidth; others scroll to getOffsetX
     * of mBitmap measured against a 960-wide box of screen height.
     */
    private void redjustImgPos(){
    	if (!this.isLargeScreen() && !isNormalScreen()){
    		mhsv.smoothScrollTo(this.iScreenWidth, 0);
        }else{
        	mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
        }
    }

    private void prev() {
        // No lower-bound check here: reajustbtn hides the previous button at index 0, and viewImg
        // ignores negative indexes.
        iImgPos--;
        viewImg(iImgPos);
    }

    /**
     * Builds the parameter array QueryImgTask reads: 0 source URL, 1 local path, 2 download thread
     * count as a string, 3 source file name. The "sm_" marker is removed from the name, e.g.
     * "sm_a.jpg" becomes "a.jpg", and the local path is strLocalRoot + strRelativePath + "a.jpg".
     * In local mode only slot 1 is filled with a path.
     */
    private Object[] getObjectList(Protocals.Album album){
    	Object[] arrObjects = new Object[4];
        String strBigName = album.name.replace("sm_", "");

        if (bLocal) {
            arrObjects[0] = "";
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;    // local path
            arrObjects[2] = "";
            arrObjects[3] = "";
        } else {
            arrObjects[0] = this.strImgUrl + strBigName;    // source URL
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;            // local path
            arrObjects[2] = String.valueOf(1);    // download thread count
            arrObjects[3] = album.name;            // source file name
        }

        Log.i(TAG, "arrObjects[0] = " + (String)arrObjects[0]);
        Log.i(TAG, "arrObjects[1] = " + (String)arrObjects[1]);
        Log.i(TAG, "arrObjects[2] = " + (String)arrObjects[2]);
        Log.i(TAG, "arrObjects[3] = " + (String)arrObjects[3]);

        return arrObjects;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);

        String strDir = "";
        // SAVE
        if(requestCode == REQUEST_SAVE){
            // Only a RESULT_OK reply supplies the M_DIR directory; otherwise strDir stays "" and
            // the file name alone is used as the path.
            if(resultCode == RESULT_OK){
                strDir = data.getStringExtra("M_DIR");
            }
        }

        try{
            if(bDownloadSuccess){
                // Writes only when both strFilename and strFilePath are non-null, compressing
                // mBitmap as JPEG at quality 100 into strDir + strFilename.
                if(strFilename != null && strFilePath != null){
                    strDir = strDir + strFilename;
                    File file = new File(strDir);
                    FileOutputStream fos = new FileOutputStream(file);
                    if(mBitmap != null){
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        Intent intent = new Intent("");
                        intent.setData(Uri.fromFile(file));
                        sendBroadcast(intent);
                    }

                    fos.close();
                }
            }
        }catch(Exception e){
        }
    }

    @Override
    protected void onDestroy() {
      bDownloading = false;
      super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key closes the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// Item 1002 is added in code next to the inflated items; onOptionsItemSelected maps it to
		// the save action.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);
		// Always returns true, whichever item was chosen; unknown ids do nothing.
		switch (item.getItemId()) {
		case 1002:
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

	public void setBookMark() {
        // Appends strBookMark to bookmark.xml in the download folder.
        BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
	}

    public void setWallpaperFun() {
    	final Bitmap bmpCur = mBitmap;
    	if (bmpCur == null) {
    		return;
    	}
    	// ProgressDialog.show is static, so calling it through the still-null field works and its
    	// result is stored in that field.
    	progressDialog = progressDialog.show(this,getResources().getString(R.string.title_setWallpaper),
        		getResources().getString(R.string.msg_setWallpaper_body),true);
        new Thread(new Runnable() {
			public void run() {
				
				try {
              	  // Runs off the main thread: the widened copy of mBitmap is set as wallpaper, and
              	  // the dialog is dismissed whether or not an IOException occurred.
		          setWallpaper(combinHImageS2B(bmpCur));
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
             progressDialog.dismiss();
			}
		}).start();
    }

    public void saveWallpaperFun() {
    	final Bitmap bmpCur = mBitmap;
    	if (bmpCur == null) {
    		return;
    	}
    	progressDialog = progressDialog.show(this,getResources().getString(R.string.title_saveWallpaper),
        		getResources().getString(R.string.msg_setWallpaper_body),true);
        new Thread(new Runnable() {
			public void run() {
			
				String strVersion = DefUtils.getAppVersion(ImgActivity.this.getApplicationContext());
				// Target folder is strWallPath + "version/" + the app version + "/", so saved
				// files are grouped per installed version.
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				if (iImgPos < 0){
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()){
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String)arrObjects[1];
				// Only the file name after the last separator of the local path is kept and placed
				// in the version folder.
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
				// Saves the original mBitmap, not the widened copy.
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

    private Bitmap getImageBmp(Bitmap bitmap){
    	Bitmap bitmapTmp = null;
    	int iHeightImg = bitmap.getHeight();
    	int iWidthImg = bitmap.getWidth();

    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int iWidthPhone = dm.widthPixels;
    	int iHeightPhone = dm.heightPixels;

    	int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
    	Log.i(TAG, "iSize[0] = " + iSize[0]);
    	Log.i(TAG, "iSize[1] = " + iSize[1]);

    	Bitmap resizeBmp = bitmap;
    	if (iSize[0] != iWidthImg || iSize[1] != iHeightImg){
    		resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
    	}
    	Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
    	Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

    	return bitmapTmp;
    }

    /**
     * Fits the image inside the phone size while keeping its aspect ratio, and returns it
     * unchanged when it already fits. The axis with the larger overflow ratio is pinned, e.g. a
     * 960x800 image on a 480x800 screen gives ratios 2.0 and 1.0, so the width becomes 480 and the
     * height 800*480/960 = 400.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
    	int[] iSize = {iWImg, iHImg};
    	if (iWImg > iWPhone || iHImg > iHPhone){
	    	if (iWImg > iWPhone || iHImg > iHPhone){
	    		double dRatioW = iWImg/((double)iWPhone);
	        	double dRatioH = iHImg/((double)iHPhone);
	        	if (dRatioH > dRatioW){
	        		iSize[0] = (int)(iWImg*(iHPhone/((double)iHImg)));
	        		iSize[1] = iHPhone;
	        	}else{
	        		iSize[0] = iWPhone;
	        		iSize[1] = (int)(iHImg*(iWPhone/((double)iWImg)));
	        	}
	    	}
    	}

    	return iSize;
    }

    public void setWallpaper(InputStream data) throws IOException {
    	// Forwards straight to the inherited stream-based setWallpaper.
    	super.setWallpaper(data);
    }

    /**
     * OK returns RESULT_OK with an empty intent and finishes the activity; Cancel only closes the
     * dialog and leaves iImgPos unchanged.
     */
    public void goMoreImg() {
    	new AlertDialog.Builder(this)
    	.setTitle(getResources().getString(R.string.title_notice))
    	.setMessage(getResources().getString(R.string.tips_lastimg))
    	.setIcon(R.drawable.icon)
    	.setPositiveButton(
        		getResources().getString(R.string.btn_ok),
        	    new DialogInterface.OnClickListener(){
        	     public void onClick(DialogInterface dialog,int whichButton){
  	               Intent intent = new Intent();
  	               setResult(RESULT_OK,intent);
  	               ImgActivity.this.finish();
        	     }
        	    })
    	.setNegativeButton(
        		getResources().getString(R.string.btn_cancel),
        	    new DialogInterface.OnClickListener(){
        	     public void onClick(DialogInterface dialog,int whichButton){
        	     }
        	    })
        .show();
	}

    public boolean isLargeScreen(){
            Display display = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int iScreenWidth = metrics.widthPixels; //屏幕分辨率宽
            int iScreenHeight = metrics.heightPixels; //屏幕分辨率高
            float fDesity = metrics.density; //屏幕密度（像素比例：0.75/1.0/1.5/2.0）

            Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="+iScreenHeight
                        +", fDesity=" + metrics.density);

            // Both tests must pass, which accepts at least 480x800 in either orientation: 480x800
            // and 800x480 pass, 600x400 fails the second test and 320x480 fails the first.
            if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
                    && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)){
                return true;
            }else{
                return false;
            }

        }

    public boolean isNormalScreen(){
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int iScreenWidth = metrics.widthPixels; //屏幕分辨率宽
        int iScreenHeight = metrics.heightPixels; //屏幕分辨率高

        // Same two-sided test against 320x480, so 240x320 returns false and takes the below-normal
        // paths elsewhere.
        if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
                    && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)){
    		return true;
    	}else{
    		return false;
    	}
    }

    void saveBitmap(Bitmap bm, String strFile) {
        File file = new File(strFile);
        // Missing parent folders are created first; the file itself is then created or truncated
        // by the FileOutputStream.
        if (file.getParentFile().exists() == false){
        	 file.getParentFile().mkdirs();
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(file);
          }catch(Exception e){
          return;
          }
          // PNG is lossless, so the quality argument of 100 has no effect.
          bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
          try {
          fos.flush();
          fos.close();
          } catch (IOException e) {
          e.printStackTrace();
          }
          }

  	/**
  	 * Draws the image three times across a white canvas twice the screen width so it wraps around
  	 * when scrolled; images 800 or more pixels tall are returned unchanged.
  	 */
  	public Bitmap combinHImage(Bitmap bmBackground){
  		WindowManager wm = this.getWindowManager();
  		Display display = wm.getDefaultDisplay();

  		int iScreenWidth = display.getWidth();
  		int iScreenHeight = display.getHeight();

  		int iImgWidth = bmBackground.getWidth();
  		int iImgHeight = bmBackground.getHeight();

  		if (iImgHeight >= 800){
  			return bmBackground;
  		}

  		Bitmap bm = Bitmap.createBitmap(iScreenWidth*2, iScreenHeight, Bitmap.Config.RGB_565);

  		Canvas canvas = new Canvas(bm);

  		canvas.drawColor(Color.WHITE);

  		float fXWidth = iScreenWidth;
  		float fYHeight = iScreenHeight;
  		if (isLargeScreen()){
  			// On a 480x800 screen fLeft is (960-480)/2 = 240: canvas x 0..240 gets the image's
  			// rightmost 240 pixels, 240..720 the whole image, and 720..960 its leftmost 240
  			// pixels.
  			float fLeft = (iScreenWidth*2-fXWidth)/2;
  			Rect rtSrc;
  			RectF rtDst;
  			// On large screens the image is first stretched to exactly the screen size, so the
  			// source rectangles below are in screen pixels.
  			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);

  			Log.i(TAG, "bmScale1");
  			rtSrc = new Rect(bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
  			rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
  			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

  			Log.i(TAG, "bmScale2");
  			rtSrc.left = 0;
  			rtDst.left = fLeft;
  			rtDst.right = fLeft + fXWidth;
  			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

  			rtSrc.right = Math.round(fLeft);
  			rtDst.left = iScreenWidth*2 - fLeft;
  			rtDst.right = iScreenWidth*2;
  			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
  		}else{
  			// Below-normal screens use a 240x320 box centred vertically, so the three copies are
  			// drawn smaller than the screen.
  			if (!isNormalScreen()){
  				fXWidth = 240;
  				fYHeight = 320;
  			}
  			Log.i(TAG, "fXWidth = " + fXWidth);
  			Log.i(TAG, "fYHeight = " + fYHeight);

  			float fLeft = (iScreenWidth*2-fXWidth)/2;
  			Rect rtSrc;
  			RectF rtDst;
  			rtSrc = new Rect(bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
  			rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
  			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

  			rtSrc.left = 0;
  			rtDst.left = fLeft;
  			rtDst.right = fLeft + fXWidth;
  			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

  			rtSrc.right = Math.round(fLeft);
  			rtDst.left = iScreenWidth*2 - fLeft;
  			rtDst.right = iScreenWidth*2;
  			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
  		}

  		canvas.save(Canvas.ALL_SAVE_FLAG);
  		canvas.restore();

  		return bm;
  	}

  	/**
  	 * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect ratio;
  	 * RGB_565 has no alpha channel.
  	 */
  	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
  		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
  		Canvas canvas = new Canvas(bmScale);

  		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
  		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
  		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

  		canvas.save(Canvas.ALL_SAVE_FLAG);
  		canvas.restore();

  		return bmScale;
  	}

  	/**
  	 * Returns the left offset that centres the image after fitting it to the box height, e.g. a
  	 * 1200x800 image in a 960x800 box: ratio 0.667 < 0.833, so it scales to 1200x800 and the
  	 * offset is (1200-960)/2 = 120.
  	 */
  	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
  		int iOffset = 0;

  		int iScaleH = 0;
  		int iScaleW = 0;
  		try {
  		int iImgWidth = bInimg.getWidth();
  		int iImgHeight = bInimg.getHeight();

  		int halfWidth = iStardWidth/2;

  		float fRatioI = iImgHeight/(float)iImgWidth;
  		float fRatioS = iStardHeight/(float)iStardWidth;

  		if (fRatioI < fRatioS){ // h < w
  			iScaleW = iImgWidth * iStardHeight / iImgHeight;
  			iScaleH = iStardHeight;
  		}else{   // w < h
  			iScaleW = iStardWidth;
  			iScaleH = iImgHeight * iStardWidth / iImgWidth;
  		}

  		if (iScaleW > iStardWidth){
  		iOffset  = (iScaleW - iStardWidth) / 2;
  		Log.i(TAG, "getOffsetX=" + iOffset);
  		return iOffset;
  		}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}

  		// fallback when the image needs no centering or cannot be measured
  		iOffset =  iStardWidth/4;
  		// With the 960-wide box this fallback is 240.
  		return iOffset;
  	}

  	/**
  	 * Returns the image unchanged on large screens; otherwise scales it to the target height with
  	 * its aspect ratio kept and draws it on a white canvas as wide as the scaled image and as tall
  	 * as the screen.
  	 */
  	public Bitmap combinHImageS2B(Bitmap bmBackground){
  		WindowManager wm = this.getWindowManager();
  		Display display = wm.getDefaultDisplay();

  		int iScreenWidth = display.getWidth();
  		int iScreenHeight = display.getHeight();
  		int iWidthPhone =  iScreenWidth;
  		int iHeightPhone = iScreenHeight;

  		int iImgWidth = bmBackground.getWidth();
  		int iImgHeight = bmBackground.getHeight();

  		int iScaleH = iHeightPhone;
  		int iScaleW = iHeightPhone;

  		if (isLargeScreen()){
  			return bmBackground;
  		}

  		float fXWidth = iScreenWidth;
  		float fYHeight = iScreenHeight;
  		// Below-normal screens use a 320-pixel target height, so the image is drawn at the top and
  		// the rest of the screen height stays white.
  		if (!isNormalScreen()){
  			fXWidth = 240;
  			fYHeight = 320;
  			iWidthPhone = (int)fXWidth;
  			iHeightPhone = (int)fYHeight;
  		}

  		int ivWidth = iWidthPhone*2;

  		float fRatioImg = iImgHeight/(float)iImgWidth;
  		float fRatioView = fYHeight/ivWidth;

  		// scale to the target height, keeping the aspect ratio
  		iScaleH = iHeightPhone;
  		// Integer arithmetic, e.g. a 640x480 image on a 320x480 screen gives 480*640/480 = 640, a
  		// 640x480 result.
  		iScaleW = iHeightPhone*iImgWidth/iImgHeight;
  		ivWidth = iScaleW;

  		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
  		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

  		Canvas canvas = new Canvas(bm);

  		canvas.drawColor(Color.WHITE);

  		int iOffsetX = 0;
  		int iOffsetY = 0;

  		// ivWidth was set equal to iScaleW above, so iOffsetX stays 0; only iOffsetY can be
  		// positive, when the scaled height exceeds the screen height.
  		if (iScaleW - ivWidth > 0){
  			iOffsetX = (iScaleW - ivWidth)/2;
  		}

  		if (iScaleH - iScreenHeight > 0){
  			iOffsetY = (iScreenHeight - iScaleH) / 2;
  		}

  		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);


  		canvas.save(Canvas.ALL_SAVE_FLAG);
  		canvas.restore();
  		return bm;
  	}

    /**
     * Runs on the looper of the thread that created the activity, so all view changes from the
     * download threads go through it.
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

        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }

        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_DATA:
                    // obj must be the downloaded file's path; it is decoded, widened and shown
                    // like a cached file in viewImg.
                    String strImgName = (String) msg.obj;
                    Log.i(TAG, "Download ended: " + strImgName);
                    // A download for an image no longer on screen is not shown.
                    if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
                      break;
                    }

                    if (mBitmap != null && !mBitmap.isRecycled()){
                    	mBitmap.recycle();
                        mBitmap = null;
                    }

                    Bitmap bitmapS = BitmapFactory.decodeFile(strImgName);

                    mBitmap = bitmapS;

                    if (mBitmap != null){
                        Bitmap bitmapTmp = combinHImageS2B(mBitmap);
                        imgView.setImageBitmap(bitmapTmp);
                    }else{
                    	imgView.setImageBitmap(mBitmap);
                    }
                    // After display the progress views are hidden, the scroll position is
                    // recomputed for the new bitmap and the next animation plays.
                    dismissProgress();
                    redjustImgPos();
                    mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
                    break;

                // show progress bar
                case SHOW_PROGRESSBAR:
                	showProgress();
                    break;

                // dismiss progress bar
                case DISMISS_PROGRESSBAR:
                	dismissProgress();
                    break;

                // show download percent
                case SHOW_DOWNLOAD_PERCENT:
                	// Percent text is ignored once bDownloading is false.
                	if (bDownloading){
                        txtProgress.setText((String) msg.obj);
                	}
                    break;

                case SHOW_MSG:
                    // Expects a Bundle with the text under INFO; both buttons only close the
                    // dialog.
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
                                .setTitle("Message:").setIcon(R.drawable.toast_warnning);

                        alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
                        alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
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
     * Raw AsyncTask fed the array from getObjectList; the actual download runs in
     * MultiDownloadNew, watched by a separate polling thread.
     */
    class QueryImgTask extends AsyncTask{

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

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
    		m.what = MyHandler.SHOW_DIALOG;
    		m.obj = iPercent + "%";
    		myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean bRet = true;

	    	File file = new File((String)arrParams[1]);

	    	// A file that appeared since viewImg checked is shown directly by posting its path
	    	// with NOTIFY_DATA.
	    	if (file.exists()) {
	            Message m = new Message();
	            m.obj = (String) arrParams[1];
	            m.what = MyHandler.NOTIFY_DATA;
	            myHandler.sendMessage(m);
	            myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
	        } else {
	            Log.i(TAG, "In downloading...");
	            // Download
	            final int TIME_AWAITING = 200;
	            String bookFolderTMP = DefUtils.strWallTemp;
	            // Slot 2 must hold a number string; parseInt throws NumberFormatException
	            // otherwise.
	            final int startThread = Integer.parseInt((String) arrParams[2]);
	            Log.i(TAG, (String) arrParams[0]);
	            Log.i(TAG, (String) arrParams[1]);
	            Log.i(TAG, bookFolderTMP);
	            final String strAlbumImage = (String) arrParams[1];
	
	            // Arguments are the thread count, source URL, final local path and the temp
	            // folder.
	            final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
	
	            multiDownload.start();
	
	
	            @SuppressWarnings("unused")
				Thread tdDownload = new Thread(new Runnable() {
	                public void run() {
	                    long lastdata = 0;
	                    long currData = 0;
	                    myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
	                    while (multiDownload.getPercntInt() < 100 && bDownloading) {
	                        try {
	                            Thread.sleep(TIME_AWAITING);
	                            currData = multiDownload.getFileDownloadTotal();
	                            if (currData != lastdata) {// data change
	                                lastdata = currData;
	                            }
	                            Message m = new Message();
	                            m.obj = multiDownload.getPercntInt() + "%";
	                            m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
	                            myHandler.sendMessage(m);
	                        } catch (InterruptedException e) {
	                            Message msgInterrupted = new Message();
	                            // what -1 matches no case in handleMessage, so it is ignored.
	                            msgInterrupted.what = -1;
	                            myHandler.sendMessage(msgInterrupted);
	                        }
	                    }
	
	                    Message m = new Message();
	
	                    // The local path is posted for display only when the download reached 100
	                    // while bDownloading was still true.
	                    if (multiDownload.getPercntInt() == 100 && bDownloading) {
	                        m.obj = strAlbumImage;
	                        m.what = MyHandler.NOTIFY_DATA;
	                    } else {
	                        m.what = SHOW_DOWNLOADPERCENT;
	                    }
	                    myHandler.sendMessage(m);
	                }
	            });

	            tdDownload.start();

	        }

			return bRet;
		}
    }
}
