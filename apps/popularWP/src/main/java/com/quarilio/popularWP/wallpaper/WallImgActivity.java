/*
 * Shows one image from a list of file paths passed in the launching intent, with Prev/Next buttons
 * to step through the list. Each step can play the next MP3 from the ring folders and vibrate,
 * depending on preferences. The step then decodes the image, rebuilds it with combinHImageS2B to
 * the screen height, and shows it inside a horizontal scroll view that is scrolled to an offset
 * and animated with the next animation in a fixed cycle. The options menu sets the current image
 * as wallpaper on a worker thread. iImgPos, curBitmap, player and iPlayPos are shared by these
 * paths, and onPause saves the ring position and releases the player.
 */
package com.quarilio.popularWP.wallpaper;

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
import com.quarilio.popularWP.R;
import com.quarilio.popularWP.SplashActivity;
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
	 * Used by isLargeScreen and by combinHImageS2B: a display counts as large when it reaches
	 * 480x800 in either orientation.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Same check at 320x480 for isNormalScreen; displays below this size get the fixed 240x320
	 * layout in combinHImageS2B.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	private ImageView imgView;
	private ImageButton btnPrev, btnNext;

	/**
	 * The unscaled decoded image at iImgPos. It is recycled before the next decode, and it is the
	 * source for the wallpaper and for the scroll offset.
	 */
	private Bitmap curBitmap;
	private int iImgPos;
	private ProgressDialog progressDialog;
	private ArrayList<String> list;

	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	/**
	 * Increases by one for each animation started; the value modulo the list size (5) picks the
	 * next animation, so they repeat in order.
	 */
	private int iAnimPos = 0;

	private ArrayList<String> musicList;
	/**
	 * Index into musicList, restored from preferences and written back in onPause. It is advanced
	 * before each play, so a stored 4 with 3 rings plays index (4+1)%3 = 2.
	 */
	private int iPlayPos;

	private MediaPlayer player;
	private Vibrator vibrator;

	private boolean bRing;
	private boolean bVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.wp_image);
		Intent intent = getIntent();
		// img_pos is the index in img_list to show first.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");

		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;

		// Rings from the versioned folder come first, then downloaded ones. Missing folders add
		// nothing, so musicList can be empty.
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// reset after each track returns the player to idle, so the next viewImg can set a new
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

		// Slot 3 of the shared ad-unit list; the banner is added only when that list has at least
		// 4 entries.
		final int iIndex = 3;// wallpaper
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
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
	 * Hides Prev at the first index and Next at the last, and hides both when the list is null or
	 * empty. Example: with 3 images and iImgPos 2, Prev is shown and Next is hidden.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(ImageButton.GONE);
		}
		if (list != null && list.size() > 0) {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(ImageButton.GONE);
			} else {
				btnPrev.setVisibility(ImageButton.VISIBLE);
			}

			if (iImgPos < list.size() - 1) {
				btnNext.setVisibility(ImageButton.VISIBLE);
			} else {
				btnNext.setVisibility(ImageButton.GONE);
			}
		} else {
			btnPrev.setVisibility(ImageButton.GONE);
			btnNext.setVisibility(ImageButton.GONE);
		}
	}

	/**
	 * Clamped at 0. Pressing Prev at index 0 shows the same image again, which still plays a ring,
	 * vibrates and animates.
	 */
	private void prev() {
		iImgPos -= 1;
		if (iImgPos < 0) {
			iImgPos += 1;
		}
		viewImg(iImgPos);
	}

	/**
	 * Clamped at list.size() - 1, the mirror of prev.
	 */
	private void next() {
		iImgPos += 1;
		if (iImgPos >= list.size()) {
			iImgPos -= 1;
		}
		viewImg(iImgPos);
	}

	/**
	 * Order per step: sound, vibration, image, then the next animation. The animation runs even
	 * when the image file is missing.
	 */
	private void viewImg(int iPos) {
		// ring
		if (bRing && AppPreference.getBackPlay()) {
			// Counts up even when musicList is empty, but the modulo is applied only when rings
			// exist.
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();

				try {
					// onPause releases the player and sets it to null, so it is recreated here
					// after the activity resumes.
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast. Execution still reaches setDataSource,
					// whose failures are caught below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}

					// stop and reset bring the player back to idle, the only state in which
					// setDataSource is accepted.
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
					// Resets after a state error so the next step starts from idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// vibrate
		if (bVibrate && vibrator != null) {
			vibrator.vibrate(1000);
		}

		// target image
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous bitmap is freed before the new decode. Only the original decode is kept
			// in curBitmap; the combined copy goes to the view.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// A failed decode leaves curBitmap null, so the view is cleared. scrollImgPos then
				// falls back to getOffsetX's default of 960/4 = 240.
				imgView.setImageBitmap(curBitmap);
			}

			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * Normal and large screens scroll to the offset computed for a 960-wide strip at
	 * iScreenHeight. Smaller screens scroll by one screen width.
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

	// 设置壁纸
	public void setWallpaperFun() {
		// Nothing can be set until an image has been decoded.
		if (curBitmap == null) {
			return;
		}
		// The worker thread gets its own copy, so a later viewImg recycling curBitmap does not
		// affect the bitmap being set.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.title_setWallpaper), // 标题
				getResources().getString(R.string.msg_setWallpaper_body), // 信息
				true); // 是否是不确定性进度条

		new Thread(new Runnable() {
			public void run() {
				try {
					// 用于改变前的原图像
					// 设置壁纸操作
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs after setWallpaper on both success and IOException, so the dialog always
				// closes.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * True when width x height reaches 480x800 in portrait or landscape. Example: 800x480 gives
	 * true, 480x760 gives false because 760 < 800 and 480 < 800.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dm.density);
		if (((iScreenWidth < LARGE_SCREEN_WIDTH)
				|| (iScreenHeight < LARGE_SCREEN_HEIGHT))
				&& ((iScreenWidth < LARGE_SCREEN_HEIGHT)
				|| (iScreenHeight < LARGE_SCREEN_WIDTH))) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		if (((iScreenWidth < NORMAL_SCREEN_WIDTH)
				|| (iScreenHeight < NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth < NORMAL_SCREEN_HEIGHT)
				|| (iScreenHeight < NORMAL_SCREEN_WIDTH))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Creates missing parent folders, then writes the bitmap as JPEG at quality 100. If the stream
	 * cannot be opened, nothing is written.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		final File file = new File(strFile);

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
	 * Stretches the whole source into iWidth x iHeight without keeping the aspect ratio. RGB_565
	 * drops any alpha.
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
	 * Fits the image into half the strip width at full height and returns half the overflow beyond
	 * the full strip width, or iStardWidth/4 otherwise. Example with 960x800: a 1200x800 image
	 * (ratio 0.667 < 0.833) scales to width 1200 and returns (1200-960)/2 = 120. A 600x800 image
	 * gives width 480 and returns 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int i = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iScaleW = iStardWidth / 2;
			int iScaleH = iStardHeight;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iScaleH / iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iScaleH / iImgHeight;
			} else {
				iScaleH = iImgHeight * iScaleW / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;

				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return i;
	}

	@SuppressWarnings("unused")
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		Bitmap resizeBmp;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		// 获取手机屏幕长度宽度
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);// 对图片大小进行处理，小的自动适应屏幕

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		// The source is reused when no scaling is needed, which avoids a second bitmap.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			// 生成缩放后的图片，减少内存占用
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Returns the image size unchanged when it fits the screen. Otherwise it scales by the larger
	 * overflow ratio, keeping the aspect ratio. Example: 1000x500 on 480x800 has ratios 2.08 and
	 * 0.625, giving 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;

		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}

		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}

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
	 * Large screens get the input back unchanged. Otherwise the image is scaled to the target
	 * height with its aspect ratio kept, and drawn on a black canvas as wide as the scaled image
	 * and as tall as the real screen. Example on a 320x480 screen: a 1000x800 image becomes
	 * 600x480.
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

			// Screens below the normal size use a fixed 240x320 target.
			if (!isNormalScreen()) {
				// 默认
				fXWidth = 240;
				fYHeight = 320;
			}

			int ivWidth = (int) fXWidth * 2;

			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;

			// scale to the target height, the canvas takes the scaled width
			int iScaleH = (int) fYHeight;
			// Integer arithmetic: the height is multiplied by the image width before dividing by
			// the image height.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			final Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);

			int top, left;
			// ivWidth was set to iScaleW, so this offset is 0 and left stays 0.
			int offset = iScaleW - ivWidth;
			if (iScaleW - ivWidth > 0) {
				left = offset / 2;
			} else {
				left = 0;
			}

			// An image taller than the screen is centred by a negative top. A shorter one sits at
			// the top; for example, a 240x400 screen uses height 320, leaving an 80px black band
			// below.
			offset = iScaleH - iScreenHeight;
			if (iScaleH - iScreenHeight > 0) {
				top = -offset / 2;
			} else {
				top = 0;
			}

			canvas.drawBitmap(bmScale, left, top, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();

			bmBackground = bm;
		}

		return bmBackground;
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
	 * Collects absolute paths of files directly in strDir whose names end in .mp3, in any letter
	 * case, in the order listFiles returns them.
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

	@Override
	protected void onPause() {
		try {
			// The ring position is saved before the player is torn down, so the next viewImg
			// continues from the following ring.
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
