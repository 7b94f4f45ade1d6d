/*
 * Shows one image at a time from a list of file paths passed in the launching intent, steps
 * through the list with previous and next buttons, and offers an options-menu item that sets the
 * current image as the wallpaper. Each viewImg call can play the next mp3 from the ring folders in
 * turn and vibrate. It then decodes the file into curBitmap and fits it to the screen with
 * combinHImageS2B. Finally it updates the buttons, scrolls the horizontal view and starts the next
 * animation in a rotating list. onCreate must build the views and animations in initView before
 * its first viewImg call, because viewImg uses both. onPause saves the track position and releases
 * the player, and preference changes refresh the ring and vibrate flags.
 */
package com.quarilio.animal.wallpaper;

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
import com.quarilio.animal.R;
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
	 * Pixel thresholds used by isLargeScreen and isNormalScreen; each test accepts the display in
	 * either orientation, so width and height are also compared swapped.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * Id of the single options-menu item, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SETWALLPAPER = 1001;

	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	/**
	 * Index into list of the image on screen; prev and next keep it within 0 to size-1.
	 */
	private int iImgPos;
	private ArrayList<String> list;

	private HorizontalScrollView mhsv;

	private ProgressDialog progressDialog;
	/**
	 * Only ever grows; taken modulo the animation count, so the five animations play in order
	 * 0,1,2,3,4,0 and so on.
	 */
	private int iAnimPos = 0;

	private ArrayList<Animation> animations;
	// music
	private boolean bRing;
	private boolean bVibrate;
	private Vibrator vibrator;

	private ArrayList<String> musicList;
	/**
	 * Index of the last track played; viewImg increments it before playing, so a saved value of 2
	 * makes the next image start track 3.
	 */
	private int iPlayPos;
	private MediaPlayer player;
	/**
	 * Full-size decode of the current file; viewImg recycles it before decoding the next one, so
	 * only one decoded image is held at a time.
	 */
	private Bitmap curBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		Intent intent = getIntent();
		// Falls back to -1 when the extra is absent.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Builds the per-version ring folder as the ring path, then "version", then the app
		// version string, each ending in a separator.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		// Tracks from the version folder come first, then downloaded ones; missing folders just
		// add nothing.
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Returning the player to idle on completion lets the next viewImg give it a new
				// source.
				player.reset();
			}
		});

		// initView has to run first because viewImg uses imgView, the buttons, mhsv and
		// animations.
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
		// Create the banner ad and load a request.
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG)
				.show();

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Starts animation 0 and leaves iAnimPos at 1, so the viewImg call in onCreate plays the
		// second animation straight after.
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));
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
	 * Shows prev only when the index is above 0 and next only below size-1; a null or empty list
	 * hides both. Example: size 3 at index 2 shows prev and hides next.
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
	 * At index 0 the step to -1 is undone, so the same image is shown again, still with music,
	 * vibration and animation.
	 */
	private void prev() {
		iImgPos -= 1;
		if (iImgPos < 0) {
			iImgPos += 1;
		}
		viewImg(iImgPos);
	}

	/**
	 * Clamps at the last index the same way prev clamps at 0.
	 */
	private void next() {
		iImgPos += 1;
		if (iImgPos >= list.size()) {
			iImgPos -= 1;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		// Music needs both the ring flag and the back-play preference; sound and vibration happen
		// before the image file is checked, so they occur even when it is missing.
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos += 1;
			if (musicList.size() > 0) {
				// Wraps the index: with 3 tracks, 2 becomes 3 and then 0.
				iPlayPos = iPlayPos % musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing track only shows a toast; playback of that path is still
					// attempted.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}

					// A still-playing player is stopped, and every player is reset before a new
					// source.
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
					// Puts the player back to idle so a later call can set a source again.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bVibrate && vibrator != null) {
			// Vibrates for 1000 ms per image shown.
			vibrator.vibrate(1000l);
		}
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {

			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);

			if (curBitmap != null) {
				// On large screens combinHImageS2B returns its argument unchanged; otherwise it
				// returns a newly drawn bitmap.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// Reached when decodeFile returns null, which clears the view.
				imgView.setImageBitmap(curBitmap);
			}

			// Buttons and scrolling are only updated when the file exists; a missing file leaves
			// them as they were.
			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));
	}

	/**
	 * Normal and large screens scroll to getOffsetX's result for a 960-pixel-wide box (twice 480)
	 * at iScreenHeight; smaller screens scroll by iScreenWidth, both values coming from
	 * BaseImgActivity.
	 */
	private void scrollImgPos() {
		if (isLargeScreen() || isNormalScreen()) {

			int iWidth = LARGE_SCREEN_WIDTH * 2;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);

		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Does nothing without a decoded image. The ARGB_8888 copy gives the worker thread its own
	 * bitmap, so viewImg recycling curBitmap meanwhile does not affect it. The dialog is dismissed
	 * after setWallpaper returns or throws an IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(
				this,
				getResources().getString(R.string.title_setWallpaper),
				getResources()
						.getString(R.string.msg_setWallpaper_body),
				true);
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
	 * Large means at least 480x800 in either orientation. Example: 800x480 fails the first check
	 * but passes the swapped one, so it returns true; 320x480 fails both and returns false.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		if (((iScreenWidth < LARGE_SCREEN_WIDTH)
				|| (iScreenHeight < LARGE_SCREEN_HEIGHT))
				&& (iScreenWidth < LARGE_SCREEN_HEIGHT
				|| iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Same test with 320x480; for example 240x320 fails both orientations and returns false.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if ((iScreenWidth < NORMAL_SCREEN_WIDTH
				|| iScreenHeight < NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth < NORMAL_SCREEN_HEIGHT
				|| iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates missing parent folders, then writes a quality-100 JPEG; if the stream cannot be
	 * opened it returns without writing.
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
	 * Stretches the whole source into exactly iWidth by iHeight, ignoring aspect ratio, in
	 * RGB_565, which has no alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(31);
		canvas.restore();
		return bmScale;
	}

	/**
	 * When the image is relatively wider than the box, it is fitted to the box height and half of
	 * the width overflow is returned; otherwise a quarter of the box width. Example: 1600x800 in
	 * 960x800 gives width 1600 and offset (1600-960)/2 = 320. A null bitmap or zero height lands
	 * in the catch and returns 240 for a 960 box.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iWidth;
			if (fRatioI < fRatioS) {
				iWidth = (iImgWidth * iStardHeight) / iImgHeight;
			} else {
				iWidth = iStardWidth;
				int iHeight = (iImgHeight * iStardWidth) / iImgWidth;
			}
			if (iWidth > iStardWidth) {
				int iOffset = (iWidth - iStardWidth) / 2;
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
		getWindowManager().getDefaultDisplay().getMetrics(dm);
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
	 * Fits the image inside the phone size keeping aspect ratio, never enlarging. Example:
	 * 1000x500 on 480x800 gives 480x240; 960x1600 has both ratios 2, so it takes the width branch
	 * and gives 480x800.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };

		if (iWImg <= iWPhone && iHImg <= iHPhone) {

		} else if (iWImg > iWPhone && iHImg > iHPhone) {
			double dRatioW = iWImg / (double) iWPhone;
			double dRatioH = iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * (iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (iWPhone / (double) iWImg));
			}

		} else if (iWImg > iWPhone) {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * (iWPhone / (double) iWImg));
		} else if (iHImg > iHPhone) {
			iSize[0] = (int) (iWImg * (iHPhone / (double) iHImg));
			iSize[1] = iHPhone;
		}
		return iSize;
	}

	/**
	 * Large screens get the input back unchanged. Otherwise the box is the screen size on normal
	 * screens or 240x320 on smaller ones. The image is scaled to the box height keeping aspect and
	 * drawn on a black RGB_565 bitmap of the scaled width and the real screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		Bitmap bm;
		if (isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (isNormalScreen()) {

			} else {
				fXWidth = 240.0F;
				fYHeight = 320.0F;
			}

			int ivWidth = (int) fXWidth * 2;
			float fRatio = iImgHeight / (float) iImgWidth;
			float fRatioView = fYHeight / ivWidth;

			int iScaleW = iImgWidth;
			int iScaleH = iScreenHeight;

			{
				iScaleH = (int) fYHeight;
				iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
				ivWidth = iScaleW;
			}

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(31);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the set-wallpaper item ahead of any items the superclass adds.
		menu.add(0, MENU_SETWALLPAPER, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETWALLPAPER:
			setWallpaperFun();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns absolute paths of files whose names end in .mp3, in any letter case, in the order
	 * listFiles gives, unsorted.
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
	 * Saves the track position first, then stops and releases the player and sets it to null;
	 * viewImg makes a new player when it finds null. The catch lets super.onPause always run.
	 */
	@Override
	protected void onPause() {
		try {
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
		// Keys are compared to the resource strings ignoring case. Turning ring off stops and
		// resets a playing player, and turning vibrate off cancels any vibration in progress.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing) {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			}
		}else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
	}
}
