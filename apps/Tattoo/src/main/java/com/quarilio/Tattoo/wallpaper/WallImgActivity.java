/*
 * Shows one image at a time from a list of file paths passed in the launching intent. Two buttons
 * step back and forth, and the options menu sets the shown image as wallpaper. Each step through
 * viewImg may advance to the next MP3 from two ring folders and play it, may vibrate for one
 * second, then decodes the image, fits it with combinHImageS2B, updates button visibility, scrolls
 * the horizontal view and starts the next of five animations in turn. The ring and vibrate flags
 * come from AppPreference and are reread in onSharedPreferenceChanged. onPause saves the playback
 * index and releases the player.
 */
package com.quarilio.Tattoo.wallpaper;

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
import com.quarilio.Tattoo.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String TAG = "WallImgActivity";

	/**
	 * Index into list of the image on screen; -1 when the intent has no "img_pos" extra.
	 */
	private int iImgPos;
	/**
	 * File paths of the browsable images, taken from the "img_list" extra; null if that extra is
	 * absent.
	 */
	private ArrayList<String> list;
	private ImageView imgView;
	private HorizontalScrollView mhsv;
	private ImageButton btnPrev, btnNext;
	/**
	 * Bitmap decoded from the current file. It is recycled before the next decode, and
	 * setWallpaperFun copies it.
	 */
	private Bitmap curBitmap;

	private ProgressDialog progressDialog;

	/**
	 * Absolute MP3 paths from the versioned ring folder, followed by those from the download
	 * folder.
	 */
	private ArrayList<String> musicList;

	private MediaPlayer player;
	/**
	 * Index into musicList of the last track played. viewImg increments it before use, and onPause
	 * stores it.
	 */
	private int iPlayPos;
	private boolean bRing;
	private Vibrator vibrator;
	private boolean bVibrate;

	/**
	 * The five animations loaded in initView; iAnimPos picks them in turn, modulo the list size.
	 */
	private ArrayList<Animation> animations;
	private int iAnimPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent bundle = getIntent();
		iImgPos = bundle.getIntExtra("img_pos", -1);

		list = (ArrayList<String>) bundle
				.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + ((list == null) ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;

		// getRings returns an empty list for a missing folder, so addAll always gets a non-null
		// list.
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resetting after a track ends returns the player to idle, so the next viewImg can
				// set a new data source.
				player.reset();
			}
		});

		// initView must run before viewImg, because viewImg uses imgView, mhsv, the buttons and
		// the animations.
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
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

		layout.addView(adView);
		adView.loadAd(new AdRequest());

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));

		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));

		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));

		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));

		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// iAnimPos becomes 1, so the first viewImg plays the second animation (rotate).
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
		}
	}

	/**
	 * Shows previous only when iImgPos > 0 and next only before the last index, and hides both for
	 * a null or empty list. For example, with size 3 at position 2, previous is visible and next
	 * is gone.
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
	 * Steps back one and clamps at 0, so at position 0 the same image is shown again.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0)
			iImgPos++;

		viewImg(iImgPos);
	}

	/**
	 * Steps forward one and clamps at the last index, so on the last image the same one is shown
	 * again.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}

		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		if (bRing) {
			if (AppPreference.getBackPlay()) {
				// Increment first, then wrap. With 3 tracks and a stored position of 2, the track
				// played is index (2+1)%3 = 0.
				iPlayPos++;
				if (musicList.size() > 0) {
					iPlayPos %= musicList.size();

					try {
						if (player == null) {
							player = new MediaPlayer();
						}

						String strMP3 = musicList.get(iPlayPos);
						File fMP3 = new File(strMP3);

						// A missing file only raises a toast. setDataSource is still called, and
						// its failure is caught below.
						if (!fMP3.exists()) {
							Toast.makeText(getApplicationContext(),
									R.string.file_not_exist,
									Toast.LENGTH_SHORT).show();
						}

						// Stop and reset bring the player to the idle state that setDataSource
						// requires, whatever state the previous track left it in.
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
						// Reset after an illegal-state error so the next step starts from idle.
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

		// iPos must be a valid index into list.
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);

		if (fImg.exists()) {
			// Recycle the previous bitmap before decoding the next one, to free its pixel memory.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);

			// If decoding fails, curBitmap is null and the view is given a null bitmap, which
			// clears it.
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

		// Runs whether or not the file existed, so every step animates.
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));
	}

	/**
	 * On large or normal screens, scrolls to the offset that centres the image when it is fitted
	 * to a box 960 wide and as tall as iScreenHeight. On small screens it scrolls by one screen
	 * width.
	 */
	private void scrollImgPos() {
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
	 * Copies the current bitmap, so the background thread has its own bitmap even if viewImg
	 * recycles curBitmap meanwhile. A progress dialog shows while a new thread fits the copy with
	 * combinHImageS2B and passes it to setWallpaper. The dialog is dismissed after either success
	 * or an IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(WallImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);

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

	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;

	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	/**
	 * True when the display is at least 480x800 in either orientation. For example, 800 wide by
	 * 480 high passes through the second test.
	 */
	public boolean isLargeScreen() {
		boolean result = false;

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		float fDesity = (float) dm.density;

		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH
				&& iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			result = true;
		}

		return result;
	}

	/**
	 * Same test as isLargeScreen with a 320x480 threshold in either orientation.
	 */
	public boolean isNormalScreen() {
		boolean result = false;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH
				&& iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			result = true;
		}

		return result;
	}

	/**
	 * Creates any missing parent directories, then writes the bitmap as JPEG at quality 100.
	 * Returns quietly if the stream cannot be opened.
	 */
	void saveBitmap(Bitmap bmBackground, String lpPath) {
		File file = new File(lpPath);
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

		bmBackground.compress(Bitmap.CompressFormat.JPEG, 100, fos);

		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the whole source stretched into a new RGB_565 bitmap of exactly iWidth by iHeight, so
	 * the aspect ratio is not kept.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = null;

		bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		// Restore canvas
		canvas.restore();

		return bmScale;
	}

	/**
	 * Scales the image to cover the box: by box height when the image is relatively wider, else by
	 * box width. Box 960x480 (ratio 0.5) with image 1600x600 (ratio 0.375) gives width
	 * 1600*480/600 = 1280 and offset (1280-960)/2 = 160. Otherwise, or if anything throws (such as
	 * a null bitmap), it returns a quarter of the box width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX = 0;

		float fRatioScr = 0;
		float fRatioImg = 0;

		int iImgWidth, iImgHeight;
		int iHalfWidth = iStardWidth / 2;

		int iScaleW, iScaleH;

		try {
			iImgWidth = bInimg.getWidth();
			iImgHeight = bInimg.getHeight();

			fRatioImg = (float) ((float) iImgHeight / (float) iImgWidth);
			fRatioScr = (float) ((float) iStardHeight / (float) iStardWidth);

			if (fRatioImg < fRatioScr) {
				iScaleW = (iImgWidth * iStardHeight) / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = (iImgHeight * iStardWidth) / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;

				Log.i(TAG,"getOffsetX="+iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		iOffsetX = iStardWidth / 4;

		return iOffsetX;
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

		// When the image already fits, the original bitmap is reused instead of being scaled.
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
	 * Returns the size unchanged when the image fits the screen. Otherwise it scales by the larger
	 * over-size ratio so both sides fit. An image of 1000x500 on a 480x800 screen has ratios 2.08
	 * and 0.625, giving 480 by (int)(500*0.48) = 240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// 传入参数分别为图片宽度，图片高度，屏幕宽度，屏幕高度

		int[] iSize = { iWImg, iHImg };

		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
			return iSize;
		}

		double dRatioW = ((double) iWImg) / ((double) iWPhone);
		double dRatioH = ((double) iHImg) / ((double) iHPhone);

		if (dRatioH > dRatioW) {
			iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
		}

		return iSize;
	}

	/**
	 * Large screens get the input back unchanged. Otherwise the image is scaled, keeping its
	 * aspect, to the display height (or 320 below normal screens). It is drawn on a black canvas
	 * as wide as the scaled image and as tall as the display. A 600x400 image on a small screen
	 * becomes 480x320.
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

			// Small screens use a fixed 240x320 view size
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}

			int ivWidth = (int) fXWidth * 2;

			float fRatioImg = (float) ((float) iImgHeight / (float) iImgWidth);
			float fRatioView = fYHeight / ivWidth;

			int iScaleH = (int) fYHeight;
			// Multiplies before dividing in integers: 320*600/400 = 480, truncating any remainder.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;

			// The canvas width equals the scaled width, so the horizontal offset below stays 0.
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				// Only when the scaled image is taller than the display; the offset is then
				// negative, centring it vertically.
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			// Restore canvas
			canvas.restore();

			bmBackground = bm;
		}

		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 is the one onOptionsItemSelected matches to set the wallpaper.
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
	 * Lists files in strDir whose names end in ".mp3" in any letter case. Returns their absolute
	 * paths in the order listFiles gives them.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();

		File fDir = new File(strDir);

		File[] fRings = fDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase().endsWith(".mp3")) {
					return true;
				}

				return false;
			}
		});

		// listFiles returns null when the folder is missing or unreadable; the list is then left
		// empty.
		if (fRings != null) {
			for (File file : fRings) {
				tmplst.add(file.getAbsolutePath());
			}
		}

		return tmplst;
	}

	/**
	 * Saves the track index, stops and releases the player, then nulls it; viewImg creates a new
	 * player when it finds null. Exceptions are logged so that super.onPause is still reached.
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

			if (vibrator != null)
				vibrator.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Turning rings off stops and resets current playback, and turning vibration off cancels any
	 * running vibration. Other keys are ignored.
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
