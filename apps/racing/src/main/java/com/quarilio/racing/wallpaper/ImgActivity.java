/*
 * Shows one wallpaper image at a time from an album list built by Protocals.getCategories, either
 * from a local cache or from the network. Image changes go through viewImg: a cached file is
 * decoded at once, while a missing one is fetched by MultiDownloadNew from QueryImgTask. A polling
 * thread reports progress and completion as messages to MyHandler, which decodes the file, widens
 * it with combinHImageS2B and scrolls the horizontal view. The index iImgPos and the decoded
 * bitmap mBitmap are shared by navigation, the handler, and the save and set-wallpaper menu
 * actions, which run on their own threads.
 */
package com.quarilio.racing.wallpaper;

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
import com.quarilio.racing.R;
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
 * fullScreen, iScreenWidth and iScreenHeight are not declared here, so they come from
 * BaseImgActivity.
 */
public class ImgActivity extends BaseImgActivity{
	// Constants
	public static final int LARGE_SCREEN_WIDTH = 480;
	/**
	 * Reference sizes for isLargeScreen and isNormalScreen; each pair is tested in both
	 * orientations, so a 480x800 or 800x480 display both count as large.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	/**
	 * These codes are sent to myHandler but do not share MyHandler's numbering; for example 3 here
	 * is DISMISS_PROGRESSBAR there.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int NOTIFY_CHANGED = 0;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final String TAG = "ImgActivity";
	private static final int REQUEST_SAVE = 1;
	private static final int BUFFERSIZE = 1024;	
	/**
	 * Static, so it is shared by every instance in the process; initData always sets it to
	 * DefUtils.strWallLocal.
	 */
	private static String mPath;
	/**
	 * Static so that once the ad is clicked away it stays hidden for later ImgActivity instances
	 * in the same process.
	 */
	private static boolean mbAdView = true;

	// Widgets
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private HorizontalScrollView mhsv;

	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	private boolean bDownloading = true;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private AdView mAdView;
	View.OnClickListener mOnClickListener;

	// variables
	private int iImgPos; // Position of the image
	private String strAlbumName;

