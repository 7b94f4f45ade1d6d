/*
 * Shows image files full screen from a list of paths passed in the launching intent, and the user
 * steps through them with the prev and next buttons. Each step goes through viewImg, which can
 * play the next MP3 from two ring folders and vibrate. It then decodes the image into curBitmap,
 * reworks it for the screen class with combinHImageS2B, and updates the buttons, scroll position
 * and rotating animation. curBitmap is also the source for the set-wallpaper menu action, which
 * works on a copy in a background thread. onPause saves the track position and releases the
 * player, and preference changes switch ringing and vibration on or off.
 */
package com.quarilio.Funny.wallpaper;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.quarilio.Funny.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for both arrow buttons (wired in initView) and reacts to the ring and
 * vibrate preference keys.
 */
public class WallImgActivity extends BaseImgActivity implements OnClickListener, OnSharedPreferenceChangeListener {

	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen; each check accepts either
	 * orientation, so the pair is tried as width-by-height and height-by-width.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;	
	public static final int LARGE_SCREEN_WIDTH = 480;	
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;	
	
	private ArrayList<String> list;//大图数组
	
	private int iImgPos;//大图数组位置
	private ProgressDialog progressDialog = null;
	/**
	 * Original decode of the image on screen; it is recycled on each viewImg and copied by
	 * setWallpaperFun, so null means nothing is decoded yet or the last decode failed.
	 */
	private Bitmap curBitmap;
	private ImageView imgView;	//图片
	private ImageButton btnPrev, btnNext;//上、下按钮
	private HorizontalScrollView mhsv;//横向滚动条
	private final static String TAG = "WallImgActivity";
	
	private ArrayList<Animation> animations;//动画列表
	private int iAnimPos=0;//动画位置
	
	private ArrayList<String> musicList;//歌曲列表
	private boolean bVibrate;
	/**
	 * Index into musicList of the last track played; it is read from and written back to
	 * preferences, so playback carries on across visits.
	 */
	private int iPlayPos;
	private MediaPlayer player; 
	private boolean bRing;
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    //全屏
	    fullScreen();
	    //设置布局
	    setContentView(R.layout.wp_image);
	    
	    Intent intent = getIntent();
	    // The start index and the list of image paths both come from the launching intent; a
	    // missing index extra gives -1.
	    iImgPos = intent.getIntExtra("img_pos",-1);
	    list = (ArrayList<String>) intent.getSerializableExtra("img_list");
	    Log.i(TAG, "iImgPos="+iImgPos);
	    Log.i(TAG, "size="+(list==null?0:list.size()));

	    //载入本地音乐
	    String strVersion = DefUtils.getAppVersion(getApplicationContext());
	    // The versioned ring folder is listed first and the download folder is appended, so the
	    // lowest musicList indices belong to the versioned set.
	    String strRingDir = DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
	    musicList = getRings(strRingDir);
	    musicList.addAll(getRings(DefUtils.strRingDownload));
	    
