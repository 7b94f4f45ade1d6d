/*
 * Displays one wallpaper image at a time from an album list, moves forward and back through it,
 * and lets the user set the shown image as the wallpaper or save a copy. initData builds the album
 * list through Protocals and calls next, which leads to viewImg. viewImg either decodes a file
 * already on disk or starts QueryImgTask, whose watcher thread posts progress and completion codes
 * to MyHandler. MyHandler applies the UI changes: it decodes the finished file, lays it out
 * through combinHImageS2B and scrolls the view. The index iImgPos, the decoded mBitmap and the
 * flag bDownloading are shared between the UI thread and the worker threads.
 */
package com.quarilio.sunriseSunset.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * iScreenWidth, iScreenHeight and fullScreen are inherited from BaseImgActivity, as this class
 * does not declare them.
 */
public class ImgActivity extends BaseImgActivity {
    private final static String TAG = "ImgActivity";
    private final static int SHOW_PROGRESS = 1;
    private final static int DISMISS_PROGRESS = 2;
    private final static int SHOW_DOWNLOADPERCENT = 3;
    private static final int REQUEST_SAVE = 0x000001;
    private static final int NOTIFY_CHANGED = 0x000000;
    /**
     * Index into mDataAlbum of the shown image. initData stores one less than the requested
     * position so that its call to next lands on it: an image_pos of 0 becomes -1, and next raises
     * it to 0.
     */
    private int iImgPos = 0;
    /**
     * Size of mDataAlbum, set once in initData; next treats iAlbumnum - 1 as the last index.
     */
    private int iAlbumnum;
    private ImageView imgView;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private String strImgUrl;
    private String strAlbumName;
    private boolean bclickable = true;
    private ProgressBar progressBar;
    private int iFileSize;
    private int iDownloadSize;
    /**
     * Keeps the download watcher loop polling and lets MyHandler show percentages; viewImg sets it
     * true before each download.
     */
    private boolean bDownloading = true;
    private final static int BUFFERSIZE = 1024;
    /**
     * Pixel sizes that isLargeScreen (480 by 800) and isNormalScreen (320 by 480) test in either
     * orientation.
     */
    public final static int  	LARGE_SCREEN_WIDTH = 480;
    public  final static int  	LARGE_SCREEN_HEIGHT = 800;
    public final static int  	NORMAL_SCREEN_WIDTH = 320;
    public  final static int  	NORMAL_SCREEN_HEIGHT = 480;


    private String strFilePath;
    private String strFilename;
    /**
     * Full decoded image for the current position, kept unscaled. viewImg and MyHandler recycle it
     * before decoding the next file, and it is the source for setting and saving.
     */
    private Bitmap mBitmap = null;
    private boolean bDownloadSuccess = true;

    private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
    /**
     * Holds two entries, the root and then strImgUrl, from which getRelativePath takes the folder
     * part below the root.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    private String strRelativePath = "";
    /**
     * True when base_url lies under DefUtils.strWallDownload; getObjectList then builds a local
     * path only, with no URL.
     */
    private Boolean bLocal = false;
    private String strLocalRoot = "";

    private String strBookMark = "";

    private TextView txtProgress;
    private ProgressDialog progressDialog = null;

    private static String mPath = null;
    private HorizontalScrollView mhsv ;

    /**
     * Counts animation starts; taken modulo animations.size(), it cycles through the five loaded
     * animations in order.
     */
    private int iAnimPos = 0;
    private ArrayList<Animation> animations ;
    /**
     * MyHandler codes used below: 1 decodes the file in obj and shows it, 2 shows the progress
     * bar, 3 hides it, and 4 sets the percent text.
     */
    private MyHandler myHandler = new MyHandler();

    private AdView adView;

    View.OnClickListener mOnClickListener;

