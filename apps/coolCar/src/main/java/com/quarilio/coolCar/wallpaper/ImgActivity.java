/*
 * Shows one wallpaper at a time from an album list, read either from a download folder on the
 * device or fetched from a remote root, and lets the user step through the list, set the current
 * image as the wallpaper or save it. initData reads the intent extras, loads the album list
 * through Protocals and calls next, which leads to viewImg. viewImg either decodes a cached file
 * at once or starts QueryImgTask, whose polling thread posts progress and the finished file path
 * to MyHandler for display. Every image shown passes through combinHImageS2B, and redjustImgPos
 * then scrolls the HorizontalScrollView by an amount chosen from the screen class. iImgPos,
 * mDataAlbum and mBitmap are shared by the navigation, display, save and wallpaper paths.
 */
package com.quarilio.coolCar.wallpaper;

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
import com.quarilio.coolCar.R;
import com.quarilio.coolCar.SplashActivity;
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
 * 显示壁纸activity
 */
public class ImgActivity extends BaseImgActivity {
	private final static String TAG = "ImgActivity";
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static boolean mbAdView = true;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	// 是否下载中
	private boolean bDownloading = true;
	// 图片ImageView
	private ImageView imgView;
	// 前一个按钮
	private ImageButton btnPrev;
	// 后一个按钮
	private ImageButton btnNext;
	// 广告条
	private AdView adView;
	/**
	 * Holds the last decoded full-size image. It is recycled before every new decode, so only one
	 * such bitmap is kept. The save, set-wallpaper and scroll-offset code all read it, and it is
	 * null until the first image has loaded.
	 */
	private Bitmap mBitmap = null;
	private String strFilePath;
	private String strFilename;
	//是否下载成功
	private boolean bDownloadSuccess = true;
	private static final int BUFFERSIZE = 1024;
	// 数据列表
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	// 更新地址列表，分析壁纸的完整地址用
	private List<String> mDataURLList = new ArrayList<String>();
	// 相对路径
	private String strRelativePath = "";
	/**
	 * True when base_url contains DefUtils.strWallDownload. In that case getObjectList builds no
	 * remote URL and images are only read from disk.
	 */
	private Boolean bLocal = false;
	/**
	 * Folder under which full-size files are looked up: the download folder in local mode and
	 * DefUtils.strWallLocal otherwise. getObjectList appends strRelativePath and the file name to
	 * it.
	 */
	private String strLocalRoot = "";
	/**
	 * Pixel thresholds. isLargeScreen and isNormalScreen compare the display against each pair in
	 * both orientations.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	// 图片地址(不包含文件名)
	private String strImgUrl;
	// 壁纸名
	private String strAlbumName;
	private String strBookMark = "";
	private String strPath;
	/**
	 * Set to DefUtils.strWallLocal in initData.
	 */
	private static String mPath;
	private int iDownloadSize;
	private int iFileSize;
	private ProgressDialog progressDialog = null;
	/**
	 * Five animations loaded in initView. iAnimPos++ modulo the list size picks the next one, so
	 * successive images play indexes 0, 1, 2, 3, 4, 0 and so on.
	 */
	private ArrayList<Animation> animations;
	private HorizontalScrollView mhsv;
	private int iAnimPos = 0;
	// 图片索引
	private int iImgPos;
	// 图片总数
	private int iAlbumnum;
	View.OnClickListener mOnClickListener;
	/**
	 * 处理handler
	 */
	class MyHandler extends Handler {
		// 显示消息message
		private static final int SHOW_MSG = 8;

		/**
		 * myHandler is created during field initialization, so this runs on the looper of the
		 * thread that constructed the activity. The download threads route every view change
		 * through it.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when a download or cache check finishes, with the file path in msg.obj. The old
			// bitmap is recycled before the new file is decoded.
			case NOTIFY_DATA:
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

				// decodeFile yields null for a missing or unreadable file. In that case the view
				// is cleared rather than passed through combinHImageS2B.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);

				}
				dismissProgress();
				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++
						% animations.size()));
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent text is only written while bDownloading is true.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			// Shows an alert with the text stored under INFO in the message bundle. Both buttons
			// only close the dialog.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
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
			}
			super.handleMessage(msg);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * Message codes that handleMessage understands. Codes without a case, such as
		 * SET_PAGEINFO, SHOW_DIALOG, DISMISS_DIALOG or -1, reach only super.handleMessage.
		 */
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
	}

