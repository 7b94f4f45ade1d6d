/*
 * Shows one image from a list of file paths, passed in the starting intent, as a full-height
 * scrollable preview, with previous and next buttons to step through the list. Each step goes
 * through viewImg, which may first play the next MP3 ring and vibrate, then decodes the file,
 * widens it with combinHImageS2B on screens that are not large, and scrolls and animates the
 * HorizontalScrollView. The options menu sets the current image as wallpaper on a worker thread.
 * onPause saves the ring position and releases the player, and viewImg builds a new player when
 * one is needed again.
 */
package com.quarilio.touchHeart.wallpaper;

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
import com.quarilio.touchHeart.R;
import com.quarilio.touchHeart.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @class WallImgActivity
 * @brief 大图预览
 * @see BaseImgActivity
 */
public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	

	private static final String TAG = "WallImgActivity";
	private ImageView imgView;
	private Bitmap curBitmap;
	/**
	 * Index into list of the image on screen; prev and next keep it between 0 and list.size() - 1.
	 */
	private int iImgPos;
	private ArrayList<String> list;
	private ProgressDialog progressDialog;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private MediaPlayer player;
	private HorizontalScrollView mhsv;
	/**
	 * Read modulo animations.size() and incremented on every use, so the five animations play in
	 * turn: initView uses entry 0, the first viewImg uses entry 1, and the sixth use wraps back to
	 * entry 0.
	 */
	private int iAnimPos = 0;
	/**
	 * Minimum portrait sizes in pixels; isNormalScreen and isLargeScreen also accept each pair
	 * swapped, for landscape.
	 */
	public final static int NORMAL_SCREEN_WIDTH = 320;
	public final static int NORMAL_SCREEN_HEIGHT = 480;
	public final static int LARGE_SCREEN_WIDTH = 480;
	public final static int LARGE_SCREEN_HEIGHT = 800;

	private ArrayList<String> musicList;
	private Vibrator vibrator;
	/**
	 * Index into musicList of the ring played last; loaded from and saved to AppPreference so
	 * playback continues from there on the next visit.
	 */
	private int iPlayPos;
	private boolean bVibrate;
	private boolean bRing;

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
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;
		// Rings from the version folder come first, then downloaded ones; getRings returns an
		// empty list for a missing folder, so musicList is never null.
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();

		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		iPlayPos = AppPreference.getMusicPos();

		player = new MediaPlayer();
		// Resetting on completion returns the player to the idle state, so the next viewImg can
		// give it a new data source.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});

		// initView has to run before viewImg, which needs the views and the animations list that
		// it builds.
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
				
		// Ad unit IDs are taken by position from SplashActivity.mAdsList; the banner is added only
		// when entry 3 exists.
		int iIndex = 3;
		if (SplashActivity.mAdsList.size() > iIndex){
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
				Toast.LENGTH_LONG).show();

		// 创建动画序列
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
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
		default:
			break;
		}
	}

	/**
	 * Hides prev on the first image and next on the last one, and hides both for a null or empty
	 * list. For example, with 3 paths and iImgPos 2, prev is shown and next is hidden.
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

	private void prev() {
		// The decrement is undone below zero, so pressing prev on the first image shows that image
		// again.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	private void next() {
		iImgPos++;
		// Same clamp at the top end: pressing next on the last index shows the current image
		// again.
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		// A ring plays only when the ring flag and the back-play preference are both on. iPlayPos
		// is advanced before the modulo, so with 3 rings and a saved position of 2, index 0 plays
		// next.
		if (bRing && AppPreference.getBackPlay()) {
			++iPlayPos;

			if (musicList.size() > 0) {
				iPlayPos = iPlayPos % musicList.size();				
				try {
					// onPause nulls player, so a new one is made here when the activity comes
					// back.
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only brings up a toast; the player calls below still run.
					if (!fMP3.exists()){
						Toast.makeText(this.getApplicationContext(),
								R.string.file_not_exist, Toast.LENGTH_SHORT)
								.show();
					}
					if (player.isPlaying()) {
						player.stop();
					}
					// reset is needed before setDataSource, because MediaPlayer accepts a new
					// source only in the idle state.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					// Returning the player to idle lets the next call set a source again.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bVibrate && vibrator != null) {
			vibrator.vibrate(1000);
		}

		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous bitmap is recycled before the next one is decoded, so only one
			// full-size image is kept. curBitmap keeps the unwidened image, which setWallpaperFun
			// and scrollImgPos use.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);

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

		// Runs whether or not the file existed, so every press still animates.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * Normal and large screens scroll by getOffsetX against a 960-pixel width and the inherited
	 * screen height; smaller screens scroll by the inherited screen width. If curBitmap is null,
	 * getOffsetX catches the exception and returns its default offset.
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

	public void setWallpaperFun() {
		// Without a decoded image there is nothing to set, so no dialog is shown.
		if (curBitmap == null) {
			return;
		}
		// The copy gives the worker thread its own bitmap, so a later viewImg that recycles
		// curBitmap does not touch it.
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
				// Runs after setWallpaper whether it finished or threw IOException.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Large means at least 480 by 800 pixels in either orientation: an 800x480 landscape screen
	 * qualifies and a 480x320 one does not. Any large screen also passes isNormalScreen.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH
				&& iScreenHeight >= LARGE_SCREEN_HEIGHT) || 
				(iScreenWidth >= LARGE_SCREEN_HEIGHT
						&& iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		}

		return false;
	}

	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH
				&& iScreenHeight >= NORMAL_SCREEN_HEIGHT) || 
				(iScreenWidth >= NORMAL_SCREEN_HEIGHT
						&& iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates missing parent folders, then writes the bitmap as JPEG at quality 100 and returns
	 * early if the stream can't be opened.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		if (!file.getParentFile().exists()) // 如果父类文件不存在
		{
			file.getParentFile().mkdirs(); // 创建父类文件夹
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			} // 创建文件
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos); // 保存图片
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stretches the whole source onto an iWidth by iHeight RGB_565 bitmap without keeping its
	 * aspect ratio; RGB_565 drops any alpha.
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
	 * When the image is wider for its height than the box, it is fitted to the box height and half
	 * the width that overflows is returned. For example, 1200x800 in a 960x800 box gives a width
	 * of 1200 and an offset of (1200 - 960) / 2 = 120. Otherwise, and on any exception, the result
	 * is a quarter of iStardWidth: 240 for 960.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int offsetX = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW;
			int iScaleH;

			int halfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				offsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + offsetX);
				return offsetX;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return offsetX;
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		final Bitmap bitmapTmp = null;
		final int iHeightImg = bitmap.getHeight();
		final int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Get the real screen resolution in pixels
		final int iWidthPhone = dm.widthPixels;
		final int iHeightPhone = dm.heightPixels;
		// Get the size that fits the screen keeping the ratio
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
	 * Returns the image size unchanged if it fits the screen; otherwise scales by the larger
	 * overflow ratio so that one side meets the screen. For example, 1000x500 into 480x800 has
	 * ratios 2.08 and 0.625, which gives 480x240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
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
	 * Large screens get the input bitmap back unchanged. Other screens get the image scaled to the
	 * screen height (320 on screens below normal), keeping its aspect ratio and drawn on a black
	 * canvas of that width. For example, on a 320x480 screen a 1000x500 image becomes 960x480,
	 * which leaves room to scroll.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = (int) bmBackground.getWidth();
		int iImgHeight = (int) bmBackground.getHeight();

		if (isLargeScreen()) {
			Log.i(TAG, "L");

		} else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			int iScaleW = iImgWidth;
			int iScaleH = iImgHeight;

			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
			}
			
			int ivWidth = (int)fXWidth * 2;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioY = fYHeight / ivWidth;

			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			// The output width is set from the scaled width, so iOffsetX stays 0; only iOffsetY
			// can move, centring the image vertically when the scaled height is more than the
			// screen height.
			int iOffsetX = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			int iOffsetY = 0;
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 ties this entry to setWallpaperFun in onOptionsItemSelected.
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
	
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		// The match is case-insensitive, so ".MP3" files count too; the list keeps the order that
		// listFiles returns.
		File[] fRings = fDir.listFiles(new FilenameFilter() {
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

	protected void onPause() {
		try {
			// Saving iPlayPos here lets onCreate resume from this ring through getMusicPos.
			AppPreference.putMusicPos(iPlayPos);
			if(player!=null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			// With player null, the next viewImg creates a fresh MediaPlayer.
			player = null;
			if(vibrator != null) {
				vibrator.cancel();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Reloads a flag when the ring or vibrate key changes; turning the ring off stops and resets
	 * current playback, and turning vibration off cancels any vibration still running.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if(!bRing && player != null && player.isPlaying()) {
				player.stop();
				player.reset();
			}
			
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if(!bVibrate) {
				vibrator.cancel();
			}
		}
	}

}
