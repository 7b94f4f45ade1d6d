/*
 * Shows one image from a list of local file paths passed in the launching intent, and lets the
 * user step back and forth with two buttons. Each step can play the next MP3 from the versioned
 * ring directory and the download directory, can vibrate, then decodes the image, recomposes it
 * for the screen size with combinHImageS2B and scrolls the horizontal view toward its middle.
 * iPlayPos is read from AppPreference on create and written back in onPause, so the ring sequence
 * carries on across visits. An options menu item sets the wallpaper on a background thread using
 * the same recomposition, and changes to the ring and vibrate preferences update bRing and
 * bVibrate while the screen is open.
 */
package com.quarilio.hypnotize.wallpaper;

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
import com.quarilio.hypnotize.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 壁纸详情
 * 显示大图，周围的按钮可以向前或者向后查看壁纸，点击菜单可以设置壁纸。
 * 
 */
public class WallImgActivity extends BaseImgActivity implements
        View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WallImgActivity";
    /**
     * Width/height pairs used by isLargeScreen and isNormalScreen; each pair is tested in both
     * orientations, so a device qualifies whether its metrics are reported portrait or landscape.
     */
    public static final int LARGE_SCREEN_WIDTH = 480;
    public static final int LARGE_SCREEN_HEIGHT = 800;
    public static final int NORMAL_SCREEN_WIDTH = 320;
    public static final int NORMAL_SCREEN_HEIGHT = 480;

    /**
     * Index into list; prev and next keep it within 0 to list.size() - 1.
     */
    private int iImgPos; // 当前的图片位置
    private ArrayList<String> list; // 本地图片列表
    private ImageButton btnPrev, btnNext; // 前一张，后一张图片按钮
    private MediaPlayer player; // 壁纸对应的声音播放器
    private ArrayList<String> musicList; // 音乐列表
    private ImageView imgView; // 图片显示控件
    /**
     * Advanced before every play, so the first image shown plays the track after the one stored in
     * preferences.
     */
    private int iPlayPos; // 当前播放位置
    private HorizontalScrollView mhsv; // 滚动条
    private boolean bVibrate; // 是否震动
    private Vibrator vibrator; // 震动
    private ProgressDialog progressDialog; // 设置壁纸进度框
    private Bitmap curBitmap; // 当前显示图片
    private boolean bRing; // 是否选择了壁纸铃声
    // 动画集合
    private ArrayList<Animation> animations;
    // 播放的动画id
    private int iAnimPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.wp_image);
        Intent intent = getIntent();
        // 获取当前查看的位置，以及相关列表。
        iImgPos = intent.getIntExtra("img_pos", -1);
        list = (ArrayList<String>) intent.getSerializableExtra("img_list");
        Log.i(TAG, "iImgPos=" + iImgPos);
        Log.i(TAG, "size=" + (list == null ? 0 : list.size()));
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // 初始化音乐列表
        String strRingDir = DefUtils.strRingPath + "version" + File.separator
                + strVersion + File.separator;
        musicList = getRings(strRingDir);
        musicList.addAll(getRings(DefUtils.strRingDownload));
        // 是否播放壁纸声音
        bRing = AppPreference.getIsRingWP();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 是否震动
        bVibrate = AppPreference.getIsVibrateRing();
        // 获得当前播放位置，以便切换图片时播放下一首
        iPlayPos = AppPreference.getMusicPos();
        // After completion a MediaPlayer must be reset before setDataSource can be called again,
        // so the listener returns it to the idle state for the next viewImg.
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放结束，重置mp
                player.reset();
            }
        });
        // Must run before viewImg, which uses imgView, the buttons, mhsv and the animation list
        // created there.
        initView();
        // 选择图片
        viewImg(iImgPos);
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // The banner is built in code and added to the adlayout container, then a request is made
        // at once.
        AdView mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
        adLayout.addView(mAdView);
        AdRequest adRequest = new AdRequest();
        mAdView.loadAd(adRequest);

        Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips,
                Toast.LENGTH_LONG).show();

        // Five animations are loaded and the first starts here, so iAnimPos is already 1 when
        // onCreate calls viewImg, and that call plays the second one (rotate).
        animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(this,
                R.anim.grow_from_bottomleft_to_topright));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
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
     * 调整两个按钮显示状态
     */
    private void reajustbtn() {
        if (iImgPos <= 0) {
            btnPrev.setVisibility(View.GONE);
        }
        // With a non-empty list, prev shows only above index 0 and next only below the last index.
        // For example, with 3 images at index 2, prev is visible and next is gone. A null or empty
        // list hides both.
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
     * Decrementing and then undoing below zero pins the index at 0; viewImg still runs, so the
     * same image reloads and sound and vibration repeat.
     */
    private void prev() {
        iImgPos--;
        if (iImgPos < 0) {
            iImgPos++;
        }

        viewImg(iImgPos);
    }

    /**
     * Same clamp at the top end: at list.size() - 1 the index stays put and the current image is
     * shown again.
     */
    private void next() {
        iImgPos++;
        if (iImgPos >= list.size()) {
            iImgPos--;
        }
        viewImg(iImgPos);
    }

    private void viewImg(int iPos) {
        // Sound needs both the ring switch and AppPreference.getBackPlay(). The index wraps: with
        // 3 tracks and iPlayPos 2, it becomes 3 and then 0.
        if (bRing && AppPreference.getBackPlay()) {
            iPlayPos++;
            if (musicList.size() > 0) {
                iPlayPos %= musicList.size();
                // 设置播放状态
                try {
                    // onPause releases the player and sets it to null, so it is rebuilt here when
                    // the user steps after returning.
                    if (player == null) {
                        player = new MediaPlayer();
                    }
                    // 如果播放器正在播放，将其停止
                    String strMP3 = musicList.get(iPlayPos);
                    File fMP3 = new File(strMP3);
                    // The toast does not return; setDataSource is still attempted and any
                    // IOException lands in the catch below.
                    if (!fMP3.exists()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.file_not_exist, Toast.LENGTH_SHORT)
                                .show();
                    }
                    // stop and reset bring a playing instance back to the idle state that
                    // setDataSource requires.
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.reset();
                    // 播放
                    player.setDataSource(strMP3);
                    player.prepare();
                    player.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    player.reset();
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each image shown vibrates for 1000 ms while the vibrate switch is on.
        if (bVibrate && vibrator != null) {
            vibrator.vibrate(1000);
        }
        String strImgFile = list.get(iPos);
        File fImg = new File(strImgFile);
        if (fImg.exists()) {
            // The previous decode is recycled before the next one, so only one full-size decoded
            // image is kept in curBitmap. That original, not the recomposed copy, is what
            // getOffsetX and setWallpaperFun use later.
            if (curBitmap != null && !curBitmap.isRecycled()) {
                curBitmap.recycle();
                curBitmap = null;
            }
            curBitmap = BitmapFactory.decodeFile(strImgFile);
            if (curBitmap != null) {
                Bitmap bitmapTmp = combinHImageS2B(curBitmap);
                imgView.setImageBitmap(bitmapTmp);
            } else {
                // Reached only when decoding failed, so this clears the view with a null bitmap.
                imgView.setImageBitmap(curBitmap);
            }
            // Buttons and scroll position are updated only when the file exists, but the animation
            // below starts in both cases.
            reajustbtn();
            scrollImgPos();
        } else {
            Toast.makeText(this, getString(R.string.file_not_exist),
                    Toast.LENGTH_SHORT).show();
        }
        mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
    }

    private void scrollImgPos() {
        if (isLargeScreen() || isNormalScreen()) {
            // Large and normal screens scroll against a fixed reference width of 960 and the
            // screen height. Smaller screens simply scroll by one screen width.
            int iWidth = LARGE_SCREEN_WIDTH * 2;
            mhsv.smoothScrollTo(getOffsetX(curBitmap, iWidth, iScreenHeight), 0);
        } else {
            Log.i(TAG, "S");
            mhsv.smoothScrollTo(iScreenWidth, 0);
        }
    }

    public void setWallpaperFun() {
        if (curBitmap == null) {
            return;
        }
        final Bitmap bmSrc = curBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The indeterminate dialog stays up until the background thread finishes.
        // setWallpaper(Bitmap) may throw IOException, and dismiss runs either way.
        progressDialog = ProgressDialog.show(this, getResources().getString(
                R.string.title_setWallpaper), getResources().getString(
                R.string.msg_setWallpaper_body), true);
        new Thread(new Runnable() {
            @Override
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
     * 判断当前设备是否为大屏幕设备
     * 
     * @return
     */
    public boolean isLargeScreen() {
        // Worked cases: 480x800 gives (480>=480) and (800>=800), so large. 800x480 passes the
        // second clause. 320x480 fails both clauses, since 320<480.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
                + iScreenHeight + ", fDesity=" + metrics.density);

        return (iScreenWidth >= LARGE_SCREEN_WIDTH && iScreenHeight >= LARGE_SCREEN_HEIGHT)
                || (iScreenWidth >= LARGE_SCREEN_HEIGHT && iScreenHeight >= LARGE_SCREEN_WIDTH);
    }

    /**
     * 判断当前设备是否为normal屏幕设备
     * 
     * @return
     */
    public boolean isNormalScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;

        // Worked cases: 320x480 passes the first clause, so normal. 240x320 fails both clauses
        // (240<320, 320<480), so it counts as small.
        return (iScreenWidth >= NORMAL_SCREEN_WIDTH && iScreenHeight >= NORMAL_SCREEN_HEIGHT)
                || (iScreenWidth >= NORMAL_SCREEN_HEIGHT && iScreenHeight >= NORMAL_SCREEN_WIDTH);
    }

    /**
     * 保存bitmap
     * 
     * @param bm
     * @param strFile
     */
    void saveBitmap(Bitmap bm, String strFile) {
        // Parent directories are created when missing, and the bitmap is written as JPEG at
        // quality 100.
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
     * 获取定制大小的bitmap
     */
    public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
        // The whole source is stretched into the whole destination rectangle, so aspect ratio is
        // not kept, and RGB_565 drops any alpha.
        Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmScale);
        Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
        Rect rtDst = new Rect(0, 0, iWidth, iHeight);
        canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();// 存储新建的图

        return bmScale;
    }

    /***
     * 根据父容器与需要填充的图片的长宽获取X方向偏移量
     * 
     * @param bInimg
     *            需要填充的图
     * @param iStardWidth
     *            父容器的测量宽
     * @param iStardHeight
     *            父容器的测量高
     * @return
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
        // Example: a 1000x800 image against 960x800 gives fRatioI 0.8 < fRatioS 0.833, so it is
        // scaled by height to 1000x800. The offset is then (1000-960)/2 = 20. If the scaled width
        // does not exceed the reference, or an exception occurs, the result falls back to
        // iStardWidth / 4, which is 240 for 960.
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();

            int iHalfWidth = iStardWidth / 2;
            float fRatioI = iImgHeight / (float) iImgWidth;
            float fRatioS = iStardHeight / (float) iStardWidth;
            int iScaleW, iScaleH;
            if (fRatioI < fRatioS) {
                // 图片偏胖，按照高来缩放
                iScaleW = iImgWidth * iStardHeight / iImgHeight;
                iScaleH = iStardHeight;
            } else {
                // 图片偏瘦，按照宽来缩放
                iScaleW = iStardWidth;
                iScaleH = iImgHeight * iStardWidth / iImgWidth;
            }
            if (iScaleW > iStardWidth) {
                int iOffset = (iScaleW - iStardWidth) / 2;
                Log.i(TAG, "getOffsetX=" + iOffset);
                return iOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iStardWidth / 4;
    }

    @SuppressWarnings("unused")
    private Bitmap getImageBmp(Bitmap bitmap) {
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        Bitmap bitmapTmp = null;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        int[] iSize;
        iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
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

    /**
     * Returns the original size when it already fits. Otherwise it scales by the larger ratio. For
     * example, 960x800 on 480x800 gives dRatioW 2.0 and dRatioH 1.0, so the width is fitted and
     * the result is 480x400.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
        int[] iSize = {iWImg, iHImg};
        if (iWImg <= iWPhone && iHImg <= iHPhone) {
            return iSize;
        } else {
            double dRatioW, dRatioH;
            dRatioW = iWImg / (double) iWPhone;
            dRatioH = iHImg / (double) iHPhone;
            if (dRatioH > dRatioW) {
                // 按高缩放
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
     * 非大屏时，将图片按屏幕高度缩放后绘制到黑色背景上
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
        // Large screens get the input back unchanged. Otherwise the target height is the screen
        // height, or 320 when the screen is not even normal, and the width follows the image
        // aspect.
        Display display = getWindowManager().getDefaultDisplay();
        int iScreenWidth = display.getWidth();
        int iScreenHeight = display.getHeight();
        int iImgWidth = bmBackground.getWidth();
        int iImgHeight = bmBackground.getHeight();

        if (isLargeScreen()) {
            Log.i(TAG, "L");
        } else {
            float fXWidth = (float) iScreenWidth;
            float fYHeight = (float) iScreenHeight;
            if (!isNormalScreen()) {
                // 屏幕大小为小屏
                fXWidth = 240;
                fYHeight = 320;
            }
            int ivWidth = (int) fXWidth * 2;

            float fRatioImg = iImgHeight / (float) iImgWidth;
            float fRatioScreen = fYHeight / ivWidth;
            int iScaleW, iScaleH;

            // Example: a 1000x800 image on a 320x480 normal screen gives iScaleH 480 and iScaleW
            // 480*1000/800 = 600. The result is a 600-wide black canvas with the scaled image
            // drawn on it.
            iScaleH = (int) fYHeight;
            iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
            ivWidth = iScaleW;
            bmBackground = ScaleBitmap(bmBackground, iScaleW, iScaleH);
            Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            canvas.drawColor(Color.BLACK);
            int iOffsetX = 0, iOffsetY = 0;
            // ivWidth was set to iScaleW just above, so this offset stays 0. Only the vertical
            // offset can be nonzero, and only when the scaled height exceeds the screen height.
            if (iScaleW - ivWidth > 0) {
                iOffsetX = (iScaleW - ivWidth) / 2;
            }
            if (iScaleH - iScreenHeight > 0) {
                iOffsetY = (iScreenHeight - iScaleH) / 2;
            }
            canvas.drawBitmap(bmBackground, iOffsetX, iOffsetY, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            bmBackground = bm;
        }
        return bmBackground;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1001 is the one matched in onOptionsItemSelected to start setWallpaperFun.
        menu.add(0, 1001, 0, R.string.menu_set_wallpaper);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case 1001:
            // 设置壁纸
            setWallpaperFun();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * 获取指定目录下的铃声列表
     * 
     * @param strDir
     * @return
     */
    private ArrayList<String> getRings(String strDir) {
        ArrayList<String> tmplst = new ArrayList<String>();
        File fDir = new File(strDir);
        // Only names ending in .mp3, in any letter case, are kept. The order is whatever listFiles
        // returns, which File does not guarantee.
        File[] fRings = fDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.toLowerCase().endsWith(".mp3")) {
                    return true;
                }
                return false;
            }
        });
        // 目录不存在时listFiles返回null
        if (fRings != null) {
            for (File file : fRings) {
                tmplst.add(file.getAbsolutePath());
            }
        }
        return tmplst;
    }

    @Override
    protected void onPause() {
        // 停止声音和震动
        try {
            // Stores iPlayPos for the next onCreate, then releases the player and nulls it.
            // viewImg recreates it if the user keeps browsing.
            AppPreference.putMusicPos(iPlayPos);
            if (player != null && player.isPlaying()) {
                player.stop();
            }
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Keys are matched case-insensitively against string resources. Switching the ring off
        // stops and resets any playback, and switching vibration off cancels a running vibration.
        if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
            bRing = AppPreference.getIsRingWP();
            if (!bRing) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
            }
        } else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
            bVibrate = AppPreference.getIsVibrateRing();
            if (!bVibrate) {
                vibrator.cancel();
            }
        }
    }
}
