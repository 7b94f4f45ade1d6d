/*
 * Shows the full-size wallpapers of one album one at a time, taking each image from local storage
 * or downloading it, and lets the user set or save the image on screen. initData reads the album
 * name, start position and base URL from the launching Intent, loads the album list through
 * Protocals, then calls next() to show the first image. viewImg decodes a stored file at once, or
 * starts QueryImgTask, whose polling thread reports progress and completion to MyHandler, which
 * decodes the file on the UI thread. Every shown bitmap passes through combinHImageS2B and is kept
 * in mBitmap for the save, wallpaper and scroll-offset code, and each change replays one of five
 * animations on the HorizontalScrollView.
 */
package com.quarilio.terrorist.wallpaper;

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
import com.quarilio.terrorist.R;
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

/**
 * Full-screen wallpaper viewer with prev/next buttons, a progress bar and text for downloads, an
 * ad banner, and option-menu items to set or save the shown image.
 */
public class ImgActivity extends BaseImgActivity {
    private static final String TAG = "ImgActivity";
    private static final int BUFFERSIZE = 1024;
    private int iFileSize;
    private int iDownloadSize;
    private static final int NOTIFY_CHANGED = 0;
    private static final int SHOW_PROGRESS = 1;
    private static final int DISMISS_PROGRESS = 2;
    private static final int SHOW_DOWNLOADPERCENT = 3;
    private static final int REQUEST_SAVE = 1;

    private boolean bclickable = true;

    private String strFilename;
    private String strFilePath;
    private String strPath;

    private ImageView imgView;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    
    private ProgressBar progressBar;
    private TextView txtProgress;
    /**
     * Gates both the download polling loop and the percent text shown by MyHandler; viewImg sets
     * it to true before each download starts.
     */
    private boolean bDownloading = true;
    /**
     * The decoded full-size image now shown. It is recycled before each replacement, and the save,
     * wallpaper and scroll-offset code all read it.
     */
    private Bitmap mBitmap = null;
    private boolean bDownloadSuccess = true;

    /**
     * Zero-based index into mDataAlbum of the image on screen; next() and prev() step it before
     * calling viewImg.
     */
    private int iImgPos;
    private int iAlbumnum;
    private String strAlbumName;
    private String strImgUrl;

    /**
     * Album entries returned by Protocals.getCategories; their names, with "sm_" removed, give the
     * full-size file names.
     */
    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
    /**
     * Holds exactly two entries, the root and the album URL, so getRelativePath can cut the root
     * off the URL.
     */
    private List<String> mDataURLList = new ArrayList<String>();

    /**
     * Part of strImgUrl after its root, appended to strLocalRoot to build the local file path of
     * each image.
     */
    private String strRelativePath = "";
    /**
     * True when the album URL contains DefUtils.strWallDownload, meaning images are read only from
     * that folder and never downloaded.
     */
    private Boolean bLocal = false;
    private String strLocalRoot = "";
    private String strBookMark = "";
    private ProgressDialog progressDialog = null;

    private AdView mAdView;
    View.OnClickListener mOnClickListener;
    
	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	
	private static String mPath ;
	/**
	 * Static, so once the ad is tapped and hidden, later instances in the same process create the
	 * banner already hidden.
	 */
	private static boolean mbAdView  = true ;

	/**
	 * Grows without bound; taking it modulo animations.size() cycles 0,1,2,3,4,0 through the five
	 * loaded animations.
	 */
	private int iAnimPos = 0;

	/**
	 * Built when the activity object is created, so its messages are handled on the main thread;
	 * background threads use it to reach the views.
	 */
	private MyHandler myHandler = new MyHandler();
    
	/**
	 * initView must run before initData, because initData ends in next(), which touches the image
	 * view, buttons, scroll view and animations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.wp_image);
            
        initView();
        initData();
	}
	
    /**
     * Returns the last entry with as many leading characters removed as the first entry has; e.g.
     * "R/" and "R/cats/" give "cats/". A list with fewer than two entries gives an empty string.
     */
    private String getRelativePath(List<String> mURLList) {
        String strPath = "";

        if (mURLList.size() <= 1) {
            return strPath;
        }

        String strFirst = mURLList.get(0);
        String strLast = mURLList.get(mURLList.size() - 1);

        strPath = strLast.substring(strFirst.length());

        return strPath;
    }

