/*
 * Shows one image from a list of file paths passed in the launching intent, lets the user step
 * through the list with previous and next buttons, and can set the shown image as the system
 * wallpaper from the options menu. Each call to viewImg can play the next mp3 ring and vibrate,
 * depending on the settings. It then decodes the file into curBitmap, rescales it with
 * combinHImageS2B on screens below the large size, and scrolls the horizontal scroll view to an
 * offset. curBitmap is shared by viewImg, scrollImgPos and setWallpaperFun. onPause saves the ring
 * position and releases the player, and viewImg creates a new player when it finds none.
 */
package com.quarilio.sexy.wallpaper;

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
import com.quarilio.sexy.R;
import com.quarilio.sexy.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles the button clicks itself; onSharedPreferenceChanged reloads bRing and bVibrate and stops
 * sound or vibration when either setting is turned off.
 */
public class WallImgActivity extends BaseImgActivity implements 
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity";

	private ImageButton btnNext;
	private ImageButton btnPrev;
	/**
	 * Shown while the wallpaper is being set and dismissed from the worker thread that sets it.
	 */
	private ProgressDialog progressDialog;
	private ImageView imgView;
	/**
	 * Image paths from the intent; iImgPos indexes into it, and it stays null when the intent has
	 * no img_list extra.
	 */
	private ArrayList<String> list = null;
	/** Currently decoded image **/
	private Bitmap curBitmap = null;
	/** Index of the shown image in the list **/
	private int iImgPos = -1;
	/** Index of the next scroll animation **/
	private int iAnimPos = 0;
	private Vibrator vibrator;
	/** Whether to vibrate when an image is shown **/
	private boolean bVibrate;
	/** Whether to play a ring when an image is shown **/
	private boolean bRing;
	/**
	 * Five animations used in turn: each use takes index iAnimPos modulo the list size and then
	 * increments iAnimPos.
	 */
	private ArrayList<Animation> animations;
	/**
	 * Holds the image view, so images wider than the screen can be scrolled sideways.
	 */
	private HorizontalScrollView mhsv; 
	
	/**
	 * Pixel thresholds that isNormalScreen and isLargeScreen check in either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	/**
	 * Shared by viewImg, onPause and onSharedPreferenceChanged; onPause sets it to null and
	 * viewImg creates a new one on demand.
	 */
	private MediaPlayer player;
	/** Paths of the available mp3 rings **/
	private ArrayList<String> musicList;
	/** Index of the ring last played **/
	private int iPlayPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		Intent intent = getIntent();
		// The default of -1 is not a valid index, so the caller must supply img_pos within the
		// list.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent
				.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		/** Load the local and downloaded rings and the ring/vibrate settings **/
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Ring folder is keyed by the app version, so only rings stored under the current
		// version's folder are found.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		// Downloaded rings are appended after the local ones, so iPlayPos indexes the combined
		// list.
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		// Restores the position that onPause saved, so the ring sequence continues across visits.
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Resetting on completion puts the player back in the idle state, so the next viewImg can
		// set a new data source.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		// initView must run before viewImg, which uses imgView, the buttons, mhsv and the
		// animation list that initView sets up.
		initView();
		viewImg(iImgPos);
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		/** Ad banner **/
		int iIndex = 3;
		// The banner appears only when the splash screen's ad list has at least four entries,
		// because entry 3 is used.
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
		
		// Animations used in turn for the scroll view
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		
		// Post-increment: this first run uses animation 0 and leaves iAnimPos at 1, so the viewImg
		// call in onCreate plays animation 1.
		mhsv.startAnimation(animations.get((iAnimPos++) % (animations.size())));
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
	 * Shows or hides the previous and next buttons
	 */
	private void reajustbtn() {
		// Prev is hidden at position 0 or below, and Next is hidden at the last index. Both are
		// hidden when the list is null or empty. Example: size 3 and position 2 give Prev visible
		// and Next hidden.
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		}
		if (list != null && list.size() > 0) {
			if (iImgPos <= 0) {
				btnPrev.setVisibility(View.GONE);
			} else
				btnPrev.setVisibility(View.VISIBLE);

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
	 * Previous image
	 */
	private void prev() {
		// Clamped at 0: from 0 it drops to -1, goes back to 0, and the same image is shown again,
		// ring and vibration included.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}
	/**
	 * Next image
	 */
	private void next() {
		// Clamped at list.size() - 1 in the same way; list must be non-null here.
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	/**
	 * Decodes and shows the image at the given position, playing a ring
	 * and vibrating if enabled
	 * 
	 * @param iPos
	 */
	private void viewImg(int iPos) {
		// Play the next ring
		if (bRing && AppPreference.getBackPlay()) {
			// The index advances before use. With 3 rings and a saved position of 2, the first
			// ring played is (2 + 1) % 3 = 0. With no rings it keeps growing without wrapping.
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; setDataSource is still attempted, and its
					// IOException is caught below.
					if (!fMP3.exists()) {
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					// Stopping and resetting returns the player to idle, which setDataSource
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
					// Reset so that the next call starts from the idle state.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bVibrate && vibrator != null) {
			// Vibrates for 1000 ms.
			vibrator.vibrate(1000);
		}
		// iPos must lie within 0 to list.size() - 1.
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			// The previous decode is recycled first to free its pixels before the new image is
			// decoded.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			// The view shows the rescaled copy, while curBitmap keeps the full decode used by
			// scrollImgPos and setWallpaperFun.
			if (curBitmap != null) {	// decoded successfully
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// Here curBitmap is null, so the view is cleared.
				imgView.setImageBitmap(curBitmap);
			}
			// Buttons and scroll position are updated only when the file exists; otherwise the
			// previous image and buttons stay as they were.
			reajustbtn();
			scrollImgPos();
		} else {
			String sFNotExit = getString(R.string.file_not_exist);
			Toast.makeText(this, sFNotExit, Toast.LENGTH_SHORT).show();
		}
		// The next animation runs on every call, even when the file is missing.
		mhsv.startAnimation(animations.get((iAnimPos++) % (animations.size())));
	}
	
	/**
	 * Scrolls the image according to the screen size
	 */
	private void scrollImgPos() {
		// Normal or larger screens scroll to getOffsetX against a 960-wide frame and the inherited
		// iScreenHeight; smaller screens scroll by the inherited screen width. If curBitmap is
		// null, getOffsetX catches the exception and returns 960 / 4 = 240.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;	//	480 * 2
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		} else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * Does nothing when no image is decoded. Otherwise a modal, indeterminate dialog is shown and
	 * then dismissed by the worker thread whether or not setWallpaper throws IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		// Set the image as system wallpaper
		new Thread(new Runnable() {
			public void run() {
				try {
					// Runs off the UI thread on a copy of curBitmap, so viewImg may recycle
					// curBitmap while this runs.
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Whether the screen is at least 480x800 in either orientation
	 */
	public boolean isLargeScreen() {
		// Reads the display metrics on every call, so the result follows the current orientation.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		// Orientation-independent check. For example, 480x800 and 800x480 both pass, but 480x640
		// does not, because each clause needs both sides to reach their bounds.
		return (iScreenWidth >= WallImgActivity.LARGE_SCREEN_WIDTH
				&& iScreenHeight >= WallImgActivity.LARGE_SCREEN_HEIGHT)
		|| (iScreenWidth >= LARGE_SCREEN_HEIGHT
				&& iScreenHeight >= LARGE_SCREEN_WIDTH);
	}
	
	/**
	 * Whether the screen is at least 320x480 in either orientation
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// Example: 320x480 and 480x320 both pass, while 240x320 fails both clauses.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}

	/**
	 * Saves a bitmap as a JPEG file
	 * 
	 * @param bm
	 * @param strFile
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// Creates the parent folders when they are missing. If the stream cannot be opened, the
		// error is logged and nothing is written. Otherwise the bitmap is written as JPEG at
		// quality 100, then flushed and closed.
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
	 * Draws the source bitmap stretched into a new bitmap of the given size
	 * @param bmSrc
	 * @param iWidth
	 * @param iHeight
	 * @return
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to the target size without keeping its aspect ratio; RGB_565
		// drops alpha. The save and restore pair leaves the canvas state unchanged.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	/**
	 * Fits the image inside the frame, keeping its aspect ratio, and returns half of the width
	 * that overflows. Example: frame 960x800 (ratio 0.833) and image 1200x600 (ratio 0.5) fit to
	 * height, giving width 800*1200/600 = 1600 and offset (1600-960)/2 = 320. With no overflow, or
	 * on an exception such as a null bitmap, it returns a quarter of the frame width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			int iScaleW = 0, iScaleH = 0;
			float fRatioI = 0, fRatioS = 0;
			
			fRatioI = iImgHeight / (float) iImgWidth;
			fRatioS = iStardHeight / (float) iStardWidth;
			if (fRatioI < fRatioS) {   
				// fit to height
				iScaleW = (iStardHeight * iImgWidth) / iImgHeight;
				iScaleH = iStardHeight;        
			} else {
				// fit to width
				iScaleW = iStardWidth;        
				iScaleH = (iImgHeight * iStardWidth) / iImgWidth;
			}
			if ((iScaleW - iStardWidth) > 0) {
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
	 * Gets a size that fits the screen from getResizeScale, makes a scaled copy only when that
	 * size differs from the image, and logs the resulting dimensions.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
        int iHeightImg = bitmap.getHeight();

        int iWidthImg = bitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        Log.i(TAG, "iSize[0] = " + iSize[0]);
        Log.i(TAG, "iSize[1] = " + iSize[1]);
        Bitmap resizeBmp;
        if (iSize[0] != iWidthImg||iSize[1]!=iHeightImg) { // image exceeds the screen, scale it
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);

        } else {
            resizeBmp = bitmap;
        }
        Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
        Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
    }
	
	/**
	 * Size that fits the image into the screen keeping its aspect ratio
	 * @param iWImg
	 * @param iHImg
	 * @param iWPhone
	 * @param iHPhone
	 * @return
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone){
		// An image that fits on the screen keeps its size. Example: 1000x500 on a 480x800 screen
		// gives width ratio 2.08 and height ratio 0.625, so it fits to width: 480 x
		// (int)(500*0.48) = 240.
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
        if ((iWImg > iWPhone || iHImg > iHPhone)) {   // image exceeds the screen
            double dRatioW = iWImg/(double) iWPhone;
            double dRatioH = iHImg/(double) iHPhone;
            if (dRatioH > dRatioW) {   // height overflows more, fit to screen height
                iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
                iSize[1] = iHPhone;
            } else {
                // fit to screen width
                iSize[0] = iWPhone;
                iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
            }
        }
		return iSize;
	}
	
	
	/**
	 * Scales the image to the screen height on screens smaller than large,
	 * so it can be scrolled horizontally
	 * 
	 * @param bmBackground
	 * @return
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		// Large screens get the input back unchanged. Otherwise the image is scaled to the screen
		// height (320 below normal size) with its aspect ratio kept, then drawn on a black bitmap
		// as wide as the scaled image and as tall as the screen. Example: 800x600 on a 320x480
		// screen gives 480*800/600 = 640, so the result is 640x480.
		Display display = getWindowManager().getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		float fWImg = 0, fHImg = 0;
		float fRatioI = 0, fRatioS = 0;
		int iScaleH = 0, iScaleW = 0;
		int iOffsetX = 0, iOffsetY = 0;
		if (isLargeScreen()) {
			Log.i(TAG, "L");
			return bmBackground;
		} else {
			fWImg = iScreenWidth;
			fHImg = iScreenHeight;
		}
		if (!isNormalScreen()) {
			fWImg = 240;
			fHImg = 320;
		}
		int ivWidth = ((int) fWImg) * 2;
		fRatioI = iImgHeight / (float) iImgWidth;
		fRatioS = fHImg / (float) ivWidth;
		iScaleH = (int) fHImg;
		// Integer arithmetic runs left to right, so the product is formed before the division; the
		// image height must be non-zero.
		iScaleW = (int) fHImg * iImgWidth / iImgHeight;
		ivWidth = iScaleW;
		Bitmap bitmapTmp = ScaleBitmap(bmBackground, iScaleW, iScaleH);
		Bitmap bmReturn = Bitmap.createBitmap(ivWidth, iScreenHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmReturn);
		canvas.drawColor(Color.BLACK);
		if ((iScaleW - ivWidth) <= 0) {
			iOffsetX = 0;
		} else {
			iOffsetX = (iScaleW - ivWidth) / 2;
		}
		// Below normal size, iScaleH is 320. On a 400-pixel-tall screen that leaves the offset at
		// 0, so the image is top-aligned with black below it.
		if ((iScaleH - iScreenHeight) <= 0) {
			iOffsetY = 0;
		} else {
			iOffsetY = (iScreenHeight - iScaleH) / 2;
		}
		canvas.drawBitmap(bitmapTmp, iOffsetX, iOffsetY, null);
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.restore();
		return bmReturn;
	}

	/**
	 * Id 1001 is matched in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set wallpaper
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
	 * Collects .mp3 files by case-insensitive suffix. A missing folder, or a path that is not a
	 * folder, makes listFiles return null, which gives an empty list. listFiles guarantees no
	 * order, so the ring order depends on the file system.
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmpList = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		if (fRings != null) {
			for (File file : fRings) {
				tmpList.add(file.getAbsolutePath());
			}
		}
		return tmpList;
	}
	
	/**
	 * Saves iPlayPos, stops and releases the player, sets it to null, and cancels any vibration.
	 * Exceptions are logged, so super.onPause is still called.
	 */
	protected void onPause() {
		try {
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			// release the player once the ring is stopped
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
		// Keys are compared, ignoring case, with the setting keys from string resources; the
		// player is stopped and reset only if it is currently playing.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {	// ring setting
			bRing = AppPreference.getIsRingWP();
			if (!bRing) {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			} 
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {	// vibrate setting
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate) {
				vibrator.cancel();
			}
		}
	}
}
