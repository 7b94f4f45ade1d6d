/*
 * Full-screen viewer that steps through the image file paths passed in the launching intent. On
 * each step it can play the next .mp3 ring and vibrate, and it can apply the shown image as the
 * system wallpaper. onCreate reads the intent and preferences and collects rings from a version
 * folder and the download folder, then initView wires the buttons and animations before viewImg
 * shows the first image. prev and next clamp the index and funnel into viewImg, which decodes into
 * curBitmap, fits the image through combinHImageS2B, updates the buttons and scrolls. curBitmap,
 * iPlayPos and player are shared by viewImg, setWallpaperFun and onPause, which saves the ring
 * position and releases the player.
 */
package com.quarilio.SMS.wallpaper;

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
import com.quarilio.SMS.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity"; 
	private ImageView imgView;
	/**
	 * Index into list of the image on screen; -1 when the intent carries no img_pos extra.
	 */
	private int iImgPos;
	/**
	 * Full-size decode of the current image, recycled before each new decode and copied by
	 * setWallpaperFun.
	 */
	private Bitmap curBitmap;
	private ArrayList<String> list;
	private ImageButton btnPrev,btnNext;
	private ProgressDialog progressDialog;
	private HorizontalScrollView mhsv;
	
	/**
	 * Screen-size thresholds in pixels, tested in either orientation by isLargeScreen and
	 * isNormalScreen.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	
	private ArrayList<Animation> animations;
	/**
	 * Ever-increasing counter taken modulo animations.size(), so the five animations play in turn.
	 */
	private int iAnimPos = 0;
	
	private boolean bRing;
	private boolean bVibrate;
	private ArrayList<String> musicList;
	private MediaPlayer player;
	/**
	 * Index of the last ring played, restored from and saved to preferences so the rotation
	 * continues across visits.
	 */
	private int iPlayPos;
	private Vibrator vibrator;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();	
		setContentView(R.layout.wp_image);
	    	
		Intent intent = getIntent();
		// A missing extra yields -1, and img_list entries are used as file paths by viewImg.
		iImgPos = intent.getIntExtra("img_pos",-1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG,"iImgPos=" + iImgPos);
		Log.i(TAG,"size=" + (list == null ? 0 : list.size()));
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		// Rings from the version-specific folder come first, followed by downloaded ones; a
		// missing folder contributes nothing.
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing(); 
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		// Resetting on completion returns the player to idle, so viewImg can set a new data source
		// on the next step.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		
		initView();	
		viewImg(iImgPos);
	}
	
	private void initView()
	{		
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		// Admob
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG)
			.show();
		
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.scale));
		// The counter moves from 0 to 1 here, so the first viewImg call plays the second
		// animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.prev1:
				prev();
				break;
			case R.id.next1:
				next();
				break;
		}
	}
		
	/**
	 * Prev shows only above index 0 and next only below the last index, and a null or empty list
	 * hides both; with 4 images at index 3, prev shows and next is hidden.
	 */
	private void reajustbtn()
	{
		
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		
		if (list != null && list.size()>0)
		{
			if (iImgPos <= 0)
				btnPrev.setVisibility(View.GONE);
			else
				btnPrev.setVisibility(View.VISIBLE);
			
			if (iImgPos < list.size() - 1)
				btnNext.setVisibility(View.VISIBLE);
			else
				btnNext.setVisibility(View.GONE);
			
		} else {
			
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}
		
	private void prev()
	{
		// At index 0 the decrement is undone and the same image is shown again, which still
		// replays the ring, vibration and animation.
		iImgPos --;
		if (iImgPos < 0)
			iImgPos++;
		
		viewImg(iImgPos);
	}
	
	private void next()
	{
		// Clamped to the last index; this step needs a non-null list.
		iImgPos ++;
		if (iImgPos >= list.size())
			iImgPos --;
		
		viewImg(iImgPos);
	}
	
	private void viewImg(int iPos)
	{
		// A ring plays only when both the ring preference and the back-play preference are on.
		if (bRing && AppPreference.getBackPlay())
		{
			// The position is incremented before the modulo so each step plays the next ring: with
			// 3 rings, position 2 becomes 3 and wraps to 0. With no rings the counter still grows
			// but nothing plays.
			++iPlayPos;
			if (musicList.size() > 0)
			{
				iPlayPos %= musicList.size();
				File fMP3 ;
				try {
					if (player == null)
						player = new MediaPlayer();
					
					String strMP3 = musicList.get(iPlayPos);
					fMP3 = new File(strMP3);
					if(!fMP3.exists())
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
									
					// Stop and reset put the player into the idle state that setDataSource
					// requires, and an IllegalStateException from these calls resets it again.
					if(player.isPlaying()){
						player.stop();
					}
					player.reset();
									
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}catch (IllegalStateException ex) {
					player.reset();
					ex.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
					
		// One-second vibration on each step when enabled.
		if(bVibrate && vibrator != null) 
			vibrator.vibrate(1000);
		
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if(fImg.exists())
		{
			// The previous full-size bitmap is freed before decoding, so two large decodes are not
			// held at once.
			if (curBitmap != null && !curBitmap.isRecycled()) {
				curBitmap.recycle();
				curBitmap = null;
			}
			// decodeFile returns null for unreadable or unsupported files, and the else branch
			// then clears the image view.
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			
			if (curBitmap != null)
			{
				// The view shows the fitted copy, while curBitmap keeps the original decode for
				// scrolling and for the wallpaper.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(curBitmap);
			}
			
			reajustbtn();
			scrollImgPos();
		}
		else
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
				
		// The animation runs whether or not the file existed.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}
	
	private void scrollImgPos()
	{
		// Small screens scroll to iScreenWidth, and larger ones scroll to the overflow offset
		// computed against a 960-pixel-wide frame.
		if (!isLargeScreen() && !isNormalScreen())
		{
			Log.i(TAG,"S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
		else
		{
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap,iWidth,iScreenHeight),0);
		}
	}
	
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		// The copy gives the worker thread its own bitmap, so viewImg recycling curBitmap during
		// navigation does not touch it.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);

		progressDialog = ProgressDialog.show(
				this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
									
					// A failure to set the wallpaper only prints a stack trace, and the dialog is
					// still dismissed.
					setWallpaper(combinHImageS2B(bmSrc));
				
				} catch (IOException e) {
					e.printStackTrace();
				}
								
				progressDialog.dismiss();
			}
		}).start();
	}

	public boolean isLargeScreen()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG,"iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
		
		// True when the screen is at least 480x800 in either orientation; for example, 800x480
		// passes through the second clause.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);			
	}
	
	public boolean isNormalScreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		// The same two-orientation test at 320x480, so any large screen also passes.
		return  (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) || 
				(iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH); 
	}
	
	void saveBitmap(Bitmap bm,String strFile) {		
	
        File file = new File(strFile); 
        // Parent folders are created only when missing; FileOutputStream creates the file itself
        // when it is absent.
        if (!file.getParentFile().exists()){
        	file.getParentFile().mkdirs();
        	
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
               
        FileOutputStream fos = null;
        try {
            // If the stream cannot be opened, nothing is written and the method returns.
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Quality 100 is the maximum JPEG quality.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);    
        try {
            fos.flush();
			fos.close();
        } catch (IOException e) {
			e.printStackTrace();
        }
    }
	
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight) {
		// Stretches the whole source onto the target size without keeping the aspect ratio, and
		// RGB_565 drops any alpha.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}
	
	private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight)
	{
		// Fits the image inside an iStardWidth by iStardHeight frame keeping the aspect ratio,
		// then returns half the width overflow. For a 1000x500 image in a 960x800 frame, 0.5 <
		// 0.83, so the height becomes 800 and the width 800*1000/500=1600, giving
		// (1600-960)/2=320. An image that does not overflow, or any exception such as a zero
		// height, falls back to a quarter of the frame width, here 240.
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			int iHalfWidth = iStardWidth / 2;
			
			float fRatioI = iImgHeight / (float) iImgWidth;
			float fRatioS = iStardHeight / (float) iStardWidth;
			
			int iScaleW = 0,iScaledH = 0;
			if (fRatioI < fRatioS)
			{
				iScaledH = iStardHeight;
				iScaleW = (int) (iScaledH * iImgWidth / iImgHeight);
			}
			else {
				iScaleW = iStardWidth;
				iScaledH = (int) (iScaleW * iImgHeight / iImgWidth);
				
			}
			
			if (iScaleW > iStardWidth)
			{
				int iOffset =  (iScaleW - iStardWidth) / 2;
				Log.i(TAG,"getOffsetX=" + iOffset);
				return iOffset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return iStardWidth / 4;
	}

	private Bitmap getImageBmp(Bitmap bitmap)
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		int[] iSize = new int[2];
	
		iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		Log.i(TAG,"iSize[0] = " + iSize[0]);
		Log.i(TAG,"iSize[1] = " + iSize[1]);
		Bitmap resizeBmp;		
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg)
			resizeBmp = bitmap;
		else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		Log.i(TAG,"resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG,"resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone)
    {
		// Keeps the image size if it already fits the phone, otherwise scales down by the larger
		// ratio. For a 1000x500 image on a 480x800 screen, the width ratio 2.08 beats the height
		// ratio 0.625, giving 480x240.
		int[] iSize = new int[2];			
		iSize[0] = iWImg;	
		iSize[1] = iHImg;	
			
		if ((iWImg <= iWPhone && iHImg <= iHPhone)
				|| (iWImg <= iWPhone && iHImg <= iHPhone))
			return iSize;
		else
		{
			double dRatioW = ((double)iWImg)/((double)iWPhone);
			double dRatioH = ((double)iHImg)/((double)iHPhone);				
			if (dRatioH > dRatioW)
			{
				iSize[0] = (int)((double)iWImg*((double)iHPhone/iHImg));
				iSize[1] = iHPhone;
			}
			else
			{
				iSize[0] = iWPhone;
				iSize[1] = (int)((double)iHImg*((double)iWPhone/iWImg));
			}				
		}
		return iSize;
    }

	// On small and normal screens the image is scaled to the screen height and drawn on a black canvas
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
	
		// Current screen size in pixels for the present orientation.
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (isLargeScreen())
		{
			Log.i(TAG,"L");
			return bmBackground;
		} else {
			float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
			if (!isNormalScreen())
			{
				// Screens below normal size use a fixed 240x320 frame.
				fXWidth = 240; fYHeight = 320;			
			}
			
			int ivWidth = (int) fXWidth * 2;
			
			float fRatio = iImgHeight / (float) iImgWidth;
			float fRatioV = fYHeight / ivWidth;
			
			int iScaleH = (int) fYHeight;			
			// The cast binds to fYHeight only, so the width is computed in integer math. A
			// 320-high frame and a 600x400 image give 320*600/400 = 480, for a 480-wide result.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
						
			Bitmap bmScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
			// The canvas is as wide as the scaled image and as tall as the real screen, and it is
			// filled black so any area the image leaves uncovered stays black.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.BLACK);
			
			int iOffsetX = 0, iOffsetY = 0;
			if (iScaleW - ivWidth > 0)
			{
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			
			// The offset applies only when the scaled height exceeds the screen height, and it is
			// then negative, which centres the image by cropping the top and bottom equally.
			if ((iScaleH - iScreenHeight) > 0)
			{
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			
			return bm;
		}
	}
		
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item 1001 is handled in onOptionsItemSelected, where it sets the wallpaper.
		menu.add(0, 1001, 0, R.string.menu_set_wallpaper);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1001:
				setWallpaperFun();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private ArrayList<String> getRings(String strDir)
	{
		// Collects the absolute paths of .mp3 files in any letter case, in the order listFiles
		// returns them. listFiles gives null for a missing or non-directory path, which yields an
		// empty list.
		ArrayList<String> tmplst = new ArrayList<String>();
		
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		
		if (fRings == null)
			return tmplst;
		
		for(File file : fRings)
		{
			tmplst.add(file.getAbsolutePath());
		}
		return tmplst;
	}
	
	@Override
	protected void onPause() {
		try {
			// Saved first, so onCreate resumes the ring rotation even if stopping the player
			// throws.
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying())
				player.stop();
			
			if (player != null) {
				player.release();
			}
			// Nulling the player makes viewImg build a new one on the next step.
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
		// Only the ring and vibrate keys are handled, and turning either off stops whatever is
		// already running.
		if (key.equalsIgnoreCase(getString(R.string.key_cb_ring)))
		{
			bRing = AppPreference.getIsRingWP();
			if (!bRing && player != null && player.isPlaying())
			{
				player.stop();
				player.reset();
			}
		} else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) 
		{
			bVibrate = AppPreference.getIsVibrateRing();
			if (!bVibrate)
				vibrator.cancel();
		}		
	}
}