    private void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the Intent extras, decides between the download folder and the web root, loads the
     * album list, and shows the first image through next().
     */
    private void initData() {
        Intent intent = getIntent();
        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        Log.i(TAG, "initData: album_name=" + stralbumname);

        int iImgPos = intent.getIntExtra("image_pos", 0);
        // Stored one lower because next() adds one before showing; image_pos 0 gives -1, so next()
        // shows index 0, and image_pos 3 shows index 3.
        this.iImgPos = iImgPos - 1;
        Log.i(TAG, "initData: image_pos=" + iImgPos);

        strImgUrl = intent.getStringExtra("base_url");
        Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
        
        strBookMark = intent.getStringExtra("bookmark");

        // Any occurrence of the download folder path in the URL switches to local-only mode with
        // that folder as the root.
        if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
            bLocal = true;
            strLocalRoot = DefUtils.strWallDownload;
            mDataURLList.add(DefUtils.strWallDownload);
        } else {
            strLocalRoot = DefUtils.strWallLocal;
            mDataURLList.add(Protocals.strHomeRootURL);
        }

        mDataURLList.add(strImgUrl);
        // With mDataURLList holding the root then the album URL, this cuts the root off strImgUrl
        // to give the album's relative folder.
        strRelativePath = getRelativePath(mDataURLList);
        Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

        strFilename = stralbumname;

        String strWebImgRootURL = Protocals.strHomeRootURL;

        // iAlbumnum is taken from this list's size, and next() uses it to detect the last image.
        this.mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
        iAlbumnum = this.mDataAlbum.size();
        Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

        mPath = DefUtils.strWallLocal;

