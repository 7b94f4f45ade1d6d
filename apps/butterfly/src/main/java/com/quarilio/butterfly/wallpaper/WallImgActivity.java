/*
 * Shows one image at a time from a list of file paths passed in the starting intent. The previous
 * and next buttons step a shared position and redisplay through viewImg. Depending on saved
 * preferences, each display can also play the next mp3 from two ring folders and vibrate. It then
 * composites the decoded image to screen size, scrolls the horizontal view to a computed offset
 * and starts the next of five animations in turn. onCreate loads the list and the rings before
 * initView and the first viewImg. onPause saves the play position and releases the player, which
 * viewImg recreates when needed.
 */
package com.quarilio.butterfly.wallpaper;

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
import com.quarilio.butterfly.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "WallImgActivity";
	private ImageView imgView;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	/**
	 * Index into list of the image shown; prev and next clamp it to 0..size-1.
	 */
	private int iImgPos;
	/**
	 * Running counter taken modulo the animation count, so the animations play in list order and
	 * wrap around.
	 */
	private int iAnimPos = 0;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private ArrayList<String> list;
	
	private ArrayList<Animation> animations;
	private HorizontalScrollView mhsv;
	/**
	 * Decoded bitmap of the current image, recycled before the next one is decoded;
	 * setWallpaperFun works on a copy of it.
	 */
	private Bitmap curBitmap;
	private ProgressDialog progressDialog;
	
	// for ring
	private ArrayList<String> musicList;
	private MediaPlayer player;
	private boolean bRing;
	/**
	 * Index in musicList of the last track played; viewImg advances it before playing, and onPause
	 * stores it so the cycle continues from there next time.
	 */
	private int iPlayPos;
	
	private Vibrator vibrator;
	private boolean bVibrate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		
		Intent intent = getIntent();
		// default position is -1
		iImgPos = intent.getIntExtra("img_pos", -1);
    	list = (ArrayList<String>) intent.getSerializableExtra("img_list");
    	
    	Log.i(TAG, "iImgPos=" + iImgPos);
    	Log.i(TAG, "size=" + (list == null ? 0 : list.size()));
    	
    	// tone mp3
    	String strVersion = DefUtils.getAppVersion(getApplicationContext());
        String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
    	
    	musicList = getRings(strRingDir);
    	ArrayList<String> mp3List = getRings(DefUtils.strRingDownload);
    	
    	// Tracks from the versioned folder come first and downloaded ones after; iPlayPos indexes
    	// this combined order, so a change in either folder shifts which track a saved position
    	// selects.
    	musicList.addAll(mp3List);
    	bRing = AppPreference.getIsRingWP();
    	
    	vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	bVibrate = AppPreference.getIsVibrateRing();
    	
    	iPlayPos = AppPreference.getMusicPos();
    	player = new MediaPlayer(); 
    	// Resetting on completion returns the player to idle, so the next viewImg finds it not
    	// playing and can set a new source.
    	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			} 
        });
    	
    	// initView must find the views before viewImg touches imgView, the buttons and mhsv, and
    	// it also builds the animation list that viewImg cycles through.
    	initView();
    	viewImg(iImgPos);
	}
	
	private void initView()
	{
		imgView = (ImageView)findViewById(R.id.image);
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		// add admob 
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
    	layout.addView(adView);
    	AdRequest request = new AdRequest();
    	adView.loadAd(request);
		
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
		
		// init animations array
        animations = new ArrayList<Animation>();
        // The order of these adds is the order in which the animations cycle.
        animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
        // Starts animation 0 and leaves iAnimPos at 1, so the viewImg call that follows in
        // onCreate immediately starts the rotate animation on top of it.
        mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	@Override
	public void onClick(View v)
	{
		// Only the two arrow buttons register this listener; any other id does nothing.
		switch(v.getId())
		{
			case R.id.prev1:
			{
				prev();
			}
			break;
				
			case R.id.next1:
			{
				next();
			}
			break;
		}
	}
	
	/**
	 * Shows prev only above the first position and next only below the last; with a null or empty
	 * list both are hidden. Example: with 3 images at position 2, prev shows and next is hidden.
	 */
	private void reajustbtn()
	{
		if(iImgPos <= 0)
		{
			btnPrev.setVisibility(View.GONE);
		}
		
		if(list != null && list.size() > 0)
		{
			if(iImgPos <= 0)
			{
				btnPrev.setVisibility(View.GONE);
			}
			else
			{
				btnPrev.setVisibility(View.VISIBLE);
			}
		
			if(iImgPos < list.size() - 1)
			{
				btnNext.setVisibility(View.VISIBLE);
			}
			else
			{
				btnNext.setVisibility(View.GONE);
			}
		}
		else
		{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}
	
	private void prev()
	{
		// Decrementing and then undoing on underflow keeps iImgPos at 0; viewImg still runs, so
		// the same image is shown again with sound, vibration and animation.
		iImgPos--;
		if(iImgPos < 0)
		{
			iImgPos++;
		}
		
		viewImg(iImgPos);
	}
	
	private void next()
	{
		// Clamps at the last index: with 3 images at position 2, the step to 3 is undone back to 2
		// before the same image is redisplayed.
		iImgPos++;
		if(iImgPos >= list.size())
		{
			iImgPos--;
		}
		
		viewImg(iImgPos);
	}
	
	private void viewImg(int iPos)
	{
		// Sound needs both the ring flag and the background-play preference.
		if(bRing && AppPreference.getBackPlay())
		{
			// Advancing before the modulo means that a saved position of 4 with 3 tracks plays
			// index (4 + 1) % 3 = 2 first.
			iPlayPos++;
			if(musicList.size() > 0)
			{
        		iPlayPos = iPlayPos % musicList.size();
        		
				try
                {
            		if(player == null)
                    {
                    	player = new MediaPlayer();
                    }
            		
                    String strMP3 = musicList.get(iPlayPos);
                    File fMP3 = new File(strMP3);
                    // After this toast, playback is still attempted; a missing file then fails in
                    // setDataSource and is caught below.
                    if(!fMP3.exists())
                    {
                    	Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                    }
                    
                    // if already play, stop current play mp3
                    if(player.isPlaying())
                    {
                        player.stop();
                    }
                    // MediaPlayer accepts setDataSource only in the idle state, so reset is needed
                    // after a stop or a finished track.
                    player.reset();
                    
                    player.setDataSource(strMP3);
                    // prepare runs synchronously on the UI thread before start.
                    player.prepare();
                    player.start();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                } 
                catch (IllegalStateException e) 
                {
                	// An IllegalStateException from setDataSource or prepare is handled by
                	// returning the player to idle.
                	player.reset();
             		e.printStackTrace();
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
			}
		}
		
		if(bVibrate && vibrator != null)
		{
			// Vibrates for 1000 ms on every displayed image while the flag is set.
			vibrator.vibrate(1000);
		}
		
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if(fImg.exists())
		{
			// recycle bitmap
			if(curBitmap != null && !curBitmap.isRecycled())
			{
				// The previous bitmap's pixels are freed before the next decode, so two full
				// images are not held at once.
				curBitmap.recycle();
				curBitmap = null;
			}
			
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if(curBitmap != null)
			{
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			}
			else
			{
				// A failed decode leaves curBitmap null, so this clears the image view.
				imgView.setImageBitmap(curBitmap);
			}
			
			// refresh the buttons
			reajustbtn();
			
			// scroll img position
			scrollImgPos();
		}
		else
		{
			// When the file is missing, the buttons and scroll stay as they were, but the
			// animation below still starts.
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		
		// start next animation
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}
	
	/**
	 * iScreenHeight and iScreenWidth here are inherited fields, not the locals of the same names
	 * in the screen checks. On normal and large screens, the offset centres the image in a
	 * 960-pixel-wide box (twice LARGE_SCREEN_WIDTH); smaller screens scroll by one screen width.
	 */
	private void scrollImgPos()
	{
		if(isLargeScreen() || isNormalScreen())
		{
			int iWidth = LARGE_SCREEN_WIDTH * 2;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		}
		else
		{
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	@Override
	protected void onPause()
	{
		try
		{
			// Saved before releasing, so the next onCreate resumes the track cycle from here.
			AppPreference.putMusicPos(iPlayPos);
			
			// Stopping is skipped when idle, and release is skipped when player is already null
			// after a second pause.
			if(player != null && player.isPlaying())
			{
				player.stop();
			}
			if(player != null)
			{
				player.release();
			}
			// viewImg checks for null and creates a fresh player, so sound still works on the next
			// display.
			player = null;
			if(vibrator != null)
			{
				vibrator.cancel();
			}
		}
		catch(Exception ex)
		{
			// Any failure is swallowed so that super.onPause always runs.
			ex.printStackTrace();
		}
		
		super.onPause();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keys are compared with the resource strings ignoring case; other keys are ignored.
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring)))
		{
			bRing = AppPreference.getIsRingWP();
			// Turning ringing off stops and resets a playing track at once; turning it on only
			// takes effect on the next viewImg.
			if(!bRing && player != null && player.isPlaying())
			{
				player.stop();
				player.reset();
			}
		}
		else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate)))
		{
			bVibrate = AppPreference.getIsVibrateRing();
			if(!bVibrate)
			{
				// cancel stops any vibration still running from viewImg.
				vibrator.cancel();
			}
		}
	}
	
	/**
	 * set wall
	 */
	public void setWallpaperFun() 
	{
		// There is nothing to set before an image has decoded.
		if (curBitmap == null)
		{
			return;
		}
		// The worker uses its own copy, so a later viewImg recycling curBitmap does not reach the
		// bitmap being written.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(
				WallImgActivity.this,
				this.getResources().getString(R.string.title_setWallpaper),
				this.getResources().getString(R.string.msg_setWallpaper_body), true);
		// Compositing and setWallpaper run off the UI thread; this thread dismisses the dialog
		// whether or not an IOException occurs.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					setWallpaper(combinHImageS2B(bmSrc));
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * True when the display covers 480x800 in either orientation. Example: 800x480 passes the
	 * second clause and returns true, while 320x480 fails both and returns false.
	 */
	public boolean isLargeScreen() 
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
		return !((iScreenWidth < LARGE_SCREEN_WIDTH || iScreenHeight < LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth < LARGE_SCREEN_HEIGHT || iScreenHeight < LARGE_SCREEN_WIDTH));
	}
	
	/**
	 * Same test against 320x480, so any large screen is also normal.
	 */
	public boolean isNormalScreen() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		return !((iScreenWidth < NORMAL_SCREEN_WIDTH || iScreenHeight < NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth < NORMAL_SCREEN_HEIGHT || iScreenHeight < NORMAL_SCREEN_WIDTH));
	}
	
	/**
	 * Creates missing parent folders, writes the bitmap as JPEG at quality 100, and returns
	 * quietly if the file cannot be opened.
	 */
	void saveBitmap(Bitmap bm, String strFile)
	{
		File file = new File(strFile);
		if(!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
			try 
			{
				file.createNewFile();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
				
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try 
		{
			fos.flush();
			fos.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stretches the whole source into the exact target size, so the aspect ratio changes unless
	 * the caller passes proportional sizes; the result is RGB_565 with no alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight)
	{
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
		canvas.restore();// 存储
		
		return bmScale;
	}

	/**
	 * get offset x
	 * @param bInimg the image
	 * @param iStardWidth standard width
	 * @param iStardHeight standard height
	 * @return the horizontal offset, or a quarter of the standard width if the scaled image is not wider
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		int i;
		try
		{
			// Fits the image to the box by width, or by height when the image is relatively wider,
			// and returns half of any width overflow. Example: 1920x1080 in a 960x800 box scales
			// to 1422x800, giving (1422 - 960) / 2 = 231; an image no wider than the box yields
			// 960 / 4 = 240.
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = ((float) iStardHeight) / iStardWidth;
			
			int iScaleW = iStardWidth;
			int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			
			if(fRatioI < fRatioS)
			{
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iStardHeight / iImgHeight; 
			}
			
			if(iScaleW > iStardWidth)
			{
				i = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + i);
				return i;
			}
		}
		catch (Exception e)
		{
			// A null bitmap or a zero dimension throws above and falls through to the
			// quarter-width default.
			e.printStackTrace();
		}

		i = iStardWidth / 4;
		return i;
	}
	
	/**
	 * get img for set wall paper.
	 * @param bitmap source of bitamp
	 * @return bitmap
	 */
	private Bitmap getImageBmp(Bitmap bitmap) 
	{
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight(); // 源图片高度
		int iWidthImg = bitmap.getWidth(); // 源图片宽度

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels; // 手机屏幕宽度
		int iHeightPhone = dm.heightPixels; // 手机屏幕高度
		// 获取缩放比例
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp;
		// Equal sizes mean getResizeScale found that the image already fits, so the source is
		// reused instead of scaled.
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}

	// 获取缩放大小
	// 参 数: originalW为图片原始宽度 ,originalH图片原始高度,pointW 为手机屏幕宽度,pointH 为手机屏幕高度
	private int[] getResizeScale(int originalW, int originalH, int pointW, int pointH) {
		// 当图片超过的手机的屏幕大小，则进行缩放直到能够完全显示为止
		int[] iSize = { originalW, originalH };
		// Only shrinks; the larger ratio decides which side is pinned to the screen. Example:
		// 1200x800 on 480x800 gives wScale 2.5 and hScale 1.0, so the width becomes 480 and the
		// height 800 * 480 / 1200 = 320.
		if (originalW > pointW || originalH > pointH) {
			double wScale = (double) originalW / pointW;
			double hScale = (double) originalH / pointH;
			if (hScale > wScale) {
				iSize[0] = (int) (originalW * ((double) pointH / originalH));
				iSize[1] = pointH;
			} else {
				iSize[0] = pointW;
				iSize[1] = (int) (originalH * ((double) pointW / originalW));
			}
		}
		return iSize;
	}
	
	public Bitmap combinHImageS2B(Bitmap bmBackground)
	{
		Display display = getWindowManager().getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
        
		// On large screens the bitmap is returned unchanged.
		if(isLargeScreen())
		{
			Log.i(TAG, "L");
		}
		else
		{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			// Screens below normal size use a fixed 240x320 box instead of the real size.
			if (!isNormalScreen()) 
			{
				fXWidth = 240;
				fYHeight = 320;
			}
			
			int ivWidth = (int)fXWidth * 2;
			float fRatioI = ((float) iImgHeight) / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			int iScaleH = (int)fYHeight;
			// Scales to the box height, keeping the aspect ratio; ivWidth then takes the scaled
			// width, so the canvas is as wide as the image and iOffsetX below is always 0.
			// Example: 800x600 at height 480 gives 640x480.
			int iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			
			// 缩放
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			// Canvas height is the real screen height even when the 320-pixel box was used, with
			// black behind the image.
			Bitmap bm = Bitmap.createBitmap((int)ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			// 居中现实
			int iOffsetX = (iScaleW - ivWidth) > 0 ? (iScaleW - ivWidth) / 2 : 0;
			// When the scaled height exceeds the screen, the negative y of (screen - scaled) / 2
			// crops top and bottom equally (320 on a 300-pixel screen gives -10); otherwise the
			// image is drawn at the top.
			canvas.drawBitmap(bmScale, 
					iOffsetX,
					(iScaleH - iScreenHeight)  > 0 ? (iScreenHeight - iScaleH) / 2 : 0, 
					null);
			canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
			canvas.restore();// 存储
			
			bmBackground = bm;
		}
		
		return bmBackground;
	}

	// menu
	private static final int MENU_SET_WALLPAPER = 1001;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_SET_WALLPAPER, 0, R.string.menu_set_wallpaper);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_SET_WALLPAPER:
			{
				// After the wallpaper work starts, control still passes on to super.
				setWallpaperFun();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//////////////////////////////////
	// for ring
    private ArrayList<String> getRings(String strDir)
    {
    	ArrayList<String> tmplst = new ArrayList<String>();
    	
        File fDir = new File(strDir);
        // Keeps only names ending in .mp3 in any letter case, without recursion; the order is
        // whatever listFiles returns.
        File[] fRings = fDir.listFiles(new FilenameFilter()
        {
			@Override
			public boolean accept(File dir, String filename)
			{
				return (filename.toLowerCase().endsWith(".mp3"));
			}
		});
        
        // listFiles returns null when the directory is missing
        if(fRings != null)
        {
            for(File file : fRings)
            {
            	tmplst.add(file.getAbsolutePath());
            }
        }
    	
    	return tmplst;
    }
}
