/*
 * Shows one image at a time from a list of file paths passed in the launching intent, and the
 * previous and next buttons move through that list. Each display goes through viewImg, which may
 * play the next MP3 from the ringtone folders and vibrate, depending on preferences. It then
 * decodes the file and, on screens below the large threshold, refits it with combinHImageS2B.
 * Finally it updates the buttons, scrolls the horizontal view and starts the next entry animation
 * in a fixed rotation. The options menu sets the current bitmap as wallpaper on a worker thread
 * behind a progress dialog. onPause saves the track index and releases the player, and viewImg
 * creates a new player when it needs one.
 */
package com.quarilio.DJ.wallpaper;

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
import com.quarilio.DJ.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String TAG = "WallImgActivity";
	private ImageView imgView; 
	private ImageButton btnNext;
	private ImageButton btnPrev;
	private Bitmap curBitmap;
	
	/**
	 * Thresholds that isLargeScreen and isNormalScreen test in both orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	
	private HorizontalScrollView mhsv;
	private ArrayList<String> list;
	private ArrayList<String> musicList;

	private MediaPlayer player;
	private boolean bRing;
	private boolean bVibrate;
	/**
	 * Index into musicList of the last track played; it is advanced before each play and saved in
	 * onPause.
	 */
	private int iPlayPos;
	private Vibrator vibrator;
	
	private ArrayList<Animation> animations;
	/**
	 * Counter that picks the next animation by modulo, so the five animations repeat in order.
	 */
	private int iAnimPos = 0;
	
	private int iImgPos;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		
		setContentView(R.layout.wp_image);
		
		Intent intent = this.getIntent();
		// Position of the first image to show; -1 when the extra is absent.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list =   (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));
		
		//-读取铃声文件
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Tracks come from the versioned ring folder followed by the download folder. getRings
		// returns an empty list for a missing directory, so both calls yield a list.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		
		//-设置铃声
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		
		// Returns the player to its idle state once a track ends.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
			
		});
		
		//-初始化窗口
		initView();
		
		viewImg(iImgPos);
	}
	
	private void initView(){
		imgView = (ImageView)findViewById(R.id.image);
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.adlayout);
    	adLayout.addView(adView);
    	adView.loadAd(new AdRequest());
    	
    	Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
    	
    	animations = new ArrayList<Animation>();
    	animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
    	animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
    	animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
    	animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
    	animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
    	
    	// Post-increment: this plays animation 0 and leaves iAnimPos at 1, so the first viewImg
    	// call plays animation 1.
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
	
	/**
	 * Hides prev at position 0 or below and next at the last index, and hides both when the list
	 * is null or empty. Example: with 5 images at position 4, prev is shown and next is hidden.
	 */
	private void reajustbtn(){
		if(iImgPos <= 0){
			btnPrev.setVisibility(View.GONE);
		}
		
		if(list != null && list.size() > 0){
			if(iImgPos<=0){
				btnPrev.setVisibility(View.GONE);
			}else{
				btnPrev.setVisibility(View.VISIBLE);
			}
			
			if(iImgPos < (list.size()-1)){
				btnNext.setVisibility(View.VISIBLE);
			}else{
				btnNext.setVisibility(View.GONE);
			}
		}else{
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}
	
	private void prev(){
		iImgPos--;
		// Clamps at the first image, so pressing prev there shows the same image again, with its
		// sound and animation.
		if(iImgPos < 0) iImgPos++;
		
		viewImg(iImgPos);
	}
	private void next(){
		iImgPos++;
		// Clamps at the last index in the same way.
		if(iImgPos >= list.size()) iImgPos--;
		
		viewImg(iImgPos);
	}
	
	private void viewImg(int iPos){
		// Sound plays only when both the wallpaper ring preference and the back-play preference
		// are on.
		if(bRing && AppPreference.getBackPlay()){
			//-设置铃声
			iPlayPos++;
			if(musicList.size() > 0) {
				// Advance then wrap: with 3 tracks and iPlayPos 2, it becomes 3 and then 0.
				iPlayPos %= musicList.size();
				try {
					// The player is null after onPause has released it.
					if(player == null) player = new MediaPlayer();
					
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// The toast only warns; playback is still attempted, and any exception below
					// is logged.
					if(!fMP3.exists()){
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					if(player.isPlaying()){
						player.stop();
					}
					// reset puts the player in the idle state, so setDataSource is allowed
					// whatever state the previous track left it in.
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					
					// Resetting here lets the next call start again from idle.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//-震动
		if(bVibrate){
			if(vibrator != null){
				vibrator.vibrate(1000);
			}
		}
		
		
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		
		if(fImg.exists()){
			// The previous bitmap is freed before the next one is decoded.
			if(curBitmap != null && !curBitmap.isRecycled()){
				curBitmap.recycle();
				curBitmap = null;
			}

			curBitmap = BitmapFactory.decodeFile(strImgFile);
			// decodeFile returns null for data it cannot decode, and in that case the view is
			// cleared.
			if(curBitmap != null){
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				
				imgView.setImageBitmap(bitmapTmp);
			}else{
				imgView.setImageBitmap(curBitmap);
			}
			reajustbtn();
			// Must follow the decode, because the scroll offset is measured from curBitmap.
			scrollImgPos();
		}else{
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		
		// The animation runs even when the file was missing.
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
	}
	
	private void scrollImgPos(){
		// Normal and larger screens scroll to getOffsetX for a 960-wide strip against
		// iScreenHeight; smaller screens scroll to iScreenWidth.
		if(isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap,iWidth,iScreenHeight),0);
		}else{
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	public void setWallpaperFun(){
		if (curBitmap == null) {
			return;
		}
		// The copy is taken on the UI thread, so a later recycle of curBitmap in viewImg does not
		// affect the worker.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(WallImgActivity.this, 
				getResources().getString(R.string.title_setWallpaper), 
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// Runs on a worker thread on a copy of curBitmap taken on the UI thread.
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Also reached after an IOException, so the dialog is closed either way.
				progressDialog.dismiss();
			}
			
		}).start();
	}
	
	public boolean isLargeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics(); 
		display.getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		Log.i(TAG, "iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+metrics.density);
		
		// True when the display reaches 480x800 in either orientation, e.g. 800x480 passes the
		// second half.
		return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT) 
		|| (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
	}
	
	/**
	 * Same test as isLargeScreen with 320x480; a 240x320 display fails both orientations.
	 */
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT) 
		|| (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}
	
	/**
	 * Writes bm as a JPEG at quality 100 to strFile, creating the parent directories when they are
	 * missing.
	 */
	void saveBitmap(final Bitmap bm, final String strFile){
		File file = new File(strFile);
		if(!file.getParentFile().exists()){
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
		
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stretches bmSrc to exactly iWidth x iHeight in RGB_565 without keeping its aspect ratio.
	 * Example: 600x400 into 300x300 halves the width and scales the height by 0.75.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth,iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		
		Rect rtSrc = new Rect(0,0, bmSrc.getWidth(),bmSrc.getHeight());
		Rect rtDst = new Rect(0,0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst,null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
         
        return bmScale;
	}
	
	private int getOffsetX(Bitmap bInimg, int iStardWidth,int iStardHeight){
		//-计算偏移量x：按标准高缩放后，图宽超出标准宽时取差值的一半
		int iOffset;
		float fRatioI;
		float fRatioS;
		int iScaleH,iScaleW;
		
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			
			int iHalfWidth = iStardWidth/2;
			
			fRatioI = (float)iImgHeight/iImgWidth;
			fRatioS = (float)iStardHeight/iStardWidth;
			
			// Fits to the standard height when the image is relatively wider, otherwise to the
			// standard width, so only the first branch can exceed iStardWidth. Example: 1920x1080
			// against 960x800 gives 0.5625 < 0.833, so the height is 800 and the width is
			// 1920*800/1080 = 1422.
			if(fRatioI < fRatioS){
				iScaleH = iStardHeight;
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			}else{
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			
			if(iScaleW > iStardWidth){
				// Continuing the example, (1422 - 960) / 2 = 231.
				iOffset = (iScaleW - iStardWidth)/2;
				Log.i(TAG, "getOffsetX=" + iOffset);
				
				return iOffset;
			}else{
				// Fallback of a quarter of the width, which is 240 for 960.
				iOffset = iStardWidth/4;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iOffset = iStardWidth/4;
		}
		
		return iOffset;
	}
	
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		int iHeightImg;
		int iWidthImg;
		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();
		Bitmap resizeBmp = null;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	/**
	 * Keeps the image size unless either side exceeds the screen. It then fits the side whose
	 * overflow ratio is larger and keeps the aspect ratio. Example: 1000x500 on a 480x800 screen
	 * gives ratios 2.08 and 0.625, so the result is 480x240.
	 */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone, int iHPhone){
		int iSize[] = new int[2];
						
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if(iWImg > iWPhone && iHImg > iHPhone	
				||iWImg > iWPhone
				||iHImg > iHPhone){
				
			double dRatioW = (double)iWImg / iWPhone;
			double dRatioH = (double)iHImg / iHPhone;
			if(dRatioH > dRatioW){
				iSize[0] = (int)(iWImg * ((double)iHPhone / iHImg));
				iSize[1] = iHPhone;
			}else{
				iSize[0] = iWPhone;
				iSize[1] = (int)(iHImg * ((double)iWPhone / iWImg));
			}
				
		}
		
		return iSize;
	}
	/**
	 * Large screens get the input back unchanged. Otherwise the image is scaled to the target
	 * height with its aspect ratio kept and drawn on a black canvas as wide as the scaled image.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iScaleW,iScaleH;
		int ivWidth;
		float fYHeight,fXWidth;
		float fRatioImg,fRatioView;
		Bitmap bmScale = null;
		
		if(isLargeScreen()){
			//-大屏不处理，直接返回原图
			Log.i(TAG, "L");
		}else{
			fXWidth = iScreenWidth;
			fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				// Below the normal threshold a fixed 240x320 target is used.
				fXWidth = 240;
				fYHeight = 320;
			}
			ivWidth = ((int)fXWidth) << 1;
			fRatioImg = (float)(iImgHeight)/iImgWidth;
			fRatioView = fYHeight/ivWidth;
			iScaleH = (int)fYHeight;
			// Example: on a 320x480 screen an 800x600 image becomes 480*800/600 = 640 wide and 480
			// high.
			iScaleW = ((int)fYHeight)*iImgWidth / iImgHeight;
			
			ivWidth = iScaleW;
			
			bmScale = this.ScaleBitmap(bmBackground,iScaleW,iScaleH);
			// The canvas takes the screen height, not the scaled height.
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.BLACK);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			
			// ivWidth equals iScaleW at this point, so no horizontal shift is applied.
			if(iScaleW - ivWidth > 0){
				iOffsetX = (iScaleW - ivWidth)/2;
			}

			// A negative offset centres an image taller than the screen; a scaled height of 400 on
			// a 300-high screen is drawn at y = -50.
			if(iScaleH - iScreenHeight > 0){
				iOffsetY = (iScreenHeight - iScaleH)/2;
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
    	// Item id 1001 leads to setWallpaperFun in onOptionsItemSelected.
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
	 * Returns the absolute paths of files in strDir ending in .mp3 in any letter case, without
	 * descending into subfolders. The order is whatever listFiles returns.
	 */
	private ArrayList<String> getRings(String strDir){
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
			
		});
		
		//-目录不存在时listFiles返回null
		if(fRings == null){
			return tmplst;
		}
		
		for(File file : fRings){
			tmplst.add(file.getAbsolutePath());
		}
		
		return tmplst;
	}
	
	@Override
	protected void onPause() {
		// The try keeps a failure here from skipping super.onPause.
		try {
			// Saved so that the next onCreate resumes after this track.
			AppPreference.putMusicPos(iPlayPos);
			if(player != null && player.isPlaying()){
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			player = null;
			if(vibrator != null){
				vibrator.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	 }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			//-设置铃声
			bRing = AppPreference.getIsRingWP();
			if(!bRing){
				if(player != null && player.isPlaying()){
					player.stop();
					player.reset();
				}
			}
		}else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			//-设置震动
			bVibrate = AppPreference.getIsVibrateRing();
			if(!bVibrate){
				vibrator.cancel();
			}
		}
	}
}
