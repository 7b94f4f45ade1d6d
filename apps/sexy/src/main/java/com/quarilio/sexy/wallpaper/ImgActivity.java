/*
 * Shows one album image at a time in a horizontal scroll view, lets the user step forward and back
 * through the album, and lets them set or save the shown image as wallpaper. onCreate builds the
 * views first, then initData works out whether the album sits under the download folder or the
 * remote root, fetches the album list and calls next() to show the first image. viewImg decodes a
 * cached file when one exists; otherwise QueryImgTask starts a MultiDownloadNew and a polling
 * thread that post progress and completion messages to MyHandler on the UI thread. MyHandler
 * decodes the finished file into mBitmap, the single bitmap shared by display, save and
 * set-wallpaper, and every image change re-scrolls and re-animates the scroll view.
 */
package com.quarilio.sexy.wallpaper;

import android.app.Activity;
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
import com.quarilio.sexy.R;
import com.quarilio.sexy.SplashActivity;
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
 * fullScreen(), iScreenWidth and iScreenHeight are used below without being declared in this
 * class, so they come from BaseImgActivity.
 */
public class ImgActivity extends BaseImgActivity {

	private static final String TAG = "ImgActivity";
	private HorizontalScrollView mhsv;
	private ArrayList<Animation> animations;
	/**
	 * Incremented each time an animation starts and taken modulo the list size, so the five
	 * animations play in turn and repeat.
	 */
	private int iAnimPos = 0;
	private AdView adView;
	private boolean bclickable = true;
	/**
	 * Set true in viewImg before each download; the polling loop stops once it is false, and
	 * MyHandler ignores percent updates while it is false.
	 */
	private boolean bDownloading = true;
	/**
	 * Recycled before each new decode and read by save, set-wallpaper and onActivityResult; it is
	 * null whenever the last decode failed.
	 */
	private Bitmap mBitmap = null;
	private static boolean mbAdView = true;
	/**
	 * Read only in onActivityResult, and nothing in this class assigns it after initialisation.
	 */
	private boolean bDownloadSuccess = true;
	private static String mPath;
	private static final int NOTIFY_CHANGED = 0;
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Holds the root and then the base URL, and is used only to derive strRelativePath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strFilename, strFilePath, strImgUrl, strAlbumName,
	strRelativePath = "";
	private String strPath;
	/**
	 * True when the base URL lies under the download folder; images are then read from disk and no
	 * download is ever started.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private int iAlbumnum;
	/**
	 * Zero-based index into mDataAlbum of the shown image. initData stores image_pos minus one, so
	 * the first next() lands on index image_pos.
	 */
	private int iImgPos;
	private ProgressDialog progressDialog = null;
	/**
	 * Pixel thresholds read by isNormalScreen and isLargeScreen, which test them in both
	 * orientations.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	private ProgressBar progressBar;
	/**
	 * MyHandler switches on its own constants, whose values differ from these; a message must
	 * carry MyHandler's codes to be handled.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;
	private TextView txtProgress;
	private static final int BUFFERSIZE = 1024;
	/**
	 * Created while the activity is being constructed on the UI thread, so messages posted from
	 * download threads are handled on that thread.
	 */
	private MyHandler myHandler = new MyHandler();
	private int iDownloadSize, iFileSize;
	private static final int REQUEST_SAVE = 1;
	View.OnClickListener mOnClickListener;

