/*
 * Shows the images of one album full-screen inside a horizontal scroll view, one at a time, moved
 * through with prev and next buttons. initData reads the album name, start position and base URL
 * from the launching intent, gets the album list from Protocals and calls next() to show the first
 * image. viewImg decodes the local file when it exists; otherwise QueryImgTask starts a download,
 * and its polling thread reports progress and completion to MyHandler, which decodes, pads,
 * displays and scrolls on the main thread. mBitmap holds the last decoded full image and is shared
 * by display, set-wallpaper and save, and a replaced bitmap is recycled first. Menu items set the
 * padded image as wallpaper or save it as a file, each on a background thread behind a progress
 * dialog.
 */
package com.quarilio.DJ.wallpaper;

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
import com.quarilio.DJ.R;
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
	private ImageView imgView;
	
	private String strAlbumName;

	private ImageButton btnPrev;
	private ImageButton btnNext;

	private ArrayList<Animation> animations;
	private int iAnimPos = 0;

	private HorizontalScrollView mhsv;

	private String strImgUrl;
	private String strFilePath;
	private String strPath;
	private String strBookMark = "";

	/**
	 * Thresholds for isLargeScreen and isNormalScreen, which test each pair in both orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	private int iDownloadSize;
	private int iFileSize;

	private static final int REQUEST_SAVE = 1;
	private static final int NOTIFY_CHANGED = 0;

	private static boolean mbAdView = true;
	private AdView mAdView;

	View.OnClickListener mOnClickListener;

	private ProgressBar progressBar;
	private TextView txtProgress;

	/**
	 * The polling thread keeps running, and percent text keeps updating, only while this is true;
	 * viewImg sets it before each download.
	 */
	private boolean bDownloading = true;

	/**
	 * Index into mDataAlbum of the image on screen; initData stores the intent position minus one
	 * so that the first next() lands on the requested image.
	 */
	private int iImgPos;
	/**
	 * Full-size decoded image; the view may show a padded copy built from it instead.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;

	private static String mPath;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	private int iAlbumnum;

	/**
	 * Holds the root path or URL followed by the album's base URL; getRelativePath turns these two
	 * entries into strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	/**
	 * True when the base URL contains the download directory; getObjectList then gives no remote
	 * URL, thread count or thumbnail name.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";

	private static final int BUFFERSIZE = 1 * 1024;
	/**
	 * These activity-level codes differ from MyHandler's; every message sent in this class uses
	 * MyHandler's codes.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_PROGRESS = 1;

	/**
	 * On screens that are not large, scales the image to a target height, keeping its aspect
	 * ratio, and draws it on a white RGB_565 canvas as wide as the scaled image. Example: on a
	 * 320x480 screen a 640x480 image becomes 640 wide and 480 high. On a small screen the target
	 * is 320 high, so the same image gives 320*640/480 = 426 wide. Large screens get the input
	 * bitmap back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = ImgActivity.this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iWidthImg = bmBackground.getWidth();

		int iHeightImg = bmBackground.getHeight();

		if (!isLargeScreen()) {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;

			}

			int ivWidth = (int) fXWidth * 2;

			float fRatioI = ((float) (iHeightImg) / iWidthImg);
			float fRatioS = (fYHeight / ivWidth);

			int iScaleH = 0;
			int iScaleW = 0;

			// Scale to the target height, keeping the aspect ratio
			iScaleH = (int) fYHeight;
			// Multiplying before dividing keeps the integer result from truncating to zero when
			// the image is taller than it is wide.
			iScaleW = (int) fYHeight * iWidthImg / iHeightImg;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			// The canvas uses the real screen height rather than fYHeight, so on small screens any
			// rows the scaled image does not cover stay white.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);

			int iOffsetX = 0;
			int iOffsetY = 0;

			// ivWidth was just set to iScaleW, so only the vertical offset can be non-zero; it is
			// half of the amount by which the scaled height exceeds the screen height.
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
	 * For images under 800 pixels high, builds a canvas twice the screen width and fills it with
	 * three strips so the picture appears to wrap around. The centre strip is the whole image, the
	 * left strip repeats its rightmost fLeft columns and the right strip repeats its leftmost
	 * fLeft columns. Example: on a 480x800 screen ivWidth is 960 and fLeft is (960-480)/2 = 240.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = ImgActivity.this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();

		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			Bitmap bm = Bitmap
					.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {

				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// Width of each side strip: half of what remains after the centre strip.
				float fLeft = (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Rect rtSrc;
				RectF rtDst;
				Log.i(TAG, "bmScale1");
				// bmpScale is exactly the screen width, so this source rectangle covers its
				// rightmost fLeft columns.
				rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				// The rectangles are reused: a source left of 0 makes it the whole image, and the
				// destination moves to the centre slot.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// The source now narrows to the leftmost fLeft columns, drawn into the right-hand
				// strip.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;

				}

				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);

				float fLeft = (ivWidth - fXWidth) / 2;

				// Here the source rectangle is in the original image's coordinates and covers its
				// full height, so each strip is squeezed into a vertical band fYHeight high.
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				// The band is centred vertically; on a 240x400 screen using the 320-high target,
				// it runs from 40 to 360.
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

	// Falls back to a quarter of the width when the image needs no centring
	// or cannot be measured
	private int getOffsetX(Bitmap bInimg, int iStardWidth,
			int iStardHeight) {
		int iOffsetX = 0;
		int iScaleH = 0;
		int iScaleW = 0;
		// Integer division by a zero image height throws ArithmeticException and a null bitmap
		// throws NullPointerException; both are caught and lead to the quarter-width fallback.
		try {

			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			iOffsetX=iStardWidth/2;
			float fRatioI = ((float) (iImgHeight) / iImgWidth);
			float fRatioS = ((float) iStardHeight / iStardWidth);

			// A relatively wider image is scaled to the target height so its width overflows.
			// Example: 1920x1080 into 960x800 gives 0.5625 < 0.833, so the scaled size is 1422x800
			// and the offset is (1422-960)/2 = 231.
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iStardHeight * iImgWidth / iImgHeight;

			} else {
				iScaleW = iStardWidth;
				iScaleH = iStardWidth * iImgHeight / iImgWidth;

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

	/**
	 * Returns false only when the screen is below 480x800 in both dimensions, in either
	 * orientation. 320x480 gives false; 480x800 and 800x480 both give true.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		final float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {

			return false;

		} else {

			return true;

		}

	}

	/**
	 * Same test with the 320x480 limits: 240x320 gives false and 320x480 gives true. Callers treat
	 * "not large and not normal" as a small screen with a 240x320 target.
	 */
	public boolean isNormalScreen() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;

		} else {
			return true;

		}

	}

	/**
	 * Stretches the whole source into exactly iWidth by iHeight without keeping the aspect ratio;
	 * the result is a new RGB_565 bitmap with no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {

		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;

	}

	/**
	 * Adds the bookmark string passed in the launching intent to bookmark.xml in the download
	 * directory, through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	private ProgressDialog progressDialog = null;
	/**
	 * Shows an indeterminate dialog, then pads mBitmap and hands it to setWallpaper off the UI
	 * thread; the dialog is dismissed whether or not setWallpaper throws IOException, because the
	 * catch does not rethrow.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,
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

	/**
	 * Writes mBitmap into a folder for the current app version under strWallPath, reusing the file
	 * name of the image's local path.
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),getResources().getString(R.string.msg_setWallpaper_body),
				true);

		new Thread(new Runnable() {
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				// Keep the position inside the album before looking it up
				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] obj = getObjectList(album);

				// Keeps only the last path segment of the local file, so a local path ending in
				// abc.jpg saves as curVerWallPath plus abc.jpg, encoded as PNG whatever the
				// extension.
				String strImgFile = (String) obj[1];
				int iPos = strImgFile.lastIndexOf(File.separator);
				strImgFile = strImgFile.substring(iPos + 1);
				strImgFile = curVerWallPath + strImgFile;
				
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
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = null;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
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
	 * Leaves the size unchanged when the image fits the screen; otherwise it scales by the
	 * dimension that overflows more. Example: 1200x900 on 480x800 gives ratios 2.5 and 1.125, so
	 * the width is bound and the result is 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		int[] iSize = new int[2];

		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (!((iWImg <= iWPhone) && (iHImg <= iHPhone))) {

			if (!((iWImg <= iWPhone) && (iHImg <= iHPhone))) {

				double dRatioW = ((double) iWImg) / ((double) iWPhone);
				double dRatioH = ((double) iHImg) / ((double) iHPhone);

				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
					iSize[1] = iHPhone;

				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));

				}

			}

		}

		return iSize;

	}

	/**
	 * Hides prev on the first image; next stays visible because next() on the last image offers to
	 * leave.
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
	 * At the last index this asks to leave instead of advancing. With an empty album iAlbumnum is
	 * 0, so even the starting -1 meets the test and the dialog appears at once.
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
	 * The range check and the lookup use the field iImgPos; the iPos argument is not read, so
	 * callers must set the field first.
	 */
	public void viewImg(int iPos) {

		if (iImgPos < mDataAlbum.size() && iImgPos >= 0) {
			// Posted through the handler so the view change runs on the main thread's queue.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

			Boolean bConn = NetworkUtil
					.isNetworkAvailable(getApplicationContext());

			Protocals.Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);

			String strLocalFile = (String) arrObjects[1];
			// A local copy always wins; a download starts only when the file is missing and a
			// network is available.
			if (FileUtil.fileExist(strLocalFile)) {

				// Frees the previous image's pixels before decoding the next one.
				if (mBitmap != null) {
					if (!mBitmap.isRecycled()) {
						mBitmap.recycle();

						mBitmap = null;
					}
				}

				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);

				} else {
					// mBitmap is null when decoding fails, so the view is cleared.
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
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}

			// These also run right away on the download path, where mBitmap is null until the file
			// arrives; NOTIFY_DATA repeats the scroll and animation then.
			reajustbtn();

			redjustImgPos();

			// iAnimPos grows on every image and the modulo cycles through the five loaded
			// animations in turn.
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		}

	}

	/**
	 * Small screens scroll by one screen width; other screens scroll to getOffsetX's result for a
	 * fixed 960-wide box at screen height.
	 */
	private void redjustImgPos() {

		if (!isLargeScreen() && !isNormalScreen()) {

			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {

			mhsv.smoothScrollTo(getOffsetX(mBitmap, LARGE_SCREEN_WIDTH * 2, iScreenHeight), 0);

		}

	}

	/**
	 * Relies on reajustbtn hiding the button at index 0; viewImg's range check shows nothing for a
	 * negative index.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	// [0] remote url, [1] local file, [2] download thread count, [3] thumbnail name
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		// Strips every "sm_" to turn the thumbnail name into the full-size name: sm_abc.jpg
		// becomes abc.jpg.
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";

		} else {
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			// Thread count as text; QueryImgTask parses it with Integer.parseInt.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	private String strFilename;

	/**
	 * After REQUEST_SAVE returns OK, the chosen directory from M_DIR becomes the prefix; otherwise
	 * strDir stays empty and the path is the bare album name. mBitmap is written as JPEG at
	 * quality 100, and any exception ends the write without a message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		switch (requestCode) {
		case REQUEST_SAVE:

			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}

		try {
			if ((bDownloadSuccess) && (strFilename != null)
					&& (strFilePath != null)) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {

					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					Intent i = new Intent("");
					i.setData(Uri.fromFile(file));
					sendBroadcast(i);
				}
				fos.close();
			}
		} catch (Exception exception) {
		}

	}

	private boolean bclickable = true;

	/**
	 * Creates missing parent directories before opening the stream; the PNG format is lossless, so
	 * the quality value has no effect on it.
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
			e.printStackTrace();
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

	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * params follow getObjectList's layout. The method returns as soon as the download starts,
		 * so completion is reported by the polling thread and not by the task's own result.
		 */
		protected Object doInBackground(Object... params) {
			Boolean bResult = true;
			File file = new File((String) params[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {

				Log.i(TAG, "In downloading...");

				String bookFolderTMP = DefUtils.strWallTemp;
				int startThread = Integer.parseInt((String) params[2]);

				Log.i(TAG, (String) params[0]);
				Log.i(TAG, (String) params[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) params[1];
				// MultiDownloadNew gets the thread count, remote URL, destination path and temp
				// folder, in that order.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) params[0], (String) params[1],
						bookFolderTMP);

				multiDownload.start();

				// Polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						long start = new Date().getTime();
						long currData = 0;
						long lastdata = 0;

						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						int iPercent = 0;
						// Every 200 ms it posts the current percent as text while the download is
						// below 100 and bDownloading is still true.
						while ((multiDownload.getPercntInt() < 100)&&(bDownloading)) {
							try {
								Thread.sleep(1 * 200);
								long end = new Date().getTime();
								currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								iPercent = -1;

								Message m = new Message();
								m.what = iPercent;
								myHandler.sendMessage(m);
							}

						}

						Message m = new Message();
						// The image is decoded only when the download reached 100 and was not
						// stopped; otherwise the progress bar is just hidden.
						if ((multiDownload.getPercntInt() == 100)&&(bDownloading)) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}else {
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
	 * Created through the no-argument constructor while the activity is constructed, so its
	 * messages run on the main thread's looper; this is how the background threads reach the
	 * views.
	 */
	class MyHandler extends Handler {
		private static final int SET_PAGEINFO = 5;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			// Sent without a file path.
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		public void handleMessage(Message msg) {

			String strImgName;
			Bitmap bitmapTmp;
			switch (msg.what) {

			case MyHandler.DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case MyHandler.SHOW_PROGRESSBAR:
				showProgress();
				break;
			// Does the same as viewImg's local-file branch, plus the scroll and animation that the
			// download path had to postpone.
			case NOTIFY_DATA:
				strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				if (mBitmap != null) {
					if (!mBitmap.isRecycled()) {
						mBitmap.recycle();

						mBitmap = null;
					}
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if (mBitmap != null) {
					bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}
				dismissProgress();

				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent messages that arrive after downloading stops are ignored.
				if (bDownloading){
					txtProgress.setText((String) msg.obj);
				}
				break;

			case SHOW_MSG:

				// Shows the text stored under the "info" key; both buttons only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(MyHandler.INFO));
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

			super.handleMessage(msg);
		}

	}

	private MyHandler myHandler = new MyHandler();

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * initView must come before initData, because initData ends in next(), and viewImg then uses
	 * the image view, scroll view, animations and progress widgets.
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
	 * Returns the last entry with the first entry's length cut off: root /r/ and base /r/a/b/ give
	 * a/b/. This requires the last entry to be at least as long as the first.
	 */
	private String getRelativePath(List<String> mDataURLList) {
		String strPath = "";
		int iSize = mDataURLList.size();
		if (iSize <= 1) {
			strPath = "";
		} else {
			String strHomePath = mDataURLList.get(0);
			String strLastPath = mDataURLList.get(mDataURLList.size() - 1);

			strPath = strLastPath.substring(strHomePath.length());
		}

		return strPath;
	}

	private void initData() {
		Intent intent = getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored minus one because next() increments first: image_pos 0 becomes -1, and next()
		// then shows index 0.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// Chooses local mode by looking for the download directory inside the base URL, so
		// base_url must be present in the intent.
		if (!(strImgUrl.indexOf(DefUtils.strWallDownload) > -1)) {

			bLocal = false;
			strLocalRoot = DefUtils.strWallLocal;

			mDataURLList.add(Protocals.strHomeRootURL);

		} else {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);

		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		String strWebImgRootURL = Protocals.strHomeRootURL;

		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		// Cached so that next() can test for the last image without reading the list size again.
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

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
		// mbAdView is static, so a banner hidden after a click stays hidden in later instances of
		// this activity within the same process.
		if (mbAdView == false) {
			mAdView.setVisibility(View.GONE);
		}
		// Hide the banner for the rest of the session once it was clicked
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

		// The first animation plays at creation and leaves iAnimPos at 1, so the first image gets
		// the next animation in the list.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(this.getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Finishes, and the key still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// Item id 1002 is added in code and matched in onOptionsItemSelected, so it must not clash
		// with ids in wp_image_menu.
		menu.add(Menu.NONE, 1002, 0, R.string.menu_set_save)
				.setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case 1002: {
			saveWallpaperFun();
			break;
		}

		case R.id.set_wallpaper: {

			setWallpaperFun();

			break;
		}

		}
		// Returns true for every item, so every selection counts as handled.
		return true;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}
	
    /**
     * OK finishes with RESULT_OK and an empty intent so the caller can react; Cancel just closes
     * the dialog and leaves the last image on screen.
     */
    public void goMoreImg(){
        new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.title_notice))
            .setMessage(getResources().getString(R.string.tips_lastimg))
            .setIcon(R.drawable.icon)
            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Intent intent = new Intent();
            		ImgActivity.this.setResult(RESULT_OK, intent);
                	finish();
                }
            })
            .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

}
