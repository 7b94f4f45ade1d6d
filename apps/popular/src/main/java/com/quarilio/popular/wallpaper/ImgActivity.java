/*
 * Shows one wallpaper image of an album at a time in a horizontal scroll view, stepping forward
 * and back through the album list built from the intent's base URL. Each image is looked up at a
 * local path first; if it is missing, the network is up and the album is not a local download,
 * QueryImgTask starts a MultiDownloadNew plus a polling thread that posts percent text and a
 * completion message to MyHandler. Before display the bitmap goes through combinHImageS2B and the
 * view is scrolled by redjustImgPos. The menu saves the current bitmap or sets it as wallpaper on
 * worker threads.
 */
package com.quarilio.popular.wallpaper;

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
import com.quarilio.popular.R;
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

	private static final int BUFFERSIZE = 1024;

	private static final int NOTIFY_CHANGED = 0;

	private static final int REQUEST_SAVE = 1;

	private ImageView imgView;

	private ImageButton btnPrev;

	private ImageButton btnNext;

	private boolean bclickable = true;

	private ProgressBar progressBar;

	/**
	 * Cleared by onDestroy; the download polling loop in QueryImgTask checks it each pass, so
	 * leaving the activity ends the loop and suppresses the final NOTIFY_DATA.
	 */
	private boolean bDownloading = true;

	private TextView txtProgress;

	/**
	 * These values share a Handler with MyHandler's own codes, so they are read by MyHandler's
	 * switch: 2 runs SHOW_PROGRESSBAR and 3 runs DISMISS_PROGRESSBAR.
	 */
	private static final int SHOW_PROGRESS = 1;

	private static final int DISMISS_PROGRESS = 2;

	private static final int SHOW_DOWNLOADPERCENT = 3;

	/**
	 * Cached size of mDataAlbum, set once in initData; next() compares against it to decide when
	 * the last image is reached.
	 */
	private int iAlbumnum;

	private int iDownloadSize;

	private int iFileSize;

	/**
	 * Index into mDataAlbum of the image on screen; initData stores one less than the intent
	 * position so that its call to next() lands on the requested one, and prev() can leave it at
	 * -1 briefly.
	 */
	private int iImgPos;

	private String strAlbumName;

	private String strFilePath;

	private String strFilename;

	private String strImgUrl;

	private String strPath;

	View.OnClickListener mOnClickListener;

	/**
	 * The full decoded image of the current position; it is recycled before a new decode replaces
	 * it, and saving, setting wallpaper and scroll offset all read it.
	 */
	private Bitmap mBitmap = null;

	private boolean bDownloadSuccess = true;

	private List<Album> mDataAlbum = new ArrayList<Album>();

	/**
	 * Holds two entries, the root followed by the album URL, so getRelativePath can cut the root
	 * off the album URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private String strRelativePath = "";

	/**
	 * True when the base URL contains the download folder; then images are only read from disk and
	 * no download is ever started.
	 */
	private Boolean bLocal = false;

	private String strLocalRoot = "";

	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	private ArrayList<Animation> animations;

	private HorizontalScrollView mhsv;

	/**
	 * Counts every animation start; taken modulo the five loaded animations, so each new image
	 * plays the next one in turn.
	 */
	private int iAnimPos = 0;

	private MyHandler myHandler = new MyHandler();

	public static final int LARGE_SCREEN_WIDTH = 480;

	public static final int LARGE_SCREEN_HEIGHT = 800;

	public static final int NORMAL_SCREEN_WIDTH = 320;

	public static final int NORMAL_SCREEN_HEIGHT = 480;

	/**
	 * initView must run before initData, because initData ends in next(), which draws into the
	 * views and starts an animation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.wp_image);
		initView();
		initData();
	}

	/**
	 * Returns the last entry with as many leading characters dropped as the first entry has; e.g.
	 * a 10-char root and an album URL of that root plus "cars/" yield "cars/". Assumes the last
	 * entry starts with the first; with fewer than two entries the result is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strResult;

		if (mURLList.size() <= 1) {
			strResult = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strResult = strLast.substring(strFirst.length());
		}
		return strResult;
	}

	private void dismissProgress() {
		this.progressBar.setVisibility(View.GONE);
		this.txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		this.progressBar.setVisibility(View.VISIBLE);
		this.txtProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads album name, one-based position, base URL and bookmark from the intent, chooses the
	 * local root, loads the album list and shows the first image.
	 */
	private void initData() {
		Intent intent = getIntent();
		String strAlbum = intent.getStringExtra("album_name");
		this.strAlbumName = strAlbum;
		Log.i("ImgActivity", "initData: album_name=" + strAlbum);
		int iPos = intent.getIntExtra("image_pos", 0);
		// Example: image_pos 3 stores 2, next() raises it to 3 and shows that index; a missing
		// extra gives -1, so next() shows index 0, or with an empty album opens the last-image
		// dialog.
		this.iImgPos = (iPos - 1);
		Log.i("ImgActivity", "initData: image_pos=" + iPos);
		String strUrl = intent.getStringExtra("base_url");
		this.strImgUrl = strUrl;
		Log.i("ImgActivity", "initData: strImgUrl=" + strUrl);

		this.strBookMark = intent.getStringExtra("bookmark");

		// Only containment is tested; the relative path below still assumes the URL begins with
		// the chosen root.
		int iIndex = strUrl.indexOf(DefUtils.strWallDownload);

		if (iIndex > -1) {
			this.bLocal = true;
			this.strLocalRoot = DefUtils.strWallDownload;
			this.mDataURLList.add(DefUtils.strWallDownload);
		} else {
			this.strLocalRoot = DefUtils.strWallLocal;
			this.mDataURLList.add(Protocals.strHomeRootURL);
		}
		this.mDataURLList.add(this.strImgUrl);
		this.strRelativePath = getRelativePath(this.mDataURLList);
		Log.i("ImgActivity", "initData: strRelativePath="
				+ this.strRelativePath);
		this.strFilename = strAlbum;
		String strWebImgRootURL = Protocals.strHomeRootURL;

		// The resulting list is what every position, button and download in this activity indexes.
		this.mDataAlbum = Protocals.getInstance().getCategories(
				this.strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);

		this.iAlbumnum = this.mDataAlbum.size();
		Log.i("ImgActivity", "initData: this.iAlbumnum=" + this.iAlbumnum);

		mPath = DefUtils.strWallLocal;
		// Displays the first image through the same bounds check the Next button uses.
		next();
	}

	/**
	 * Binds views and button handlers, adds the banner ad, loads the five animations used when
	 * images change, and plays the first one.
	 */
	private void initView() {
		this.imgView = ((ImageView) findViewById(R.id.image));
		if (this.imgView == null) {
			Log.i("ImgActivity", "imgView is null");
		}
		this.btnPrev = ((ImageButton) findViewById(R.id.prev1));

		this.btnNext = ((ImageButton) findViewById(R.id.next1));

		this.progressBar = ((ProgressBar) findViewById(R.id.img_progressbar));

		this.txtProgress = ((TextView) findViewById(R.id.txt_progress));
		this.txtProgress.setText("0%");

		this.btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImgActivity.this.prev();
			}
		});

		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImgActivity.this.next();
			}
		});

		// Create the adView
		this.mAdView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");

		// Initiate a generic request to load it with an ad
		this.mAdView.loadAd(new AdRequest());

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(this.mAdView);
		
		// mbAdView is static, so once a click hides the banner, later instances of this activity
		// in the same process start with it hidden.
		if(!mbAdView)
		{
			mAdView.setVisibility(View.GONE);
		}

		// a click on the banner hides it for the rest of the session
		mAdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});

		mhsv = (HorizontalScrollView) this.findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations
				.add(AnimationUtils.loadAnimation(this,R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));

		// iAnimPos++ makes the next change use the following animation.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast
				.makeText(getApplicationContext(),
						R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Hides Prev on the first image; Next stays visible because next() at the end opens the
	 * last-image dialog instead of moving.
	 */
	private void reajustbtn() {
		if (this.iImgPos <= 0) {
			this.btnPrev.setVisibility(ImageButton.GONE);
		} else {
			this.btnPrev.setVisibility(ImageButton.VISIBLE);
		}
		Log.i("ImgActivity", "=--------------------> bLocal =  " + bLocal);
	}

	/**
	 * Advances while another album entry exists; at the last index (or with an empty list) it asks
	 * whether to leave.
	 */
	private void next() {
		if (this.iImgPos >= this.iAlbumnum - 1) {
			goMoreImg();
		} else {
			this.iImgPos += 1;
			viewImg(this.iImgPos);
		}
	}

	private AdView mAdView;
	private static boolean mbAdView = true;
	private static String mPath;

	/**
	 * Reads the field iImgPos, not its argument, so callers set the field first. A local file is
	 * decoded at once; otherwise a download starts if the network is available and the album is
	 * remote; otherwise a no-data toast appears.
	 */
	public void viewImg(int iPos) {
		int iCurPos = this.iImgPos;
		int iSize = mDataAlbum.size();
		// Out-of-range indices, such as -1 after prev() on the first image, return before any view
		// change.
		if ((iCurPos >= iSize)||(iCurPos<0)) {
			return;
		}

		// DISMISS_PROGRESS is 2, which MyHandler handles as SHOW_PROGRESSBAR, so this shows the
		// bar and text; the local and offline branches then send 3 to hide them again.
		this.myHandler.sendEmptyMessage(DISMISS_PROGRESS);
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());

		Album album = this.mDataAlbum.get(this.iImgPos);
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];

		if (FileUtil.fileExist(strLocalFile)) {
			// The previous bitmap is recycled before decoding to release its pixel memory.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			mBitmap = BitmapFactory.decodeFile(strLocalFile);

			if (mBitmap != null) {

				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				this.imgView.setImageBitmap(bitmapTmp);
			} else {

				this.imgView.setImageBitmap(mBitmap);
			}

			this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
		} else if (bConn && !bLocal) {
			mBitmap = null;
			bDownloading = true;
			// arrObjects is passed whole as the task's parameters: remote URL, local path, thread
			// count and thumbnail name. The image appears later through MyHandler NOTIFY_DATA.
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		} else {
			this.myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			String msgString = getResources().getString(
					R.string.txt_no_wifi_data);
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}

		// Button state, scroll offset and animation are updated even while a download is still
		// running, so the offset then uses the previous bitmap or the fallback of getOffsetX.
		reajustbtn();

		redjustImgPos();
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
	}

	/**
	 * Screens that are neither large nor normal scroll to the screen width; others scroll to
	 * getOffsetX for a 960-wide target, which gives 240 when mBitmap is null.
	 */
	private void redjustImgPos() {
		if (!isLargeScreen() && !isNormalScreen()) {
			this.mhsv.smoothScrollTo(iScreenWidth, 0);
		} else {

			 int iWidth = 960;
			 this.mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth,iScreenHeight), 0);

		}
	}

	private void prev() {

		this.iImgPos -= 1;
		viewImg(this.iImgPos);
	}

	/**
	 * Builds the four-slot array used by viewImg and QueryImgTask: remote URL, local path,
	 * download thread count as a string, and thumbnail name. For local albums only the path is
	 * filled; the other slots are empty.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		// String.replace removes every "sm_", so "sm_cat.jpg" gives "cat.jpg", used for both the
		// remote URL and strLocalRoot + strRelativePath + "cat.jpg".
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

		Log.i("ImgActivity", "arrObjects[0] = " + arrObjects[0]);
		Log.i("ImgActivity", "arrObjects[1] = " + arrObjects[1]);
		Log.i("ImgActivity", "arrObjects[2] = " + arrObjects[2]);
		Log.i("ImgActivity", "arrObjects[3] = " + arrObjects[3]);
		return arrObjects;
	}

	/**
	 * Writes mBitmap as JPEG at quality 100 into the returned directory plus strFilename, then
	 * broadcasts the file URI.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("ImgActivity", "ImgActivity.requestcode=" + requestCode
				+ ", resultcode=" + resultCode);
		String strDir = "";
		// Only request 1 with RESULT_OK (-1) reads M_DIR; otherwise strDir stays empty and the
		// name alone becomes the path.
		if ((requestCode == 1) && (resultCode == -1)) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if ((this.bDownloadSuccess) && (this.strFilename != null)
					&& (this.strFilePath != null)) {
				strDir = strDir + this.strFilename;
				File file = new File(strDir);

				FileOutputStream fos = new FileOutputStream(
						file);

				if (this.mBitmap != null) {
					Bitmap bitmap = this.mBitmap;
					Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
					bitmap.compress(format, 100,
							fos);
					Intent intent = new Intent("");
					intent.setData(Uri.fromFile(file));
					sendBroadcast(intent);
				}
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing the flag stops the polling thread before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		bDownloading = false;
		super.onDestroy();
	}

	/**
	 * Back finishes the activity and is still passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// Item id 1002 is matched in onOptionsItemSelected to trigger saving; the inflated menu
		// supplies set_wallpaper.
		MenuItem saveItem = menu.add(0,
				1002, 0,
				R.string.menu_set_save);
		saveItem.setIcon(R.drawable.save_album);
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
			
		default:
			break;
		}
		return true;
	}

	/**
	 * Appends strBookMark, which may be null if the intent lacked the extra, to bookmark.xml in
	 * the download folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Captures mBitmap first so a later image change does not affect the worker thread; does
	 * nothing when no image is decoded yet.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.title_setWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// Calls the inherited setWallpaper(Bitmap) with the same rescaled bitmap used
					// on screen; an IOException is only printed and the dialog is still dismissed.
					ImgActivity.this.setWallpaper(combinHImageS2B(bmpCur));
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
		this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.title_saveWallpaper), getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			public void run() {
				String strVersion = DefUtils.getAppVersion(ImgActivity.this.getApplicationContext());
				// Target folder is strWallPath/version/<app version>/, so saves from different app
				// versions land in separate folders.
				String curVerWallPath = DefUtils.strWallPath
						+ "version" + File.separator
						+ strVersion + File.separator;
					// Clamps the index into the album before get().
					if (iImgPos < 0)
						iImgPos = iImgPos + 1;
					if (iImgPos >= mDataAlbum.size())
						iImgPos = iImgPos - 1;
					Album album = mDataAlbum.get(iImgPos);
					Object[] object = getObjectList(album);
					String strImgFile = (String)object[1];
					// Keeps only the file name after the last separator of the local path; e.g.
					// ".../cars/cat.jpg" becomes curVerWallPath + "cat.jpg".
					strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1, strImgFile.length());
					
					// saveBitmap writes PNG data under that name whatever its extension.
					saveBitmap(bmpCur,strImgFile);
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

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i("ImgActivity", "iSize[0] = " + iSize[0]);
		Log.i("ImgActivity", "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp = null;
		if ((iSize[0] == iWidthImg) && (iSize[1] == iHeightImg)) {
			resizeBmp = bitmap;
		} else
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],
					false);

		Log.i("ImgActivity", "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i("ImgActivity", "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return bitmapTmp;
	}

	/**
	 * Fits an image inside the phone size keeping its aspect ratio, binding on whichever side
	 * overflows more; e.g. 1000x500 on 480x800 gives ratios 2.08 and 0.63, so width binds and the
	 * result is 480x240. Images already fitting keep their size.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int[] iSize = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if ((iWImg <= iWPhone) && (iHImg <= iHPhone)) {
			return iSize;
		} else {
			double dRatioW = Double.valueOf(iWImg) / Double.valueOf(iWPhone);
			double dRatioH = Double.valueOf(iHImg) / Double.valueOf(iHPhone);
			if (dRatioH > dRatioW) {
				iSize[0] = (int) (iWImg * (Double.valueOf(iHPhone) / Double
						.valueOf(iHImg)));
				iSize[1] = iHPhone;
			} else {
				iSize[0] = iWPhone;
				iSize[1] = (int) (iHImg * (Double.valueOf(iWPhone) / Double
						.valueOf(iWImg)));
			}
		}
		return iSize;
	}

	/**
	 * Passes the stream straight to the inherited implementation.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Raw AsyncTask whose background step only starts the download and a watcher thread, so it
	 * returns almost immediately; completion reaches the UI through MyHandler messages.
	 */
	class QueryImgTask extends AsyncTask {
		public QueryImgTask() {
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = String.valueOf(iPercent) + "%";
			ImgActivity.this.myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * If the file already exists, NOTIFY_DATA with its path and a hide-progress message are
		 * posted; otherwise a MultiDownloadNew fetches slot 0 into slot 1 via the temp folder with
		 * the thread count parsed from slot 2.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {

			Boolean bResult = true;
			File file = new File((String) arrParams[1]);

			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				ImgActivity.this.myHandler.sendMessage(m);
				ImgActivity.this.myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				Log.i("ImgActivity", "In downloading...");

				String bookFolderTMP = DefUtils.strWallTemp;
				// Slot 2 is "1" for remote albums, so one download thread is used.
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i("ImgActivity", (String) arrParams[0]);
				Log.i("ImgActivity", (String) arrParams[1]);
				Log.i("ImgActivity", bookFolderTMP);

				final String strAlbumImage = (String) arrParams[1];

				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);
				multiDownload.start();
				// polls the download and reports its progress to the handler
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						Date currentDate = new Date();
						Date lastDate = currentDate;
						long lastdata = 0;
						ImgActivity.this.myHandler
								.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms, posting the percent as text, until the download
						// reports 100 or bDownloading is cleared.
						while ((multiDownload.getPercntInt() < 100)
								&& (bDownloading)) {

							try {
								Thread.sleep(200);
								currentDate = new Date();
								long currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
									lastDate = currentDate;
								}
								Message m = new Message();
								m.obj = String.valueOf(multiDownload
										.getPercntInt())
										+ "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								ImgActivity.this.myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt posts what -1, which MyHandler ignores, and polling
								// continues.
								Message msgInterrupted = new Message();
								msgInterrupted.what = -1;
								ImgActivity.this.myHandler.sendMessage(msgInterrupted);
							}
						}

						Message m = new Message();
						// On completion the local path goes out with NOTIFY_DATA so MyHandler can
						// check it still matches the image on screen.
						if (multiDownload.getPercntInt() == 100 && bDownloading) {
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;

						}
						else
						{
							// This value is 3, handled by MyHandler as DISMISS_PROGRESSBAR, so a
							// stopped download just hides the bar.
							m.what = SHOW_DOWNLOADPERCENT;
						}
						ImgActivity.this.myHandler.sendMessage(m);

					}
				});
				tdDownload.start();
			}

			return bResult;
		}
	}

	/**
	 * Runs on the thread that created the activity; all view updates from the download threads go
	 * through it.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";

		private static final String REMOTE_VERSION = "remote_version";

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;

		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;

		private MyHandler() {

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

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DISMISS_DIALOG:

				break;

			case NOTIFY_DATA:

				String strImgName = (String) msg.obj;
				Log.i("ImgActivity", "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}

				// The decoded bitmap replaces mBitmap; if decoding fails the view is set to null
				// and the bar is hidden anyway.
				mBitmap = BitmapFactory.decodeFile(strImgName);

				if (mBitmap != null) {

					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					ImgActivity.this.imgView.setImageBitmap(bitmapTmp);

				} else {

					ImgActivity.this.imgView.setImageBitmap(mBitmap);
				}

				ImgActivity.this.dismissProgress();

				// Scroll and animation are repeated here because viewImg ran them before this
				// bitmap existed.
				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++
						% animations.size()));
				break;

			case SHOW_PROGRESSBAR:
				showProgress();

				break;
			case DISMISS_PROGRESSBAR:
				// 进度条不显示
				dismissProgress();

				break;

			case SHOW_DOWNLOAD_PERCENT:
				// 显示下载进度
				if (bDownloading) {
					ImgActivity.this.txtProgress.setText((String) msg.obj);
				}

				break;

			case SET_PAGEINFO:
				break;

			// show prompt
			case SHOW_MSG:
				// Shows the "info" string from the message data in a two-button dialog; both
				// buttons only close it.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					builder.setMessage(bundle.getString("info"))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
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
	 * At the last image, OK returns RESULT_OK to the caller and finishes; Cancel leaves the user
	 * on the last image.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.tips_lastimg))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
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

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density = metrics.density;

		Log.i("ImgActivity", "iScreenWidth=" + iScreenWidth
				+ ", iScreenHeight=" + iScreenHeight + ", fDesity="
				+ metrics.density);
		// Orientation-independent test: the short side must reach 480 and the long side 800; e.g.
		// 480x800 and 800x480 pass, 320x480 fails.
		if (((iScreenWidth >= LARGE_SCREEN_WIDTH) || (iScreenHeight >= LARGE_SCREEN_HEIGHT))
				&& ((iScreenWidth >= LARGE_SCREEN_HEIGHT) || (iScreenHeight >= LARGE_SCREEN_WIDTH)))
			return true;
		else
			return false;
	}

	public boolean isNormalScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;

		// Same test with 320 and 480; 320x480 passes, 240x320 fails, and every large screen passes
		// too.
		if (((iScreenWidth >= NORMAL_SCREEN_WIDTH) || (iScreenHeight >= NORMAL_SCREEN_HEIGHT))
				&& ((iScreenWidth >= NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= NORMAL_SCREEN_WIDTH)))
			return true;
		else
			return false;
	}

	/**
	 * Creates missing parent folders, writes the bitmap as PNG (quality is ignored for PNG) and
	 * returns silently if the file cannot be opened.
	 */
	void saveBitmap(Bitmap bm, String strFile) {

		File strImgFolder = new File(strFile);

		if (!strImgFolder.getParentFile().exists()) {
			strImgFolder.getParentFile().mkdirs();
			try {
				strImgFolder.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strImgFolder);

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
	 * For images under 800 pixels tall builds a canvas twice the screen width and tiles the image
	 * in three strips: the centre shows it whole, the left strip shows its right edge and the
	 * right strip its left edge. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		if (iImgHeight < 800) {
			Bitmap bm = Bitmap.createBitmap(2 * iScreenWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			float fXWidth = 0, fYHeight = 0;

			if (isLargeScreen()) {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;

				// With fXWidth equal to the screen width, fLeft is half of it; e.g. width 480
				// gives fLeft 240, strips at 0-240, 240-720 and 720-960.
				float fLeft = ((2 * iScreenWidth) - fXWidth) / 2;

				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i("ImgActivity", "bmScale1");
				// On large screens the image is first stretched to screen size, so source
				// rectangles use screen coordinates.
				Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),
						0, iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft),
						(iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				Log.i("ImgActivity", "bmScale2");
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = 2 * iScreenWidth - fLeft;
				rtDst.right = 2 * iScreenWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				fXWidth = iScreenWidth;
				fYHeight = iScreenHeight;
				// Small screens draw the image into a 240x320 band centred vertically; e.g. height
				// 400 leaves 40-pixel white margins top and bottom.
				if(isNormalScreen()==false)
				{
					fXWidth = 240;
					fYHeight = 320;
				}
				Log.i("ImgActivity", "fXWidth = " + fXWidth);
				Log.i("ImgActivity", "fYHeight = " + fYHeight);
				float fLeft = ((2 * iScreenWidth) - fXWidth) / 2;
				Rect rtSrc = new Rect(bmBackground.getWidth()
						- Math.round(fLeft), 0, bmBackground.getWidth(),
						bmBackground.getHeight());
				RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2, Math.round(fLeft),
						(iScreenHeight-fYHeight)/2+fYHeight);
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);

				rtSrc.right = Math.round(fLeft);
				rtDst.left = 2 * iScreenWidth - fLeft;
				rtDst.right = 2 * iScreenWidth;
				canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else
			return bmBackground;
	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight without keeping aspect ratio; RGB_565
	 * drops any alpha.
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
	 * Scales the image to cover the target box keeping aspect ratio and returns half the overflow
	 * width; e.g. 600x400 into 960x800 binds on height, gives width 1200 and offset 120.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		try {
			int iWidth, iHeight;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();

			int iX = iStardWidth / 2;

			float fRatioI = iImgHeight / (float) iImgWidth;
			float fRatioS = iStardHeight / (float) iStardWidth;

			if (fRatioI < fRatioS) {
				iHeight = iStardHeight;
				iWidth = iImgWidth * iHeight / iImgHeight;
			} else {
				iWidth = iStardWidth;
				iHeight = iImgHeight * iWidth / iImgWidth;
			}

			// If the scaled width does not exceed the target, or the bitmap is null or has zero
			// size and throws, the fallback of a quarter of the target width (240 for 960) is
			// used.
			if (iWidth > iStardWidth) {
				iX = (iWidth - iStardWidth) / 2;
				Log.i("ImgActivity", "getOffsetX=" + iX);
				return iX;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int iX = iStardWidth / 4;
		return iX;
	}

	/**
	 * Below the large class, scales the image to a fixed height (the screen height, or 320 on
	 * small screens) keeping aspect ratio and draws it on a white canvas of screen height. Large
	 * screens get the bitmap unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();

		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(isNormalScreen()==false)
			{
				fXWidth = 240;
				fYHeight = 320;
			}
			fXWidth = 2 * (int) fXWidth;
			float fRatioS = fXWidth / iImgWidth;
			float fRatioH = fYHeight / (fXWidth);

			// scale the image to the target height, keeping its aspect ratio
			int iScaleHeight = (int) fYHeight;
			// Integer arithmetic; e.g. a 960x800 image at height 480 becomes 576 wide. A zero
			// image height would throw ArithmeticException.
			int iScaleWidth = iScaleHeight * iImgWidth / iImgHeight;
			int iViewWidth = iScaleWidth;

			Bitmap bmpScale = ScaleBitmap(bmBackground, iScaleWidth,
					iScaleHeight);

			// The canvas is exactly the scaled width, so the view can scroll across the whole
			// image.
			Bitmap bm = Bitmap.createBitmap(iViewWidth, iScreenHeight,
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			int iLeft = 0;
			int iTop = 0;
			if (iScaleWidth - iViewWidth > 0)
				iLeft = (iScaleWidth - iViewWidth) / 2;

			// When the scaled image is taller than the screen, the negative top offset centres it
			// vertically and crops both ends equally.
			if (iScaleHeight - iScreenHeight > 0)
				iTop = (iScreenHeight - iScaleHeight) / 2;
			canvas.drawBitmap(bmpScale, iLeft, iTop, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		} else
			return bmBackground;
	}

}
