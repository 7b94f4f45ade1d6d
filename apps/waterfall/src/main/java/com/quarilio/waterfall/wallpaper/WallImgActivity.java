/*
 * Shows one image from a list of file paths passed in the launching intent, with prev and next
 * buttons that step an index and redraw. Each display through viewImg can advance to the next mp3
 * from two ring folders and play it, can vibrate, then decodes the file, reshapes it with
 * combinHImageS2B, scrolls the horizontal view and starts the next transition animation in
 * rotation. The options menu copies the current bitmap and sets it as wallpaper on a background
 * thread behind a progress dialog. On pause the ring position is saved and the player released,
 * and preference changes switch sound or vibration.
 */
package com.quarilio.waterfall.wallpaper;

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
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.waterfall.R;
import com.quarilio.waterfall.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "WallImgActivity";
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each pair is tested in both
	 * orientations, so 800x480 counts as large as well as 480x800.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	/**当前图片下标**/
	private int iImgPos;
	/**当前播放的音乐**/
	private int iPlayPos;
	/**图片ImageView控件**/
	private ImageView imgView;
	private HorizontalScrollView mhsv;
	/**
	 * Read once in onCreate and refreshed whenever onSharedPreferenceChanged is called for the
	 * ring or vibrate key.
	 */
	private boolean bRing;
	private boolean bVibrate;
	/**当前显示的bitmap**/
	private Bitmap curBitmap;
	/**切换动画集合**/
	private ArrayList<Animation> animations;
	/**
	 * Counts every animation started; taken modulo the five loaded animations, so the sixth start
	 * reuses the first.
	 */
	private int iAnimPos = 0;
	private ProgressDialog progressDialog;
	/**图片列表**/
	private ArrayList<String> list;
	/**音乐列表**/
	private ArrayList<String> musicList;
	private ImageButton btnPrev, btnNext;
	private MediaPlayer player;
	private Vibrator vibrator;//设置振动
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**全屏显示**/
		fullScreen();
		setContentView(R.layout.wp_image);
		/**获取传入参数**/
		Intent intent = getIntent();
		iImgPos = intent.getIntExtra("img_pos", -1);
		// The list holds file paths and may be null, which the size log tolerates.
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos="+iImgPos);
		Log.i(TAG, "size="+(list == null ? 0 : list.size()));
		/**本地铃声缓存目录**/
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Rings come first from a cache folder made of strRingPath, "version", the app version and
		// a separator, then from the download folder; this order is the playback order.
		String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		musicList = getRings(strRingDir);
		musicList.addAll(getRings(DefUtils.strRingDownload));
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		// viewImg increments before playing, so the first sound played is the one after the saved
		// position.
		iPlayPos = AppPreference.getMusicPos();
		player = new MediaPlayer();
		/**播放音乐完毕，调用OnCompletion函数**/
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
			// Resetting on completion returns the player to idle so the next viewImg can set a new
			// data source.
			public void onCompletion(MediaPlayer mp) {  
				//重置播放器
				player.reset();
			}  
		});
		// initView must run before viewImg, which uses imgView, the buttons, mhsv and the
		// animation list.
		initView();
		viewImg(iImgPos);
	}	
	/**
	 * 视图初始化
	 */
	private void initView()
	{
		imgView = (ImageView) findViewById(R.id.image);		
		btnPrev = (ImageButton)findViewById(R.id.prev1);
		btnNext = (ImageButton)findViewById(R.id.next1);
		mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		/**设置广告**/
		int iIndex = 3;
		if (SplashActivity.mAdsList.size() > iIndex)	{
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,Toast.LENGTH_LONG).show();
		/**轮流切换动画**/
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Starts animation 0 and advances the counter, so the first viewImg plays animation 1.
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));		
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
	 * 根据索引位置来判断是否显示某些图标的可用性
	 */
	private void reajustbtn() {
		if(iImgPos <= 0){
			btnPrev.setVisibility(View.GONE);
		}
		// With a null or empty list both buttons hide; otherwise prev shows for an index above 0
		// and next while the index is below size minus 1, e.g. size 3 at index 2 shows prev only.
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
	 * 前个图片
	 */
	private void prev() {
		// Undoing the step at 0 keeps the index at 0, and the same image is redrawn with its
		// sound, vibration and animation.
		iImgPos--;
		if (iImgPos < 0) {
			iImgPos++;
		}
		viewImg(iImgPos);
	}

	/**
	 * 后个图片
	 */
	private void next() {
		iImgPos++;
		// Same clamp at the end: with 5 images, index 4 stays 4.
		if (iImgPos >= list.size()) {
			iImgPos--;
		}
		viewImg(iImgPos);
	}
	/**
	 * 显示指定位置的图片
	 * @param iPos
	 */
	private void viewImg(int iPos){


		// Sound plays only when both the ring flag and the back-play preference are set.
		if(bRing &&AppPreference.getBackPlay()){
			iPlayPos++;
			if(musicList.size() > 0){				
				// Wraps the position: with 3 rings, iPlayPos 2 becomes 3 after the increment and 0
				// after the modulo.
				iPlayPos %= musicList.size();
				try {
					if(player == null){
						player = new MediaPlayer();
					}
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing file only shows a toast; execution still continues to
					// setDataSource.
					if(!fMP3.exists()){
						Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
					}
					// Only one still playing needs stop; every player is reset before
					// setDataSource.
					if(player.isPlaying()){
						player.stop();
					}
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {					
					// Resetting after an illegal state leaves the player idle for the next call.
					player.reset();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(bVibrate){
			if(vibrator != null){
				vibrator.vibrate(1000);//设置振动器震动1秒钟
			}
		}

		/**图片文件**/
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if(fImg.exists()){
			// The previous bitmap is recycled before the next decode, so one decoded original is
			// held at a time.
			if(curBitmap != null){
				if(!curBitmap.isRecycled()){
					curBitmap.recycle();
					curBitmap = null;
				}				
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			if(curBitmap != null){
				// curBitmap keeps the decoded original for scrollImgPos and setWallpaperFun, while
				// the view gets the reshaped bitmap.
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			}else{
				imgView.setImageBitmap(curBitmap);
			}
			// Buttons and scroll change only when the file exists; for a missing file the previous
			// image and buttons stay.
			reajustbtn();
			scrollImgPos();
		}else{
			Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
		}
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
	}
	/**
	 * 图片的移动
	 */
	private void scrollImgPos()
	{
		// Screens of at least 320x480 scroll to an offset computed against a 960-wide box at
		// iScreenHeight; smaller ones scroll by iScreenWidth.
		if(isLargeScreen() || isNormalScreen()){
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);		
		}else{
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	public void setWallpaperFun(){
		if (curBitmap == null) {
			return;
		}
		// The copy is a separate bitmap for the worker thread, so a later recycle of curBitmap in
		// viewImg does not touch it.
		final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
		progressDialog = ProgressDialog.show(this, getResources().getString(R.string.title_setWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);
		Thread newThread = new Thread(new Runnable() {
			public void run() {
				try {
					// This runs off the UI thread and calls isLargeScreen through combinHImageS2B.
					// It reads a copy of curBitmap taken on the UI thread.
					setWallpaper(combinHImageS2B(bmSrc));
				} catch (IOException e) {
					e.printStackTrace();
				} 
				// Reached after setWallpaper returns or throws IOException, so the dialog closes
				// in both cases.
				progressDialog.dismiss();
			}
		});
		newThread.start();
	}

	public boolean isLargeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics(); 
		display.getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;	        
		Log.i(TAG, "iScreenWidth=" + iScreenWidth 
				+ ", iScreenHeight=" + iScreenHeight
				+ ", fDesity="+dm.density);
		// False only when neither orientation reaches 480x800: 480x854 and 854x480 are large,
		// 320x480 is not.
		if(((iScreenWidth < LARGE_SCREEN_WIDTH) || (iScreenHeight < LARGE_SCREEN_HEIGHT)) 
				&& ((iScreenWidth < LARGE_SCREEN_HEIGHT) || (iScreenHeight < LARGE_SCREEN_WIDTH))){
			return false;
		}
		return true;
	}

	public boolean isNormalScreen(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iScreenWidth = dm.widthPixels;
		int iScreenHeight = dm.heightPixels;
		// Same test against 320x480: 240x320 fails both orientations and is not normal, while
		// 480x320 passes.
		if(((iScreenWidth < NORMAL_SCREEN_WIDTH) || (iScreenHeight < NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth < NORMAL_SCREEN_HEIGHT) || (iScreenHeight < NORMAL_SCREEN_WIDTH))){
			return false;
		}
		return true;
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, creating parent folders first when they are
	 * absent; IO errors are printed and the stream is closed in finally.
	 */
	void saveBitmap(Bitmap bm, String strFile){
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
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 缩放图片
	 * @param bmSrc
	 * @param iWidth
	 * @param iHeight
	 * @return
	 */
	public Bitmap ScaleBitmap(final Bitmap bmSrc, int iWidth, int iHeight){
		// Draws the full source rect into the full destination rect, so the source is stretched to
		// iWidth x iHeight in RGB_565 and keeps its aspect only when the caller passes matching
		// sizes.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		//缩放图片
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

	/**
	 * Fits the image to the reference box by aspect and returns half of any width beyond the box,
	 * centring the scroll; otherwise, or on any exception such as a null bitmap, it returns a
	 * quarter of the box width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight){
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaledW = 0, iScaledH = 0;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;			
			// E.g. 1600x1000 in a 960x800 box: 0.625 is below 0.833, so height becomes 800 and
			// width 1280, giving offset (1280-960)/2 = 160.
			if (fRatioI < fRatioS) {
				/**高为指定值，宽按比例缩放*/
				iScaledH = iStardHeight;
				iScaledW = iScaledH * iImgWidth / iImgHeight;
			} else {
				iScaledW = iStardWidth;
				iScaledH = iScaledW * iImgHeight / iImgWidth;
			}
			if(iScaledW > iStardWidth){
				int iOffsetX = (iScaledW - iStardWidth)/2;
				Log.i(TAG, "getOffsetX="+iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;	
	}

	/**
	 * Gets a screen-fitting size from getResizeScale for the current display metrics and logs the
	 * scaled dimensions.
	 */
	private Bitmap getImageBmp(Bitmap bitmap)	{
		Bitmap bitmapTmp = null;
		/**图片的高度**/
		int iHeightImg = bitmap.getHeight();
		/**图片的宽度**/
		int iWidthImg = bitmap.getWidth();
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		Bitmap resizeBmp = null;
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		Log.i(TAG, "iSize[0] = "+iSize[0]);
		Log.i(TAG, "iSize[1] = "+iSize[1]);
		// When getResizeScale leaves the size unchanged the same bitmap is kept and no scaled copy
		// is made.
		if(iSize[0] == iWidthImg && iSize[1] == iHeightImg){
			resizeBmp = bitmap;
		}
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = "+resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = "+resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * 获取新图片的宽和高
	 * @param iWImg
	 * @param iHImg
	 * @param iWPhone
	 * @param iHPhone
	 * @return
	 */
	private int[] getResizeScale(int iWImg, int iHImg
			, int iWPhone, int iHPhone)	{
		// Starts from the original size, which is returned when the image fits the screen;
		// otherwise the side with the larger overflow ratio is set to the screen size. E.g.
		// 1000x2000 on 480x800: ratios 2.08 and 2.5, so height wins, giving 400x800.
		int[] iSize = new int[]{iWImg, iHImg};
		/**如果长和宽都小于手机屏幕**/
		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
		} else{
			/**其中之一大于了手机屏幕的大小时**/
			if((iWImg > iWPhone) || (iHImg > iHPhone)) {
				double dRatioW = (double) iWImg / (double) iWPhone;
				double dRatioH = (double) iHImg / (double) iHPhone;
				//高的比例大于宽的比例，按高缩放
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
					iSize[1] = iHPhone;
				} else {
					//宽的比例不小于高的比例，按宽缩放
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
				}
			}
		}
		return iSize;
	}	

	/**
	 * Large screens get the input back unchanged. Otherwise the reference height is the screen
	 * height, or 320 on screens below normal, and the image is scaled to that height with its
	 * aspect kept, then drawn onto a black canvas of the scaled width and the real screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int iScaleW = 0, iScaleH = 0, ivWidth = iScreenWidth;
		if(isLargeScreen()){
			Log.i(TAG, "L");
		}else{
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen()){
				fXWidth = 240;
				fYHeight = 320;
			}
			ivWidth = (int) fXWidth * 2;
			float fRatioImg = (float)iImgHeight / (float)iImgWidth;
			float fRatioScreen = fYHeight / (float)ivWidth;

			iScaleH = (int) fYHeight;
			// Multiplying before dividing keeps integer precision: a 1000x800 image on a 320x480
			// screen gives height 480 and width 480*1000/800 = 600.
			iScaleW = iScaleH * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			// The canvas height is the real screen height while the image uses the reference
			// height, so on screens below normal the two can differ.
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm); 
			canvas.drawColor(Color.BLACK);
			/**
			 * 水平居中偏移
			 */
			int iOffsetX = 0;
			if((iScaleW - ivWidth) > 0){
				iOffsetX = (iScaleW - ivWidth)/2;
			}

			/**
			 * 垂直居中偏移
			 */
			int iOffsetY = 0;
			if((iScaleH - iScreenHeight) > 0){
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
		// Id 1001 is matched in onOptionsItemSelected to start setWallpaperFun.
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
	 * Collects absolute paths of files ending in .mp3, with the extension compared in lower case,
	 * in listFiles order, which is not sorted.
	 */
	private ArrayList<String> getRings(String strDir){
		ArrayList<String> tmplst = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".mp3");
			}
		});
		//目录不存在时listFiles返回null
		if(fRings == null){
			return tmplst;
		}
		for(int i = 0; i < fRings.length; i++){
			tmplst.add(fRings[i].getAbsolutePath());
		}
		return tmplst;
	}

	@Override
	protected void onPause() {
		try{
			// Saved before release so the next onCreate resumes from it through getMusicPos.
			AppPreference.putMusicPos(iPlayPos);
			if(player != null && player.isPlaying()){
				player.stop();
			}
			// release() is skipped when a second onPause finds the player already null.
			if (player != null) {
				player.release();
			}
			// Nulling the player makes viewImg build a new one if an image is shown after pause;
			// the catch below keeps a failure here from skipping super.onPause.
			player = null;
			if(vibrator != null){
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
		// Keys are compared against string resources. Turning ring off stops and resets a playing
		// player, while turning it on only takes effect at the next viewImg.
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			bRing = AppPreference.getIsRingWP();
			if(bRing == false){
				if(player != null && player.isPlaying()){
					player.stop();
					player.reset();
				}
			}				
		}else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			bVibrate = AppPreference.getIsVibrateRing();
			if(bVibrate == false){
				vibrator.cancel();
			}
		}
	}	
}
