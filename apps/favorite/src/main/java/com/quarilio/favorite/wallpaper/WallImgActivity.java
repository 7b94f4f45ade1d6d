/*
 * Shows one image from a list of file paths passed in the intent and lets the user step back and
 * forth with two buttons, optionally playing the next ring file and vibrating on each step.
 * onCreate reads the position and the list, gathers mp3 paths from two directories, restores the
 * saved play position and calls viewImg. prev and next keep iImgPos in range and call viewImg
 * again. viewImg decodes the file into curBitmap, fits it to the screen through combinHImageS2B,
 * updates the buttons and scrolls the horizontal view. The menu item hands a copy of curBitmap to
 * a worker thread that sets it as the wallpaper, and onPause saves the play position and releases
 * the player.
 */
package com.quarilio.favorite.wallpaper;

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
import com.quarilio.favorite.R;
import com.quarilio.favorite.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity";
	/**
	 * Each pair is a minimum pixel size that isNormalScreen and isLargeScreen accept in either
	 * orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	/**
	 * Index into list of the image on screen; it is -1 when the intent has no "img_pos" extra.
	 */
	private int iImgPos;
	private ArrayList<String> list;

	private ImageView imgView;
	private ArrayList<Animation> animations;
	private ImageButton btnPrev, btnNext;
	private HorizontalScrollView mhsv;
	private Bitmap curBitmap;
	/**
	 * Counter taken modulo the animation count, so each start uses the next of the five animations
	 * in turn.
	 */
	private int iAnimPos = 0;

	private ProgressDialog progressDialog;

	/**
	 * Index into musicList, advanced and wrapped before each play; onPause saves it and onCreate
	 * restores it, so the rings continue from where they stopped.
	 */
	private int iPlayPos;
	private ArrayList<String> musicList;
	private boolean bRing, bVibrate;
	private Vibrator vibrator;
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
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The per-version ring folder is read first and downloaded rings are appended, so
		// versioned files take the lower indexes in musicList.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();// 获取震动偏好设置
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Puts the player back to idle when a ring ends.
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

		int iIndex = 3;
		// The fourth entry of SplashActivity.mAdsList is the banner id, so the banner is added
		// only when the list holds at least four ids.
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// The first animation uses index 0 and leaves iAnimPos at 1, so the first viewImg call
		// shows the second animation.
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
	 * Prev shows only when iImgPos > 0 and next only before the last index; for example, with 3
	 * images and iImgPos 2, prev is visible and next is gone. A null or empty list hides both.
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
		// Decrements, then undoes the step below zero, so the position stays at 0. viewImg still
		// runs, so the ring and vibration repeat even on the first image.
		if (--iImgPos < 0)
			iImgPos++;
		viewImg(iImgPos);

	}

	private void next() {
		// At the last index the increment is undone. viewImg still runs and repeats the same
		// image.
		if (++iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		// The ring plays only when both the ring flag and the back-play preference are on. With 4
		// files and iPlayPos 3, the increment gives 4 and 4 % 4 wraps to 0.
		if (bRing && AppPreference.getBackPlay()) {
			++iPlayPos;
			if (musicList.size() > 0) {
				iPlayPos = iPlayPos % musicList.size();
				try {
					// onPause releases the player and sets it to null, so a fresh one is built
					// here after a pause.
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// The toast does not stop the play attempt; any exception that follows is
					// caught below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					if (player.isPlaying()) {
						player.stop();
					}
					// reset returns the player to idle, which setDataSource needs on a player that
					// already holds a source.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// After an illegal-state failure the player is reset so that the next call
					// starts from idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bVibrate && null != vibrator)
			vibrator.vibrate(1000);
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous bitmap is recycled before the next decode to free its pixels, and the
			// field is cleared so a failed decode leaves no recycled bitmap behind.
			if (null != curBitmap) {
				if (!curBitmap.isRecycled()) {
					curBitmap.recycle();
					curBitmap = null;
				}
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				// curBitmap keeps the unscaled decode, which scrollImgPos and setWallpaperFun use;
				// only the fitted bitmap is shown.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}
			reajustbtn();
			// With a null curBitmap, getOffsetX catches the exception and returns a quarter of the
			// frame width.
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		// The animation runs on every call, including when the file is missing.
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));
	}

	private void scrollImgPos() {
		// Normal and large screens scroll to the centring offset for a 960-wide frame at screen
		// height; smaller screens scroll by the screen width. Both sizes here are inherited
		// fields, not the locals of isLargeScreen.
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
		// The copy is made on the UI thread, so the worker keeps its own pixels even if a later
		// viewImg recycles curBitmap. The dialog is dismissed after the attempt whether or not
		// setWallpaper threw.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(WallImgActivity.this, getResources().getString(R.string.title_setWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);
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

	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + fDesity);
		// Either orientation passes; for example, both 480x800 and 800x480 count as large.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// For example, 320x480 and 480x320 pass, while 240x320 fails.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Parent directories are created only when missing, and the bitmap is written as JPEG at
	 * quality 100. If the stream cannot be opened, nothing is written.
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
	 * Stretches the whole source into an RGB_565 target of the given size without keeping its
	 * aspect ratio; 600x400 into 300x400 squeezes it horizontally.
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
	 * Fits the image to the frame by aspect ratio and returns half the width overflow. For a
	 * 960x800 frame and a 2000x1000 image, 0.5 < 0.833 gives a width of 1600, so the offset is
	 * 320. A square image fits by height, its width stays 960, and the result is 960 / 4 = 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX = iStardWidth / 2;
		try {
			int iWidth = iStardWidth;
			int iHeight = iStardHeight;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			if (fRatioI < fRatioS) {
				iWidth = iImgWidth * iStardHeight / iImgHeight;
			} else
				iHeight = iImgHeight * iStardWidth / iImgWidth;
			if (iWidth > iStardWidth) {
				iOffsetX = (iWidth - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		Bitmap resizeBmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		// Scaling is skipped when getResizeScale keeps the original size.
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
	 * Keeps the image size when it fits the phone; otherwise it scales by the larger overflow
	 * ratio, keeping the aspect ratio. For example, a 1000x500 image on a 480x800 phone gives
	 * ratios 2.08 and 0.625, so the result is {480, 240}.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
				double dRatioW = (double) iWImg / (double) iWPhone;
				double dRatioH = (double) iHImg / (double) iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (((double) iWImg) * ((double) iHPhone / (double) (iHImg)));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (((double) iHImg) * ((double) iWPhone / (double) (iWImg)));
				}
			}
		}
		return iSize;
	}

	/**
	 * Large screens get the bitmap itself. Otherwise the image is scaled to the target height,
	 * which is the screen height, or 320 below normal size, with a matching width. For example,
	 * 800x600 on a 320x480 screen becomes 640x480. It is then drawn at the left onto a black
	 * bitmap of that width and the full screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (isLargeScreen()) {
			Log.i(TAG, "L");
			return bmBackground;
		} else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int iScaleW;
			int iScaleH;
			int ivWidth = (int) fXWidth * 2;
			float fRatio = (float) iImgHeight / (float) iImgWidth;
			float fRatioVert = fYHeight / ivWidth;
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			int iOffsetX = iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2 : 0;
			int iOffsetY = iScaleH - iScreenHeight > 0 ? (iScreenHeight - iScaleH) / 2 : 0;

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 is matched in onOptionsItemSelected.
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
	 * Collects the absolute paths of .mp3 files in any letter case, in listFiles order. A missing
	 * or unreadable directory makes listFiles return null, which yields an empty list.
	 */
	private ArrayList<String> getRings(final String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		FilenameFilter ff = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		};
		File[] fRings = fDir.listFiles(ff);
		if (fRings != null) {
			for (File file : fRings) {
				tmplst.add(file.getAbsolutePath());
			}
		}
		return tmplst;
	}

	@Override
	protected void onPause() {
		// The exception catch ensures super.onPause still runs. Setting the player to null makes
		// viewImg build a new one on the next step.
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			player = null;
			if (null != vibrator) {
				vibrator.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Turning the ring off stops and resets a ring that is playing; turning vibration off
		// cancels one in progress. Other keys are ignored.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing && player != null && player.isPlaying()) {
				player.stop();// 当前铃声停止！
				player.reset();
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate)
				vibrator.cancel();
		}
	}

}
