/*
 * Shows one image at a time from a list of file paths passed in the starting intent, with
 * prev/next buttons, and can set the shown image as the wallpaper. Every move goes through
 * viewImg, which may play the next MP3 from the ring folders and vibrate, depending on
 * preferences. It then decodes the file into curBitmap, pads or rescales it with combinHImageS2B,
 * updates button visibility, scrolls the horizontal view and starts the next animation in a fixed
 * rotation. curBitmap is shared by display, scroll offset and the wallpaper action. onPause saves
 * iPlayPos and releases the MediaPlayer, and viewImg recreates the player when it is null.
 */
package com.quarilio.coolCar.wallpaper;

import android.app.ProgressDialog;
import android.app.Service;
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
import com.quarilio.coolCar.R;
import com.quarilio.coolCar.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity";

	/**
	 * Pixel thresholds; isLargeScreen and isNormalScreen accept either orientation, so an 800x480
	 * landscape display also counts as large.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * Index into list of the image on screen, taken from the img_pos extra and defaulting to -1
	 * when that extra is absent.
	 */
	private int iImgPos = 0;

	private ImageView imgView;
	private ArrayList<String> list;
	private ProgressDialog progressDialog;
	private ImageButton btnPrev, btnNext;
	private Bitmap curBitmap;

	/**
	 * Index into musicList of the last track played; viewImg advances it before use and wraps it
	 * modulo the list size.
	 */
	private int iPlayPos = 0;
	private MediaPlayer player;
	private ArrayList<String> musicList;
	private boolean bRing, bVibrate;
	private Vibrator vibrator;

	private HorizontalScrollView mhsv;
	/**
	 * Counter for the next entry in animations, used modulo its size; it only ever grows.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		// May be null, in which case reajustbtn hides both buttons.
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Tracks come from a version-specific folder under the ring path plus the download folder;
		// getRings returns an empty list for a missing folder, so musicList is never null.
		String strRingDir = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Returns the player to the idle state once a track ends.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});

		// initView must run first, because viewImg uses imgView, the buttons, mhsv and animations
		// set up there.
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

		// The banner id is the fourth entry of the splash screen's ad list; no banner is added
		// when that list has fewer than four entries.
		if (SplashActivity.mAdsList.size() > 3) {
			String sAds = SplashActivity.mAdsList.get(3);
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
		// Plays the first animation and moves iAnimPos to 1, so the viewImg call that follows
		// starts the second.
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
	 * Shows prev only when an earlier image exists and next only when a later one exists; a null
	 * or empty list hides both. Example: size 3 at position 2 gives prev visible and next gone.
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
	 * Steps back one image, staying at 0 when already there; viewImg still runs, so sound,
	 * vibration and animation repeat.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * Steps forward, clamped to the last index; list must be non-null here.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {

		// Sound plays only when both the ring preference and the back-play preference are on. The
		// index advances before use, so the first image after startup plays the track after the
		// saved one.
		if (this.bRing && AppPreference.getBackPlay()) {
			iPlayPos++;

			if (musicList.size() > 0) {
				// Example: iPlayPos 5 with 3 tracks gives index 2.
				iPlayPos = iPlayPos % musicList.size();

				try {
					// player is null after onPause released it, so a fresh one is created when the
					// activity is shown again.
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; the calls after it still run.
					if (!fMP3.exists())
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					if (player.isPlaying()) {
						player.stop();
					}
					// reset puts the player into the idle state, the only state from which
					// setDataSource is allowed.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bVibrate && vibrator != null) {
			vibrator.vibrate(1000);
		}

		// iPos must be a valid index into a non-null list.
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Recycling the previous decode frees its pixel memory before the next file is loaded.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}

			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		// The animation runs even when the image file is missing.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * On large or normal screens, the offset centers the image as if it were scaled into a box 960
	 * wide and screen-height tall. On smaller screens it scrolls by one screen width.
	 */
	private void scrollImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Copies curBitmap so the background thread works on its own pixels even if viewImg later
	 * recycles curBitmap. The dialog is dismissed from that thread after setWallpaper, whether or
	 * not an IOException was thrown.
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
	 * Compares raw pixel sizes, not density, in either orientation.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Creates the parent folders when they are missing, then writes bm as a JPEG at quality 100;
	 * failures only print a stack trace.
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
	 * Stretches the whole source into an iWidth by iHeight RGB_565 bitmap without keeping its
	 * aspect ratio.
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
	 * Scales the image to cover an iStardWidth by iStardHeight box, keeping the aspect ratio, and
	 * returns half the width overflow, which centers it. Example: a 1200x800 image in a 960x800
	 * box has ratio 0.667 < 0.833, so its width is 1200*800/800=1200 and the offset is
	 * (1200-960)/2=120. When the scaled width fits the box, or on an exception such as a null
	 * bitmap, it returns a quarter of the box width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = iStardWidth;
			int iScaledH = iStardHeight;
			float fRatioI = iImgHeight * 1.f / iImgWidth;
			float fRatioS = iStardHeight * 1.f / iStardWidth;
			if (fRatioI < fRatioS) {
				// fit to the standard height
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				// fit to the standard width
				iScaledH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {

				int iOffset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		super.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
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
	 * Returns the image size unchanged when it fits the phone; otherwise it scales by the larger
	 * of the two ratios so both sides fit. Example: a 1000x800 image on a 480x800 phone gives
	 * ratios 2.08 and 1.0, so width wins and the result is 480 by 800*480/1000=384.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if ((iWImg <= iWPhone && iHImg <= iHPhone)
				|| (iWImg <= iWPhone && iHImg <= iHPhone)) {
			return iSize;
		}
		double dRatioW = iWImg * 1.0 / iWPhone;
		double dRatioH = iHImg * 1.0 / iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double) (iHPhone) / iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) (iWPhone) / iWImg));
		}
		return iSize;
	}

	/**
	 * On large screens it returns the input unchanged. Otherwise it scales the image to the screen
	 * height, or to 320 on small screens, keeping the aspect ratio, and draws it onto a black
	 * bitmap as wide as the scaled image and as tall as the screen. A scaled height above the
	 * screen height is shifted up by half the difference. Example: on a 320x480 screen, a 1000x500
	 * image becomes 960x480 on a 960x480 canvas.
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
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;

			float fRatio = iImgHeight * 1.f / iImgWidth;
			float fRatioScreen = fYHeight / ivWidth;
			int iScaleH = (int) fYHeight;
			// fYHeight is truncated to int first, then multiplied before the integer division.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2 : 0;
			canvas.drawBitmap(bmScale, iOffsetX,
					(iScaleH - iScreenHeight) > 0 ? (iScreenHeight - iScaleH)
							/ 2 : 0, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}

	private static final int MENU_WALLPAPER = 1001;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_WALLPAPER, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_WALLPAPER:
			setWallpaperFun();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns absolute paths of files whose names end in .mp3 in any letter case, in listFiles
	 * order, which is not sorted.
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

		// listFiles returns null when the directory does not exist
		if (fRings != null) {
			for (File file : fRings) {
				tmplst.add(file.getAbsolutePath());
			}
		}
		return tmplst;
	}

	/**
	 * Saves the track position so the next onCreate continues from it, then stops and releases the
	 * player and nulls it so viewImg builds a new one.
	 */
	@Override
	protected void onPause() {
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying())
				player.stop();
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
	 * Turning ring off stops the current track at once, and turning vibrate off cancels a running
	 * vibration; other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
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
