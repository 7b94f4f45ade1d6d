/*
 * Shows one image at a time from an album list, lets the user step forward and back through it,
 * and offers to set the shown image as the wallpaper or save it. initData reads the launching
 * intent, builds the album list through Protocals and calls next() to show the first image. next
 * and prev move iImgPos and call viewImg, which either decodes a file already on disk or starts
 * QueryImgTask to download it. The download is polled on a plain thread that posts messages to
 * MyHandler, which updates the percent text and decodes the finished file on the UI thread.
 * mBitmap holds the last decoded image and is shared by the display, wallpaper and save paths.
 */
package com.quarilio.Tattoo.wallpaper;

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
import android.view.MenuInflater;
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
import com.quarilio.Tattoo.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImgActivity extends BaseImgActivity {

	private static final String TAG = "ImgActivity";
	private boolean bclickable = true;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	/**
	 * Zero-based index into mDataAlbum. initData stores one less than the intent value, and its
	 * closing next() raises it again before the first viewImg: image_pos 3 gives 2 here, then 3 is
	 * shown.
	 */
	private int iImgPos;// 当前图片在选中相簿中的位置

	/**
	 * Set once in initData from mDataAlbum.size(); next() treats index iAlbumnum - 1 as the last
	 * image and opens goMoreImg instead of advancing.
	 */
	private int iAlbumnum;// 图片在相簿中的数量

	private static String mPath;// 设定ＳＤ保存路径
	private String strFilePath;// 图片保存路径
	private String strFilename;// 文件名

	/**
	 * Set true before each download in viewImg; the polling loop stops when it is false, and
	 * SHOW_DOWNLOAD_PERCENT updates are dropped while it is false.
	 */
	private boolean bDownloading = true;

	private static final int BUFFERSIZE = 1024;

	/**
	 * Last full-size decode, kept separate from the widened copy put in imgView; recycled before
	 * every new decode, and may be null when decoding fails.
	 */
	private Bitmap mBitmap = null;// 获取到的图片

	private boolean bDownloadSuccess = true;

	private List<Album> mDataAlbum = new ArrayList<Album>();

	/**
	 * The base_url extra, used as the prefix of every remote image URL and searched for the
	 * download folder path to detect local preview.
	 */
	private String strImgUrl;// 图偏移对应服务器上的位置

	private String strAlbumName;

	private ImageView imgView;

	/**
	 * After initData this holds exactly two entries, the root and then strImgUrl, which is the
	 * minimum getRelativePath needs.
	 */
	private List<String> mDataURLList = new ArrayList<String>();// 请求URL链接列表集合

	/**
	 * Appended to strLocalRoot in getObjectList so the local file sits under the same sub-path as
	 * the remote one.
	 */
	private String strRelativePath = "";

	private String strLocalRoot = "";
	/** 是否是从本地图片预览中调用的标记 */
	private Boolean bLocal = false;

	private String strBookMark = "";

	private static final int REQUEST_SAVE = 1;

	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen, tested in both orientations; twice
	 * LARGE_SCREEN_WIDTH is also the reference width in redjustImgPos.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;

	private TextView txtProgress;
	private ProgressBar progressBar;

	private HorizontalScrollView mhsv;
	/**
	 * Cycled with iAnimPos modulo the list size, so each shown image gets the next of the five
	 * animations.
	 */
	private ArrayList<Animation> animations;

	/**
	 * Static, so hiding the banner by clicking it also hides it in later instances of this
	 * activity within the same process.
	 */
	private static boolean mbAdView = true;
	private AdView mAdView;

	View.OnClickListener mOnClickListener;

	private ProgressDialog progressDialog = null;
	
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	
	private int iAnimPos = 0;
	
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main
	 * looper; the background threads post here whenever they need a view changed.
	 */
	private MyHandler myHandler = new MyHandler();

	private int iFileSize;
	
	private int iDownloadSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		// initView must run first: initData ends with next(), which touches the buttons, progress
		// views and scroll view that initView looks up.
		initView();
		initData();
	}

	/**
	 * 获取链接相对路径
	 * 
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList) {
		// Cuts the first entry's length off the front of the last entry without checking that it
		// is really a prefix. For example, "root/" and "root/cats/" give "cats/". Fewer than two
		// entries give an empty string, and a last entry shorter than the first makes substring
		// throw.
		String strRelativeURL = "";

		if (mURLList.size() <= 1) {
			// 保证链接最少两条，缺一不可
			return strRelativeURL;
		}

		// 获取第一条链接（根目录）
		String strFirstURL = mURLList.get(0);
		// 获取最后一条链接（当前图片请求链接）
		String strLastURL = mURLList.get(mURLList.size() - 1);
		strRelativeURL = strLastURL.substring(strFirstURL.length());

		return strRelativeURL;
	}

	/**
	 * Takes the array built by getObjectList: index 0 is the remote URL, 1 the local file path and
	 * 2 the thread count as a string. doInBackground returns right away, because the actual wait
	 * happens on a separate polling thread.
	 */
	class QueryImgTask extends AsyncTask {

		@Override
		protected void onCancelled() {

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean bResult = true;
			File file = new File((String) arrParams[1]);
			// A file already present is reported through NOTIFY_DATA with its path. The dismiss
			// message is queued after it, so the decode runs first.
			if (file.exists()) {
				bResult = true;
				// 如果文件存在，刷新UI
				Message m=new Message();
				m.obj=(String) arrParams[1];
				m.what=MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				// 显示进度条
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				// The thread count arrives as a string; getObjectList passes "1" for remote
				// images.
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage;
				strAlbumImage=(String) arrParams[1];
				// 使用多线程下载图片 startThread为启动下载线程数目
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();

				// Polls every 200 ms and posts the percent text until the download reports 100 or
				// bDownloading turns false. It then posts NOTIFY_DATA with the local path when
				// complete, otherwise only hides the progress bar.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						long start = new Date().getTime();
						long lastData = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								long end = new Date().getTime();

								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastData) {
									lastData = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message interruptMsg = new Message();
								// A message with what -1 falls to MyHandler's default case and is
								// ignored, and the loop goes on polling.
								interruptMsg.what = -1;
								myHandler.sendMessage(interruptMsg);
							}
						}
						Message m = new Message();
						// Counts as finished only at exactly 100 percent and only while
						// downloading is still wanted.
						if (multiDownload.getPercntInt() == 100&&bDownloading) {
							m.obj=strAlbumImage;
							m.what=MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}
			return bResult;
		}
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
		Intent intent = this.getIntent();
		strAlbumName = intent.getStringExtra("album_name");
		Log.i(TAG, "initData: album_name=" + strAlbumName);
		// The extra is one-based. A missing extra defaults to 0, giving -1 here, so the first
		// next() shows index 0.
		iImgPos = intent.getIntExtra("image_pos", 0) - 1;// 传的是从1开始
		Log.i(TAG, "initData: image_pos=" + (iImgPos + 1));
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// 判断是否是本地图片预览
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			// 本地预览相对路径根目录
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			// 网络预览相对路径根目录
			strLocalRoot = DefUtils.strWallLocal;
			// For remote albums the home root URL is stripped, and files are stored under
			// strWallLocal with the same relative sub-path.
			mDataURLList.add(Protocals.strHomeRootURL);
		}

		mDataURLList.add(strImgUrl);

		// 获取相对路径
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = strAlbumName;
		String strWebImgRootURL = Protocals.strHomeRootURL;
		// The returned list bounds all navigation: viewImg ignores any index outside it.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);// 获取组容器
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

		// 设置存放目录路径名称
		mPath = DefUtils.strWallLocal;
		
		// 第一次进来要显示默认的图片
		next();
	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if (imgView == null)
			Log.i(TAG, "imgView is null");

		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		txtProgress.setText("0%");

		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});

		// adview
		// Create the adView
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		// Initiate a generic request to load it with an ad
		mAdView.loadAd(new AdRequest());

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		if (!mbAdView)
			mAdView.setVisibility(View.GONE);
		mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		// 滚动效果
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// The first animation plays at creation with index 0, so the first image shown in viewImg
		// uses index 1.
		mhsv.startAnimation(animations.get((iAnimPos++)
				% animations.size()));
		
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides Prev at index 0 so the button cannot move iImgPos below zero. Next stays visible
	 * because next() handles the end of the list with a dialog.
	 */
	private void reajustbtn() {

		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else
			btnPrev.setVisibility(View.VISIBLE);

		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}

	private void next() {
		// At the last index a dialog is shown instead of moving, so iImgPos never passes iAlbumnum
		// - 1 through this path.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * 根据位置显示图片
	 * 
	 */
	public void viewImg(int iPos) {

		if (this.iImgPos < mDataAlbum.size() && this.iImgPos >= 0) {
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			Boolean bConn = NetworkUtil
					.isNetworkAvailable(getApplicationContext());
			Album album = mDataAlbum.get(this.iImgPos);
			Object[] arrObjects = getObjectList(album);

			String strLocalFile = (String) arrObjects[1];
			// 如果已经下载过文件则直接加载
			if (FileUtil.fileExist(strLocalFile)) {
				// 释放之前的图片
				if (mBitmap == null || mBitmap.isRecycled()) {
				} else {
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					// The widened copy is shown, while mBitmap keeps the plain decode for saving
					// and the wallpaper. A failed decode clears the view.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else
					imgView.setImageBitmap(mBitmap);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}
			// These run at once even while a download is pending, when mBitmap is null;
			// NOTIFY_DATA repeats the scroll and animation once the new image is decoded.
			reajustbtn();
			redjustImgPos();
			mhsv.startAnimation(animations.get((iAnimPos++)
					% animations.size()));
		}
	}

	/**
	 * Screens below the normal thresholds scroll to iScreenWidth. Other screens scroll to
	 * getOffsetX for a 960-pixel-wide reference box of screen height, which is 240 when no bitmap
	 * is loaded yet.
	 */
	private void redjustImgPos() {
		if (!isLargeScreen() && !isNormalScreen()) {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			int iWidth = LARGE_SCREEN_WIDTH * 2;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
	}

	/**
	 * Relies on Prev being hidden at index 0. A negative index makes viewImg do nothing and leaves
	 * iImgPos at -1.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * 获取需要请求的相关资源数据
	 * 
	 * @param album
	 * @return
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];

		// Removes every "sm_" from the album name to get the file name used in both the URL and
		// the local path, so "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			// 本地预览只需要本地文件路径
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// 从服务器进入下载队列
			arrObjects[0] = strImgUrl + strBigName;
			// Local path is the root plus relative sub-path plus file name, the same in both
			// branches; doInBackground reads only indices 0 to 2.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);

		String strDir = "";
		// strDir stays empty unless the REQUEST_SAVE result is OK, in which case it comes from the
		// M_DIR extra. The file name is then appended, and the bitmap is written as JPEG at
		// quality 100; any exception is swallowed.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
			strFilePath = strDir;

		}
		
		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				strDir = strDir + strFilename;
				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(file);

				if (null != mBitmap) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent("");
					intent.setData(Uri.fromFile(file));

					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
			
		}

	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		// Item id 1002 is added in code next to the inflated menu and is matched by the same
		// literal in onOptionsItemSelected.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case 1002:
			saveWallpaperFun();
			break;
		case R.id.set_wallpaper:
			this.setWallpaperFun();
			break;
		default:
			break;
		}

		// Returns true for every item, handled or not.
		return true;
	}

	/**
	 * Appends strBookMark to bookmark.xml inside the download folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}

	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}

		// The indeterminate dialog blocks input while a worker thread widens mBitmap and hands it
		// to setWallpaper, then dismisses it whether or not an IOException occurred.
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread() {
			@Override
			public void run() {
				try {
					setWallpaper(combinHImageS2B(bmpCur));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}.start();
	}
	
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}

		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread() {
			@Override
			public void run() {
				// save
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				// Target folder is strWallPath, then "version", then the app version, each
				// followed by a separator.
				String curVerWallPath=DefUtils.strWallPath+"version"+File.separator+strVersion +File.separator;
				// Moves iImgPos into 0 to size - 1, writing back to the shared field: with five
				// images, -1 becomes 0 and 5 becomes 4.
				if (iImgPos<0)
					iImgPos++;
				
				if(iImgPos>=mDataAlbum.size())
					iImgPos--;
				
				Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) getObjectList(album)[1];
				
				// Keeps only the text after the last separator of the local path and places it in
				// the version folder.
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);
				
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Fits the bitmap inside the screen size from getResizeScale, reusing the input unchanged when
	 * no scaling is needed.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		// 获取手机屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			// 如果没有缩放，那么不回收
			resizeBmp = bitmap;
		} else {
			resizeBmp = Bitmap
					.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Keeps the size when the image fits the screen. Otherwise it fixes the axis with the larger
	 * overflow ratio and scales the other to keep the aspect. For example, 600x1600 on 480x800
	 * gives ratios 1.25 and 2.0, so the height is fixed at 800 and the width becomes 300. 960x1600
	 * has equal ratios and takes the width branch, giving 480x800.
	 */
	private int[] getResizeScale(int iImgWidth, int iImgHeight,
			int iPhoneWidth, int iPhoneHeight) {
		int[] iSize = { iImgWidth, iImgHeight };

		if (iImgWidth > iPhoneWidth || iImgHeight > iPhoneHeight) {
			// 图片超出手机屏幕时，按比率缩放
			double dRatioW = (double) iImgWidth / (double) iPhoneWidth;
			double dRatioH = (double) iImgHeight / (double) iPhoneHeight;

			if (dRatioH > dRatioW) {
				// 高的比率较大时，取屏幕高为固定值
				iSize[0] = (int) ((double) iImgWidth * ((double) iPhoneHeight / (double) iImgHeight));
				iSize[1] = iPhoneHeight;
			} else {
				// 否则取屏幕宽为固定值
				iSize[0] = iPhoneWidth;
				iSize[1] = (int) ((double) iImgHeight * ((double) iPhoneWidth / (double) iImgWidth));
			}
		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK with an empty intent to the launching activity and finishes. Cancel
	 * only closes the dialog, leaving the last image shown.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(ImgActivity.this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(
						getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * True when a side reaches 480 or the other reaches 800 in both pairings, so orientation does
	 * not matter. 480x800 and 800x480 pass, while 320x480 fails the first test.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same test with 320 and 480: 320x480 passes in either orientation, while 240x320 fails.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iScreenWidth = metrics.widthPixels;
        int iScreenHeight = metrics.heightPixels;
        
        if ((iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses its own message codes. Only SHOW_DOWNLOAD_PERCENT, NOTIFY_DATA, the two progress-bar
	 * codes and SHOW_MSG do anything; other codes fall to default.
	 */
	class MyHandler extends Handler{

		private static final int NOTIFY_DATA = 1;
		/** 显示进度条 */
		private static final int SHOW_PROGRESSBAR = 2;
		/** 隐藏进度条 */
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		// 对话框显示
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		// 显示信息框，通用
		private static final int SHOW_MSG = 8;
		
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
					txtProgress.setText((String) message.obj);
				break;
			// message.obj must be the local file path. The decode, recycle and view update all
			// happen here on the UI thread, mirroring the cached branch of viewImg.
			case NOTIFY_DATA: // 下载完成，刷新UI
				String strImgName = (String) message.obj;
				Log.i(TAG, "Download ended: "+strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				// 释放之前的图片
				if (mBitmap == null || mBitmap.isRecycled()) {
				} else {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else
					imgView.setImageBitmap(mBitmap);
				dismissProgress();
				
				redjustImgPos();
				mhsv.startAnimation(animations.get((iAnimPos++)
						% animations.size()));
				break;
			case MyHandler.DISMISS_PROGRESSBAR:
				 dismissProgress();
				 break;
			case MyHandler.SHOW_PROGRESSBAR:
				 showProgress();
				 break;
			case MyHandler.SHOW_MSG:
				// Shows the "info" string from the message bundle in a dialog; both buttons only
				// close it.
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(message);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
	}

	/**
	 * Creates missing parent folders before opening the stream, then writes the bitmap as PNG at
	 * quality 100.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		if (! file.getParentFile().exists()) {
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
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only images shorter than 800 pixels are changed; taller ones come back as given. The result
	 * is a white canvas twice the screen width. The image is drawn in the centre, with a strip
	 * taken from its right edge on the left and a strip from its left edge on the right, so it
	 * appears to wrap sideways.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		// 获取屏幕宽
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 先获取图片对象的宽
		int iImgWidth = bmBackground.getWidth();
		// 获取图片对象的高
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				/*
				 * 判断屏幕的大小
				 */
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// With a 480-pixel screen the canvas is 960 wide and fLeft is 240, so the centre
				// copy spans 240 to 720.
				float fLeft = (ivWidth - fXWidth) / 2;

				// Large screens first stretch the image to exactly the screen size, so the source
				// rectangles can use screen coordinates.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				// 左边
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				// The vertical offset centres a copy of height fYHeight; it is 0 when that equals
				// the screen height.
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				// 中间
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// 右边
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				// Screens below the normal thresholds use a fixed 240x320 centre box instead of
				// the screen size.
				if(!isNormalScreen()){
					fXWidth = 240f;
					fYHeight = 320f;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;

				// 左边
				Rect rtSrc = new Rect(
						bmBackground.getWidth() - Math.round(fLeft), 0,
						bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				// 中间
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				// 右边
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			// 恢复画布
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}
	
	/**
	 * Stretches the whole source into a new RGB_565 bitmap of exactly the given size, ignoring
	 * aspect ratio and dropping any alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth, int iHeight){
		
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
	
	/**
	 * Fits the image into the reference box while keeping its aspect. When it ends up wider than
	 * the box, it returns half the overflow so the scroll centres it; otherwise it returns a
	 * quarter of the box width. For example, a 1920x1080 image in a 960x800 box scales to 1422
	 * wide, giving (1422 - 960) / 2 = 231. A 480x800 image gives 240.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		int offset;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			int iScaleW, iScaleH;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				offset = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + offset);
			} else {
				offset = iStardWidth / 4;
			}
		} catch (Exception e) {
			e.printStackTrace();
			offset = iStardWidth / 4;
		}

		return offset;
	}
	
	/**
	 * Large screens get the input back unchanged. Otherwise the image is scaled to the reference
	 * height, which is the screen height or 320 on small screens, keeping its aspect. It is then
	 * drawn top-left on a white canvas of the scaled width and the screen height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		// 获取屏幕宽
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		// 获取图片对象的宽
		int iImgWidth = bmBackground.getWidth();
		// 获取图片对象的高
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			/*
			 * 判断屏幕的大小
			 */
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			
			if(!isNormalScreen()){
				fXWidth = 240f;
				fYHeight = 320f;
			}
			
			int ivWidth = ((int) fXWidth * 2);

			float fImgRatio = (float) iImgHeight / (float) iImgWidth;
			float fScreenRatio = fYHeight / (float) ivWidth;

			int iScaleW, iScaleH;

			// 按屏幕高缩放，画布宽取缩放后的图片宽
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			iScaleH = (int) fYHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iOffsetX, iOffsetY;

			// ivWidth was just set to iScaleW, so this difference is 0 and the image is drawn from
			// x = 0.
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			} else {
				iOffsetX = 0;
			}
			// A vertical offset is taken only when the scaled height exceeds the screen height;
			// otherwise white fills any space below the image.
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			} else {
				iOffsetY = 0;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);

			canvas.restore();

			bmBackground = bm;
		}
		return bmBackground;
	}
}
