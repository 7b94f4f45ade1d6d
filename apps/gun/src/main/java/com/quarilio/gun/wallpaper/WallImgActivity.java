/*
 * Shows a full-screen viewer that steps through a list of image file paths passed in the starting
 * intent, one image at a time inside a horizontal scroll view. Each step goes through viewImg,
 * which does four things in order: it may play the next mp3 from two ring directories, it may
 * vibrate, it decodes and rescales the image with combinHImageS2B, and it updates the buttons and
 * scroll position. After that it starts the next animation from a rotating set. The decoded image
 * in curBitmap is shared with the wallpaper menu action. The ring index is saved in onPause and
 * read back in onCreate.
 */
package com.quarilio.gun.wallpaper;

import android.app.ProgressDialog;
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
import com.quarilio.gun.R;
import com.quarilio.gun.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the prev and next buttons, this activity listens for the ring and vibrate preference
 * toggles.
 */
public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "WallImgActivity";
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	/**
	 * Index into list of the image being shown; it is -1 when the intent carries no "img_pos"
	 * extra.
	 */
	private int iImgPos;
	private ArrayList<String> list;
	/**
	 * Holds the unscaled decode of the current file, while the view shows the combined copy made
	 * from it. The old one is recycled before each new decode.
	 */
	private Bitmap curBitmap;
	private ProgressDialog progressDialog;
	private HorizontalScrollView mhsv;
	/**
	 * Grows by one on every animation start and is taken modulo the list size, so the five
	 * animations play in turn.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;
	private MediaPlayer player;
	private ArrayList<String> musicList;
	/**
	 * Index into musicList; viewImg increments it before each play and onPause stores it as a
	 * preference.
	 */
	private int iPlayPos;
	private Vibrator vibrator;
	private boolean bRing;
	private boolean bVibrate;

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

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The versioned ring folder is read first and the download folder is appended, so
		// versioned rings come first in musicList.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		// Resetting on completion returns the player to idle, so the next viewImg can set a new
		// data source.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});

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

		// Uses slot 3 of the shared ad id list; the banner is only added when that list has at
		// least four entries.
		int iIndex = 3;
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);

			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// Here index 0 plays and iAnimPos becomes 1, so the viewImg call from onCreate continues
		// with animation 1.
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
		}
	}

	/**
	 * Hides prev at index 0 and next at the last index, and hides both when the list is empty or
	 * null. For example, with size 3 and position 2, prev is visible and next is gone.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		}
		if (list == null || list.size() <= 0) {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			return;
		}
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
	}

	/**
	 * Clamped at 0: from 0 the index goes to -1 and back to 0, so the same image reloads and the
	 * ring, vibration and animation fire again.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * Clamped at list.size() - 1 the same way as prev.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		// background ringing
		if (bRing && AppPreference.getBackPlay()) {
			// The index is incremented and then wrapped. For example, a saved position of 4 with 3
			// files gives 5 % 3 = 2. With no files the index still grows but nothing plays.
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; the play attempt still goes ahead, and
					// any exception it raises lands in the catches below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}
					if (player.isPlaying()) {
						player.stop();
					}
					// reset puts the player in the idle state that setDataSource requires, whether
					// it was playing, stopped or freshly created.
					player.reset();
					player.setDataSource(strMP3);
					// prepare is synchronous, so the file is loaded on the UI thread before start.
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// On a state error the player is reset to idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// vibrator
		if (bVibrate && vibrator != null) {
			// Every image change vibrates for 1000 ms when the vibrate preference is on.
			vibrator.vibrate(1000);
		}

		// display image
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Recycling before decoding frees the previous pixels, so two full-size decodes are
			// never held at once.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// When the decode fails, curBitmap is null here, so the view is cleared.
				imgView.setImageBitmap(curBitmap);
			}
			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		// The animation advances even when the image file does not exist.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {

		// On normal and large screens the scroll offset is measured against a fixed 960-pixel
		// width; smaller screens scroll by iScreenWidth.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(
					getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * The ARGB_8888 copy gives the worker thread its own bitmap, so the next viewImg can recycle
	 * curBitmap without touching it. The dialog is dismissed on the worker thread whether or not
	 * setWallpaper throws IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.title_setWallpaper), getResources().getString(
				R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					WallImgActivity.this.setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Accepts either orientation. For example, 720x1280 and 800x480 are large, and 320x480 is not.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts at least 320x480 in either orientation, so every large screen is also normal.
	 */
	public boolean isNormalScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new android.util.DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the bitmap as JPEG at quality 100. createNewFile is only tried when the parent folder
	 * had to be created, and the FileOutputStream creates the file in the other case.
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
	 * Stretches the whole source into exactly iWidth by iHeight in RGB_565 by drawing the full
	 * source rect onto the full destination rect, so the aspect ratio is not kept.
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
	 * Defaults to a quarter of the standard width. When the image is relatively wider than the
	 * standard box, its width is scaled to fill the box height, and the offset becomes half the
	 * overflow, which centers it. For example, with a 960x800 box and a 1600x800 image, iScaleW =
	 * 1600 and the offset is (1600 - 960) / 2 = 320. A null bitmap, or a zero height on that path,
	 * ends in the catch and keeps the default.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW = iStardWidth;
			int iScaleH = (int) iImgHeight * iStardWidth / iImgWidth;
			if (fRatioI < fRatioS) {
				iScaleW = (int) iImgWidth * iStardHeight / iImgHeight;
			}
			if (iScaleW > iStardWidth) {
				iOffset = (int) (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iOffset;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = null;
		int iHeightImg = (int) bitmap.getHeight();
		int iWidthImg = (int) bitmap.getWidth();
		DisplayMetrics dm = new android.util.DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return null;
	}

	/**
	 * Fits the image inside the phone size while keeping its aspect, and only when it exceeds
	 * either dimension; smaller images come back unchanged. For example, 1000x500 on 480x800 gives
	 * ratios 2.08 and 0.625, so the width side wins and the result is 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iSize[] = { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone || iWImg > iWPhone
				|| iHImg > iHPhone) {
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			if (dRatioH > dRatioW) { // caculate width when height same
				iSize[0] = (int) (iWImg * (iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else { // caculate height when width same
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (iWPhone / (double) iWImg));
			}
		}
		return iSize;
	}

	/**
	 * Returns the input unchanged on large screens. Otherwise it scales the image to a target
	 * height and draws it on a black canvas that is the scaled width by the screen height. For
	 * example, on a 320x480 screen a 1024x768 image becomes 640x480.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				// Screens below normal use a fixed 240x320 target in place of the real size.
				fXWidth = 240f;
				fYHeight = 320f;
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatio = (float) iImgHeight / iImgWidth;
			float fRatioScreen = fYHeight / ivWidth;
			int iScaleH = (int) fYHeight;
			// The multiplication runs before the integer division to keep precision; an image
			// height of zero throws ArithmeticException here.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			// The black fill shows where the scaled image is shorter than the canvas. For example,
			// on a 240x400 screen the 320-pixel-high image leaves an 80-pixel black strip at the
			// bottom.
			canvas.drawColor(Color.BLACK);

			int iOffsetX = (iScaleW - ivWidth > 0) ? (iScaleW - ivWidth) / 2 : 0;
			// When the scaled image is taller than the screen, the y offset is negative and
			// centers it vertically; otherwise the image is top-aligned.
			canvas.drawBitmap(bmScale, iOffsetX,
					(iScaleH - iScreenHeight > 0) ? (iScreenHeight - iScaleH)
							/ 2 : 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		}

		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The id 1001 is matched in onOptionsItemSelected to start setWallpaperFun.
		menu.add(Menu.NONE, 1001, 0,
				R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 1001:
			setWallpaperFun();
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Collects absolute paths of files ending in .mp3 in any letter case; the order follows
	 * listFiles.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		// listFiles returns null when the directory is missing
		if (fRings != null) {
			for (File f : fRings) {
				tmplst.add(f.getAbsolutePath());
			}
		}
		return tmplst;
	}

	@Override
	protected void onPause() {
		try {
			// Saving the ring index lets the next onCreate continue the sequence.
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			// Clearing the reference makes viewImg build a new player on its next ring.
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
	 * Turning ring off stops and resets a playing player; turning vibrate off cancels any
	 * vibration in progress.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing) {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			}
		} else if (key
				.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
		
	}
}
