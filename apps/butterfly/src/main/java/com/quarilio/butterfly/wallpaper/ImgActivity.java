/*
 * Shows the images of one album full-screen, one at a time, and lets the user step through them,
 * set the current one as wallpaper or save it. initData builds the album list from the intent and
 * calls next, which drives viewImg. viewImg either decodes a file already on disk or starts
 * QueryImgTask, whose polling thread posts progress and completion messages to MyHandler on the UI
 * thread. The current image is held in mBitmap; viewImg and MyHandler replace it, and the
 * wallpaper and save worker threads read it. Each image is reshaped by combinHImageS2B before
 * display, and redjustImgPos then scrolls the horizontal scroll view to an offset.
 */
package com.quarilio.butterfly.wallpaper;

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
import com.quarilio.butterfly.R;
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
import java.util.List;

public class ImgActivity extends BaseImgActivity {
	private static final String TAG = "ImgActivity";
	private static final int BUFFERSIZE = 1024;
	private static final int NOTIFY_CHANGED = 0;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_PROGRESS = 1;
	private static final int REQUEST_SAVE = 1;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ProgressBar progressBar;
	private TextView txtProgress;
	private boolean bclickable = true;
	/**
	 * Gates both the progress polling loop and the percent text; viewImg sets it to true before
	 * each download starts.
	 */
	private boolean bDownloading = true;
	private ImageView imgView;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Index into mDataAlbum of the image on screen; viewImg and saveWallpaperFun read this field
	 * rather than a parameter.
	 */
	private int iImgPos;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds two entries, the root first and the album URL last, and is used only to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strImgUrl;
	private String strAlbumName;
	private int iAlbumnum;
	private String strRelativePath = "";
	private String strPath;
	private String strFilename;
	private String strFilePath;
	private int iDownloadSize;
	private int iFileSize;
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Rolling counter; each use takes iAnimPos++ % animations.size(), so the five loaded
	 * animations play in turn.
	 */
	private int iAnimPos = 0;
	private ArrayList<Animation> animations;
	private AdView mAdView;
	private HorizontalScrollView mhsv;
	View.OnClickListener mOnClickListener;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Static, so after the banner is tapped once, every later instance in the same process also
	 * starts with the banner hidden.
	 */
	private static boolean mbAdView = true;
	private static String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);

		this.initView();
		this.initData();
	}

	private String getRelativePath(List<String> urlList) {
		String strRelativePath = "";

		if (urlList.size() > 1) {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);

			strRelativePath = strLast.substring(strFirst.length());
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

	/**
	 * Reads the intent extras and must run after initView, because its closing next() call reaches
	 * viewImg, which uses the views and animations. "base_url" must be present, since indexOf is
	 * called on it.
	 */
	private void initData() {
		Intent intent = getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		int iImgPos = intent.getIntExtra("image_pos", 0);
		// Stored one below the requested position because next() increments before showing;
		// image_pos 3 becomes 2 here and then 3 on screen.
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");
		// A base URL that contains the download directory means local mode. Files are then read
		// from the download root, and no remote URL is built for them.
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
		// The album list length bounds navigation: next() compares against iAlbumnum, and viewImg
		// compares against mDataAlbum.size().
		mDataAlbum = Protocals.getInstance().getCategories(this.strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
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

		// The banner is added to adlayout; tapping it hides it and clears the static flag for
		// later instances.
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView.loadAd(new AdRequest());

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);

		if (!mbAdView) {
			mAdView.setVisibility(View.GONE);
		}

		mAdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);

		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides Prev at index 0, so the button cannot take the index below zero. Next stays visible,
	 * because at the end it opens the last-image dialog instead.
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
	 * At the last index it asks whether to leave instead of advancing; with 10 images and iImgPos
	 * 9, the dialog opens. An empty list gives iAlbumnum 0, so the test 'iImgPos >= -1' is true
	 * and the dialog always opens.
	 */
	private void next() {
		if (iImgPos >= (iAlbumnum - 1)) {
			goMoreImg();
		} else {
			iImgPos += 1;
			viewImg(iImgPos);
		}
	}

	/**
	 * Ignores iPos and uses the field iImgPos; an out-of-range index does nothing at all, not even
	 * button or scroll updates.
	 */
	public void viewImg(int iPos) {
		if (iImgPos < mDataAlbum.size() && iImgPos >= 0) {
			// Message code 2 reaches MyHandler's SHOW_PROGRESSBAR case, so the bar becomes visible
			// until a DISMISS_PROGRESSBAR or NOTIFY_DATA message hides it.
			this.myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			Boolean bConn = NetworkUtil
					.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String) arrObjects[1];

			// A file already on disk is decoded right away on the UI thread. The previous bitmap
			// is recycled first, so only one full-size image is held at a time.
			if (FileUtil.fileExist(strLocalFile)) {
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}

				mBitmap = BitmapFactory.decodeFile(strLocalFile);

				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);

				} else
					imgView.setImageBitmap(mBitmap);

				this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else if (bConn && !bLocal) {
				// The download branch returns at once; the image arrives later through a
				// NOTIFY_DATA message to MyHandler.
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,
						Toast.LENGTH_LONG);
				toast.show();
			}

			// Runs in all three branches. In the download branch mBitmap is null here, so
			// NOTIFY_DATA scrolls again once the new one is decoded.
			reajustbtn();
			redjustImgPos();

			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}

	/**
	 * Screens that are neither large nor normal scroll to iScreenWidth. Others use getOffsetX
	 * against a 960-pixel-wide reference box that is as tall as the screen.
	 */
	private void redjustImgPos() {
		if (!isLargeScreen() && !isNormalScreen()) {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {
			mhsv.smoothScrollTo(getOffsetX(mBitmap, 960, iScreenHeight), 0);
		}
	}

	private void prev() {
		iImgPos -= 1;

		viewImg(iImgPos);
	}

	/**
	 * Builds the argument array for QueryImgTask: [0] remote URL, [1] local file path, [2]
	 * download thread count as a string, [3] thumbnail name. Dropping "sm_" turns the thumbnail
	 * name into the full-size name; "sm_a.jpg" gives strImgUrl + "a.jpg" remotely and strLocalRoot
	 * + strRelativePath + "a.jpg" locally. replace removes every occurrence of "sm_", not just a
	 * prefix.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object arrObjects[] = new Object[4];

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

	/**
	 * On a REQUEST_SAVE result, the returned "M_DIR" value is used as a prefix for strFilename.
	 * The current bitmap is written as JPEG at quality 100 and broadcast. Any exception is caught
	 * and dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);

		String strDir = "";

		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if ((bDownloadSuccess && strFilename != null) && strFilePath != null) {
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
	 * Back finishes the activity and still passes the key to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.wp_image_menu, menu);

		// Item id 1002 is added in code next to the inflated set_wallpaper item;
		// onOptionsItemSelected dispatches on these two ids.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case 1002:
			saveWallpaperFun();
			break;
		case R.id.set_wallpaper:
			setWallpaperFun();
			break;
		}

		return true;
	}

	/**
	 * Appends strBookMark to bookmark.xml inside the download directory.
	 */
	public void setBookMark() {
		final String bookMarkPath = DefUtils.strWallDownload + "bookmark.xml";
		BookMarkUtil bUtil = new BookMarkUtil(bookMarkPath, "bookmark");
		String strMark = this.strBookMark;
		bUtil.add(strMark);
	}

	/**
	 * Composing and setting the wallpaper run on a worker thread so the UI stays responsive. The
	 * indeterminate dialog is dismissed from that thread after setWallpaper returns or throws.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				this,
				this.getResources().getString(R.string.title_setWallpaper),
				this.getResources().getString(R.string.msg_setWallpaper_body),
				true);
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
	 * Writes the current bitmap as PNG into the wallpaper path's version/<app version>/ folder,
	 * using the file name from the entry's local path.
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this, this.getResources()
				.getString(R.string.title_saveWallpaper), this.getResources()
				.getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				
				// Pulls the shared index into range before the lookup: below 0 goes up by one,
				// and size or more goes down by one. The change is written back to the field from
				// this worker thread.
				if (iImgPos < 0)
					iImgPos += 1;

				if (iImgPos >= mDataAlbum.size())
					iImgPos -= 1;

				Protocals.Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String) arrObjects[1];
				
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);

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

		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);

		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;

		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg))
			resizeBmp = bitmap;
		else {
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);
		}

		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());

		return bitmapTmp;
	}

	/**
	 * Fits the image inside the phone size while keeping its aspect ratio, and returns it
	 * unchanged if it already fits. For a 1000x500 image on 480x800, ratioW is 2.08 and ratioH is
	 * 0.625, so width becomes 480 and height 500*480/1000 = 240.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = { iWImg, iHImg };

		if ((iWImg > iWPhone) | (iHImg > iHPhone)) {
			if ((iWImg > iWPhone) | (iHImg > iHPhone)) {
				double dRatioW = (double) iWImg / iWPhone;
				double dRatioH = (double) iHImg / iHPhone;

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

	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK to the caller and finishes; Cancel only closes the dialog, leaving the
	 * last image shown.
	 */
	public void goMoreImg() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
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
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * doInBackground only starts the download and a polling thread, then returns. Completion is
	 * reported by that thread through myHandler, not through the task's own result.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
		QueryImgTask() {
		}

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
			m.obj = iPercent + "%";

			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * params follows getObjectList's layout; params[2] must parse as an int, which holds for
		 * the remote case ("1").
		 */
		protected Object doInBackground(Object[] params) {
			Boolean bResult = true;
			File file = new File((String) params[1]);

			// If the file appeared in the meantime, it is sent straight to NOTIFY_DATA for
			// decoding.
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) params[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				Log.i(TAG, "In downloading...");

				int startThread;
				final String strAlbumImage = (String) params[1];
				String bookFolderTMP = DefUtils.strWallTemp;

				startThread = Integer.parseInt((String) params[2]);

				Log.i(TAG, (String) params[0]);
				Log.i(TAG, (String) params[1]);
				Log.i(TAG, bookFolderTMP);

				final MultiDownloadNew multiDownload;

				// The download goes through bookFolderTMP and has the local path as its target.
				// That path is what NOTIFY_DATA later decodes.
				multiDownload = new MultiDownloadNew(startThread,
						(String) params[0], (String) params[1], bookFolderTMP);
				multiDownload.start();

				// Polls the download progress and reports it to the handler
				Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currData = 0;
						long lastdata = 0;

						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);

						// Polls every 200 ms and posts the percent as text, until the download
						// reports 100 or bDownloading turns false.
						while ((multiDownload.getPercntInt() < 100)
								&& (bDownloading)) {
							Message m;

							try {
								Thread.sleep(200);

								currData = multiDownload.getFileDownloadTotal();

								if (currData != lastdata) {
									lastdata = currData;
								}

								m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								m = new Message();
								// Code -1 matches no case in MyHandler, so an interrupted sleep
								// only hands that message to the superclass; the loop goes on.
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}

						Message m = new Message();

						// Only an exact 100 while still downloading delivers the image. Any other
						// ending just hides the progress bar.
						if ((multiDownload.getPercntInt() != 100)
								|| (!bDownloading))
							m.what = MyHandler.DISMISS_PROGRESSBAR;
						else {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}

						myHandler.sendMessage(m);
					}
				});
				tdDownload.start();
			}

			return bResult;
		}
	}

	/**
	 * Created as a field of the activity, so its messages run on the activity's UI thread. This
	 * lets the worker threads touch views only through it.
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
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Shows the bundle's INFO text in an alert; both buttons only close it.
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder
							.setNegativeButton(
									"Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
				break;
			}
			// msg.obj carries the local file path. The old bitmap is recycled before decoding, and
			// a failed decode shows null, which clears the view.
			case NOTIFY_DATA: {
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
				} else
					imgView.setImageBitmap(mBitmap);

				dismissProgress();

				// Scrolls again here because mBitmap is only now the new image; getOffsetX depends
				// on its size.
				redjustImgPos();

				mhsv.startAnimation(animations.get(iAnimPos++
						% animations.size()));
				break;
			}
			case SHOW_PROGRESSBAR: {
				showProgress();
				break;
			}
			case DISMISS_PROGRESSBAR: {
				dismissProgress();

				break;
			}
			// Percent text is shown only while bDownloading holds, so late messages from a stopped
			// poll do not overwrite it.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
					txtProgress.setText((String) msg.obj);

				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Not large when both sides are below 480x800 in either orientation. For 480x854, 480 < 480
	 * fails the first test, and 854 < 480 fails the second, so it is large. For 320x480 the first
	 * test holds, so it is not large.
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

		if (((iScreenWidth < LARGE_SCREEN_WIDTH) && (iScreenHeight < LARGE_SCREEN_HEIGHT))
				|| ((iScreenWidth < LARGE_SCREEN_HEIGHT) && (iScreenHeight < LARGE_SCREEN_WIDTH))) {
			return false;
		}

		return true;
	}

	/**
	 * Same test with 320x480. For 240x320 both sides are smaller, so it is not normal; the
	 * compositing code then uses a fixed 240x320 size.
	 */
	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		if (((iScreenWidth < NORMAL_SCREEN_WIDTH) && (iScreenHeight < NORMAL_SCREEN_HEIGHT))
				|| ((iScreenWidth < NORMAL_SCREEN_HEIGHT) && (iScreenHeight < NORMAL_SCREEN_WIDTH))) {
			return false;
		}

		return true;
	}

	/**
	 * Creates missing parent directories before opening the stream. PNG is lossless, so the 100
	 * quality value has no effect on it.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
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
		} catch (Exception ex) {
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
	 * Builds a canvas twice the screen width, but only for images shorter than 800 px. The image
	 * fills the middle; the image's right edge is copied to the left strip and its left edge to
	 * the right strip. For a 480x800 screen, ivWidth is 960 and fLeft is 240. The middle 240..720
	 * holds the whole image, 0..240 holds the image's rightmost 240 source pixels, and 720..960
	 * holds its leftmost.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm;
		Display display;
		int iScreenWidth;
		int iScreenHeight;

		wm = getWindowManager();
		display = wm.getDefaultDisplay();

		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (iImgHeight < LARGE_SCREEN_HEIGHT) {
			int ivWidth = iScreenWidth * 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);

			// On large screens the image is first stretched to exactly the screen size, so the
			// source rectangles can use screen coordinates.
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;

				float fLeft = (ivWidth - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);

				Log.i(TAG, "bmScale1");

				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);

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

				// On small screens the destination band is a fixed 240x320, centred vertically in
				// the screen-height canvas.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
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

			canvas.save(31);
			canvas.restore();

			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Stretches to the exact target size without keeping aspect ratio; RGB_565 drops any alpha
	 * channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(31);
		canvas.restore();

		return bmScale;
	}

	/**
	 * Fits the image inside iStardWidth x iStardHeight. If the fitted width overflows the box, it
	 * returns half the overflow, which centres the image; otherwise it returns a quarter of the
	 * box width. For a 1920x1080 image in 960x800, 0.5625 < 0.833, so the width is 1920*800/1080 =
	 * 1422 and the offset is (1422-960)/2 = 231. A null bitmap throws, the exception is caught,
	 * and 960/4 = 240 is returned.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iOffsetX = 0;

		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iWidthAfterScal = iStardWidth;
			int iHeightAfterScal = iWidthAfterScal * iImgHeight / iImgWidth;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			int iScaleW = iStardWidth;
			int iScaleH = iHeightAfterScal;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}

			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
			} else {
				iOffsetX = iStardWidth / 4;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iOffsetX = iStardWidth / 4;
		}

		return iOffsetX;
	}

	/**
	 * Large screens get the bitmap back untouched. Otherwise the image is scaled to the band
	 * height, keeping its aspect ratio, and drawn on a white canvas as wide as the scaled image
	 * and as tall as the screen. On a 320x480 screen a 960x800 image becomes 576x480. Small
	 * screens use a 320-pixel band height, which leaves white below it.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			Bitmap bmScale;

			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}

			int ivWidth = (int) fXWidth * 2;

			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioView = fYHeight / ivWidth;
			int iScaleW = 0;
			int iScaleH = 0;

			iScaleH = (int) fYHeight;
			iScaleW = ((int) fYHeight * iImgWidth / iImgHeight);
			// Setting the canvas width to the scaled width makes iOffsetX always 0 below; only
			// iOffsetY can be positive, when the band is taller than the screen.
			ivWidth = iScaleW;

			bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);

			int iOffsetX = 0;
			if ((iScaleW - ivWidth) > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}

			int iOffsetY = 0;
			if ((iScaleH - iScreenHeight) > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}

			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(31);
			canvas.restore();

			bmBackground = bm;
		}

		return bmBackground;
	}

	/**
	 * Pixel thresholds used by isLargeScreen and isNormalScreen in either orientation;
	 * combinHImage also uses the 800 value as its image height cutoff.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
}
