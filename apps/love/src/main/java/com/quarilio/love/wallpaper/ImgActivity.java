/*
 * Shows one wallpaper image at a time from an album list built from intent extras, and steps
 * through it with previous and next buttons. For each position, viewImg asks getObjectList for a
 * remote URL and a local path, then either decodes the local file at once or starts QueryImgTask.
 * That task starts a MultiDownloadNew and a polling thread that post progress and a completion
 * message to MyHandler, which decodes the file on the UI thread. Decoded images are rebuilt by
 * combinHImageS2B to fit the screen height, then placed in a horizontal scroll view, scrolled by
 * redjustImgPos and animated from a rotating list. The menu saves the current bitmap or sets it as
 * the wallpaper on worker threads, and both read the shared mBitmap and iImgPos.
 */
package com.quarilio.love.wallpaper;

import android.app.Activity;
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
import com.quarilio.love.R;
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
 * fullScreen(), iScreenWidth and iScreenHeight are not declared here, so they are inherited from
 * BaseImgActivity.
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";

	/**
	 * isLargeScreen and isNormalScreen test these width and height pairs in both orientations.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_PROGRESS = 1;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;

	private ImageView imgView;
	private HorizontalScrollView mhsv;
	private AdView mAdView;

	View.OnClickListener mOnClickListener;

	private ImageButton btnPrev;
	private ImageButton btnNext;

	private static String mPath;
	/**
	 * Static, so once the banner has been tapped away it stays hidden for later instances in the
	 * same process.
	 */
	private static boolean mbAdView = true;
	private static final int REQUEST_SAVE = 1;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Set true before each download; it keeps the polling loop running and lets MyHandler show the
	 * percent text.
	 */
	private boolean bDownloading = true;
	private Bitmap mBitmap = null;
	private String strImgUrl;
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image on screen. initData stores the extra minus one so that
	 * the first next() call brings it back to the requested position.
	 */
	private int iImgPos;
	private int iAlbumnum;
	private String strFilePath;
	private String strFilename;

	private boolean bDownloadSuccess = true;
	private static final int BUFFERSIZE = 1024;
	private int iFileSize;
	private int iDownloadSize;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Always holds two entries, a root and then the base URL; getRelativePath uses them to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";
	/**
	 * True when base_url contains the download folder path; getObjectList then returns a local
	 * path and no URL.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	/**
	 * Handler() binds to the looper of the thread that builds the activity, so handleMessage runs
	 * there and may touch the views.
	 */
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog progressDialog = null;
	/**
	 * Played in turn: iAnimPos only grows and is taken modulo the list size at each use.
	 */
	private ArrayList<Animation> animations;
	private int iAnimPos = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		// initView must run before initData, because initData ends in next(), which needs the
		// buttons, the scroll view and the animations.
		initView();
		initData();
	}

	/**
	 * Drops as many leading characters of the last entry as the first entry has, without checking
	 * that they match. For example, "root/" (5 chars) and "root/love/a/" give "love/a/". With
	 * fewer than two entries it returns "". A last entry shorter than the first makes substring
	 * throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() > 1) {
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
	 * Reads the extras, picks local or remote mode, derives the relative path, loads the album
	 * list and finally shows the first image through next().
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// For example, image_pos 3 gives iImgPos 2, and next() raises it to 3. The default of 0
		// gives -1, so index 0 is shown.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");
		// base_url is required; a missing extra makes this indexOf call throw a
		// NullPointerException.
		int iIndex = strImgUrl.indexOf(DefUtils.strWallDownload);
		if (iIndex > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			// The first list entry is the root whose length getRelativePath cuts off, so it must
			// match the start of base_url for the relative path to line up.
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
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		// Cached count that next() compares against to detect the last image.
		iAlbumnum = mDataAlbum.size();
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
		mAdView.loadAd(new AdRequest());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		// Honors an earlier dismissal recorded in the static mbAdView.
		if (!mbAdView) {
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
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// For example, with five animations and iAnimPos 7 this plays index 2 and leaves iAnimPos
		// at 8.
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at the first image. The next button always stays visible, because
	 * next() at the end shows a dialog instead of advancing.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal =  "+bLocal);
	}

	private void next() {
		// For example, with 10 albums and iImgPos 9 the dialog opens. With no albums, the starting
		// index -1 equals iAlbumnum - 1, so the dialog opens at once.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Uses the field iImgPos, not iPos; every caller passes the same value. An index outside the
	 * album list does nothing at all.
	 */
	public void viewImg(int iPos) {

		if ((iImgPos < mDataAlbum.size()) && (iImgPos >= 0)) {
			// Sent through the handler, so the progress bar appears once the current UI work has
			// finished.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);// show loading progress
			Boolean bConn = NetworkUtil.isNetworkAvailable(this
					.getApplicationContext());
			Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String) arrObjects[1];
			if (FileUtil.fileExist(strLocalFile)) {
				// Frees the previously decoded image before decoding the next one, so two
				// full-size bitmaps are not held at once.
				if (mBitmap != null && mBitmap.isRecycled() == false) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				// decodeFile returns null for an unreadable file, and the view is then cleared.
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);// hide progress

			} else if (bConn && !bLocal) {
				// No local copy but a network is available: the progress bar stays visible until
				// MyHandler gets NOTIFY_DATA or DISMISS_PROGRESSBAR.
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);// hide progress
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			// These steps run right away, even while a download is still running. A null mBitmap
			// reaches getOffsetX, whose catch returns its fallback offset.
			reajustbtn();
			redjustImgPos();
			mhsv.startAnimation(animations.get((iAnimPos++)
					% animations.size()));
		}
	}

	/**
	 * Screens that are neither large nor normal scroll by the inherited iScreenWidth. The rest
	 * scroll by getOffsetX, using a standard width of 960 and the screen height.
	 */
	private void redjustImgPos() {
		if (!isLargeScreen() && !isNormalScreen())
			mhsv.smoothScrollTo(iScreenWidth, 0);
		else {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
	}

	/**
	 * No bound of its own: it relies on the previous button being hidden at index 0 and on viewImg
	 * ignoring negative indexes.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Returns the four slots that QueryImgTask.doInBackground reads: URL, local path, a count as a
	 * string, and the album name. Every "sm_" is removed from the name. For example, "sm_rose.jpg"
	 * gives URL strImgUrl + "rose.jpg" and path strLocalRoot + strRelativePath + "rose.jpg".
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// doInBackground parses this back with parseInt and passes it to MultiDownloadNew as
			// its first argument.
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
	 * When the REQUEST_SAVE result is OK, the directory comes from the "M_DIR" extra; otherwise it
	 * stays empty. The current mBitmap is written there as JPEG at quality 100, and any exception
	 * is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					// Concatenated directly, so the directory extra must end with a separator.
					strDir += strFilename;
					File file = new File(strDir);

					FileOutputStream fos;

					fos = new FileOutputStream(file);

					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent("");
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

	/**
	 * Back finishes the activity and still passes the event on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated resource supplies set_wallpaper; the save item is added here with id 1002,
		// which onOptionsItemSelected matches.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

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
		// Every item counts as handled, whether or not it matched a case.
		return true;
	}

	/**
	 * Appends the bookmark extra to bookmark.xml in the download folder through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows a modal, indeterminate dialog. A worker thread then rebuilds the bitmap with
	 * combinHImageS2B and passes it to Context.setWallpaper. An IOException is only logged, and
	 * the dialog is closed either way.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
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

	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);

		new Thread(new Runnable() {

			public void run() {
				String strVersion = DefUtils
						.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;
				// Moves an index below zero up by one and an index past the end down by one.
				// It writes the shared iImgPos before reading the album.
				if (iImgPos < 0) {
					iImgPos = iImgPos + 1;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos = iImgPos - 1;
				}
				Protocals.Album album = (Protocals.Album) mDataAlbum
						.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1];
				// Keeps only the file name of the local path, so ".../love/rose.jpg" becomes
				// curVerWallPath + "rose.jpg" under the version folder for the current app
				// version.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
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
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		// Scales only when getResizeScale changed a dimension; an image already within the display
		// is reused as it is.
		if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		} else {
			resizeBmp = bitmap;
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and only when one side
	 * is too big. For example, 960x800 on 480x800 has ratios 2.0 and 1.0 and gives 480x400.
	 * 480x1600 has ratios 1.0 and 2.0 and gives 240x800.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = iWImg / (double) (iWPhone);
			double dRatioH = iHImg / (double) (iHPhone);
			if (dRatioH > dRatioW) { // vertical
				iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
				iSize[1] = iHPhone;
			} else { // horizontal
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
	 * OK returns RESULT_OK to the caller and finishes. Cancel only closes the dialog.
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

								ImgActivity.this.setResult(Activity.RESULT_OK,
										intent);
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

	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		// True when width >= 480 or height >= 800, and also width >= 800 or height >= 480. For
		// example, 480x800 and 800x480 pass, but 320x480 fails.
		return ((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
				&& ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH));
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Same test with 320 and 480: 320x480 and 480x320 pass, 240x320 fails.
		return ((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= NORMAL_SCREEN_WIDTH));
	}

	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		@Override
		protected Object doInBackground(Object... arrParams) {
			Boolean bResult = false;
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				// Queued ahead of DISMISS_PROGRESSBAR, and the handler handles them in that order.
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);// hide progress
				bResult = true;
			} else {
				Log.i(TAG, "In downloading...");
				
				final String bookFolderTMP = DefUtils.strWallTemp;
				
				final int startThread = Integer
						.parseInt((String) arrParams[2]);
				
				
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0], // imgUrl
						(String) arrParams[1], // filepath
						bookFolderTMP);
				multiDownload.start();
				// polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long lastdata = 0;
						long currData = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = String.valueOf((int) multiDownload
										.getPercntInt()) + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						Message m = new Message();
						// Only a finished download sends the file path for decoding; otherwise
						// only the progress bar is hidden.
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
	 * Runs on the activity's UI thread and carries its own message codes, separate from the
	 * activity's constants.
	 */
	class MyHandler extends Handler {
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;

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

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is dropped once bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_MSG:
				// The text comes from the "info" key of the message bundle; both buttons only
				// close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					String infos = bundle.getString(INFO);
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(infos);
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).show();
				}
				break;
			case NOTIFY_DATA:
				// msg.obj is the downloaded file path. Decoding and display repeat viewImg's local
				// branch, followed by hiding the progress bar, scrolling and the next animation.
				String strImgName = (String) (msg.obj);
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				if (mBitmap != null && mBitmap.isRecycled() == false) {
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
				mhsv.startAnimation(animations.get((iAnimPos++)
						% animations.size()));
			}
			super.handleMessage(msg);
		}
	}
	

	
	/**
	 * Images 800 pixels tall or more are returned unchanged. Smaller ones are tiled onto a white
	 * canvas twice the screen width: the image in the center, its right edge strip on the left and
	 * its left edge strip on the right. For example, on 320x480: canvas 640, fLeft 160, giving
	 * source strips w-160..w to 0..160, 0..w to 160..480 and 0..160 to 480..640.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if((iImgHeight >= 800))
			return bmBackground;
		int ivWidth = iScreenWidth * 2;
		int ivHeight = iScreenHeight;
		Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		if(isLargeScreen()){
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			float fLeft = (ivWidth - fXWidth) / 2;
			// On large screens the image is first stretched to the screen size, so the three
			// source rectangles use screen coordinates.
			Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth ,iScreenHeight);
			Log.i(TAG, "bmScale1");
			Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),0, iScreenWidth, iScreenHeight);
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft) ,
					(iScreenHeight - fYHeight)/2 + fYHeight);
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
		}else{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			// Screens below the normal size use a fixed 240x320 target area.
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			
			Log.i(TAG, "fXWidth = " + fXWidth);
			Log.i(TAG, "fYHeight = " + fYHeight);
			float fLeft = (ivWidth - fXWidth) / 2;
			Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),0, bmBackground.getWidth(),bmBackground.getHeight());
			RectF rtDst = new RectF(0, (iScreenHeight - fYHeight)/2, Math.round(fLeft) ,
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
		return bmBackground;
	}

	
	/**
	 * Stretches the whole source into iWidth x iHeight without keeping its aspect ratio. RGB_565
	 * keeps no alpha.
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

	/***
	 * 进行偏移，求偏移量
	 * 
	 * @param bInimg
	 * @param iStardWidth
	 * @param iStardHeight
	 * 
	 * @return 偏移参数
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		// When the image is relatively wider than the standard box, it is scaled to the standard
		// height and half of the width past the box is returned. For example, 1280x800 against
		// 960x800: 0.625 < 0.833, so the width is 1280 and the offset is 160. Otherwise, or on any
		// exception such as a null bitmap, the result is a quarter of the width: 240 for 960.
		try {
			int iOffset = 0;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfStardWidth = iStardWidth / 2;
			int iScaleW, iScaleH;
			float fRatioI = iImgHeight / (float) (iImgWidth);
			float fRatioS = iStardHeight / (float) (iStardWidth);
			if (fRatioI < fRatioS) {
				// Multiplies before dividing, so integer division loses only the last fraction.
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth) / (iImgWidth);
			}
			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG,"getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	/***
	 * 将一张小图片放大到大图里面去
	 * 
	 * @param bmBackground
	 *            原图片
	 * @return 处理后的图片
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Only screens that are not large are rebuilt; on large screens the same bitmap object
		// comes back.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;
			int ivHeight = iScreenHeight;
			float fRatioImg = iImgHeight / (float) (iImgWidth);
			float fRatioView = fYHeight / ivWidth;
			int iScaleH = (int) (fYHeight);
			// The image is scaled to the target height with its aspect ratio kept. For example, a
			// 320x480 screen and a 640x400 image give 768x480.
			int iScaleW = ((int) (fYHeight) * iImgWidth) / iImgHeight;
			// The canvas width equals the scaled width, so the X offset below is always zero. The
			// Y offset is positive only when the target height exceeds the screen height, and a
			// taller screen leaves white below the image.
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0)
				iOffsetX = (iScaleW - ivWidth) / 2;
			if ((iScaleH - ivHeight) > 0)
				iOffsetY = (ivHeight - iScaleH) / 2;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// check if exist the folder,if not create it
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
		// PNG is lossless, so the quality argument of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
