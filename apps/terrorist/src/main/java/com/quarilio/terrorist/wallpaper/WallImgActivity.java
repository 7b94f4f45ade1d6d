/*
 * Shows one image at a time from a list of file paths passed in the launching intent, with
 * previous and next buttons, and can set the shown image as the wallpaper from the options menu.
 * Each image change goes through viewImg. It may play the next mp3 from the versioned ring folder
 * plus the download folder, and may vibrate. It then decodes the file into curBitmap, passes it
 * through combinHImageS2B, updates the buttons and scroll position, and starts the next of five
 * animations. iImgPos, iPlayPos and iAnimPos are counters advanced by these calls. The ring
 * position is restored from preferences in onCreate and saved back in onPause, where the player is
 * released.
 */
package com.quarilio.terrorist.wallpaper;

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
import com.quarilio.terrorist.R;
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
	 * 动画号的列表
	 */
	private ArrayList<Animation> animations;
	
	/**
	 * 当前图片列表
	 */
	private ArrayList<String> list;
	/**
	 * 多媒体列表
	 */
	private ArrayList<String> musicList;
	/**
	 * 当前图片在list的位置
	 */
	private int iImgPos;
	/**
	 * 当前动画播放到哪里的
	 */
	private int iAnimPos = 0;
	
	/**
	 * 当前播放到mp3的哪里
	 */
	private int iPlayPos;

	/**
	 * 显示图片的控件
	 */
	private ImageView imgView;
	
	/**
	 * 设置为壁纸时的进度条
	 */
	private ProgressDialog progressDialog;	
	/**
	 * 播放的那个mp3的流
	 */
	private MediaPlayer player;

	/**
	 * 两个按钮
	 */
	private ImageButton btnPrev, btnNext;

	private HorizontalScrollView mhsv;
	
	/**
	 * When true, each image change plays a ring; read in onCreate and refreshed in
	 * onSharedPreferenceChanged.
	 */
	private boolean bRing;
	/**
	 * When true, each image change vibrates for one second; refreshed the same way as bRing.
	 */
	private boolean bVibrate;
	private Vibrator vibrator;

	private static final String TAG = "WallImgActivity";

	// 小屏幕宽*高
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	/**
	 * Decoded bitmap of the shown image; viewImg frees the previous one before decoding,
	 * scrollImgPos measures it, and setWallpaperFun works on a copy of it.
	 */
	private Bitmap curBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		Intent intent = getIntent();
		// Defaults to -1 when the intent carries no position extra.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size="+(list == null ? 0 : list.size()));
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Ring folder is DefUtils.strRingPath followed by version/<app version>/, so each app
		// version reads its own set of mp3 files.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		musicList = getRings(strRingDir);
		//下载文件夹增加试听铃声
		musicList.addAll(getRings(DefUtils.strRingDownload));
		
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		//是否震动
		bVibrate = AppPreference.getIsVibrateRing();
		
		// viewImg increments this before playing, so after a restart the first image plays the
		// ring after the saved one.
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		//播放最后一个时
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reset returns the finished player to idle, so the next viewImg can give it a new
				// data source.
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

		/** 广告 */
		AdView adv = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adv);
		adv.loadAd(new AdRequest());
		
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
		
		animations = new ArrayList<Animation>();  
        animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));  
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));  
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));  
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));  
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale)); 
        
        // Post-increment plays animation 0 here and leaves iAnimPos at 1, so the first viewImg
        // plays index 1; the modulo wraps, so the fifth call after this one takes index 0 again.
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
	 * Shows prev only when iImgPos > 0 and next only when it is below the last index; a null or
	 * empty list hides both. Example: size 3 and position 2 give prev visible and next gone.
	 */
	private void reajustbtn() {
		/** 调整左右键 */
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
	 * At index 0 the decrement is undone, so the same image is shown again, with its ring,
	 * vibration and animation.
	 */
	private void prev() {
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * With 4 images and position 3, the increment to 4 is undone and image 3 is shown again.
	 */
	private void next() {
		iImgPos++;
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}

	private void viewImg(int iPos) {
		//播放声音
		if (bRing && AppPreference.getBackPlay()) {
			// Advances first, then wraps by the list size: with 3 rings and iPlayPos 2 the next
			// index is 0. With no rings the counter still grows but nothing plays.
			iPlayPos++;
			if (musicList.size() > 0) {
				iPlayPos %= musicList.size();
				try {
					if (player == null) {
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; setDataSource is still called and its
					// IOException is caught below.
					if(!fMP3.exists()){
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					// The player is only stopped while it is playing, and is always reset before
					// setDataSource.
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
					// Recovery after an invalid-state error: reset returns the player to idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(bVibrate){
			if(vibrator != null){
				vibrator.vibrate(1000);
			}
		}
		
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()) {
			
			// Frees the pixels of the previous image before the next decode.
			if(curBitmap !=null && !curBitmap.isRecycled()){
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);

			if (curBitmap != null) {
				
				// On large screens this returns curBitmap itself; otherwise it returns a new
				// bitmap scaled to the target height.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);				
				
				imgView.setImageBitmap(bitmapTmp);
			} else {
				// decodeFile returned null here, so the view is cleared.
				imgView.setImageBitmap(curBitmap);
			}

			reajustbtn();
			scrollImgPos();
		} else {
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		}

		// Runs even when the file is missing, so every call advances the animation cycle.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

	}
	
	/**
	 * On normal or large screens scrolls to the offset getOffsetX computes for a 960-pixel
	 * reference width and the inherited iScreenHeight; smaller screens scroll to iScreenWidth.
	 */
	private void scrollImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap,iWidth,iScreenHeight), 0);	
		} else { // 小屏幕
			Log.i(TAG,"S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}

	}

	/**
	 * Returns at once when no image is decoded. The ARGB_8888 copy is made on the UI thread before
	 * the worker starts. The worker composes it with combinHImageS2B and calls setWallpaper. It
	 * dismisses the dialog after success or an IOException.
	 */
	public void setWallpaperFun() {
		if (curBitmap == null) {
			return;
		}
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(WallImgActivity.this, getResources().getString(
		                R.string.title_setWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);			
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置壁纸
				try { 
					
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();			
			}
		}).start();
	}


	
	/**
	 * True when the display is at least 480x800 in either orientation; an 800x480 landscape
	 * display passes through the second clause.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dm.density);

		return ((iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH));

	}

	/**
	 * True at 320x480 or more in either orientation, so every large screen is also normal.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;

		return ((iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) || (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH));
	}
	
	void saveBitmap(Bitmap bm,String strFile) {  
         
        // Creates missing parent directories, then writes bm as JPEG at quality 100; if the stream
        // cannot be opened it prints the trace and returns without writing.
        File file = new File(strFile);  
        if(!file.getParentFile().exists()) {
             file.getParentFile().mkdirs();
             try {
                  file.createNewFile();
             } catch (IOException e) {
				e.printStackTrace();
             }
        }  
        FileOutputStream fos;  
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
	
	//try to use bitmap
	 public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches the whole source to exactly iWidth x iHeight, so proportions are kept only if
		// the caller's sizes keep them; RGB_565 has no alpha channel.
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
	/***
	 * 
	 * @param bInimg
	 *            传入的图片
	 * @param iStardWidth
	 *            起始的宽度
	 * @param iStardHeight
	 *            起始的高度
	 * @return 取得X的偏移，当显示大于宽度的1/2时。
	 * 
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		// Quarter of the reference width is returned when the scaled image is not wider than the
		// reference, or when reading the bitmap throws, as with a null bitmap.
		int iResult = iStardWidth / 4;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfStardWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth; // 图片的长宽比
			float fRatioS = (float) iStardHeight / iStardWidth; // 屏幕的长宽比
			int iScaleH = iStardHeight;
			int iScaleW = iStardWidth;
			// An image relatively wider than the reference box is fitted by height. Example: a
			// 1000x500 image against 960x800 has ratio 0.5 < 0.833, scaled width 1000*800/500 =
			// 1600, offset (1600-960)/2 = 320.
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iResult = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iResult);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return iResult;
	}	

	/**
	 * 把图片按手机屏幕等比例缩小
	 * 
	 * @param bitmap
	 * @return null
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {


		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight(); // 图片的高度
		int iWidthImg = bitmap.getWidth(); // 图片的宽度

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// Fits the image inside the current display size while keeping its proportions.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		
		Bitmap resizeBmp = bitmap;

		// Scales only when getResizeScale changed a dimension; otherwise the source bitmap is
		// kept.
		if ((iSize[0] != iWidthImg) || (iSize[1] != iHeightImg)) {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}
		
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/*** 传入的宽度和高度 ，和屏幕的宽度和高度进行对比后，取得缩放的比例 ***/
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {

		int[] iSize = new int[2];

		iSize[0] = iWImg;
		iSize[1] = iHImg;

		// No scaling is needed when the image fits within the phone in both dimensions; the
		// original size is returned then.
		boolean bRes = (iWImg > iWPhone) || (iHImg > iHPhone);
		bRes = bRes || ((iWImg > iWPhone) && (iHImg > iHPhone));

		if (!bRes) {
			return iSize;
		}

		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;

		// The side that overshoots more is fitted to the phone and the other keeps the proportion.
		// Example: a 1200x1000 image on 480x800 gives ratios 2.5 and 1.25, so the size is 480 by
		// 1000*480/1200 = 400.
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
	 * Large screens get the bitmap back unchanged. Otherwise the image is scaled, keeping
	 * proportions, to the display height on normal screens or to 320 on smaller ones. It is drawn
	 * on a black RGB_565 canvas that is as wide as the scaled image and as tall as the display.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		     int iImgWidth,iImgHeight;
		     
		     int iScreenWidth,iScreenHeight;
		     
		     Display display = getWindowManager().getDefaultDisplay();
		     iScreenWidth = display.getWidth();
		     iScreenHeight = display.getHeight();	
		                
		     iImgWidth = bmBackground.getWidth();
		     iImgHeight = bmBackground.getHeight();		     
		     		     
		     if(isLargeScreen()){
		    	 Log.i(TAG,"L");
		     }else{

		    	 float fXWidth = iScreenWidth;
			     float fYHeight = iScreenHeight;
			     
			     if(!isNormalScreen()){
			    	 // Screens below the normal size use a fixed 240x320 target instead of the
			    	 // display size.
			    	 fXWidth = 240;
				     fYHeight = 320;
			     }	     
			     int iStardHeight =(int)fYHeight;
			     int ivWidth = 2*(int)fXWidth;         		     
			     

		         float fImgRatio = (float) iImgHeight / iImgWidth; // 图片的长宽比
		         float fScreenRatio = fYHeight / ivWidth; // 屏幕的长宽比

		         int iScaleH = iStardHeight;
		         // Width follows the height scale. Example: an 800x600 image on a 320x480 screen
		         // gives height 480 and width 800*480/600 = 640, so the canvas is 640x480.
		         int iScaleW = iImgWidth * iScaleH / iImgHeight;
		         ivWidth = iScaleW;
		         
		         iImgWidth = iScaleW;	                   
		         iImgHeight = iScaleH;
		         
		         Bitmap bitmap = ScaleBitmap(bmBackground,iImgWidth,iImgHeight);		         
		              
		         Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,                            
		                                         Bitmap.Config.RGB_565);                               
		         Canvas canvas = new Canvas(bm);                                                       
		         canvas.drawColor(Color.BLACK);  		         
		         
		         int iOffsetX = 0;
		         int iOffsetY = 0;
		         if(iImgWidth -ivWidth > 0){
		        	 iOffsetX = (iImgWidth -ivWidth)/2;
		         }
		         if(iImgHeight - iScreenHeight > 0){
		        	 iOffsetY = (iScreenHeight - iImgHeight)/2;
		         }
		         canvas.drawBitmap(bitmap, iOffsetX, iOffsetY, null);                                                  

		         canvas.save(Canvas.ALL_SAVE_FLAG);                                                    
		         

		         canvas.restore();                                                                     
		         
		         bmBackground = bm;	
		     }
		                                                                                               
		     return bmBackground;                                                                                
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 is the one matched in onOptionsItemSelected to set the wallpaper.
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
	
	private ArrayList<String> getRings(String strDir){
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		// Keeps files whose name ends in .mp3 in any letter case; only the directory itself is
		// listed, not subfolders.
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		// 目录不存在时listFiles返回null
		if (fRings == null) {
			// Returns an empty list instead of null, so onCreate can call addAll on the result
			// without a check.
			return tmplst;
		}
		for(File file : fRings){
			tmplst.add(file.getAbsolutePath());
		}
		return tmplst;	
	}
	
	@Override  
	protected void onPause() {
		try{
			// Saves the ring position first. The player is then stopped, released and set to null,
			// so the next viewImg builds a new one. Any failure is only printed, so super.onPause
			// still runs.
			AppPreference.putMusicPos(iPlayPos);
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			player = null;
			if(vibrator !=null){
				vibrator.cancel();
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	    super.onPause();   
	}	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys are matched case-insensitively against resource strings; turning the ring off stops
		// and resets the player but keeps it for later use.
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			bRing = AppPreference.getIsRingWP();
			//只停止不销毁
			if(!bRing){
				if(player != null && player.isPlaying()){
					player.stop();
					player.reset();
				}
			}
		}else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			bVibrate = AppPreference.getIsVibrateRing();
			//只停止不销毁
			if(!bVibrate){
				vibrator.cancel();
			}
		}		
	}
}
