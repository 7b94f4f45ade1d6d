/*
 * Full-screen viewer that shows one image from a list of file paths passed in the starting intent,
 * paged with previous and next buttons. On each page change it can play the next MP3 from two ring
 * folders and vibrate, depending on stored preferences. onCreate reads the list and start index,
 * gathers the MP3 paths and creates the MediaPlayer, then initView wires the buttons, ad and
 * animations before the first viewImg. viewImg decodes the file into curBitmap, recomposes it to
 * screen height through combinHImageS2B, updates the buttons and scrolls the horizontal view;
 * setWallpaperFun later reuses curBitmap. onPause saves the music position and releases the
 * player, and viewImg creates a new player when it needs one.
 */
package com.quarilio.background1.wallpaper;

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
import com.quarilio.background1.R;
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
	 * isNormalScreen and isLargeScreen test these size pairs in either orientation, so a 480x320
	 * display counts as normal.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320; // 正常屏幕宽度
	public static final int NORMAL_SCREEN_HEIGHT = 480; // 正常屏幕高度
	public static final int LARGE_SCREEN_WIDTH = 480; // 大屏幕宽度
	public static final int LARGE_SCREEN_HEIGHT = 800; // 大屏幕高度
	private ImageView imgView; // 要显示的大图
	private ImageButton btnPrev, btnNext; // 前后翻页按钮
	/**
	 * Image file paths from the img_list extra; reajustbtn treats a null or empty list as nothing
	 * to page through.
	 */
	private ArrayList<String> list;
	/**
	 * Index into list, taken from the img_pos extra with a default of -1; prev and next keep it
	 * within 0..size-1.
	 */
	private int iImgPos; // 当前要显示Bitmap
	private HorizontalScrollView mhsv;
	private ProgressDialog progressDialog;
	/**
	 * Decoded bitmap of the current page, kept undrawn-over so scroll offsets and the wallpaper
	 * use the original pixels; it is recycled before the next page is decoded.
	 */
	private Bitmap curBitmap;
	private ArrayList<Animation> animations;
	/**
	 * Grows by one on each animation start and is taken modulo the five loaded animations, so they
	 * cycle in load order.
	 */
	private int iAnimPos = 0;
	private ArrayList<String> musicList;
	private MediaPlayer player;
	private Vibrator vibrator;
	/**
	 * Loaded from and saved to AppPreference; viewImg increments it before playing, so with a
	 * stored 2 and three tracks the first page plays index 0.
	 */
	private int iPlayPos; // 当前播放位置

	/**
	 * Preference flags read in onCreate and refreshed by onSharedPreferenceChanged.
	 */
	private boolean bRing, bVibrate;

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
		// 加载播放的音乐
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Built-in rings sit in a per-app-version folder (strRingPath + "version/" + version +
		// "/"); downloaded rings are appended after them, so low iPlayPos values hit built-in
		// tracks first.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// 播放结束后重置播放器
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				// Returns the player to idle once a track ends.
				player.reset();
			}
		});
		initView();
		viewImg(iImgPos);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		// 添加广告
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		// 提示
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();
		// 加载动画
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils
				.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Starts animation 0 and leaves iAnimPos at 1; viewImg runs right after onCreate calls
		// this and starts animation 1 on the same view.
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
		}
	}

	/**
	 * Shows prev only when iImgPos > 0 and next only when iImgPos < size - 1; a null or empty list
	 * hides both. Example: size 3, position 2 shows prev and hides next.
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

	// 前一张
	private void prev() {
		// Step back, then undo the step if it went below 0, so at position 0 the same image is
		// shown again and the sound, vibration and animation replay.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	// 后一张
	private void next() {
		// Same clamp at the upper end: on the last image the step is undone and that image is
		// shown again.
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	// 查看指定位置的iPos的图片
	private void viewImg(int iPos) {
		// 播放音乐,设置铃声
		if (bRing) {
			if (AppPreference.getBackPlay()) {
				// Advance first, then wrap: with three tracks and iPlayPos 2 the index becomes 3 %
				// 3 = 0.
				iPlayPos++;
				if (musicList.size() > 0) {

					iPlayPos = iPlayPos % musicList.size();
					try {
						if (player == null) {
							player = new MediaPlayer();
						}
						String strMP3 = musicList.get(iPlayPos);
						File fMP3 = new File(strMP3);
						// Only warns; the missing path still goes to setDataSource, and any
						// failure there lands in the catch blocks below.
						if (!fMP3.exists()) {
							Toast.makeText(getApplicationContext(),
									R.string.file_not_exist, Toast.LENGTH_SHORT)
									.show();
						}
						if (player.isPlaying()) {
							player.stop();
						}
						// MediaPlayer accepts setDataSource only in the idle state, so reset comes
						// first, then prepare before start.
						player.reset();
						player.setDataSource(strMP3);
						player.prepare();
						player.start();
					} catch (IllegalArgumentException iae) {
						iae.printStackTrace();
					} catch (IllegalStateException ise) {
						// Reset returns the player to idle for the next page change.
						player.reset();
						ise.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}

			}
		}
		if (bVibrate) {
			if (vibrator != null) {
				// A 1000 ms vibration on every page change while the flag is set.
				vibrator.vibrate(1000);
			}
		}
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Frees the previous page's pixel memory before the next decode allocates.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			// decodeFile returns null when the file cannot be decoded; the else branch then clears
			// the view with null.
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				// The view shows the recomposed copy while curBitmap keeps the original decode.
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
		// 添加动画
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	// 设置图片滚动位置
	private void scrollImgPos() {
		// Normal and large screens scroll by getOffsetX with a 960 px reference width and the
		// iScreenHeight field; smaller screens scroll by the iScreenWidth field.
		if (isLargeScreen() || isNormalScreen()) {
			int iStartWidth = 960;
			mhsv.smoothScrollTo(
					getOffsetX(curBitmap, iStartWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	/**
	 * Does nothing until a page has decoded. Shows an indeterminate ProgressDialog and sets the
	 * wallpaper from combinHImageS2B on a new thread, which dismisses the dialog after the call
	 * returns or throws IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The worker thread gets its own ARGB_8888 copy, so a page change that recycles curBitmap
		// meanwhile does not affect the wallpaper job.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// 显示进度条
		progressDialog = ProgressDialog.show(this,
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

	// 检测是否大屏幕
	public boolean isLargeScreen() {
		// True when the display is at least 480x800 in either orientation; an 800x480 landscape
		// display passes through the second clause.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH))
			return true;
		else
			return false;
	}

	// 检测是否普通屏幕
	public boolean isNormalScreen() {
		// The same test against 320x480; any display that passes isLargeScreen also passes this
		// one.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH))
			return true;
		else
			return false;
	}

	// 存储图片到文件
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

	// 尺寸调整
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
	 * When the image is relatively wider than the reference box it is fitted to the box height and
	 * half the overflow width is returned; otherwise, or on any exception such as a null bitmap, a
	 * quarter of the reference width (240 for 960) is returned. Example: 1920x1080 image, 960x800
	 * box: 0.5625 < 0.833, scaled width 1920*800/1080 = 1422, offset (1422-960)/2 = 231.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int i;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioStard = (float) iStardHeight / iStardWidth;
			int iScaleW = fRatioImg < fRatioStard ? iImgWidth * iStardHeight
					/ iImgHeight : iStardWidth;
			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		i = iStardWidth / 4;
		return i;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		// 得到手机可用屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获得可用屏幕的宽和高
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		// 按所需宽度得到能适合可用屏幕大小的图片资源

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;
		// Reuses the input when getResizeScale kept the original size, avoiding an extra
		// allocation.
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

	// 获得缩放后的尺寸
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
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
	 * Large screens get the input back unchanged. Otherwise the image is scaled to a target height
	 * (the screen height, or 320 below normal size) keeping its ratio, and drawn onto a black
	 * RGB_565 canvas as wide as the scaled image and as tall as the screen. Example: 1600x1200
	 * image on a 320x480 screen gives 640x480.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth(); // 屏幕宽度
		int iScreenHeight = display.getHeight(); // 屏幕高度
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iOffsetX = 0, iOffsetY = 0, ivWidth = 0;
		if (isLargeScreen())
			Log.i(TAG, "L");
		else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				fXWidth = 240.0F;
				fYHeight = 320.0F;
			}
			ivWidth = (int) fXWidth * 2; // 宽为2倍屏幕宽
			float fRatio = (float) iImgHeight / iImgWidth;
			float fScale = fYHeight / ivWidth;
			// 按照高进行缩放图片
			int iScaleH = (int) fYHeight;
			// Integer arithmetic truncates the width: 480 * 1600 / 1200 = 640.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			// 缩放图片
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// ivWidth was just set to iScaleW, so this horizontal offset comes out 0.
			iOffsetX = (iScaleW - ivWidth) > 0 ? (iScaleW - ivWidth) / 2 : 0;
			iOffsetY = (iScaleH - iScreenHeight) > 0 ? (iScreenHeight - iScaleH) / 2
					: 0;
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 设置桌面
		menu.add(Menu.NONE, 1001, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 1001 matches the set-wallpaper item added in onCreateOptionsMenu.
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
	 * Returns absolute paths of the .mp3 files in strDir, with the suffix matched
	 * case-insensitively (SONG.MP3 counts), in the order listFiles gives, which is unspecified.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);

		File[] fRings = fDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		// 目录不存在或不可读时返回空列表
		if (fRings == null) {
			return tmplst;
		}
		for (File file : fRings) {
			tmplst.add(file.getAbsolutePath());
		}
		return tmplst;
	}

	@Override
	protected void onPause() {
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			// release is only called when a player exists, so vibrator.cancel still runs.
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
		// Sits outside the try, so the superclass call runs even when cleanup throws.
		super.onPause();
	}

	/**
	 * Keys are compared case-insensitively with string resources; turning ring off stops and
	 * resets a playing track, and turning vibrate off cancels any ongoing vibration.
	 */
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
			if (!bVibrate)
				vibrator.cancel();
		}
	}

}
