/*
 * Shows one wallpaper at a time from an album list and moves forward and back through it by
 * position. Each picture is loaded from local storage, or downloaded first when it is missing.
 * onCreate builds the views and then runs initData, which builds the album list and calls next()
 * to show the first picture. viewImg either decodes an existing file, starts QueryImgTask, or
 * warns that there is no network. Download progress and completion come back as MyHandler messages
 * on the UI thread, which decode the file into mBitmap, recompose it with combinHImageS2B and
 * scroll the HorizontalScrollView. The menu actions then set mBitmap as wallpaper or save it on
 * worker threads.
 */
package com.quarilio.SMS.wallpaper;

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
import com.quarilio.SMS.R;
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
	private boolean bclickable = true;
	/**
	 * Set true before each download; the polling thread keeps running only while it holds, and
	 * MyHandler updates the percentage text only while it holds.
	 */
	private boolean bDownloading = true;
	private ImageView imgView;
	/**
	 * Full decoded picture for the current position. It is recycled before every new decode, and
	 * it is the source for setting, saving and exporting the wallpaper.
	 */
	private Bitmap mBitmap = null;
	private TextView txtProgress;
	private ProgressBar progressBar;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private boolean bDownloadSuccess = true;
	/**
	 * Zero-based index into mDataAlbum. next() raises it before showing, so the intent's
	 * "image_pos" of 3 becomes 2 here and then 3 on screen.
	 */
	private int iImgPos;
	private String strFilePath;

	private HorizontalScrollView mhsv;

	/**
	 * Pixel thresholds for isLargeScreen. Twice the width, 960, is also the reference width in
	 * redjustImgPos, and combinHImage uses the height to decide which images to recompose.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Always holds two entries after initData: a root (the download folder or the home root URL),
	 * then the image base URL. It is read only to compute strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Tail of the base URL beyond the root. getObjectList appends it to strLocalRoot to build each
	 * picture's local path.
	 */
	private String strRelativePath = "";
	private static final String TAG = "ImgActivity";
	/**
	 * True when the base URL lies inside the download folder; getObjectList then supplies no
	 * remote URL.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private AdView mAdView;
	private int iAlbumnum;
	private String strImgUrl;
	private String strFilename;

	private ProgressDialog progressDialog = null;
	private ArrayList<Animation> animations;
	private int iAnimPos = 0;
	/**
	 * Built while the activity is constructed on the main thread, so it handles messages from the
	 * download threads on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();

	private static String mPath;
	/**
	 * Static, so once the banner has been clicked, every later ImgActivity in the same process
	 * creates the banner hidden.
	 */
	private static boolean mbAdView = true;
	private String strAlbumName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.wp_image);
		// initView must come first, because initData ends in next(), and viewImg uses the views,
		// the buttons, mhsv and the animation list.
		initView();
		initData();
	}

	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private static final int REQUEST_SAVE = 1;

	/**
	 * Cuts the last entry at the length of the first entry, comparing no text. For example,
	 * "root/" (5 characters) and "root/a/b/" give "a/b/". With fewer than two entries it returns
	 * an empty string, and a last entry shorter than the first makes substring throw.
	 */
	private String getRelativePath(List<String> urlList) {
		String relativePath = "";
		if (urlList.size() <= 1) {
		} else {
			String strHomePath = urlList.get(0);
			String strLastPath = urlList.get(urlList.size() - 1);

			relativePath = strLastPath.substring(strHomePath.length());
		}
		return relativePath;
	}

	/**
	 * Hides the bar and the percentage text together, so neither stays on screen without the
	 * other.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	private void initData() {

		Intent intent = getIntent();
		// get parameter
		String album_name = intent.getStringExtra("album_name");
		strAlbumName = album_name;

		Log.i(TAG, "initData: album_name=" + album_name);

		iImgPos = intent.getIntExtra("image_pos", 0);
		// get real position
		iImgPos = iImgPos - 1;

		Log.i(TAG, "initData: image_pos=" + (iImgPos + 1));

		strImgUrl = intent.getStringExtra("base_url");

		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

		// A base URL containing the download folder marks an album already on the device. Its
		// pictures are read from that folder, and the relative path is measured from it. Otherwise
		// pictures are cached under strWallLocal, with the path measured from the home root URL.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		// Must be added second, so that getRelativePath treats it as the last entry.
		mDataURLList.add(strImgUrl);

		strRelativePath = getRelativePath(mDataURLList);

		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		// the strFilename is wallpaper name
		strFilename = album_name;
		String strWebImgRootURL = Protocals.strHomeRootURL;

		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		// Taken once here; next() compares the index against this count, not against the live list
		// size.
		iAlbumnum = mDataAlbum.size();
		
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);

		mPath = DefUtils.strWallLocal;
		// Going through next() rather than viewImg applies the one-step increment. If the index
		// already sits at the last entry, the end-of-album dialog opens instead of a picture.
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
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Initiate a generic request to load it with an ad
		mAdView.loadAd(new AdRequest());

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		// Respects the static flag, so a banner dismissed in an earlier instance stays hidden.
		if (mbAdView == false) {
			mAdView.setVisibility(View.GONE);
		}

		mAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		// Five animations are used in turn through iAnimPos++ % size: 0, 1, 2, 3, 4, 0 and so on.
		// This first run takes entry 0, and each later viewImg or finished download takes the
		// next.
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));

		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(ImgActivity.this.getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Hides Prev at index 0. Next stays visible because next() at the last index opens the
	 * end-of-album dialog instead of moving.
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

		// With 5 entries, index 4 opens the dialog and index 3 moves to 4. An empty list gives -1
		// >= -1, so the dialog opens at once.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();

		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * Indexes by the field iImgPos; both callers pass that same value as iPos.
	 */
	public void viewImg(int iPos) {
		// A position outside the list does nothing: no load, no button update and no scroll.
		if (iImgPos < mDataAlbum.size() && iImgPos >= 0) {

			// The bar appears before any load begins.
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

			// Availability matters only when no local copy exists; an existing file is shown even
			// offline.
			Boolean bConn = NetworkUtil
					.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String) arrObjects[1];
			strFilePath = strLocalFile;
			if (FileUtil.fileExist(strLocalFile)) {
				// The old picture's pixels are freed before the next decode. mBitmap is also
				// nulled, so a failed decode leaves it null rather than recycled.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					// The view shows a recomposed copy while mBitmap keeps the original picture.
					// On large screens combinHImageS2B returns the same bitmap.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

			} else if (bConn && !bLocal) {
				mBitmap = null;
				bDownloading = true;

				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				// With neither a file nor a network, the bar is hidden and a toast appears; the
				// view keeps whatever picture it showed before.
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(
						ImgActivity.this.getApplicationContext(), msgString,
						Toast.LENGTH_LONG);

				toast.show();

			}

			// These steps run even when a download has only just started. mBitmap is then null, and
			// MyHandler scrolls again once the new file is decoded.
			reajustbtn();
			redjustImgPos();
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		}
	}

	private void redjustImgPos() {
		// Every large screen also passes isNormalScreen, so this branch is taken whenever
		// isNormalScreen is true. It centres on the excess width of the picture fitted to a
		// 960-pixel-wide reference at the inherited screen height.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = LARGE_SCREEN_WIDTH * 2;

			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * The background step only starts the downloader and a polling thread, then returns at once.
	 * Completion reaches the UI through myHandler's NOTIFY_DATA, not through the task's result.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		/*
		 * param[0] : url filepath, param[1] : local filepath, param[2] : download thread count,
		 * param[3] : album name
		 */
		@Override
		protected Object doInBackground(Object... param) {
			Boolean result = true;
			File file = new File((String) param[1]);
			// A file that already exists is treated as a finished download: its path goes straight
			// to NOTIFY_DATA and the bar is hidden.
			if (file.exists()) {
				//message
				//obj: strImgName
				Message m=new Message();
				m.obj=(String) param[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				Log.i(TAG, "In downloading...");

				String bookFolderTMP = DefUtils.strWallTemp;
				// The thread count travels as a string; getObjectList puts "1" here for remote
				// albums.
				int startThread = Integer.parseInt((String) param[2]);
				Log.i(TAG, (String) param[0]);
				Log.i(TAG, (String) param[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) param[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) param[0], (String) param[1],
						bookFolderTMP);
				multiDownload.start();
				// Polls every 200 ms and posts the percentage as text, for example 42 becoming
				// "42%". The loop ends when the downloader reports 100 or bDownloading turns
				// false.
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long beginDate = new Date().getTime();
						long lastdata = 0;
						long lastDate = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);

								long endDate = new Date().getTime();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									// 误差经验值,只有下载数据变化的时候更新时间
									lastDate = endDate;
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);

							} catch (InterruptedException e) {

								// -1 matches no case in MyHandler, so only the base Handler
								// receives it, and polling continues.
								Message msgInterrupted = new Message();
								msgInterrupted.what = -1;
								myHandler.sendMessage(msgInterrupted);

							}
						}
						Message m = new Message();
						// Both conditions are tested again because the loop also ends when
						// bDownloading turns false. Only a complete download posts the file path
						// for decoding; anything else just hides the bar.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							// message
							// obj: strImgName
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						} else {
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();

			}
			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		protected void onPostExecute(String text) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

	}

	/**
	 * Builds the task arguments from an album entry. Every "sm_" in the name is removed, so
	 * "sm_beach.jpg" gives the remote URL strImgUrl + "beach.jpg" and the local path strLocalRoot
	 * + strRelativePath + "beach.jpg". Local albums get empty URL, count and name fields, since
	 * nothing needs downloading.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		// url filepath, local filepath, download thread count, album name
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		String strDir = "";
		// A directory is taken only from a successful save request; otherwise strDir stays empty
		// and the file name alone becomes the path.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			// Writes only when bDownloadSuccess holds and both strFilename and strFilePath are
			// non-null. The file is JPEG at quality 100, and any exception is swallowed.
			if (bDownloadSuccess && strFilename != null
					&& strFilePath != null) {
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
		} catch (Exception e) {

		}

	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key still goes on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);

		// The id is local to this method, so onOptionsItemSelected matches the literal 1002.
		final int ID_SET_SAVE = 1002;

		MenuItem saveItem = menu.add(0, ID_SET_SAVE, 0, R.string.menu_set_save);

		saveItem.setIcon(R.drawable.save_album);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones handled by neither case.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		case 1002:
			saveWallpaperFun();
			break;

		default:
			break;
		}
		return true;
	}

	public void setBookMark() {
		// Hands the intent's bookmark string to a BookMarkUtil built on bookmark.xml in the
		// download folder.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}

		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.title_setWallpaper), getResources()
				.getString(R.string.msg_setWallpaper_body), true);

		// Recomposes mBitmap as it stands when the thread runs. The dialog is dismissed even if
		// setWallpaper throws, because the IOException is caught before the dismiss.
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

	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}

		progressDialog = ProgressDialog.show(ImgActivity.this, getResources()
				.getString(R.string.title_saveWallpaper), getResources()
				.getString(R.string.msg_setWallpaper_body), true);

		new Thread(new Runnable() {
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				// Target folder is strWallPath/version/<app version>/, with the picture's file
				// name taken from its local path.
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;

				// iImgPos must >=0 and <album.size()

				if (iImgPos < 0) {
					iImgPos++;
				}
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);

				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1];
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);

				// Writes the current mBitmap, not the entry chosen above; only the file name comes
				// from that entry.
				saveBitmap(bmpCur, strImgFile);

				progressDialog.dismiss();
			}

		}).start();

	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		// getResizeScale returns the display-fitting size, and a scaled copy is made only when
		// that size differs from the picture's own.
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
	 * Fits the picture inside the phone box while keeping its aspect ratio, and leaves it alone
	 * when it already fits. The larger ratio decides the bound. A 1000x800 picture on 480x800
	 * gives ratios 2.08 and 1, so the result is 480 by 384. A 960x1600 picture gives equal ratios,
	 * so the width branch yields 480 by 800. Sizes are truncated by the int cast.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone) {
			if (iWImg > iWPhone || iHImg > iHPhone) {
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
		}

		return iSize;
	}

	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);

	}

	public void goMoreImg() {
		// OK returns RESULT_OK with an empty intent and closes the viewer, leaving the next step
		// to the caller; Cancel only closes the dialog.
		new AlertDialog.Builder(ImgActivity.this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								ImgActivity.this.setResult(RESULT_OK, intent);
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

	public boolean isLargeScreen() {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// These locals shadow the inherited screen fields and come fresh from the display metrics.
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;

		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		// False only when both sides fall below 480x800 in either orientation. 480x854 counts as
		// large, because 480 < 480 fails and 854 < 480 fails; 320x480 does not.
		return (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH)) ? false
				: true);

	}

	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// Same test with 320x480: 240x320 is not normal, while 320x480 is.
		return (((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT))
				|| ((iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH)) ? false
				: true);

	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Missing parent folders are created, and the empty file is created only in that case;
		// FileOutputStream would create it anyway.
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

		// PNG is lossless, so the quality argument has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// 为了得到左侧的空白部分,把图像再拉长一屏幕
		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(android.graphics.Color.WHITE);

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				// The picture is drawn in the middle, with its right part filling the left gap and
				// its left part filling the right gap. On a 480-wide screen the gap is 240: source
				// 240..480 goes to 0..240, source 0..480 goes to 240..720, and source 0..240 goes
				// to 720..960.
				float fLeft = (ivWidth - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), fYHeight + (iScreenHeight - fYHeight)
								/ 2);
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

				// Screens below normal use a fixed 240x320 box, centred vertically by the (screen
				// height − box height) / 2 offset.
				if (!isNormalScreen()) {
					fXWidth = 240f;
					fYHeight = 320f;

				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), fYHeight + (iScreenHeight - fYHeight)
								/ 2);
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
	 * Stretches the whole source into a new RGB_565 bitmap of exactly the given size, without
	 * keeping the aspect ratio and without alpha.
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
	 * Fits the picture to the reference box by height or by width and returns half of any width
	 * beyond the reference, which centres the scroll. A 1920x1080 picture against 960x800 scales
	 * to 1422 wide and gives (1422 − 960) / 2 = 231. A 480x800 picture fits at 960 and falls
	 * through to 960 / 4 = 240, as does a null bitmap, through the caught exception.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int result;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int scaledWidth = iStardWidth;
			int scaledHeight = iStardHeight;
			int halfWidth = scaledWidth / 2;
			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				// SH01C等高大于宽得比例手机
				scaledWidth = iImgWidth * iStardHeight / iImgHeight;
				scaledHeight = iStardHeight;
			} else {
				// LG-Optimus2x等宽大于高得比例手机
				scaledWidth = iStardWidth;
				scaledHeight = iImgHeight * iStardWidth / iImgWidth;
			}

			if (scaledWidth > iStardWidth) {
				result = (scaledWidth - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + result);
				return result;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		result = iStardWidth / 4;

		return result;
	}

	/**
	 * 图片高宽与屏幕高宽一致，不移动原始图像，只调整图像高宽
	 * 
	 * @param bmBackground
	 * @return
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the input back unchanged. Otherwise the picture is scaled to the box
		// height (the screen height, or 320 below normal) with a proportional width. On a 320x480
		// screen a 1000x800 picture becomes 600x480 on a white canvas 600 wide and one screen
		// tall.
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240f;
				fYHeight = 320f;

			}
			int ivWidth = (int) fXWidth * 2;
			float ratio = (float) iImgHeight / (float) iImgWidth; // 高宽比
			float scaleRatio = fYHeight / ivWidth; // 图像与背景高宽比
			int iScaleH = 0;
			int iScaleW = 0;

			iScaleH = (int) fYHeight;
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(android.graphics.Color.WHITE);
			int iOffsetX = 0;
			// The canvas width is set to the scaled width, so the horizontal offset stays 0; only
			// a box taller than the screen moves the picture down.
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			int iOffsetY = 0;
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
	 * Carries download results and progress from worker threads to the UI. Only NOTIFY_DATA,
	 * SHOW_PROGRESSBAR, DISMISS_PROGRESSBAR, SHOW_DOWNLOAD_PERCENT and SHOW_MSG have cases.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		
		private static final int SHOW_MSG=8;
		private static final String INFO="info";
		private static final String REMOTE_VERSION="remote_version";
		/**
		 * when the downloading is done
		 */
		private void notifyDataSetChanged() {
			// Sends NOTIFY_DATA with no obj, whereas the NOTIFY_DATA case reads obj as the path to
			// decode.
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA: {
				// obj must be the path of the finished file. The decode and recompose mirror
				// viewImg, after which the scroll is redone with the new picture and the next
				// animation runs.
				String strImgName=(String)msg.obj;

				Log.i(TAG, "Download ended: "+strImgName);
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
			}

			case SHOW_PROGRESSBAR:
				showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;

			case SHOW_DOWNLOAD_PERCENT:
				// Ignored once bDownloading is false, so late percentages can't overwrite the
				// text.
				if (bDownloading) {
					txtProgress.setText((String)msg.obj);
				}
				break;
				
			case SHOW_MSG:
			{
				// Message.getData creates an empty Bundle when none was set, so the dialog always
				// appears. The message is taken from the "info" key, and both buttons only close
				// it.
				Bundle bundle=msg.getData();
				if(bundle!=null){
					AlertDialog.Builder alertBuilder
					=new AlertDialog.Builder(ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
				
					alertBuilder=alertBuilder.setMessage(bundle.getString(INFO));
				
					alertBuilder.setPositiveButton("Never show", 
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						}
					}).show();
				}
			}
			}
			// Every message, handled here or not, then also goes to the base Handler.
			super.handleMessage(msg);
		}
	}
}