	private ImageButton btnPrev, btnNext;
	private ImageView imgView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		initView();
		initData();

	}

	private String getRelativePath(List<String> mURLList) {
		int nSize = mURLList.size();
		String relativePath = "";
		if (nSize > 1) {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(nSize - 1);
			relativePath = strLast.substring(strFirst.length(),
					strLast.length());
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

	/**
	 * Reads the extras album_name, image_pos, base_url and bookmark. base_url must be present,
	 * because indexOf is called on it straight away.
	 */
	private void initData() {
		Intent intent = getIntent();
		String stralbumname;

		stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);
		int iImgPos = intent.getIntExtra("image_pos", 0);
		this.iImgPos = iImgPos - 1;
		Log.i(TAG, "initData: image_pos=" + iImgPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// Any base URL containing the download folder path is treated as local, and local paths
		// are then built from that folder.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1)

		{
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;

			// The root goes in first so that getRelativePath strips it and keeps only the album's
			// sub-path.
			mDataURLList.add(DefUtils.strWallDownload);
		} else {
			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}

		mDataURLList.add(strImgUrl);
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);
		this.strFilename = stralbumname;

		String strWebImgRootURL = Protocals.strHomeRootURL;

		// iAlbumnum is fixed here and bounds both next() and viewImg.
		mDataAlbum = Protocals.getInstance().getCategories(
				strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);
		iAlbumnum = mDataAlbum.size();

		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		mPath = DefUtils.strWallLocal;
		// Example: image_pos 3 sets iImgPos to 2, and next() raises it to 3 and shows entry 3. If
		// image_pos is already the last index, the end-of-album dialog opens at once.
		next();
	}

	private void initView() {
		this.imgView = (ImageView) this.findViewById(R.id.image);
		if (imgView == null)
			Log.i(TAG, "imgView is null");
		btnPrev = (ImageButton) this.findViewById(R.id.prev1);
		btnNext = (ImageButton) this.findViewById(R.id.next1);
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
		// The banner uses the third id in SplashActivity.mAdsList and is added only when the list
		// has at least three entries.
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
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		
		// Plays animation 0 and leaves iAnimPos at 1, so the next image change plays animation 1.
		mhsv.startAnimation(animations.get(iAnimPos++
				% animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Prev is hidden on the first image. Next always stays visible, because reaching the end opens
	 * a dialog instead of moving on.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0)
			btnPrev.setVisibility(View.GONE);
		else
			btnPrev.setVisibility(View.VISIBLE);
		
		Log.i(TAG,"=--------------------> bLocal =  "+bLocal);
	}

	/**
	 * At or past index iAlbumnum - 1 the dialog opens instead of advancing. With an empty album
	 * iAlbumnum is 0, so the test iImgPos >= -1 holds and the dialog opens.
	 */
	private void next() {

		if (iImgPos >= iAlbumnum - 1) {
			goMoreImg();
		} else {
			iImgPos += 1;
			this.viewImg(iImgPos);
		}
	}

	/**
	 * iPos is ignored and iImgPos is read instead; an out-of-range index returns before anything
	 * changes. Codes 2 and 3 are MyHandler's SHOW_PROGRESSBAR and DISMISS_PROGRESSBAR.
	 */
	public void viewImg(int iPos) {
		if (iImgPos >= mDataAlbum.size() || iImgPos < 0)
			return;
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		Protocals.Album album = mDataAlbum.get(iImgPos);
		
		// Slot 1 is the local cache path, which is checked first so a cached image never triggers
		// a download.
		Object[] arrObjects = getObjectList(album);
		String strLocalFile = (String) arrObjects[1];
		if (FileUtil.fileExist(strLocalFile)) {

			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			// If decoding fails, the view is given the null bitmap and so shows nothing.
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if(mBitmap != null){
				Bitmap bitmapTmp = null;
				// On screens that are not large, this returns a new bitmap scaled to the display
				// height; the original is kept in mBitmap.
				bitmapTmp = combinHImageS2B(mBitmap);
	
				imgView.setImageBitmap(bitmapTmp);
			}else
				imgView.setImageBitmap(mBitmap);
			
			
			
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else if (bConn && !bLocal) {

			mBitmap = null;
			bDownloading = true;
			QueryImgTask qit = new QueryImgTask();
			qit.execute(arrObjects);
		}else{
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			
		}
		// On the download path mBitmap is null at this point; MyHandler scrolls again after the
		// new file is decoded.
		reajustbtn();
		redjustImgPos();
		mhsv.startAnimation(animations.get(iAnimPos++
				% animations.size()));
	}

	/**
	 * 960 - (960 - x) equals x, so the view scrolls to getOffsetX. Example: a 1200x800 image with
	 * an 800-pixel screen height gives 120. With a null bitmap getOffsetX falls back to 240.
	 * Screens below the normal thresholds scroll to iScreenWidth instead.
	 */
	private void redjustImgPos(){
		
		if(isLargeScreen()||isNormalScreen())
			mhsv.smoothScrollTo(960 -(960 - getOffsetX(mBitmap, 960,
				iScreenHeight)), 0);
		else
		{
			mhsv.smoothScrollTo((int)iScreenWidth, 0);
		}
	}

	/**
	 * reajustbtn hides Prev at index 0, so this normally steps back from index 1 or higher.
	 */
	private void prev() {
		iImgPos -= 1;
		this.viewImg(iImgPos);

	}

	// 0: remote URL, 1: local file, 2: download thread count, 3: thumbnail name
	private Object[] getObjectList(Protocals.Album album) {
		
		// Dropping the "sm_" prefix from the thumbnail name gives the full image name. For
		// example, "sm_a.jpg" with relative path "cars/" gives the local path root + "cars/a.jpg"
		// and the remote URL base + "a.jpg". Local albums leave slots 0, 2 and 3 empty, since
		// nothing is downloaded.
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
			// One download thread, stored as a string that doInBackground parses back with
			// Integer.parseInt.
			arrObjects[2] = (String.valueOf(1));
			arrObjects[3] = album.name;
		}
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		
		return arrObjects;
	}

	/**
	 * With REQUEST_SAVE and RESULT_OK, the M_DIR extra becomes a prefix to strFilename; otherwise
	 * the path is just strFilename. mBitmap is written as a quality-100 JPEG, and every exception
	 * is silently dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String strDir = "";
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode="
				+ resultCode);
		if ((requestCode == REQUEST_SAVE) && (resultCode == Activity.RESULT_OK)) {
			strDir = data.getStringExtra("M_DIR");
		}

		try {
			if (bDownloadSuccess && strFilename != null && strFilePath != null) {
				FileOutputStream fos;
				strDir = strDir +  strFilename;

				File file = new File(strDir);

				fos = new FileOutputStream(file);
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
	 * Back finishes the activity and still passes the key to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every case reads or changes activity views and fields, so it must only run on the UI thread
	 * it was created on.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch ((int) msg.what) {
			// msg.obj must be the decoded file's path, as QueryImgTask sends it. The old bitmap is
			// recycled before the new one replaces it.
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
				Bitmap bitmapTmp = null;
				if(mBitmap != null){
						bitmapTmp = combinHImageS2B(mBitmap);
						
						imgView.setImageBitmap(bitmapTmp);
						
				}else
					imgView.setImageBitmap(mBitmap);
				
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
			// Late percent messages from a polling thread are dropped once bDownloading is false.
			case SHOW_DOWNLOAD_PERCENT:
				if (bDownloading)
					txtProgress.setText((String) msg.obj);
				break;
			// Shows the bundle's INFO string in a dialog whose two buttons only dismiss it.
			case SHOW_MESSAGE: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})

							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
				break;

			default:
				break;
			}
			// Unknown codes, such as the -1 sent on interruption, fall through to default and then
			// reach this call.
			super.handleMessage(msg);
		}

		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MESSAGE = 8;

		/**
		 * Sends NOTIFY_DATA with no obj, so the file path is null in that case.
		 */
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
	 * Raw AsyncTask whose parameter array is the four-slot array from getObjectList.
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

		/**
		 * If the file has appeared since viewImg checked, it is handed straight to MyHandler.
		 * Otherwise the download and a polling thread are started and true is returned at once, so
		 * the task ends while the download continues.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {

			File file = new File((String) arrParams[1]);
			if (file.exists()) {
				Message m = new Message();
				m.obj = (String) arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				Log.i(TAG, "In downloading...");

				final MultiDownloadNew multiDownload;
				String bookFolderTMP = DefUtils.strWallTemp;
				// Slot 2 holds the thread count as a string; an empty slot would make parseInt
				// throw, but viewImg only starts this task for remote albums.
				int startThread = Integer.parseInt((String) arrParams[2]);
				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage;
				strAlbumImage = (String) arrParams[1];
				multiDownload = new MultiDownloadNew(startThread,
						(String) arrParams[0], (String) arrParams[1],
						bookFolderTMP);
				multiDownload.start();

				// Polls every 200 ms until the download reports 100 percent or bDownloading turns
				// false, posting the percent text each time.
				Thread tdDownload = new Thread(new Runnable() {

					@Override
					public void run() {
						long ltimestart = new Date().getTime();
						long lastdata = 0;
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						while (multiDownload.getPercntInt() < 100
								&& bDownloading) {

							try {
								Thread.sleep(200);
								long currData = new Date().getTime();
								long ldataSize = multiDownload
										.getFileDownloadTotal();
								if (ldataSize != lastdata) {
									ltimestart = currData;
									lastdata = ldataSize;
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
						}
						// Code 1 is MyHandler.NOTIFY_DATA, so a completed download with
						// bDownloading still true decodes the new file. Any other exit only hides
						// the progress bar.
						Message m = new Message();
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

			return true;
		}
	}

	/**
	 * Adds the save item with id 1002 alongside the inflated menu's set_wallpaper item.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both actions run on worker threads behind a progress dialog; true is returned for every
	 * item.
	 */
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
	};

	/**
	 * Appends strBookMark to bookmark.xml in the download folder.
	 */
	public void setBookMark() {

		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);

	}

	/**
	 * Builds the same display-height bitmap that is shown, then passes it to the inherited
	 * setWallpaper(Bitmap) on a worker thread. IOException is only logged.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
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
	/**
	 * The file goes into strWallPath + "version/<app version>/" and takes the cached file's name.
	 * The index is moved up by one when it is below 0 and down by one when it is at or past
	 * the list size, and the change stays in iImgPos; with five entries, -1 becomes 0.
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				
				String curVerWallPath = DefUtils.strWallPath
						+ "version"+File.separator+strVersion+File.separator;
				
				if(iImgPos <0){
					iImgPos ++;
				}
				if(iImgPos >= mDataAlbum.size()){
					iImgPos --;
				}

				Protocals.Album album = mDataAlbum.get(iImgPos);

				Object[] object = getObjectList(album);
				
				
				
				String strImgFile = (String) object[1];
				// Example: ".../cars/a.jpg" keeps only "a.jpg" after the last separator and is
				// placed in the version folder.
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile.lastIndexOf(File.separator) + 1);

				saveBitmap(bmpCur, strImgFile);

				progressDialog.dismiss();
			}
		}).start();
	}

	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap resizeBmp = null;
		int iWidthPhone = 320;
		int iHeightPhone = 480;
		int iWidthImg = bitmap.getWidth();
		int iHeightImg = bitmap.getHeight();
		Bitmap bitmapTmp = null;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iWidthPhone = dm.widthPixels;
		iHeightPhone = dm.heightPixels;

		int iSize[] = new int[2];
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
	 * Leaves the size as is when the image fits; otherwise it scales by the larger overflow ratio,
	 * keeping aspect. For example, 1000x1500 on 480x800 gives ratios 2.08 for width and 1.875 for
	 * height, so the result is 480x720.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone,
			int iHPhone) {
		int iSize[] = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		if (iWImg > iWPhone || iHImg > iHPhone) {
			double dRatioW = iWImg;
			double dRatioH = iHImg;
			dRatioW = dRatioW / iWPhone;
			dRatioH = dRatioH / iHPhone;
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

	/**
	 * Passes the stream to the inherited method unchanged.
	 */
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * OK returns RESULT_OK to the caller and closes the viewer; Cancel keeps the last image on
	 * screen.
	 */
	public void goMoreImg() {

		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.title_notice)).setMessage(
				getResources().getString(R.string.tips_lastimg)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_ok),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						ImgActivity.this
								.setResult(Activity.RESULT_OK, intent);
						ImgActivity.this.finish();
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
	 * Checks both orientations. 480x800 and 800x480 count as large, and so does 480x640, since one
	 * side reaches 480 and the other meets the second test; 320x480 does not.
	 */
	public boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight="
				+ iScreenHeight + ", fDesity=" + fDesity);

		if ((iScreenWidth >= LARGE_SCREEN_WIDTH
				|| iScreenHeight >= LARGE_SCREEN_HEIGHT)
				&& (iScreenWidth >= LARGE_SCREEN_HEIGHT
				|| iScreenHeight >= LARGE_SCREEN_WIDTH))
			return true;
		else
			return false;

	}
	/**
	 * Same test with 320 and 480: 320x480 or 480x320 passes, 240x320 does not.
	 */
	public boolean isNormalScreen() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		

		if ((iScreenWidth >= NORMAL_SCREEN_WIDTH
				|| iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& (iScreenWidth >= NORMAL_SCREEN_HEIGHT
				|| iScreenHeight >= NORMAL_SCREEN_WIDTH))
			return true;
		else
			return false;

	}
	/**
	 * Creates missing parent folders before opening the stream. The quality 100 has no effect on
	 * PNG, which is lossless.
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
	 * Images 800 or more pixels tall are returned unchanged. Shorter ones are drawn onto a white
	 * canvas twice the screen width, with the image centred and its opposite edges wrapped into
	 * the side strips. Example: a 480-wide screen gives a 960-wide canvas, fLeft 240 and a centre
	 * from 240 to 720.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth = 0, ivHeight = 0;
		if (iImgHeight < 800) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			ivWidth = iScreenWidth * 2;
			ivHeight = iScreenHeight;

			float fLeft = (ivWidth - fXWidth) / 2;
			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {


				Bitmap bmScale = this.ScaleBitmap(bmBackground, iScreenWidth,
						iScreenHeight);
				Log.i(TAG, "bmScale1");
				// The left strip receives the rightmost fLeft pixels of the scaled image, so the
				// picture appears to wrap around.
				Rect rtSrc = new Rect(
						bmScale.getWidth() - Math.round(fLeft), 0,
						iScreenWidth, iScreenHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				// rtSrc now spans the whole scaled image, since its right edge is the screen width
				// and so is the image's width.
				rtSrc.left = 0;
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

				// The right strip receives the leftmost fLeft pixels, mirroring the first strip.
				rtSrc.right = Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmScale, rtSrc, rtDst, null);

			} else {

				// Screens below the normal thresholds use a fixed 240x320 centre, which changes
				// fLeft for all three strips.
				if (!isNormalScreen()) {

					fXWidth = 240;
					fYHeight = 320;
				}

				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);

				fLeft = (ivWidth - fXWidth) / 2;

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
	 * Stretches to exactly iWidth by iHeight without keeping aspect; RGB_565 drops any alpha
	 * channel.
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
	 * Scales the image to cover an iStardWidth by iStardHeight box and returns half the width that
	 * overflows. Example: 1200x800 in 960x800 scales to 1200 wide and returns 120. When nothing
	 * overflows, or on an exception such as a null bitmap or a zero height, it returns a quarter
	 * of the box width.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int offsetX = 0;
		try {
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int scaledWidth = iStardWidth;
			int scaledHeight = iStardHeight;
			int halfStardWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) scaledHeight / (float) scaledWidth;
			if (fRatioI < fRatioS) {
				scaledWidth = iImgWidth * scaledHeight / iImgHeight;

			} else {

				scaledHeight = iImgHeight * scaledWidth / iImgWidth;
			}

			if (scaledWidth > iStardWidth) {
				offsetX = (scaledWidth - iStardWidth) / 2;
				Log.i(TAG, "getOffsetX=" + offsetX);
				return offsetX;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		offsetX = iStardWidth / 4;
		return offsetX;
	}

	/**
	 * Large screens get the image back unchanged. Otherwise it is scaled to the display height, or
	 * 320 on small screens, keeping aspect, and drawn on a white canvas as wide as the scaled
	 * image and as tall as the screen.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();

		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		int ivWidth = 0, ivHeight = 0, iScaleW = 0, iScaleH = 0;


		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;

			if (!isNormalScreen()) {
				fXWidth = 240;
				fYHeight = 320;
			}
			ivWidth = (int) fXWidth * 2;
			ivHeight = (int) fYHeight;
			float ratioImg = (float) iImgHeight / (float) iImgWidth;
			float ratioHeight = fYHeight / ivWidth;
			iScaleH = (int) fYHeight;
			// The cast applies before the multiplication, and integer division truncates. Example:
			// a 600x800 image with a height of 480 gives 480 * 600 / 800 = 360.
			iScaleW = (int) fYHeight * iImgWidth / iImgHeight;
			// The canvas width is set to the scaled width, so leftRuler stays 0 and the image is
			// drawn flush left.
			ivWidth = iScaleW;

			Bitmap bmScale = this.ScaleBitmap(bmBackground, iScaleW, iScaleH);
			Bitmap bm = Bitmap.createBitmap(ivWidth,
					iScreenHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);

			canvas.drawColor(Color.WHITE);
			int heightTop = 0;
			int leftRuler = 0;
			if (iScaleW - ivWidth > 0)
				leftRuler = (iScaleW - ivWidth) / 2;
			// Only a scaled image taller than the screen is shifted up, by half of the excess, to
			// centre it vertically.
			if (iScaleH - iScreenHeight > 0)
				heightTop = (iScreenHeight - iScaleH) / 2;

			canvas.drawBitmap(bmScale, leftRuler, heightTop, null);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;
		}

		return bmBackground;
	}
}
