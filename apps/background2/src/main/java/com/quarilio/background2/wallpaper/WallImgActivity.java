/*
 * Shows a full-screen slideshow of the image files whose paths arrive in the launching Intent,
 * moving through them with prev/next buttons. Each step in viewImg may advance to the next mp3
 * from two ring folders and play it, and may vibrate. It then decodes the file into curBitmap,
 * widens it with combinHImageS2B onto a black canvas on smaller screens, and scrolls and animates
 * the horizontal scroller. Menu item 1001 copies curBitmap and applies it as wallpaper on a worker
 * thread behind a progress dialog. onPause saves the music position and releases the player, and
 * preference callbacks switch ringing or vibration off at once.
 */
package com.quarilio.background2.wallpaper;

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
import com.quarilio.background2.R;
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
	 * Pixel thresholds for the screen classes; isLargeScreen and isNormalScreen accept either
	 * orientation, so 800x480 counts as large just like 480x800.
	 */
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;

	/**
	 * Index into list of the image on show; it starts from the img_pos extra, -1 when that extra
	 * is absent, and prev/next keep it within 0..list.size()-1.
	 */
	private int iImgPos;

	private ImageButton btnPrev, btnNext;
	private ImageView imgView;
	private HorizontalScrollView mhsv;

	private ProgressDialog progressDialog;

	/**
	 * Image paths from the img_list extra; null when the extra is missing, which reajustbtn treats
	 * like an empty list.
	 */
	private ArrayList<String> list;
	/**
	 * Absolute mp3 paths, the versioned ring folder first and then the download folder; iPlayPos
	 * indexes into it.
	 */
	private ArrayList<String> musicList;
	private MediaPlayer player;
	private boolean bRing, bVibrate;
	private Vibrator vibrator;
	/**
	 * Full-size decode of the shown file; it is recycled before each new decode and copied when
	 * the wallpaper is set.
	 */
	private Bitmap curBitmap;
	/**
	 * Index of the last played track, read from and saved to AppPreference; it is incremented
	 * before each play, so playback resumes with the following track.
	 */
	private int iPlayPos;
	private ArrayList<Animation> animations;
	/**
	 * Counts animation starts; taken modulo the list size it cycles through the five animations,
	 * e.g. the sixth start reuses the first.
	 */
	private int iAnimPos = 0;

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

		// The ring folder path includes the app version, so each version reads its own bundled
		// rings.
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Resetting on completion returns the player to idle, so viewImg can give it a new data
		// source on the next image.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		// Views and animations must exist before viewImg, which uses imgView, both buttons, mhsv
		// and the animation list.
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

		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);

		AdRequest rq = new AdRequest();
		adView.loadAd(rq);

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();
		// Five animations are cycled on the scroller: one starts here and one more on every
		// viewImg call.
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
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

	/************************************************************************
	 * Shows or hides the prev/next buttons for the current position
	 ***********************************************************************/

	private void reajustbtn() {
		// The list branch below sets both buttons again; this first check only matters before that
		// branch runs.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		}
		if (null != list && list.size() > 0) {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
			} else {
				btnPrev.setVisibility(View.VISIBLE);
			}
			// Next stays visible only while a later item exists, e.g. with 3 items it shows at
			// positions 0 and 1 and hides at 2.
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

	/************************************************************************
	 * Moves img_pos back or forward within the list bounds
	 ***********************************************************************/

	private void prev() {
		// At position 0 the decrement is undone, so the first image is shown again instead of the
		// index going negative.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	private void next() {

		// Same clamp at the top end: from the last index the increment is undone and the last
		// image is redisplayed; list must be non-null here.
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * when you enter imageview, it will read the file
	 * 
	 * @param iPos
	 *            current file
	 */
	private void viewImg(int iPos) {
		// Music plays only when ringing is enabled and AppPreference.getBackPlay() also holds.
		if (bRing && AppPreference.getBackPlay()) {
			iPlayPos++;
			if (musicList.size() > 0) {
				// Wraps the track index, e.g. with 4 tracks a saved position 3 becomes 4 and then
				// 0.
				iPlayPos %= musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only raises a toast; the code still goes on to load that
					// path.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}

					if (player.isPlaying()) {
						player.stop();
					}
					// reset is needed before setDataSource, since a started or prepared
					// MediaPlayer cannot take a new source.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// After a state error the player is reset so the next call starts from the
					// idle state.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bVibrate && vibrator != null) {
			// Vibrates for 1000 ms on every image change while vibration is enabled.
			vibrator.vibrate(1000);
		}

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// Frees the previous bitmap's pixels before decoding the next file, so only one
			// full-size image is held.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			// decodeFile returns null for an undecodable file; the view is then given null and
			// shows nothing.
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}
			// Buttons and scroll position change only when the file exists; for a missing file
			// they keep their previous state.
			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}
		// The animation runs whether or not the file was found.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {
		// Normal and large screens scroll to the centring offset of curBitmap against a fixed
		// 960-pixel width; smaller screens scroll by the screen width.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/************************************************************************
	 * Sets the current image as wallpaper in a background thread
	 ***********************************************************************/
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The copy gives the worker thread its own bitmap even if viewImg recycles curBitmap in
		// the meantime.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.title_setWallpaper), getResources().getString(
				R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Builds the same composed image as on screen and applies it; an IOException
					// from setWallpaper is only logged.
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Reached after success and after a logged IOException alike, so the dialog closes
				// in both cases.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Reads the display metrics on each call; e.g. 480x854 and 854x480 both count as large, while
	 * 320x480 does not.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		boolean bRet = false;
		if ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Normal means at least 320x480 in either orientation; a large screen passes this test as
	 * well, so callers check isLargeScreen first.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		boolean bRet = false;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Writes bm as a JPEG at quality 100, creating missing parent folders first; if the stream
	 * cannot be opened, the error is only logged and nothing is written.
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
	 * Stretches the whole source into a new RGB_565 bitmap of exactly iWidth by iHeight, so the
	 * aspect ratio changes when the sizes differ and alpha is dropped.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}

	/**
	 * Finds the scroll offset that centres an image scaled to the target box. Example: a 1600x1000
	 * image with a 960x800 box has ratio 0.625 < 0.833, so its width becomes 1600*800/1000 = 1280
	 * and the offset is (1280-960)/2 = 160.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int i;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW = iStardWidth;
			int iScaleH = iStardHeight;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			// Only a scaled width beyond the target gives a centring offset; other cases fall
			// through to a quarter of the target width, e.g. 240 for 960.
			if (iScaleW > iStardWidth) {
				i = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// fallback when the image is not wider than the target or cannot be measured
		i = iStardWidth / 4;
		return i;
	}

	/**
	 * Fits the bitmap to the screen through getResizeScale, reusing the source when the size is
	 * unchanged and scaling it otherwise, then logs the resulting size.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		Bitmap resizeBmp;
		// 获取屏幕宽和高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// 以要调整的样式排列图片
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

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

	// 调整图片大小
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Images that already fit the screen keep their own size and are never enlarged.
		int[] iSize = { iWImg, iHImg };
		if (iWImg <= iWPhone && iHImg <= iHPhone)
			return iSize;
		// 计算图片与屏幕的宽度和高度的比例
		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;
		// 如果高度比例大于宽度比例，则以高度作为调整的基准
		if (dRatioH > dRatioW) {
			// Example: a 1000x2000 image on a 480x800 screen gives ratios 2.08 and 2.5, so height
			// leads and the width becomes 1000*800/2000 = 400 at height 800.
			iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
		}
		return iSize;
	}

	/**
	 * On large screens the bitmap is returned unchanged. Otherwise it is scaled to the screen
	 * height, or to 320 below normal size, with its aspect ratio kept, and drawn on a black
	 * RGB_565 canvas as wide as the scaled image and as tall as the screen.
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

			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
			}
			float fXOffset = 0;
			float fYOffset = 0;
			int ivWidth = (int) fXWidth * 2;
			int ivHeight = (int) fYHeight;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;
			if ((float) iImgHeight / iImgWidth < ivHeight / ivWidth) {
				ivHeight = (int) fYHeight;
				ivWidth = (int) fYHeight * iImgWidth / iImgHeight;
			} else {
				ivHeight = (int) fYHeight;
				ivWidth = ivHeight * iImgWidth / iImgHeight;
			}
			// Example: a 1024x768 image on a 320x480 screen gives h = 480 and w = 480*1024/768 =
			// 640, so the canvas is 640x480.
			int w = ivWidth;
			int h = ivHeight;

			Bitmap bmScale = ScaleBitmap(bmBackground, w, h);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// Since w equals ivWidth, fXOffset is 0; the vertical offset is nonzero only when the
			// scaled height exceeds the screen, and it is then minus half the excess, cropping top
			// and bottom equally.
			fXOffset = ivWidth - w > 0 ? (ivWidth - w) / 2 : 0;
			fYOffset = ivHeight - iScreenHeight > 0 ? (iScreenHeight - ivHeight) / 2
					: 0;
			canvas.drawBitmap(bmScale, fXOffset, fYOffset, null);
			canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
					| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.restore();
			// The caller gets the new composed bitmap; the input is not recycled here.
			bmBackground = bm;
		}
		return bmBackground;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1001 ties this entry to the matching case in onOptionsItemSelected.
		menu.add(0, 1001, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1001:
			setWallpaperFun();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects absolute paths of files ending in .mp3 in any letter case; listFiles returns null
	 * for a missing or unreadable folder, which yields an empty list, so callers can append
	 * results directly.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return (filename.toLowerCase()).endsWith(".mp3");
			}
		});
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
		// The position is saved before the player is released. A null player from an earlier pause
		// is skipped.
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			// A null player makes viewImg create a fresh one if the images change after the
			// activity resumes.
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
		// Turning ringing off stops and resets a playing track at once; turning it on takes effect
		// at the next image.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if (bRing == false) {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if (bVibrate == false) {
				// Cancels any running vibration as soon as the setting is cleared.
				vibrator.cancel();
			}
		}

	}

}
