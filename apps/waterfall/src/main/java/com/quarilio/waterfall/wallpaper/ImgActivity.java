/*
 * Shows one full-size wallpaper image of an album at a time inside a horizontally scrolling view,
 * and steps forward and back through the album's entries. Each step builds a remote URL and a
 * local path for the entry. A file already on disk is decoded at once; otherwise QueryImgTask
 * starts a MultiDownloadNew download, and a polling thread posts progress and completion messages
 * to MyHandler, which decodes and shows the file on the UI thread. The decoded image is kept in
 * mBitmap, which both display paths recycle and replace, and which the menu actions reuse to set
 * the system wallpaper or save a copy.
 */
package com.quarilio.waterfall.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;
import com.quarilio.waterfall.R;
import com.quarilio.waterfall.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Takes fullScreen and the iScreenWidth and iScreenHeight fields from BaseImgActivity;
 * redjustImgPos relies on those inherited sizes.
 */
public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";// log tag
	
	private static final int BUFFERSIZE = 1024;
	/**
	 * Request code checked in onActivityResult; a result with this code and RESULT_OK supplies the
	 * target directory in the M_DIR extra.
	 */
	private static final int REQUEST_SAVE = 1;
	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each pair is tested in both portrait
	 * and landscape order.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private ImageView imgView;

	private ImageButton btnNext;
	private ImageButton btnPrev;

	private boolean bclickable = true;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private static boolean mbAdView = true;
	/**
	 * Set true before each download; the polling loop and the percent display act only while it is
	 * true.
	 */
	private boolean bDownloading = true;
	/**
	 * Last decoded full-size image, before any recomposition; every new decode recycles it first,
	 * so no other reference to the old bitmap may be kept.
	 */
	private Bitmap mBitmap = null;

	private AdView adView;

	private boolean bDownloadSuccess = true;

	// 文件下载
	private HorizontalScrollView mhsv;
	/**
	 * Entrance animations for the scroll view, chosen in turn by iAnimPos modulo the list size.
	 */
	private ArrayList<Animation> animations;

	private String strFilePath;
	private String strFilename;
	private int iDownloadSize;
	private int iFileSize;

	private static String mPath;

	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	/**
	 * mDataAlbum holds the current album's entries; mDataURLList holds exactly two strings, the
	 * root then the image URL, for getRelativePath.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * True when the base URL lies under strWallDownload; in that mode getObjectList builds no
	 * remote URL.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the entry on screen; it starts one below the requested position so
	 * that the first next() lands on it.
	 */
	private int iImgPos;
	private String strImgUrl;
	private String strPath;
	private int iAlbumnum;
	private ProgressDialog progressDialog = null;
	private int iAnimPos = 0;
	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * are handled on that thread's Looper.
	 */
	private MyHandler myHandler = new MyHandler();
	View.OnClickListener mOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		initView();
		initData();
	}

	/**
	 * Drops the first string's length from the front of the last, so it assumes the last starts
	 * with the first; root "R/" and URL "R/a/b/" give "a/b/". With fewer than two entries the
	 * result is empty, and a last string shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> urlList) {
		String returnPath;
		if (urlList.size() <= 1) {
			returnPath = "";
		} else {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);
			returnPath = strLast.substring(strFirst.length());
		}
		return returnPath;
	}

	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	private void initData() 
	{
		Intent intent = this.getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		// The position is stored one lower (a missing extra gives -1) because next() increments
		// before showing; a requested position of 3 ends up shown at index 3.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		this.strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		this.strBookMark = intent.getStringExtra("bookmark");

		// strImgUrl must be non-null here. A URL under the download folder switches to local mode,
		// and that folder becomes both the file root and the prefix removed when deriving the
		// relative path.
		if (this.strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			this.strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			this.strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		mDataURLList.add(strImgUrl);
		this.strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		String strWebImgRootURL = Protocals.strHomeRootURL;
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		// The entry count bounds navigation; next() offers to leave once the last index is
		// reached.
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);
		mPath = DefUtils.strWallLocal;

		next();
	}

	private void initView() {
		this.imgView = (ImageView) findViewById(R.id.image);
		if (this.imgView == null) {
			Log.i(TAG, "imgView is null");
		}

		this.btnPrev = (ImageButton) findViewById(R.id.prev1);
		this.btnNext = (ImageButton) findViewById(R.id.next1);

		this.progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		this.txtProgress = (TextView) findViewById(R.id.txt_progress);
		this.txtProgress.setText("0%");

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
		// Only the third configured ad id is used, and the banner is added only when
		// SplashActivity holds at least three ids.
		int iIndex = 2;
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			this.adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(this.adView);
			this.adView.loadAd(new AdRequest());
		}

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// Plays animation 0 and leaves iAnimPos at 1, so the first image shown afterwards uses the
		// next animation.
		mhsv.startAnimation(animations.get(this.iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides the previous button at the first entry; the next button always stays visible, because
	 * next() at the end asks before leaving.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		Log.i(TAG, "=--------------------> bLocal =  " + this.bLocal);
	}

	/**
	 * With 5 entries, index 3 advances to 4 and shows it, while index 4 opens the confirm dialog
	 * instead.
	 */
	private void next() {
		if (this.iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			this.iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * 
	 * @param iPos
	 *            Record pos
	 */
	public void viewImg(int iPos) {
		// The bounds are checked on the field iImgPos rather than on iPos; both callers pass
		// iImgPos, so they agree. An index out of range returns before the progress bar is shown.
		if (iImgPos >= mDataAlbum.size())
			return;
		if (iImgPos < 0)
			return;

		// Progress is shown first; each branch below either hides it or hands off to the download
		// path, whose final message hides it.
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);

		String strLocalFile = (String) arrObjects[1];
		// Local hit: decoded synchronously on the UI thread. The screen gets the combinHImageS2B
		// composite while mBitmap keeps the original for saving and wallpaper.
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
		} else if (bConn && !bLocal) {
			// Missing file with a network: the download runs off the UI thread, and MyHandler
			// shows the result later.
			mBitmap = null;
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = this.getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}

		// These steps run at once, even while a download is pending, when mBitmap is null;
		// NOTIFY_DATA scrolls again once the file is decoded.
		reajustbtn();

		redjustImgPos();

		this.mhsv.startAnimation(animations.get(this.iAnimPos++
				% animations.size()));

	}

	/**
	 * On normal or large screens the offset comes from getOffsetX with a reference width of 960
	 * and the screen height; a null bitmap there falls back to 960 / 4 = 240. Smaller screens
	 * scroll by one screen width.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			this.mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		} else {
			this.mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * No lower bound here; reajustbtn hides the previous button at index 0, so the button cannot
	 * push the index below zero.
	 */
	private void prev() {
		this.iImgPos--;
		viewImg(iImgPos);
	}

	private Object[] getObjectList(Album album) {
		// 0 remote image url
		// 1 local image path
		// 2 download thread count
		// 3 album image name
		Object[] arrObjects = new Object[4];

		// The full-size name is the entry name with every "sm_" removed, as replace changes all
		// occurrences; both modes store the file at root plus relative path plus that name.
		String strBigName = album.name.replace("sm_", "");
		// In local mode only index 1 is filled; the remote URL, thread count and name are left
		// empty.
		if (this.bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = this.strLocalRoot + this.strRelativePath
					+ strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = this.strImgUrl + strBigName;
			arrObjects[1] = this.strLocalRoot + this.strRelativePath
					+ strBigName;
			// Thread count for MultiDownloadNew; QueryImgTask parses it with Integer.parseInt.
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
		// Without a matching OK result strDir stays empty, so the file name below is used as a
		// bare relative path.
		if (requestCode == REQUEST_SAVE) {
			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
			}
		}

		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				// No separator is added, so the directory from M_DIR must end with one. The saved
				// copy is JPEG at quality 100 of the original mBitmap.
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

		} catch (Exception ex) {
		}

	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity directly, yet the event still goes on to super afterwards.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.wp_image_menu, menu);
		// The save item is added in code with id 1002, next to the inflated menu;
		// onOptionsItemSelected matches that same literal.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1002: // IDM_SAVE
			saveWallpaperFun();
			break;
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;

		}
		// Reports every item as handled, including ids with no case.
		return true;
	}

	public void setBookMark() {
		// Adds the bookmark string to bookmark.xml under the download folder, with "bookmark" as
		// the second constructor argument.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(this.strBookMark);
	}

	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);

		// Recomposition and setWallpaper run off the UI thread; the dialog is dismissed whether or
		// not an IOException occurs.
		new Thread(new Runnable() {
			@Override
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

	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String strVersion = DefUtils
						.getAppVersion(getApplicationContext());
				// Saved copies go under strWallPath in version/<app version>/, so each app version
				// has its own folder.
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;

				// An index below 0 is raised by one and one at or past the end is lowered by
				// one, and the change is written back to iImgPos.
				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Album album = mDataAlbum.get(iImgPos);
				Object[] obj = getObjectList(album);
				String strImgFile = (String) obj[1];
				// Keeps only the last path segment of the local path, so the saved copy has the
				// same file name under the version folder.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				// saveBitmap writes PNG, whatever extension the name carries.
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		Bitmap resizeBmp;
		int iHeightImg = bitmap.getHeight();// 获取资源图片高度
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);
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
	 * Returns the image size unchanged when it already fits; otherwise it scales by the dominant
	 * ratio, keeping the aspect. E.g. 960x800 on a 480x800 phone gives ratios 2.0 and 1.0, so
	 * width is fitted: 480x400.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };
		if (iWImg <= iWPhone && iHImg <= iHPhone) {
			return iSize;
		}

		double dRatioW = (double) iWImg / (double) iWPhone;
		double dRatioH = (double) iHImg / (double) iHPhone;

		if (dRatioH > dRatioW) {
			iSize[0] = (int) ((double) iWImg * ((double) iHPhone / (double) iHImg));
			iSize[1] = iHPhone;
		} else {
			iSize[0] = iWPhone;
			iSize[1] = (int) ((double) iHImg * ((double) iWPhone / (double) iWImg));
		}
		return iSize;
	}

	/** Set the wallpaper. */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	public void goMoreImg() {
		// OK returns RESULT_OK to the caller and closes this screen; Cancel leaves the last image
		// on screen.
		new AlertDialog.Builder(this)
				.setTitle(
						this.getResources().getString(R.string.title_notice))
				.setMessage(
						this.getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();

								ImgActivity.this
										.setResult(RESULT_OK, intent);
								ImgActivity.this.finish();
							}
						})
				.setNegativeButton(
						this.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * Local width and height hide the inherited fields of the same names and are read fresh from
	 * the display metrics.
	 */
	public boolean isLargeScreen() {
		Display display = this.getWindowManager().getDefaultDisplay();
		// 取得窗口属性
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		// 窗口的宽度
		int iScreenWidth = dm.widthPixels;
		// 窗口高度
		int iScreenHeight = dm.heightPixels;
		float fDesity = dm.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + dm.density);

		// False only when the screen is below 480x800 in portrait or below 800x480 in landscape;
		// 320x480 is not large, while 480x854 is, since its width is not below 480.
		if (iScreenWidth < LARGE_SCREEN_WIDTH
				&& iScreenHeight < LARGE_SCREEN_HEIGHT)
		{
			return false;
		}
		// landscape orientation
		else if (iScreenWidth < LARGE_SCREEN_HEIGHT
				&& iScreenHeight < LARGE_SCREEN_WIDTH)
		{
			return false;
		}

		else {
			return true;
		}
	}

	/**
	 * Same test against 320x480; a large screen also counts as normal, so callers check
	 * isLargeScreen first.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 窗口的宽度
		int iScreenWidth = dm.widthPixels;
		// 窗口高度
		int iScreenHeight = dm.heightPixels;
		if (iScreenWidth < NORMAL_SCREEN_WIDTH
				&& iScreenHeight < NORMAL_SCREEN_HEIGHT) {
			return false;
		} else if (iScreenWidth < NORMAL_SCREEN_HEIGHT
				&& iScreenHeight < NORMAL_SCREEN_WIDTH) {
			// landscape orientation
			return false;
		} else {
			return true;
		}
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Missing parent folders are created before the file is opened.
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
	 * For images under 800 px tall, builds a white canvas twice the screen width and fills it
	 * three times. On a large 480x800 screen: ivWidth 960 and fLeft 240; the right half of the
	 * stretched image goes to 0..240, the whole image to 240..720, and its left 240 px to
	 * 720..960.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800)// 高度小于800 执行拉伸处理
		{
			int ivWidth = iScreenWidth * 2;// 目标宽度两倍于屏幕宽度
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;// 目标坐标高度直接调为屏幕高度

				float fLeft = (float) (ivWidth - fXWidth) / (float) 2.0;// 目标图像左端面为目标宽度一半

				// On large screens the image is first stretched to exactly the screen size, so the
				// source rectangles below are in screen pixels.
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);// 先拉伸整张图片
				Log.i(TAG, "bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);// 取拉伸图的右边长度为目标的一半宽度进行拉伸并放在画板的左边沿
				RectF rtDst = new RectF(
						0,
						(float) (float) ((iScreenHeight - fYHeight) / (float) 2.0),
						Math.round(fLeft),
						(float) (float) ((iScreenHeight - fYHeight) / (float) 2.0 + fYHeight));
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				// 中间排列原图整张
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);// 将中心区放临时画板上

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				// Screens that are not normal draw the centre copy as a 240x320 box, vertically
				// centred by (screen height - 320) / 2.
				float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
				// 居中排列原图
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (float) ((ivWidth - fXWidth) / (float) 2.0);// 目标图像左端面为目标宽度一半
				// The source rectangles here use the original image's width and full height, not a
				// stretched copy.
				Rect rtSrc = new Rect(
						bmBackground.getWidth() - Math.round(fLeft), 0,
						bmBackground.getWidth(), bmBackground.getHeight());
				RectF rtDst = new RectF(
						0,
						(float) (float) ((iScreenHeight - fYHeight) / (float) 2.0),
						Math.round(fLeft),
						(float) (float) ((iScreenHeight - fYHeight) / (float) 2.0 + fYHeight));
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Stretches to exactly iWidth x iHeight without keeping the aspect ratio; the RGB_565 target
	 * drops any alpha.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bmScale;
	}

    /**
     * Scales the image into the reference box and, when its width overflows, returns half the
     * excess so the centre is in view. E.g. 1920x1080 with 960x800: ratio 0.5625 < 0.833, scaled
     * width 1920*800/1080 = 1422, offset (1422-960)/2 = 231.
     */
    private int getOffsetX(Bitmap bInimg, int iStardWidth,int iStardHeight) {
        try {
            int iImgWidth = bInimg.getWidth();
            int iImgHeight = bInimg.getHeight();
            int iScaleW = 0;
            int iScaleH = 0;
            int iHalfWidth = (int) (iStardWidth / 2);
            float fRatioI = (float) iImgHeight / iImgWidth;
            float fRatioS = (float) iStardHeight / iStardWidth;

            if (fRatioI < fRatioS) {
                iScaleW = iImgWidth * iStardHeight / iImgHeight;
            } else {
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
        // Reached when the scaled image is no wider than the reference or when the image is null;
        // gives a quarter of the reference width.
        return (iStardWidth / 4);
    }

	/**
	 * Large screens get the input back as the same object. Otherwise the image is scaled to the
	 * height of a box, 240x320 on screens that are not normal and the screen size on the rest,
	 * keeping the aspect ratio, then drawn onto a white canvas of that width and the screen
	 * height.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		float fXWidth = iScreenWidth, fYHeight = iScreenHeight;
		if (!isLargeScreen()) {
			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;

			float fRatio = (float) iImgHeight / (float) iImgWidth; // 原图的高宽比
			float fRatioH = fYHeight / (float) ivWidth;
			// scale to the target height, keeping the aspect ratio
			int iScaleH = (int) fYHeight;
			// Integer arithmetic truncates; a 1000x800 image on a 320x480 screen gives iScaleH 480
			// and iScaleW 480*1000/800 = 600, so the canvas is 600x480.
			int iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			// The canvas width is set to the scaled width, so the horizontal offset computed below
			// stays 0.
			ivWidth = iScaleW;
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			int iOffsetX = 0;
			int iOffsetY = 0;
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (int) ((iScaleW - ivWidth) / 2);
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (int) ((iScreenHeight - iScaleH) / 2);
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}
		return bmBackground;
	}

	/**
	 * Raw AsyncTask whose parameter array comes from getObjectList. doInBackground returns as soon
	 * as the download starts, and completion is reported by a separate polling thread, not by the
	 * task itself.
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

		protected void onProgressUpdate(int percentage) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = percentage + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected Object doInBackground(Object[] arrParams) {
			Boolean result = true;

			File file = new File((String) arrParams[1]);
			// If the file exists by now, its path is posted for display and no download starts.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA; // 加载并显示图片

				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR); // 隐藏进度条
			} else {
				Log.i(TAG, "In downloading...");
				String bookFolderTMP = DefUtils.strWallTemp;
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				// Built from the thread count, the remote URL, the final local path and the temp
				// folder, then started before polling begins.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();

				// poll the download progress
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {
						Date currTimeDate = new Date();
						long lastdata = 0;
						long currData = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR); // 显示进度条
						// Posts the percent text every 200 ms until the download reports 100 or
						// bDownloading turns false. An interrupt posts what -1, for which
						// handleMessage has no case.
						while (multiDownload.getPercntInt() < 100 && bDownloading) {
							try {
								Thread.sleep(200);
								currTimeDate = new Date();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = "" + multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message msgInterrupted = new Message();
								msgInterrupted.what = -1;
								myHandler.sendMessage(msgInterrupted);
							}
						}
						Message m = new Message();
						// The path is posted only after a full download with the flag still true;
						// otherwise only the progress bar is hidden.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA; // 加载并显示图片
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR; // 隐藏进度条
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}
			return result;
		}
	}

	/**
	 * Handler Message
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int SHOW_MSG = 8;
		/**
		 * Message codes that handleMessage switches on; the outer class's similarly named
		 * constants use other numbers and are not read by the handler.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

		public MyHandler() {

		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// msg.obj carries the file path. The old bitmap is recycled before decoding, and a
			// null decode clears the image view.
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
				// Late percent messages are ignored once bDownloading is false.
				if (bDownloading) {
					txtProgress.setText((String) (String) msg.obj);
				}
				break;
			case SHOW_MSG:
				// Shows the INFO string from the message's data bundle; both buttons only close
				// the dialog.
				Bundle bundle = (Bundle) msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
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
			// Every message, handled or not, is passed on to the base Handler.
			super.handleMessage(msg);
		}
	}
}
