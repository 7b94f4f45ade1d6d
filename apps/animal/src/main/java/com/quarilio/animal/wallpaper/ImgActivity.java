/*
 * Shows the full-size images of one album one at a time inside a horizontal scroller, taking each
 * from local storage or downloading it in the background, and lets the user set or save it as
 * wallpaper. onCreate calls initView to wire buttons, the ad banner and the animation list, then
 * initData reads the intent extras, builds the album list through Protocals and calls next() to
 * show the first image. viewImg maps the current index to a local path with getObjectList and
 * either decodes the file at once or starts QueryImgTask. That task's polling thread posts
 * progress and completion messages to MyHandler, which decodes and displays the file on the main
 * thread. The index iImgPos and the bitmap mBitmap are shared by the UI thread, the handler and
 * the worker threads started for download, save and set-wallpaper.
 */
package com.quarilio.animal.wallpaper;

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
import com.quarilio.animal.R;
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
	
	private static final int BUFFERSIZE = 1024;
	
	// 屏幕宽度标准值
	public static final int NORMAL_SCREEN_WIDTH = 320;
	// 屏幕高度标准值
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	// 大屏幕的宽度标准值
	public static final int LARGE_SCREEN_WIDTH = 480;
	// 大屏幕的高度标准值
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	/**
	 * Static, so once the banner is clicked and this becomes false, every later instance of the
	 * activity in the same process starts with the banner hidden.
	 */
	private static boolean mbAdView = true;
	private AdView mAdView;
	private HorizontalScrollView mhsv;
	private boolean bclickable = true;
	
	/**
	 * Guards both the progress-polling loop in QueryImgTask and the percent text in MyHandler;
	 * viewImg sets it to true before each download starts.
	 */
	private boolean bDownloading = true;
	
	// 下载进度百分比
	private TextView txtProgress;
	// 进度条
	private ProgressBar progressBar;
	// 上一张按钮
	private ImageButton btnPrev;
	// 下一张按钮
	private ImageButton btnNext;
	/**
	 * The decoded full-size image now on screen; it is recycled before a new one is decoded, and
	 * the save and set-wallpaper actions read it from worker threads.
	 */
	private Bitmap mBitmap = null;
	// 保存文件名称
	private String strFilename;
	// 保存文件地址
	private String strFilePath;
	private boolean bDownloadSuccess = true;
	/**
	 * Album entries for the current category as returned by Protocals.getCategories; iImgPos
	 * indexes into this list.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData, a root and the image base URL, so getRelativePath
	 * can cut the root off the base URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Counts every image shown; taken modulo the animation list size to pick the next scroller
	 * animation in turn.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity, the main thread, and its handleMessage may touch views.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Index into mDataAlbum of the image on screen; it starts one below the requested position
	 * because next() increments before showing.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private String strAlbumName;
	
	private int iFileSize;
	private int iDownloadSize;
	private static String mPath; 
	private static final int REQUEST_SAVE = 1;
	
	private ImageView imgView;
	
	View.OnClickListener mOnClickListener;
	
	private String strPath;
	
    private static final int DISMISS_PROGRESS = 2;
    
    private static final int SHOW_PROGRESS = 1;
    
    private static final int NOTIFY_CHANGED = 0;
    
    private static final int SHOW_DOWNLOADPERCENT = 3;
    
    private String strImgUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏显示
		fullScreen();
		setContentView(R.layout.wp_image);
		initView();
		initData();
	}
	
	/**
	 * Get relative path from remote host
	 * 
	 * @param mURLList
	 */
	private String getRelativePath(List<String> mURLList) {

		String relativePath = null;
		
		// With fewer than two entries the relative path is empty; otherwise the first entry's
		// length is cut from the front of the last, e.g. first "/a/" and last "/a/b/c/" give
		// "b/c/". The prefix is not compared, so the last entry must be at least as long as the
		// first.
		if (mURLList.size() <= 1) {
			relativePath = "";
		} else {
			String strHomePath = mURLList.get(0);
			String strLastPath = mURLList.get(mURLList.size() - 1);
			relativePath = strLastPath.substring(strHomePath.length());
		}
		return relativePath;
	}
	
    /**
     * Dismiss progress
     */
    private void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }
    
    /**
     * Show progress
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
    }

	/**
	 * 获取当前类的所有大图
	 */
	private void initData() {
		
		// The extras album_name, image_pos, base_url and bookmark come from the caller; base_url
		// must be present because indexOf is called on it below.
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested index because next() increments first: image_pos 3
		// becomes 2, and next() then shows mDataAlbum[3].
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		
		// A base URL that contains the download directory marks local mode, so images are read
		// from that directory and never fetched, and the relative path is measured from that
		// directory instead of the web root.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
		strFilename = stralbumname;
		
		String strWebImgRootURL = Protocals.strHomeRootURL;
		// The album list is built from the base URL, the web root and the local wall directory;
		// its size bounds next() and viewImg.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		mPath = DefUtils.strWallLocal;
		// Shows the first image, or the last-image dialog when the start index is already at or
		// past the end of the list.
		next();
	}
	
	/**
	 * 初始化大图view
	 */
	private void initView() {
		
		imgView = (ImageView) findViewById(R.id.image);
		// A missing image view is only logged; later calls to setImageBitmap would then fail.
		if (imgView == null) {
			Log.i(TAG, "imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		// Previous and next only move iImgPos by one and call viewImg; range handling lives in
		// next() and viewImg.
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
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		AdRequest request = new AdRequest();
		mAdView.loadAd(request);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		// Hides the new banner at once if an earlier click in this process set the static flag to
		// false.
		if (!mbAdView)
		{
		    mAdView.setVisibility(View.GONE);
		}
		
		mAdView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			    
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});
		
	    mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		
		// Plays the first of the five animations and advances the counter, so the next image gets
		// a different one, e.g. counter 5 maps back to index 0.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * 根据当前大图索引调整上下按钮的显示
	 */
	private void reajustbtn() {
		
		// Only the previous button is toggled; the next button stays visible because next() turns
		// the end of the list into a dialog.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);

		} else {
			btnPrev.setVisibility(View.VISIBLE);

		}
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}
	
	/**
	 * 显示下一张图
	 */
	private void next() {

		// At the last index, iAlbumnum - 1, or beyond, a dialog offers to leave instead of
		// advancing; an empty album gives -1 here, so the dialog appears at once.
		if (iImgPos >= iAlbumnum - 1) {
		    
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}
	
	/**
	 * 显示具体图片
	 * 
	 * @param iPos
	 *            iPos: iImgPos
	 */
	public void viewImg(int iPos) {
	    
		// Reads the field iImgPos rather than the parameter, and callers pass that same field; an
		// out-of-range index does nothing, leaving buttons, scroll and animation untouched.
		if (iImgPos < mDataAlbum.size() && iImgPos >= 0) {
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			// 判断当前是否有连网
			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);
			// Element 1 of the parameter array is the local file path; the whole array is passed
			// on to QueryImgTask when a download is needed.
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String)(arrObjects[1]);
			if (FileUtil.fileExist(strLocalFile)) {
				// The old bitmap is recycled before the new decode so two full-size images are not
				// held in memory at once.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}
	            mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					// The decoded image is fitted to the screen height by combinHImageS2B before
					// display, while mBitmap keeps the unscaled original for saving.
					Bitmap bitmapTmp =  combinHImageS2B(mBitmap);
	                imgView.setImageBitmap(bitmapTmp);      
	            } else {
	                imgView.setImageBitmap(mBitmap);
	            }
				
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else if (bConn && !bLocal) {
			    
                // Set to true before the task starts so its polling loop runs and MyHandler shows
                // the percent text.
                mBitmap = null;
                bDownloading = true;				
				QueryImgTask qit = new QueryImgTask();				
				qit.execute(arrObjects);
	                
			} else {
			    // 如果没有网络的情况下，提示信息
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                
                String msgString = getResources().getString(R.string.txt_no_wifi_data);
                Toast toast = Toast.makeText(getApplicationContext(), msgString,
                        Toast.LENGTH_LONG);
                toast.show();
			}
			// Both the cached and the download branch end here, so the prev button, scroll
			// position and animation update even before a download finishes.
			reajustbtn();
			// 调整滑动窗口的图片起始位置
			redjustImgPos();
			
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}
	
	private void redjustImgPos() {
		
	    // On large or normal screens the scroll offset centres the image against a 960-pixel-wide
	    // frame of screen height; on smaller screens it scrolls by one screen width. getOffsetX
	    // returns 240, a quarter of 960, when it cannot compute a centred offset, including when
	    // mBitmap is null.
	    if (isLargeScreen() || isNormalScreen()) {
	        int iWidth = 960;
	        mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
	    } else {
	        mhsv.smoothScrollTo(iScreenWidth, 0);
	    }
	}
	
	/**
	 * 显示前一张图
	 */
	private void prev() {

		// No lower bound is checked here; the prev button is hidden at index 0, and viewImg
		// ignores an index that falls out of range.
		iImgPos--;
		viewImg(iImgPos);
	}
	
	// 下载或显示图片时传给QueryImgTask的参数: 下载地址, 本地文件, 下载线程数, 小图名称
	private Object[] getObjectList(Protocals.Album album) {
		
		Object[] arrObjects = new Object[4];
		// Thumbnail names carry the "sm_" prefix; removing it, e.g. "sm_cat.jpg" to "cat.jpg",
		// gives the full-size file name used both in the URL and on disk.
		String strBigName = album.name.replace("sm_", "");
		// Local entries are never downloaded, so URL, thread count and thumbnail name stay empty;
		// remote entries ask for a single download thread.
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
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	
	/**
	 * metodo que se ejecuta despues de cada llamado a otra actividad
	 * requestcode => el codigo con el que fue llamada la actividad resultcode =>
	 * el codigo con que termina la actividad hija
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		// The directory is taken only from a successful REQUEST_SAVE result; otherwise strDir
		// stays empty and the file name alone is used as the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		// Any failure while writing or broadcasting is caught and ignored, so the user gets no
		// feedback.
		try {

			if (bDownloadSuccess && strFilename != null
					&& strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					// The in-memory original is written as JPEG at quality 100, and the file URI
					// is then sent in a broadcast.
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

	/**
	 * 点击返回键退出程序
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back finishes the activity, and the event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * menu按钮加载原始xml里面绑定的menu文件wp_image_menu.xml
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		// 动态添加menu item
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}
	
	/** 
	 * menu　按钮点击事件处理
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		
		// Unknown items fall through, and the method always reports the selection as handled by
		// returning true.
		switch (item.getItemId()) {
		case 1002:			
			saveWallpaperFun();
			break;					
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		}
		return true;
	}
	
	/**
	 * 加入收藏夹的相关操作
	 */
	public void setBookMark() {
		
		// Bookmarks are kept in bookmark.xml inside the download directory under the root element
		// bookmark, and the URL passed in the intent extras is added.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}
	
	/** 
	 * 设置为壁纸
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		
		// The indeterminate dialog is shown on the UI thread; composing the bitmap and setting the
		// wallpaper happen on a worker thread, which dismisses the dialog when done.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		
		// 在子线程中设置壁纸
		new Thread(new Runnable() {
			public void run() {
				try {
					// Uses the same screen-fitting composition as the on-screen image, built from
					// the unscaled mBitmap.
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
		
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.title_saveWallpaper), getResources()
				.getString(R.string.msg_setWallpaper_body), true);
		// 在子线程中保存图片
		new Thread(new Runnable() {
			public void run() {
				// Files go into a per-app-version folder under the wall path, so saves from
				// different app versions stay apart.
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				
				// Adjusts the shared index before reading the album entry and writes the change
				// back: -1 becomes 0, and a value equal to the list size drops by one.
				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) getObjectList(album)[1];
				// Only the file name after the last separator of the local path is kept and placed
				// in the version folder.
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				
				progressDialog.dismiss();
			}
		}).start();
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {
		
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		Bitmap resizeBmp;
		// The target size comes from getResizeScale; the original bitmap is reused when no scaling
		// is needed.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		
		// Starts from the image's own size, which is returned unchanged when it already fits
		// within the phone size.
		int[] iSize = new int[] {iWImg, iHImg};
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			
		} else if (iWImg > iWPhone || iHImg > iHPhone) {
			// The axis that overflows more is pinned to the phone size and the other is scaled by
			// the same factor, e.g. image 960x800 on a 480x800 phone: width ratio 2, height ratio
			// 1, result 480x400.
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int)(iWImg * ((double)iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * ((double)iWPhone / iWImg));
			}
		}	
		return iSize;
	}
	
    @Override
    public void setWallpaper(InputStream data) throws IOException {
        // Delegates to the inherited InputStream wallpaper setter without changes.
        super.setWallpaper(data);
    }
    
    /**
     * Notify that this is the last image and return for more images
     */
    public void goMoreImg() {
        
        // OK returns RESULT_OK to the caller and closes the viewer; Cancel only dismisses the
        // dialog and stays on the last image.
        new AlertDialog.Builder(ImgActivity.this)
            .setTitle(getResources().getString(R.string.title_notice))
            .setMessage(getResources().getString(R.string.tips_lastimg))
            .setIcon(R.drawable.icon)
            .setPositiveButton(getResources().getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                    Intent intent = new Intent();				
                    setResult(RESULT_OK, intent);
                    finish();
                }
            })
            .setNegativeButton(getResources().getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                        }
                    })
            .show();
    }
    
    /**
     * 判断是否大屏幕
     */
    public boolean isLargeScreen() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        float density = metrics.density;
        Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
                + iScreenHeight + ", fDesity=" + density);
        
        // Small means both sides are below 480x800 in either orientation: 320x480 and 600x400 give
        // false, while 480x800 and 800x480 give true.
        if (iScreenWidth < LARGE_SCREEN_WIDTH
                && iScreenHeight < LARGE_SCREEN_HEIGHT) {
            
            return false;
        } else if (iScreenWidth < LARGE_SCREEN_HEIGHT
                && iScreenHeight < LARGE_SCREEN_WIDTH) {

            return false;
        }
        return true;
    }
    
    public boolean isNormalScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        
        // The same test against 320x480: 240x320 is below it and gives false, while 320x480 or
        // larger in either orientation gives true.
        if (iScreenWidth < NORMAL_SCREEN_WIDTH
                && iScreenHeight < NORMAL_SCREEN_HEIGHT) {
            
            return false;
        } else if (iScreenWidth < NORMAL_SCREEN_HEIGHT
                && iScreenHeight < NORMAL_SCREEN_WIDTH) {
            return false;
        }
        return true;
    }
    
    void saveBitmap(Bitmap bm, String strFile) {

        File file = new File(strFile);
        // Missing parent directories are created, and the empty file is created only in that case.
        if (!file.getParentFile().exists()) {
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
        } catch(Exception e) {
            e.printStackTrace();
            return;
        }
        // Written as PNG, which is lossless, so the quality value of 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

        try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    //合并完整图片
    public Bitmap combinHImage(Bitmap bmBackground) {
        Bitmap bm = null;
        // 得到屏幕的宽度和高度
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight(); 
        
        // Images shorter than 800 pixels are placed on a canvas twice the screen width and screen
        // height; taller images are returned unchanged.
        if (iImgHeight < 800) {
            int ivWidth = iScreenWidth * 2;
            bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.WHITE);
            
            if (isLargeScreen()) {
           
                float fXWidth = iScreenWidth;
                float fYHeight = iScreenHeight;
                // The image fills the centre and its edge strips are copied to the far ends, so
                // the canvas wraps around: at 480 wide, ivWidth 960 and fLeft 240; the centre is
                // 240..720, the rightmost 240 columns go to 0..240 and the leftmost 240 go to
                // 720..960.
                float fLeft = (ivWidth - fXWidth) / 2;
                // On large screens the image is first stretched to exactly the screen size, so the
                // source rectangles below are in screen pixels.
                Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
                Log.i(TAG, "bmScale1");
                Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
                RectF rtDst = new RectF(0, (iScreenHeight -fYHeight) / 2, Math.round(fLeft), (iScreenHeight -fYHeight) / 2 + fYHeight);

                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
                Log.i(TAG, "bmScale2");
                
                rtSrc.left = 0;
                rtDst.left = fLeft;
                rtDst.right = (fLeft + fXWidth);
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
                
                rtSrc.right = Math.round(fLeft);
                rtDst.left = (ivWidth - fLeft);
                rtDst.right = ivWidth;
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
            } else {
            
                // 承认是正常屏幕
                // 最大显示范围
                float fXWidth = iScreenWidth;
                float fYHeight = iScreenHeight;

                if (!isNormalScreen()) {
                    // 如果不是正常屏幕，调整大小
                    fXWidth = NORMAL_SCREEN_WIDTH * 3 / 4;
                    // Integer arithmetic gives a 240 x 320 area on screens below the normal size:
                    // 320*3/4 and 480*2/3.
                    fYHeight = NORMAL_SCREEN_HEIGHT * 2 / 3;
                }
                
                Log.i(TAG, "fXWidth = " + fXWidth);
                Log.i(TAG, "fYHeight = " + fYHeight);
                // 向左偏移量
                float fLeft = (ivWidth - fXWidth) / 2;
                
                // Here the source is the unscaled background, so the strips are measured in image
                // pixels while the destination uses the reduced area, centred vertically.
                Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(),
                        bmBackground.getHeight());
                RectF rtDst = new RectF(0, (iScreenHeight -fYHeight) / 2, Math.round(fLeft), (iScreenHeight -fYHeight) / 2 + fYHeight);
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

                rtSrc.left = 0;
                rtDst.left = (fLeft);
                rtDst.right = (fLeft + fXWidth);
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
                
                rtSrc.right = Math.round(fLeft);
                rtDst.left = (ivWidth - fLeft);
                rtDst.right = ivWidth;
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);    
            }
            
            canvas.save(Canvas.ALL_SAVE_FLAG);            
            canvas.restore();
            bmBackground = bm;

            bm = null;
        } 
        
        return  bmBackground;
    }
    
    /** 
     * 缩放图片,缩放基础图片。然后在这个基础图片上创建bitmap
     * @param bmSrc
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
        // Stretches the whole source onto a fresh RGB_565 bitmap of exactly the given size; aspect
        // ratio is not kept and any alpha is dropped.
        Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmScale);        
        Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(),
                bmSrc.getHeight());
        Rect rtDst = new Rect(0, 0, iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
        
        canvas.save(Canvas.ALL_SAVE_FLAG);            
        canvas.restore();

        return bmScale;
    }
    
    /**
     * 获取向左偏移量
     * @param bInimg
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
        int iOffset = 0;
         try {   
             int iNewWidth = 0;
             int iNewHeight = 0;
             int iImgWidth = bInimg.getWidth();
             int iImgHeight = bInimg.getHeight();
             int iHalfWidth = iStardWidth / 2;
             
             // Compares height/width ratios; an image relatively wider than the frame is fitted to
             // the frame height, otherwise to the frame width.
             float fRatioI = (float)iImgHeight / (float)iImgWidth;
             float fRatioS = (float)iStardHeight / (float)iStardWidth;
             
             if (fRatioI < fRatioS) {
                 iNewWidth = iImgWidth * iStardHeight / iImgHeight;
             } else {
                 iNewWidth = iStardWidth;
                 iNewHeight = iImgHeight * iStardWidth / iImgWidth;
             }
             
             // Only an overflowing fitted width gives a centring offset, e.g. frame 960x800 and
             // image 1600x800: fitted width 1600, offset (1600-960)/2 = 320.
             if (iNewWidth > iStardWidth) {
                 iOffset = (iNewWidth - iStardWidth) / 2;
                 Log.i(TAG, "getOffsetX=" + iOffset);
                 return iOffset;
             }
           
         } catch (Exception e) {
             e.printStackTrace();
         }
         
         // Fallback of a quarter of the frame width, 240 for 960, used when the image does not
         // overflow or any exception was caught above.
         iOffset = iStardWidth / 4;
         
         return iOffset;
    }

  //合并完整图片
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
        Bitmap bm = null;
        // 得到屏幕的宽度和高度
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight(); 
        
        // Large screens get the bitmap back unchanged; smaller screens get it scaled to a fixed
        // display height on a canvas of screen height.
        if (!isLargeScreen()) {
            // 最大不超过显示范围
            float fXWidth = iScreenWidth;
            float fYHeight = iScreenHeight;
            
            if (!isNormalScreen()) {
                // 如果不是正常屏幕，调整大小
                fXWidth = NORMAL_SCREEN_WIDTH * 3 / 4;
                fYHeight = NORMAL_SCREEN_HEIGHT * 2 / 3;
            }
            
            int ivWidth = (int)fXWidth * 2;
            
            float fRatioImg=  (float)iImgHeight / (float)iImgWidth;
            
            float  fRatioView = fYHeight / ivWidth;

            // 按高度等比缩放，画布宽度与缩放后的宽度一致
            int iScaleH = (int) fYHeight;
            // Scales to height fYHeight and keeps the aspect ratio, and the canvas width is set to
            // the scaled width, e.g. a normal 320x480 screen and an 800x600 image give 640x480.
            int iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
            ivWidth = iScaleW;
            
            Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
            bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
             Canvas canvas = new Canvas(bm);
              canvas.drawColor(Color.WHITE);
            
              int iOffsetX = 0;
              int iOffsetY = 0;
            
              // Because ivWidth was just set to iScaleW, the horizontal offset is always 0; the
              // vertical one is non-zero only if the scaled height exceeds the screen height, so
              // the image is drawn from the top-left with any space below left white.
              if (iScaleW - ivWidth > 0) {
                  iOffsetX = (iScaleW - ivWidth) / 2;
              }
              if (iScaleH - iScreenHeight > 0) {
                  iOffsetY = (iScreenHeight - iScaleH) / 2;
              }
            
              canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
              canvas.save(Canvas.ALL_SAVE_FLAG);            
              canvas.restore();
              bmBackground = bm;
        }
        
        return bmBackground;
    }
    
    /**
     * MyHandler, extends handler class to process message
     */
    class MyHandler extends Handler {
        
        /**
         * These message codes are MyHandler's own set and are numbered separately from the
         * activity's codes.
         */
        private static final int NOTIFY_DATA = 1;
        /**
         * Progress bar
         */
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        /**
         * Progress dialog
         */
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        
        /**
         * Exception message
         */
        private static final int SHOW_MSG = 8;
        /**
         * Key for message info
         */
        private static final String INFO = "info";
        /**
         * Key for version information
         */
        private static final String REMOTE_VERSION = "remote_version";
        
        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }
        
        /**
         * 使用Message向主Thread发送消息。主Thread继续进行数据更新
         */
        private void notifyDataSetChanged() {
            Message message = new Message();
            message.what = NOTIFY_DATA;
            sendMessage(message);
        }
        
        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so view updates here are allowed; codes with no case, such
            // as -1 from an interrupted poll, are ignored.
            switch (msg.what) {
                case NOTIFY_DATA: {
                    // The message object is the local path of the finished download, supplied by
                    // QueryImgTask.
                    String strImgName = (String) msg.obj;
                    Log.i(TAG, "Download ended: " + strImgName);
                    // A download for an image no longer on screen is not shown.
                    if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
                      break;
                    }
                    
                    // 读取图片，并显示其内容
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                    
                    // The same recycle-then-decode order as in viewImg keeps only one full-size
                    // bitmap alive.
                    mBitmap = BitmapFactory.decodeFile(strImgName);
                    if (mBitmap != null) {
                        Bitmap bitmapTmp =  combinHImageS2B(mBitmap);
                        imgView.setImageBitmap(bitmapTmp);  
                    } else {
                        imgView.setImageBitmap(mBitmap);
                    }
                    dismissProgress();
                    
                    // 调整滑动窗口的图片起始位置
                    redjustImgPos();
                    mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
                    break;
                }              
                case SHOW_PROGRESSBAR: {
                    showProgress();
                    break;
                }
                case DISMISS_PROGRESSBAR: {
                    dismissProgress();
                    break;
                }
                case SHOW_DOWNLOAD_PERCENT: {
                    // Percent text is shown only while a download is active.
                    if (bDownloading) {
                        txtProgress.setText((String)msg.obj);
                    }
                    break;
                }
                case SHOW_MSG: {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // Shows the string stored under the info key; both buttons only close the
                        // dialog.
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
                                .setTitle("Message:")
                                .setIcon(R.drawable.toast_warnning);
                        alertBuilder = alertBuilder.setMessage(bundle
                                .getString(INFO));
                        alertBuilder = alertBuilder.setPositiveButton("Never show",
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
                }
                default: {
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    
    /**
     * Raw AsyncTask; execute passes the four-element array from getObjectList as doInBackground's
     * parameters.
     */
    class QueryImgTask extends AsyncTask {
        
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
            
            Message m = new  Message();
            m.what = MyHandler.SHOW_DIALOG;
            m.obj = iPercent + "%";
            myHandler.sendMessageDelayed(m, 0);
        }

        @Override
        protected Object doInBackground(Object[] arrParams) {
            Boolean bSussess = true;
            File file = new File((String) arrParams[1]);
            // A file that appeared since viewImg checked is displayed at once through NOTIFY_DATA
            // with its path, skipping the download.
            if (file.exists()) {
                Message m = new  Message();
                m.obj = (String)arrParams[1]; 
                m.what = MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
            } else {
                // 下载大图，显示进度，下载结束后显示大图

                Log.i("ImgActivity", "In downloading...");
                String bookFolderTMP = DefUtils.strWallTemp;
        		// 获取下载线程数
        		int startThread = Integer.parseInt((String)arrParams[2]);
        		MultiDownloadNew multiDownload;
                Log.i(TAG, (String) arrParams[0]);
                Log.i(TAG, (String) arrParams[1]);
                Log.i(TAG, bookFolderTMP);
        		final String strAlbumImage = (String) arrParams[1];
               // Downloads from the URL to the local path, using the temp folder during transfer;
               // start() is called here on the task's worker thread.
               multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
               multiDownload.start();

                // The download is watched by a separate thread, so doInBackground returns right
                // away while the transfer keeps running.
                Thread tdDownload = new Thread(new Runnable() {
                    public void run() {
                        long currData = 0;
                        long lastdata = currData;
                        Date dateStart = new Date();
                        long lLastTime = dateStart.getTime();
                        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                       // Polls every 200 ms and posts the percent text until the download reaches
                       // 100 or bDownloading becomes false.
                       while (multiDownload.getPercntInt() < 100 && bDownloading) {
                              
                            try {    
                                Thread.sleep(200);
                                Date dateNow = new Date();
                                long lNow = dateNow.getTime();
                                currData = multiDownload.getFileDownloadTotal();
                                if (currData != lastdata) {
                                    lLastTime = lNow;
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
                       // A complete download sends the file path to be decoded and shown; a
                       // stopped one only hides the progress bar.
                       if (multiDownload.getPercntInt() == 100
                            && bDownloading) {
                            m.obj = strAlbumImage;
                            m.what = MyHandler.NOTIFY_DATA;
                        } else {
                            m.what = MyHandler.DISMISS_PROGRESSBAR;
                        }
                        myHandler.sendMessage(m);
                    }
                 });
                 tdDownload.start();
            }
            return bSussess;
        }
    }
}
