/*
 * Shows one wallpaper image at a time from an album list, lets the user step forward and back, and
 * can set the image as the wallpaper or save it. The intent supplies the base URL and the starting
 * index. initData loads the album entries through Protocals, and next/prev then move iImgPos,
 * which viewImg reads. viewImg either decodes a full-size file already on disk or, when the
 * network is up, starts QueryImgTask, whose polling thread reports progress and the finished path
 * to MyHandler on the main thread. mBitmap is shared by the display, save and set-wallpaper paths
 * and is recycled before each new decode.
 */
package com.quarilio.gun.wallpaper;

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
import com.quarilio.gun.R;
import com.quarilio.gun.SplashActivity;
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

public class ImgActivity extends BaseImgActivity {

  private static final String TAG = "ImgActivity";
  private static final int SHOW_PROGRESS = 1;
  private static final int DISMISS_PROGRESS = 2;
  private static final int NOTIFY_CHANGED = 0;
  private static final int SHOW_DOWNLOADPERCENT = 3;
  private final static int REQUEST_SAVE = 0x0001;
  private final static int BUFFERSIZE = 1024;
  public static final int LARGE_SCREEN_HEIGHT = 800;
  public static final int LARGE_SCREEN_WIDTH = 480;
  public static final int NORMAL_SCREEN_HEIGHT = 480;
  public static final int NORMAL_SCREEN_WIDTH = 320;
  /** menu item id of the "save" entry */
  private static final int MENU_SAVE = 1002;
  /**
   * Static, so it is shared by every instance; initData sets it to the local wallpaper root.
   */
  private static String mPath;
  private AdView adView;
  private ImageView imgView;
  private ImageButton btnPrev;
  private ImageButton btnNext;
  private ProgressBar progressBar;
  private TextView txtProgress;
  private String strImgUrl;
  private String strFilename;
  private String strAlbumName;
  private String strFilePath;
  private String strPath;
  View.OnClickListener mOnClickListener;
  private boolean bclickable = true;
  /**
   * Read by the download polling loop and by the percent display; the loop stops, and percent
   * updates are dropped, once this is false.
   */
  private boolean bDownloading = true;
  /**
   * The last decoded full-size image. Saving and setting the wallpaper both read it, so they act
   * on whatever image was shown last.
   */
  private Bitmap mBitmap = null;
  private boolean bDownloadSuccess = true;
  private int iDownloadSize;
  private int iFileSize;
  private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
  /**
   * Holds exactly two entries once initData runs: the root (local download folder or remote home
   * URL) and then the base URL. getRelativePath uses them to get the sub-path.
   */
  private List<String> mDataURLList = new ArrayList<String>();

