/*
 * Shows one wallpaper image at a time from a list of file paths passed in the launching intent,
 * with prev/next buttons, a cycling set of animations on the scroll view, optional ring playback
 * and vibration on every image change, and a menu action that sets the current image as wallpaper.
 * onCreate gathers ring files, reads preferences and builds the player before initView wires the
 * views. viewImg is the single path for every image change and drives playback, decoding, button
 * visibility, scrolling and animation. curBitmap, the decoded current image, is shared by display,
 * scroll offset and wallpaper setting.
 */
package com.quarilio.Iphone.wallpaper;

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
import com.quarilio.Iphone.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class WallImgActivity extends BaseImgActivity implements View.OnClickListener,SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = "WallImgActivity";
    private ImageView imgView = null;
    /**
     * Index into list of the image shown; prev and next keep it between 0 and list.size() - 1.
     */
    private int iImgPos = 0;
    private ImageButton btnPrev = null;
    private ImageButton btnNext = null;
    private ArrayList<String> list = null;
    /**
     * Decoded current image; recycled and replaced on each successful viewImg, and read again by
     * scrollImgPos and setWallpaperFun.
     */
    private Bitmap curBitmap = null;
    private ProgressDialog progressDialog = null;
    private ArrayList<Animation> animations;
    private HorizontalScrollView mhsv = null;
    /**
     * Grows by one on each animation start and is taken modulo the animation count, so the five
     * animations play in turn.
     */
    private int iAnimPos = 0;
    private Vibrator vibrator = null;
    private boolean bVibrate = false;
    private boolean bRing = false;
    private MediaPlayer player = null;
    private ArrayList<String> musicList = null;
    /**
     * Index into musicList of the last ring played; saved to preferences in onPause and restored
     * in onCreate.
     */
    private int iPlayPos = 0;
    /**
     * Screen-size thresholds in pixels, checked in either orientation by isNormalScreen and
     * isLargeScreen.
     */
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fullScreen();
        this.setContentView(R.layout.wp_image);

        Intent intent = getIntent();
        // With no img_pos extra the position is -1, which viewImg passes straight to list.get.
        iImgPos = intent.getIntExtra("img_pos", -1);
        list = (ArrayList<String>) intent.getSerializableExtra("img_list");

        Log.i(TAG, "iImgPos="+iImgPos);
        Log.i(TAG, "size="+(list == null?0:list.size()));
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Bundled rings sit in a per-version folder, for example version "1.2" gives strRingPath +
        // "version/1.2/".
        String strRingDir = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        musicList = getRings(strRingDir);
        // Downloaded rings are appended after the bundled ones, so iPlayPos indexes this combined
        // list.
        musicList.addAll(getRings(DefUtils.strRingDownload));
        bRing = AppPreference.getIsRingWP();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        bVibrate = AppPreference.getIsVibrateRing();
        // viewImg adds one before playing, so the first change after a restore plays the track
        // after the saved one.
        iPlayPos = AppPreference.getMusicPos();
        player = new MediaPlayer();
        // Resetting on completion returns the player to idle, so the next viewImg can set a new
        // data source.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.reset();
            }
        });
        // initView must run before viewImg, which uses imgView, the buttons and the animation
        // list.
        initView();
        viewImg(iImgPos);
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        AdView adView = new AdView(this,AdSize.BANNER,"YOUR_AD_PUBLISHER_ID");
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
        adLayout.addView(adView);
        adView.loadAd(new AdRequest());
        Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG).show();
        animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(this,R.anim.grow_from_bottomleft_to_topright));
        animations.add(AnimationUtils.loadAnimation(this,R.anim.rotate));
        animations.add(AnimationUtils.loadAnimation(this,R.anim.pump_bottom));
        animations.add(AnimationUtils.loadAnimation(this,R.anim.from_right_in));
        animations.add(AnimationUtils.loadAnimation(this,R.anim.scale));
        // The first animation (index 0) plays on open; each later viewImg takes the next one.
        mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
        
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
        }
    }

    /**
     * Hides prev at the first image and next at the last; with a null or empty list both are
     * hidden. Example: size 3, position 2 leaves prev visible and next gone.
     */
    private void reajustbtn() {
        if (iImgPos <= 0) {
            btnPrev.setVisibility(View.GONE);
        }
        if ((list != null) && (list.size() > 0)) {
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
     * At position 0 the position stays 0 and the same image is shown again, which still triggers
     * ring, vibration and animation.
     */
    private void prev() {
        iImgPos--;
        if (iImgPos < 0) {
            iImgPos++;
        }
        viewImg(iImgPos);

    }

    /**
     * Clamps at the last index; list must be non-null here.
     */
    private void next() {
        iImgPos++;
        if (iImgPos >= list.size()) {
            iImgPos--;
        }
        viewImg(iImgPos);

    }

    private void viewImg(int iPos) {
        // Playback needs both the ring preference and the back-play preference on.
        if(bRing && AppPreference.getBackPlay()){
            iPlayPos += 1;
            if(musicList.size() > 0){
                // Wraps round the list, for example with 3 rings iPlayPos 2 becomes 3 and then 0.
                iPlayPos = iPlayPos%musicList.size();
                try {
                    if(player == null){
                        player = new MediaPlayer();
                    }
                    String strMP3 = musicList.get(iPlayPos);
                    File fMP3 = new File(strMP3);
                    if(!fMP3.exists()){
                        Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                    }
                    // A playing player is stopped and reset so setDataSource is accepted in the
                    // idle state.
                    if(player.isPlaying()){
                        player.stop();
                    }
                    player.reset();
                    player.setDataSource(strMP3);
                    player.prepare();
                    player.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }catch(IllegalStateException e){
                    player.reset();
                    e.printStackTrace();
                 }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(bVibrate && vibrator != null){
            // Each image change vibrates for one second while the vibration preference is on.
            vibrator.vibrate(1000L);
        }
        String strImgFile = list.get(iPos);
        File fImg = new File(strImgFile);
        if(fImg.exists()){
            // The previous bitmap is recycled before the next decode to free its pixel memory.
            if (curBitmap != null) {
                if (!curBitmap.isRecycled()) {
                    curBitmap.recycle();
                    curBitmap = null;
                }
            }
            // decodeFile gives null for a file it cannot decode; the else branch then clears the
            // view.
            curBitmap = BitmapFactory.decodeFile(strImgFile);
            if(curBitmap != null){
                // On large screens the composed bitmap is curBitmap itself; on smaller ones it is
                // a new bitmap sized to the screen height.
                Bitmap bitmapTmp = combinHImageS2B(curBitmap);
                imgView.setImageBitmap(bitmapTmp);
            }else{
                imgView.setImageBitmap(curBitmap);
            }
            reajustbtn();
            scrollImgPos();
        }else{
            Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
        }
        // The animation runs even when the file is missing and the old image stays.
        mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
    }

    /**
     * iScreenWidth and iScreenHeight here are inherited fields, not the locals of the size checks.
     * Screens at least normal size scroll to an offset computed for a 960-pixel-wide reference;
     * smaller screens scroll to the screen width.
     */
    @SuppressWarnings("deprecation")
    private void scrollImgPos() {
        if (isLargeScreen() || isNormalScreen()) {
            int iWidth = 960;
            mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
        }else{
            Log.i(TAG,"S");
            mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }

    /**
     * Composing and setting the wallpaper run on a background thread behind an indeterminate
     * dialog, dismissed after success or after an IOException. It uses curBitmap, so an image must
     * already have been decoded.
     */
    public void setWallpaperFun() {
        if (curBitmap == null) {
            return;
        }
        final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.title_setWallpaper),
                getResources().getString(R.string.msg_setWallpaper_body), true);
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

    /**
     * True unless both sides fall under 480x800 in either orientation. Example: 480x800 is large,
     * 320x480 is not.
     */
    public boolean isLargeScreen() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        Log.i(TAG,"iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+ metrics.density);
        return !((iScreenWidth < LARGE_SCREEN_WIDTH) || (iScreenHeight < LARGE_SCREEN_HEIGHT))
        || !((iScreenWidth < LARGE_SCREEN_HEIGHT) || (iScreenHeight < LARGE_SCREEN_WIDTH));
    }
    
    /**
     * Same test with 320x480, so every large screen is also normal.
     */
    public boolean isNormalScreen(){
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels; 
        int iScreenHeight = metrics.heightPixels;
        return !((iScreenWidth < NORMAL_SCREEN_WIDTH) || (iScreenHeight < NORMAL_SCREEN_HEIGHT))
        || !((iScreenWidth < NORMAL_SCREEN_HEIGHT) || (iScreenHeight < NORMAL_SCREEN_WIDTH));
    }
    
    /**
     * Missing parent folders are created first; the image is written as JPEG at quality 100.
     */
    void saveBitmap(Bitmap bm,String strFile){
        File f = new File(strFile);
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
             fos = new FileOutputStream(f);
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
     * Stretches the whole source into an iWidth x iHeight RGB_565 bitmap without keeping its
     * aspect ratio.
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
     * Fits the image into the reference box keeping its ratio; when the fitted width exceeds the
     * reference width it returns half the overflow so the view centres, otherwise a quarter of the
     * reference width. Example: image 1000x500 against 960x800 gives ratio 0.5 below 0.833, fitted
     * width 1000*800/500 = 1600, offset (1600-960)/2 = 320. A null bitmap throws and also yields
     * the quarter, 240.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
        int iOffset = 0;
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iHalfWidth = iStardWidth/2;
            float fRatioI = (float) iImgHeight / iImgWidth;
            float fRatioS = (float) iStardHeight / iStardWidth;
            int iScaleW = 0;
            @SuppressWarnings("unused")
    		int iScaledHeight = 0;
            if (fRatioI < fRatioS) {
                iScaleW = iImgWidth * iStardHeight / iImgHeight;
                iScaledHeight = iStardHeight;
            } else {
                iScaleW = iStardWidth;
                iScaledHeight = iImgHeight * iStardWidth / iImgWidth;
            }
            if (iScaleW > iStardWidth) {
                iOffset = (iScaleW - iStardWidth) / 2;
                Log.i(TAG, "getOffsetX=" + iOffset);
            } else {
            	iOffset = iStardWidth/4;
            }

        } catch (Exception e) {
            e.printStackTrace();
            iOffset = iStardWidth/4;
        }
        

        return iOffset;
    }

    @SuppressWarnings("unused")
	private Bitmap getImageBmp(Bitmap bitmap) {
        Bitmap bitmapTmp = null;
    
        int iHeightImg=bitmap.getHeight();
        int iWidthImg=bitmap.getWidth();
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone=dm.widthPixels;
        int iHeightPhone=dm.heightPixels;
 
        int[] iSize=getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        Log.i(TAG, "iSize[0] = " + iSize[0]);
        Log.i(TAG, "iSize[1] = " + iSize[1]);
        Bitmap resizeBmp = null;
        if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
            resizeBmp = bitmap;
        } else {
            resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
        Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
        return bitmapTmp;
    }
    
    /**
     * Images already inside the phone size are returned unchanged; otherwise the side with the
     * larger overflow ratio is set to the phone size and the other scaled. Example: 960x800 on
     * 480x800 gives ratios 2 and 1, so 480x400.
     */
    private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
        int iSize[] ={iWImg,iHImg};
           if((iWImg > iWPhone || iHImg > iHPhone) && 
                (iWImg > iWPhone || iHImg > iHPhone)){
            double dRatioW=(double)iWImg/iWPhone;
            double dRatioH=(double)iHImg/iHPhone;
           
            if(dRatioH>dRatioW){
                iSize[0]=(int) (iWImg*((double)iHPhone/iHImg));
                iSize[1]=iHPhone;
            }
            else{
                iSize[0]=iWPhone;
                iSize[1]=(int) (iHImg*((double)iWPhone/iWImg));
            }
        }
        return iSize;
    }
    /**
     * Large screens get the input back unchanged. Otherwise the target height is the screen height
     * on normal screens or 320 on small ones, and the width keeps the image ratio. Example: image
     * 960x800 on a 320x480 screen gives a 576x480 bitmap with the image at (0,0).
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
        Display display = getWindowManager().getDefaultDisplay();
        int iScreenWidth = display.getWidth();  
        int iScreenHeight = display.getHeight();
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();
        Bitmap bm = null;
        Bitmap bmScale;
        int iScaleW = 0;
        int iScaleH = 0;
        if(isLargeScreen()){
            Log.i(TAG,"L");
        }else{
            float fXWidth = (float) iScreenWidth;
            float fYHeight = (float) iScreenHeight;
            if(isNormalScreen()){
        	// normal screens keep their own size
            }else{
        	// small screens use a fixed size
        	fXWidth = 240f;
        	fYHeight = 320f;
            }
            
            int ivWidth = ((int) fXWidth) * 2;
            float fRatioImg = (float) iImgHeight / iImgWidth;
            float fRatioView = fYHeight / ivWidth;
            iScaleH = (int) fYHeight;
            iScaleW = ((int) fYHeight) * iImgWidth / iImgHeight;
            ivWidth = iScaleW;
            bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
            // The canvas height is the real screen height, so on small screens any space below the
            // 320-pixel image stays black.
            bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            int iOffsetX = iScaleW - ivWidth > 0 ? (iScaleW - ivWidth) / 2 : 0;
            canvas.drawBitmap(bmScale, iOffsetX, (iScaleH - iScreenHeight) > 0 ? (iScreenHeight - iScaleH) / 2
                    : 0, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            bmBackground = bm;
        }
        return bmBackground;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 1001 is handled in onOptionsItemSelected, which calls setWallpaperFun.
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
     * Collects the paths of files in strDir ending in .mp3, case ignored; a missing folder gives
     * an empty list.
     */
    private ArrayList<String> getRings(String strDir){
        ArrayList<String> tmplst=new ArrayList<String>();
        File fDir=new File(strDir);
        File[] fRings=fDir.listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".mp3");
                
            }
        });
        // listFiles returns null when the directory does not exist
        if(fRings != null){
            for(File file:fRings){
                tmplst.add(file.getAbsolutePath());
            }
        }
        return tmplst;
    }
    /**
     * The player is released and nulled here; viewImg creates a new one when it finds null.
     */
    @Override
    protected void onPause() {
        try {
            AppPreference.putMusicPos(iPlayPos);
            if (player != null && player.isPlaying()) {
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

	/**
	 * Keys are compared ignoring case. Turning the ring off stops and resets a playing player;
	 * turning vibration off cancels any vibration under way.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			bRing = AppPreference.getIsRingWP();
			if(!bRing){
				if(player != null){
					if(player.isPlaying()){
						player.stop();
						player.reset();
					}
				}
			}
		}else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			bVibrate = AppPreference.getIsVibrateRing();
			if(!bVibrate){
				vibrator.cancel();
			}
		}
	}
}
