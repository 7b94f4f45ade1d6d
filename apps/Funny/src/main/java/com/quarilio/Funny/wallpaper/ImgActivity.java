/*
 * Shows the images of one album full screen inside a horizontal scroller, one at a time, and lets
 * the user step through them, set one as wallpaper or save it. onCreate builds the views, then
 * initData loads the album list and calls next(), which drives viewImg. viewImg either decodes a
 * local file at once or starts a QueryImgTask that downloads the file through MultiDownloadNew.
 * Worker threads never touch views directly: they post codes to MyHandler, which runs on the main
 * thread, updates the progress views and decodes the finished file. The index iImgPos and the
 * decoded mBitmap are shared by the navigation, menu and save paths, and those paths read whatever
 * was set last.
 */
package com.quarilio.Funny.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import com.quarilio.Funny.R;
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
 * 图片查看和下载
 */
public class ImgActivity extends BaseImgActivity {
	/**
	 * Debug tag
	 */
	private static final String TAG = "ImgActivity";

	/**
	 * Pixel thresholds for isLargeScreen and isNormalScreen. Each pair is tested in both
	 * orientations, so a 480x800 screen and an 800x480 screen are both large.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int NORMAL_SCREEN_WIDTH = 320;

	/**
	 * MyHandler reads these codes with its own numbering. DISMISS_PROGRESS (2) arrives as
	 * SHOW_PROGRESSBAR, and SHOW_DOWNLOADPERCENT (3) arrives as DISMISS_PROGRESSBAR. REQUEST_SAVE
	 * is the request code that onActivityResult matches.
	 */
	private static final int NOTIFY_CHANGED = 0;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	// 图片展示
	private ImageView imgView;

	// 上一张/下一张按钮
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;

	// 当前显示图片
	private String strImgUrl;

	// 当前显示图片名
	private String strFilename;
	// 当前显示图片路径
	private String strFilePath;
	// 当前展示图片位置（非从1开始）
	private int iImgPos;
	// 当前展示图片所属专辑总图片数
	private int iAlbumnum;
	private int iFileSize;
	private int iDownloadSize;

	private boolean bclickable = true;

	// Downloading flag
	private boolean bDownloading = true;

	/**
	 * Full-size decoded image for the current position. viewImg and the NOTIFY_DATA handler
	 * recycle it before replacing it, and the wallpaper and save threads read it while it is
	 * shown.
	 */
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;

	/**
	 * Entries of the current album, indexed by iImgPos; its size is copied into iAlbumnum.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after initData: the root (download directory or home URL) and the
	 * album URL. getRelativePath derives strRelativePath from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * True when the album URL lies inside the download directory. In that case getObjectList
	 * supplies no remote URL and images are only read from disk.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";

	// Give a mark for bookmark
	private String strBookMark = "";

	// 标题
	private String strAlbumName;

	private HorizontalScrollView mhsv;

	private static final int BUFFERSIZE = 1024;

	private ProgressDialog progressDialog = null;

	/**
	 * Entrance animations for the scroller, played in turn as animations.get(iAnimPos++ % 5), so
	 * the sixth display reuses the first animation.
	 */
	private ArrayList<Animation> animations;
	private int iAnimPos = 0;

	/**
	 * Built while the activity object is constructed on the main thread, so the handler is bound
	 * to the main looper. Its handleMessage may therefore change views for messages posted from
	 * worker threads.
	 */
	private MyHandler myHandler = new MyHandler();

	View.OnClickListener mOnClickListener;

	// Ads
	private AdView mAdView;
	/**
	 * Static, so it outlives this activity. Once the user taps the ad, later ImgActivity instances
	 * in the same process add the ad view already hidden.
	 */
	private static boolean mbAdView = true;
	private static String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen
		fullScreen();

		setContentView(R.layout.wp_image);

		// initView must run before initData, because initData ends in next(), which uses the
		// buttons, scroller and animation list set up here.
		initView();

