/*
 * Shows one full-size wallpaper at a time from an album list, steps forward and back through it,
 * fetches images that are not yet on disk, and lets the user set or save the current picture.
 * initData builds the album list from the intent's base URL and calls next(), which feeds viewImg.
 * viewImg either decodes a local file at once or starts QueryImgTask, whose background download
 * and polling thread report back only through MyHandler messages. MyHandler then decodes the file
 * into mBitmap, reshapes it for the screen with combinHImageS2B and scrolls the
 * HorizontalScrollView. mBitmap and iImgPos are the shared state read by navigation, saving and
 * setting the wallpaper.
 */
package com.quarilio.hotSexy.wallpaper;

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
import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SplashActivity;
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
	private static boolean mbAdView = true;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private int iAlbumnum;
	/**
	 * Index into mDataAlbum of the picture on screen. initData sets it one below the requested
	 * position so the first next() lands on that position, and next(), prev() and saveWallpaperFun
	 * change it later.
	 */
	private int iImgPos;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private ImageView imgView;
	/**
	 * Directory prefix for local image copies: the download folder when browsing downloaded files,
	 * otherwise the local wallpaper cache.
	 */
	private String strLocalRoot = "";
	private ImageButton btnPrev, btnNext;
	private HorizontalScrollView mhsv;
	private AdView adView;
	private String strAlbumName;
	private String strImgUrl;
	private static final int BUFFERSIZE = 1024; // 1K
	private boolean bclickable = true;
	/**
	 * While true, the polling thread keeps reporting progress and the handler shows the
	 * percentages; it also decides whether a finished poll posts NOTIFY_DATA.
	 */
	private boolean bDownloading = true;
	/**
	 * Decoded full image currently shown; it is recycled before each replacement and is the source
	 * for both set-wallpaper and save.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * After initData it holds exactly two entries, a root and the base URL, and is used only to
	 * derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private static String mPath;
	private String strFilePath, strFilename;
	private String strRelativePath = "";
	/**
	 * True when the base URL points into the download folder; getObjectList then leaves the remote
	 * URL and download fields empty.
	 */
	private Boolean bLocal = false;
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	// Trace the animation
	private int iAnimPos = 0;
	/**
	 * Five entrance animations for the scroll view, taken round-robin by iAnimPos modulo the list
	 * size.
	 */
	private ArrayList<Animation> animations;
	private int iDownloadSize, iFileSize;
	View.OnClickListener mOnClickListener;
	/**
	 * Created while the activity is being built, so it is bound to the main thread's looper;
	 * background threads use it to reach the views.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * initView must run before initData, because initData ends in next(), which updates the
	 * progress bar, the buttons and the scroll view.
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
	 * Cuts the first entry's length off the front of the last entry: a root of length 10 followed
	 * by the root plus "a/b/" gives "a/b/". With one entry or none it returns "". The cut is by
	 * length only, so the last entry is taken to start with the first.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strHomePath = mURLList.size() <= 1 ? "" : mURLList.get(0);
		return mURLList.size() <= 1 ? "" : mURLList.get(mURLList.size() - 1).substring(strHomePath.length());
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
	 * Reads album_name, image_pos, base_url and bookmark from the launching intent; base_url must
	 * be present, since indexOf is called on it.
	 */
	private void initData() {
		Intent intent = this.getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() increments before showing: image_pos 3 becomes 2 and
		// next() shows index 3, while the default 0 becomes -1 and next() shows index 0.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");
		// A base URL that contains the download folder marks local browsing. The matching root
		// goes first in mDataURLList so that the relative path is measured from it.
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
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
		// The list size is the upper bound used by next(); with an empty list iAlbumnum is 0, so
		// next() goes straight to the last-image dialog.
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		mPath = DefUtils.strWallLocal;
		// Shows the first picture, which needs mDataAlbum and strRelativePath to be set first.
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
			public void onClick(View v) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});

		// The banner is added only when the splash list holds at least three entries; the entry at
		// index 2 is passed to AdView as its id.
		if (SplashActivity.mAdsList.size() > 2) {
			String sAds = SplashActivity.mAdsList.get(2);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.adlayout);
			ll.addView(adView);
			AdRequest re = new AdRequest();
			adView.loadAd(re);
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// First use of the rotation: iAnimPos starts at 0, so the first animation plays now and
		// each later call moves one step, wrapping after five (the seventh call plays index 2).
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		Toast toast = Toast.makeText(ImgActivity.this.getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides Previous on the first picture so that prev() is not offered below index 0. Next stays
	 * visible because, at the end of the list, next() opens a dialog instead of moving.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);

		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal = " + " " + bLocal);
	}

	/**
	 * At the last index (iAlbumnum - 1) the user is asked whether to leave for more images;
	 * otherwise the index moves one forward and that picture is shown.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) { // Last image
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Displays the picture at the field iImgPos, which callers update before the call. An
	 * out-of-range position returns before any progress is shown.
	 */
	public void viewImg(int iPos) {
		if (iImgPos >= mDataAlbum.size() || iImgPos < 0) {
			return;
		}
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		// A cached file is decoded on the spot, so the progress bar appears and is dismissed
		// within this call.
		if (FileUtil.fileExist(strLocalFile)) {
			// Recycling first frees the old pixels, and nulling the field keeps a recycled bitmap
			// out of reach if decoding fails.
			if ((mBitmap != null) && (!mBitmap.isRecycled())) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			// Only a successful decode is reshaped; a null result clears the view.
			if (mBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(mBitmap);
			}
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {
			// A missing file needs the network. QueryImgTask returns at once, and the picture
			// arrives later through a NOTIFY_DATA message.
			if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(ImgActivity.this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// These run at once even while a download is pending, so the scroll here uses whatever
		// mBitmap holds; NOTIFY_DATA scrolls again after the new image is decoded.
		reajustbtn();
		redjustImgPos();

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * On large or normal screens the scroll offset comes from getOffsetX, measured against a fixed
	 * 960-pixel width and the screen height held by the base class; on smaller screens it scrolls
	 * by the screen width.
	 */
	private void redjustImgPos() {
		if ((isLargeScreen() == true) || (isNormalScreen() == true)) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	/**
	 * Steps back one and shows that picture; viewImg ignores the call if the index has gone below
	 * zero.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Packs the arguments QueryImgTask expects: remote URL, local path, download thread count as a
	 * string, and the thumbnail name. Every "sm_" in the album name is removed to get the
	 * full-size name, so "sm_a.jpg" becomes "a.jpg". The remote and local paths share that name,
	 * so a finished download lands where viewImg looks next time.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			// Local browsing needs only the path in slot 1; the other slots are empty strings.
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// Downloads are started with a single thread.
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
	 * When the save-location screen returns RESULT_OK, M_DIR is prefixed to strFilename and
	 * mBitmap is written there as JPEG at quality 100. Any other result leaves the prefix empty,
	 * so only the name is used. The write happens only when both strFilename and strFilePath are
	 * set, and every exception is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			if (bDownloadSuccess) {
				if ((strFilename != null) && (strFilePath != null)) {
					strDir = strDir + strFilename;
					File file = new File(strDir);
					FileOutputStream fos = new FileOutputStream(file);
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						// Broadcasts the new file's URI with an empty action string.
						final Intent intent = new Intent("");
						intent.setData(Uri.fromFile(file));
						sendBroadcast(intent);
					}
					fos.close();
				}

			}
		} catch (Exception e) {
		}

	}

	/**
	 * Fetches one full-size image. Results reach the screen through MyHandler messages posted from
	 * doInBackground and from its polling thread.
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
			ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = (Integer) iPercent + "%";
			ImgActivity.this.myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Expects the array built by getObjectList. A file that already exists ends things early
		 * with NOTIFY_DATA carrying its path. Otherwise MultiDownloadNew is started and a second
		 * thread polls it, so this method returns true right away while the download continues.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				ImgActivity.this.myHandler.sendMessage(m);
				ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}
			Log.i(TAG, "In downloading...");
			String bookFolderTMP = DefUtils.strWallTemp;
			// Slot 2 holds the thread count as text, and parseInt needs a number there.
			int startThread = Integer.parseInt((String) arrParams[2]);
			Log.i(TAG, (String) arrParams[0]);
			Log.i(TAG, (String) arrParams[1]);
			Log.i(TAG, bookFolderTMP);
			final String strAlbumImage = (String)arrParams[1];
			// Arguments are the thread count, the remote URL, the final file path and the shared
			// temporary folder.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			// Poll the download and report its progress to the handler
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls every 200 ms while the reported percent is below 100 and bDownloading
					// holds, sending each value as text such as "42%".
					Date dateNow = new Date();
					long lastdata = 0;
					ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					while ((multiDownload.getPercntInt() < 100) && bDownloading) {
						try {
							Thread.sleep(200);
							dateNow = new Date();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "%";
							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							ImgActivity.this.myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							ImgActivity.this.myHandler.sendMessage(m);
						}
					}
					// The last message decides the outcome: a full 100 percent with bDownloading
					// still true posts NOTIFY_DATA with the file path; anything else only hides
					// the progress bar.
					Message m = new Message();
					if ((multiDownload.getPercntInt() == 100) && bDownloading) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}else{
						m.what = MyHandler.DISMISS_PROGRESSBAR;
					}
					ImgActivity.this.myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Back finishes the activity and still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Adds the save item under the fixed id 1002 alongside the inflated menu, whose set_wallpaper
	 * entry is handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both actions do their work on a background thread, and the method always reports the item as
	 * handled.
	 */
	@Override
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
		return true;
	}

	/**
	 * Appends the intent's bookmark string to bookmark.xml in the download folder through
	 * BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows an indeterminate dialog, then on a worker thread reshapes mBitmap the same way the
	 * viewer does and passes it to the platform setWallpaper. An IOException is only printed, and
	 * the dialog is dismissed either way.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_setWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);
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
	 * Writes mBitmap to a folder named after the app version under the wallpaper path, using the
	 * current picture's file name.
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				// Clamps iImgPos before indexing and changes the shared field: -1 becomes 0, and a
				// value equal to the list size drops by one.
				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}

				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1];
				// Keeps only the last path segment of the local path, so ".../a/b/c.jpg" keeps
				// "c.jpg".
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = null;
		Bitmap bitmapTmp;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int iSize[] = null;
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		bitmapTmp = null;
		return bitmapTmp;
	}

	/**
	 * Fits an image inside the phone size, keeping its aspect ratio, only when either side is
	 * larger; smaller images keep their size. The axis with the larger ratio sets the scale: a
	 * 1000x500 image on a 480x800 phone has a width ratio of about 2.08 and a height ratio of
	 * 0.625, so it becomes 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		double dRatioW, dRatioH;
		int[] iSize = new int[2];

		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (((iWImg > iWPhone) || (iHImg > iHPhone)) || ((iWImg > iWPhone) || (iHImg > iHPhone))) {
			dRatioW = (double) iWImg / (double) iWPhone;
			dRatioH = (double) iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
			}
		}
		return iSize;

	}

	/**
	 * Passes straight through to the platform implementation.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Reached from next() at the last picture. OK returns RESULT_OK to the caller and closes the
	 * activity; Cancel only closes the dialog and leaves the current picture.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(ImgActivity.this).setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg)).setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						ImgActivity.this.setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

	}

	/**
	 * Counts a screen as large when, in either orientation, it reaches 480 on one side and 800 on
	 * the other: 480x800 and 800x480 qualify, 320x480 does not.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + fDesity);

		if (((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
                && ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH)))
            return true;
        else
            return false;
	}

	/**
	 * Uses the 320 and 480 bounds the same way: 320x480 counts and 240x320 does not, so the
	 * composing methods fall back to a 240x320 frame on such screens. Large screens pass this test
	 * too.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_WIDTH)))
			return true;
		else
			return false;
	}

	/**
	 * Creates the parent folders when they are missing, then writes the bitmap as PNG, where the
	 * quality value 100 has no effect. Failures while flushing or closing are printed.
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

	// Tile the image across a canvas twice the screen width
	public Bitmap combinHImage(Bitmap bmBackground) {
		// Only images shorter than 800 pixels are rebuilt; taller ones come back unchanged. On a
		// 320x480 normal screen the canvas is 640 wide and fLeft is 160: the image's rightmost 160
		// columns fill 0–160, the whole image fills 160–480, and its leftmost 160 columns fill
		// 480–640.
		int iScreenWidth, iScreenHeight;
		float fLeft, fXWidth, fYHeight;
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				fXWidth = (float) iScreenWidth;
				fYHeight = (float) iScreenHeight;
				fLeft = (ivWidth - fXWidth) / 2;
				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below are measured in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				Log.i(TAG, "bmScale1");

				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
				fXWidth = (float)iScreenWidth;
				fYHeight = (float) iScreenHeight;

				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
				}

				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);

				fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2 + fYHeight);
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
			bmBackground = null;
			bmBackground = bm;
		}

		return bmBackground;
	}

	// Create a new bitmap, scale the source bitmap to destination bitmap
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth x iHeight in RGB_565, so the aspect ratio
		// follows the requested size, not the source.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	// Scroll offset that centers the scaled image; a quarter of the width when it doesn't overflow
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Scales the image by the side that fills the iStardWidth x iStardHeight box. From
		// redjustImgPos with a width of 960 and a height of 800, a 768x480 image has ratio 0.625,
		// below 0.833, so it scales by height to 1280x800 and the offset is (1280 - 960) / 2 =
		// 160. When nothing overflows, or a null bitmap makes getWidth throw, the result is 240.
		int iOffsetX = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = 0;
			int iScaleH = 0;

			int iHalfWidth = iStardWidth / 2;

			float fRatioI, fRatioS;
			fRatioI = (float) iImgHeight / (float) iImgWidth;
			fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) { // Adjust by height
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
				iScaleH = iStardHeight;
			} else { // Adjust by Width
				iScaleH = (iImgHeight * iStardWidth) / iImgWidth;
				iScaleW = iStardWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		iOffsetX = iStardWidth / 4;
		return iOffsetX;
	}

	// Scale the image to the screen height when the screen is not large
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm;
		int iScreenWidth, iScreenHeight;
		int iScaleW, iScaleH;
		int iOffsetX;
		// Large screens get the bitmap back untouched. Otherwise the image is scaled to the frame
		// height, keeping its aspect ratio, and drawn onto a white RGB_565 canvas of that width
		// and the real screen height. On a 320x480 screen, a 640x400 image becomes 768x480 on a
		// 768x480 canvas, drawn at 0,0.
		Display display = getWindowManager().getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen() != true) {

			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;

			if (isNormalScreen() != true) {
				fXWidth = 240;
				fYHeight = 320;
			}

			int ivWidth = ((int) fXWidth) * 2;

			float fRatioS = fYHeight / ivWidth;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			iScaleH = (int) fYHeight;
			iScaleW = ((int) fYHeight * iImgWidth) / iImgHeight;
			ivWidth = iScaleW;
			int iOffsetY = iScreenHeight / 2;

			bmBackground = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			iOffsetX = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			iOffsetY = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bmBackground, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = null;
			bmBackground = bm;
			bm = null;
		}
		return bmBackground;
	}

	/**
	 * Runs on the main thread and is the only path by which QueryImgTask and its polling thread
	 * touch views. Message codes without a case here reach only the superclass.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_MSG = 8;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DIALOG = 6;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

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

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj must be the full image path. The old bitmap is recycled before decoding;
			// after display, the progress is hidden, the scroll position is recomputed for the new
			// image, and the next animation plays.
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
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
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

			// Late percentages are dropped once bDownloading is false.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;

			// Show the message passed in the bundle
			case SHOW_MSG:
				// The dialog shows the bundle's INFO string, and both buttons have empty
				// listeners, so either one just closes it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
