/*
 * Shows one image from a list of file paths passed in the launching intent, lets the user step
 * backward and forward through that list, and can set the current image as the wallpaper from the
 * options menu. onCreate reads the list and start index, gathers MP3 paths from two ring
 * directories, then calls initView and viewImg. Each later prev or next call goes through viewImg:
 * it optionally plays the next ring and vibrates, decodes the file into curBitmap, composes it for
 * the screen with combinHImageS2B, updates the buttons and scroll offset, and starts the next
 * animation. iPlayPos is read from AppPreference on create and written back in onPause, which also
 * releases the player.
 */
package com.quarilio.popular.wallpaper;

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
import com.quarilio.popular.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Minimum pixel sizes for isNormalScreen and isLargeScreen; each pair is also compared swapped
	 * so that landscape displays qualify.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private static final String TAG = "WallImgActivity";

	private ImageView imgView;
	private ImageButton btnPrev, btnNext;
	private HorizontalScrollView mhsv;

	private ProgressDialog progressDialog;

	/**
	 * Decoded, uncomposed bitmap of the image now shown; it is recycled before the next decode and
	 * is the source for setWallpaperFun and the scroll offset.
	 */
	private Bitmap curBitmap;

	// 图片链表
	private ArrayList<String> list;
	private ArrayList<String> musicList;
	// 当前图片的位置
	private int iImgPos;
	/**
	 * Index into musicList of the last ring played; it is incremented before each play, wrapped by
	 * the list size, and kept in AppPreference across pauses.
	 */
	private int iPlayPos;

	private MediaPlayer player;
	private boolean bRing;
	private ArrayList<Animation> animations;
	/**
	 * Counter into animations, taken modulo the list size so the five animations repeat in order.
	 */
	private int iAnimPos = 0;

	private Vibrator vibrator;
	private boolean bVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		// Null when the extra is absent, which reajustbtn treats like an empty list.
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Rings bundled for the current app version sit in a per-version subdirectory; downloaded
		// rings are appended after them, so playback runs through the bundled ones first.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		// Resetting after each ring returns the player to the idle state that setDataSource in
		// viewImg needs.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		// initView must run before viewImg, which uses imgView, the buttons, mhsv and animations.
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

		// The banner is built at runtime and inserted into the adlayout container.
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
		// This starts animation 0; onCreate then calls viewImg, which starts animation 1 on the
		// same view straight away.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev1:
			prev();
			break;
		case R.id.next1:
			next();
		default:
			break;
		}
	}

	/**
	 * Prev is shown only above index 0 and next only below the last index; with a null or empty
	 * list both are hidden. Example: with 3 images at index 2, prev is visible and next is gone.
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
	 * A step below 0 is undone, so at index 0 the same image is shown again, and ring, vibration
	 * and animation still run.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}

		viewImg(iImgPos);
	}

	/**
	 * Clamps at the last index the same way; it reads list.size(), so the list must be non-null
	 * here.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}

		viewImg(iImgPos);
	}

	/**
	 * Side effects run in this order: play the next ring, vibrate, decode and show the image, then
	 * animate. Ring and vibration also run when the image file is missing.
	 */
	private void viewImg(int iPos) {
		// bRing is cached, but the back-play preference is read again on every call.
		if (bRing && AppPreference.getBackPlay()) {
			// Incremented before the size check, so with an empty musicList the index keeps
			// growing unwrapped. Example: with 3 rings and a saved position of 2, this gives 3 % 3
			// = 0, the first ring.
			++iPlayPos;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();
				try {
					// onPause releases and nulls the player, so it is rebuilt here after a pause.
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; playback is still attempted, and any
					// exception is caught below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}
					
					// Stopping and then resetting brings the player back to idle before a new data
					// source is set.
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
					// Reset after a state error so that the next call starts from idle.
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

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Frees the previous bitmap's pixel memory before the next decode.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}

			// decodeFile returns null for a file it cannot decode; the view is then cleared with
			// that null.
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				// On large screens this is the same bitmap unchanged; otherwise it is a new
				// composite at screen height.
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

		// The animation also runs when the file was missing.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * Large and normal screens scroll to the offset that centres a 960-pixel frame on the image;
	 * smaller screens scroll by one screen width. iScreenWidth and iScreenHeight here are
	 * superclass fields, not the locals of isLargeScreen.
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
	 * The copy gives the background thread its own bitmap even if viewImg recycles curBitmap
	 * meanwhile; the dialog is dismissed after an IOException too.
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

	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		// True when the display is at least 480x800 either way round; for example, an 800x480
		// landscape display passes through the swapped comparison.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT) || (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// The same test against 320x480, so every large screen also counts as normal.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) || (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Writes bm as JPEG at quality 100 and creates missing parent directories first; if the stream
	 * cannot be opened, it logs and returns without writing.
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
	 * Stretches the whole source onto an RGB_565 bitmap of exactly iWidth by iHeigth, so aspect
	 * ratio is not kept and alpha is dropped.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeigth) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeigth,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeigth);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}

	/**
	 * Scales the image to cover the frame (by height when the image is relatively wider, else by
	 * width) and returns half the horizontal overflow. With no overflow, or on any exception, it
	 * returns a quarter of the frame width. Example: a 1200x800 image in a 960x800 frame gives
	 * ratio 0.667 < 0.833, so height 800, width 1200 and offset (1200-960)/2 = 120.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW = 0, iScaleH = 0;
			if (fRatioI < fRatioS) {
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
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
		Bitmap resizeBmp;
		if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		} else {
			resizeBmp = bitmap;
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size, keeping its aspect ratio and limited by whichever side
	 * overflows more; images that already fit keep their size. Example: 960x1600 on 480x800 gives
	 * ratios 2.0 and 2.0, so width 480 and height 1600*480/960 = 800.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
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
	 * Large screens get the input back unchanged. Otherwise the image is scaled to a target height
	 * (the screen height, or 320 below normal size) with its aspect ratio kept, and drawn on a
	 * black RGB_565 bitmap as wide as the scaled image and as tall as the screen. Example: on a
	 * 320x480 screen, a 640x480 image becomes 640x480.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bmOverlay = bmBackground;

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
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}
			int ivWidth = (int) fXWidth * 2;
			int iScaleW = 0, iScaleH = 0;
			float fRatio = ((float) iImgHeight) / iImgWidth;
			float fScale = fYHeight / ivWidth;
			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;

			ivWidth = iScaleW;

			bmBackground = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			bmOverlay = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmOverlay);

			canvas.drawColor(Color.BLACK);

			int offsetX = iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2
					: 0;
			// Nonzero only when the scaled height exceeds the screen height, and then the image is
			// shifted up.
			int offsetY = iScaleH - iScreenHeight > 0 ? (iScreenHeight - iScaleH) / 2
					: 0;

			canvas.drawBitmap(bmBackground, offsetX, offsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}

		return bmOverlay;
	}

	/**
	 * Item id 1001 is mapped to setWallpaperFun in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mitemSetWallpaper = menu.add(0, 1001, 0,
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
	 * Returns the absolute paths of files whose names end in .mp3 in any letter case, in listFiles
	 * order, which is not guaranteed to be sorted; gives an empty list when nothing can be listed.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);

		File[] fRings = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase().endsWith(".mp3"))
					return true;
				return false;
			}
		});

		// listFiles returns null when the directory does not exist
		if (fRings != null) {
			for (int i = 0; i < fRings.length; i++) {
				tmplst.add(fRings[i].getAbsolutePath());
			}
		}

		return tmplst;
	}

	@Override
	protected void onPause() {
		// Saves the ring position, then stops, releases and nulls the player so that viewImg
		// builds a fresh one after resuming; vibration is cancelled too.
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

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the ring and vibrate keys are handled: turning the ring off stops and resets a
		// playing player, and turning vibration off cancels any vibration in progress.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (!bRing && player != null) {
				if (player.isPlaying()) {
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
