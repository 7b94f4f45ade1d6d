/*
 * Shows one image from a list of file paths passed in the launching Intent, lets the user step
 * back and forward through that list, and can apply the shown image as the system wallpaper.
 * onCreate reads the position and the list, gathers .mp3 paths from two directories, then runs
 * initView and viewImg. Each later prev or next call goes back through viewImg, which may play the
 * next track, may vibrate, decodes the file into curBitmap, lays it onto a wider black canvas
 * through combinHImageS2B, then scrolls and animates the horizontal scroll view. curBitmap,
 * iPlayPos and iAnimPos carry state between those calls, and onPause saves the track position and
 * releases the player.
 */
package com.quarilio.racing.wallpaper;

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
import com.quarilio.racing.R;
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
	/**
	 * Pixel thresholds read by isNormalScreen and isLargeScreen; for the large check, the large
	 * pair counts in either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private ArrayList<String> list;
	private ProgressDialog progressDialog;
	/**
	 * iImgPos indexes list. iPlayPos indexes musicList and is incremented before each play, so the
	 * track restored from preferences is stepped past on the first image shown.
	 */
	private int iImgPos, iPlayPos;
	private MediaPlayer player;
	private ArrayList<String> musicList;
	private Vibrator vibrator;
	private boolean bRing;
	private boolean bVibrate;
	/**
	 * Last decoded image at its original size. viewImg recycles it before decoding the next one,
	 * and setWallpaperFun hands its background thread a copy of it.
	 */
	private Bitmap curBitmap;
	private ArrayList<Animation> animations;
	private ImageButton btnPrev, btnNext;
	private HorizontalScrollView mhsv;
	private ImageView imgView;
	/**
	 * Grows on each use and is taken modulo the animation count, so the five animations cycle in
	 * order 0,1,2,3,4,0 and so on.
	 */
	private int iAnimPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		// Unchecked cast; the extra has to be an ArrayList of file path strings.
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Versioned ring folder built as ring path + "version/" + app version + "/". Downloaded
		// rings are appended after these, so musicList indices count the versioned tracks first.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		// Returns the player to idle once a track ends.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});

		// initView has to run before viewImg, because viewImg uses imgView, the buttons, mhsv and
		// animations.
		initView();
    	viewImg(iImgPos);
	}

	private void initView() {
		imgView = (ImageView) this.findViewById(R.id.image);
		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);

	      // Create an ad.
	        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

	        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);

	        // Add the adView to it.
	        adLayout.addView(adView);

	        // Initiate a generic request to load it with an ad.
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
		// Starts the first animation and leaves iAnimPos at 1, so the viewImg call from onCreate
		// then starts the second animation on the same view.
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
	 * Hides Prev at index 0 and Next at the last index, and hides both when list is null or empty.
	 * With 3 images, index 1 shows both buttons and index 2 shows only Prev.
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
	 * Clamps at 0, so pressing Prev on the first image shows it again, with music, vibration and
	 * animation.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * Clamps at list.size()-1. With a single image, iImgPos stays 0 and that image is shown again.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * Runs in this order: advance the music, vibrate, decode and show the image, then animate.
	 * Music and vibration happen even when the image file is missing.
	 */
	private void viewImg(int iPos) {
		// Plays only when both the wallpaper-ring setting and the back-play setting are on.
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos++;
			if (musicList.size() <= 0) {
			} else {
				// Wraps the track index: with 4 tracks, iPlayPos 3 becomes 4 and then 0.
				iPlayPos %= musicList.size();
				try {
					if (player == null)
						player = new MediaPlayer();
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing track only shows a toast and does not skip the play attempt; any
					// exception from the steps below is caught and printed.
					if (!fMP3.exists()) {
						Toast
								.makeText(getApplicationContext(),
										R.string.file_not_exist,
										Toast.LENGTH_SHORT).show();
					}
					if (player.isPlaying()) {
						player.stop();
					}
					// setDataSource needs the player in idle, which reset gives. prepare is
					// synchronous, so this call blocks the UI thread until the file is ready.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// After an illegal-state error the player is reset, so the next viewImg starts
					// from idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		if (bVibrate) {
			if (vibrator != null) {
				// Vibrates for one second on every image change.
				vibrator.vibrate(1000);
			}
		}
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {

			// Frees the previous image's pixels before decoding the next, so curBitmap holds only
			// one full-size bitmap at a time.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);

			Bitmap bitmapTmp;

			// decodeFile returns null when the file cannot be decoded; the view is then given null
			// instead of a composed image.
			if (curBitmap != null) {
				bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}

			// Buttons and scroll position change only when the file exists; otherwise they keep
			// their previous state.
			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * On normal or large screens, scrolls to the offset getOffsetX computes for the image fitted
	 * into a 960-pixel-wide box with the inherited iScreenHeight. On smaller screens it scrolls
	 * right by one inherited screen width.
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
	 * Returns at once if no image has been decoded yet. Otherwise it composes a copy on a
	 * background thread while an indeterminate progress dialog shows; that thread dismisses the
	 * dialog whether setWallpaper succeeds or throws IOException.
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
					Bitmap bitmapTmp;
					bitmapTmp = combinHImageS2B(bmSrc);
					setWallpaper(bitmapTmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * True when the display is at least 480x800 in either orientation. For example, 800x480 counts
	 * and 480x640 does not. The local width and height shadow the inherited fields, so those
	 * fields are not changed here.
	 */
	public boolean isLargeScreen() {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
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
	 * True for at least 320x480, or at least 480 wide and 320 high. For example, 480x320 qualifies
	 * and 320x400 does not.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes bm as a quality-100 JPEG, creating missing parent directories first. If the output
	 * stream cannot be opened, it returns without writing.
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
	 * Stretches the whole source to exactly iWidth x iHeight in RGB_565 and ignores aspect ratio,
	 * so 100x50 drawn into 60x60 is distorted.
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
	 * Scales the image so it covers an iStardWidth x iStardHeight box and returns half the
	 * horizontal overflow. For 1000x500 into 960x800: ratio 0.5 < 0.833, so height 800, width
	 * 1600, offset (1600-960)/2 = 320. With no overflow, or on an exception such as a null bitmap,
	 * it returns a quarter of the box width, which is 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int i;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int imgHeight = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW;
			int iScaleH;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = (int) (iImgWidth * iScaleH / iImgHeight);
			} else {
				iScaleW = iStardWidth;
				iScaleH = (int) (iImgHeight * iScaleW / iImgWidth);
			}

			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;

				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return i = iStardWidth / 4;
	}

	/**
	 * Gets a display-fitted size from getResizeScale, scales only when that size differs from the
	 * original, and logs the resulting dimensions.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {

		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize;

		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		// Equal sizes mean the image already fits, so the source bitmap is reused and not scaled.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {

			resizeBmp = Bitmap
					.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Returns {width, height}. When the image fits, both sides stay unchanged; otherwise the side
	 * that overflows most sets the scale, so both sides fit. For 1600x800 on 480x800, the ratios
	 * are 3.33 and 1.0, so width decides and the result is 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iSize[] = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		// shrink to fit the phone when either side is larger than the screen
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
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
	 * On large screens the input bitmap comes back unchanged. Otherwise the image is scaled to the
	 * screen height, keeping aspect ratio, and drawn at the left edge of a black RGB_565 canvas as
	 * wide as the scaled image and as tall as the screen. A 1000x500 image on a 320x480 screen
	 * becomes 960x480. On small screens the image is 320 high and the rest of the canvas stays
	 * black.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		Bitmap bmScale;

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

			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;

			int iScaleH = (int) fYHeight;
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int iOffsetX = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			int iOffsetH = 0;
			if (iScaleH - iScreenHeight > 0) {
				iOffsetH = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetH, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			
			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Item id 1001 is the one onOptionsItemSelected sends to setWallpaperFun.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// set_wallpaper
		menu.add(0, 1001, 0,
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

	// collects the paths of the .mp3 files in a directory
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase().endsWith(".mp3")) {
					return true;
				}
				return false;
			}
		};
		// listFiles returns null when the directory is missing or unreadable, and the list then
		// stays empty. The .mp3 match ignores case.
		File[] fRings = fDir.listFiles(filter);
		if (fRings != null) {
			for (File file : fRings) {
				tmplst.add(file.getAbsolutePath());
			}
		}

		return tmplst;
	}

	@Override
	protected void onPause() {
		// Saves the track index so the next onCreate resumes from it, then stops, releases and
		// nulls the player. viewImg creates a new player if it runs again.
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null) {
				if (player.isPlaying())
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
	 * Keys are compared case-insensitively with the ring and vibrate checkbox keys. Turning ring
	 * off stops and resets a playing track, and turning vibrate off cancels any vibration in
	 * progress. Turning ring on plays nothing until the next image change.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (bRing) {

			} else {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
						player.reset();
					}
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
