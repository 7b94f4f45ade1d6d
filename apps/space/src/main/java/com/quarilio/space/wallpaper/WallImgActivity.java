/*
 * Shows one image at a time from a list of image file paths passed in the launching intent, lets
 * the user step back and forth through it, and can set the shown image as the system wallpaper.
 * Each step runs through viewImg. It may play the next MP3 in a ring playlist and vibrate, then
 * decodes the file into curBitmap, fits it to the screen with combinHImageS2B, updates the arrow
 * buttons and scroll position, and plays the next animation in a fixed cycle. The ring position is
 * read from preferences in onCreate and written back in onPause, where the player is also
 * released; viewImg creates a new player when it finds none.
 */
package com.quarilio.space.wallpaper;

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
import com.quarilio.space.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the two arrow buttons and changes to the ring and vibrate settings while the
 * screen is open.
 */
public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "WallImgActivity";
	/**
	 * Pixel thresholds for isNormalScreen; either orientation counts, so 320x480 and 480x320 both
	 * qualify.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * Pixel thresholds for isLargeScreen, checked the same way in both orientations.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private Bitmap curBitmap;

	private ArrayList<String> list;

	/**
	 * Index into list of the image being shown; prev and next keep it within 0 to size-1.
	 */
	private int iImgPos;

	private ProgressDialog progressDialog;
	private ArrayList<Animation> animations;
	/**
	 * Counts the animations started; taken modulo the animation count, so the five animations play
	 * in turn.
	 */
	private int iAnimPos = 0;

	private HorizontalScrollView mhsv;

	private boolean bRing, bVibrate;

	private ArrayList<String> musicList;

	private MediaPlayer player;

	private Vibrator vibrator;

	/**
	 * Index into musicList of the last ring played; it is incremented and wrapped before each play
	 * and kept in AppPreference between visits.
	 */
	private int iPlayPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		// The list holds image file paths, each opened with new File in viewImg.
		list = (ArrayList<String>) intent
				.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Bundled rings come from a version-specific folder and are followed by downloaded rings,
		// so the playlist lists bundled rings first.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		// After a track ends the player is reset to idle, so the next viewImg can give it a new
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

		AdView adView = new AdView(WallImgActivity.this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// The first animation plays at once and iAnimPos becomes 1, so the first viewImg plays the
		// second one.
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
	 * Hides prev at the first image and next at the last, and hides both for a null or empty list.
	 * For example, with 3 images at position 2 only prev is visible.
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
			if (iImgPos < (list.size() - 1)) {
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
	 * Steps back one image; at position 0 the decrement is undone, so the same image is shown
	 * again and the ring, vibration and animation still run.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos += 1;
		}

		viewImg(iImgPos);
	}

	/**
	 * Steps forward one image; at the last position the increment is undone and the same image is
	 * shown again.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos -= 1;
		}

		viewImg(iImgPos);

	}

	/**
	 * Plays a ring only when the ring setting and the back-play preference are both on and at
	 * least one MP3 was found; vibration and display follow.
	 */
	private void viewImg(final int iPos) {

		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos++;
			if (musicList.size() > 0) {
				// Wraps the position: with 3 rings and iPlayPos 2, the increment gives 3 and the
				// modulo gives 0.
				iPlayPos = iPlayPos % musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; the code still goes on to try playing it.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}

					if (player.isPlaying()) {
						player.stop();
					}
					// MediaPlayer must be in the idle state before setDataSource, which reset
					// ensures even after a stop.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// Resets so the player is idle again for the next attempt.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		if (bVibrate && vibrator != null) {
			// Vibrates for 1000 ms on each image change.
			vibrator.vibrate(1000);
		}

		final String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {

			// The previous bitmap is recycled before the next decode so its pixel memory is freed.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			Bitmap bitmapTmp = null;

			if (curBitmap != null) {
				// The fitted copy is displayed, while curBitmap keeps the full decoded image for
				// scroll offsets and for setting the wallpaper.
				bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {

				// decodeFile returned null here, so the view is cleared.
				imgView.setImageBitmap(curBitmap);
			}


			reajustbtn();
			scrollImgPos();


		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}

		// Runs whether or not the image file existed.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

	}

	/**
	 * On screens of at least normal size, scrolls to getOffsetX for a 960-pixel-wide target (three
	 * widths of 320) at iScreenHeight; on smaller screens it scrolls to iScreenWidth.
	 */
	private void scrollImgPos() {
		if (isLargeScreen() || isNormalScreen()) {

			int iWidth = 3 * 320;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);

		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Works on a copy of curBitmap, so the background thread has its own bitmap even if viewImg
	 * recycles curBitmap meanwhile. The thread fits the copy and sets it as the wallpaper off the
	 * UI thread, and the dialog is dismissed after success or an IOException.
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
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * True when the display is at least 480x800 in either orientation; for example 800x480
	 * landscape qualifies.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dm.density);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the display is at least 320x480 in either orientation, so every large screen also
	 * counts as normal.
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
	 * Writes bm as a JPEG at quality 100, creating the parent directories first when they are
	 * absent; if the stream can't be opened it returns without writing.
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
	 * Stretches the whole source into an iWidth by iHeight RGB_565 bitmap without keeping the
	 * aspect ratio; RGB_565 has no alpha channel.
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
	 * Fits the image into the target box and returns half the width overflow as the scroll offset,
	 * or a quarter of the target width when nothing overflows or an exception is caught. For
	 * example, a 2000x800 image in 960x480: ratio 0.4 < 0.5, so height 480, width 1200, offset
	 * (1200-960)/2 = 120.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int i = iStardWidth / 4;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = iImgWidth, iScaleH = iImgHeight;
			final int iYDivision = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;

			} else {
				iScaleW = iStardWidth;
				iScaleH = iStardWidth * iImgHeight / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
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
		Bitmap resizeBmp = null;
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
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
	 * Returns the image size unchanged if it fits the screen; otherwise it scales by whichever
	 * side overflows more, keeping the aspect ratio. For example, 1000x500 on 480x800 gives ratios
	 * 2.08 and 0.625, so the result is 480x240.
	 */
	private int[] getResizeScale(final int iWImg, final int iHImg,
			final int iWPhone, final int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}
		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;
		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
		}

		return iSize;
	}

	// On smaller screens the image is scaled to the screen height and drawn on a black canvas.
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		// Large screens get the bitmap back unchanged; other screens get a new bitmap drawn on a
		// black canvas.
		Bitmap bm = null;
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iScaleW = iImgWidth, iScaleH = iImgHeight;

		if (isLargeScreen()) {
			bm = bmBackground;
			Log.i(TAG, "L");
		} else {

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			// Below normal size a fixed 240x320 target replaces the display size.
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			final int iYDivision = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / iYDivision;

			// Scales to the target height and keeps the aspect ratio: a 600x400 image at height
			// 320 becomes 480x320.
			iScaleH = (int) fYHeight;
			iScaleW = iScaleH * iImgWidth / iImgHeight;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			// The canvas takes the real screen height, so a shorter scaled image leaves black
			// below it.
			bm = Bitmap.createBitmap(iScaleW, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			// The canvas is as wide as the scaled image, so only the vertical offset applies.
			int iOffsetX = 0, iOffsetY = 0;
			// A scaled image taller than the screen gets a negative offset that centres it
			// vertically: 500 on a 480-pixel screen gives -10.
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}

		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// onOptionsItemSelected matches id 1001 to start setting the wallpaper.
		menu.add(0, 1001, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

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
	 * Lists .mp3 files, matched case-insensitively, in strDir as absolute paths, in the order
	 * listFiles returns them. listFiles returns null for a missing or unreadable directory, which
	 * gives an empty list here.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return (filename.toLowerCase().endsWith(".mp3"));
			}
		});
		if (fRings != null) {
			for (File file : fRings) {
				tmplst.add(file.getAbsolutePath());
			}
		}

		return tmplst;
	}

	@Override
	protected void onPause() {
		try {
			// Saves the ring position so the next visit continues the playlist, then stops and
			// releases the player and cancels any vibration.
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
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

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Turning the ring setting off stops and resets a playing track; turning it on takes
		// effect only at the next image change.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing) {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				// cancel stops a vibration already in progress.
				vibrator.cancel();
			}
		}
	}

}
