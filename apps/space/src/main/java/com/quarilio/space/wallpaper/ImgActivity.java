/*
 * Shows an album's wallpapers one at a time, full size, inside a horizontal scroller, and lets the
 * user set the current image as wallpaper or save it. initData builds the album list and calls
 * next(). next() and prev() move iImgPos and call viewImg, which uses getObjectList to derive the
 * remote URL and local path. A cached file is decoded and widened at once; a missing one starts
 * QueryImgTask, whose threads post progress and completion messages to myHandler. mBitmap holds
 * the last decoded image shared by display, set and save, and views must exist before any image is
 * requested.
 */
package com.quarilio.space.wallpaper;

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
import com.quarilio.space.R;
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

	private static final int BUFFERSIZE = 1024;
	private static final String TAG = "ImgActivity";

	private String strAlbumName;

	private int iImgPos;
	/**
	 * Entry count of mDataAlbum, set once in initData; next() compares against it to detect the
	 * last image.
	 */
	private int iAlbumnum;
	private String strImgUrl;
	private String strPath;

	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private HorizontalScrollView mhsv;
	private int iFileSize;
	private int iDownloadSize;
	private boolean bclickable = true;
	/**
	 * Guards the download polling loop and the percent text; set true before every download is
	 * started.
	 */
	private boolean bDownloading = true;
	/**
	 * Last decoded full-size image; recycled before a new one is decoded, and read by
	 * setWallpaperFun, saveWallpaperFun and onActivityResult.
	 */
	private Bitmap mBitmap = null;

	private boolean bDownloadSuccess = true;

	View.OnClickListener mOnClickListener;

	/**
	 * MyHandler.handleMessage matches these numbers against its own constants, so 2 runs
	 * showProgress, 3 runs dismissProgress, and 1 is handled as a finished download.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int NOTIFY_CHANGED = 0;

	/**
	 * Album entries for the current URL, indexed by iImgPos; each entry's name maps to a full-size
	 * file through getObjectList.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries, the root and the image URL, and exists only to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	/**
	 * True when base_url lies under the download directory; then getObjectList builds no remote
	 * URL.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = ""; // wallDownload or wallLocal
	private String strBookMark = "";

	private static final int REQUEST_SAVE = 1;
	private String strFilename;
	private String strFilePath;

	/**
	 * Shared by setWallpaperFun and saveWallpaperFun; each call replaces it with a new dialog,
	 * which its worker thread dismisses.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Pixel thresholds used by isLargeScreen, isNormalScreen and combinHImage; a screen counts if
	 * either dimension reaches the pair in either orientation.
	 */
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Cycled with iAnimPos modulo the list size, so each shown image gets the next of the five
	 * animations in turn.
	 */
	private ArrayList<Animation> animations;
	private int iAnimPos = 0;
	/**
	 * Created during construction on the UI thread, so messages posted from worker threads are
	 * handled there and may touch views.
	 */
	private MyHandler myHandler = new MyHandler();

	private static String mPath;
	private AdView mAdView;
	/**
	 * Static, so once the banner is clicked it stays hidden for every later instance in the same
	 * process.
	 */
	private static boolean mbAdView = true;

	/**
	 * initView must run before initData, because initData ends in next(), which touches the
	 * buttons, the scroller and the animation list.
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
	 * Strips the first URL's length from the front of the last one; only lengths are compared, so
	 * the last entry must be at least as long as the first. Example: first "ab/", last "ab/cd/"
	 * gives "cd/". With one or no entries the result is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRltPath = "";
		if (mURLList.size() <= 1) {
			strRltPath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strRltPath = strLast.substring(strFirst.length());
		}
		return strRltPath;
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
	 * Reads the album name, start position, base URL and bookmark from the launching intent. It
	 * then picks the local root, loads the album list and shows the first image.
	 */
	private void initData() {
		Intent intent = getIntent();
		String strAlbum = intent.getStringExtra("album_name");
		strAlbumName = strAlbum;

		Log.i(TAG, "initData: album_name=" + strAlbum);

		int imgPos = intent.getIntExtra("image_pos", 0);
		// Stored one lower because next() adds one before viewing: image_pos 3 becomes 2 here,
		// then 3, so mDataAlbum.get(3) is shown.
		iImgPos = imgPos - 1;

		Log.i(TAG, "initData: image_pos=" + imgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// A base URL containing the download directory marks a local album; its relative path is
		// then measured from that directory instead of the web root.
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

		strFilename = strAlbum;

		String strWebImgRootURL = Protocals.strHomeRootURL;
		// Album entries are always resolved against the web root and the wallLocal directory,
		// whichever root was picked above.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();

		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);

		mPath = DefUtils.strWallLocal;

		next();
	}

	/**
	 * Binds the views and wires prev/next to the navigation methods. It also adds the ad banner
	 * under adlayout and preloads the five scroller animations, starting the first one.
	 */
	private void initView() {
		imgView = (ImageView) this.findViewById(R.id.image);
		if (imgView == null) {
			Log.i(TAG, "imgView is null");
		}
		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);

		progressBar = (ProgressBar) this.findViewById(R.id.img_progressbar);
		txtProgress = (TextView) this.findViewById(R.id.txt_progress);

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
		AdRequest adRequest = new AdRequest();
		mAdView.loadAd(adRequest);
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		// mbAdView survives across instances, so a banner dismissed earlier is hidden at once.
		if (!mbAdView) {
			mAdView.setVisibility(View.GONE);
		}

		mAdView.setOnClickListener(new View.OnClickListener() {

			@Override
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
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at index 0, which is what keeps prev() from moving below zero;
	 * next stays visible because next() handles the end itself.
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
	 * At the last index it asks whether to leave instead of advancing. Example: with 5 entries and
	 * iImgPos 4, goMoreImg runs; with iImgPos 2 it becomes 3. An empty album always reaches
	 * goMoreImg, since 0 - 1 is -1.
	 */
	private void next() {
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos = iImgPos + 1;
			viewImg(iImgPos);
		}
	}

	/**
	 * Reads the field iImgPos rather than iPos and does nothing when it is outside the album list.
	 * A cached file is shown immediately; otherwise a download starts if the network is up, or a
	 * toast reports it is not.
	 */
	public void viewImg(int iPos) {
		if ((iImgPos < mDataAlbum.size()) && (iImgPos >= 0)) {
			// Value 2 reaches MyHandler as SHOW_PROGRESSBAR, so the bar and percent text become
			// visible here.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);

			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());

			Protocals.Album album = mDataAlbum.get(iImgPos);

			Object[] arrObjects = getObjectList(album);

			String strLocalFile = (String) arrObjects[1];
			if (FileUtil.fileExist(strLocalFile)) { // file is existent
				// The previous image is recycled before decoding, so only one full-size bitmap is
				// held at a time.
				if (mBitmap != null && (!mBitmap.isRecycled())) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile((String) arrObjects[1]);
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}
				// Value 3 reaches MyHandler as DISMISS_PROGRESSBAR, hiding the bar once the cached
				// image is shown.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else { // download in local phone
				if (bConn && !bLocal) {
					mBitmap = null;
					bDownloading = true;
					// A new task per image; it returns at once, and the image is shown later when
					// myHandler receives NOTIFY_DATA.
					QueryImgTask qit = new QueryImgTask();
					qit.execute(arrObjects);
				} else {
					myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT); // dismiss

					String msgString = this.getResources().getString(
							R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(this.getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			// Scrolling runs even while a download is pending, when mBitmap is null; MyHandler
			// scrolls again once the file arrives.
			reajustbtn();
			redjustImgPos();
			
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}

	/**
	 * Scrolls against a 960-pixel reference width. On large and normal screens the offset comes
	 * from getOffsetX; when mBitmap is null, getOffsetX falls back to 960 / 4 = 240. Small screens
	 * scroll by the screen width.
	 */
	private void redjustImgPos() {
		int iWidth = 960;
		if (isLargeScreen()) {
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			if (isNormalScreen()) {
				mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
			} else {
				mhsv.smoothScrollTo(iScreenWidth, 0);
			}
		}
	}

	private void prev() {
		iImgPos = iImgPos - 1;
		viewImg(iImgPos);
	}

	/** pass album obj, get object URL, Local File, thread count and name */
	private Object[] getObjectList(Protocals.Album album) {
		// Index 0 is the remote URL, 1 the local path, 2 the download thread count as text, and 3
		// the entry name. Dropping "sm_" turns a thumbnail name into the full-size one: "sm_a.jpg"
		// gives remote strImgUrl + "a.jpg" and local strLocalRoot + strRelativePath + "a.jpg".
		// Local albums leave the network fields blank.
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
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + (String) arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + (String) arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + (String) arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + (String) arrObjects[3]);
		
		return arrObjects;
	}


	/**
	 * On an OK result from the save request, the directory from the M_DIR extra is prefixed to
	 * strFilename; otherwise the name is used alone. Writing needs strFilename and strFilePath to
	 * be non-null, and mBitmap is written as JPEG at quality 100. Any exception is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String strDir = "";
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}

		try {
			if (bDownloadSuccess && (strFilename != null)
					&& (strFilePath != null)) {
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

	/**
	 * Back finishes the activity and is still passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds a save item with id 1002 next to the inflated wallpaper menu; onOptionsItemSelected
	 * dispatches on that same id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.wp_image_menu, menu);
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Always returns true, so every item counts as handled, including ones matching neither case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.set_wallpaper:			
			setWallpaperFun();
			break;
		case 1002:			
			saveWallpaperFun();			
			break;
		}
		return true;
	}

	/**
	 * Adds strBookMark through a BookMarkUtil bound to bookmark.xml in the download directory.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Composes and applies the wallpaper on a worker thread, so the blocking dialog can be shown
	 * meanwhile; an IOException is only printed before the dialog is dismissed.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, this
				.getResources().getString(R.string.title_setWallpaper), this
				.getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread() {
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

	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this, this
				.getResources().getString(R.string.title_saveWallpaper), this
				.getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread() {
			public void run() {
				String strVersion = DefUtils
						.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;

				// Clamps the index before use: -1 becomes 0, and an index equal to the list size
				// drops by one.
				if (iImgPos < 0) {
					iImgPos++;
				}

				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}

				Protocals.Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) (getObjectList(album))[1];
				// Keeps only the text after the last separator: ".../cd/a.jpg" gives "a.jpg".
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Measures the display and asks getResizeScale for a fitting size, scaling only when that size
	 * differs from the image's.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();


		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int iSize[] = getResizeScale(iWidthImg, iHeightImg,
				iWidthPhone, iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = bitmap;
		if ((iSize[0] != iWidthImg) || (iSize[1] != iHeightImg)) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap,
					iSize[0], iSize[1], false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone while keeping its aspect ratio, bounded by whichever side
	 * overflows more. Example: 1000x500 on 480x800 gives ratios 2.08 and 0.625, so 480x240;
	 * 600x1600 gives 1.25 and 2.0, so 300x800. An image that already fits is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
		int iSize[] = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
		} else {
			return iSize;
		}

		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {

			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;

			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
			}
		}

		return iSize;
	}

	/**
	 * Delegates straight to the superclass.
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);

	}

	/**
	 * OK finishes with RESULT_OK so the caller can offer more images; Cancel just closes the
	 * dialog and leaves the last image shown.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(ImgActivity.this)
				.setTitle(
						ImgActivity.this.getResources().getString(
								R.string.title_notice))
				.setMessage(
						ImgActivity.this.getResources().getString(
								R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						ImgActivity.this.getResources().getString(
								R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();

								ImgActivity.this.setResult(RESULT_OK,
										intent);
								finish();
							}
						})
				.setNegativeButton(
						ImgActivity.this.getResources().getString(
								R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * Both orientation tests must pass. Example: 480x800 passes both, and so does 800x480. 320x480
	 * fails the first test (320 < 480 and 480 < 800), so it is not large.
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

		boolean bScreenWidth = (iScreenWidth >= LARGE_SCREEN_WIDTH)
				|| (iScreenHeight >= LARGE_SCREEN_HEIGHT); // portrait
		boolean bScreenHeight = (iScreenWidth >= LARGE_SCREEN_HEIGHT)
				|| (iScreenHeight >= LARGE_SCREEN_WIDTH); // landscape

		if (bScreenWidth && bScreenHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test with the normal thresholds: 320x480 passes, while 240x320 fails both, and such
	 * screens use the 240x320 fallback elsewhere.
	 */
	public boolean isNormalScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		boolean bScreenWidth = (iScreenWidth >= NORMAL_SCREEN_WIDTH)
				|| (iScreenHeight >= NORMAL_SCREEN_HEIGHT); // portrait
		boolean bScreenHeight = (iScreenWidth >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenHeight >= NORMAL_SCREEN_WIDTH); // landscape

		if (bScreenWidth && bScreenHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Missing parent directories are created before the file is opened. PNG is lossless, so the
	 * quality argument of 100 has no effect.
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
	 * Builds a canvas twice the screen width and tiles the image around the centre. The right
	 * strip of the source goes on the left, the whole image in the middle, and the left strip on
	 * the right. Example: screen width 320 gives a 640 canvas with fLeft 160, so the drawn ranges
	 * are 0-160, 160-480 and 480-640. Images at least 800 high are returned untouched.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();


		if (iImgHeight >= LARGE_SCREEN_HEIGHT) { // 800
			return bmBackground;
		}

		int ivWidth = iScreenWidth * 2;
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);

		Rect rtSrc;
		RectF rtDst;
		float fLeft;

		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		if (isLargeScreen()) {

			fLeft = (ivWidth - fXWidth) / 2;
			Bitmap bmpTmp = bmBackground;
			// On large screens the source is first stretched to exactly the screen size, so the
			// source rectangles below can use screen coordinates.
			Bitmap bmpScale = ScaleBitmap(bmpTmp, iScreenWidth, iScreenHeight);

			Log.i(TAG, "bmScale1");
			rtSrc = new Rect(bmpScale.getWidth()
					- Math.round(fLeft), 0,
					iScreenWidth, iScreenHeight);
			rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			Log.i(TAG, "bmScale2");
			// With left reset to 0 and right still at the full width, this pass draws the entire
			// image into the middle slot.
			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			rtSrc.right = (int) Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		} else {
			if (isNormalScreen()) {
			} else {
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}

			Log.i(TAG, "fXWidth = " + fXWidth);
			Log.i(TAG, "fYHeight = " + fYHeight);

			fLeft = (ivWidth - fXWidth) / 2;
			rtSrc = new Rect(bmBackground.getWidth()
					- Math.round(fLeft), 0,
					bmBackground.getWidth(), bmBackground.getHeight());
			rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
					Math.round(fLeft), (iScreenHeight - fYHeight) / 2
							+ fYHeight);

			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			rtSrc.left = 0;
			rtDst.left = fLeft;
			rtDst.right = fLeft + fXWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

			rtSrc.right = (int) Math.round(fLeft);
			rtDst.left = ivWidth - fLeft;
			rtDst.right = ivWidth;
			canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
		}

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bm;
	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping its aspect ratio;
	 * RGB_565 drops any alpha.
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

	/** horizontal scroll offset that centers the image scaled to the given height */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Example with the 960 reference and height 800: a 1920x1080 image has ratio 0.5625, below
		// 0.833, so it scales to 1922 * 800 / 1080, that is 1422 wide, and the offset is (1422 -
		// 960) / 2 = 231. Images that do not overflow, or a null bitmap whose exception is caught,
		// give 960 / 4 = 240.
		int iOffset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iOffset = iStardWidth / 4;
		return iOffset;
	}

	/**
	 * Large screens get the bitmap back unchanged. Otherwise the image is scaled to the view
	 * height (the screen height, or 320 on small screens) keeping its aspect, then drawn on a
	 * white canvas as wide as the scaled image and as tall as the screen. Example: 1024x768 on
	 * 320x480 gives 640x480.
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
			if (!isNormalScreen()) {
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}

			int ivWidth = (int) fXWidth * 2;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;

			// scale the image to the view height, keeping its aspect ratio
			int iScaleH = (int) fYHeight;
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iOffsetX;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}
			// The image is centred vertically only when its scaled height exceeds the screen;
			// otherwise it sits at the top over the white fill.
			int iOffsetY = (iScaleH - iScreenHeight > 0) ? (iScreenHeight - iScaleH) / 2 : 0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * doInBackground returns right after starting work, so its result carries no download outcome;
	 * completion is reported only through myHandler.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(final Object[] arrParams) {
			File file = new File((String) arrParams[1]);

			Boolean bResult;
			// A file that appeared since viewImg checked is shown directly through NOTIFY_DATA,
			// with the path in obj.
			if (file.exists()) { // already exist
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				bResult = true;
			} else { // begin downloading
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;

				// Index 2 of getObjectList's array, "1" for remote albums, becomes the
				// MultiDownloadNew thread count.
				int startThread = Integer.parseInt((String) arrParams[2]);

				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);

				final String strAlbumImage = (String) arrParams[1];
				// Downloads arrParams[0] into arrParams[1], with DefUtils.strWallTemp as its
				// working folder.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// watch the download progress on a separate thread
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs until the download reports 100 percent or bDownloading is false,
						// posting the percent text every 200 ms. It then posts NOTIFY_DATA with
						// the path only on a full download; otherwise it hides the bar.
						long lastdata = 0;

						long curtime = new Date().getTime();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while ((multiDownload.getPercntInt() < 100)
								&& bDownloading) {
							try {
								// poll every 200 ms
								Thread.sleep(200);
								curtime = new Date().getTime();

								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// MyHandler has no case for -1, so an interrupted sleep only
								// reaches super.handleMessage.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}// end while

						Message m = new Message();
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

	}

	/**
	 * Runs every UI change requested by the worker threads on the thread that created it. Codes 5,
	 * 6 and 7 have no case and fall through to the superclass.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int SHOW_MSG = 8;

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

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
		 * Every message, handled or not, is also passed to super.handleMessage after the switch.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// obj must be the local file path. The old bitmap is recycled, the file decoded and
			// widened, the bar hidden, the scroller repositioned and the next animation started.
			case NOTIFY_DATA: // Download end
				String strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				if (mBitmap != null && (!mBitmap.isRecycled())) {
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
			case SHOW_DOWNLOAD_PERCENT:
				// Late percent messages are dropped when bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) (msg.obj));
				}
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_MSG:
				// Shows the bundle's INFO text in an alert whose two buttons only close it; an
				// empty bundle shows nothing.
				Bundle bundle = msg.getData();
				if (null != bundle) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					alertBuilder = alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					alertBuilder.show();
				}

				break;
			}

			super.handleMessage(msg);
		}

	}// end MyHandler

}
