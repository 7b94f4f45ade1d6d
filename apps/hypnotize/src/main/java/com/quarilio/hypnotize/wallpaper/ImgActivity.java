/*
 * Shows the images of one album full screen, one at a time, and lets the user page through them,
 * set one as wallpaper or save it. initData builds the album list and path mapping from the
 * launching intent, then next() and prev() move iImgPos and call viewImg. viewImg either decodes
 * the local file at once or starts QueryImgTask, whose polling thread reports download progress
 * and completion through myHandler. MyHandler runs on the main thread and decodes the finished
 * file. mBitmap holds the current full image and is shared by the viewer, the handler and the
 * wallpaper and save worker threads; iImgPos is shared the same way.
 */
package com.quarilio.hypnotize.wallpaper;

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
import com.quarilio.hypnotize.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImgActivity extends BaseImgActivity{
	// The defined Tag for logging
	private static final String TAG = "ImgActivity";
	// The defined Static variables
	private static final int BUFFERSIZE = 1024;
	/**
	 * Message codes for myHandler and the request code that onActivityResult compares against;
	 * MyHandler switches only on its own constants, so these values are read through that
	 * numbering.
	 */
	private static final int DISMISS_PROGRESS	= 2;
	private static final int SHOW_PROGRESS		= 1;
	private static final int NOTIFY_CHANGED		= 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int REQUEST_SAVE		= 1;
	
	/**
	 * Pixel thresholds used by isLargeScreen and isNormalScreen.
	 */
	public static final int		NORMAL_SCREEN_WIDTH = 320; 
	public static final int		NORMAL_SCREEN_HEIGHT = 480;
	public static final int		LARGE_SCREEN_WIDTH = 480;
	public static final int		LARGE_SCREEN_HEIGHT = 800;
	// the storage path in SDcard
	private static String mPath;
	// whether the ad view is shown
	private static boolean mbAdView = true;
	// The variables related to view
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;	// refers to the loading progress
	private TextView txtProgress;		// refers to the progress percent
	private AdView mAdView;
	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	View.OnClickListener mOnClickListener;
	// The variables related to data
	private boolean bclickable = true;	// if by clicking it can be clickable
	/**
	 * Size of mDataAlbum, fixed in initData; next() uses it to detect the last image.
	 */
	private int iAlbumnum;				// the amount of album data
	/**
	 * Index into mDataAlbum of the shown image; viewImg reads this field directly.
	 */
	private int iImgPos;				// the position of viewing image
	/**
	 * Read by the download polling thread, which leaves its loop as soon as this is false;
	 * SHOW_DOWNLOAD_PERCENT updates are also ignored while it is false.
	 */
	private boolean bDownloading = true;// whether the downloading thread is running...
	/**
	 * Decoded full-size image of the current entry; it is recycled before each replacement and
	 * read by the wallpaper and save threads.
	 */
	private Bitmap mBitmap = null;
	private String strImgUrl;			// the origin URL of image
	private String strAlbumName;		// the name of album
	/**
	 * Holds the album name from the intent; onActivityResult appends it to the chosen directory.
	 */
	private String strFilename;			// the real name of image
	private String strFilePath;			// the storage folder path in SDcard
	private boolean bDownloadSuccess = true;			// whether the image download succeeded

	private String strPath;
	/**
	 * Album entries of the current folder, in display order; filled once in initData.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Index 0 is a root prefix and the last entry is the image URL; getRelativePath strips the
	 * first from the last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private int iDownloadSize;
	private int iFileSize;
	/**
	 * Folder part of the image URL below its root, appended to strLocalRoot to build local file
	 * paths.
	 */
	private String strRelativePath = "";
	/**
	 * True when the base URL lies under the download folder; getObjectList then leaves all
	 * download fields empty.
	 */
	private Boolean bLocal = false;		// Refer to whether the image is locally or not
	private String strLocalRoot = "";	// refer to the local root path
	
	/**
	 * Bookmark name from the intent, added to the bookmark file by setBookMark.
	 */
	private String strBookMark = "";	// refer to the bookmark name of this album
	private ProgressDialog progressDialog = null;	// refers to the progressbar when setting wallpaper
	
	/**
	 * Ever-increasing counter; modulo the list size it cycles through the five animations in
	 * order.
	 */
	private int iAnimPos = 0;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * that thread's looper.
	 */
	private MyHandler myHandler = new MyHandler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// fullScreen is called before setContentView. initView must run before initData, because
		// initData ends in next(), which uses imgView, mhsv and animations.
		super.onCreate(savedInstanceState);

		fullScreen();
		// set the layout content
		setContentView(R.layout.wp_image);
		
		initView();
		initData();
	}
	/**
	 * get the relative path for saving image
	 * @param mURLList - contains the URL content for root and its child
	 * @return - returns the relative path
	 */
	private String getRelativePath(List<String> mURLList) {
		// Removes the first entry's length from the start of the last one. For example, a first
		// entry of "/a/" and a last entry of "/a/b/c/" give "b/c/". With fewer than two entries
		// the result is "". The last entry must be at least as long as the first, or substring
		// throws.
		String strPath = "";
		if(mURLList.size() > 1){
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strPath = strLast.substring(strFirst.length());
		}
		return strPath;
	}
	/**
	 * dismiss the progress bar
	 * @notice - It will be called when whatever the downloading is ended or user gives up the downloading
	 */
	private void dismissProgress(){
		// Hides both the bar and the percent text together.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}
	/**
	 * show the progress bar
	 * @notice - It will be called when starting downloading
	 */
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * initialize the data from outer activity
	 */
	private void initData() {
		// get the title of album
		Intent intent = getIntent();
		// Reads "album_name" from the launching intent; it becomes strAlbumName and, further down,
		// strFilename.
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);
		// get the position of image
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested position because next() at the end of initData adds one
		// back. For example, image_pos 3 gives 2, and next() then shows index 3; the default 0
		// gives -1, so index 0 is shown.
		this.iImgPos = iImgPos-1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);
		// get the URL of image
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		// base_url must be present, because indexOf below dereferences it.
		strBookMark = intent.getStringExtra("bookmark");
		
		// get the relative path
		if(strImgUrl.indexOf(DefUtils.strWallDownload) > -1){
			// in downloaded home page
			bLocal = true;
			// Downloaded images are read back from the download folder, with that folder as the
			// prefix to strip.
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		}else{
			// Remote images map onto the local folder: the web root is stripped from the URL, and
			// the rest is placed under strWallLocal.
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		mDataURLList.add(strImgUrl);
		// With exactly two entries, this is the image URL minus the chosen root.
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
		// get the name of album
		strFilename = stralbumname;
		// define the wallpaper root URL
		String strWebImgRootURL = Protocals.strHomeRootURL;
		// Loads the entries of the folder at strImgUrl; their names are turned into URLs and file
		// names by getObjectList.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL,DefUtils.strWallLocal);
		// Fixed here for the rest of the activity; next() at the end of initData displays entry
		// iImgPos + 1.
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		// define the storage path in SDcard
		mPath = DefUtils.strWallLocal;
		// At initialization do the viewing of first image
		next();
	}
	/**
	 * Binds the views of wp_image, so it only works after setContentView.
	 */
	private void initView(){
		imgView = (ImageView)findViewById(R.id.image);
		if(imgView == null)Log.i(TAG, "imgView is null");
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		progressBar = (ProgressBar)findViewById(R.id.img_progressbar);
		txtProgress = (TextView)findViewById(R.id.txt_progress);
		txtProgress.setText("0%");
		
		// Clicking listener for prev button
		btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		// Clicking listener for next button
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				next();
			}
		});
		
		// create the ad view of google
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner is created in code and added to adlayout rather than declared in the layout.
		mAdView.loadAd(new AdRequest());
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		
		// Honours an earlier click in this process, through the static flag.
		if(mbAdView == false){
			mAdView.setVisibility(View.GONE);
		}
		// A click on the banner hides it here and, through mbAdView, in later instances as well.
		mAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		// preparing animation list
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));  
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));  
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom)); 
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Plays animation 0 on the first start and leaves iAnimPos at 1.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		//toast
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * readjust the visibility of prev button
	 */
	private void reajustbtn() {
		// Prev is hidden at index 0; Next stays visible because at the last image it opens the
		// leave dialog instead.
		if(iImgPos <= 0){
			btnPrev.setVisibility(View.GONE);
		}else{
			btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}
	/**
	 * do the viewing of next image
	 */
	private void next(){
		// At the last index, asks to leave instead of advancing. For example, with 5 entries and
		// iImgPos 4, the dialog opens. With an empty album, iImgPos -1 is also at least -1, so the
		// dialog opens right away.
		if(iImgPos >= iAlbumnum-1){
			// in the last image of album
			// go the other albums
			goMoreImg();
		}else{
			// turn to the next image
			iImgPos = iImgPos + 1;
			viewImg(iImgPos);
		}
	}
	/**
	 * do the viewing of certain image
	 */
	public void viewImg(int iPos){
		boolean bfileExist = false;
		// An index outside the list does nothing at all, not even the button or scroll update.
		if(iImgPos <mDataAlbum.size() && iImgPos >=0 ){
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			Boolean bConn= false;
			// do the downloading operation
			bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
			// mParams holds the URL, local path, thread count and entry name, in that order.
			Album album = (Album) (mDataAlbum.get(iImgPos));
			Object[] mParams = getObjectList(album);
			// url relative path,folder name,absolute image file path

			String strLocalFile = (String) mParams[1];
			// The local path is the same in local and remote mode, so a previously downloaded file
			// is shown without any network access.
			bfileExist = FileUtil.fileExist(strLocalFile);
			if(bfileExist){
				// if the local file exists
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if(mBitmap != null) {
					// The view gets a composed copy sized to the screen, while mBitmap keeps the
					// original for saving and wallpaper.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				}
				else {
					// If decoding fails, mBitmap is null, so the view is cleared.
					imgView.setImageBitmap(mBitmap);
				}
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			}else{
				// So first it will check the local file, if not then download
				if(bConn && !bLocal){
					mBitmap = null;
					bDownloading = true;
					QueryImgTask qit = new QueryImgTask();
					qit.execute(mParams);
				}else{
					// print out the wifi disconnected information
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}

			}
			// These run in both branches. In the download branch, mBitmap is null here, so
			// NOTIFY_DATA repeats the scroll and animation once the new file is decoded.
			reajustbtn();
			redjustImgPos();
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}
	
	
	/**
	 * scroll the image view to the offset fitting the screen
	 */
	private void redjustImgPos(){
		// On screens that are neither large nor normal, it scrolls to the inherited iScreenWidth.
		// Otherwise it scrolls by the centring offset that getOffsetX computes for a
		// 960-pixel-wide frame at the inherited iScreenHeight.
		if(isLargeScreen() != true && isNormalScreen() != true) {
		mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);			
		}
	}
	
	/**
	 * do the viewing of previous image
	 */
	private void prev(){
		// Decrements and displays; going below 0 is prevented in practice because Prev is hidden
		// at index 0.
		iImgPos = iImgPos - 1;
		viewImg(iImgPos);
	}
	/**
	 * 
	 * @return object list
	 */
	private Object[] getObjectList(Album album){
		// Builds the download parameters for an entry with every "sm_" removed from its name; for
		// example, "sm_x.jpg" becomes "x.jpg".
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if(bLocal){
			arrObjects[0] = "";	// it's cached, not need download
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;// local absolute path
			arrObjects[2] = ""; // it's cached, not need download
			arrObjects[3] = "";	// it's cached, not need download
		}else{
			// url relative path
			arrObjects[0] = strImgUrl + strBigName; 
			// local absolute path
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName; 
			// Passed as a string because doInBackground reads it back with Integer.parseInt.
			arrObjects[2] = String.valueOf(1); // the number of download threads
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);	
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}
	
	/**
	 * get the result of activity 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_SAVE with RESULT_OK supplies the "M_DIR" prefix; in every other case strDir
		// stays "", and the file name is used on its own.
		super.onActivityResult(requestCode, resultCode, data);
		String strDir = "";
		Log.i(TAG, "ImgActivity.requestcode="+requestCode + ", resultcode=" + resultCode);

		if (requestCode == REQUEST_SAVE ) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}
	
		try {
			// Writes mBitmap as JPEG at quality 100 to the directory plus the album name, then
			// broadcasts the file URI. Any exception, including a failed open, is swallowed.
			if(bDownloadSuccess && strFilename != null && strFilePath != null){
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
		} catch (Exception ignore){}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		// Adds the save item in code with id 1002, next to the inflated menu;
		// onOptionsItemSelected matches it by that literal.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
		        R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, whether or not it matched a case.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		
		case 1002:
			// save album
			saveWallpaperFun();
			break;
			
		case R.id.set_wallpaper:
			// set as wall paper
			setWallpaperFun();
			break;

		default:
			break;
		}
		return true;
	}
	
	// Set BookMark 
	public void setBookMark() {
		// The bookmark store is bookmark.xml in the download folder; the name from the intent is
		// added to it.
		String strBookMarkFile = DefUtils.strWallDownload + "bookmark.xml";
		String strBookMarkName = "bookmark";
		
		BookMarkUtil bUtil = new BookMarkUtil(strBookMarkFile, strBookMarkName);
		bUtil.add(strBookMark);

	}

	// SetWallpaper Function
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		// Shows an indeterminate dialog, composes the screen-sized bitmap from mBitmap and sets it
		// on a worker thread. An IOException is printed, and the dialog is dismissed afterwards.
		progressDialog = ProgressDialog.show(
				ImgActivity.this, 
				getResources().getString(R.string.title_setWallpaper), 
				getResources().getString(R.string.msg_setWallpaper_body),
				true);
		new Thread(new Runnable() {
			@Override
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

	// SaveWallpaper Function 
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		// Saves a PNG copy of mBitmap under strWallPath/version/<app version>/, using the entry's
		// file name, on a worker thread behind an indeterminate dialog.
		progressDialog = ProgressDialog.show(
				ImgActivity.this, 
				getResources().getString(R.string.title_saveWallpaper), 
				getResources().getString(R.string.msg_setWallpaper_body),
				true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Save Wallpaper
		        String strVersion = DefUtils.getAppVersion(getApplicationContext());
		        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		        String strImgFile;
		        // Pulls the shared index into range before reading the list, and the field itself
		        // changes. For example, -1 becomes 0 and size becomes size minus 1.
		        if(iImgPos < 0) iImgPos += 1;
		        if(iImgPos >= mDataAlbum.size()) iImgPos -=1;
				Album album = (Album) (mDataAlbum.get(iImgPos));
				Object[] mParams = getObjectList(album);
				strImgFile = (String) mParams[1];
				// Keeps only the part after the last separator of the local path; for example,
				// ".../b/x.jpg" becomes the version folder plus "x.jpg".
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}
	
	// Scale the bitmap to fit the screen; the scaled bitmap is only logged
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();   
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// Computes the fitted size with getResizeScale; a new bitmap is created only when that
		// size differs from the source.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap;
		else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}
	
	// Get the size that fits the image into the phone screen
	// iSize[0] = width;
	// iSize[1] = height;
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		
		double dRatioW, dRatioH;
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if(iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize;
		
		dRatioW = (double)iWImg / (double)iWPhone;
		dRatioH = (double)iHImg / (double)iHPhone;
		if(dRatioH > dRatioW) {
			iSize[0] = (int)((double)iWImg * ((double)iHPhone / (double)iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int)((double)iHImg * ((double)iWPhone / (double)iWImg));
		}
		
		return iSize;
	}
	
	// Pass the wallpaper stream to the default implementation
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Hands the stream to the platform implementation unchanged.
		super.setWallpaper(data);
	}
	
	// Ask whether to leave after the last image of the album
	public void goMoreImg() {
		// OK returns RESULT_OK with an empty intent and closes the viewer; Cancel only closes the
		// dialog, leaving the last image shown.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.tips_lastimg))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				ImgActivity.this.finish();
			}
		}).setNegativeButton(getResources().getString(R.string.btn_cancel), 
					new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}
	// Load the image from local storage or download it in background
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
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0); 
		}
		@Override
		protected Object doInBackground(Object[] arrParams) {
			// do the downloading thread
            final Object[] params = arrParams;
            boolean bResult = true;
			// If the file already exists, what = 1 is MyHandler.NOTIFY_DATA, so the main thread
			// decodes the path; the following code 3 is handled as DISMISS_PROGRESSBAR.
			File file = new File((String) params[1]);
			//If the file exists, get it from local.
			if (file.exists()) {
                Message m = new Message();
                m.obj = (String) params[1];
                m.what = MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(m);
                myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
                bResult = true;
				return bResult;
			}
			
			Log.i(TAG, "In downloading...");
			// else in local, if not we should fetch from Internet and download it again
			final MultiDownloadNew multiDownload;
        	String bookFolderTMP = DefUtils.strWallTemp;
        	
        	// The thread count is the string that getObjectList placed at index 2.
        	int startThread = Integer.parseInt((String) params[2]);
        	
        	Log.i(TAG, (String) params[0]);
        	Log.i(TAG, (String) params[1]);
        	Log.i(TAG, (String) bookFolderTMP);
        	
        	final String strAlbumImage = (String) params[1];
    		// The downloader receives the URL, the final file path and the temp folder, and is
    		// started before the polling thread reads its progress.
    		multiDownload = new MultiDownloadNew(startThread, (String) params[0],
    				(String) params[1], bookFolderTMP);
    		multiDownload.start();
    		//getting percent for show
    		Thread tdDownload = new Thread(new Runnable() {
    			public void run() {
    				long lastdata = 0;
    				
    				long currData = 0;
    				myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
    				while (multiDownload.getPercntInt() < 100) {
    					if(bDownloading == false) {
    						break;
    					}
    					try{
    						Thread.sleep(200);
    						currData = multiDownload.getFileDownloadTotal();
    						if(currData != lastdata) {
            					lastdata = currData;
    						}
    						Message m = new Message();
    						m.obj = multiDownload.getPercntInt() + "%";
    						m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
    						myHandler.sendMessage(m); 
    					}catch(InterruptedException ie){
    						// An interrupt posts code -1, which no handler case matches, and the
    						// loop keeps polling.
    						Message m = new Message();
    						m.what = -1;
    						myHandler.sendMessage(m);
    						
    					}
    				}
    				Message m = new Message();
    				// The downloading is in the Final state
    				// It will be two cases, i.e. success and failure
    				if(multiDownload.getPercntInt() == 100 && bDownloading == true) {
        				m.obj = strAlbumImage;
        				m.what = MyHandler.NOTIFY_DATA;
    				} else {
        				m.what = MyHandler.DISMISS_PROGRESSBAR;
    				}
    				myHandler.sendMessage(m);
    			}
    		});
    		tdDownload.start();
    		return bResult;
		}
	}
	// The handler to deliver all kinds of message to UI
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is ignored once bDownloading is false, so late messages do not
				// overwrite the view.
				if(bDownloading == true)
				  txtProgress.setText((String)msg.obj);
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			// Mirrors the local-file branch of viewImg: it recycles, decodes, composes and shows
			// the image, then hides progress, scrolls to the new image's offset and plays the next
			// animation.
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if(mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				}
				else {
					imgView.setImageBitmap(mBitmap);
				}
				dismissProgress();
				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_MSG:
				// Shows the bundle's "info" string in a dialog; both buttons only close it.
				Bundle data = msg.getData();
				if(data!=null){
					AlertDialog.Builder bulider = new AlertDialog.Builder(ImgActivity.this)
                    .setTitle("Message:") 
                    .setIcon(R.drawable.toast_warnning);//tips
					String strInfo = data.getString("info");
					
					bulider = bulider.setMessage(strInfo);
					bulider.setPositiveButton("Never show",   
                    new DialogInterface.OnClickListener() {   
                        public void onClick(DialogInterface dialog, int which) {   
                        }   
                    });
					bulider.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {   
                        public void onClick(DialogInterface dialog, int which) {   
                        }   
                    })
                    .show();
				}
				break;
			}
			// Passed on to the base Handler after the switch, for every code.
			super.handleMessage(msg);
		}
	}
	
	/**
	 * For images under 800 pixels tall, builds a canvas twice the screen width with the image
	 * centred and wrapped around on both sides. For example, on a 320x480 screen the canvas is 640
	 * wide and fLeft is 160. The source's right 160 pixels fill 0 to 160, the whole image fills
	 * 160 to 480, and its left 160 pixels fill 480 to 640. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if(iImgHeight < 800) {
			int ivWidth = 2 * iScreenWidth;
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
	        Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);          	       
			Canvas canvas = new Canvas(bm);	        
			canvas.drawColor(Color.WHITE);			
			if(isLargeScreen() == true) {
				float fLeft = ((float)ivWidth - fXWidth) / 2.0f;
				
				// On large screens the source is first stretched to exactly the screen size, so
				// the strips are cut from the scaled copy.
				Bitmap bmpScale = ScaleBitmap(bmBackground, (int)fXWidth, (int)fYHeight);
				Log.i(TAG, "bmScale1");
				
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, ((float)iScreenHeight - fYHeight) / 2.0f, Math.round(fLeft), (((float)iScreenHeight - fYHeight) / 2.0f + fYHeight));
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;				
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);			
				
				rtSrc.right = Math.round(fLeft);
				rtDst.left = (float)ivWidth - fLeft;
				rtDst.right = (float)ivWidth;				
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);				
			} else {
			// Below normal size the centre image is drawn at 240x320, vertically centred by
			// (screen height - 320) / 2.
			if(isNormalScreen() != true) {
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}
			Log.i(TAG, "fXWidth = " + fXWidth);
			Log.i(TAG, "fYHeight = " + fYHeight);
			float fLeft = ((float)ivWidth - fXWidth) / 2.0f;	
			Rect rtSrc = new Rect(bmBackground.getWidth()- Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());			
			RectF rtDst = new RectF(0, ((float)iScreenHeight - fYHeight) / 2.0f, Math.round(fLeft), (((float)iScreenHeight - fYHeight) / 2.0f + fYHeight));
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			rtSrc.left = 0;
	        rtDst.left = fLeft;
	        rtDst.right = fLeft + fXWidth;	        	        
	        canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
	        rtSrc.right = Math.round(fLeft);
	        rtDst.left = (float)ivWidth - fLeft;
	        rtDst.right = (float)ivWidth;
	        canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			} 	
	        canvas.save(Canvas.ALL_SAVE_FLAG);
	        canvas.restore();
		
	        return bm;
		} else {
			return bmBackground;
		}		
	}
	
	/**
	 * Stretches the whole source to exactly the requested size without keeping its aspect ratio,
	 * into an RGB_565 bitmap that has no alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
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
	 * Accepts either orientation of 480x800 or larger: a 480x800 screen and an 800x480 screen both
	 * pass, while 320x480 fails because 320 < 480 and 480 < 800.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics  = new DisplayMetrics();
		display.getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
		if(((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) &&
				(iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH))) {
			return true;
		} else
			return false;
	}
	
	/**
	 * 320x480 and larger pass, while 240x320 fails. Large screens pass too, so callers test
	 * isLargeScreen first.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics  = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		if(((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && 
			(iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH))) {
			return true;
		} else 
			return false;
	}
	
	/**
	 * Creates any missing parent folders before writing the bitmap as PNG at quality 100.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		if(!file.getParentFile().exists()) {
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
	 * Returns half of the amount by which the image, scaled to cover the frame, exceeds the frame
	 * width; otherwise it returns a quarter of that width. For example, an 800x600 image in a
	 * 960x800 frame has ratio 0.75 < 0.833, so it scales to 1066 wide, giving (1066 - 960) / 2 =
	 * 53. A null bitmap throws inside the try block and yields the default 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX = iStardWidth / 4;
		Bitmap inimg = bInimg;
		try {
			int iImgWidth = inimg.getWidth();
			int iImgHeight = inimg.getHeight();
			int iScaleW = iStardWidth;
			int iScaleH = iStardHeight;

			// Get statistic scaling ratio
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;				
				Log.i(TAG, "getOffsetX=" + iOffsetX);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iOffsetX;
	}
	
	/**
	 * Large screens get the input back unchanged, as the same object. Otherwise the image is
	 * scaled to the screen height, or to 320 on small screens, keeping its aspect ratio, and drawn
	 * onto a white canvas that is exactly the scaled width by the screen height. For example, a
	 * 640x480 image on a 320x480 screen gives a 640x480 canvas.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if(isLargeScreen() != true) {
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		if(isNormalScreen() != true) {
			fXWidth = 240.0f;
			fYHeight = 320.0f;
		}		
		int iBMWidth = (int)fXWidth * 2;
		int iBMHeight = iScreenHeight;
		int iScaleH = (int)fYHeight;
		// keep the aspect ratio of the image at the scaled height
		int iScaleW = iScaleH * iImgWidth / iImgHeight;
		iBMWidth = iScaleW;
		Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
        Bitmap bm = Bitmap.createBitmap(iBMWidth, iBMHeight,Bitmap.Config.RGB_565);          	       
		Canvas canvas = new Canvas(bm);	        
		canvas.drawColor(Color.WHITE);		
		int iOffsetX = 0;
		int iOffsetY = 0;		
		// Because the canvas width equals the scaled width, the horizontal offset stays 0. The
		// vertical offset only grows when the scaled height exceeds the screen height, so a
		// shorter scaled image sits at the top over white.
		if((iScaleW - iBMWidth) > 0)
			iOffsetX = (iScaleW - iBMWidth) / 2;
		if((iScaleH - iScreenHeight) > 0)
			iOffsetY = (iScreenHeight - iScaleH) / 2;
		canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bm;
		} else {
			return bmBackground;
		}
		
	}
}