	/**
	 * Built as a field initializer, so it binds to the looper of the thread that creates the
	 * activity.
	 */
	private MyHandler myHandler = new MyHandler();

	/**
	 * 获取相对路径
	 * 
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList) {
		// With fewer than two entries there is nothing to strip, so the result is empty.
		if (mURLList.size() <= 1)
			return "";
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		// Returns the last entry with the first entry's length cut off the front. For example, a
		// first entry "abcde" and a last entry "abcdefg/" give "fg/". The last entry must be at
		// least as long as the first, or substring throws.
		return strLast.substring(strFirst.length());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.wp_image);
		// initView must run before initData, because initData ends in next(), which needs imgView,
		// the buttons, mhsv and the animation list.
		initView();
		initData();
	}

	/**
	 * 消失进度条
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	/**
	 * 显示进度条
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		this.strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested position because next() increments before it shows
		// anything. An image_pos of 3 is stored as 2, and index 3 is displayed.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);
		this.strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + this.strImgUrl);
		this.strBookMark = intent.getStringExtra("bookmark");

		// base_url must be present, since indexOf is called on it. Containing the download folder
		// path marks the album as already local.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		// The list always holds exactly two entries, the root and then strImgUrl, so
		// strRelativePath is the part of strImgUrl that follows the root.
		mDataURLList.add(strImgUrl);
		this.strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
		this.strFilename = stralbumname;
		// 获取相册
		String strWebImgRootURL = Protocals.strHomeRootURL;

		// The result's size becomes iAlbumnum, the upper bound that next() checks before it moves
		// forward.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		// 设置保存相册路径
		mPath = DefUtils.strWallLocal;
		// Shows the first image, or the end-of-list dialog if the requested position is already
		// the last one or beyond it.
		next();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		// A missing view is only logged. Later calls on imgView would still fail.
		if (imgView == null) {
			Log.i(TAG, "imgView is null");
		}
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
		int iIndex = 2;
		// 显示广告
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Plays animation 0 at startup and leaves iAnimPos at 1 for the first image.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * 重画按钮
	 */
	private void reajustbtn() {
		// Only the previous button is toggled. The next button stays visible, and at the end of
		// the list next() shows a dialog instead of moving.
		if (this.iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * 下一页
	 */
	private void next() {
		// At the last index (iAlbumnum - 1) the user is offered to leave. With an empty album
		// list, iAlbumnum - 1 is -1 and the dialog appears at once.
		if (this.iImgPos >= (this.iAlbumnum - 1)) {
			goMoreImg();
		} else {
			this.iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Displays the entry at the field iImgPos. The iPos argument is not read, so callers must
	 * update iImgPos first, as next and prev do.
	 */
	public void viewImg(int iPos) {
		// Out-of-range positions return before the progress bar is shown, so nothing on screen
		// changes.
		if (iImgPos >= mDataAlbum.size())
			return;
		if (iImgPos < 0)
			return;
		// 显示进度条
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		// 检查网络
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		// 获取图片信息
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];

		// A file already at the local path is decoded and shown at once, with no network access.
		if (FileUtil.fileExist(strLocalFile)) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if (mBitmap != null) {
				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				imgView.setImageBitmap(bitmapTmp);
			} else {
				imgView.setImageBitmap(mBitmap);
			}

			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {
			// With a connection, the download runs in QueryImgTask and the handler finishes the
			// display later. Without one, the progress bar is hidden and a toast explains why.
			if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}

		}
		// These run on every path, even while a download is still pending. mBitmap is then null
		// until NOTIFY_DATA decodes the file and repeats the scroll.
		reajustbtn();
		redjustImgPos();
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * 根据不同的屏幕尺寸调整图片显示位置
	 */
	private void redjustImgPos() {
		// Screens below the normal threshold scroll by the inherited iScreenWidth. Normal and
		// large screens scroll by an offset computed against a 960-pixel-wide frame.
		if (!isLargeScreen() && !isNormalScreen()) {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		}
	}

	/**
	 * 前一页
	 */
	private void prev() {
		// No lower bound is checked here. The previous button is hidden at index 0 by reajustbtn.
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * 获取对象列表
	 * 
	 * @param album
	 * @return
	 */
	private Object[] getObjectList(Protocals.Album album) {
		// Slots: [0] the remote URL, empty in local mode; [1] the local full-size path; [2] the
		// download thread count as text, empty in local mode; [3] the album entry's name, empty in
		// local mode. QueryImgTask reads them in this order.
		Object[] arrObjects = new Object[4];
		// The full-size name is the listed name with "sm_" removed, so "sm_car1.jpg" becomes
		// "car1.jpg".
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			// 下载列表时候的路径[本地]
			// 显示壁纸时候路径[本地]
			arrObjects[0] = "";
			arrObjects[1] = this.strLocalRoot + this.strRelativePath
					+ strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";

		} else {
			// 下载列表时候路径[网络]
			arrObjects[0] = this.strImgUrl + strBigName;
			// 显示壁纸时候路径[本地]
			arrObjects[1] = this.strLocalRoot + this.strRelativePath
					+ strBigName;
			// doInBackground parses this slot with Integer.parseInt to get the number of download
			// threads for MultiDownloadNew.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}

	/**
	 * 处理保存目录选择的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		// Only a successful REQUEST_SAVE result supplies a directory from the "M_DIR" extra.
		// Otherwise strDir stays empty.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				// The directory and file name are joined by plain concatenation, so M_DIR must end
				// with a separator.
				strDir += strFilename;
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
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Back 处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// finish() is called, and the key is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// 保存壁纸菜单项
		menu.add(0, 1002, 0, R.string.menu_set_save)
				.setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// 1002 is the id given to the save item added in onCreateOptionsMenu. set_wallpaper comes
		// from the inflated menu resource.
		case 1002:
			saveWallpaperFun();
			break;
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		}
		// Reports every item as handled, including ids not matched above.
		return true;
	}

	/**
	 * 将当前书签存入文件
	 */
	public void setBookMark() {
		// Appends strBookMark, taken from the "bookmark" extra, to bookmark.xml in the download
		// folder.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(this.strBookMark);

	}

	/**
	 * 设置壁纸
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.title_setWallpaper), getResources().getString(
				R.string.msg_setWallpaper_body), true);
		// Scaling and setting the wallpaper run off the UI thread while the indeterminate dialog
		// is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Uses the same screen-fitted version that is shown on screen, not the raw
					// mBitmap.
					setWallpaper(combinHImageS2B(bmpCur));

				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}

		}).start();

	}

	/**
	 * 保存壁纸
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.title_saveWallpaper), getResources().getString(
				R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Saved images go under strWallPath/version/<app version>/, so each app version
				// keeps its own folder.
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;
				// Moves iImgPos up by one if it is below zero, then down by one if it is
				// past the end, before reading the album entry.
				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) getObjectList(album)[1];
				// Keeps only the file name after the last separator of the local path. For
				// example, ".../cars/car1.jpg" becomes curVerWallPath + "car1.jpg".
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				// Writes the untransformed mBitmap, not the screen-fitted copy.
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}

		}).start();

	}

	/**
	 * 适应屏幕大小 获取图片
	 * 
	 * @param bitmap
	 * @return
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();
		// 获取高度、宽度
		DisplayMetrics dm = new DisplayMetrics();
		// 获取当前屏幕
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;
		// Computes the target size for fitting the image inside the display's pixel size.
		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
		// 若图片宽度或高度大于屏幕宽度或高度，则进行等比缩放处理
		Bitmap resizeBmp;
		// When no scaling is needed, the original bitmap is reused and nothing new is allocated.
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
	 * 获取缩放大小
	 * 
	 * @param iWImg
	 * @param iHImg
	 * @param iWPhone
	 * @param iHPhone
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		// 大于屏幕大小时
		if (iWImg > iWPhone || iHImg > iHPhone) {

			if (iWImg > iWPhone || iHImg > iHPhone) {
				// The larger of the two ratios decides which side is pinned to the phone size. For
				// example, a 960x800 image on a 480x800 screen gives ratioW 2.0 and ratioH 1.0, so
				// the width is pinned and the size becomes 480x400, keeping the aspect ratio.
				double dRatioW = (double) iWImg / (double) iWPhone;
				double dRatioH = (double) iHImg / (double) iHPhone;
				if (dRatioH > dRatioW) {
					iSize[0] = (int) (iWImg * ((double) iHPhone / iHImg));
					iSize[1] = iHPhone;
				} else {
					iSize[0] = iWPhone;
					iSize[1] = (int) (iHImg * ((double) iWPhone / iWImg));
				}
			}
		}
		return iSize;
	}

	/*
	 * 设置壁纸
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Passes straight through to the platform's setWallpaper for streams.
		super.setWallpaper(data);

	}

	/**
	 * 到最后一张了 显示提示
	 */
	public void goMoreImg() {
		// Shown when next() is at the last image. OK ends the activity, and Cancel leaves the
		// current image in place.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Returns RESULT_OK with an empty intent to the caller, then
								// closes.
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
	 * 判断是否大屏幕手机
	 * 
	 * @return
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

		// A screen is not large only when it fits under 480x800 in some orientation. For example,
		// 320x480 gives false, while 480x800 fails both tests and gives true.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH && iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT && iScreenHeight < LARGE_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断是否普通屏幕手机
	 * 
	 * @return
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// A screen under 320x480 in some orientation gives false, such as 240x320. Large screens
		// also give true here.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH && iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT && iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 将图片保存为PNG文件
	 * 
	 * @param bm
	 * @param strFile
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		// Creates the parent folders when they are missing.
		File file = new File(strFile);
		// 若文件夹不存在 则创建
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
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自动裁剪图片处理
	 * 
	 * @param bmBackground
	 * @return 返回Bitmap
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		// Builds a canvas twice the screen width and lays three strips of the image across it,
		// right half, whole image, then left half, so the picture wraps around a centred copy.
		WindowManager wm = this.getWindowManager();
		// 获取手机屏幕大小
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		// 获取图片原始大小
		int iImgWidth = bmBackground.getWidth();
		// Images 800 pixels or taller are returned unchanged.
		int iImgHeight = bmBackground.getHeight();
		// 小于800才处理
		if (iImgHeight < 800) {
			// 设置为白色底
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			// 裁剪 组合新图片
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;
				// 先缩放 后裁剪
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				// Example with a screen width of 480: ivWidth is 960 and fLeft is 240. The scaled
				// image's columns 240 to 480 go to x 0 to 240, the whole image goes to 240 to 720,
				// and columns 0 to 240 go to 720 to 960.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

			} else {
				// 裁剪 组合新图片
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				if (!isNormalScreen()) {
					// On screens below the normal threshold, the middle copy is drawn at 240x320,
					// centred vertically.
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				// In this branch the strips come from the unscaled original, so its full height is
				// stretched into the destination height.
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2, Math
						.round(fLeft), (iScreenHeight - fYHeight) / 2
						+ fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			// The caller gets the new composite bitmap in place of the input.
			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * 压缩图片
	 * 
	 * @param bmSrc
	 *            位图
	 * @param iWidth
	 *            压缩的宽度
	 * @param iHeight
	 *            压缩的高度
	 * @return
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		// Stretches to exactly iWidth x iHeight without keeping the aspect ratio. RGB_565 stores
		// no alpha, so transparent areas do not survive.
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		// 按照图片的原始大小取
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		// 指定缩放后的图片的大小
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bmScale;
	}

	/**
	 * 获取mBitmap滚动后的偏移量
	 * 
	 * @param bInimg
	 *            待裁剪图像
	 * @param iStardWidth
	 *            要被裁剪的目标宽度
	 * @param iStardHeight
	 *            要被裁剪的目标高度
	 * @return
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {

		int offsetX;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int halfStardWidth = iStardWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;
			int iScaleW = iStardWidth;
			int iScaleH = iStardHeight;
			// The frame is filled by height when the image is wider than the frame, and the
			// overflow is split evenly. For example, a 1200x800 image against 960x800 scales to
			// 1200 wide, so the offset is (1200 - 960) / 2 = 120.
			if (fRatioI < fRatioS) {
				// 按照高度缩放
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				// 按照宽度缩放
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				offsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + offsetX);
				return offsetX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Used when the scaled width does not exceed the frame, or when the bitmap is null and the
		// access throws. With 960 the result is 240.
		offsetX = iStardWidth / 4;
		return offsetX;
	}

	/**
	 * Scale2Bottom 自动裁剪图片处理
	 * 
	 * @param bmBackground
	 *            待处理的图片
	 * @return 返回Bitmap
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = this.getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		// 获取图片原始大小
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// On large screens the image is returned unchanged. Smaller screens get a height-fitted
		// copy.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioImg = (float) iImgHeight / (float) iImgWidth;
			float fRatioScreen = fYHeight / ivWidth;
			int iScaleW = ivWidth;
			int iScaleH = ivWidth;

			// 按照高度缩放
			iScaleH = (int) fYHeight;
			// The width follows the height ratio, using integer arithmetic. For example, a 960x800
			// image on a 320x480 screen becomes 480 high and 480 * 960 / 800 = 576 wide.
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			// The output canvas is exactly as wide as the scaled image, so iOffsetX below stays 0.
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			// 裁剪 组合新图片
			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			// The canvas has the real screen height. The white fill shows where the scaled image
			// is shorter, such as the 320-pixel height used on small screens.
			Canvas canvas = new Canvas(bm);
			// 设置为白色底
			canvas.drawColor(Color.WHITE);

			int iOffsetX = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			int iOffsetY = 0;
			// A vertical offset is only computed when the scaled height exceeds the screen height.
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;

		}
		return bmBackground;
	}

	/**
	 * Runs the cache check and download start in the background. Completion is reported through
	 * myHandler messages from its own polling thread.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onCancelled() {
			super.onCancelled();
		}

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
			// If the file appeared since viewImg checked, it is shown directly without
			// downloading.
			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}
			Log.i(TAG, "In downloading...");
			final String bookFolderTMP = DefUtils.strWallTemp;
			// Slot 2 from getObjectList, "1" for remote albums, is used as the thread count.
			int startThread = Integer.parseInt((String) arrParams[2]);
			Log.i(TAG, (String) arrParams[0]);
			Log.i(TAG, (String) arrParams[1]);
			Log.i(TAG, bookFolderTMP);
			final String strAlbumImage = (String) arrParams[1];
			// Downloads the URL in slot 0 to the local path in slot 1, using DefUtils.strWallTemp
			// as the working folder. The polling thread below reads its progress while it runs.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0],
					(String) arrParams[1], bookFolderTMP);
			multiDownload.start();

			// 轮询下载进度并通知界面
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					@SuppressWarnings("unused")
					long firsttime = new Date().getTime();
					long lastdata = 0;
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					// Loops while the download is under 100 percent and bDownloading stays true,
					// posting the percent as text such as "42%".
					while (multiDownload.getPercntInt() < 100 && bDownloading) {
						try {
							// Polls every 200 ms, so the label changes at most five times a
							// second.
							Thread.sleep(200);
							@SuppressWarnings("unused")
							long curtime = new Date().getTime();
							long currData = multiDownload
									.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "%";
							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							myHandler.sendMessage(m);
						} catch (InterruptedException ie) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}

					}
					Message m = new Message();
					// Posts the local path for display only when the download reached 100 percent
					// while still wanted. Otherwise the progress bar is just hidden.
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

			// Returns as soon as the poller starts, before the download ends. The image is shown
			// later by the poller's NOTIFY_DATA message.
			return true;
		}

	}
}
