/*
 * Shows one image at a time from a list of file paths passed in the launching intent. Two buttons
 * step back and forth through the list, and the options menu sets the shown image as the
 * wallpaper. Each step through viewImg may play the next MP3 from two ring folders and vibrate,
 * then decodes the file into curBitmap and rescales it with combinHImageS2B. It then refreshes
 * button visibility, scrolls the horizontal view and starts the next animation in rotation. The
 * ring position is read from preferences on create and stored on pause, so the ring sequence
 * carries on between visits, and preference-change callbacks switch ringing and vibration while
 * the screen is open.
 */
package com.quarilio.hotSexy.wallpaper;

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
import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Use to show the picture
 * 
 */
public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String TAG = "WallImgActivity";
	/**
	 * Size thresholds for the screen checks; each pair is also tested with width and height
	 * swapped, so landscape displays match too.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Index into list of the image on display; prev and next keep it within 0..size-1.
	 */
	private int iImgPos;
	/**
	 * Grows by one at every animation start and is taken modulo the animation count, so the loaded
	 * animations play in turn.
	 */
	private int iAnimPos = 0;
	private ImageButton btnPrev, btnNext;
	private ImageView imgView;
	private ProgressDialog progressDialog;
	/**
	 * Full-size decode of the current file; recycled before the next decode and copied when set as
	 * wallpaper.
	 */
	private Bitmap curBitmap;
	private ArrayList<String> list;
	// for animation
	private ArrayList<Animation> animations;
	// gallery
	private HorizontalScrollView mhsv;

	// ring
	private boolean bRing;
	/**
	 * Index into musicList of the last ring played; it is incremented before each play, so the
	 * first play after create uses the stored position plus one.
	 */
	private boolean bVibrate;
	private int iPlayPos;
	/**
	 * Released and nulled in onPause; viewImg creates a new one when it finds it null.
	 */
	private MediaPlayer player;
	private Vibrator vibrator;
	/**
	 * MP3 paths, with the per-version ring folder first and then the download folder.
	 */
	private ArrayList<String> musicList;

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

		// Rings are looked up under ring path + "version/" + app version + "/", and downloaded
		// rings are appended after them, so indexes run through the version rings first.
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Resetting after a ring finishes returns the player to idle, so the next viewImg can give
		// it a new data source.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		// initView must run before viewImg, which uses imgView, the buttons, mhsv and animations.
		initView();
		viewImg(iImgPos);
	}

	/**
	 * Binds the views and click handlers, adds a banner ad, shows a hint toast and loads the
	 * animation set, then starts the first animation on the scroll view.
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		// ads
		if (SplashActivity.mAdsList.size() > 3) {
			String sAds = SplashActivity.mAdsList.get(3);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();
		// flash
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Plays entry 0 and moves iAnimPos to 1, so the viewImg call from onCreate then starts the
		// second animation.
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
	 * Hides prev at the first index and next at the last. For a list of 3, index 0 shows only
	 * next, 1 shows both and 2 shows only prev; a null or empty list hides both.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);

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

	private void prev() {
		// Stepping below zero is undone, so at index 0 the same image is simply shown again.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	private void next() {
		// Stepping past the last index is undone, so at the end the last image is shown again.
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * Handles ring and vibration first, then shows the file at iPos. If the file is missing, only
	 * a toast appears and the buttons and scroll stay as they were, but the animation still
	 * advances.
	 */
	private void viewImg(int iPos) {
		// ring, vibrator
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos++;
			if (musicList.size() > 0) {
				// Wraps the index: with 4 rings, a position of 3 becomes 4 after the increment and
				// then 0.
				iPlayPos %= musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only raises a toast; playback is still attempted, and an
					// exception of the three caught types ends the attempt.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}

					// Stop and reset bring the player back to idle, the state in which
					// setDataSource is accepted; prepare is synchronous and blocks until the file
					// is ready.
					if (player.isPlaying()) {
						player.stop();
					}
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException argEx) {
					argEx.printStackTrace();
				} catch (IllegalStateException stateEx) {
					// Reset returns the player to idle so a later image change can reuse it.
					player.reset();
					stateEx.printStackTrace();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}

		if (bVibrate && vibrator != null) {
			// Vibrates for one second on each image shown while vibration is on.
			vibrator.vibrate(1000);
		}

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous decode is recycled before the next one, so curBitmap never keeps more
			// than one full-size source.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			// decodeFile gives null for unreadable data, and the view is then cleared instead of
			// being scaled.
			if (curBitmap != null) {
				// The view gets the scaled copy, while curBitmap keeps the original for scrolling
				// and for the wallpaper.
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

		// flash
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {
		// On normal or large screens, scrolls to the offset that centres the image in a 960-wide
		// frame of iScreenHeight; otherwise scrolls by iScreenWidth. Both fields are inherited
		// from the base class.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			int iOffsetX = getOffsetX(curBitmap, iWidth, iScreenHeight);

			mhsv.smoothScrollTo(iOffsetX, 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Show Dialog while setting image to wallpaper
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The copy gives the worker thread its own bitmap even if viewImg recycles curBitmap
		// meanwhile; scaling and setting the wallpaper run off the UI thread, then the dialog is
		// dismissed.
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
	 * Determine the size of the current Screen
	 * 
	 * @return boolean
	 */
	public boolean isLargeScreen() {
		// True when the display is at least 480x800 in either orientation: 480x854 and 800x480
		// qualify, 320x480 does not.
		boolean rst = false;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			rst = true;
		}

		return rst;
	}

	/**
	 * Determine the size of the current screen
	 * 
	 * @return boolean
	 */
	public boolean isNormalScreen() {
		// True at 320x480 or more in either orientation, so every large screen also counts as
		// normal; callers test isLargeScreen first.
		boolean rst = false;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			rst = true;
		}

		return rst;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		// Writes bm as a JPEG at quality 100, creating missing parent folders first; if the stream
		// cannot be opened, the error is logged and nothing is written.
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

	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source into exactly iWidth x iHeight without keeping the aspect
		// ratio; RGB_565 has no alpha channel, so transparency is lost.
		Bitmap bmScale = Bitmap
				.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}

	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// If the image is wider in proportion than the frame, it is fitted to the frame height and
		// half the width overflow is returned. Example: frame 960x800, image 1200x600, ratio 0.5 <
		// 0.83, scaled width 1600, offset (1600-960)/2 = 320. Otherwise, or on any exception, the
		// result is a quarter of the frame width, 240 here.
		int iOffset = iStardWidth / 4;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			// Height is greater than the image height ratio
			int iScaleW, iScaled;
			if (fRatioI < fRatioS) {
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaled = ((iImgHeight * iStardWidth) / iImgWidth);
			}
			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffset);
			}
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

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = null;
		// The input bitmap is reused when getResizeScale keeps its size, avoiding an extra bitmap.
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

	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
		// Keeps the size when the image fits, else shrinks by the larger overflow ratio, keeping
		// the aspect. Example: 1000x500 on a 480x800 phone gives ratios 2.08 and 0.625, so width
		// wins and the result is 480x240.
		int[] iSize = { iWImg, iHImg };

		if ((iWImg > iWPhone || iHImg > iHPhone)
				&& (iWImg > iWPhone || iHImg > iHPhone)) {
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
	 * Image processing small screen
	 * 
	 * @param bmBackground
	 *            : source image
	 * @return the image unchanged on large screens, otherwise a copy scaled
	 *         to the screen height
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm = null, bmScale = null;

		int iScaleW = 0, iScaleH = 0;
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (isLargeScreen()) {
			Log.i(TAG, "L");
			bm = bmBackground;
		} else {
			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;

			if (isNormalScreen()) {

			} else {
				// Below the normal threshold, a fixed 240x320 target replaces the measured screen
				// size.
				fXWidth = 240;
				fYHeight = 320;
			}

			float fRatio = (float) iImgHeight / (float) iImgWidth;
			int ivWidth = (int) fXWidth * 2;
			float fRatioY = fYHeight / (float) ivWidth;

			// Fits the target height and keeps the aspect: height 320 with a 600x800 image gives
			// width 320*600/800 = 240.
			iScaleH = (int) fYHeight;
			iScaleW = ((int) fYHeight * iImgWidth) / iImgHeight;
			ivWidth = iScaleW;
			bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			// The output is as wide as the scaled image and as tall as the measured screen, and is
			// filled black first so any area the image does not cover stays black.
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			int iOffsetY = 0;
			// When the target height exceeds the real screen height, the negative offset moves the
			// image up by half the excess, so it is cropped evenly: a screen height of 300 and a
			// target of 320 give -10.
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			// make the image be center and show fully
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		bmBackground = bm;
		bm = null;

		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 is matched in onOptionsItemSelected to start setWallpaperFun.
		menu.add(0, 1001, 0, R.string.menu_set_wallpaper);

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
	
	// get local ring
	private ArrayList<String> getRings(String strDir) {
		// Collects absolute paths of files directly inside strDir whose names end in ".mp3" in any
		// letter case, in no guaranteed order; an unreadable folder also yields an empty list.
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);

		File[] fRings = fDir.listFiles(new FilenameFilter() {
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

	@Override
	protected void onPause() {
		try {
			// Saves the ring position for the next visit, then stops, releases and nulls the
			// player so viewImg builds a fresh one. Any exception is only logged, so super.onPause
			// still runs.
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
		// Only the ring and vibrate keys are handled; turning ringing off stops a playing ring and
		// resets the player for reuse.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();

			if (!bRing && player != null && player.isPlaying()) {
				player.stop();
				player.reset();
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();

			// Turning vibration off also cuts short any vibration in progress.
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
	}
}
