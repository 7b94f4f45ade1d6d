/*
 * Shows a full-screen preview of one wallpaper out of a list of image paths passed in the starting
 * Intent, with previous and next buttons stepping through that list. Every image change goes
 * through viewImg, which may play the next mp3 from the bundled and downloaded ring folders, may
 * vibrate, decodes the file, rescales it with combinHImageS2B onto a black canvas fitted to the
 * screen height, then updates the buttons and scroll position and starts the next entrance
 * animation. The options menu sets the current bitmap as the wallpaper on a worker thread behind a
 * progress dialog. onPause saves the ring position and releases the player, and preference changes
 * switch ringing and vibration on or off.
 */
package com.quarilio.iphoneTandroid.wallpaper;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.quarilio.iphoneTandroid.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * 功能：墙纸预览图片
 * 
 */
public class WallImgActivity extends BaseImgActivity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Screen-size limits in pixels, checked in either orientation by isLargeScreen and
	 * isNormalScreen.
	 */
	private static final String TAG = "WallImgActivity"; 
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800; 
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	
	// 背景图片
	private ImageView imgView;
	// 上一张按钮
	private ImageButton btnPrev;
	// 下一张按钮
	private ImageButton btnNext;
	// 图片列表
	private ArrayList<String> list;
	// 当前图片在列表中的位置
	private int iImgPos;
	// 当前图片
	private Bitmap curBitmap;
	/**
	 * Shown by setWallpaperFun and dismissed from its worker thread when the wallpaper call ends.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Counts up on every image shown; taken modulo the animation count it picks the next entrance
	 * animation, so the effects rotate in the order they were loaded.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;
	
	private HorizontalScrollView mhsv;
	
	/**
	 * Ring and vibrate switches, read in onCreate and refreshed in onSharedPreferenceChanged.
	 */
	private boolean bRing;
	private boolean bVibrate;
	/**
	 * Index into musicList of the last ring played; viewImg adds one before playing, and onPause
	 * stores it so ringing resumes from there.
	 */
	private int iPlayPos;
	private Vibrator vibrator; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen(); //全屏显示
		setContentView(R.layout.wp_image);
		
		Intent intent = getIntent();
		// A missing extra gives -1, and that value is passed straight to viewImg.
		iImgPos = intent.getIntExtra("img_pos", -1);
		list = (ArrayList<String>) intent.getSerializableExtra("img_list");
		Log.i(TAG, "iImgPos=" + iImgPos);
		Log.i(TAG, "size=" + (list == null ? 0 : list.size()));
		
		
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Bundled rings sit in a per-app-version folder, strRingPath + "version" + separator + the
        // app version + separator, so rings from another version are not listed.
        String strRingDir = DefUtils.strRingPath +"version"+File.separator+strVersion+File.separator; 
		musicList = getRings(strRingDir);//系统自带的铃声名
		musicList.addAll(getRings(DefUtils.strRingDownload)); //下载的铃声名
		
		bRing = AppPreference.getIsRingWP();
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		bVibrate = AppPreference.getIsVibrateRing();
		
		iPlayPos = AppPreference.getMusicPos();
		// Once a ring finishes, the listener resets the player back to idle, which is the state
		// the next setDataSource in viewImg needs.
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				player.reset();
			}
		});
		
		initView();
		viewImg(iImgPos);
	}

	/**
	 * 初始化ui组件
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);

	    //admob
	    AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.adlayout);
	    adLayout.addView(adView);
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	    
		Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
		
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		
		// Animates the first image; iAnimPos++ leaves the next call on the second animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * 按下按钮的事件处理函数
	 */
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
	 * 调整按钮状态以适应ui美观
	 */
	private void reajustbtn() {
		// 根据当前图片在列表中的位置决定“上一张”按钮是否显示
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		
		if(list != null && list.size() > 0) {
			// 根据当前图片在列表中的位置决定“上一张”按钮是否显示
			if (iImgPos <= 0)
				btnPrev.setVisibility(View.GONE);
			else
				btnPrev.setVisibility(View.VISIBLE);
			// 根据当前图片在列表中的位置决定“下一张”按钮是否显示
			if (iImgPos < list.size() - 1)
				btnNext.setVisibility(View.VISIBLE);
			else
				btnNext.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 显示上一张图片
	 */
	private void prev() {
		// Steps back and undoes the step at index 0, so the index never goes below 0.
		iImgPos--;
		if (iImgPos < 0)
			iImgPos++;
		viewImg(iImgPos);
	}

	/**
	 * 显示下一张图片
	 */
	private void next() {
		// Steps forward and undoes the step past the last index, so the index stays within the
		// list.
		iImgPos++;
		if (iImgPos >= list.size())
			iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * 显示某张图片
	 * 
	 * @param iPos
	 *            图片的索引
	 */
	private void viewImg(int iPos) {
		//按设置播放铃声
		if(bRing && AppPreference.getBackPlay()) {
			// Moves to the next ring and wraps around. For example, a stored 2 with 3 rings gives
			// 3 % 3 = 0, the first ring.
			iPlayPos = iPlayPos + 1;
	        if(musicList.size() > 0) {
	        	iPlayPos = iPlayPos % musicList.size();
	        	try {
					if(player == null)
						player = new MediaPlayer();
					
					String strMP3 = musicList.get(iPlayPos);
					File fMP3 = new File(strMP3);
					// A missing ring file only shows a toast; playback still goes ahead, and
					// setDataSource or prepare then fails into the catch blocks below.
					if (!fMP3.exists()) {//如果不存在 
						Toast.makeText(getApplicationContext(), R.string.file_not_exist,Toast.LENGTH_SHORT).show();
					}
					
					// Only a player that is currently playing is stopped; every player is reset,
					// because setDataSource needs the idle state.
					if(player.isPlaying()) {
						player.stop();
					}
					player.reset();
					player.setDataSource(strMP3);
					player.prepare();
					player.start();
					
				} catch (IllegalArgumentException argEx) {
					argEx.printStackTrace();
				}catch(IllegalStateException stateEx) {//如果播放状态异常，则重置播放状态
					// Resets the player after a state error so the next image change starts again
					// from idle.
					player.reset();
					stateEx.printStackTrace();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
	        }
		} //end bRing && AppPreference.getBackPlay()
		
		if(bVibrate && vibrator != null)
			vibrator.vibrate(1000);
		 
		
		
		//查看当前要显示的图片对象
		String strImgFile = list.get(iPos);
		File fImg = new File(strImgFile);
		if (!fImg.exists()) {
			// 文件不存在就提示
			Toast.makeText(this, getString(R.string.file_not_exist),
					Toast.LENGTH_SHORT).show();
		} else {
			// Frees the previous image's pixels before the next file is decoded, so two full
			// images are not held at once.
			if(curBitmap != null && !curBitmap.isRecycled()){
				curBitmap.recycle();
				curBitmap = null;
			}
			curBitmap = BitmapFactory.decodeFile(strImgFile);
			// A failed decode leaves curBitmap null, which clears the view.
			if(curBitmap != null) {
				
				Bitmap bitmapTmp = combinHImageS2B(curBitmap);
				imgView.setImageBitmap(bitmapTmp);
			}else {
				imgView.setImageBitmap(curBitmap);
			}
			//调节按钮
			reajustbtn();
			//动态适应图片的位置，主要是针对有的图片太宽的情况
			scrollImgPos();
		}
		
		// Runs even when the file is missing, so every click animates the scroll view.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	
	/**
	 * Scrolls the horizontal view so a wide image shows its middle. On large or normal screens the
	 * offset comes from getOffsetX against a 960-pixel width at the screen height. Smaller screens
	 * scroll by one screen width.
	 */
	private void scrollImgPos() {
		
		if(this.isLargeScreen() || this.isNormalScreen()) {
			int iParentWidth = 960;
			
			mhsv.smoothScrollTo(getOffsetX(curBitmap, iParentWidth, iScreenHeight), 0);
		}else {
			Log.i(TAG, "S");
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * 设置为墙纸
	 */
	public void setWallpaperFun() {
		// Nothing is shown yet, or the last file failed to decode.
		if (curBitmap == null) {
			return;
		}
		// The worker thread gets its own copy, so viewImg recycling curBitmap during the wallpaper
		// call does not touch the pixels being used.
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
				progressDialog.dismiss();
			}
		}).start();
	}
	
	@SuppressWarnings("static-access")
	public boolean isLargeScreen() {

		Display mDisplay = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mDisplayMetrics);
		int iScreenWidth = mDisplayMetrics.widthPixels;
		int iScreenHeight = mDisplayMetrics.heightPixels;
		
		float fDesity = mDisplayMetrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + fDesity);
		
		// True when the display is at least 480x800 in either orientation. For example, both
		// 540x960 and 960x540 count, but 480x640 does not.
		boolean bScreen = (iScreenWidth >= WallImgActivity.LARGE_SCREEN_WIDTH && 
				iScreenHeight >= WallImgActivity.LARGE_SCREEN_HEIGHT)
				||
				(iScreenWidth >= WallImgActivity.LARGE_SCREEN_HEIGHT && 
				iScreenHeight >= WallImgActivity.LARGE_SCREEN_WIDTH);
		
		return bScreen;
	}

	public boolean isNormalScreen() {
		
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int iScreenWidth = mDisplayMetrics.widthPixels;
		int iScreenHeight = mDisplayMetrics.heightPixels;
		
		// Same test against 320x480 in either orientation. Any large screen also passes this test.
		boolean bScreen = (iScreenWidth >= WallImgActivity.NORMAL_SCREEN_WIDTH && 
				iScreenHeight >= WallImgActivity.NORMAL_SCREEN_HEIGHT)
				||
				(iScreenWidth >= WallImgActivity.NORMAL_SCREEN_HEIGHT && 
				iScreenHeight >= WallImgActivity.NORMAL_SCREEN_WIDTH);
		
		return bScreen;
	}
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Parent folders and the empty file are created only when the parent is missing; otherwise
		// FileOutputStream creates or truncates the file itself.
		if (!file.getParentFile().exists()) {// 如果父目录不存在，则创建目录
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
		// Writes JPEG at quality 100. JPEG holds no alpha, so transparent pixels lose their
		// transparency.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Stretches the whole source into an iWidth x iHeight bitmap without keeping its aspect ratio.
	 * The RGB_565 target also drops alpha and lowers colour depth.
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
	 * 计算图片按比例缩放到指定大小后X轴的居中偏移量
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		// Scales the image to fill the given height or width, whichever leaves no gap, and returns
		// half the overflow past the width. For example, a 1200x600 image against 960x800 has
		// ratio 0.5 < 0.833, so it is scaled to width 1600, and (1600 - 960) / 2 = 320. Images
		// that do not overflow, or an exception, give iStardWidth / 4, which is 240 for 960.
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;
			int iScaleW;
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				int iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				int iOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iStardWidth / 4;
	}

	/**
	 * 加载图片
	 * @param bitmap
	 * @return
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {

		Bitmap bitmapTmp = null;
		
		// 获取原图的高 宽
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		
		// 获取手机屏幕的宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// 初始化bitmap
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

	/*
	 * 根据分辨率自适应缩放图片 iWImg 上传图片的宽（单位是像素px） iHImg 上传图片的高（单位是像素px） iWPhone 屏幕的宽（单位是像素px） iHPhone 屏幕的高（单位是像素px）

	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		// Keeps the original size when the image fits the screen. Otherwise it shrinks along the
		// tighter side and keeps the aspect ratio. For example, 1000x500 on 480x800 gives ratios
		// 2.08 and 0.625, so the width limits it and the result is 480x240.
		int[] iSize = { iWImg, iHImg };
		double dRatioW = 0, dRatioH = 0;
		// 如果图片的宽或者高大于手机屏幕的宽或者高，就进行缩放
		if (iWImg > iWPhone || iHImg > iHPhone) {
			dRatioW = (double) iWImg / iWPhone;
			dRatioH = (double) iHImg / iHPhone;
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
	 * 将图片按屏幕高度等比例缩放后画在黑色画布上作为墙布显示，大屏时直接返回原图
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		
		Display mDisplay = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = mDisplay.getWidth(); //屏幕宽，单位px
		int iScreenHeight = mDisplay.getHeight(); //屏幕高，单位px
		
		int iImgWidth = bmBackground.getWidth(); //要处理的背景图片的宽单位px
		int iImgHeight = bmBackground.getHeight();//要处理的背景图片的高，单位px
		
		// On large screens the bitmap is returned unchanged.
		if(this.isLargeScreen()) {
			Log.i(TAG, "L");
		} else {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			//不是普通屏时按240*320处理
			if(!this.isNormalScreen()) {
				// Screens below normal are laid out as 240x320, but the canvas below still uses
				// the real screen height.
				fXWidth = 240;
				fYHeight = 320;
			}
			
			int iPreWidth = (int) fXWidth * 2;
			float ratioImg = iImgHeight / ((float) iImgWidth); //原始带处理图片的长、宽比例
			float ratioScreen = fYHeight / ((float) iPreWidth);
			
			//按屏幕高度等比例缩放
			int iScaleH = (int)fYHeight;
			// Integer arithmetic truncates here. For example, an 800x600 image at height 480 gives
			// 480 * 800 / 600 = 640, so the canvas is 640 wide.
			int iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			
			iPreWidth = iScaleW;
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			// The canvas width equals the scaled width, so the horizontal offset below works out
			// to 0 and the image starts at the left edge.
			Bitmap combinedImage = Bitmap.createBitmap(iPreWidth, iScreenHeight, Bitmap.Config.RGB_565); //建立新图，用来画经过处理的图片
			Canvas maskCanvas = new Canvas(combinedImage);
			
			maskCanvas.drawColor(0xff000000); //黑色背景
			//算出图片居中时的左、上坐标
			int iOffsetX = iScaleW - iPreWidth;
			iOffsetX = iOffsetX > 0 ? iOffsetX / 2 : 0;
			// The image is only shifted up to centre it when it is taller than the screen.
			// Otherwise it is drawn from the top.
			int iOffsetY = iScaleH - iScreenHeight;   
			iOffsetY = iOffsetY > 0 ? -iOffsetY / 2 : 0; 
			
			maskCanvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			
			maskCanvas.save(Canvas.ALL_SAVE_FLAG);
			maskCanvas.restore();
			
			bmBackground = combinedImage;
		}
		return bmBackground;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1001 is the value matched in onOptionsItemSelected.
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
	
	private MediaPlayer player;
	private ArrayList<String> musicList;

	/**
	 * 获取目录下的所有mp3文件名
	 * 
	 * @param strDir
	 */
	private ArrayList<String> getRings(String strDir) {
		ArrayList<String> tmplst = new ArrayList<String>();

		File fDir = new File(strDir);
		// Matches file names ending in .mp3 in any letter case and lists their absolute paths in
		// the order listFiles returns.
		File[] fRings = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (filename.toLowerCase().endsWith(".mp3"));
			}
		});
		// 目录不存在或不可读时返回空列表
		if (fRings == null) {
			return tmplst;
		}

		String strRingName = "";
		for (File file : fRings) {
			strRingName = file.getAbsolutePath();
			tmplst.add(strRingName);
		}

		return tmplst;
	}
	
	@Override
	protected void onPause() {
		
		try {
			// Stores the ring position before the player is released; viewImg builds a new player
			// if it is needed again.
			AppPreference.putMusicPos(iPlayPos);
			if(player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			player = null;
			
			if(vibrator != null) {
				vibrator.cancel();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys are matched to the checkbox keys without regard to case. Turning ringing off stops
		// and resets a playing ring, and turning vibration off cancels any vibration in progress.
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			bRing = AppPreference.getIsRingWP();
			if(!bRing) {
				if(player != null && player.isPlaying()) {
					player.stop();
					player.reset();
				}
			}
		} else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			bVibrate = AppPreference.getIsVibrateRing();
			if(!bVibrate) {
				vibrator.cancel();
			}
		}
		
	}
}
