/*
 * Shows one image from a path list handed over in the intent, starting at the given position, and
 * lets the user step through it with previous and next buttons. Each step can also play the next
 * saved mp3, vibrate, and start the next animation on the scroll view. The image is decoded at
 * full size. On screens below the large size it is redrawn onto a black canvas, and the scroll
 * view is moved to a computed horizontal offset. A menu item sets the current image as the
 * wallpaper on a background thread. The player is released and the music position saved in
 * onPause.
 */
package com.quarilio.baby.wallpaper;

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
import com.quarilio.baby.R;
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
	private ImageButton btnPrev, btnNext;
	private ImageView imgView;
	private Bitmap curBitmap;

	/**
	 * Index into list for the image on screen; starts at -1 when the intent carries no img_pos
	 * extra.
	 */
	private int iImgPos = 0;

	private ProgressDialog progressDialog;

	private ArrayList<String> list;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private MediaPlayer player;
	private int iPlayPos;
	private ArrayList<String> musicList;
	private boolean bRing;
	private Vibrator vibrator;
	private boolean bVibrate;
	private HorizontalScrollView mhsv;
	/**
	 * Grows by one each time an animation starts, and is taken modulo the list size, so the five
	 * animations play in turn and then repeat.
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

		list = (ArrayList<String>) intent
				.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + ((list == null) ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The bundled ringtone folder sits under a per-version subfolder, built as strRingPath +
		// "version/" + version + "/".
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		// getRings gives an empty list for a folder it cannot list, so the combined list may be
		// empty; viewImg then plays nothing.
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();

		vibrator = (Vibrator) WallImgActivity.this
				.getSystemService(Context.VIBRATOR_SERVICE);

		bVibrate = AppPreference.getIsVibrateRing();

		// viewImg adds one before playing, so a saved position p starts with track p+1 when this
		// screen opens.
		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				// Resetting on completion returns the player to the idle state, ready for the next
				// setDataSource call.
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

		com.google.ads.AdView adView = new com.google.ads.AdView(this,
				AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);


		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// Plays animation 0 when the screen opens and leaves iAnimPos at 1, so the first viewImg
		// plays animation 1.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

	}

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
	 * Shows or hides the arrows from the position and list size. With three images, position 0
	 * hides prev and shows next, position 1 shows both, and position 2 shows prev and hides next.
	 * An empty or null list hides both.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		}
		if ((list != null) && ((list.size()) > 0)) {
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
	 * At position 0 the decrement is undone, so the same image is shown again, and music,
	 * vibration and animation run again.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * Mirrors prev: at the last index the increment is undone and the current image is shown
	 * again.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= (list.size())) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * The order of work is: next track (when the ring setting and background play are on), a
	 * one-second vibration, image decode and display, arrow update, scroll, and finally an
	 * animation.
	 */
	private void viewImg(int iPos) {

		if (bRing) {
			if (AppPreference.getBackPlay()) {
				iPlayPos++;
				if (musicList.size() > 0) {
					// Wraps to the list length; with 3 tracks and iPlayPos 2, the position becomes
					// 3 and then 0.
					iPlayPos %= musicList.size();
					try {
						if (player == null) {
							// player is null after onPause, so a new one is made when the screen
							// comes back.
							player = new MediaPlayer();
						}
						String strMP3 = musicList.get(iPlayPos);
						File fMP3 = new File(strMP3);
						// A missing file only shows a toast; playback is still tried, and any
						// exception it raises is caught below.
						if (!fMP3.exists()) {
							Toast.makeText(getApplicationContext(),
									R.string.file_not_exist, Toast.LENGTH_SHORT)
									.show();
						}


						if (player.isPlaying()) {
							player.stop();
						}
						// reset puts the player back to idle whatever its previous state, which
						// setDataSource requires.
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
		}

		if (bVibrate) {
			if (vibrator != null) {
				vibrator.vibrate(1000);
			}
		}

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous full-size bitmap is recycled before the new one is decoded, so two
			// full-size images are not in memory at once.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);


			if (curBitmap != null) {
				// On large screens combinHImageS2B returns the same bitmap; otherwise it returns a
				// new composed one.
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

		// The animation runs even when the image file was missing.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {
		// Normal and large screens scroll to an offset centred in a 960-pixel-wide frame of screen
		// height; smaller screens scroll by the screen width.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The immutable ARGB_8888 copy gives the worker thread its own bitmap, so recycling
		// curBitmap on navigation does not touch it.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		// Composition and setWallpaper run off the UI thread; the dialog is dismissed even when
		// setWallpaper throws IOException.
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
	 * Accepts at least 480x800 in either orientation, so 720x1280 and 1280x720 pass and 320x480
	 * does not.
	 */
	public boolean isLargeScreen() {

		Display display = getWindowManager().getDefaultDisplay();

		int iScreenWidth, iScreenHeight;
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		iScreenWidth = dm.widthPixels;
		iScreenHeight = dm.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dm.density);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test with the 320x480 minimum; every large screen is also normal, so combinHImageS2B
	 * checks large first.
	 */
	public boolean isNormalScreen() {
		int iScreenWidth, iScreenHeight;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iScreenWidth = dm.widthPixels;
		iScreenHeight = dm.heightPixels;
		return ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) || (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH));
	}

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
	 * Stretches the whole source onto an exact iWidth x iHeight RGB_565 bitmap, so aspect ratio is
	 * not kept and alpha is dropped.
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
	 * Scales the image to fill the frame. A relatively wider image keeps the frame height and
	 * overflows in width; the result is then half the overflow. For a 960x800 frame and a
	 * 1920x1080 image: height 800, width 800*1920/1080 = 1422, offset (1422-960)/2 = 231. Taller
	 * images, and a null bitmap (which lands in the catch), get the default of a quarter of the
	 * width, here 240.
	 */
	private int getOffsetX(Bitmap bitmap, int iStardWidth, int iStardHeight) {
		int nOffsetX;
		try {
			int iImgWidth = bitmap.getWidth(), iImgHeight = bitmap.getHeight();

			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = ((float) iStardHeight) / iStardWidth;

			int iScaleW, iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iScaleH * iImgWidth / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iScaleW * iImgHeight / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				nOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + nOffsetX);
				return nOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		nOffsetX = iStardWidth / 4;
		return nOffsetX;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		int iWidthPhone, iHeightPhone;
		int iSize[] = new int[2];
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Bitmap resizeBmp;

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
	 * Fits the image inside the phone size, keeping its aspect ratio, along the axis that
	 * overflows more. Image 1000x500 on 480x800: width ratio 2.08 beats height ratio 0.625, giving
	 * 480x240. An image that fits on both axes keeps its size.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if ((iWImg > iWPhone || iHImg > iHPhone)
				|| (iWImg > iWPhone || iHImg > iHPhone)) {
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

	// On screens below the large size, scales the image to the screen height
	// and draws it onto a black canvas as wide as the scaled image.
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth(), iScreenHeight = display
				.getHeight();
		int iImgWidth = bmBackground.getWidth(), iImgHeight = bmBackground
				.getHeight();
		Bitmap bitmapTmp = bmBackground;
		if (isLargeScreen()) {

			Log.i(TAG, "L");
		} else {

			// Screens below normal use a fixed 320 height in place of the screen height. On an
			// 800-high normal screen a 1000x500 image becomes 1600x800 on a 1600-wide canvas.
			float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}

			int ivWidth = 2 * (int) fXWidth;

			float fRatioImg, fRatioScreen;

			fRatioImg = ((float) iImgHeight) / iImgWidth;
			fRatioScreen = fYHeight / ivWidth;
			int iScaleW, iScaleH;
			iScaleH = (int) fYHeight;
			iScaleW = iScaleH * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			bitmapTmp = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0, iOffsetY = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			// The scaled height goes past the canvas only when the fixed 320 is taller than the
			// screen. Then the negative offset, for example (300-320)/2 = -10, crops the same
			// amount top and bottom.
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bitmapTmp, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bitmapTmp = bm;
		}
		return bitmapTmp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1001 is the value matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1001, Menu.NONE,
				R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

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
	 * Lists only the given folder, with no subfolders. It matches .mp3 in any letter case and
	 * keeps the order listFiles returns.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> rings = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return (filename.toLowerCase().endsWith(".mp3"));
			}
		});
		if (fRings == null) {
			return rings;
		}
		for (File file : fRings) {
			rings.add(file.getAbsolutePath());
		}
		return rings;
	}

	@Override
	protected void onPause() {
		// The play position is saved first. The player is then stopped, released and set to null,
		// and vibration is cancelled. Exceptions are only logged, so super.onPause still runs.
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			player = null;
			if (vibrator != null)
				vibrator.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Only the ring and vibrate keys matter, compared ignoring case. Turning ring off stops and
	 * resets a playing track; turning vibrate off cancels any vibration.
	 */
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
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
	}
}
