/*
 * Displays one wallpaper image at a time from an album list, lets the user step forward and back
 * through it, and can set the current image as the wallpaper or save it. initData reads the album
 * name, start position and base location from the launching Intent, loads the entry list through
 * Protocals, then calls next() to show the first image. viewImg either decodes a cached file or
 * starts a QueryImgTask download, whose polling thread reports progress and completion to
 * MyHandler on the UI thread. Each shown bitmap is re-composed by combinHImageS2B to fit the
 * screen height inside a HorizontalScrollView, then scrolled and animated. mBitmap holds the
 * decoded current image; the display, save and set-wallpaper paths all share it, and it is
 * recycled before each replacement.
 */
package com.quarilio.iphoneTandroid.wallpaper;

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
import com.quarilio.iphoneTandroid.R;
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
import java.util.Date;
import java.util.List;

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
	/**
	 * Zero-based index into mDataAlbum of the image on screen; next(), prev(), viewImg() and
	 * saveWallpaperFun() all read and move it.
	 */
	private int iImgPos;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private int iAlbumnum;
	private ProgressBar progressBar;
	private TextView txtProgress;

	private String strFilePath;
	private String strFilename;
	private String strAlbumName;
	private String strImgUrl;
	private boolean bclickable = true;
	/**
	 * Gate for the download poller and percent display: the poll loop keeps running and percent
	 * text is applied only while this is true; viewImg sets it before each download.
	 */
	private boolean bDownloading = true;

	/**
	 * Full-size decoded image for the current position; the composed copy is only given to the
	 * ImageView, while save and set-wallpaper start again from this one.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Entries of the current album as returned by Protocals.getCategories; its size sets iAlbumnum
	 * and the upper bound for navigation.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();

	/**
	 * Holds exactly two entries after initData, a root first and the base URL second, so that
	 * getRelativePath can strip the root from the base.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * Thresholds for isNormalScreen and isLargeScreen, checked in both portrait and landscape
	 * order.
	 */
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;
	/**
	 * Part of the base URL that follows the root; appended to strLocalRoot to mirror the remote
	 * folder layout in the local cache.
	 */
	private String strRelativePath = "";

	/**
	 * True when the base URL points inside the download folder, in which case images are read only
	 * from disk and no remote URL is built.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	private ProgressDialog progressDialog = null;
	/**
	 * Running counter; taken modulo the animation count so each image change plays the next of the
	 * five animations in turn.
	 */
	private int iAnimPos = 0;

	private HorizontalScrollView mhsv;

	private ArrayList<Animation> animations;

	private String strPath;
	private static String mPath;

	private AdView mAdView;
	/**
	 * Static, so once the ad has been clicked and hidden it stays hidden for every later instance
	 * in the same process.
	 */
	private static boolean mbAdView = true;
	View.OnClickListener mOnClickListener;

	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that builds the
	 * activity, the main thread; worker threads post here instead of touching views.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		// initView must run before initData, because initData ends in next(), which uses the image
		// view, buttons, scroll view and animation list that initView sets up.
		initView();
		initData();
	}

	// get relative path from url
	private String getRelativePath(List<String> mURLList) {
		String relativePath;
		if (mURLList.size() <= 1) {
			relativePath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			// Strips the first entry's length from the front of the last one, so the last must
			// start with the first: "root/" and "root/cat/" give "cat/"; a last entry shorter than
			// the first makes substring throw.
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

	private void initData() {
		Intent intent = getIntent();

		strAlbumName = intent.getStringExtra("album_name");
		Log.i(TAG, "initData: album_name=" + strAlbumName);

		iImgPos = intent.getIntExtra("image_pos", 0);
		// The extra is shifted down by one because next() increments before showing: image_pos 3
		// becomes 2, then next() moves to index 3, and the log prints 3.
		iImgPos = iImgPos - 1;

		Log.i(TAG, "initData: image_pos=" + (iImgPos + 1));
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// A base URL inside the download folder is treated as local content, so the cache root and
		// the strip prefix both become the download folder rather than the remote root.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}

		mDataURLList.add(strImgUrl);
		// Computed only after both the root and the base URL are in the list, since it needs the
		// last and the first entries.
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = strAlbumName;

		String strWebImgRootURL = Protocals.strHomeRootURL;
		// Loads the entry list for this base URL; if it is empty, iAlbumnum is 0 and the next()
		// below goes straight to the last-image dialog.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

		mPath = DefUtils.strWallLocal;

		// Shows the starting image, or shows the last-image dialog when the start position is
		// already at or past the final entry.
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

		// Previous and next only move iImgPos and redraw; the range checks live in next(),
		// viewImg() and reajustbtn().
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
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView.loadAd(new AdRequest());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		// Add the adView to it
		adLayout.addView(mAdView);

		if (mbAdView == false) {
			mAdView.setVisibility(View.GONE);
		}
		
		mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the ad hides it for this and later instances through the static flag.
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		animations = new ArrayList<Animation>();

		// add animations
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// The first animation plays on open, before any image is loaded, and advances iAnimPos so
		// the first image gets the second animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	private void reajustbtn() {
		// The previous button is hidden at the first entry so prev() cannot be pressed into a
		// negative index from there; the next button stays visible and reaches the end dialog
		// instead.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}

	private void next() {
		// At the last entry, next asks whether to leave the viewer instead of moving; otherwise it
		// advances and shows the new position.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	public void viewImg(int iPos) {
		// Bounds are checked on the field iImgPos, which is also the entry decoded below; the
		// parameter is not read, so callers must update iImgPos first.
		if (iImgPos >= mDataAlbum.size() || iImgPos < 0) {
			return;
		}
		myHandler.sendEmptyMessage(DISMISS_PROGRESS);

		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());

		Album album = mDataAlbum.get(iImgPos);
		// Builds the remote URL and the local cache path for this entry; only the local path is
		// used on the cached branch.
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {
			// The old bitmap is recycled before decoding the new one so that two full-size images
			// are not held at once.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if (mBitmap != null) {
				Bitmap bitmapTmp;
				// When decoding fails, the view is given null and no composition is attempted.
				bitmapTmp = combinHImageS2B(mBitmap);

				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(mBitmap);
			}

			myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);

		} else {
			// A missing file is fetched only with a network connection; the task receives the
			// whole array (URL, path, thread count, name) as its params.
			if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// Runs whether the image came from disk or a download was started, so buttons, scroll
		// position and animation update at once even while the download is still in progress.
		reajustbtn();
		redjustImgPos();
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void redjustImgPos() {
		// On normal and large screens the scroll target comes from getOffsetX with a fixed 960
		// width and the inherited iScreenHeight; if mBitmap is null there, getOffsetX falls back
		// to 240.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	// [0] remote url, [1] local file, [2] download thread count, [3] album name
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		// Removes every "sm_" from the entry name to get the file name used for both the remote
		// URL and the local cache path.
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			arrObjects[0] = "";
			// Local mode supplies only the disk path; the URL, thread count and name slots are
			// empty strings.
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot
					+ strRelativePath
					+ strBigName;
			// The thread count travels as a string and doInBackground parses it back with
			// Integer.parseInt.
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
		String strDir = "";
		// The directory comes only from a successful REQUEST_SAVE result; in every other case
		// strDir stays empty and the file name alone is used as the path.
		if (requestCode == REQUEST_SAVE && resultCode == Activity.RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			// The current bitmap is written as JPEG at quality 100, and only when all three
			// conditions hold; any exception, including from opening the stream, is swallowed.
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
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
		} catch (Exception ex) {

		}
	}

	
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity and is then still passed to the superclass handler.
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		// Item id 1002 is added in code next to the inflated menu, and onOptionsItemSelected
		// matches it by that literal id.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Returns true for every item, including ones not matched by either case.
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

	public void setBookMark() {
		// Records the bookmark string passed in the launching Intent into bookmark.xml under the
		// download folder.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}

		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
        // Composition and the wallpaper call run on a worker thread while an indeterminate dialog
        // is shown; IOException is printed and the dialog is dismissed either way.
        new Thread(new Runnable(){
		       public void run(){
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
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
        new Thread(new Runnable(){
		       public void run(){
				   String strVersion = DefUtils.getAppVersion(getApplicationContext());
				   // Saved images go under a per-app-version folder below strWallPath, taking the
				   // version from DefUtils.getAppVersion.
				   String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				   String strImgFile = "";
				   // iImgPos itself is adjusted before indexing, so the position the viewer uses
				   // moves as well.
				   if(iImgPos < 0) {
					   iImgPos++;
				   }
				   if(iImgPos >= mDataAlbum.size()) {
					   iImgPos--;
				   }
					Album album = mDataAlbum.get(iImgPos);
					Object[] arrObjects = getObjectList(album);
					strImgFile = (String) arrObjects[1];
					// Keeps only the file name of the cache path, the part after the last
					// separator, and places it in the version folder; saveBitmap writes mBitmap
					// there as PNG.
					strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
					saveBitmap(bmpCur,strImgFile);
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

		final int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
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
	 * Returns a {width, height} that fits the image inside the phone size, keeping the original
	 * size when both dimensions already fit; results are truncated to int.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}
		// Only too tall: height becomes the phone height and width scales by the same factor, so
		// 300x960 on 480x800 gives {250, 800}.
		if (iWImg <= iWPhone && iHImg > iHPhone) {
			iWImg = (int) (iWImg * ((double) iHPhone / iHImg));
			iSize = new int[] { iWImg, iHPhone };
			return iSize;
		}
		// Only too wide: iWImg is reused to hold the scaled height, so 960x400 on 480x800 gives
		// {480, 200}.
		if (iWImg > iWPhone && iHImg <= iHPhone) {
			iWImg = (int) (iHImg * ((double) iWPhone / iWImg));
			iSize = new int[] { iWPhone, iWImg };
			return iSize;
		}
		// iWImg > iWPhone && iHImg > iHPhone
		double dRatioW = (double) iWImg / iWPhone;
		// Both too large: the dimension with the larger overflow ratio is pinned to the phone
		// size; ties use the width branch, so 960x1600 on 480x800 gives {480, 800}.
		double dRatioH = (double) iHImg / iHPhone;
		if (dRatioH > dRatioW) {
			iWImg = (int) (iWImg * ((double) iHPhone / iHImg));
			iSize = new int[] { iWImg, iHPhone };
			return iSize;
		} else {
			iWImg = (int) (iHImg * ((double) iWPhone / iWImg));
			iSize = new int[] { iWPhone, iWImg };
			return iSize;
		}
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// Shown when next() is pressed on the last entry: OK returns RESULT_OK to the caller and
		// finishes, Cancel just closes the dialog and stays on the current image.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
			    .setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						ImgActivity.this.setResult(Activity.RESULT_OK, intent);
						ImgActivity.this.finish();
						
					}
				})
			    .setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		// Returns false only when both dimensions fall below 480x800 in either orientation:
		// 320x480 returns false, while 480x854 passes both checks and returns true.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH)
				&& (iScreenHeight < LARGE_SCREEN_HEIGHT)) {
			return false;
		}
		if ((iScreenWidth < LARGE_SCREEN_HEIGHT)
				&& (iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}

	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		// Same test with 320x480: 240x320 returns false, and 320x480 or 480x320 returns true.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH)
				&& (iScreenHeight < NORMAL_SCREEN_HEIGHT)) {
			return false;
		}
		if ((iScreenWidth < NORMAL_SCREEN_HEIGHT)
				&& (iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}

	void saveBitmap(Bitmap bm, String strFile)  {
		File path = new File(strFile);
		// Parent directories are created when missing before the stream is opened over the target
		// path.
		if (!path.getParentFile().exists()) {
			path.getParentFile().mkdirs();
			try {
				path.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
		} catch (Exception e) {
			return;
		}
		// Writes PNG, so the quality argument of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap combinHImage(Bitmap bmBackground) {
		Bitmap bm;

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Only images shorter than 800 pixels are rebuilt; taller ones are returned unchanged.
		if (iImgHeight < 800) {
			// The canvas is twice the screen width, so the image can be drawn centered with a
			// wrap-around strip on each side.
			int ivWidth = iScreenWidth * 2;
			int ivHeight = iScreenHeight;
			bm = Bitmap.createBitmap(ivWidth, ivHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			float fXWidth;
			float fYHeight;
			float fLeft;
			RectF rtDst;
			Rect rtSrc;
			// Large screens first stretch the image to exactly screen size, so the source
			// rectangles below are measured in screen pixels.
			if (isLargeScreen()) {
				fXWidth = (float) iScreenWidth;
				fYHeight = (float) iScreenHeight;
				fLeft = (ivWidth - fXWidth) / 2;
				android.graphics.Bitmap bmpScale = ScaleBitmap(bmBackground,
						iScreenWidth, iScreenHeight);
				Log.i(TAG, "bmScale1");
				// Three draws: the image's right edge fills the left margin, the whole image fills
				// the center, and its left edge fills the right margin; with a 480-wide screen,
				// fLeft is 240 and the center spans 240 to 720 of 960.
				rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// The source rectangle is narrowed to the left fLeft columns for the final strip
				// at the right edge.
				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				// Smaller screens draw the unscaled image into a 240x320 or screen-sized frame,
				// using the same three-strip layout and centered vertically.
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				if (isNormalScreen() == false) {
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				fLeft = (ivWidth - fXWidth) / 2;
				rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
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
			bmBackground = bm;
		}
		return bmBackground;
	}

	public android.graphics.Bitmap ScaleBitmap(android.graphics.Bitmap bmSrc,
			int iWidth, int iHeight) {
		// Stretches the whole source into a new RGB_565 bitmap of exactly the given size; the
		// aspect ratio is not preserved.
		android.graphics.Bitmap bmScale = android.graphics.Bitmap
				.createBitmap(iWidth, iHeight,
						android.graphics.Bitmap.Config.RGB_565);
		android.graphics.Canvas canvas;
		android.graphics.Rect rtSrc, rtDst;
		canvas = new android.graphics.Canvas(bmScale);
		rtSrc = new android.graphics.Rect(0, 0, bmSrc.getWidth(),
				bmSrc.getHeight());
		rtDst = new android.graphics.Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(android.graphics.Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {		
		// Default offset is a quarter of the standard width, 240 for 960; it is also what is
		// returned if the bitmap is null and the lookup throws.
		int iOffsetX = iStardWidth / 4;
		int iScaleW = 0;
		int iScaleH = 0;

		try {
			int iImgWidth = bInimg.getWidth();	
			int iImgHeight = bInimg.getHeight();			

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS =(float)iStardHeight /(float)iStardWidth;
			
				// Fits the image to the standard height when it is relatively wider than the
				// standard box; for 1000x500 in 960x800, the width scales to 1600.
				if(fRatioI < fRatioS) {
					iScaleW = iImgWidth * iStardHeight / iImgHeight;
					iScaleH = iStardHeight;
				} else {
					iScaleW = iStardWidth;
					iScaleH = iImgHeight * iStardWidth / iImgWidth;
				}
				// Centers the overflow: with a scaled width of 1600 in a box 960 wide, the offset
				// is (1600 - 960) / 2 = 320.
				if(iScaleW > iStardWidth) {
					iOffsetX =( iScaleW - iStardWidth)/2;
					Log.i(TAG, "getOffsetX=" + iOffsetX);
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return iOffsetX;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the bitmap back untouched; other screens get a copy scaled to the
		// frame height with the aspect ratio kept.
		if (!isLargeScreen()) {
			float fXWidth;
			float fYHeight;
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			// Screens below the normal threshold use a fixed 240x320 frame instead of the real
			// display size.
			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
			}
			// NORMAL SCREEN
			int ivWidth = (int) fXWidth * 2;
			float frateImg = (float) iImgHeight / (float) iImgWidth;
			float frateScreen = fYHeight / (float) ivWidth;

			int iScaleH = (int) fYHeight;
			// Width follows the aspect ratio at the frame height: 960x800 on a 320x480 screen
			// gives 576x480.
			int iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			android.graphics.Bitmap bmScale = ScaleBitmap(bmBackground,
					iScaleW, iScaleH);

			// The output is exactly as wide as the scaled image and as tall as the screen, so the
			// horizontal scroll view can pan across it.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int offset_x;
			int offset_y;
			// Because ivWidth was set to iScaleW, the horizontal offset is always 0; a vertical
			// offset appears only if the scaled height exceeds the screen height.
			if (iScaleW - ivWidth > 0) {
				offset_x = (iScaleW - ivWidth) / 2;
			} else {
				offset_x = 0;
			}
			if (iScaleH - iScreenHeight > 0) {
				offset_y = (iScreenHeight - iScaleH) / 2;
			} else {
				offset_y = 0;
			}
			canvas.drawBitmap(bmScale, offset_x, offset_y, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Runs on the main thread and carries out all view changes requested from the download and
	 * polling threads, keyed by its own constants below.
	 */
	class MyHandler extends Handler {
		private void notifyDataSetChanged() {
			Message m = new Message();
			m.what = NOTIFY_DATA;
			sendMessage(m);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * Messages whose what matches no case, such as the -1 sent on interrupt, fall through to
		 * super.handleMessage only.
		 */
		public void handleMessage(Message msg) {
			String strImgName;
			switch (msg.what) {
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text arrives as a ready-made string in msg.obj, for example "42%", and
				// is applied only while bDownloading is true.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case NOTIFY_DATA:
				strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				// Same recycle, decode and compose steps as the cached branch of viewImg, using
				// the file path passed in msg.obj.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = BitmapFactory.decodeFile(strImgName);

				if (mBitmap != null) {
					Bitmap bitmapTmp;
					bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}
				// After the image is in place, the progress views are hidden and the scroll
				// position is recomputed from the new mBitmap.
				dismissProgress();
				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++
						% animations.size()));
				break;
			// Shows the bundle's "info" string in a dialog; both buttons only close it.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();
				}
				break;

			}
			super.handleMessage(msg);
		}

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private static final int SET_PAGEINFO = 5;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

	}

	/**
	 * Downloads one image when its cache file is missing, or reports it at once when it exists;
	 * the actual work and polling run on separate threads that report back through myHandler.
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
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0L);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The return value is not read by the shown code.
			Object result = new Object();
			File file = new File((String) params[1]);

			// Covers a file that appeared between viewImg's check and this call: it is reported to
			// the handler as finished straight away.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				result = true;
			} else {
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				// params follow getObjectList's layout: [0] remote URL, [1] local file, [2] thread
				// count, [3] album name; the temp folder comes from DefUtils.
				int startThread = Integer.parseInt((String) params[2]);
				Log.i(TAG, (String) params[0]);
				Log.i(TAG, (String) params[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) params[1];

				// MultiDownloadNew is given the URL, target file and temp folder, and its progress
				// is then read through getPercntInt and getFileDownloadTotal.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);
				multiDownload.start();
				final Thread tdDownload;
				// Polling runs on its own thread, so doInBackground returns right after starting
				// it rather than waiting for the download.
				tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long lastdata = 0;
						long currData = 0;
						long timestart = new Date().getTime();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Every 200 ms the current percentage is sent as text until it reaches 100
						// or bDownloading is cleared.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								Date date = new Date();
								long timeend = date.getTime();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt sends what = -1, which matches no handler case, and
								// the loop then checks its condition again.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						Message m = new Message();
						// Success is reported with the file path only when the download reached
						// 100% and was not stopped; otherwise the progress views are simply
						// hidden.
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
				result = true;
			}
			return result;
		}

	}

}
