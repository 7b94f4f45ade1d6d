/*
 * Shows one image at a time from a list of file paths passed in the launching intent, stepped with
 * prev and next buttons, and sets the current image as wallpaper from the menu on a background
 * thread. Every step runs viewImg, which may play the next mp3 from the ring directories and
 * vibrate according to preferences, decodes the file into curBitmap, fits it with combinHImageS2B,
 * updates the buttons, scrolls the view and starts the next of five cycled animations. onPause
 * releases the player and stores the ring position for the next onCreate, and preference changes
 * switch ringing and vibration on or off.
 */
package com.quarilio.love.wallpaper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.love.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity";

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private ImageView imgView;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	/**
	 * Paths taken from the intent's "img_list" extra, indexed by iImgPos.
	 */
	private ArrayList<String> list;

	/**
	 * Index of the shown image; it starts at the intent's "img_pos" (-1 when absent), and prev and
	 * next keep it within 0 to list.size()-1.
	 */
	private int iImgPos;

	private Bitmap curBitmap;

	private ProgressDialog progressDialog;

	private HorizontalScrollView mhsv;

	private ArrayList<Animation> animations;

	/**
	 * Next animation to start; it is taken modulo animations.size(), so with five animations the
	 * sequence runs 0,1,2,3,4,0 and so on.
	 */
	private int iAnimPos = 0;

	// rings

	private ArrayList<String> musicList;

	private Vibrator vibrator;

	/**
	 * Position in musicList of the last ring played; it is restored from AppPreference in onCreate
	 * and saved in onPause, so playback continues on the next visit.
	 */
	private int iPlayPos;

	private boolean bRing;

	private boolean bVibrate;

	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));
		// rings
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Built as strRingPath + "version/" + version + "/", so rings are looked up per app
		// version; its mp3s come first in musicList, followed by downloaded ones, and iPlayPos
		// indexes this combined order.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Leaves the player idle once a ring ends; viewImg resets it again before each new ring
		// anyway.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});

		// initView must run first because viewImg uses imgView, the buttons, mhsv and the
		// animations list.
		initView();
		viewImg(iImgPos);
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		// *******************完成对广告的申请*****************//
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();

		// init animation
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Starts animation 0 and leaves iAnimPos at 1, so the viewImg call from onCreate
		// immediately runs the second animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev1:
			prev();
			break;
		case R.id.next1:
			next();
			break;
		default:
			break;
		}
	}

	/**
	 * Prev is hidden at index 0 and next at the last index, and a null or empty list hides both;
	 * for example, with size 3 and index 2, prev shows and next is hidden.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		}

		if (list != null && list.size() > 0) {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
			}
			if (iImgPos < list.size() - 1) {
				btnNext.setVisibility(View.VISIBLE);
			} else {
				btnNext.setVisibility(View.GONE);
			}
		} else {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}

	/**
	 * Clamps at 0: from index 0 the decrement is undone and the same image is shown again, which
	 * also replays the ring, the vibration and the animation.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * iPos must be a valid index into list. Ring playback runs only when bRing and the back-play
	 * preference are both set; iPlayPos advances before use, so a saved position of 2 with three
	 * rings plays index 0.
	 */
	private void viewImg(int iPos) {
		// rings
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();
				try {
					// player is null after onPause released it, so a new one is created on demand.
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only raises a toast; playback is still attempted and any
					// resulting exception is caught below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					// A playing player must be stopped, and every player reset, before
					// setDataSource.
					if (player.isPlaying()) {
						player.stop();
					}
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// Returning the player to idle lets the next viewImg set a new data source.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}
		// vibrate
		if (bVibrate && vibrator != null) {
			vibrator.vibrate(1000);
		}
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous bitmap is recycled before the next decode to free its memory; curBitmap
			// keeps the unscaled decode used for scrolling and the wallpaper, while the view gets
			// the fitted copy.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// When decoding fails, the view is given null and shows nothing.
				imgView.setImageBitmap(curBitmap);
			}
			reajustbtn();
			scrollImgPos();
		} else {
			// For a missing file the buttons and scroll position stay as they were, but the
			// animation below still runs.
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * On normal or large screens the view scrolls by getOffsetX for a 960-pixel target width
	 * (twice LARGE_SCREEN_WIDTH); smaller screens scroll by the screen width.
	 */
	private void scrollImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 2 * LARGE_SCREEN_WIDTH;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Does nothing until an image has decoded. The copy gives the worker thread its own bitmap, so
	 * viewImg recycling curBitmap meanwhile cannot affect it; an IOException from setWallpaper is
	 * only logged, and the dialog is dismissed either way.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.title_setWallpaper), getResources().getString(
				R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * True when the display, in either orientation, is at least 480x800; for example, 480x854 and
	 * 854x480 qualify, while 320x480 does not.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Same test against 320x480, so a 240x320 display is neither normal nor large.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates missing parent directories, then writes bm as a JPEG at quality 100; if the stream
	 * cannot be opened, it returns without writing.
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
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stretches all of bmSrc onto a new iWidth x iHeight RGB_565 bitmap, so the aspect ratio holds
	 * only if the caller's size keeps it.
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
	 * Returns the offset that centres an image scaled to iStardHeight when its scaled width
	 * exceeds iStardWidth, and otherwise iStardWidth/4. Example with 960 by 800 and a 1920x1080
	 * image: 0.5625 < 0.833, so the scaled width is 1920*800/1080 = 1422 and the offset is
	 * (1422-960)/2 = 231. A null bitmap throws inside the try, and the default is returned.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = iStardWidth / 4;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW, iScaledHeight;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaledHeight = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW <= iStardWidth) {
				return iOffset;
			}
			iOffset = (iScaleW - iStardWidth) / 2;
			Log.i(TAG, "getOffsetX=" + iOffset);
			return iOffset;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iOffset;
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
	 * Returns the image size unchanged when it fits within the phone size; otherwise it scales to
	 * fit, led by the larger of the width and height ratios. Example: 1000x500 on 480x800 gives
	 * ratios 2.08 and 0.625, so the result is 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {

		} else if (iWImg > iWPhone || iHImg > iHPhone) {

		} else {
			return iSize;
		}

		double dRatioW = ((double) iWImg) / ((double) iWPhone);
		double dRatioH = ((double) iHImg) / ((double) iHPhone);

		// 取比例大的那个值
		if (dRatioH > dRatioW) {
			iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
			iSize[1] = iHPhone;

		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
		}

		return iSize;
	}

	/**
	 * On large screens the bitmap is returned unchanged. Otherwise the image is scaled to the
	 * screen height (or to 320 below normal size), keeping its aspect ratio, and drawn on a black
	 * canvas of the scaled width and the screen height; for example, on 320x480 a 600x400 image
	 * becomes 720x480.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		float fXWidth;
		float fYHeight;
		if (isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240f;
				fYHeight = 320f;
			}

			int ivWidth = (int) fXWidth * 2;

			float fRatio = (float) iImgHeight / iImgWidth;
			float fRatioY = fYHeight / ivWidth;

			// 原始图 先按分辨率放大缩小
			int iScaleH = (int) fYHeight;
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			// 裁剪后的图
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX, iOffsetY;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}

			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			} else {
				iOffsetY = 0;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * set menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1001 is matched in onOptionsItemSelected to start setWallpaperFun.
		menu.add(0, 1001, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * just handle menu item click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1001:

			setWallpaperFun();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects the absolute paths of files ending in .mp3 in any letter case; listFiles gives no
	 * defined order, so the playlist order follows the file system.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmpList = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}

		});
		// listFiles returns null when the directory is missing
		if (fRings != null) {
			for (File file : fRings) {
				tmpList.add(file.getAbsolutePath());
			}
		}
		return tmpList;
	}

	/**
	 * Stores the ring position before releasing the player, and sets player to null so viewImg
	 * builds a new one when images are viewed again; any exception is only logged, so
	 * super.onPause still runs.
	 */
	@Override
	protected void onPause() {

		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
			}
			if (player != null) {
				player.release();
			}
			player = null;
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Keys match case-insensitively and any other key is ignored. Turning ringing off stops and
	 * resets a playing player, and turning vibration off cancels any vibration in progress.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing && player != null && player.isPlaying()) {
				player.stop();
				player.reset();
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
	}

}