	private int iAlbumnum; // total number of all images
	private int iFileSize;
	private int iDownloadSize;
	/**
	 * Filled once by initData; its size is iAlbumnum and it is indexed by iImgPos.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds only [root, base url] so that getRelativePath can strip the root from the url.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strImgUrl;
	private String strFilename;
	private String strFilePath;
	private String strPath;
	// Relative Path
	private String strRelativePath = "";
	/**
	 * True when base_url points into DefUtils.strWallDownload; getObjectList then builds no remote
	 * url.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	// Animations
	private ArrayList<Animation> animations;

	// Animation
	private int iAnimPos = 0;

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread even when background threads send them.
	 */
	private MyHandler myHandler = new MyHandler();

	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		// initView must run before initData, because initData ends with next(), which uses the
		// views, the progress widgets and the animation list.
		initView();
		initData();
	}

	/**
	 * Returns the part of the last entry after the length of the first, e.g. ["abc/", "abc/x/y/"]
	 * gives "x/y/". Only the first entry's length is used, so the last entry must begin with the
	 * first; with zero or one entry the result is "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() <= 1) {
			relativePath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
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
	 * Reads the launch extras. base_url is required, because indexOf is called on it directly.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + strAlbumName);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments it before showing; image_pos 3 becomes 2 and
		// then 3 is shown, and the default 0 becomes -1 and then 0.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// A url inside the download folder marks local mode: files are read from that folder and
		// the relative path is measured from it. Otherwise the relative path is measured from the
		// web root and files are cached under strWallLocal.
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
		// Set full name
		strFilename = stralbumname;
		String strWebImgRootURL = Protocals.strHomeRootURL;
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		this.iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);
		mPath = DefUtils.strWallLocal;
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
		// Add Event to buttons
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
		// Create the adView
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Initiate a generic request to load it with an ad
		mAdView.loadAd(new AdRequest());
		// The banner is added at runtime to the layout's ad container. Clicking it hides it for
		// the rest of the process through the static mbAdView.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		if (!ImgActivity.mbAdView) {
			mAdView.setVisibility(View.GONE);
		}
		mAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImgActivity.mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// iAnimPos advances each time an image changes, so the five animations play in rotation
		// (modulo the list size).
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 8 and 0 are View.GONE and View.VISIBLE. Only Prev is hidden at the first image; Next stays
	 * visible because next() handles the end of the list with a dialog.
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
	 * At the last index (iAlbumnum - 1) it asks through goMoreImg whether to leave instead of
	 * advancing. With an empty album list this is already true at -1.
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
	 * Works from the field iImgPos, which every caller has just updated, and returns without any
	 * effect when it is out of range.
	 */
	public void viewImg(int iPos) {
		if (iImgPos >= mDataAlbum.size()||iImgPos<0) {
			return;
		}
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		// Index 1 is the cache path from getObjectList. If that file exists it is shown at once;
		// otherwise the download starts only when a network is available.
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {
			// The previous bitmap is recycled before decoding the next one to release its pixel
			// memory; the ImageView may still hold the widened copy, not this one.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if (mBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(mBitmap);
			}
			// Value 3 is DISMISS_PROGRESSBAR in MyHandler, so this hides the progress bar that was
			// shown at the start of the method.
			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else {
			if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);

				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		reajustbtn();
		redjustImgPos();
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));	
	}

	/**
	 * Scrolls the horizontal view to a starting x offset. Large and normal screens use getOffsetX
	 * with a reference width of 960, while smaller screens scroll by the screen width. A null
	 * mBitmap makes getOffsetX fall back to 240.
	 */
	private void redjustImgPos() {
		if (isLargeScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(this.getOffsetX(mBitmap, iWidth, iScreenHeight),0);
		}else if (isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(this.getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}else{
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No lower bound check here; viewImg ignores a negative index, and Prev is hidden at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the task arguments: [0] remote url, [1] cache path, [2] download thread count as
	 * text, [3] thumbnail name. The full-size name is the album name with every "sm_" removed,
	 * e.g. "sm_car.jpg" becomes "car.jpg". In local mode only [1] is filled.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		// Remove "sm_"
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

		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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

		/**
		 * Returns true at once in both branches. The result is delivered through messages, not
		 * through the AsyncTask result.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {

			File file = new File((String) arrParams[1]);
			// The file may have appeared since viewImg checked, so it is posted straight to
			// NOTIFY_DATA.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
               return true;
			} else {
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				int startThread = Integer.parseInt((String) arrParams[2]);

				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];

				// Downloads into the temp folder with the thread count from arrParams[2] (1 from
				// getObjectList); completion is judged only by getPercntInt reaching 100.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1],
						bookFolderTMP);
				multiDownload.start();

				// Polls every 200 ms and posts the percentage as text. The loop ends when the
				// download reaches 100 or bDownloading is cleared.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long lastData = 0;
						long newData = (new Date()).getTime();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Poll the download progress until done or cancelled
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								newData = (new Date()).getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastData) {
									lastData = currData;
								}
								Message m = new Message();
								String percent = multiDownload.getPercntInt() + "%";
								m.obj = percent;
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// What -1 has no case in MyHandler, so an interrupt only ends this
								// sleep and the loop goes on.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						Message m = new Message();
						// The image is shown only when the download finished while bDownloading is
						// still set; otherwise the progress bar is just hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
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
			return true;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		// Only a REQUEST_SAVE result with RESULT_OK supplies a folder; for any other result strDir
		// stays "" and the file name alone is used as the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			// Writes mBitmap as JPEG at quality 100 when all three conditions hold; any exception
			// is swallowed and the result is ignored.
			if (bDownloadSuccess && strFilename != null && strFilePath != null){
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
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called and the event still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// Item id 1002 is added in code beside the inflated menu and is matched by its literal
		// value in onOptionsItemSelected.
		menu.add(Menu.NONE, 1002, Menu.NONE, R.string.menu_set_save).setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Returns true for every item, including ones not handled here.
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
		// Appends the bookmark extra to bookmark.xml in the download folder through BookMarkUtil.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark" + ".xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows an indeterminate dialog, then on a worker thread widens mBitmap the same way as for
	 * display and passes it to setWallpaper; an IOException is only printed.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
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

	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;
				// Nudges the shared index into range before indexing: below 0 is raised by one,
				// and a value equal to the size or above is lowered by one.
				if (iImgPos < 0)
					iImgPos++;
				if (iImgPos >= mDataAlbum.size())
					iImgPos--;
				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1]; 
				// Keeps only the file name of the cache path and places it under
				// strWallPath/version/<app version>/, so each app version has its own save folder.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				// Save Bitmap
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Computes a size that fits the bitmap inside the display with getResizeScale and scales only
	 * when that size differs from the original.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		// Get Image Bmp
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		// Get Screen Info
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// Get Resize Scale of Image
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		// Resize the Bmp
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and only when it is
	 * larger in either dimension, so images are never scaled up. Example: 1920x1080 on 480x800
	 * gives ratios 4 and 1.35; width is the tighter one, so the result is 480 x (1080*480/1920) =
	 * 480x270.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if ((iWImg > iWPhone || iHImg > iHPhone)
				&& (iWImg > iWPhone || iHImg > iHPhone)) {
			// Calcluate the Ratio of Image and Screen
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				// Height is the tighter side: height becomes the phone height and width is scaled
				// by the same factor, then truncated.
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK with an empty intent and finishes; Cancel only closes the dialog and
	 * leaves the current image.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.tips_lastimg))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK,intent);
				finish();
			}
		}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.show();
	}
	/**
	 * True when (w >= 480 or h >= 800) and (w >= 800 or h >= 480). For example 480x800 and 800x480
	 * pass, 320x480 fails the first test, and 600x400 fails the second.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}
	/**
	 * Same test as isLargeScreen with 320 and 480, so 320x480 passes and 240x320 does not.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the parent folders when they are missing and writes PNG; PNG is lossless, so the
	 * quality value 100 has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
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
	 * For images under 800 px tall, builds a canvas twice the screen width and draws the image in
	 * three bands: the left quarter from the image's right end, the full image in the middle, and
	 * the right quarter from its left end. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Get Window Size
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			// Image is shorter than 800 pixels
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// Auto resize
			if (isLargeScreen()) {
				// Example on 480x800: ivWidth is 960 and fLeft 240. The screen-sized copy's x
				// 240..480 fills 0..240, 0..480 fills 240..720, and 0..240 fills 720..960.
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Calculate the Left Margin
				float fLeft = ((float) ivWidth - fXWidth) / 2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles can use screen coordinates.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				// Source Rect
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				// Destination Rect
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				// Draw Left
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				// Draw Middle
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// Draw Right
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Below normal size a 240x320 reference area is used instead of the real screen.
				if (!this.isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				// Calculate the Left Margin
				float fLeft = ((float) ivWidth - fXWidth) / 2;
				// Source Rect
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				// Destination Rect
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				// Draw Left
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// Draw Middle
				rtSrc.left = 0;
				// Middle band: the whole source width, because rtSrc.left is reset to 0 while its
				// right edge stays at the image width.
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// Draw Right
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
	 * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect ratio.
	 * RGB_565 has no alpha channel, so transparent pixels are not kept.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	// Get View's position x coordinate
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Returns half of the amount by which the aspect-fitted image is wider than the reference
		// box. Example: 1920x1080 in 960x800 gives 0.5625 < 0.833, so height is 800 and width
		// 1920*800/1080 = 1422, and the offset is (1422-960)/2 = 231. Otherwise, or when an
		// exception is caught (such as a null bitmap), it returns a quarter of the width.
		int i = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int halfWidth = iStardWidth / 2;
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS = (float)iStardHeight / (float)iStardWidth;
			
			int iScaleW,iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = (iImgWidth * iStardHeight / iImgHeight);
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth / iImgWidth);
			}
			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		i = iStardWidth / 4;
		return i;
	}
	
	/**
	 * Large screens get the input back unchanged. On smaller ones the image is scaled so its
	 * height equals the screen height (320 on small screens), with a proportional width, and drawn
	 * onto a white canvas of that width and the screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if(!isLargeScreen()){		// Scale the image up so that its height fills the screen
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!this.isNormalScreen()) {				// Small screens use a 240*320 reference size
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int)fXWidth*2;				// 背景图的宽
			float imgRatio = (float)iImgHeight/(float)iImgWidth;			// 图片的合适比例
			float scaleRatio = fYHeight/ivWidth;
			int iScaleH = (int)fYHeight;
			// The cast binds to fYHeight alone, so width is computed in integer math. Example on
			// 320x480 with a 1920x1080 image: 480*1920/1080 = 853, giving an 853x480 canvas.
			int iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			ivWidth = iScaleW;
			Bitmap bmScale=ScaleBitmap(bmBackground,iScaleW,iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// ivWidth was just set to iScaleW, so iOffsetX is always 0. iOffsetY is non-zero only
			// when the scaled height exceeds the screen height, which centers it vertically.
			int iOffsetX = (iScaleW-ivWidth>0) ? ((iScaleW-ivWidth)/2) : 0;
			int iOffsetY = (iScaleH-iScreenHeight>0) ? ((iScreenHeight - iScaleH) / 2) : 0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	// Handler of main
	class MyHandler extends Handler {
		/**
		 * Codes handled by handleMessage on the UI thread; background code must post these instead
		 * of touching views.
		 */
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
		
		/**
		 * Cases are matched by value only, so any sender whose number collides with one of these
		 * (such as the outer SHOW_DOWNLOADPERCENT) triggers that case.
		 */
		@Override
		public void handleMessage(Message message) {
			
			switch (message.what) {
				default:
					break;
				case SHOW_PROGRESSBAR:
					showProgress();
					break;
				case DISMISS_PROGRESSBAR:
					dismissProgress();
					break;
				case SHOW_DOWNLOAD_PERCENT:
					// Progress text changes only while bDownloading is set.
					if (bDownloading) {
						txtProgress.setText((String) message.obj);
					}
					break;
				case NOTIFY_DATA: {
					// On large screens combinHImageS2B returns mBitmap itself; on others the view
					// shows a new widened bitmap while mBitmap keeps the decoded original, which
					// saving and set-wallpaper later use. A failed decode leaves mBitmap null and
					// clears the view.
					String strImgName = (String) message.obj;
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
					if (mBitmap != null) {
						Bitmap bitmapTmp = combinHImageS2B(mBitmap);
						imgView.setImageBitmap(bitmapTmp);
					} else {
						imgView.setImageBitmap(mBitmap);
					}
					dismissProgress();
					redjustImgPos();
					mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
				}
					break;
				// Shows the INFO string from the message bundle in an alert; both buttons only
				// close it.
				case SHOW_MSG: {
					Bundle bundle = message.getData();
					if (bundle != null) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
						
						alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
						
						alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						
						alertBuilder
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							})
							.show();
					}
					break;
				}
			}
			super.handleMessage(message);
		}
	}

}
