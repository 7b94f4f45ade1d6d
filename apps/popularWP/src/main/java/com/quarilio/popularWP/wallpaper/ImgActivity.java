/*
 * Shows one album image at a time inside a horizontal scroller and steps through the album with
 * prev and next buttons. onCreate builds the views, then initData reads the intent extras, loads
 * the album list from Protocals and calls next() to show the first image. viewImg decodes the
 * image from its local path when that file exists; otherwise it starts QueryImgTask, whose polling
 * thread posts progress and completion messages to MyHandler, which decodes the finished file on
 * the UI thread. Each decoded image is widened by combinHImageS2B before display, and mBitmap
 * keeps the unwidened image for the wallpaper and save actions.
 */
package com.quarilio.popularWP.wallpaper;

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
import com.quarilio.popularWP.R;
import com.quarilio.popularWP.SplashActivity;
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
	private final static String TAG = "ImgActivity";
	private final static int SHOW_PROGRESS = 1;
	private final static int DISMISS_PROGRESS = 2;
	private final static int NOTIFY_CHANGED = 0;
	private final static int SHOW_DOWNLOADPERCENT = 3;
	private static final int BUFFERSIZE = 1024;

	/**
	 * Index into mDataAlbum of the image being shown; initData stores one less than the requested
	 * position because next() increments before viewing.
	 */
	private int iImgPos;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private String strImgUrl;

	private boolean bclickable = true;
	/**
	 * Read by the polling thread and the handler: when false, the poll loop exits and percent text
	 * is no longer written.
	 */
	private boolean bDownloading = true;
	/**
	 * Full decoded image shared by display, set-wallpaper and save; it is recycled before a new
	 * one is decoded into it.
	 */
	private Bitmap mBitmap = null;
	private String strFilename;
	private String strFilePath;
	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * True when the base url contains DefUtils.strWallDownload; getObjectList then leaves the
	 * remote url, thread count and name slots empty.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strAlbumName;
	private String strBookMark = "";
	private int iAlbumnum;
	private ProgressBar progressBar;
	private int iFileSize;
	private int iDownloadSize;
	private TextView txtProgress;
	/**
	 * Grows by one on every animation start; taken modulo the list size, it cycles through the
	 * five loaded animations in order.
	 */
	private int iAnimPos = 0;
	private static final int REQUEST_SAVE = 1;

	private static boolean mbAdView = true;
	private static String mPath;
	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	private AdView adView;
	View.OnClickListener mOnClickListener;

	/**
	 * Screen size thresholds checked in both orientations by isNormalScreen and isLargeScreen.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private android.app.ProgressDialog progressDialog = null;
	/**
	 * Created during field initialisation, so its messages are handled on the thread that builds
	 * the activity, which lets the worker threads update views through it.
	 */
	private MyHandler myHandler = new MyHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		
		// initView must run first because initData ends in next(), and viewImg uses the image
		// view, progress views, scroller and animation list.
		initView();
		initData();
	}

	/**
	 * Returns the tail of the last entry that follows the first entry's length; only that length
	 * is used, not its content. With entries "root/" and "root/x/y/" the result is "x/y/". With
	 * fewer than two entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() > 1) {
			String strHomePath = mURLList.get(0);
			String strLastPath = mURLList.get(mURLList.size() - 1);
			relativePath = strLastPath.substring(strHomePath.length());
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

	private void initData() {
		Intent intent = getIntent();
		this.strAlbumName = intent.getStringExtra("album_name");
		Log.i(TAG, "initData: album_name=" + this.strAlbumName);
		int pos = intent.getIntExtra("image_pos", 0);
		// With image_pos 3 this stores 2, and the next() at the end of initData moves to 3; a
		// missing extra gives -1, so the first image, index 0, is shown.
		this.iImgPos = pos - 1;
		Log.i(TAG, "initData: image_pos=" + pos);
		this.strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + this.strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");
		// A base url under the download folder marks local mode; otherwise images live under
		// DefUtils.strWallLocal and the relative path is measured from the home root url.
		if (this.strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		mDataURLList.add(this.strImgUrl);
		// The list holds exactly two entries here, root then image url, so the relative path is
		// the part of the url after the root.
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
		this.strFilename = strAlbumName;
		String strWebImgRootURL = Protocals.strHomeRootURL;
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
		// This count bounds next(); for an empty album the first next() finds -1 >= -1 and opens
		// the last-image dialog straight away.
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);
		mPath = DefUtils.strWallLocal;
		next();
	}

	private void initView() {

		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			Log.i(TAG, "imgView is null");

		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);

		this.progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		this.txtProgress = (TextView) findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				next();

			}
		});
		// The banner is added only when SplashActivity.mAdsList has a third entry, and that entry
		// is used as the ad id.
		if (SplashActivity.mAdsList.size() > 2) {
			String adID = SplashActivity.mAdsList.get(2);
			adView = new AdView(this, AdSize.BANNER, adID);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(ImgActivity.this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(ImgActivity.this,
				R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(ImgActivity.this,
				R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(ImgActivity.this,
				R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(ImgActivity.this,
				R.anim.scale));

		// Starts animation 0 and leaves iAnimPos at 1, so the first image shown plays the second
		// animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast =
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides prev at index 0 so the user cannot step below the first image; next stays visible
	 * because at the end it opens a dialog instead of advancing.
	 */
	private void reajustbtn() {

		if (iImgPos <= 0) {
			this.btnPrev.setVisibility(View.GONE);
		} else {
			this.btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * At the last index it asks whether to leave instead of advancing: with 5 images and iImgPos
	 * 4, 4 >= 4 opens goMoreImg.
	 */
	private void next() {
		if (this.iImgPos >= this.iAlbumnum - 1) {
			goMoreImg();
		} else {
			this.iImgPos++;
			viewImg(this.iImgPos);
		}
	}

	/**
	 * Works from the field iImgPos; the iPos argument is not read. Out-of-range positions return
	 * before the progress bar is shown.
	 */
	public void viewImg(int iPos) {
		if (iImgPos >= mDataAlbum.size() || iImgPos < 0)
			return;
		// Sent through the handler, so the progress bar becomes visible only after this method
		// returns to the message loop.
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		Protocals.Album album = mDataAlbum.get(iImgPos);
		// Slots are: 0 remote url, 1 local path, 2 thread count as text, 3 album entry name.
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {
			// The previous image is recycled before decoding the next one so two full-size bitmaps
			// are not held at once.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if (mBitmap != null) {
				// Only the widened copy goes to the view; mBitmap keeps the original size for
				// set-wallpaper and save.
				Bitmap bitmap = combinHImageS2B(mBitmap);
				imgView.setImageBitmap(bitmap);
			} else
				imgView.setImageBitmap(mBitmap);
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {
			if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				// A new task per call, since an AsyncTask instance can be executed only once.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// These run on every path, including while a download is still pending, when mBitmap
		// is null and the scroll offset comes from the fallback of getOffsetX.
		reajustbtn();
		redjustImgPos();
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * Normal and large screens scroll to the offset that centres the image in a 960-wide frame of
	 * the screen height; smaller screens scroll by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No bound check here: viewImg returns without drawing when the index drops below 0.
	 */
	private void prev() {
		this.iImgPos--;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// Every "sm_" in the entry name is removed: "sm_cat.jpg" becomes "cat.jpg", stored at
		// strLocalRoot + strRelativePath + "cat.jpg".
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// Thread count for MultiDownloadNew, kept as text because QueryImgTask parses it back
			// with Integer.parseInt.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String path = "";
		// The target folder comes from the M_DIR extra only for REQUEST_SAVE with RESULT_OK; in
		// every other case path stays empty and the file name alone is used.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			path = data.getStringExtra("M_DIR");
		}
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				path = path + strFilename;
				File saveFile = new File(path);
				FileOutputStream fos = new FileOutputStream(saveFile);
				if (mBitmap != null) {
					// Writes the unwidened mBitmap at JPEG quality 100.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					Intent media = new Intent("");
					media.setData(Uri.fromFile(saveFile));
					sendBroadcast(media);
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
		// The activity is finished, and the key still goes to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private static final int SHOW_DOWNLOAD_MENU = 1002;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);

		// The save entry is added in code with id SHOW_DOWNLOAD_MENU next to the inflated items;
		// onOptionsItemSelected matches on that id.
		menu.add(0, SHOW_DOWNLOAD_MENU, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case SHOW_DOWNLOAD_MENU:
			saveWallpaperFun();
			break;
		case (R.id.set_wallpaper):
			setWallpaperFun();
			break;
		}
		// Every item counts as handled, including ids that have no case.
		return true;
	}

	/**
	 * Adds strBookMark, the intent's bookmark extra, to bookmark.xml in the download folder
	 * through BookMarkUtil, with "bookmark" as the second argument.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new
		BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * A modal progress dialog covers the work, which runs on a new thread: the widened image is
	 * passed to the Context setWallpaper(Bitmap), and the dialog is dismissed whether or not an
	 * IOException occurs.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog =
		ProgressDialog.show(this,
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
		progressDialog =
		ProgressDialog
				.show(this, getResources()
						.getString(R.string.title_saveWallpaper), getResources()
						.getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Saves go to DefUtils.strWallPath + "version/<app version>/", so each app version
				// has its own folder.
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ java.io.File.separator + strVersion
						+ java.io.File.separator;
				// Moves the shared iImgPos into range before indexing: below 0 is raised by one
				// (-1 becomes 0), and a value at or past the size is lowered by one.
				if (iImgPos < 0)
					iImgPos++;
				if (iImgPos >= mDataAlbum.size())
					iImgPos--;
				Protocals.Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) (getObjectList(album))[1];
				// Keeps only the file name after the last separator: a local path ending in
				// "/x/cat.jpg" is saved as "cat.jpg" in the version folder.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(java.io.File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

	@SuppressWarnings("unused")
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		Bitmap resizeBmp;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap;
		else
			resizeBmp = Bitmap
					.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Returns {width, height} shrunk to fit the phone and unchanged when the image already fits.
	 * Image 1000x500 on 480x800: width ratio 2.08 beats height ratio 0.625, so width becomes 480
	 * and height 500*480/1000 = 240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		// Shrink to fit the phone while keeping the aspect ratio
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
			}
		}
		return iSize;
	}

	/**
	 * Passes straight to the superclass.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * doInBackground returns as soon as a download is started; a separate polling thread reports
	 * progress and completion through myHandler, so the task finishing does not mean the file is
	 * ready.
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

		protected void onPostExecute(String strResult) {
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
			File file = new File((String) arrParams[1]);
			// If the file appeared after viewImg checked, the handler is told to decode it right
			// away.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				bResult = true;
			} else {
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				// The thread count comes from slot 2 of getObjectList; the download goes from slot
				// 0 to slot 1, using DefUtils.strWallTemp as the temp folder.
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],  
						(String) arrParams[1], 
						bookFolderTMP);
				multiDownload.start();
				// Polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long currData = 0;
						long now = 0;
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms the current percent is sent as text such as "42%"; the loop
						// ends at 100 or once bDownloading is false.
						while (multiDownload.getPercntInt() < 100) {
							if (!bDownloading)
								break;
							try {
								Thread.sleep(200);
								now = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
								if (currData == lastdata) {
								} else {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// what = -1 matches no case in MyHandler, so an interrupt is
								// ignored and polling goes on.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
							Message m = new Message();
							// The local path is sent for decoding only on a full download while
							// still downloading; otherwise the progress bar is only hidden.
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
				bResult = true;
			}
			return bResult;
		}
	}

	/**
	 * False only when both sides stay below 480x800 in either orientation: 320x480 gives false,
	 * 480x854 gives true because 480 is not below 480 and 854 is not below 480.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		return !(iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT) && !(iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH);
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Same test with 320x480: a 240x320 screen gives false, 320x480 gives true.
		return !(iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT) && !(iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Missing parent folders are created before the file is opened.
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
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Images shorter than 800 are drawn three times onto a white canvas twice the screen width:
	 * the source's right strip fills the left margin, the image fills the centre and the source's
	 * left strip fills the right margin. Images 800 or taller are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		int iStardWidth = LARGE_SCREEN_HEIGHT;
		if (iImgHeight < iStardWidth) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			// On a 480x800 screen: canvas 960 wide, centre 480 wide, so fLeft is 240 and the bands
			// are 0-240, 240-720 and 720-960.
			int ivWidth = iScreenWidth * 2;
			int ivHeight = iScreenHeight;
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				float fLeft = (ivWidth - fXWidth) / 2;
				// Large screens first stretch the source to exactly the screen size and cut the
				// strips from that copy; the other branch cuts from the source itself.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				Rect rtSrc = new Rect(
						bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth,
						iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					// Below normal size the centre band uses a fixed 240x320 area.
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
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
	 * Stretches the whole source into iWidth x iHeight without keeping its aspect ratio, so 100x50
	 * drawn to 200x200 is doubled across and quadrupled down; the result uses RGB_565, which has
	 * no alpha.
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

	/**
	 * Fits the image to a frame of iStardWidth x iStardHeight and returns half of any width that
	 * overflows. Image 1200x800 in 960x800: ratio 0.67 < 0.83, so width is 1200*800/800 = 1200 and
	 * the offset is (1200-960)/2 = 120.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = iStardHeight / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback when the scaled image is not wider than the frame or an exception occurs, a
		// null bitmap included: a quarter of the frame, 240 for 960.
		iOffsetX = iStardWidth / 4;
		return iOffsetX;
	}

	/**
	 * On screens that are not large, scales the image to the target height with its aspect ratio
	 * kept and draws it on a white canvas that wide and one screen tall; large screens get the
	 * input back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			// Below normal size the target is a fixed 240x320 frame.
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;

			// Scale the image to the target height, keeping its aspect ratio
			int iScaleW = 0;
			int iScaleH = (int) fYHeight;
			// Multiplies before dividing to keep integer precision: a 1000x500 image at height 320
			// becomes 320*1000/500 = 640 wide.
			iScaleW = iScaleH * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX = 0;
			int iOffsetY = 0;
			// Because ivWidth was just set to iScaleW the x offset stays 0; a y offset is used
			// only when the scaled height exceeds the screen height.
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if ((iScaleH - iScreenHeight) > 0) {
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
	 * Runs on the thread that created myHandler, so the worker threads change views only through
	 * these messages.
	 */
	class MyHandler extends Handler {
		private static final int SET_PAGEINFO = 5;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final int NOTIFY_DATA = 1;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {

			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			// obj carries the downloaded local path; the old bitmap is recycled, the new one
			// decoded and widened, then the progress is hidden, the scroller is repositioned and
			// the next animation plays.
			case NOTIFY_DATA:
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
				} else
					imgView.setImageBitmap(mBitmap);
				dismissProgress();
				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++
						% animations.size()));
				break;

			// Late percent messages are ignored once downloading has stopped, so old text is not
			// written over.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
					txtProgress.setText((String) message.obj);
				break;
			case SHOW_DIALOG:
				break;
			case DISMISS_DIALOG:
				break;
			// Builds the alert text from the Bundle key INFO; both buttons only close the dialog.
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder =
					new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:").setIcon(
									R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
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
			super.handleMessage(message);
		}

		/**
		 * Sends NOTIFY_DATA with no path in obj.
		 */
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = MyHandler.NOTIFY_DATA;
			this.sendMessage(message);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(MyHandler.DISMISS_DIALOG);
		}
	}

	/**
	 * OK returns RESULT_OK to the caller and finishes; Cancel only closes the dialog and keeps the
	 * last image on screen.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

}