  private String strRelativePath = "";
  private Boolean bLocal = false;
  private String strLocalRoot = "";
  /**
   * Zero-based index into mDataAlbum of the image on screen. It starts one below the requested
   * position so that the first next() lands on that position.
   */
  private int iImgPos;
  private int iAlbumnum;
  private String strBookMark = "";
  private ProgressDialog progressDialog = null;
  private HorizontalScrollView mhsv;
  private ArrayList<Animation> animations;
  /**
   * Grows on every image change, and taking it modulo the list size cycles through the five loaded
   * animations.
   */
  private int iAnimPos = 0;
  /**
   * Created in a field initializer, so the Handler binds to the looper of the thread that builds
   * the activity, which is the main thread. That lets background threads update views through it.
   */
  private MyHandler myHandler = new MyHandler();
  /** for ads */
  private static boolean mbAdView = true;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	fullScreen();
	setContentView(R.layout.wp_image);
	// initView must run before initData, because initData ends in next(), which uses the image
	// view, progress views, scroll view and animation list.
	initView();
	initData();
  }

  /**
   * Strips the first URL from the front of the last one. Example: "ROOT/" and "ROOT/cat/sub/" give
   * "cat/sub/". With fewer than two entries it gives the empty string. It assumes the last entry
   * starts with the first; it does not check this.
   */
  private String getRelativePath(final List<String> mURLList) {
	String strRealtivePath = "";
	if (mURLList.size() <= 1) {
	  strRealtivePath = "";
	} else {
	  String strFirst = mURLList.get(0);
	  String strLast = mURLList.get(mURLList.size() - 1);

	  strRealtivePath = strLast.substring(strFirst.length());
	}

	return strRealtivePath;
  }

  private void dismissProgress() {
	progressBar.setVisibility(View.GONE);
	txtProgress.setVisibility(View.GONE);
  }

  private void showProgress() {
	progressBar.setVisibility(View.VISIBLE);
	txtProgress.setVisibility(View.VISIBLE);
  }

  /**
   * Reads the album name, start position, base URL and bookmark from the intent, then decides
   * between local and remote mode and loads the album entries.
   */
  private void initData() {
	Intent intent = getIntent();
	String stralbumname = intent.getStringExtra("album_name");
	this.strAlbumName = stralbumname;

	Log.i(TAG, "initData: album_name=" + stralbumname);

	int iImgPos = intent.getIntExtra("image_pos", 0);
	// Example: image_pos 3 gives iImgPos 2, and next() moves it to 3 and shows entry 3. With
	// image_pos 0 it is -1 and the first entry is shown.
	this.iImgPos = iImgPos - 1;
	Log.i(TAG, "initData: image_pos=" + iImgPos);
	strImgUrl = intent.getStringExtra("base_url");
	Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
	strBookMark = intent.getStringExtra("bookmark");

	// A base URL that contains the download folder path is treated as already on disk. In that
	// case files are never fetched and paths are built under that folder.
	if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
	  bLocal = true;
	  this.strLocalRoot = DefUtils.strWallDownload;
	  mDataURLList.add(DefUtils.strWallDownload);
	} else {
	  this.strLocalRoot = DefUtils.strWallLocal;
	  mDataURLList.add(Protocals.strHomeRootURL);
	}
	mDataURLList.add(strImgUrl);
	strRelativePath = getRelativePath(mDataURLList);
	Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

	strFilename = stralbumname;
	String strWebImgRootURL = Protocals.strHomeRootURL;
	this.mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
		strWebImgRootURL, DefUtils.strWallLocal);
	// If the category list is empty this is 0, and the next() below finds -1 >= -1 and shows the
	// last-image dialog instead of an image.
	iAlbumnum = mDataAlbum.size();
	Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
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

	// A banner is added only when the splash screen's ad list has at least three entries; it uses
	// the third.
	if (SplashActivity.mAdsList.size() > 2) {
	  String sAds = SplashActivity.mAdsList.get(2);
	  adView = new AdView(this, AdSize.BANNER, sAds);
	  LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
	  layout.addView(adView);
	  AdRequest request = new AdRequest();
	  adView.loadAd(request);
	}

	mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
	animations = new ArrayList<Animation>();
	animations.add(AnimationUtils.loadAnimation(this,
		R.anim.grow_from_bottomleft_to_topright));
	animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
	animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
	animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
	animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
	// Starts the first of the cycled animations on the scroll view that holds the image.
	mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

	Toast toast = Toast.makeText(getApplicationContext(),
		R.string.txt_viewimgtips, Toast.LENGTH_LONG);
	toast.show();
  }

  /**
   * Hides the previous button at the first entry. The next button always stays visible, because
   * next() shows a dialog at the end instead.
   */
  private void reajustbtn() {
	if (iImgPos <= 0) {
	  btnPrev.setVisibility(View.GONE);
	} else {
	  btnPrev.setVisibility(View.VISIBLE);
	}
	Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
  }

  /**
   * At the last entry (iImgPos equal to iAlbumnum - 1) this asks whether to leave rather than
   * moving past the end.
   */
  private void next() {
	if (iImgPos >= iAlbumnum - 1) {
	  goMoreImg();
	} else {
	  iImgPos++;
	  viewImg(iImgPos);
	}
  }

  /**
   * The entry shown is the one at iImgPos, which callers set before calling. An index outside the
   * album list returns silently, leaving the progress bar and buttons as they were.
   */
  public void viewImg(int iPos) {
	if (iImgPos >= mDataAlbum.size()) {
	  return;
	} else if (iImgPos < 0) {
	  return;
	}

	myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
	Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
	Protocals.Album album = mDataAlbum.get(iImgPos);

	// Index 1 is the local full-size path. A file already present there is shown at once, with no
	// network use.
	Object[] arrObjects = getObjectList(album);
	String strLocalFile = (String) arrObjects[1];

	/* Check if file is existed */
	if (FileUtil.fileExist(strLocalFile)) {
	  // Frees the pixel memory of the previous image before decoding the next one, so two
	  // full-size images are not held together.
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
	  if (bConn && !bLocal) {
		mBitmap = null;
		bDownloading = true;
		QueryImgTask qit = new QueryImgTask();
		// Runs asynchronously. The button, scroll and animation updates below still run now, and
		// the handler's NOTIFY_DATA case repeats the scroll and animation once the download
		// finishes.
		qit.execute((Object[]) arrObjects);
	  } else {
		// With no file and no network nothing can be shown, so the progress bar is hidden and a
		// message is shown instead.
		myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		String msgString = this.getResources()
			.getString(R.string.txt_no_wifi_data);
		Toast toast = Toast.makeText(getApplicationContext(), msgString,
			Toast.LENGTH_LONG);
		toast.show();
	  }
	}
	reajustbtn();
	redjustImgPos();
	mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
  }

  /**
   * On normal and large screens this scrolls to getOffsetX against a 960-pixel reference width,
   * which centres a wide image. On smaller screens it scrolls by one screen width.
   */
  private void redjustImgPos() {
	if (isLargeScreen() || isNormalScreen()) {
	  int iWidth = 960;
	  mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
	} else {
	  mhsv.smoothScrollTo(this.iScreenWidth, 0);
	}

  }

  /**
   * Can move to -1; viewImg then returns without showing anything, and reajustbtn has already
   * hidden this button at index 0.
   */
  private void prev() {
	iImgPos--;
	viewImg(iImgPos);
  }

  /**
   * Builds the arguments QueryImgTask expects: [0] remote URL, [1] local path, [2] thread count as
   * a string, [3] the listed name. The full-size name drops "sm_", so "sm_a.jpg" becomes "a.jpg".
   * In local mode only [1] is filled.
   */
  private Object[] getObjectList(final Protocals.Album album) {
	Object[] arrObjects = new Object[4];
	String strBigName = album.name.replace("sm_", "");
	if (bLocal) {
	  arrObjects[0] = "";
	  arrObjects[1] = this.strLocalRoot + strRelativePath + strBigName;
	  arrObjects[2] = "";
	  arrObjects[3] = "";
	} else {
	  arrObjects[0] = strImgUrl + strBigName;
	  arrObjects[1] = this.strLocalRoot + strRelativePath + strBigName;
	  arrObjects[2] = String.valueOf(1);// thread numbers
	  arrObjects[3] = album.name;
	}
	Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
	Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
	Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
	Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
	return arrObjects;
  }

  @Override
  protected void onActivityResult(final int requestCode,
	  final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
		+ resultCode);
	String strDir = "";
	FileOutputStream fos;
	// The target directory comes back under "M_DIR" only for a successful save request; otherwise
	// strDir stays empty and the file name alone becomes the path.
	if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
	  strDir = data.getStringExtra("M_DIR");
	}
	try {

	  if (bDownloadSuccess && strFilename != null && strFilePath != null) {

		strDir = strDir + strFilename;
		final File file = new File(strDir);

		fos = new FileOutputStream(file);
		if (mBitmap != null) {
		  // Writes the current image as JPEG at quality 100, then broadcasts the new file's URI.
		  // Any exception in this block is caught and nothing more is done.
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
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	// Back closes the activity directly, and the event is still passed on to the superclass.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	  finish();
	}
	return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
	getMenuInflater().inflate(R.menu.wp_image_menu, menu);

	// The save entry is added in code with id MENU_SAVE next to the items inflated from the menu
	// resource. onOptionsItemSelected dispatches on both.
	menu.add(0, MENU_SAVE, 0, R.string.menu_set_save).setIcon(
		R.drawable.save_album);

	return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

	super.onOptionsItemSelected(item);
	switch (item.getItemId()) {
	case MENU_SAVE:
	  saveWallpaperFun();
	  break;
	case R.id.set_wallpaper:
	  setWallpaperFun();
	  break;
	default:
	  break;
	}
	return true;
  }

  /**
   * Appends the intent's bookmark string through BookMarkUtil, with bookmark.xml in the download
   * folder and "bookmark" as the second argument.
   */
  public void setBookMark() {
	BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
		+ "bookmark.xml", "bookmark");
	bUtil.add(this.strBookMark);
  }

  /**
   * Shows an indeterminate dialog, then converts and applies the image on a worker thread so the
   * UI is not blocked. The dialog is dismissed whether or not setWallpaper throws.
   */
  public void setWallpaperFun() {
	final Bitmap bmpCur = mBitmap;
	if (bmpCur == null) {
	  return;
	}
	this.progressDialog = ProgressDialog.show(
		this,
		this.getResources()
			.getString(R.string.title_setWallpaper),
		this.getResources().getString(
			R.string.msg_setWallpaper_body), true);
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
   * Saves the current image as a PNG under strWallPath/version/<app version>/, keeping the file
   * name of its local path.
   */
  public void saveWallpaperFun() {
	final Bitmap bmpCur = mBitmap;
	if (bmpCur == null) {
	  return;
	}
	this.progressDialog = ProgressDialog.show(
		this,
		this.getResources().getString(
			R.string.title_saveWallpaper),
		this.getResources().getString(
			R.string.msg_setWallpaper_body), true);
	new Thread(new Runnable() {

	  public void run() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath = DefUtils.strWallPath + "version"
			+ File.separator + strVersion + File.separator;

		// Keeps iImgPos from 0 up to size - 1 before indexing. Example: -1 becomes 0. Note this
		// changes the shared position from the worker thread.
		if (iImgPos < 0) {
		  iImgPos++;
		}
		if (iImgPos >= mDataAlbum.size()) {
		  iImgPos--;
		}
		Protocals.Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strImgFile = (String) arrObjects[1];
		// Keeps only the text after the last separator, so "X/cat/a.jpg" becomes "a.jpg" under the
		// versioned folder.
		strImgFile = curVerWallPath
			+ strImgFile.substring(strImgFile
				.lastIndexOf(File.separator) + 1);

		saveBitmap(bmpCur, strImgFile);
		progressDialog.dismiss();
	  }
	}).start();
  }

  private Bitmap getImageBmp(final Bitmap bitmap) {
	Bitmap bitmapTmp = null;
	// get the height and width of the image
	int iHeightImg = bitmap.getHeight();
	int iWidthImg = bitmap.getWidth();
	// get the height and width of the phone screen
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	int iWidthPhone = dm.widthPixels;
	int iHeightPhone = dm.heightPixels;
	int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
		iHeightPhone);
	Log.i(TAG, "iSize[0] = " + iSize[0]);
	Log.i(TAG, "iSize[1] = " + iSize[1]);
	Bitmap resizeBmp;
	if (iSize[0] != iWidthImg || iSize[1] != iHeightImg) {
	  resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
		  false);
	} else {
	  resizeBmp = bitmap;
	}
	Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
	Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
	return bitmapTmp;
  }

  /**
   * Returns a size that fits the image inside the phone screen, keeping its aspect ratio, and
   * never scales up. Example: image 1000x500 on 480x800 gives width ratio 2.08 and height ratio
   * 0.625, so width wins and the result is 480x240. An image that already fits comes back
   * unchanged.
   */
  private int[] getResizeScale(final int iWImg, final int iHImg,
	  final int iWPhone, final int iHPhone) {
	double dRatioW, dRatioH;
	int[] iSize = { iWImg, iHImg };
	if (iWImg <= iWPhone && iHImg <= iHPhone) {
	} else if (iWImg > iWPhone || iHImg > iHPhone) {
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

  @Override
  public void setWallpaper(final InputStream data) throws IOException {
	super.setWallpaper(data);
  }

  // Inner Classes
  class QueryImgTask extends AsyncTask<Object, Integer, Object> {

	protected void onCancelled() {
	  super.onCancelled();
	}

	protected void onPreExecute() {
	  super.onPreExecute();
	}

	protected void onPostExecute(final String strtxt) {
	  myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	}

	protected void onProgressUpdate(final int iPercent) {
	  Message m = new Message();
	  m.what = MyHandler.SHOW_DIALOG;
	  m.obj = iPercent + "%";
	  myHandler.sendMessageDelayed(m, 0);
	}

	@Override
	protected Object doInBackground(final Object[] arrParams) {
	  Boolean bResult;
	  File file = new File((String) arrParams[1]);
	  // A file already on disk is passed straight to the handler to decode, and the progress bar
	  // is hidden.
	  if (file.exists()) {

		Message m = new Message();
		m.obj = (String) arrParams[1];
		m.what = MyHandler.NOTIFY_DATA;
		myHandler.sendMessage(m);
		myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		bResult = true;
	  } else {
		Log.i(TAG, "In downloading...");
		String bookFolderTMP = DefUtils.strWallTemp;

		int startThread = Integer.parseInt((String) arrParams[2]);
		Log.i(TAG, (String) arrParams[0]);
		Log.i(TAG, (String) arrParams[1]);
		Log.i(TAG, bookFolderTMP);
		final String strAlbumImage = (String) arrParams[1];
		// Downloads arrParams[0] into arrParams[1] using arrParams[2] threads, with the temp
		// folder as the working area.
		final MultiDownloadNew multiDownload = new MultiDownloadNew(
			startThread, (String) arrParams[0],
			(String) arrParams[1], bookFolderTMP);
		multiDownload.start();

		// polls the download progress and reports it to the handler
		Thread tdDownload = new Thread(new Runnable() {

		  public void run() {
			long starttime = new Date().getTime();
			long endtime;
			long lastdata = 0;
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

			while (multiDownload.getPercntInt() < 100
				&& bDownloading) {
			  try {
				Thread.sleep(200);

				endtime = new Date().getTime();
				long currData = multiDownload
					.getFileDownloadTotal();
				if (currData != lastdata) {
				  lastdata = currData;
				}
				Message m = new Message();
				m.obj = multiDownload
					.getPercntInt()
					+ "%";
				m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
				myHandler.sendMessage(m);
			  } catch (InterruptedException e) {
				Message m = new Message();
				// An interrupt is reported with what -1, which the handler's default case ignores;
				// polling then carries on.
				m.what = -1;
				myHandler.sendMessage(m);
			  }
			}
			Message m = new Message();
			// Only a full download that is still wanted gets decoded and shown; any other exit
			// just hides the progress bar.
			if (multiDownload.getPercntInt() == 100
				&& bDownloading) {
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
   * Runs every view update on the main thread for the background download and polling threads.
   * These message codes are separate from the outer class's unused constants of the same meaning.
   */
  class MyHandler extends Handler {

	private static final int NOTIFY_DATA = 1;
	private static final int SHOW_PROGRESSBAR = 2; // show progressbar
	private static final int DISMISS_PROGRESSBAR = 3; // disappear progressbar
	private static final int SHOW_DOWNLOAD_PERCENT = 4; // show download
														// percent
	private static final int SET_PAGEINFO = 5;
	private static final int SHOW_DIALOG = 6; // show dialog
	private static final int DISMISS_DIALOG = 7; // dismiss dialog
	private static final int SHOW_MSG = 8;
	private static final String REMOTE_VERSION = "remote_version";
	private static final String INFO = "info";

	private void showMyDialog() {
	  sendEmptyMessage(SHOW_DIALOG);
	}

	private void dismissMyDialog() {
	  sendEmptyMessage(DISMISS_DIALOG);
	}

	private void notifyDataSetChanged() {
	  Message msg = new Message();
	  msg.what = NOTIFY_DATA;
	  sendMessage(msg);
	}

	@Override
	public void handleMessage(final Message msg) {
	  switch (msg.what) {
	  case NOTIFY_DATA: {
		// obj carries the full path of the finished file. The recycle-decode-convert steps match
		// those in viewImg.
		String strImgName = (String) msg.obj;
		Log.i(TAG, "Download ended: " + strImgName);
		// A download for an image no longer on screen is not shown.
		if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
		  break;
		}
		if (mBitmap != null && (!mBitmap.isRecycled())) {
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
	  }
	  case SHOW_PROGRESSBAR:
		showProgress();
		break;
	  case DISMISS_PROGRESSBAR:
		dismissProgress();
		break;
	  case SHOW_DOWNLOAD_PERCENT:
		// Percent text is ignored once downloading is off, so a late message cannot overwrite the
		// view.
		if (bDownloading)
		  txtProgress.setText((String) msg.obj);
		break;
	  case SHOW_MSG: {
		// Shows the text stored under INFO in the message bundle. Both buttons only close the
		// dialog.
		Bundle bundle = msg.getData();
		if (bundle != null) {

		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
			  .setTitle("Message:")
			  .setIcon(R.drawable.toast_warnning);

		  alertBuilder = alertBuilder.setMessage(bundle
			  .getString(INFO));
		  alertBuilder = alertBuilder.setPositiveButton("Never show",
			  new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog,
					final int which) {
				}
			  });
		  alertBuilder.setNegativeButton("Cancel",
			  new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog,
					final int which) {
				}
			  }).show();
		}
		break;
	  }
	  default:
		break;
	  }
	  super.handleMessage(msg);
	}

  }

  /**
   * Counts as large unless both sides are below 480x800 in either orientation. Example: 320x480
   * gives false; 480x800 and 800x480 give true; 400x700 gives false.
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

	boolean flag = false;

	if (iScreenWidth < LARGE_SCREEN_WIDTH
		&& iScreenHeight < LARGE_SCREEN_HEIGHT) {
	  flag = false;
	} else if (iScreenWidth < LARGE_SCREEN_HEIGHT
		&& iScreenHeight < LARGE_SCREEN_WIDTH) {
	  flag = false;
	} else {
	  flag = true;
	}

	return flag;
  }

  /**
   * Same test as isLargeScreen with 320x480. Example: 240x320 gives false, and 320x480 or 480x320
   * gives true.
   */
  public boolean isNormalScreen() {
	DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	int iScreenWidth = metrics.widthPixels;
	int iScreenHeight = metrics.heightPixels;

	boolean flag = false;

	if (iScreenWidth < NORMAL_SCREEN_WIDTH
		&& iScreenHeight < NORMAL_SCREEN_HEIGHT) {

	  flag = false;
	} else if (iScreenWidth < NORMAL_SCREEN_HEIGHT
		&& iScreenHeight < NORMAL_SCREEN_WIDTH) {

	  flag = false;
	} else

	{
	  flag = true;
	}

	return flag;

  }

  /**
   * Creates missing parent directories before opening the stream. PNG is lossless, so the quality
   * of 100 has no effect.
   */
  void saveBitmap(final Bitmap bm, final String strFile) {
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
   * Only images shorter than 800 pixels are changed: it builds a canvas twice the screen width and
   * draws three pieces. Example with a 480-wide screen: fLeft is 240, so the image's right 240
   * columns go to 0-240, the whole image to 240-720, and its left 240 columns to 720-960. Taller
   * images come back unchanged.
   */
  public Bitmap combinHImage(Bitmap bmBackground) {

	WindowManager wm = getWindowManager();
	Display display = wm.getDefaultDisplay();
	int iScreenWidth = display.getWidth();
	int iScreenHeight = display.getHeight();
	int iImgWidth = bmBackground.getWidth();
	int iImgHeight = bmBackground.getHeight();
	if (iImgHeight < LARGE_SCREEN_HEIGHT) {
	  int ivWidth = iScreenWidth * 2;
	  Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
		  Bitmap.Config.RGB_565);
	  Canvas canvas = new Canvas(bm);
	  canvas.drawColor(Color.WHITE);
	  // Large screens first stretch the image to exactly the screen size, so the source rectangles
	  // can use screen dimensions.
	  if (isLargeScreen()) {
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;

		float fLeft = (ivWidth - fXWidth) / 2;
		Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
			iScreenHeight);
		Log.i(TAG, "bmScale1");
		Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft), 0,
			iScreenWidth, iScreenHeight);
		RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
			Math.round(fLeft), (iScreenHeight - fYHeight) / 2
				+ fYHeight);
		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		Log.i(TAG, "bmScale2");
		rtSrc.left = 0;
		rtDst.left = fLeft;
		rtDst.right = fLeft + fXWidth;
		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

		rtSrc.right = Math.round(fLeft);
		rtDst.left = ivWidth - fLeft;
		rtDst.right = ivWidth;

		canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
	  } else {
		float fXWidth = iScreenWidth;
		float fYHeight = iScreenHeight;
		// Screens below the normal size draw into a fixed 240x320 area, centred vertically.
		if (!isNormalScreen()) {
		  fXWidth = 240.0F;
		  fYHeight = 320.0F;
		}
		Log.i(TAG, "fXWidth = " + fXWidth);
		Log.i(TAG, "fYHeight = " + fYHeight);
		float fLeft = (ivWidth - fXWidth) / 2;

		Rect rtSrc = new Rect(bmBackground.getWidth()
			- Math.round(fLeft), 0, bmBackground.getWidth(),
			bmBackground.getHeight());

		RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
			Math.round(fLeft), (iScreenHeight - fYHeight) / 2
				+ fYHeight);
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
   * Stretches the whole source into iWidth x iHeight without keeping its aspect ratio. RGB_565
   * drops alpha and uses two bytes per pixel.
   */
  public Bitmap ScaleBitmap(final Bitmap bmSrc, final int iWidth,
	  final int iHeight) {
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
   * Returns how far to scroll so an image scaled to the reference height is centred. Example:
   * image 800x600 against 960x800 has ratio 0.75 below 0.833, so the scaled width is 800*800/600 =
   * 1066 and the offset is (1066-960)/2 = 53. When the scaled width is not wider, or the bitmap is
   * null and the call throws, it returns width/4, which is 240 here.
   */
  private int getOffsetX(final Bitmap bInimg, final int iStardWidth,
	  final int iStardHeight) {
	int iOffset = 0;
	try {
	  int iImgWidth = bInimg.getWidth();
	  int iImgHeight = bInimg.getHeight();
	  int iHalfWidth = iStardWidth / 2;
	  int iScaleW = 0, iScaleH = 0;
	  float fRatioI = (float) iImgHeight / iImgWidth;
	  float fRatioS = (float) iStardHeight / iStardWidth;

	  if (fRatioI < fRatioS) {
		iScaleW = iImgWidth * iStardHeight / iImgHeight;
	  } else {
		iScaleW = iStardWidth;
		iScaleH = iImgHeight * iStardWidth / iImgWidth;
	  }

	  if (iScaleW > iStardWidth) {
		iOffset = (iScaleW - iStardWidth) / 2;

		Log.i(TAG, "getOffsetX=" + iOffset);
		return iOffset;
	  }
	} catch (Exception e) {
	  e.printStackTrace();
	}
	iOffset = iStardWidth / 4;
	return iOffset;
  }

  /**
   * Large screens get the image unchanged. Other screens scale it to the target height, keeping
   * its aspect ratio, onto a white canvas of the scaled width and screen height. Example on
   * 320x480: an image of 1000x800 becomes 600x480 on a 600x480 canvas.
   */
  public Bitmap combinHImageS2B(Bitmap bmBackground) {
	int iScaleW = 0, iScaleH = 0;
	Display display = getWindowManager().getDefaultDisplay();
	int iScreenWidth = display.getWidth();
	int iScreenHeight = display.getHeight();
	int iImgWidth = bmBackground.getWidth();
	int iImgHeight = bmBackground.getHeight();
	if (!isLargeScreen()) {
	  float fXWidth = iScreenWidth;
	  float fYHeight = iScreenHeight;
	  if (!isNormalScreen()) {
		fXWidth = 240.0F;
		fYHeight = 320.0F;
	  }
	  int ivWidth = (int) fXWidth * 2;

	  float fRatioI = (float) iImgHeight / iImgWidth;
	  float fRatioS = fYHeight / ivWidth;

	  if (fRatioI < fRatioS) {
		iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		iScaleH = (int) fYHeight;
	  } else {
		iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
		iScaleH = (int) fYHeight;
	  }
	  ivWidth = iScaleW;
	  Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
	  Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
		  Bitmap.Config.RGB_565);
	  Canvas canvas = new Canvas(bm);
	  canvas.drawColor(Color.WHITE);
	  int iOffsetX = 0, iOffsetY = 0;
	  if (iScaleW - ivWidth > 0) {
		iOffsetX = (iScaleW - ivWidth) / 2;

	  }
	  // A scaled image taller than the screen is centred vertically by drawing it higher by half
	  // the excess.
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
   * Shown when next() is pressed on the last entry. OK returns RESULT_OK to the caller and closes,
   * and Cancel keeps the current image.
   */
  public void goMoreImg() {
	new AlertDialog.Builder(this)

	.setTitle(this.getResources().getString(R.string.title_notice))
		.setMessage(this.getResources()
			.getString(R.string.tips_lastimg))
		.setIcon(R.drawable.icon)
		.setPositiveButton(
			this.getResources().getString(R.string.btn_ok),
			new DialogInterface.OnClickListener() {
			  public void onClick(final DialogInterface dialog,
				  final int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			  }
			})
		.setNegativeButton(
			this.getResources().getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener() {
			  public void onClick(final DialogInterface dialog,
				  final int whichButton) {
				// user clicked cancel
			  }
			}).show();
  }

}