    /**
     * Static, so once the user taps the banner it stays hidden for later instances of this
     * activity in the same process.
     */
    private static boolean mbAdView = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.wp_image);
        initView();
        initData();
    }

    /**
     * Returns the tail of the last entry after the length of the first. With "root/" and then
     * "root/a/b/", the result is "a/b/"; one entry or fewer gives "". The last entry is assumed to
     * start with the first; if it is shorter, substring throws.
     */
    private String getRelativePath(List<String> mURLList) {
        String strRootURL, strImageURL;
        String strRelativePath = "";

        if (mURLList.size() <= 1) {
            return "";
        } else {
            strRootURL = mURLList.get(0);
            strImageURL = mURLList.get(mURLList.size() - 1);
            strRelativePath = strImageURL.substring(strRootURL.length());
        }
        return strRelativePath;
    }

    private void dismissProgress() {
        progressBar.setVisibility(View.GONE);
        txtProgress.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.VISIBLE);
    }

    private void initData() {

        Intent intent;
        intent = getIntent();

        String stralbumname = intent.getStringExtra("album_name");
        strAlbumName = stralbumname;
        Log.i(TAG, "initData: album_name=" + stralbumname);

        // Shifted down by one because next, called at the end, increments before showing.
        int iImgPos = intent.getIntExtra("image_pos", 0);
        this.iImgPos = iImgPos - 1;
        Log.i(TAG, "initData: image_pos=" + iImgPos);

        strImgUrl = intent.getStringExtra("base_url");
        Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

        strBookMark = intent.getStringExtra("bookmark");
        // base_url must be present, since indexOf is called on it. A path under the download
        // folder is treated as local; anything else is treated as remote under
        // Protocals.strHomeRootURL, with files cached under strWallLocal.
        if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
            bLocal = true;
            strLocalRoot = DefUtils.strWallDownload;
            mDataURLList.add(DefUtils.strWallDownload);
        } else {
            strLocalRoot = DefUtils.strWallLocal;
            mDataURLList.add(Protocals.strHomeRootURL);
        }

        // Gives getRelativePath exactly two entries: the root, then the image URL.
        mDataURLList.add(strImgUrl);

        strRelativePath = getRelativePath(mDataURLList);
        Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
        strFilename = stralbumname;

        String strWebImgRootURL = Protocals.strHomeRootURL;
        // The album list drives the image count and every position. An empty list makes next open
        // the last-image dialog at once, because -1 >= -1.
        mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
        iAlbumnum = mDataAlbum.size();
        Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);
        mPath = DefUtils.strWallLocal;
        next();
    }

    private void initView() {
        imgView = (ImageView) findViewById(R.id.image);
        if (imgView == null) {
            Log.i(TAG, "imgView is null");
        }

        btnPrev = (ImageButton) findViewById(R.id.prev1);
        btnNext = (ImageButton) findViewById(R.id.next1);
        progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
        txtProgress = (TextView) findViewById(R.id.txt_progress);
        txtProgress.setText("0%");
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prev();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
        LinearLayout ll = (LinearLayout)findViewById(R.id.adlayout);
        ll.addView(adView);
        if(!mbAdView){
        	adView.setVisibility(View.GONE);
        }
        // Tapping the banner hides it and clears mbAdView, so the banner also starts hidden in
        // later instances.
        adView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mbAdView = false;
				adView.setVisibility(View.GONE);
			}
		});
        mhsv = (HorizontalScrollView)findViewById(R.id.hsv);
        animations = new ArrayList<Animation>();
        animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));        //左下到右上
        animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));        //轉
        animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));        //從底下出現
        animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));        //從右出現
        animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));        //畫面變大
        // The first animation plays on open; iAnimPos is 1 afterwards.
        mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));

        Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
        toast.show();
    }

	
    /**
     * Hides the previous button at the first position. The next button always stays, since
     * reaching the end opens goMoreImg instead.
     */
    private void reajustbtn() {

        if (iImgPos <= 0) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
    }

    private void next() {
        // With 5 albums, index 4 is the last: next at 4 opens the dialog and leaves the index
        // alone, while next at 3 moves to 4.
        if (iImgPos >= iAlbumnum - 1) {
            goMoreImg();
            return;
        } else {
            iImgPos = iImgPos + 1;
            viewImg(iImgPos);

        }
    }

    /**
     * Works on the field iImgPos, not on iPos; both callers pass the field itself. An out-of-range
     * index returns before any UI change, so an index below zero is ignored.
     */
    public void viewImg(int iPos) {
        if (iImgPos >= mDataAlbum.size() || iImgPos < 0) {
            return;
        }
        // Code 2 shows the progress bar before any work; both non-download branches later send 3
        // to hide it.
        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
        Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
        Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);

        Object[] arrObjects = getObjectList(album);
        String strLocalFile = (String) arrObjects[1];

        // A cached file is decoded on the UI thread at once. Otherwise the image is downloaded
        // when a network is available, or a toast explains why nothing loads.
        if (FileUtil.fileExist(strLocalFile)) {

            // The old bitmap is recycled before decoding, so two full images are not held at once.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mBitmap = BitmapFactory.decodeFile(strLocalFile);
            if (mBitmap != null) {
                // The view shows the laid-out copy, while mBitmap keeps the original for setting
                // and saving.
                Bitmap bitmapTmp = combinHImageS2B(mBitmap);
                imgView.setImageBitmap(bitmapTmp);
            } else {
                imgView.setImageBitmap(mBitmap);
            }
            myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
        } else {
            if (bConn && !bLocal) {
                mBitmap = null;
                bDownloading = true;
                QueryImgTask qit = new QueryImgTask();
                qit.execute(arrObjects);
            } else {
                myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
                String msgString = getResources().getString(R.string.txt_no_wifi_data);
                Toast toast = Toast.makeText(getApplicationContext()
                        , msgString, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // These steps also run right after a download starts, when mBitmap is null; MyHandler
        // scrolls again once the file arrives.
        reajustbtn();
        redjustImgPos();
        mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
    }

    /**
     * Screens smaller than normal scroll to iScreenWidth. Other screens centre the image using
     * getOffsetX, a standard width of 960 and the screen height; if mBitmap is null, getOffsetX
     * falls back to 240.
     */
    private void redjustImgPos() {
        if (!isLargeScreen() && !isNormalScreen()) {
            mhsv.smoothScrollTo(iScreenWidth, 0);
            return;
        }
        int iWidth = 240 * 4;
        iWidth = 240 * 4;
        mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
    }

    private void prev() {
        // Decrements even at 0; viewImg then ignores -1, and the next call to next returns to 0.
        iImgPos--;
        viewImg(iImgPos);
    }

    /**
     * Builds the array that QueryImgTask reads: [0] the remote URL, [1] the local file path, [2]
     * the MultiDownloadNew mode as a string, [3] the album name. Every "sm_" in the name is
     * removed first, so "sm_a.jpg" with relative path "a/b/" gives strLocalRoot + "a/b/a.jpg". In
     * local mode only [1] is filled.
     */
    private Object[] getObjectList(Protocals.Album album) {
        Object[] arrObjects = new Object[4];

        String strBigName = album.name.replace("sm_", "");
        if (bLocal == true) {
            arrObjects[0] = "";
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            arrObjects[2] = "";
            arrObjects[3] = "";
        } else {
            arrObjects[0] = strImgUrl + strBigName;
            arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
            arrObjects[2] = String.valueOf(1);
            arrObjects[3] = album.name;
        }

        Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
        Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
        Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
        Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
        return arrObjects;
    }

    class QueryImgTask extends AsyncTask {
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
        }

        protected void onProgressUpdate(int iPercent) {
            Message m = new Message();
            m.what = MyHandler.SHOW_DIALOG;
            m.obj = String.valueOf(iPercent) + "%";
            myHandler.sendMessageDelayed(m, 0);
        }

        /**
         * Runs off the UI thread. An existing file is reported at once with codes 1 and 3.
         * Otherwise MultiDownloadNew starts and a separate watcher thread follows it, so this
         * method returns true without waiting for the download.
         */
        @Override
        protected Object doInBackground(Object[] arrObjects) {

            Message msg;
            Boolean bResult = false;

            File fileTmp = new File((String) arrObjects[1]);

            if (fileTmp.exists()) {
                msg = new Message();
                msg.obj = (String) arrObjects[1];
                msg.what = MyHandler.NOTIFY_DATA;
                myHandler.sendMessage(msg);
                myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
                bResult = true;
            } else {
                Log.i(TAG, "In downloading...");
                String bookFolderTMP = DefUtils.strWallTemp;
                int iLocal = Integer.parseInt((String) arrObjects[2]);
                Log.i(TAG, (String) arrObjects[0]);
                Log.i(TAG, (String) arrObjects[1]);
                Log.i(TAG, bookFolderTMP);
                final String strAlbumImage = (String) arrObjects[1];

                final MultiDownloadNew multiDownload;
                // The arguments are the mode parsed from arrObjects[2], the URL, the target path
                // and the temp folder DefUtils.strWallTemp.
                multiDownload = new MultiDownloadNew(iLocal, (String) arrObjects[0], (String) arrObjects[1], bookFolderTMP);

                multiDownload.start();
                Thread tdDownload = new Thread(new Runnable() {
                    public void run() {
                        Message m;
                        Date currTime = new Date();
                        long lastdata = 0L;
                        myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
                        // Polls every 200 ms until the percentage reaches 100 or bDownloading is
                        // cleared, posting code 4 with text such as "42%".
                        while (multiDownload.getPercntInt() < 100 && bDownloading) {
                            try {
                                Thread.sleep(200);
                                currTime = new Date();
                                long currData = multiDownload.getFileDownloadTotal();
                                if (currData != lastdata) {
                                    lastdata = currData;
                                }
                                Message msgPercent = new Message();
                                int percent = multiDownload.getPercntInt();
                                msgPercent.obj = percent + "%";
                                msgPercent.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
                                myHandler.sendMessage(msgPercent);
                            } catch (InterruptedException ex) {
                                Message msgInterrupted = new Message();
                                msgInterrupted.what = -1;
                                myHandler.sendMessage(msgInterrupted);
                            }
                        }
                        m = new Message();
                        // Only a complete download with bDownloading still set posts code 1 with
                        // the target path for decoding. Any other ending posts 3, which only hides
                        // the progress bar.
                        if (multiDownload.getPercntInt() == 100 && bDownloading) {
                            m.obj = strAlbumImage;
                            m.what = MyHandler.NOTIFY_DATA;
                        } else {
                            m.what = MyHandler.DISMISS_PROGRESSBAR;
                        }
                        myHandler.sendMessage(m);
                    }


                });
                tdDownload.start();
                bResult = true;
            }
            return bResult;
        }

    }

    /**
     * With REQUEST_SAVE and RESULT_OK, the chosen folder arrives as the "M_DIR" extra; otherwise
     * the folder stays "". Writing needs bDownloadSuccess plus non-null strFilename and
     * strFilePath. mBitmap is then written as JPEG at quality 100 to the folder plus strFilename,
     * which initData set to the album name, and the file's URI is broadcast. Any exception is
     * caught and ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
        String strDir = "";
        if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {

            strDir = data.getStringExtra("M_DIR");
        }

        try {

            if (bDownloadSuccess && strFilename != null && strFilePath != null) {
                strDir = strDir + strFilename;
                File file = new File(strDir);
                FileOutputStream fos = new FileOutputStream(file);
                if (mBitmap != null) {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Intent intent = new Intent("");
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                }

                fos.close();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onDestroy() {
      bDownloading = false;
      super.onDestroy();
    }

    /**
     * Back finishes the activity and still passes the key on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_image_menu, menu);
        // The save item is added in code with id 1002, which onOptionsItemSelected matches
        // alongside R.id.set_wallpaper.
        menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.set_wallpaper:
                setWallpaperFun();
                break;
            case 1002:
                saveWallpaperFun();
                break;
        }
        return true;
    }

    /**
     * Appends strBookMark, taken from the "bookmark" extra, through BookMarkUtil to bookmark.xml
     * in the download folder.
     */
    public void setBookMark() {
        String strfileName = DefUtils.strWallDownload + "bookmark.xml";
        BookMarkUtil bUtil = new BookMarkUtil(strfileName, "bookmark");
        bUtil.add(strBookMark);
    }

    /**
     * Shows a modal progress dialog, then lays out mBitmap and sets it as the wallpaper on a
     * worker thread. The dialog is dismissed after the catch, so it closes even when setting
     * fails.
     */
    public void setWallpaperFun() {
        final Bitmap bmpCur = mBitmap;
        if (bmpCur == null) {
          return;
        }
        progressDialog =
                ProgressDialog.show(this, getResources().getString(R.string.title_setWallpaper)
                        , getResources().getString(R.string.msg_setWallpaper_body), true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    setWallpaper(combinHImageS2B(bmpCur));


                } catch (IOException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Saves mBitmap on a worker thread under strWallPath + "version/" + the app version, keeping
     * only the file name of the current image's local path.
     */
    public void saveWallpaperFun() {
        final Bitmap bmpCur = mBitmap;
        if (bmpCur == null) {
          return;
        }
        progressDialog =
                ProgressDialog.show(this, getResources().getString(R.string.title_saveWallpaper)
                        , getResources().getString(R.string.msg_setWallpaper_body), true);
        new Thread(new Runnable() {
            public void run() {
                String strVersion = DefUtils.getAppVersion(getApplicationContext());
                String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
                // Writes the shared index back into range: with 5 albums, below 0 is raised by
                // one and 5 is lowered to 4, and the change persists after saving.
                if (iImgPos < 0) {
                    iImgPos += 1;
                }
                if (iImgPos >= mDataAlbum.size()) {
                    iImgPos -= 1;
                }
                Protocals.Album album = (Protocals.Album) mDataAlbum.get(iImgPos);
                Object[] arrObjects = getObjectList(album);
                String strImgFile = (String) arrObjects[1];
                // A local path ending in "a/b/x.jpg" becomes curVerWallPath + "x.jpg"; saveBitmap
                // still writes PNG data under that name.
                strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);
                saveBitmap(bmpCur, strImgFile);
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Measures the display and computes a copy of the bitmap that fits inside it, using
     * getResizeScale; the input itself is reused when no scaling is needed.
     */
    private Bitmap getImageBmp(Bitmap bitmap) {
        Bitmap bitmapTmp = null;
        int iHeightImg = bitmap.getHeight();
        int iWidthImg = bitmap.getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);     //  :得到屏幕宽度
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;


        Bitmap bitmapScale;
        int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
        Log.i(TAG, "iSize[0] = " + iSize[0]);
        Log.i(TAG, "iSize[1] = " + iSize[1]);

        if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
            bitmapScale = bitmap;
        } else {
            bitmapScale = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
        }
        Log.i(TAG, "resizeBmp.getWidth() = " + bitmapScale.getWidth());
        Log.i(TAG, "resizeBmp.getHeight() = " + bitmapScale.getHeight());
        return bitmapTmp;
    }

    /**
     * Fits an image inside the phone size, keeping its aspect ratio and never enlarging it. The
     * side with the larger overflow ratio is pinned: a 960 by 800 image on a 480 by 800 phone has
     * ratios 2.0 and 1.0, so the width is pinned and the result is 480 by 400.
     */
    private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
        int[] iSize = {iWImg, iHImg};

        if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
            double dRatioW = (double) iWImg / (double) iWPhone;
            double dRatioH = (double) iHImg / (double) iHPhone;
            if (dRatioH > dRatioW) {
                iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
                iSize[1] = iHPhone;
            } else {
                iSize[0] = iWPhone;
                iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
            }
        }
        return iSize;
    }

    // sets the wallpaper directly
    @Override
    public void setWallpaper(InputStream data) throws IOException {
        // Passes the stream on unchanged; setWallpaperFun calls the Bitmap overload instead.
        super.setWallpaper(data);


    }

    /**
     * Shown when next passes the last image. OK sets RESULT_OK and finishes, so the starting
     * activity receives the result; Cancel only closes the dialog.
     */
    public void goMoreImg() {

        new AlertDialog.Builder(ImgActivity.this).setTitle(getResources().getString(R.string.title_notice))
                .setMessage(getResources().getString(R.string.tips_lastimg))
                .setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Receives codes from viewImg and the download threads and handles them on the thread that
     * created it, so UI changes requested from worker threads run on the UI thread.
     */
    class MyHandler extends Handler {
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;

        private static final int SHOW_MSG = 8;

        private static final String INFO = "info";
        private static final String REMOTE_VERSION = "remote_version";

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Decodes the finished file named in msg.obj, recycling the old mBitmap first. It
                // then shows the laid-out copy, hides the progress bar, scrolls again and plays
                // the next animation. A failed decode leaves the view empty.
                case NOTIFY_DATA:  //upadate data
                    Bitmap bitmapTmp = null;

                    String strImgName = (String) msg.obj;
                    Log.i(TAG, "Download ended: " + strImgName);
                    // A download for an image no longer on screen is not shown.
                    if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
                      break;
                    }
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }
                    mBitmap = BitmapFactory.decodeFile(strImgName);
                    if (mBitmap != null) {
                        bitmapTmp = combinHImageS2B(mBitmap);
                        imgView.setImageBitmap(bitmapTmp);
                    } else {
                        imgView.setImageBitmap(mBitmap);
                    }
                    dismissProgress();
                    redjustImgPos();
                    mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
                    break;
                case SHOW_PROGRESSBAR:
                    showProgress();
                    break;
                case DISMISS_PROGRESSBAR:
                    dismissProgress();
                    break;
                case SHOW_DOWNLOAD_PERCENT:
                    // Percent text that arrives after bDownloading is cleared is dropped.
                    if (bDownloading) {
                        txtProgress.setText((String) msg.obj);
                    }
                    break;

                // Shows the text under the "info" key of the message data; both buttons only close
                // the dialog.
                case SHOW_MSG:
                    Bundle mBundle = msg.getData();
                    if (mBundle != null) {
                        AlertDialog.Builder alertBuilder =
                                new AlertDialog.Builder(ImgActivity.this)
                                        .setTitle("Message:")
                                        .setIcon(R.drawable.toast_warnning);
                        alertBuilder = alertBuilder.setMessage(mBundle.getString(INFO));
                        alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                                .show();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

        private void notifyDataSetChanged() {

            Message msg = new Message();
            msg.what = NOTIFY_DATA;
            sendMessage(msg);
        }

        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }
    }

    /**
     * True when the display is at least 480 by 800 in either orientation. An 800 by 480 display
     * fails the portrait test but passes the landscape one, so it counts as large; 320 by 480
     * fails both and does not. The density is only logged.
     */
    public boolean isLargeScreen() {
        float fDesity = 0;
        WindowManager wm = getWindowManager();

        Display display = wm.getDefaultDisplay();


        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int iScreenWidth = dm.widthPixels; // -- screen width
        int iScreenHeight = dm.heightPixels; // -- screen height
        fDesity = dm.density;

        Log.i(TAG, "iScreenWidth=" + iScreenWidth
                + ", iScreenHeight=" + iScreenHeight
                + ", fDesity=" + dm.density);

        if ((iScreenWidth < LARGE_SCREEN_WIDTH || iScreenHeight < LARGE_SCREEN_HEIGHT)
                && ((iScreenWidth < LARGE_SCREEN_HEIGHT || iScreenHeight < LARGE_SCREEN_WIDTH))) {
            return false;  //normal screen
        }

        return true;
    }

    /**
     * The same test at 320 by 480: a 240 by 320 display fails both orientations and returns false,
     * while 320 by 480 passes.
     */
    public boolean isNormalScreen() {


        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int iScreenWidth = dm.widthPixels; // -- screen width
        int iScreenHeight = dm.heightPixels; // -- screen height


        if ((iScreenWidth < NORMAL_SCREEN_WIDTH
                || iScreenHeight < NORMAL_SCREEN_HEIGHT)
                && (iScreenWidth < NORMAL_SCREEN_HEIGHT
                || iScreenHeight < NORMAL_SCREEN_WIDTH)) {
            return false;
        }

        return true;
    }

    /**
     * Creates any missing parent folders first, then writes the bitmap as PNG and flushes and
     * closes the stream.
     */
    void saveBitmap(Bitmap bm, String strFile) {
        File f = new File(strFile);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
        } catch (Exception e) {
            return;
        }
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For images under 800 pixels high, builds a white canvas twice the display width and as high
     * as the display. The image is drawn in three pieces: the whole image in the centre, its
     * right-hand strip in the left margin and its left-hand strip in the right margin. Taller
     * images are returned unchanged.
     */
    public Bitmap combinHImage(Bitmap bmBackground) {

        int dw, dh, phoneW, phoneH;
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        phoneW = display.getWidth();
        phoneH = display.getHeight();
        dw = bmBackground.getWidth();
        dh = bmBackground.getHeight();

        if (dh < 800) {
            int total = phoneW * 2;
            Bitmap bm = Bitmap.createBitmap(total, phoneH, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);  //bgcolor
            canvas.drawColor(Color.WHITE);
            // On large screens the image is first stretched to the display size. On a 480-wide
            // display the canvas is 960 wide and fLeft is 240, so each margin takes a 240-wide
            // half of the stretched image.
            if (isLargeScreen()) {
                dw = phoneW;
                dh = phoneH;
                float fLeft = ((float) total - dw) / 2;
                Bitmap bmpScale = ScaleBitmap(bmBackground, phoneW, phoneH);
                Log.i(TAG, "bmScale1");
                Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0, phoneW, phoneH);
                RectF rtDst = new RectF(0, ((float) phoneH - dh) / 2, Math.round(fLeft), ((float) phoneH - dh) / 2 + dh);
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
                Log.i(TAG, "bmScale2");
                rtSrc.left = 0;
                rtDst.left = fLeft;
                rtDst.right = fLeft + dw;
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

                rtSrc.right = Math.round(fLeft);
                rtDst.left = total - fLeft;
                rtDst.right = total;
                canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

            } else {
                // Other screens draw from the original bitmap into a box of the display size, or
                // 240 by 320 below normal size, centred vertically; the margin strips are fLeft
                // source pixels wide.
                dw = phoneW;
                dh = phoneH;
             
          	   if(!isNormalScreen()){
          		   dw = 240 ;
          		   dh = 320 ;
          	   }
          	   		
                Log.i(TAG,"fXWidth = " + (float) dw ) ;
                Log.i(TAG,"fYHeight = " + (float) dh ) ;
                float fLeft = ((float) total - dw) / 2;

                Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
                RectF rtDst = new RectF(0, ((float) phoneH - dh) / 2, Math.round(fLeft), ((float) phoneH - dh) / 2 + dh);
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

                rtSrc.left = 0;
                rtDst.left = fLeft;
                rtDst.right = fLeft + dw;
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

                rtSrc.right = Math.round(fLeft);
                rtDst.left = total - fLeft;
                rtDst.right = total;
                canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);


            }

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            return bm;
        }
        return bmBackground;
    }

    /**
     * Stretches the whole source to exactly iWidth by iHeight in RGB_565, without keeping its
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
     * Finds the horizontal scroll that centres the image once it is scaled to cover a box of
     * iStardWidth by iStardHeight. For a 960-wide box 800 high, a 1280 by 800 image has a wider
     * shape, so it scales to 1280 by 800 and the offset is (1280 - 960) / 2 = 160. When the scaled
     * width does not exceed the box, or a null bitmap throws and is caught, it returns a quarter
     * of the width, 240 here.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
        int iScaledWidth = 0;
        int iScaledHeight = 0;
        int iOffsetX = 0;
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iHalfWidth = iStardWidth / 2;
            float fRatioImg, fRatioScreen;
            fRatioImg = (float) iImgHeight / (float) iImgWidth;
            fRatioScreen = (float) iStardHeight / (float) iStardWidth;

            if (fRatioImg < fRatioScreen) {
                iScaledHeight = iStardHeight;
                iScaledWidth = iImgWidth * iStardHeight / iImgHeight;
            } else {
                iScaledWidth = iStardWidth;
                iScaledHeight = iImgHeight * iStardWidth / iImgWidth;
            }

            if (iScaledWidth > iStardWidth) {
                iOffsetX = (iScaledWidth - iStardWidth) / 2;
                Log.i(TAG, "getOffsetX=" + iOffsetX);
                return iOffsetX;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        iOffsetX = iStardWidth / 4;
        return iOffsetX;
    }

    /**
     * On screens that are not large, scales the image to the display height, or to 320 below
     * normal size, keeping its aspect ratio. It then draws it on a white canvas as wide as the
     * scaled image and as high as the display. On a 320 by 480 display, a 1280 by 800 image
     * becomes 768 by 480. Large screens get the input back unchanged.
     */
    public Bitmap combinHImageS2B(Bitmap bmBackground) {
        int dw, dh, phoneW, phoneH, iOffsetX, iOffsetY, iImgW, iImgH;
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        phoneW = display.getWidth();
        phoneH = display.getHeight();
        iOffsetX = 0;
        iOffsetY = 0;
        iImgW = bmBackground.getWidth();
        iImgH = bmBackground.getHeight();

        if (!isLargeScreen()) {
            dw = phoneW;
            dh = phoneH;
          	   if(!isNormalScreen()){
          		   dw = 240 ;
          		   dh = 320 ;
          	   }
            
            int total = (int)dw * 2;

            float fRatio = (float) iImgH / (float) iImgW;
            float fScaleRatio = (float) dh / total;
            int iScaleH = dh;
            // scale to the screen height, keeping the image's aspect ratio
            int iScaleW = (int)dh * iImgW / iImgH;
            total = iScaleW;
            Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
            Bitmap bm = Bitmap.createBitmap(total, phoneH, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);  //bgcolor
            canvas.drawColor(Color.WHITE);

            // Since total equals iScaleW, the horizontal offset stays 0; a vertical offset applies
            // only when the scaled height exceeds the display height.
            if ((iScaleW - total) > 0) {
                iOffsetX = (iScaleW - total) / 2;
            }

            if ((iScaleH - phoneH) > 0) {
                iOffsetY = (phoneH - iScaleH) / 2;
            }

            canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            return bm;
        }
        return bmBackground;
    }
}