	    bRing = AppPreference.getIsRingWP();
	    vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
	    bVibrate = AppPreference.getIsVibrateRing();	
	    iPlayPos = AppPreference.getMusicPos();
	    // The player is built here and again lazily in viewImg after onPause has released and
	    // nulled it.
	    player = new MediaPlayer();
	    //播放完成回调方法
	    player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resetting on completion returns the player to idle, so the next viewImg can call
				// setDataSource on it.
				player.reset();				
			}
		});
	    
	    // initView must run before viewImg, which needs imgView, the buttons, mhsv and the
	    // animations list.
	    initView();
	    
		viewImg(iImgPos);
	}	

	//初始化资源
	private void initView() {
		imgView = (ImageView)findViewById(R.id.image);
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		//ad adview
		AdView adView;
		// A banner ad view is built in code and added to the adlayout container before a request
		// is loaded.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(adView);	
		adView.loadAd(new AdRequest());
		
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
		
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.scale));	
		
		// iAnimPos is used and then incremented, modulo the five animations, so successive calls
		// play 0,1,2,3,4,0 and so on.
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.prev1:
			prev();
			break;
		case R.id.next1:
			next();
			break;
		}
	}

	//调整button的显示或隐藏
	private void reajustbtn(){
		// Net effect: prev is hidden at index 0 or below, next is hidden at the last index, and
		// both are hidden when list is null or empty; e.g. with size 5 and index 4 only prev
		// shows.
		if (iImgPos<=0){
			btnPrev.setVisibility(View.GONE);
		}
		if(list!=null && list.size()>0){
			if (iImgPos<=0){
				btnPrev.setVisibility(View.GONE);
			}else{
				btnPrev.setVisibility(View.VISIBLE);
			}
			if (iImgPos<list.size()-1){
				btnNext.setVisibility(View.VISIBLE);
			}else{
				btnNext.setVisibility(View.GONE);
			}
		}else{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}
	
	
	//上一个
	private void prev() {
		// Stepping below zero is undone, so pressing prev at index 0 redisplays the same image and
		// reruns the sound, vibration and animation.
		iImgPos--;
		if (iImgPos<0)
			iImgPos++;
		viewImg(iImgPos);
	}

	//下一个
	private void next() {
		// Clamped to list.size()-1 in the same way, so next on the last image shows it again.
		iImgPos++;
		if (iImgPos>=list.size())
			iImgPos--;
		viewImg(iImgPos);
	}

	//显示大图
	private void viewImg(int iPos) {
		// Sound plays only when both the ring option and the back-play preference are on.
		if (bRing && AppPreference.getBackPlay()){
			//设置播放下一首铃声
			iPlayPos++;
		 	if (musicList.size()>0){
				iPlayPos %= musicList.size();
				try{				
					if (player == null){						
						player = new MediaPlayer();		
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only raises a toast and does not return; setDataSource is
					// still attempted.
					if (!fMP3.exists()){
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					
					if (player.isPlaying()){
						player.stop();
					}
					// A stopped or finished player must return to idle through reset before it can
					// take a new data source.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}catch(IllegalStateException e){
					// After an illegal-state failure the player is reset, so the next call starts
					// from idle.
					player.reset();					
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}
			}				
		}
	 	if (bVibrate && vibrator != null){
	 		// Vibrates for 1000 ms on every image change while vibration is enabled.
	 		vibrator.vibrate(1000);
		}
	 	
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (fImg.exists()){
			// The previous bitmap's pixels are freed before the next full-size decode, so two
			// large bitmaps are not held at once.
			if(curBitmap!=null && !curBitmap.isRecycled()){
				curBitmap.recycle();
				curBitmap = null;
			}
			
			// decodeFile gives null for an unreadable image; in that case the else branch clears
			// the view.
			curBitmap = BitmapFactory.decodeFile(strImgFile);		
			if (curBitmap != null){
				// The view shows the reworked bitmap, while curBitmap keeps the raw decode for
				// getOffsetX and the wallpaper action.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);				
			}else{
				imgView.setImageBitmap(curBitmap);				
			}

			// Buttons and scroll update only when the file exists; the animation below runs either
			// way.
			reajustbtn();		
			scrollImgPos();
		}else{
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get((iAnimPos++)%animations.size()));
	}	
	
	//调整大图移动
	private void scrollImgPos(){	
		// Normal and large screens scroll to getOffsetX measured against a 960-pixel standard
		// width; smaller screens scroll by the screen width.
		if (isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
		}else{
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	//设置壁纸函数
	public void setWallpaperFun(){
		if (curBitmap == null) {
			return;
		}
		// The immutable ARGB_8888 copy gives the worker thread its own bitmap, so a recycle of
		// curBitmap by a later viewImg does not reach it.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// The dialog is indeterminate and stays up until the worker dismisses it, whether
		// setWallpaper returns or throws.
		progressDialog = ProgressDialog.show(this, 
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body),
				true);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// The wallpaper is the copy after combinHImageS2B, so on non-large screens it
					// is the black-backed rescaled canvas.
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}			
				progressDialog.dismiss();
			}		
		}).start();
	}
	
	//判断手机是否是大屏幕
	public boolean isLargeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics(); 
		display.getMetrics(dm);
		int iScreenWidth  = dm.widthPixels;	
		int iScreenHeight  = dm.heightPixels;
		float fDesity = dm.density;
		Log.i(TAG, "iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+fDesity);
		// True when the display is at least 480x800 in either orientation; e.g. 480x854 gives true
		// and 320x480 gives false.
		return !((iScreenWidth<LARGE_SCREEN_WIDTH || iScreenHeight<LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth<LARGE_SCREEN_HEIGHT || iScreenHeight<LARGE_SCREEN_WIDTH));
	}
	
	//正常屏幕
	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics(); 
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int iScreenWidth  = dm.widthPixels;	
		int iScreenHeight  = dm.heightPixels;
		// True at 320x480 or more in either orientation; a 240x320 display is neither normal nor
		// large and gets fixed 240x320 sizing in combinHImageS2B.
		return !((iScreenWidth<NORMAL_SCREEN_WIDTH || iScreenHeight<NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth<NORMAL_SCREEN_HEIGHT || iScreenHeight<NORMAL_SCREEN_WIDTH));
	}
	
	//保存bitmap到本地jpg
	void saveBitmap(Bitmap bm, String strFile){
		File file = new File(strFile); 
		// Parent folders are made only when they are missing; FileOutputStream then creates or
		// truncates the file itself.
		if (!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos =null;		
		try {
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Written as JPEG at quality 100; if the stream could not be opened the method has already
		// returned without writing.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	//缩放bitmap
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		 // The whole source is stretched into the target rectangle, so the aspect ratio holds only
		 // if the caller passes matching sizes, and RGB_565 drops any alpha.
		 Bitmap bmScale= Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		 Canvas canvas = new Canvas(bmScale); 

		 Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		 Rect rtDst = new Rect(0, 0, iWidth, iHeight);		
		 canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);		

		 canvas.save(Canvas.ALL_SAVE_FLAG);  
		 canvas.restore();  		
		 return bmScale;
	}
	
	//得到偏移值
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffset = 0;
		int iScaleW = 0;
		int iScaleH = 0;
		try{
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			// Example with a 1280x800 image against 960x800: image ratio 0.625 is below 0.833, so
			// the image is scaled to 1280x800 and the offset is (1280-960)/2 = 160; an image no
			// wider than the standard gets 960/4 = 240.
			iOffset = iStardWidth / 2;
			
			float fRatioI = (float)iImgHeight/(float)iImgWidth;
			float fRatioS = (float)iStardHeight/(float)iStardWidth;	
			if (fRatioI<fRatioS){
				iScaleW = iImgWidth*iStardHeight/iImgHeight;
				iScaleH = iStardHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight*iStardWidth/iImgWidth;
			}
			
			if (iScaleW>iStardWidth){
				iOffset = (iScaleW-iStardWidth)/2;
				Log.i(TAG, "getOffsetX="+iOffset);
			}else {
				iOffset = iStardWidth / 4;
			}
		}catch(Exception e){
			iOffset = iStardWidth / 4;
			e.printStackTrace();
		}
		return iOffset;
	}
	
	//得到bitmap资源
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = null;
		Bitmap bitmapTmp = null;

		int iHeightImg = 0;
		int iWidthImg = 0;
		int iHeightPhone = 0;
		int iWidthPhone = 0;
		
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();		
		getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		// When getResizeScale hands back the original size, the bitmap is reused as is rather than
		// rescaled.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap
					.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
	
		return bitmapTmp;
	}
	
	//得到新的宽、高
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iRet = new int[] {iWImg, iHImg};
		// Images that already fit within the screen keep their size.
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iRet;
		}
		if (iWImg > iWPhone || iHImg > iHPhone){
		} else {
			return iRet;
		}

		// The larger ratio decides which side is pinned; e.g. 1000x500 on 480x800 gives ratios
		// 2.08 and 0.625, so the width becomes 480 and the height 500*480/1000 = 240.
		double dRatioW = (double) iWImg / iWPhone;
		double dRatioH = (double) iHImg / iHPhone;

		if (dRatioH > dRatioW) {							
			iRet[0] = (int) ((double) iWImg * ((double) iHPhone / iHImg));
			iRet[1] = iHPhone;
		} else {
			iRet[0] = iWPhone;
			iRet[1] = (int) ((double) iHImg * ((double) iWPhone / iWImg));
		}
		return iRet;
	}

	//重构图片
	public Bitmap combinHImageS2B(Bitmap bmBackground){
        // Large screens get the bitmap unchanged; otherwise the image is scaled to the target
        // height with its aspect kept and drawn at the left of a black RGB_565 canvas that is as
        // wide as the scaled image and as tall as the screen.
        int iScaleW = 	0;
        int iScaleH = 0;
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth  = display.getWidth();	
		int iScreenHeight  = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if (isLargeScreen()){
			Log.i(TAG, "L");
			return bmBackground;
		}else{
			float fXWidth = iScreenWidth;		
			float fYHeight = iScreenHeight;
			if (!isNormalScreen()){
				// Screens below normal size use a fixed 240x320 target.
				fXWidth = 240.0f;
				fYHeight = 320.0f;
			}
			
			int ivWidth = (int)fXWidth*2;
			float fRatioImg = (float)iImgHeight/(float)iImgWidth;
			float fRatioView = fYHeight/ivWidth;
			// Both branches give the same size: height fYHeight and width scaled by the image
			// aspect; e.g. on a 320x480 screen a 640x480 image becomes 640x480.
			if (fRatioImg < fRatioView){
				iScaleH = (int)fYHeight;
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
			}else{
				iScaleW = (int)fYHeight*iImgWidth/iImgHeight;
				iScaleH = (int)fYHeight;
			}
			
			// The canvas width is set to the scaled width, so iOffsetX below remains 0.
			ivWidth = iScaleW;
			Bitmap bmScale= ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Config.RGB_565);
			Canvas canvas = new Canvas(bm); 		
			canvas.drawColor(Color.BLACK);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW-ivWidth > 0){
				iOffsetX = (iScaleW-ivWidth)/2;
			}
			if (iScaleH-iScreenHeight > 0){
				iOffsetY = (iScreenHeight-iScaleH)/2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);		 
			canvas.save(Canvas.ALL_SAVE_FLAG);  
			canvas.restore();
			return bm;
		}
	}
		
	  /**
	   * Id of the set-wallpaper item, matched in onOptionsItemSelected.
	   */
	  private final int MENU_SETWALLPAPER = 1001;
	  
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(Menu.NONE, MENU_SETWALLPAPER,Menu.NONE,R.string.menu_set_wallpaper);
			return super.onCreateOptionsMenu(menu); 
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()){
				case MENU_SETWALLPAPER:
					setWallpaperFun();
				break;
			}
			return super.onOptionsItemSelected(item);
		}
		
		private ArrayList<String> getRings(String strDir){
			ArrayList<String> tmplst = new ArrayList<String>();
			File fDir = new File(strDir);
			// Matches .mp3 case-insensitively; absolute paths are kept in the order listFiles
			// returns them.
			File[] fRings = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {					
					return filename.toLowerCase().endsWith(".mp3");
				}
			});
			//目录不存在时listFiles返回null
			if (fRings != null){
				for (File file :fRings){
					tmplst.add(file.getAbsolutePath());
				}
			}
			return tmplst;
		}
		
		
		@Override
		protected void onPause() {
			try{
				// The play position is saved before the player is released, so viewImg resumes
				// from it on the next visit.
				AppPreference.putMusicPos(iPlayPos);
				if (player != null && player.isPlaying()){
					player.stop();
				}
				if (player != null) {
					player.release();
				}
				// Nulling the player makes viewImg build a fresh one if images are shown again.
				player = null;
				if (vibrator != null){
					vibrator.cancel();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPause();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Keys are compared case-insensitively with the resource strings; turning ringing off
			// stops and resets a playing track, and turning vibration off cancels a running
			// vibration.
			if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))){				
				bRing = AppPreference.getIsRingWP();
				if (!bRing && player!=null && player.isPlaying()){
					player.stop();
					player.reset();
				}
				
			}else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){			
				bVibrate = AppPreference.getIsVibrateRing();
				if (!bVibrate){
					vibrator.cancel();
				}
			}
		}
		
		
}
