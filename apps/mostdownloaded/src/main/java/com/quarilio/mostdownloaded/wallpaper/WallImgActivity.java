/*
 * Shows one image from a list of file paths passed in the launching intent, and lets the user step
 * through the list with two buttons. Each step can also play the next .mp3 from the bundled and
 * downloaded ringtone folders and can vibrate. onCreate collects ringtones and preference flags,
 * initView wires the views, and viewImg draws the image; prev and next only move iImgPos and call
 * viewImg. The decoded bitmap stays in curBitmap until the next step recycles it, and the
 * wallpaper menu action copies it for a worker thread. The ringtone position is saved in onPause
 * and picked up on the next launch.
 */
package com.quarilio.mostdownloaded.wallpaper;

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
import android.view.WindowManager;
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
import com.quarilio.mostdownloaded.R;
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
	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	/**
	 * Absolute image paths from the "img_list" extra; iImgPos indexes into it, and prev and next
	 * keep it between 0 and size-1.
	 */
	private ArrayList<String> list;
	private int iImgPos;
	private HorizontalScrollView mhsv;
	/**
	 * Full-size bitmap decoded for the current image; viewImg recycles it before the next decode,
	 * so anything else that keeps it must copy it first, as setWallpaperFun does.
	 */
	private Bitmap curBitmap;

	/**
	 * Incremented on every animation start and taken modulo the animation count, so the five
	 * loaded animations play in turn.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;

	/**
	 * Pixel thresholds used by isNormalScreen and isLargeScreen, checked in either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private ArrayList<String> musicList;
	private MediaPlayer player;
	/**
	 * Index into musicList of the last ringtone played; stored through AppPreference in onPause.
	 */
	private int iPlayPos;
	private boolean bRing;
	private Vibrator vibrator;
	private boolean bVibrate;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.wp_image);

		Intent intent = getIntent();

		// Defaults to -1 when the extra is absent; viewImg needs an index from 0 to size-1,
		// because list.get fails outside that range.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (null == list ? 0 : list.size()));

		// get bundled and downloaded ringtones
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Bundled ringtones sit in a per-version folder, e.g. strRingPath + "version/<version>/".
		// Downloaded ones are appended after them, so positions in musicList count the bundled
		// files first.
		String strRingDir = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();

		// Resetting after a track ends returns the player to the idle state, so the next viewImg
		// can set a new data source.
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

		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);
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

		// The first animation (index 0) plays here; the viewImg call in onCreate then plays index
		// 1.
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
	 * Hides Previous on the first image and Next on the last, and hides both when the list is null
	 * or empty; for a three-item list at position 1 both stay visible.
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
	 * At position 0 the decrement is undone, so the same image is shown again, with sound,
	 * vibration and animation, instead of indexing -1.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * Requires a non-null list; at the last index the increment is undone and the current image is
	 * shown again.
	 */
	private void next() {

		iImgPos += 1;
		if (iImgPos >= list.size()) {
			iImgPos -= 1;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		// iPlayPos is advanced before wrapping, so the first image plays the track after the saved
		// position; e.g. a saved 2 with three tracks plays index 0.
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos += 1;
			if (musicList.size() > 0) {
				iPlayPos = iPlayPos % musicList.size();

				try {
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// The toast only warns; the code still goes on to setDataSource, and a failure
					// there lands in the catch blocks below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}
					// Stop followed by reset moves the player back to idle, which setDataSource
					// requires.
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
					// Resetting returns a player left in an illegal state to idle, so the next
					// image can start playback again.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bVibrate && vibrator != null) {
			// Vibrates for 1000 ms on every image change while the vibrate preference is on.
			vibrator.vibrate(1000);
		}

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Recycling the previous bitmap before decoding the next frees its pixel memory, so
			// two full images are not held at once.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			// The view shows the bitmap composed by combinHImageS2B, while curBitmap keeps the raw
			// decode for scrolling and for the wallpaper action.
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}

			reajustbtn();
			scrollImgPos();
		} else {
			// A missing file leaves the previous image and button state in place; the animation
			// below still plays.
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {
		// Normal and large screens scroll to the offset getOffsetX computes for a 960-pixel-wide
		// reference; smaller screens scroll by one screen width.
		if (this.isLargeScreen() || this.isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * The bitmap is copied first because viewImg may recycle curBitmap while the worker thread is
	 * still composing and applying it. The progress dialog is dismissed when the thread ends,
	 * whether or not setWallpaper threw.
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

	/**
	 * True when the display is at least 480x800 pixels in either orientation; e.g. 800x480 in
	 * landscape passes the second test.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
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
	 * True for at least 320x480 in either orientation, so every large screen also counts as
	 * normal.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) && (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				|| ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) && (iScreenHeight >= NORMAL_SCREEN_WIDTH)))
			return true;

		return false;
	}

	/**
	 * Creates missing parent directories, then writes the bitmap as a JPEG at quality 100; if the
	 * output stream cannot be opened, nothing is written.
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
	 * aspect ratio; the result has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		// Restore
		canvas.restore();
		return bmScale;
	}

	// Horizontal scroll offset that centres the scaled image
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Scales the image to fit the reference box, and images wider than the box's ratio are
		// scaled by height. E.g. a 1024x768 image in a 960x800 box has ratio 0.75, below 0.833, so
		// its width becomes 1024*800/768 = 1066 and the offset is (1066-960)/2 = 53. When the
		// scaled width does not exceed the box, or a null bitmap throws and the exception is
		// caught, the result is a quarter of the width, 240 for 960.
		int iScaleW;
		int iOffset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				int iScaledHeight = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iOffset = iStardWidth / 4;
		return iOffset;
	}

	/**
	 * Gets a screen-fitted size from getResizeScale and creates a scaled copy only when that size
	 * differs from the original; both sizes are logged.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp, bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		int iWidthPhone = 0;
		int iHeightPhone = 0;
		int[] iSize = null;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		if ((iSize[0] != iWidthImg) || (iSize[1] != iHeightImg))
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		else
			resizeBmp = bitmap;

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Keeps the original size when the image fits the screen; otherwise it scales by whichever
	 * side overflows more. E.g. 800x600 on a 480x800 screen gives a width ratio of 1.67 over a
	 * height ratio of 0.75, so the result is 480x360.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if (!((iWImg > iWPhone) || (iHImg > iHPhone))
				&& !((iWImg > iWPhone) || (iHImg > iHPhone)))
			return iSize;

		double dRatioW = (double) iWImg / (double) iWPhone;
		double dRatioH = (double) iHImg / (double) iHPhone;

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
	 * Large screens get the bitmap back unchanged. Otherwise the image is scaled to a reference
	 * height, the screen height on normal screens and 320 on smaller ones, with its width kept in
	 * proportion. It is then drawn on a black RGB_565 canvas of that width and the screen height;
	 * e.g. 800x600 on a 320x480 screen becomes 640x480. When the scaled height exceeds the screen,
	 * the image is shifted up by half the excess.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();

		int iScreenWidth = 0, iScreenHeight = 0;
		iScreenWidth = display.getWidth(); // deprecated
		iScreenHeight = display.getHeight(); // deprecated

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
			if (isNormalScreen()) {
			} else {
				fXWidth = 240;
				fYHeight = 320;
			}
			int iViewWidth = (int) fXWidth * 2;

			float fRatio = (float) iImgHeight / (float) iImgWidth;
			float fRatioY = fYHeight / iViewWidth;
			int iScaleW, iScaleH;
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			iViewWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(iViewWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			int iOffsetX = 0;
			if (iScaleW - iViewWidth > 0) {
				iOffsetX = (iScaleW - iViewWidth) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX,
					iScaleH - iScreenHeight > 0 ? (iScreenHeight - iScaleH) / 2
							: 0, null);
			// Save
			canvas.save(Canvas.ALL_SAVE_FLAG);
			// Restore
			canvas.restore();

			bmBackground = bm;
		}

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

	/**
	 * Get the .mp3 ringtones in a directory
	 */
	private ArrayList<String> getRings(String strDir) {
		// Only names ending in .mp3, in any letter case, are kept; a missing or unreadable folder
		// makes listFiles return null, which gives an empty list.
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File file, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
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
			// The ringtone index is saved before the player is released; viewImg creates a new
			// player when it finds player null after a resume.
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

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Flags are re-read from AppPreference when their keys change. Turning ringing off stops
		// and resets the current playback, and turning vibration off cancels any ongoing
		// vibration.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			this.bRing = AppPreference.getIsRingWP();
			if (!bRing && player != null && player.isPlaying()) {
				player.stop();
				player.reset();
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			this.bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate)
				vibrator.cancel();
		}
	}

}
