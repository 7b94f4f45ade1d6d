/*
 * Shows one wallpaper image at a time from an album list, stepping with prev and next buttons, and
 * loads each full-size image from a local file when one exists or downloads it in the background
 * otherwise. initData builds the album list through Protocals and calls next() to show the first
 * image. viewImg either decodes the local file at once or starts QueryImgTask, whose watcher
 * thread polls MultiDownloadNew and posts messages to MyHandler. MyHandler then decodes the
 * finished file, pads it with combinHImageS2B, and scrolls and animates the HorizontalScrollView.
 * The options menu sets or saves the current mBitmap on worker threads behind a ProgressDialog.
 * mBitmap, iImgPos and bDownloading are shared by the UI thread, the handler and those worker
 * threads.
 */
package com.quarilio.favorite.wallpaper;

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
import com.quarilio.favorite.R;
import com.quarilio.favorite.SplashActivity;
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

	private static final int REQUEST_SAVE = 1;

	/**
	 * These outer codes are passed to myHandler, but MyHandler switches on its own codes, so each
	 * value runs whatever MyHandler case has the same number.
	 */
	private static final int NOTIFY_CHANGED = 0;

	private static final int SHOW_PROGRESS = 1;

	/**
	 * Value 2 lands in MyHandler's SHOW_PROGRESSBAR case, so sending it shows the progress bar and
	 * percent text.
	 */
	private static final int DISMISS_PROGRESS = 2;

	/**
	 * Value 3 lands in MyHandler's DISMISS_PROGRESSBAR case, so sending it hides the progress bar
	 * and percent text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;

	private String strAlbumName;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	private String strFilePath;

	private String strFilename;

	private String strPath;

	private ImageView imgView;
	
	private ProgressBar progressBar;

	private TextView txtProgress;

	/**
	 * Index into mDataAlbum of the image on screen. It starts one below the requested position
	 * because next() increments it before showing.
	 */
	private int iImgPos;

	private int iAlbumnum;

	/**
	 * Only read in onActivityResult, where it gates writing mBitmap to the chosen directory.
	 */
	private boolean bDownloadSuccess = true;

	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	private boolean bclickable = true;

	/**
	 * The download watcher loop keeps polling only while this is true, and MyHandler updates the
	 * percent text only while it is true. viewImg sets it to true before each download.
	 */
	private boolean bDownloading = true;

	/**
	 * The full decoded image behind the current view. It is recycled before every new decode and
	 * is the source for the set and save menu actions.
	 */
	private Bitmap mBitmap = null;

	private static String mPath;

	/**
	 * Holds two entries, a root first and the image URL last, and is used only to derive
	 * strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	/**
	 * The part of the image URL that follows the root. It is appended to strLocalRoot to form the
	 * local file path of each image.
	 */
	private String strRelativePath = "";

	private static final int BUFFERSIZE = 1024;

	/**
	 * True when base_url lies inside the download folder. In that case images are read only from
	 * strLocalRoot and getObjectList builds no remote URL.
	 */
	private Boolean bLocal = false;

	private String strLocalRoot = "";

	private String strImgUrl;

	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	private int iDownloadSize;

	private int iFileSize;

	/**
	 * These sizes are the thresholds used by isNormalScreen and isLargeScreen. The large width
	 * reuses the normal height of 480.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;

	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = NORMAL_SCREEN_HEIGHT;

	public static final int LARGE_SCREEN_HEIGHT = 800;

	private AdView adView;

	private static boolean mbAdView = true;

	View.OnClickListener mOnClickListener;

	private HorizontalScrollView mhsv;

	/**
	 * The view animations are cycled in order by iAnimPos modulo the list size, and a new one
	 * starts on each image change.
	 */
	private ArrayList<Animation> animations;

	private int iAnimPos = 0;

	/**
	 * It is created with the activity on the UI thread, so messages posted from worker threads are
	 * handled on that thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();

		setContentView(R.layout.wp_image);

		initView();
		initData();

	}

	/**
	 * Returns the last entry with the first entry's length cut from its front, so the last entry
	 * is expected to begin with the first. For example, "root/" and "root/wall/a/" give "wall/a/".
	 * A list with fewer than two entries gives "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath = "";
		if (mURLList.size() <= 1) {
			return "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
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
		Intent intent = getIntent();

		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		// With image_pos 3, iImgPos becomes 2 and the next() call at the end shows index 3. With
		// the default 0, it becomes -1 and next() shows index 0.
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		
		strBookMark = intent.getStringExtra("bookmark");

		// A base URL that contains the download folder is treated as already on disk. Its root is
		// then the download folder rather than the remote home root.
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
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl,
				strWebImgRootURL, DefUtils.strWallLocal);
		this.iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);
		mPath = DefUtils.strWallLocal;
		// With an empty album, iAlbumnum is 0 and iImgPos -1 already meets the end test, so the
		// "last image" dialog opens at once.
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
		// Banner slot 2 of SplashActivity.mAdsList. The ad is only added when that list has at
		// least three entries.
		int iIndex = 2;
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
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations
				.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Only the prev button is hidden at the first image. Next stays visible because moving past
	 * the last image opens goMoreImg.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}

	private void next() {
		// At the last index, the user is asked whether to leave rather than wrapping around.
		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	public void viewImg(int iPos) {
		// The bounds test uses the field iImgPos, not iPos. Both callers pass the field, so an
		// index out of range shows nothing.
		if (iImgPos < mDataAlbum.size() && iImgPos >= 0) {

			myHandler.sendEmptyMessage(DISMISS_PROGRESS);
			
			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
			Protocals.Album album = mDataAlbum.get(iImgPos);
			// Element 1 of the array is the local path where the full-size image is cached.
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String) arrObjects[1];
			if (FileUtil.fileExist(strLocalFile)) {
				// The previous bitmap is recycled before decoding so only one full image is held.
				if (mBitmap != null) {
					if (mBitmap.isRecycled() == false) {
						mBitmap.recycle();
						mBitmap = null;
					}
				}
				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					// Only the padded copy is shown. mBitmap keeps the original for the set and
					// save actions.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
				} else {
					// If decoding failed, mBitmap is null here and the view is cleared.
					imgView.setImageBitmap(mBitmap);
				}
				
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			} else if (bConn && !bLocal) {
				// bDownloading is raised before the task starts so the watcher loop and the
				// percent updates run.
				mBitmap = null;
				bDownloading = true;
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
				toast.show();
			}
			reajustbtn();
			redjustImgPos();
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}

	}

	private void redjustImgPos() {
		// On normal and large screens, the view scrolls by getOffsetX for a 960-wide box at the
		// inherited screen height. Smaller screens scroll to the inherited screen width.
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	/**
	 * It needs no lower bound here because prev is hidden at index 0, and viewImg ignores -1.
	 */
	private void prev() {
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds the parameters for QueryImgTask: [0] is the remote URL, [1] is the local path, [2] is
	 * the thread count as text, and [3] is the album name. The "sm_" prefix is stripped so both
	 * paths point at the full-size image rather than the thumbnail.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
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
		// When the save request returns OK, the directory from M_DIR becomes the prefix for
		// strFilename. Otherwise the prefix stays empty.
		if (requestCode == REQUEST_SAVE && resultCode == RESULT_OK) {
			strDir = data.getStringExtra("M_DIR");
		}
		try {
			if (bDownloadSuccess) {
				if (strFilename != null && strFilePath != null) {
					strDir += strFilename;
					File file = new File(strDir);
					FileOutputStream fos = new FileOutputStream(file);
					if (mBitmap != null) {
						// mBitmap is written as JPEG at quality 100, then a broadcast carries the
						// file's URI. Any exception in this block is dropped.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						Intent intent = new Intent("");
						intent.setData(Uri.fromFile(file));
						sendBroadcast(intent);
					}
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	}

	class QueryImgTask extends AsyncTask {
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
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

		@Override
		protected Object doInBackground(Object[] arrParams) {
			Boolean bResult = true;
			File file = new File((String) arrParams[1]);
			// A file already on disk is handed straight to the handler, which decodes it and hides
			// the progress bar.
			if (file.exists()) {

				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);

				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

			} else {
				Log.i(TAG, "In downloading...");
				
				
				
				String bookFolderTMP = DefUtils.strWallTemp;
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);

				final String strAlbumImage = (String) arrParams[1];
				
				// The download runs in MultiDownloadNew's own threads, and a separate watcher
				// thread reports on it. doInBackground therefore returns at once instead of
				// waiting for the file.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1],
						bookFolderTMP);
				multiDownload.start();
				Thread tdDownload = new Thread(new Runnable() {
					@Override
					public void run() {

						long currData, lastdata = 0;
						long currTime = new Date().getTime();
						
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percent as text, such as "45%", until
						// it reaches 100 or bDownloading drops.
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {
							try {
								Thread.sleep(200);
								currTime = new Date().getTime();
								currData = multiDownload.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";

								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message msgInterrupted = new Message();
								// The code -1 matches no MyHandler case, so an interrupted sleep
								// only posts a message that is ignored.
								msgInterrupted.what = -1;
								myHandler.sendMessage(msgInterrupted);
							}
						}

						Message m = new Message();
						// Only a download that finished while still enabled triggers a decode of
						// the file. Any other exit just hides the progress bar.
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
			}
			return bResult;
		}
	}

	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// The save item is added in code with id 1002, which onOptionsItemSelected matches by
		// value.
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

	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		// Composing and applying the wallpaper run off the UI thread. The dialog is dismissed from
		// that thread whether or not setWallpaper threw.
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
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				// iImgPos is clamped into the album range on this worker thread. An index below 0
				// goes up by one, and an index past the end goes down by one.
				if (iImgPos < 0)
					iImgPos++;
				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}
				Protocals.Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) getObjectList(album)[1];
				// The target is a per-version folder: strWallPath, then "version", then the app
				// version, then the local file's name after its last separator.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();

			}
		}).start();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp, bitmapTmp = null;
		int iSize[] = new int[2];
		int iWidthImg, iHeightImg, iWidthPhone, iHeightPhone;

		iHeightImg = bitmap.getHeight();
		iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;
		iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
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
	 * Fits the image inside the phone size while keeping the aspect ratio, along the tighter side.
	 * For example, 1000x500 on a 480x800 phone gives ratios 2.08 and 0.625, so the result is
	 * 480x240. An image already within the bounds is returned unchanged.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
		int[] iSize = new int[] { iWImg, iHImg };
		if (iWImg > iWPhone || iHImg > iHPhone || iWImg > iWPhone
				|| iHImg > iHPhone) {
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * ((double) iHPhone / (double) iHImg));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * ((double) iWPhone / (double) iWImg));
			}
		}
		return iSize;
	}

	/**
	 * 设置为墙纸
	 * 
	 */
	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * 提示下一张没有图片了，询问是否返回首页
	 */
	public void goMoreImg() {
		// OK returns RESULT_OK and finishes. Cancel only closes the dialog, and the image stays
		// the same.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();// 结束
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
	 * 判断是否为大屏幕
	 */
	public boolean isLargeScreen() {
		boolean bIsLargeScreen = true;
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;

		int iScreenHeight = metrics.heightPixels;

		float density = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + metrics.density);

		// Since && binds tighter than ||, a screen counts as not large only when it is under
		// 480x800 in either orientation. 480x800 is large, while 320x480 is not.
		if ((iScreenWidth < LARGE_SCREEN_WIDTH)
				&& (iScreenHeight < LARGE_SCREEN_HEIGHT)
				|| (iScreenWidth < LARGE_SCREEN_HEIGHT)
				&& (iScreenHeight < LARGE_SCREEN_WIDTH)) {
			bIsLargeScreen = false;
		}
		return bIsLargeScreen;
	}

	public boolean isNormalScreen() {

		boolean bIsNormalScreen = true;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// A screen counts as not normal only when it is under 320x480 in either orientation. For
		// example, 240x320 gives false.
		if ((iScreenWidth < NORMAL_SCREEN_WIDTH)
				&& (iScreenHeight < NORMAL_SCREEN_HEIGHT)
				|| (iScreenWidth < NORMAL_SCREEN_HEIGHT)
				&& (iScreenHeight < NORMAL_SCREEN_WIDTH)) {
			bIsNormalScreen = false;
		}
		return bIsNormalScreen;
	}

	void saveBitmap(Bitmap bm, String strFile) {
		File file = new File(strFile);
		// Missing parent folders are created first so the stream can open at the target path.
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

		// PNG is lossless, so the quality argument of 100 does not change the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		// Images 800 px tall or more are returned unchanged. Shorter ones go onto a canvas twice
		// the screen width, with the image in the middle and edge strips wrapped around on both
		// sides.
		if (iImgHeight < 800) {
			Bitmap bm = Bitmap.createBitmap(iScreenWidth * 2, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// On a 480x800 large screen, fLeft is (960-480)/2 = 240. The first draw puts the
				// scaled image's right 240 px into 0..240.
				float fLeft = (iScreenWidth * 2 - fXWidth) / 2;
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				Rect rtSrc = new Rect(
						bmpScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(
						0,
						(iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0;
				// The whole scaled image goes into the middle span 240..720.
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				// The image's left 240 px fill the right margin 720..960, so each margin shows the
				// opposite edge of the image.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = iScreenWidth * 2 - fLeft;
				rtDst.right = iScreenWidth * 2;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// Screens below normal size use a fixed 240x320 box instead of the real screen
				// size.
				if (isNormalScreen() == false) {
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (iScreenWidth * 2 - fXWidth) / 2;
				Rect rtSrc = new Rect(iImgWidth - Math.round(fLeft), 0,
						iImgWidth, iImgHeight);
				RectF rtDst = new RectF(
						0,
						(iScreenHeight - fYHeight) / 2,
						Math.round(fLeft),
						(iScreenHeight - fYHeight) / 2 + fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
				rtSrc.right = Math.round(fLeft);
				rtDst.left = iScreenWidth * 2 - fLeft;
				rtDst.right = iScreenWidth * 2;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else {
			return bmBackground;
		}
	}

	/**
	 * Stretches the whole source into exactly iWidth x iHeight without keeping the aspect ratio.
	 * RGB_565 drops any alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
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
	 * Fits the image into the reference box along its tighter side. If the scaled width overflows
	 * the box, half the overflow is returned so the view centres the image. For example, 2000x1000
	 * in a 960x800 box scales to 1600x800, which gives an offset of 320.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iScaleW, iScaleH, iHalfWidth, iOffsetX;

			iOffsetX = 0;
			iScaleW = 0;
			iScaleH = 0;
			iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / iImgWidth;
			float fRatioS = (float) iStardHeight / iStardWidth;

			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
				iScaleH = iStardHeight;
			} else {
				iScaleW = iStardWidth;
				iScaleH = iImgHeight * iStardWidth / iImgWidth;
			}
			if (iScaleW > iStardWidth) {
				iOffsetX = (iScaleW - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + iOffsetX);
				return iOffsetX;
			}
		} catch (Exception e) {

			e.printStackTrace();

		}

		// An image that fits the box width, such as 1000x2000 in 960x800, returns a quarter of the
		// box width, 240. A null bitmap also ends here, after its exception is caught.
		return iStardWidth / 4;
	}

	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();

		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		// Large screens get the original bitmap back. Other screens get the image scaled to the
		// box height with its aspect ratio kept.
		if (isLargeScreen() == false) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if (isNormalScreen() == false) {
				fXWidth = 240;
				fYHeight = 320;
			}
			int ivWidth = (int) fXWidth * 2;
			float fRatioImg = (float) iImgHeight / iImgWidth;
			float fRatioScreen = fYHeight / ivWidth;

			int iScaleW, iScaleH;

			iScaleH = (int) fYHeight;
			// The cast binds before the multiplication, so this is integer arithmetic. For
			// example, a 1000x800 image on a 320x480 screen becomes 600x480.
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			// the canvas is as wide as the scaled image
			ivWidth = iScaleW;

			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);

			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iOffsetX, iOffsetY;
			iOffsetX = 0;
			iOffsetY = 0;

			// ivWidth was set to iScaleW, so the horizontal offset stays 0 and the image starts at
			// the left edge.
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth) / 2;
			}
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			canvas.drawBitmap(bmScale, iOffsetX, iOffsetY, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else {
			return bmBackground;
		}
	}

	class MyHandler extends Handler {

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		
		/**
		 * These codes are separate from the outer class constants. Values arriving from the outer
		 * code are read against this table.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// NOTIFY_DATA carries the path of the finished file in obj. The old bitmap is
				// recycled before that file is decoded.
				String strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}
				if (mBitmap != null) {
					if (mBitmap.isRecycled() == false) {
						mBitmap.recycle();
						mBitmap = null;
					}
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
				// Percent text is only applied while a download is still enabled, so a late poll
				// cannot overwrite a stopped state.
				if (bDownloading)
					txtProgress.setText((String) msg.obj);
				break;

			case SHOW_MSG:
				// SHOW_MSG reads its text from the INFO key of the message's Bundle. Both dialog
				// buttons only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImgActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder
					.setPositiveButton("Never show",new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, int which) {   
                           
                        }   
                    })  
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {   
	                           
						}   
					})
					.show();
				}
				
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