        // Shows the image at the start position, or the last-image dialog if that position is
        // already at or past the end.
        next();
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        if (imgView == null) {
            Log.i(TAG, "imgView is null");
        }

        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");

        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prev();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                next();
            }
        });
        
        // Create the adView
        mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView.loadAd(new AdRequest());

        // Create the adLayout and set the adView as its content view.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        adLayout.addView(mAdView);
        
        // Respects an earlier tap that hid the banner in this process.
        if (mbAdView == false ) {
        	mAdView.setVisibility(View.GONE) ;
        }
        
        // Tapping the banner hides it here and, through the static flag, in later instances too.
        mAdView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	mbAdView = false ;
            	mAdView.setVisibility(View.GONE) ;
            }
        });

		mhsv = (HorizontalScrollView ) findViewById(R.id.hsv) ;

		
		// The five animations are replayed in turn, one each time an image is shown; the first
		// plays here as soon as the view is built.
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.scale));
		//初始动画
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
		
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
                Toast.LENGTH_LONG);
		toast.show();
    }

    /**
     * Hides the previous button on the first image (index 0 or below) and shows it otherwise.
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
     * At or past the last index it asks whether to leave the viewer; otherwise it advances and
     * shows the next image. With 5 images, index 4 opens the dialog.
     */
    private void next() {
        if (iImgPos >= iAlbumnum - 1) {
            goMoreImg();
        } else {
            iImgPos++;
            viewImg(iImgPos);
        }
    }

    /**
     * Shows the image at iImgPos: a stored file is decoded at once, otherwise it is downloaded
     * when the network is up, otherwise a no-data toast appears.
     */
    public void viewImg(int iPos) {
        // The range check and lookup read the iImgPos field, which every caller passes in, so an
        // out-of-range index does nothing.
        if (iImgPos >= mDataAlbum.size() || iImgPos < 0) {
            return;
        }

        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

        Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());

        Protocals.Album album = mDataAlbum.get(iImgPos);

        Object[] arrObjects = getObjectList(album);
        String strLocalFile = (String)arrObjects[1];

        if (FileUtil.fileExist(strLocalFile)) {
        	// recycle the last bitmap in your imageview

        	if (mBitmap != null && !mBitmap.isRecycled()) {
        		mBitmap.recycle();
        		mBitmap = null ;
        	}
        	mBitmap = BitmapFactory.decodeFile(strLocalFile);
        	if (mBitmap != null) {

        		// The widened copy is what is displayed; mBitmap keeps the original decode for
        		// saving and offsets.
        		Bitmap bitmapTmp = combinHImageS2B(mBitmap);
        		imgView.setImageBitmap(bitmapTmp);
        	}else {
        		imgView.setImageBitmap(mBitmap);        		
        	}
        	
            myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
        } else if (bConn && !bLocal) {
            mBitmap = null;
            bDownloading = true;

            QueryImgTask qit = new QueryImgTask();
            qit.execute(arrObjects);
        } else {
            myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

            String msgString = this.getResources().getString(R.string.txt_no_wifi_data);

            Toast toast = Toast.makeText(getApplicationContext(), msgString,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        // These run right away, even while a download is still going, when mBitmap is null
        // until NOTIFY_DATA decodes the file and repeats the adjustment.
        reajustbtn();
       redjustImgPos() ;
       mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
    }

	/**
	 * On normal and large screens it scrolls to the offset getOffsetX computes for a
	 * 960-pixel-wide frame of iScreenHeight; smaller screens scroll by iScreenWidth.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960   ;
       mhsv.smoothScrollTo(getOffsetX(mBitmap,iWidth,iScreenHeight),0);

		} else {
			mhsv.smoothScrollTo(iScreenWidth,0);
		}
	}


    /**
     * viewImg ignores a negative index, and reajustbtn hides the button at index 0.
     */
    private void prev() {
        iImgPos--;
        viewImg(iImgPos);
    }

    /**
     * Builds the task parameters: [0] remote URL, [1] local file path, [2] download thread count
     * as a string, [3] thumbnail name. In local mode, [0], [2] and [3] are empty.
     */
    private Object[] getObjectList(Protocals.Album album) {
        Object[] arrObjects = new Object[4];

        // Thumbnails carry an "sm_" prefix; removing it gives the full-size name, e.g.
        // "sm_cat.jpg" becomes "cat.jpg".
        String strBigName = album.name.replace("sm_", "");

        if (bLocal) {
            arrObjects[0] = "";
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            arrObjects[2] = "";
            arrObjects[3] = "";
        } else {

            arrObjects[0] = strImgUrl + strBigName;
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            arrObjects[2] = String.valueOf(1);
            arrObjects[3] = album.name;
        }
        Log.i("ImgActivity", "arrObjects[0] = " + arrObjects[0]);
        Log.i("ImgActivity", "arrObjects[1] = " + arrObjects[1]);
        Log.i("ImgActivity", "arrObjects[2] = " + arrObjects[2]);
        Log.i("ImgActivity", "arrObjects[3] = " + arrObjects[3]);

        return arrObjects;
    }

    /**
     * When the save chooser returns RESULT_OK, the chosen directory plus strFilename receives
     * mBitmap as a quality-100 JPEG and a broadcast carries the file's URI; any exception is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
                + resultCode);

        String strDir = "";

        // If the request failed or was cancelled, strDir stays empty, so the file name alone is
        // used as the path.
        if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
            strDir = data.getStringExtra("M_DIR");
            strFilePath = strDir;
        }

        try {
            if(bDownloadSuccess && strFilename != null && strFilePath != null) {
                strDir += strFilename;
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

        } catch (Exception e) {
        }
    }


    @Override
    protected void onDestroy() {
      bDownloading = false;
      super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // check if key pressed was back
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the save item with id 1002 on top of the inflated menu, which supplies
     * R.id.set_wallpaper.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_image_menu, menu);
        menu.add(Menu.NONE, 1002, Menu.NONE, R.string.menu_set_save).setIcon(
                R.drawable.save_album);
        
		return super.onCreateOptionsMenu(menu);
    }

 
    /**
     * Returns true for every item, so selection is always reported as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item) ;
        switch (item.getItemId()) {
        case 1002:
            saveWallpaperFun();
            break ;
        case R.id.set_wallpaper:
        	setWallpaperFun() ;
            break ;
        default:
            break;
        }
        return true;
    }
    /**
     * Adds strBookMark to bookmark.xml in the download folder through BookMarkUtil.
     */
    public void setBookMark() {
        BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload +
                "bookmark.xml", "bookmark");
        bUtil.add(strBookMark);
    }
    
    /**
     * Widens mBitmap on a worker thread, sets the result as the system wallpaper, and then
     * dismisses the progress dialog opened here.
     */
    public void setWallpaperFun() {
    	final Bitmap bmpCur = mBitmap;
    	if (bmpCur == null) {
    		return;
    	}
    	 
        progressDialog = ProgressDialog.show(ImgActivity.this, 
                  getResources().getString(R.string.title_setWallpaper), 
                  getResources().getString(R.string.msg_setWallpaper_body), true);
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
     * On a worker thread, stores mBitmap as a PNG under DefUtils.strWallPath/version/<app
     * version>/, using the image's own file name, and then dismisses the dialog.
     */
    public void saveWallpaperFun() {
    	final Bitmap bmpCur = mBitmap;
    	if (bmpCur == null) {
    		return;
    	}
   	 
        progressDialog = ProgressDialog.show(ImgActivity.this, 
                  getResources().getString(R.string.title_saveWallpaper), 
                  getResources().getString(R.string.msg_setWallpaper_body), true);
        new Thread(new Runnable() {
        	public void run() {
                	String strVersion = DefUtils.getAppVersion(getApplicationContext());

                	String curVerWallPath =
                            DefUtils.strWallPath + "version" + File.separator +
                            strVersion + File.separator;
                	
                	// Clamps iImgPos into the album before the lookup; below 0 rises by one, and an
                	// index equal to the size drops by one. This changes the shared field as well.
                	if (iImgPos < 0) {
                        iImgPos++;
                    }

                    if (iImgPos >= mDataAlbum.size()) {
                        iImgPos--;
                    }
                    
                    Protocals.Album album = mDataAlbum.get(iImgPos);

                    Object[] arrObjects = getObjectList(album);
                    String strImgFile = (String)arrObjects[1];
                    // Keeps only the file name after the last separator; e.g. ".../cats/cat.jpg"
                    // becomes "<version folder>/cat.jpg".
                    strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1) ;
               	 saveBitmap(bmpCur, strImgFile);
           
                progressDialog.dismiss();
              }
            }).start();
       
    }
    private Bitmap getImageBmp(Bitmap bitmap) {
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
        
        Bitmap resizeBmp;
        if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
            resizeBmp = bitmap;
        } else {
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        
        Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
        Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
        
        return bitmapTmp;
    }

    /**
     * Fits an image inside the phone size and keeps its aspect ratio by scaling along the more
     * overflowing side. E.g. 1600x1200 on 480x800: ratios 3.33 (width) and 1.5 (height), so the
     * result is 480x360. Images that already fit keep their size.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
        int[] iSize = {iWImg, iHImg};
        if (iWImg > iWPhone || iHImg > iHPhone) {
        	if (iWImg > iWPhone || iHImg > iHPhone) {
        		double dRatioW = (double) iWImg / iWPhone;
        		double dRatioH = (double) iHImg / iHPhone;
        		if (dRatioH > dRatioW) {
        			iSize[0] = (int) (iWImg * ((double)iHPhone/iHImg));
        			iSize[1] = iHPhone;
        		} else {
        			iSize[0] = iWPhone;
        			iSize[1] = (int) (iHImg * ((double) iWPhone/iWImg));
        		}
        	}
        }

        return iSize;
    }

	/**
	 * Runs UI updates on the main thread for messages from viewImg and the download threads; the
	 * what codes are the constants below.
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

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must carry the downloaded file's path. The old bitmap is recycled, the new
			// file is decoded and widened, the progress display is hidden, and the scroll and
			// animation are reapplied.
			case NOTIFY_DATA: {
				String strImgName = (String) msg.obj;

				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				if (mBitmap != null && !mBitmap.isRecycled()) {
	        		mBitmap.recycle();
	        		mBitmap = null ;
	        	}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if (mBitmap != null) {

					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				}else {
					imgView.setImageBitmap(mBitmap);				
					}

				dismissProgress();
				redjustImgPos()  ;
				mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
			}
				break;
			case DISMISS_PROGRESSBAR:
			    dismissProgress();
				break;
			case SHOW_PROGRESSBAR:
			    showProgress();
			    break;

			case SHOW_DOWNLOAD_PERCENT:

				// Ignores late percent messages once bDownloading is false.
				if (bDownloading) {
				    txtProgress.setText((String) msg.obj);
				}
				break;

			// Shows the Bundle's INFO text in an alert; both buttons only close it.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					new AlertDialog.Builder(ImgActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning)
							.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}			
    }

    /**
     * Starts a download for the parameters from getObjectList. doInBackground returns as soon as
     * the polling thread starts, so completion is reported by that thread, not by the task.
     */
    class QueryImgTask extends AsyncTask<Object, Object, Object> {

        protected void onCancelled() {
            super.onCancelled();
        }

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
            Boolean bResult;
            
            File file = new File((String)arrParams[1]);
            
            // If the file appeared since viewImg checked, it is shown at once and the progress bar
            // is hidden.
            if (file.exists()) {
                Message m = new Message();
                m.obj = (String)arrParams[1];
                m.what = MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
                
                bResult = true;
            } else {
                Log.i(TAG, "In downloading...");
                String bookFolderTMP = DefUtils.strWallTemp;
    			// arrParams[2] holds the download thread count as a decimal string.
    			int startThread = Integer.parseInt((String)arrParams[2]);
    			Log.i(TAG, (String)arrParams[0]);
    			Log.i(TAG, (String)arrParams[1]);
    			Log.i(TAG, bookFolderTMP);
    			final String strAlbumImage = (String)arrParams[1];
    			// MultiDownloadNew gets the thread count, remote URL, final path and the temporary
    			// folder DefUtils.strWallTemp.
    			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
                        (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
    			multiDownload.start();
    			
    			// poll the download progress until it completes or is stopped
    			Thread tdDownload = new Thread(new Runnable() {
   		            public void run() {

   		            	new Date().getTime();
   		            	long lastdata = 0 ;
   		            	
   		            	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
   		            	
   		            	// Every 200 ms it posts the integer percent, e.g. "45%", until the
   		            	// download reaches 100 or bDownloading turns false.
   		            	while(multiDownload.getPercntInt() < 100 && bDownloading) {
   		            		try {
   		            			Thread.sleep(200);
   		            			
   		            			new Date().getTime();
   		            			long currData = multiDownload.getFileDownloadTotal() ;
   		            			if (currData != lastdata) {
   		            				lastdata = currData ;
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
   		            	// Only a complete download that was not stopped sends NOTIFY_DATA with the
   		            	// file path; otherwise the progress bar is just hidden.
   		            	if(multiDownload.getPercntInt() == 100 && bDownloading) {
   		            		m.obj = strAlbumImage;
   		            		m.what = MyHandler.NOTIFY_DATA;
   		            	} else { 
   		            		m.what = MyHandler.DISMISS_PROGRESSBAR;
   		            	}
   		            	myHandler.sendMessage(m);
   		            };});
   			
    			tdDownload.start() ;
    			
                bResult = true;
            }

            return bResult;
        }
    }
    /**
     * False when the display is below 480x800 in either orientation, true otherwise. E.g. 480x854
     * is large; 720x400 is not, because 720<800 and 400<480.
     */
    public boolean isLargeScreen()
    {
             Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
           int iScreenWidth = metrics.widthPixels;
             int iScreenHeight = metrics.heightPixels;
            float density = metrics.density;
             Log.i(TAG, "iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+metrics.density);

             if( iScreenWidth<LARGE_SCREEN_WIDTH && iScreenHeight<LARGE_SCREEN_HEIGHT )
                                      return   false ;
             if( iScreenWidth<LARGE_SCREEN_HEIGHT && iScreenHeight<LARGE_SCREEN_WIDTH )
                                      return   false ;
               return   true ;
       }
    /**
     * Same test against 320x480: 240x320 is not normal, while 320x480 and anything at least that
     * big in either orientation is.
     */
    public boolean isNormalScreen()
    {
             DisplayMetrics metrics = new DisplayMetrics();
             getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int iScreenWidth = metrics.widthPixels;
             int iScreenHeight = metrics.heightPixels;


             if( iScreenWidth<NORMAL_SCREEN_WIDTH && iScreenHeight<NORMAL_SCREEN_HEIGHT )
                                      return   false ;
             if( iScreenWidth<NORMAL_SCREEN_HEIGHT && iScreenHeight<NORMAL_SCREEN_WIDTH )
                                      return   false ;
              return   true ;
       }


    /**
     * Creates the parent folders (and the empty file) if the folder is missing, then writes bm as
     * PNG; the quality value does not affect PNG output.
     */
    void saveBitmap(Bitmap bm, String strFile) {
        File file = new File(strFile);
        if (!file.getParentFile().exists()) 
        {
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
     * For images under 800 pixels tall it builds a white canvas twice the screen width and draws
     * the image centred. The left strip shows the image's right edge and the right strip its left
     * edge. Taller images are returned unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground) {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();

        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();

        if( iImgHeight < LARGE_SCREEN_HEIGHT )
         {
               float   fXWidth = iScreenWidth ;
                 float   fYHeight = iScreenHeight ;
                 int ivWidth = (int) fXWidth * 2  ;
                 Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565) ;
                 Canvas canvas = new Canvas(bm) ;
                 canvas.drawColor(Color.WHITE) ;

                 if(isLargeScreen())
                     {
                               // Centre offset; with a 480-wide screen the canvas is 960 and fLeft
                               // is 240, so the centre copy spans 240..720.
                               float   fLeft = (float) (ivWidth - fXWidth) / 2 ;

                                Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,iScreenHeight) ;
                         Log.i(TAG, "bmScale1") ;
                         Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth,iScreenHeight) ;
                         RectF rtDst = new RectF(0, (float) (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (float) (iScreenHeight - fYHeight) / 2 + fYHeight) ;
                         canvas.drawBitmap(bmpScale, rtSrc, rtDst, null); //side bar
                         Log.i(TAG, "bmScale2") ;
                         rtSrc.left = 0 ;
                         rtDst.left = fLeft ;
                         rtDst.right = fLeft + fXWidth ;
                         canvas.drawBitmap(bmpScale, rtSrc, rtDst, null) ;
                         rtSrc.right = Math.round(fLeft) ;
                         rtDst.left = ivWidth - fLeft ;
                         rtDst.right = ivWidth ;
                         canvas.drawBitmap(bmpScale, rtSrc, rtDst, null); //side bar
                       }
                 else
                     {
                                 // On screens below normal the centre copy is 240x320, but ivWidth
                                 // still uses twice the real screen width; e.g. a 240-wide screen
                                 // gives a 480 canvas and fLeft 120.
                                 if (!isNormalScreen()) {
                                	 fXWidth = 240.0f   ;
                                	 fYHeight = 320.0f  ;
                                 }
                                 Log.i(TAG, "fXWidth = " + fXWidth) ;
                                 Log.i(TAG, "fYHeight = " + fYHeight) ;                                 
                                  float   fLeft = (float) (ivWidth - fXWidth) / 2 ;
                         Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),bmBackground.getHeight()) ;
                         RectF rtDst = new RectF(0, (float) (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (float) (iScreenHeight - fYHeight) / 2 + fYHeight) ;
                         canvas.drawBitmap(bmBackground, rtSrc, rtDst, null); //side bar
                         rtSrc.left = 0 ;
                         rtDst.left = fLeft ;
                         rtDst.right = fLeft + fXWidth ;
                         canvas.drawBitmap(bmBackground, rtSrc, rtDst, null) ;
                         rtSrc.right = Math.round(fLeft) ;
                         rtDst.left = ivWidth - fLeft ;
                         rtDst.right = ivWidth ;
                         canvas.drawBitmap(bmBackground, rtSrc, rtDst, null); //side bar
                      }


                 canvas.save(Canvas.ALL_SAVE_FLAG) ;
                 canvas.restore() ;
                 bmBackground = bm ;
             }
    
        return bmBackground;
    }

	/**
	 * Stretches the whole source to exactly iWidth x iHeight in RGB_565 and does not keep the
	 * aspect ratio.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
             Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565) ;
             Canvas canvas = new Canvas(bmScale) ;
             Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight()) ;
             Rect rtDst = new Rect(0, 0, iWidth, iHeight) ;
             canvas.drawBitmap(bmSrc, rtSrc, rtDst, null) ;
             canvas.save(Canvas.ALL_SAVE_FLAG) ;
            canvas.restore() ;

            return   bmScale ;
       }
    /**
     * Scales the image to fill the frame along its limiting side and returns half the horizontal
     * overflow. When nothing overflows, or the bitmap is null and throws, it returns a quarter of
     * the frame width.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth,int iStardHeight) {
        int ScaledW = 0;
        int ScaledH = 0;
        int iOffset = 0;
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iHalf = iStardWidth / 2;
            float fRatioI = (float)iImgHeight / iImgWidth;
            float fRatioS = (float)iStardHeight / iStardWidth;
            // E.g. 1600x600 in 960x480: 0.375 < 0.5, so the width scales to 1280 and the offset is
            // (1280-960)/2 = 160. An 800x600 image scales to 960x720, no overflow, so the offset
            // is 240.
            if (fRatioI < fRatioS) {
                ScaledW = (iStardHeight * iImgWidth) / iImgHeight;
                ScaledH = iStardHeight;
            } else {
                ScaledW = iStardWidth;
                ScaledH = (iStardWidth * iImgHeight) / iImgWidth;
            }

            if (ScaledW > iStardWidth) {
                iOffset = (ScaledW - iStardWidth) /2;

                Log.i(TAG, "getOffsetX="+iOffset);
            } else {
                iOffset = iStardWidth /4;
            }

        } catch (Exception e) {
            e.printStackTrace();

            iOffset = iStardWidth /4;
        }
        
        return iOffset;
    }
    
    /**
     * On screens that are not large, scales the image to the target height and keeps its aspect
     * ratio, then places it on a white canvas of that width and the full screen height. Large
     * screens get the input back unchanged.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();

        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();

        float fXWidth = iScreenWidth;
        float fYHeight = iScreenHeight;
        if (!isLargeScreen()) {
	        if (!isNormalScreen()) {
                fXWidth = 240.0f;
                fYHeight = 320.0f;
            }
	             
	        int ivWidth = (int) fXWidth * 2;
	
	        float fRatio = (float) iImgHeight / iImgWidth;
	        float fScale = fYHeight / ivWidth;
	
	        int iScaleH = (int) fYHeight;
	        // E.g. a 320x480 screen and an 800x600 image: iScaleH = 480 and iScaleW = 480*800/600
	        // = 640, so the canvas is 640x480.
	        int iScaleW = ((int) fYHeight * iImgWidth) / iImgHeight;
	        ivWidth = iScaleW;
	        
	        Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW,iScaleH) ;
	 
	        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565) ;
	        Canvas canvas = new Canvas(bm);
	        canvas.drawColor(Color.WHITE);
	        int iOffsetX = 0;
	        // Because ivWidth was just set to iScaleW, the horizontal offset stays 0.
	        if (iScaleW - ivWidth > 0) {
	            iOffsetX = (iScaleW - ivWidth) /2;
	        }
	
	        // The image is lowered only when it is taller than the screen. Otherwise it is drawn
	        // at the top, so under 240x320 targets the space below stays white.
	        canvas.drawBitmap(bmScale, iOffsetX, iScaleH - iScreenHeight > 0 ? (iScreenHeight - iScaleH) / 2 :0, null);
	        
	        canvas.save(Canvas.ALL_SAVE_FLAG);
	        canvas.restore();
	        bmBackground = bm;
        }
       
        return bmBackground;
    }
    
    @Override
    public void setWallpaper(InputStream data) throws IOException {
        super.setWallpaper(data);
    }

    /**
     * Shown at the last image. OK returns RESULT_OK to the caller and closes the viewer; Cancel
     * keeps the current image.
     */
    public void goMoreImg() {
        new AlertDialog.Builder(ImgActivity.this)
                .setTitle(getResources().getString(R.string.title_notice))
                .setMessage(getResources().getString(R.string.tips_lastimg))
                .setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Intent intent = new Intent();
                               setResult(RESULT_OK, intent);
                                ImgActivity.this.finish();
                             }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }
}
