/*
 * Full-screen viewer for a list of image files passed in the launching intent, with prev and next
 * buttons that move one position and hide at the ends of the list. On every image change viewImg
 * may play the next mp3 from two ring folders, vibrate for one second, decode the file into
 * curBitmap, fit it to the screen height through combinHImageS2B, scroll the horizontal view and
 * run the next of five animations in turn. The options menu sets the current image as wallpaper on
 * a worker thread. onPause saves the ring position and releases the player, and preference changes
 * switch ringing and vibration on or off.
 */
package com.quarilio.sunriseSunset.wallpaper;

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
import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Minimum pixel sizes for the screen classes; isNormalScreen and isLargeScreen accept them in
	 * either orientation.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320; 
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	/**
	 * Counter that only grows; taken modulo the animation count, it cycles through the five
	 * animations.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;
	private ArrayList<String> musicList;
	private MediaPlayer player;
	/**
	 * Index into musicList of the ring last played; it starts from the saved preference and is
	 * written back in onPause.
	 */
	private int iPlayPos;
	private ArrayList<String> list;
	/**
	 * Decoded bitmap of the image on show; it is recycled before the next decode and copied before
	 * any wallpaper work.
	 */
	private Bitmap curBitmap;
	private ImageButton btnPrev, btnNext;
	private int iImgPos;
	private ImageView imgView;
	private boolean bRing;
	private Vibrator vibrator;
	private boolean bVibrate;
	private final static String TAG = "WallImgActivity";
	private HorizontalScrollView mhsv;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		// The position and list are passed to viewImg unchecked, so the caller must send a valid
		// img_pos within img_list.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));

		// ring
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;

		// Rings in the folder for this app version come first, then downloaded rings; getRings
		// gives an empty list for a missing folder.
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));

		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();

		// remember the last play ring position
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Resets the player when a ring ends so viewImg can give it a new data source.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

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

		// ad
		AdView ad = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(ad);
		ad.loadAd(new AdRequest());

		// tips
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();

		// anim
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		
		// The first call uses index 0 (the grow animation) and leaves iAnimPos at 1, so the first
		// viewImg call plays the rotate animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.prev1:
			prev();
			break;
		case R.id.next1:
			next();
			break;
		}
	}

	/**
	 * For a list of 3: position 0 hides prev and shows next, 1 shows both, 2 shows prev and hides
	 * next; with an empty or null list both are hidden.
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
	 * Clamps at 0; pressing prev on the first image reloads it, which plays a ring and vibrates
	 * again.
	 */
	private void prev() {
		iImgPos -= 1;
		if (iImgPos < 0) {
			iImgPos += 1;
		}
		viewImg(iImgPos);
	}

	/**
	 * Clamps at the last index; it reads list.size(), so it needs a non-null list.
	 */
	private void next() {
		iImgPos += 1;
		if (iImgPos >= list.size()) {
			iImgPos -= 1;
		}
		viewImg(iImgPos);
	}

	/**
	 * Each call, even one that reloads the same image, advances the ring, vibrates and starts the
	 * next animation, whether or not the file exists.
	 */
	private void viewImg(int iPos) {

		if (bRing && AppPreference.getBackPlay()) {
			// Example: a saved position of 4 with 3 rings becomes 5 % 3 = 2. With no rings the
			// counter still grows but nothing plays.
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos = iPlayPos % musicList.size();
				try {
					// onPause releases the player and sets it to null, so it is recreated here
					// after the activity resumes.
					if (player == null) {
						player = new MediaPlayer();
					}

					String strMP3 = musicList.get(iPlayPos);

					// check whether it exists
					File fMP3 = new File(strMP3);
					if (!fMP3.exists()) {
						// This only warns; the code goes on to setDataSource, and any failure
						// there ends in the catch blocks below.
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}

					// A playing player is stopped; every player is reset before setDataSource.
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
					// Puts the player back in the idle state so the next viewImg call can set a
					// source again.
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

			// clean mem
			if (curBitmap != null && !curBitmap.isRecycled()) {
				// Frees the old pixels before the next decode so two full images are not held at
				// once.
				curBitmap.recycle();
				curBitmap = null;
			}

			// load image
			curBitmap = BitmapFactory.decodeFile(strImgFile);

			// processing
			if (curBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// Here curBitmap is null (decode failed), so the view is cleared.
				imgView.setImageBitmap(curBitmap);
			}

			reajustbtn();

			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	private void scrollImgPos() {

		// Screens below 320x480 scroll by iScreenWidth; larger ones get an offset from getOffsetX
		// for a 960-pixel-wide frame.
		if (!isLargeScreen() && !isNormalScreen()) {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			int iWidth = 320 * 3;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		}
	}



	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The worker thread gets its own copy because viewImg may recycle curBitmap while the
		// wallpaper is being built.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(WallImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body),
				true);

		new Thread(new Runnable() {
			public void run() {
				try {
					// combine first
                    setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs whether or not setWallpaper threw, so the dialog always closes.
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/*
	 * check if the screen's dimension reaches the Large Screen's {Normal, Large,
	 * XLarge}
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dMetrics = new DisplayMetrics();
		display.getMetrics(dMetrics);
		int iScreenWidth = dMetrics.widthPixels;
		int iScreenHeight = dMetrics.heightPixels;

		// for log purpose
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dMetrics.density);

		// True when the display reaches 480x800 in either orientation, e.g. 800x480 passes the
		// second clause.
		return ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT) || 
				(iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH));
	}
	
	public boolean isNormalScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dMetrics = new DisplayMetrics();
		display.getMetrics(dMetrics);
		int iScreenWidth = dMetrics.widthPixels;
		int iScreenHeight = dMetrics.heightPixels;

		// Example: 240x320 fails both clauses and counts as a small screen; 480x320 passes the
		// second.
		return ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) 
				|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH));
	}
	
    /*
     * Save bitmap.
     */
    void saveBitmap(Bitmap bm, String strFile) {
        File file = new File(strFile);
        // Directories and the empty file are created only when the parent directory is missing;
        // FileOutputStream creates the file otherwise.
        if(!file.getParentFile().exists()) {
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
        }
        // Quality 100 is the highest JPEG setting.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stretches the whole source into exactly iWidth x iHeight, so the aspect ratio changes unless
     * the caller keeps it.
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return bmScale;
		
	}
    
	/**
	 * Scales the image to fit the given frame by its limiting side and returns half the horizontal
	 * overflow. Example: 1024x768 in 960x800 gives ratios 0.75 < 0.833, so height 800 and width
	 * 1024*800/768 = 1066, offset (1066-960)/2 = 53.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			int iOffsetX = iStardWidth / 2;
			int iScaleHeight, iScaleWidth;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			if (fRatioI < fRatioS) {
				iScaleHeight = iStardHeight;
				// The multiplication is done in int before dividing, which truncates the result.
				iScaleWidth = (int) (iImgWidth * iStardHeight / iImgHeight);
			} else {
				iScaleWidth = iStardWidth;
				iScaleHeight = (int) (iImgHeight * iStardWidth / iImgWidth);
			}
			
			if (iScaleWidth > iStardWidth) {
				iOffsetX = (iScaleWidth - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Used when the scaled image is no wider than the frame, or on any exception such as a
		// null bitmap; for 960 this gives 240.
		return iStardWidth / 4;
	}
	
	
	
	private Bitmap getImageBmp (Bitmap bitmap) {
		
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int [] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp = null;
		// When getResizeScale leaves the size unchanged, the source is reused instead of being
		// scaled.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			// resize
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and only shrinks.
	 * Example on 480x800: 600x1600 gives ratios 1.25 and 2, so 300x800; 960x1600 gives equal
	 * ratios, so 480x800.
	 */
	private int [] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iSize[] = {iWImg, iHImg}; // default

		if ((iWImg > iWPhone || iHImg > iHPhone)
				&& (iWImg > iWPhone || iHImg > iHPhone)) {
			
			double dRatioW = (double) iWImg / iWPhone;
			double dRatioH = (double) iHImg / iHPhone;
			
			if (dRatioH > dRatioW) {
				
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
			}
		}
		
		return iSize;
	}
	
	/**
	 * create new bitmap and draw background
	 * @param bmBackground source bitmap
	 * @return the combined bitmap, or the source bitmap on large screens
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// On large screens the source is returned unchanged; only smaller screens get a new
		// black-backed bitmap.
		if (isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()) {
				// Screens below the normal size use a fixed 240x320 frame instead of the real
				// display size.
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}
			
			int ivWidth = (int)fXWidth * 2;
			
			float fRatio = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			
			int iScaleHeight, iScaleWidth;

			// scale to the screen height
			iScaleHeight = (int) fYHeight;
			// The width keeps the aspect ratio at the target height. Example: a 1024x768 image on
			// a 320x480 screen becomes 480*1024/768 = 640 wide, drawn at 0,0 on a 640x480 black
			// canvas.
			iScaleWidth = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleWidth;
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleWidth, iScaleHeight);
					
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			canvas.drawColor(Color.BLACK);
			
			if (iScaleWidth - ivWidth > 0) {
				iOffsetX = (iScaleWidth - ivWidth) / 2;
			}
			
			if (iScaleHeight - iScreenHeight > 0) {
				// Centers the image vertically when its scaled height is larger than the screen;
				// the offset is negative in that case.
				iOffsetY = (iScreenHeight - iScaleHeight) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null); 
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			
			return bm;
			}
		
		return bmBackground;
	}
	
	final private static int MENU_SET_WALL = 1001;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_SET_WALL, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case MENU_SET_WALL:
				setWallpaperFun();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 
	 * @return get all ringtones in the given dir
	 */
	private ArrayList<String> getRings(String strDir) {
		
		ArrayList<String> tmpList = new ArrayList<String>();
		
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Matches the extension without regard to case, so ".MP3" files are included too.
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		// missing or unreadable dir
		if (fRings == null) {
			return tmpList;
		}
		for (File file : fRings) {
			tmpList.add(file.getAbsolutePath());
		}
		
		return tmpList;
	}
	
	@Override
	protected void onPause() {
		try {
			
			// Saved here so the next onCreate resumes the ring sequence from this position.
			AppPreference.putMusicPos(iPlayPos);
			
			// release music player
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
			}
			// Skipped when a second onPause finds the player already null.
			if (player != null) {
				player.release();
			}
			player = null;
			
			// cancel vibrator
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
		// Turning ringing off stops only a player that is playing; with ringing off, viewImg plays
		// nothing more.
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
				// Stops any vibration still running when vibration is turned off.
				vibrator.cancel();
			}
		}
	}

	
}