		initData();
	}

	/**
	 * Cuts the root's length off the front of the last entry, so that entry must start with the
	 * first. With root R and album URL R + "cars/", the result is "cars/". With fewer than two
	 * entries the result is empty. An entry shorter than the root throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelPath = "";
		if (mURLList.size() > 1) {
			String strRoot = mURLList.get(0);
			String strCurURL = mURLList.get(mURLList.size() - 1);
			strRelPath = strCurURL.substring(strRoot.length());
		}
		return strRelPath;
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
	 * Reads album_name, image_pos, base_url and bookmark from the launching intent. base_url must
	 * be present, or the indexOf call below throws.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + strAlbumName);
		iImgPos = intent.getIntExtra("image_pos", 0);
		// Steps back one because next() steps forward again. An image_pos of 3 becomes 2 here and
		// 3 after next(), so the entry at index 3 is shown. A missing extra gives -1 here and
		// index 0 after next().
		iImgPos--;
		Log.i(TAG, "initData: image_pos=" + (iImgPos + 1));
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// The album counts as local when its URL contains the download directory. The root chosen
		// here decides both the local file prefix and the part cut off by getRelativePath.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		String strWebImgRootURL = Protocals.strHomeRootURL;
		// The album entries come from Protocals, keyed by the album URL, the web root and the
		// local wallpaper directory.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		mPath = DefUtils.strWallLocal;

		// next() is used rather than viewImg, so the last-image dialog appears when image_pos
		// already points at the final entry or past it.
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
			public void onClick(View view) {
				prev();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				next();
			}
		});

		// Create the ad programmatically with the ad size and the Publisher ID.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Initiate a generic request to load it with an ad.
		mAdView.loadAd(new AdRequest());

		// The ad view is built in code and appended to adlayout. It is hidden right away if an
		// earlier tap cleared mbAdView.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		if (!mbAdView) {
			mAdView.setVisibility(View.GONE);
		}
		// A tap hides the banner and clears the static flag, so it stays hidden in later instances
		// too.
		mAdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		animations = new ArrayList<Animation>();
		animations
				.add(AnimationUtils.loadAnimation(this,
						R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// Plays the first animation when the screen opens and advances iAnimPos, so the first
		// image shown by initData gets the second animation.
		mhsv.startAnimation(animations.get((iAnimPos++) % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only the previous button is toggled: it is hidden at index 0, which keeps prev() from
	 * stepping below the start of the album. The next button stays visible because next() handles
	 * the end with a dialog.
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
	 * At the last index it shows the goMoreImg dialog instead of advancing. With 5 entries, index
	 * 4 opens the dialog, and index 3 moves to 4 and shows it.
	 */
	private void next() {
		if (iImgPos >= (iAlbumnum - 1)) {
			// 到最后一张提示选择更多
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Works on the field iImgPos, which next() and prev() set before calling; the iPos argument is
	 * not read. An index outside the album does nothing at all, including no animation.
	 */
	public void viewImg(int iPos) {
		if ((iImgPos < mDataAlbum.size()) && (iImgPos >= 0)) {
			// Code 2 is handled as SHOW_PROGRESSBAR, so the progress views appear before the file
			// is looked up.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			// Element 1 of the array is the local path built by getObjectList, and whether that
			// file exists picks the branch below.
			String strLocalFile = (String) arrObjects[1];
			// use the local file if present, otherwise download it
			if (FileUtil.fileExist(strLocalFile)) {
				// The old pixels are freed before a second full-size bitmap is decoded. The field
				// is nulled so nothing reads the recycled bitmap.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = BitmapFactory.decodeFile(strLocalFile);

				if (mBitmap != null) {
					// The view shows the composed copy, while mBitmap keeps the original for
					// saving and wallpaper use.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					// decodeFile returns null for an unreadable file, which leaves the view empty.
					imgView.setImageBitmap(mBitmap);
				}

				// Code 3 is handled as DISMISS_PROGRESSBAR, which hides the progress views shown
				// above.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else {
				if (bConn && !bLocal) {
					// The flag lets the polling thread continue and lets the percent text update
					// for this download.
					mBitmap = null;
					bDownloading = true;
					QueryImgTask qit = new QueryImgTask();
					qit.execute(arrObjects);
				} else {
					// Tell the user there is neither local data nor a network
					myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			// 重新检测上下张按钮
			reajustbtn();
			
			redjustImgPos();
			// Each successful display advances the shared animation counter.
			mhsv.startAnimation(animations.get((iAnimPos++)
					% animations.size()));
		}
	}

	/**
	 * Scrolls the scroller toward the middle of the image. On large and normal screens it uses
	 * getOffsetX against a 960-pixel-wide reference and the inherited iScreenHeight; on smaller
	 * screens it scrolls by iScreenWidth. During a download mBitmap may be null, and getOffsetX
	 * then falls back to 240.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}
	
	/**
	 * Has no lower bound check of its own; it relies on reajustbtn hiding the button at index 0.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array for QueryImgTask: [0] remote URL, [1] local path, [2] download
	 * count string, [3] album entry name. For root L, relative path "cars/" and entry "sm_a.jpg",
	 * [1] is L + "cars/a.jpg". The replace call removes every "sm_" in the name, not just a
	 * prefix.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		// the full-size image has the thumbnail name without the "sm_" prefix
		String strBigName = album.name.replace("sm_", "");

		if (bLocal) {
			// In local mode
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			// In downloading mode
			arrObjects[0] = strImgUrl + strBigName;
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}

		Log.i(TAG, "arrObjects[0] = " + (String) arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + (String) arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + (String) arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + (String) arrObjects[3]);

		return arrObjects;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		// The directory comes from the M_DIR extra only after a successful save request. It is
		// joined directly with strFilename, so it must end with a separator.
		String strDir = "";
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		// Writes only when strFilename and strFilePath are both non-null. Any exception from
		// opening or writing the file is caught and dropped.
		try {
			if (bDownloadSuccess) {
				if (strFilename != null) {
					if (strFilePath != null) {
						strDir = strDir + strFilename;
						File file = new File(strDir);

						FileOutputStream fos = new FileOutputStream(file);

						if (mBitmap != null) {
							// Writes the current full-size bitmap as a JPEG at quality 100, then
							// broadcasts the file's URI.
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							Intent intent = new Intent("");
							intent.setData(Uri.fromFile(file));
							sendBroadcast(intent);
						}

						fos.close();
					}
				}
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
		// Back finishes the activity and still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save item is added in code with id 1002, which onOptionsItemSelected matches; the
		// inflated menu supplies set_wallpaper.
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);

		// 保存墙纸菜单
		menu.add(Menu.NONE, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, whether or not it was handled here.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// 保存墙纸
		case 1002:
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
	 * Appends the intent's bookmark string to bookmark.xml in the download directory.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * 设为墙纸
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		// Shows an indeterminate dialog, then composes and sets the wallpaper on a new thread so
		// the main thread keeps drawing the dialog. The dialog is dismissed after success and also
		// after an IOException.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.title_setWallpaper), getResources()
				.getString(R.string.msg_setWallpaper_body), true);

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
		// On a new thread, saves the original mBitmap as a PNG under strWallPath/version/<app
		// version>/, behind the same style of dialog.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.title_saveWallpaper), getResources()
				.getString(R.string.msg_setWallpaper_body), true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				/*
				 * Save wall paper to the same dir
				 */
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				/*
				 * Keep the position inside the album
				 */
				if (iImgPos < 0) {
					// A negative index becomes 0, and an index equal to the album size becomes size -
					// 1. The change is written back to the shared iImgPos.
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1];
				//get the formal file name
				strImgFile = strImgFile.substring((strImgFile.lastIndexOf(File.separator) + 1));
				// Keeps only the file name of the local path and places it in the version
				// directory. For example, L + "cars/a.jpg" becomes curVerWallPath + "a.jpg".
				strImgFile = curVerWallPath + strImgFile;
				/*
				 * Save the True image to version dir
				 */
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Asks getResizeScale for a size that fits the display and makes a scaled copy only when that
	 * size differs from the bitmap's own size.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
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
	 * Returns {width, height}, unchanged when the image fits. Example: a 1000x500 image on a
	 * 480x800 phone gives width ratio 2.08 and height ratio 0.625, so the result is {480, 240}.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		// resize only when the image exceeds the phone in some direction
		if ((iWImg > iWPhone) || (iHImg > iHPhone)) {
			double dRatioW = iWImg * 1.0d / iWPhone;
			double dRatioH = iHImg * 1.0d / iHPhone;
			// The larger ratio marks the side that overflows most. That side is pinned to the
			// phone and the other side is scaled by the same factor, which keeps the aspect ratio.
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * (iHPhone * 1.0d / iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (iWPhone * 1.0d / iWImg));
			}
		}

		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Shown when next() is pressed at the last image. OK returns RESULT_OK to the caller and
	 * finishes; Cancel keeps the viewer open on the same image.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.title_notice))
				.setMessage(
						getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Nothing
							}
						}).show();
	}

	public boolean isLargeScreen() {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);
		// Needs one side of at least 480 and one of at least 800, in either orientation. 480x800
		// and 800x480 pass; 320x480 fails the first test.
		if (((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
				&& ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same test with 320 and 480: 320x480 passes, while 240x320 and 320x240 fail.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= NORMAL_SCREEN_WIDTH))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param bm
	 * @param strFile
	 */
	void saveBitmap(Bitmap bm, String strFile) {

		// Missing parent directories are created first. The file itself is created by
		// FileOutputStream when the parents already exist.
		File file = new File(strFile);

		if (file.getParentFile().exists() == false) {
			File parentDir = file.getParentFile();
			parentDir.mkdirs();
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
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询指定图片
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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

		/**
		 * Reads the getObjectList array. The method returns true once work has started, and the
		 * image reaches the screen later through MyHandler, not through this task's result.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			// defined the return value
			boolean finishDownload = false;

			File file = new File((String) arrParams[1]);

			// If the file exists by now, its path is posted as NOTIFY_DATA and the progress views
			// are hidden; no download starts.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				finishDownload = true;

			} else {
				Log.i(TAG, "In downloading...");
				
				String bookFolderTMP = DefUtils.strWallTemp;
				// arrParams[2] must parse as an int. getObjectList supplies "1" in download mode,
				// and the value goes to MultiDownloadNew as its first argument.
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				
				final String strAlbumImage = (String)arrParams[1];
				final MultiDownloadNew multiDownload;
				multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1],
						bookFolderTMP);
				multiDownload.start();

				// The watcher thread polls MultiDownloadNew every 200 ms and posts the percentage
				// as text. It stops at 100 percent or as soon as bDownloading is false.
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {

						long dateStart = new Date().getTime();
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while ((multiDownload.getPercntInt() < 100)
								&& bDownloading) {
							try {
								Thread.sleep(200);
								long dateCurr = new Date().getTime();
								long currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}// while

						// NOTIFY_DATA with the local path is posted only for a complete download
						// while bDownloading is still true. Otherwise the progress views are just
						// hidden.
						Message m = new Message();
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);

					}//run

				});
				tdDownload.start();

				finishDownload = true;
			}

			// return the finishDownload variable
			return finishDownload;
		}
	}

	// ///////Communication Module////////////

	class MyHandler extends Handler {
		/**
		 * This handler's own codes. The outer class's constants with the same numbers are read
		 * with these meanings.
		 */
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

		/**
		 * These helpers post to this same handler, so the work runs later on the main looper
		 * rather than inside the caller.
		 */
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. Codes not listed here, such as -1 from an interrupted poll,
			// fall to default and are ignored.
			switch (msg.what) {
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// The percent text changes only while a download is marked active.
				if (bDownloading) {
					txtProgress.setText((String) msg.obj);
				}
				break;
			case NOTIFY_DATA:
				// msg.obj holds the local file path posted by QueryImgTask or by its watcher
				// thread.
				String strImgName = (String)msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				
				// As in viewImg, the old bitmap is freed before decoding the new file, and the
				// view gets the composed copy.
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

				// Hides the progress views, scrolls to the image and plays the next animation,
				// just as viewImg does for a local file.
				dismissProgress();
				redjustImgPos();
				mhsv.startAnimation(animations.get((iAnimPos++)
						% animations.size()));
				
				break;
			case SHOW_MSG:
				// The text comes from the "info" key of the message bundle. Both buttons only
				// close the dialog.
				Bundle bundle = msg.getData();

				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString("info"));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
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
									// Nothing
								}

							}).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Builds a canvas twice the screen width with the image in the middle and wrapped strips at
	 * both edges, drawn on white. Images 800 pixels tall or more are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		Bitmap bm = null;
		// create a bitmap for supplying to the canvas
		WindowManager wm = (WindowManager) getWindowManager();
		Display display = wm.getDefaultDisplay();
		final int iScreenWidth = display.getWidth();
		final int iScreenHeight = display.getHeight();
		final int iImgWidth = bmBackground.getWidth();
		final int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < 800) {
			final int deltaWidth = iScreenWidth * 2;
			int ivWidth = deltaWidth;
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

			final Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFFFFFFFF);

			if (isLargeScreen()) {
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;

				// fLeft is the margin on each side. For a 480x800 screen, ivWidth is 960 and fLeft
				// is (960 - 480) / 2 = 240.
				float fLeft = (float) ((float) (ivWidth - fXWidth) / 2);

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				// Three draws wrap the picture. The right 240 columns of the scaled image fill x 0
				// to 240, the whole image fills 240 to 720, and the left 240 columns fill 720 to
				// 960.
				Rect rtSrc = new Rect((bmpScale.getWidth() - Math.round(fLeft)),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (float) (iScreenHeight - fYHeight)
						/ 2, Math.round(fLeft), (iScreenHeight - fYHeight) / 2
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
				float fXWidth = (float) iScreenWidth;
				float fYHeight = (float) iScreenHeight;

				if (!isNormalScreen()) {
					// Screens below normal use a fixed 240x320 centre panel, centred vertically by
					// (iScreenHeight - 320) / 2.
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);

				float fLeft;
				fLeft = (float) ((float) (ivWidth - fXWidth) / 2);

				Rect rtSrc = new Rect((bmBackground.getWidth() - Math
						.round(fLeft)), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0,
						(float) (iScreenHeight - fYHeight) / 2,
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
		} else {
			return bmBackground;
		}

		return bm;
	}

	/**
	 * Stretches the whole source onto a new iWidth x iHeight bitmap without keeping its aspect
	 * ratio. The RGB_565 config drops any alpha channel.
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
	 * Returns the x scroll that centres an image fitted to a standard box, or a quarter of the box
	 * width when no overflow arises or the bitmap is null.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int offset;
		try {
			float fRatioI;
			float fRatioS;
			int scaleW;
			int scaleH;

			final int iImgWidth = bInimg.getWidth();
			final int iImgHeight = bInimg.getHeight();

			final int halfWidth = iStardWidth / 2;
			// 计算缩放比例
			fRatioI = (float) iImgHeight / iImgWidth;
			fRatioS = (float) iStardHeight / iStardWidth;

			// An image wider than the box, in proportion, is scaled to the box height. Example:
			// 2000x500 in 960x480 gives scaleW 1920 and offset (1920 - 960) / 2 = 480. A 600x800
			// image gets scaleW 960, which falls through to 240.
			if (fRatioI < fRatioS) {
				scaleW = iImgWidth * iStardHeight / iImgHeight;
				scaleH = iStardHeight;
			} else {
				scaleW = iStardWidth;
				scaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (scaleW > iStardWidth) {
				offset = (scaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + offset);

				return offset;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (iStardWidth / 4);
	}

	/**
	 * On screens that are not large, scales the image to the screen height (or 320 on small
	 * screens), keeping its aspect ratio, on a white canvas of that width. Large screens get the
	 * original bitmap back.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Bitmap bm = null;
		// create a bitmap for supplying to the canvas
		WindowManager wm = (WindowManager) getWindowManager();
		Display display = wm.getDefaultDisplay();
		final int iScreenWidth = display.getWidth();
		final int iScreenHeight = display.getHeight();
		final int iImgWidth = bmBackground.getWidth();
		final int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = (float) iScreenWidth;
			float fYHeight = (float) iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = fYHeight / ivWidth;
			
			// Example: a 320-pixel-high screen with an 800x600 image gives iScaleH 320 and iScaleW
			// 320 * 800 / 600 = 426.
			int iScaleH = (int) fYHeight;
			int iScaleW = iScaleH * iImgWidth / iImgHeight;
			
			ivWidth = iScaleW;
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);

			final Canvas canvas = new Canvas(bm);
			canvas.drawColor(0xFFFFFFFF);

			int iOffsetX = 0;
			int iOffsetY = 0;
			// iOffsetX stays 0 because ivWidth was just set to iScaleW. Only iOffsetY can move the
			// image, when 320 exceeds a shorter screen: on 320x240 it is (320 - 240) / 2 = 40.
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);
			
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} else {
			return bmBackground;
		}

		return bm;
	}

}
