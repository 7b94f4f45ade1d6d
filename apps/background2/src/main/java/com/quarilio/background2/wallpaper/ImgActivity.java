/*
 * Shows the images of one album one at a time, with previous and next buttons, and lets the user
 * set the current image as wallpaper or save it. initData reads the album name, start position and
 * base URL from the launching intent, gets the album list from Protocals, and then calls next(),
 * which moves the position and calls viewImg. viewImg decodes a file that already exists locally;
 * otherwise QueryImgTask starts a MultiDownloadNew and a polling thread that reports progress and
 * completion to MyHandler on the UI thread. Each shown image goes through combinHImageS2B, then
 * redjustImgPos scrolls the HorizontalScrollView and the next animation in rotation plays. mBitmap
 * holds the current decoded image and is shared by the display, save and set-wallpaper paths.
 */
package com.quarilio.background2.wallpaper;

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
import com.quarilio.background2.R;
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

/**
 * The position fields (iImgPos, iAlbumnum) and mBitmap are read and written from the UI thread,
 * from handler messages and from the save worker thread, so any change to one path has to keep the
 * others consistent.
 */
public class ImgActivity extends BaseImgActivity{
	
	/**
	 * The handler is created by a field initializer while the activity is constructed, so it binds
	 * to the UI thread's looper. Background threads must send messages here rather than touch
	 * views directly. For NOTIFY_DATA, obj must be the local path of a finished image file.
	 */
	class MyHandler extends Handler {
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		

		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		// 命令
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			case NOTIFY_DATA:
				String strImgName = (String) msg.obj;
				Log.i(TAG, "Download ended: " + strImgName);
				// A download for an image no longer on screen is not shown.
				if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
					break;
				}

				// The old bitmap is recycled before the new one is decoded, so two full-size
				// images are not held at once. The field is nulled so nothing draws a recycled
				// bitmap if decoding fails.
				if (mBitmap != null && !mBitmap.isRecycled()){
					mBitmap.recycle();
		            mBitmap = null;
		        }
				// decodeFile gives null for a missing or undecodable file; the view is then given
				// null and shows nothing.
				mBitmap = BitmapFactory.decodeFile(strImgName);
				if( mBitmap!=null){
					// The view shows the composed bitmap, but mBitmap keeps the plain decode,
					// which the save and set-wallpaper paths use.
					Bitmap bitmapTmp = ImgActivity.this.combinHImageS2B(mBitmap);
					imgView.setImageBitmap(bitmapTmp);
					}
				else
					imgView.setImageBitmap(mBitmap);
				// 再关闭窗口
					dismissProgress();
				redjustImgPos();
                // The counter modulo the list size rotates through the five animations loaded in
                // initView; for example iAnimPos 7 picks index 2, and the counter then becomes 8.
                mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
				break;
			case SHOW_PROGRESSBAR:
				 showProgress();
				break;

			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percentage text is ignored once bDownloading is false, so late messages from the
				// polling thread do not overwrite the label.
				if(bDownloading){
				String strTmp = (String) msg.obj;
				txtProgress.setText(strTmp);
				}
				break;
			// SHOW_MSG 
			case SHOW_MSG:
				// The dialog text comes from the INFO key of the message's data Bundle. Both
				// button listeners are empty, so either button only closes the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(
							ImgActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {									
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.show();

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

		

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
	}
	
	/**
	 * Parameters come from getObjectList: index 0 is the remote URL, 1 the local file path, 2 the
	 * thread count as text, and 3 the album entry name. doInBackground returns right after
	 * starting the download, so completion reaches the UI through the polling thread's messages,
	 * not through the task's result.
	 */
	class QueryImgTask extends AsyncTask{

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}

		protected void onPostExecute(String strtxt) {
			// 下载成功后，关闭窗口
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}


		protected void onProgressUpdate(int iPercent) {
			// 发送数据
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}		
		

		@Override
		protected Object doInBackground(Object[] arrParams) {
			// If the target file is already on disk, NOTIFY_DATA (1) carries its path for
			// decoding, then DISMISS_PROGRESSBAR (3) hides the progress views.
			File file = new File((String)arrParams[1]);
			if (file.exists() ) {
				Message m = new Message();

				m.obj =  (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
				return true;
			}
			else
			{
			Log.i(TAG, "In downloading...");
			String bookFolderTMP = DefUtils.strWallTemp;
			// Slot 2 must hold a decimal number; parseInt throws NumberFormatException on anything
			// else. Web mode always puts "1" there.
			int startThread = Integer.parseInt((String)arrParams[2]);
			Log.i(TAG, (String)arrParams[0]);
			Log.i(TAG, (String)arrParams[1]);
			Log.i(TAG, bookFolderTMP);
			
			final String strAlbumImage = (String)arrParams[1];			
			// The download writes to the path in slot 1 and uses the temp folder. Progress is read
			// only through getPercntInt and getFileDownloadTotal by the poller below.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
			multiDownload.start();
			// The poller runs on its own thread so that doInBackground can return while the
			// download continues. Its loop ends when the percentage reaches 100 or bDownloading
			// turns false.
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					new Date().getTime();
					long lastTotal = 0;
					myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
					// 第一次download之前，不可能文件存在，直接不必进行文件存在判定
					while (multiDownload.getPercntInt() < 100 && bDownloading) {
						try {
							// Sleeping 200 ms between polls limits the label to about five updates
							// a second; each one sends text such as "42%" as
							// SHOW_DOWNLOAD_PERCENT.
							Thread.sleep(200);
							new Date().getTime();
							long currTotal = multiDownload.getFileDownloadTotal() ;
							if (currTotal != lastTotal){
								lastTotal = currTotal;
							} 

							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "%";
							m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							// A what of -1 matches no case in handleMessage, so the handler
							// ignores it and the loop keeps polling.
							m.what = -1;
						
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// A finished download that has not been stopped sends NOTIFY_DATA with the
					// path so the UI decodes it. Otherwise only DISMISS_PROGRESSBAR is sent; for
					// example, if bDownloading is cleared at 60%, the progress views hide and no
					// image is shown.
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
			
			return true;
			}

		}
		
	}
	// ---------------------------------------------
	private static final String TAG = "ImgActivity";
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * Together with the two height constants, these thresholds let isLargeScreen and
	 * isNormalScreen accept either portrait or landscape orientation.
	 */
	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	/**
	 * Being static, a hidden ad stays hidden for later instances of this activity in the same
	 * process.
	 */
	private static boolean mbAdView = true;

	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;

	// Variables
	private boolean bclickable = true;

	/**
	 * Set true before each download starts; the poll loop and the percentage label both stop
	 * acting on progress once it is false.
	 */
	private boolean bDownloading = true;
	private Bitmap mBitmap = null;
	private boolean bDownloadSuccess = true;
	/**
	 * Entries of the current album, indexed by iImgPos; their count becomes iAlbumnum.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Holds the root and then the image URL, only so getRelativePath can derive strRelativePath
	 * from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	/**
	 * True when the base URL lies inside the download folder; getObjectList then builds local
	 * paths only.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;
	
	private int iAnimPos = 0;
	private MyHandler myHandler = new MyHandler();

	private static final int REQUEST_SAVE = 1;
	
	static private String mPath;
	
	// file properties
	private int iDownloadSize;
	private int iFileSize;
	private AdView mAdView;
	
	private HorizontalScrollView mhsv;

	View.OnClickListener mOnClickListener;

	
	
	

	/**
	 * initView must run before initData, because initData ends in next() and viewImg, which use
	 * the views, the scroll view and the animations set up in initView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_image);
		initView();
		initData();		
	}
	
	/**
	 * Returns an empty string for fewer than two entries. Otherwise it cuts the first entry's
	 * length off the last entry, so it assumes the last entry starts with the first: first "ROOT/"
	 * and last "ROOT/cat/" give "cat/". If the last entry is shorter than the first, substring
	 * throws.
	 */
	private String getRelativePath(List<String> urlList){
		String relativePath = "";
		if( urlList.size() <= 1){
			relativePath = "";
		}else{
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size()-1);
			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}

	/**
	 * 隐藏等待窗口
	 */
	private void dismissProgress() {
		// Both methods change view visibility and must run on the UI thread, which is why
		// background code reaches them only through MyHandler.
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);

	}

	/**
	 * 显示等待窗口
	 */
	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * base_url must be present in the intent, because indexOf is called on it and would throw on
	 * null.
	 */
	private void initData() {
		// 首先获得传递的参数
		Intent intent = getIntent();
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name="+stralbumname);
		
		int iImgPos  = intent.getIntExtra("image_pos", 0);
		// The position is stored one lower because next() increments before showing. image_pos 3
		// becomes 2 and next() shows index 3; the default of 0 becomes -1, so next() shows index
		// 0.
		this.iImgPos = iImgPos-1;
		Log.i(TAG, "initData: image_pos="+iImgPos);

		// 得到专辑的主图片，包括第一张图
		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl="+strImgUrl);
		strBookMark = intent.getStringExtra("bookmark");

		// In local mode the download folder is both the root and the storage location, so the
		// relative path is the part of the URL after it. In web mode the root is the site's home
		// URL and files are stored under strWallLocal.
		if (strImgUrl.indexOf(DefUtils.strWallDownload) > -1) {
			bLocal = true;
			strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
			
		} 
		else
		{

			strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		
		mDataURLList.add(strImgUrl);	
		strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath="+strRelativePath);
		// 文件名称
		strFilename = stralbumname;
		
		String strWebImgRootURL = Protocals.strHomeRootURL;
		// The size of this list is the upper bound that next() checks before advancing.
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL,DefUtils.strWallLocal);
		 iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum="+iAlbumnum);

		// 初始化文件路径
		mPath = DefUtils.strWallLocal;
		
		// 往前递进一步
		next();	
	}

	// View背景图片
	private ImageView imgView;
	private String strImgUrl;//原图的URL
	private int iImgPos;
	private String strAlbumName;
	// 存储的文件名称be different with strAlbumName
	private String strFilename;
	private String strFilePath;
	// 分别表示按前后的按钮
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private int iAlbumnum;
	private ProgressBar progressBar;
	private TextView txtProgress;
    private ArrayList<Animation> animations;

	
	
	/**
	 * The first animation starts at once and moves iAnimPos to 1. Clicking the ad hides it and
	 * clears the static mbAdView, so later instances hide it right after adding it.
	 */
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
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView.loadAd(new AdRequest());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		if(!mbAdView)
			mAdView.setVisibility(View.GONE);
		mAdView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this,R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this,R.anim.scale));
		mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
		

		
		Toast toast = Toast.makeText(getApplicationContext(),
				R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Only the previous button is toggled; it is hidden at position 0 or below. Next stays visible
	 * because next() at the last image opens goMoreImg instead of advancing.
	 */
	private void reajustbtn() {

		// 第一个和最后一个图片上的按键
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}

		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);

	}

	/**
	 * With 10 entries and iImgPos 9, the dialog opens. With an empty album, iAlbumnum is 0 and the
	 * start position -1 already meets the test, so the dialog opens at once.
	 */
	private void next() {
			if (iImgPos >= iAlbumnum-1)
				goMoreImg();
			else {
				iImgPos++;			
				viewImg(iImgPos);
			}
	}

	/*
	 * 显示图片索引号为iImgIndex的图片 如果是local模式，显示本地文件；如果是web模式，那么先判断是否存在文件， 如果不存在，
	 * 则在下载好之后，再显示图片
	 */
	public void viewImg(int iPos) {
		
		// The range check uses the field iImgPos, not the parameter; every caller passes that same
		// field. Positions outside the album make the call do nothing at all.
		if( iImgPos < mDataAlbum.size() && iImgPos >=0 ) {
		myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
		// 判断网络是否可以链接
		Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());
		
		Album album = mDataAlbum.get(iImgPos);
		Object[] arrObjects = getObjectList(album);
				
		// Slot 1 of the parameter array is the local path, so an existing file is shown straight
		// away without using the network.
		String strLocalFile = (String)arrObjects[1];
		// 判断本地文件是否存在
		
		if ( FileUtil.fileExist(strLocalFile)){
			// 如果存在，直接显示
			if( mBitmap != null){
				if(!mBitmap.isRecycled())
				{
					mBitmap.recycle();
		    		mBitmap = null;
				}
			}
			mBitmap = BitmapFactory.decodeFile(strLocalFile);
			if( mBitmap!=null){
				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
				imgView.setImageBitmap(bitmapTmp);
				}
			else
				imgView.setImageBitmap(mBitmap);
			// 可以直接显示图片
			myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
		} else {
			// 如果文件不存在，判断网络是否存在
			
			if (bConn && !bLocal) {
				// 网络存在，那么就下载该文件
				// 下载图片
				mBitmap = null;
				bDownloading = true;
				// A new task is made for every image because an AsyncTask instance can be executed
				// only once.
				QueryImgTask qit = new QueryImgTask();
				qit.execute(arrObjects);
			} else {
				// 如果不存在，并且没有网络，提示没有网络
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);

				String msgString = getResources()
						.getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// Buttons, scroll position and animation are updated right away. In the download case the
		// handler scrolls and animates again after decoding, once the new image is known.
		reajustbtn();	
		redjustImgPos();
        mhsv.startAnimation(animations.get(iAnimPos++%animations.size()));
		}
		
	}
	
	/**
	 * Large and normal screens scroll to getOffsetX for a fixed width of 960. If mBitmap is null,
	 * getOffsetX catches the failure and returns its default of 960/4 = 240. Smaller screens
	 * scroll by the screen width.
	 */
	private void redjustImgPos() {
		  if( isLargeScreen() || isNormalScreen() ){
			int iWidth = 960;
			  mhsv.smoothScrollTo( getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		  }
		  else
		      mhsv.smoothScrollTo(iScreenWidth, 0);
	}

	/**
	 * There is no lower bound here; it relies on the previous button being hidden at 0 and on
	 * viewImg ignoring out-of-range positions.
	 */
	private void prev() {

			iImgPos--;
			viewImg(iImgPos);
	
	}

	
	/**
	 * Removing "sm_" maps an entry name to its full-size image, for example "sm_a.jpg" to "a.jpg";
	 * replace removes every occurrence. Both modes store the file at strLocalRoot +
	 * strRelativePath + name. Web mode adds the remote URL, a thread count of "1" and the original
	 * entry name.
	 */
	private Object[] getObjectList(Album album) {

		Object[] arrObjects = new Object[4];
		// 通过file是否存在判决文件是否存在，否则减少判决的可读性与结构性
		String strBigName = album.name.replace("sm_", "");
		if (bLocal) {
			// there's no need to specify Thread Number here
			arrObjects[0] = "";
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strImgUrl + strBigName;
			// 下载存储图片
			arrObjects[1] = strLocalRoot + strRelativePath + strBigName;
			arrObjects[2] = String.valueOf(1);
			// 存储该项
			arrObjects[3] = album.name;
		}

		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);

		return arrObjects;
	}

	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);

		String strDir = "";
		switch (requestCode) {
		case REQUEST_SAVE:

			if (resultCode == RESULT_OK) {
				strDir = data.getStringExtra("M_DIR");
				
			}
			
			break;

		default:
			break;
		}

		try {
			// The write runs only when strFilename and strFilePath are both non-null. For
			// REQUEST_SAVE with RESULT_OK, the directory from the M_DIR extra is prefixed to the
			// file name; in every other case the name is used alone. Any exception ends the write
			// with no message.
			if (bDownloadSuccess && strFilename!=null && strFilePath!=null ) {
				strDir += strFilename;
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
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

		// Back finishes the activity, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	// add menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1002 is added in code next to the resource menu and is matched by
		// onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		// Set the icon for set save item.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1002:// Set as save.
			saveWallpaperFun();
			break;
		case R.id.set_wallpaper:// Set as wallpaper.
			setWallpaperFun();
			break;

		}

		return true;
	}



	private static final int BUFFERSIZE = 1024;

	/**
	 * Adds strBookMark to bookmark.xml in the download folder through BookMarkUtil.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml",
				"bookmark");
		bUtil.add(strBookMark);
	}
	
	/**
	 * The dialog is shown on the UI thread, while composing and setting the wallpaper run on a
	 * worker thread. The dialog is dismissed from that worker even when setWallpaper throws
	 * IOException.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this,getResources()
				.getString(R.string.title_setWallpaper),getResources()
				.getString(R.string.msg_setWallpaper_body),true);
		
		// The dialog will be dismissed when this thread will end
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
	 * The target folder is strWallPath + "version/<app version>/", and the file keeps the last
	 * path segment of the image's local path.
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(this,getResources()
				.getString(R.string.title_saveWallpaper),getResources()
				.getString(R.string.msg_setWallpaper_body),true);
		
		// The dialog will be dismissed when this thread will end
		new Thread(new Runnable() {
		public void run() {
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"+File.separator+strVersion+File.separator;
				// Before indexing, a position below 0 is raised by one and a position at or
				// past the end is lowered by one. This changes the shared
				// iImgPos field that the viewer also uses.
				if(iImgPos<0)//1
					iImgPos=iImgPos+1;
				if(iImgPos>=mDataAlbum.size())//2
					iImgPos=iImgPos-1;
				Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				String strImgFile = (String)arrObjects[1];
				strImgFile = curVerWallPath+strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
				}
		}).start();
	     
	}
	
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;
		
		int iHeightImg = bitmap.getHeight();
		int iWidthImg  = bitmap.getWidth();
		
		DisplayMetrics dm = new DisplayMetrics();    
	    getWindowManager().getDefaultDisplay().getMetrics(dm);       
	    int iWidthPhone = dm.widthPixels;       
		int iHeightPhone = dm.heightPixels;

		int[] iSize = getResizeScale(iWidthImg, iHeightImg, iWidthPhone, iHeightPhone);
		
		Log.i(TAG, "iSize[0] = " + (int)iSize[0]);
		Log.i(TAG, "iSize[1] = " + (int)iSize[1]);
		
		Bitmap resizeBmp = bitmap;
		if ((iSize[0] != iWidthImg) || iSize[1] !=iHeightImg ) {
		    int iWidth = iSize[0];
		    int iHeight = iSize[1];
		    resizeBmp = Bitmap.createScaledBitmap(bitmap,iWidth, iHeight, false);
		}
		
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		
		return bitmapTmp;
	}
	
	
	/**
	 * Fits the image inside the screen and keeps its aspect ratio; an image that already fits is
	 * returned unchanged. For example, a 960x800 image on a 480x800 screen gives a width ratio of
	 * 2.0 and a height ratio of 1.0, so the width wins and the result is 480 by 800*480/960 = 400.
	 */
	private int[] getResizeScale(int  iWImg, int iHImg, int iWPhone, int iHPhone) {
		
		int[] iSize = new int[]{iWImg, iHImg};
		
		if( iWImg>iWPhone || iHImg>iHPhone){
		   if(iWImg>iWPhone || iHImg > iHPhone){
			   double dRatioW = (double)iWImg/(double)iWPhone;
			   double dRatioH = (double)iHImg/(double)iHPhone;
			   
			   if( dRatioH > dRatioW ){
				   iSize[0] = (int)(iWImg*((double)iHPhone/(double)iHImg));
				   iSize[1] = iHPhone;
			   }else {//dRatioH <=dRatioW
				   iSize[0] = iWPhone;
				   iSize[1] = (int)(iHImg*((double)iWPhone/(double)iWImg));
			   }
		   }
		    
		}
		return iSize;
	}


	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Passes the stream straight to the inherited setWallpaper.
		super.setWallpaper(data);
	}
	
	/**
	 * OK returns RESULT_OK to the caller and finishes the activity. Cancel only closes the dialog
	 * and leaves the position unchanged.
	 */
	public void goMoreImg(){
		new AlertDialog.Builder(this)
		  .setTitle(getResources().getString(R.string.title_notice))
		  .setMessage(getResources().getString(R.string.tips_lastimg))
		  .setIcon(R.drawable.icon).setPositiveButton(
			getResources().getString(R.string.btn_ok), 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK,intent);
				finish();
				
			}
		})
		.setNegativeButton(
			getResources().getString(R.string.btn_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {			
		}}).show();
	}
	
	public boolean isLargeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics  metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		float density  = metrics.density; 
		Log.i(TAG,"iScreenWidth="+iScreenWidth+", iScreenHeight="+iScreenHeight+", fDesity="+metrics.density);
		// Requires one side of at least 480 and one of at least 800 in a way that fits either
		// orientation: 480x800 and 800x480 pass, 320x480 fails. 480x640 also passes, because the
		// second test only needs 480 in either dimension.
		return  ((iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >=LARGE_SCREEN_HEIGHT) 
				&& ( iScreenWidth >=LARGE_SCREEN_HEIGHT || iScreenHeight >=LARGE_SCREEN_WIDTH )); 
	}
	
	public boolean isNormalScreen()
	{
		DisplayMetrics  metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		// The same test with 320 and 480: a 320x480 screen passes and 240x320 fails. That failing
		// case is where the composing code falls back to a fixed 240x320 frame.
		return (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT)
				&& 
			(iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
	}
	
	/**
	 * Missing parent folders are created before the file is opened. The PNG output is lossless, so
	 * the quality value 100 has no effect.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
		    File file = new File(strFile);
	        if ( ! file.getParentFile().exists())
	        {

	            file.getParentFile().mkdirs();
	            try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	       

		    FileOutputStream fos = null;
		    try{
		        fos = new FileOutputStream(file);
		    }catch (Exception e){
		        e.printStackTrace();
		        return;
		    }
		    
		    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

		    try{
		        fos.flush();
		        fos.close();
		    }catch (IOException e){
		        e.printStackTrace();
		    }
		}
	
	
	/**
	 * Only images shorter than 800 px are composed; taller ones come back unchanged. The canvas is
	 * twice the screen width: the right half of the image goes on the left edge, the whole image
	 * in the centre, and the left half on the right edge. On a large 480-wide screen fLeft is 240,
	 * so source 240..480 goes to 0..240, the full image to 240..720, and source 0..240 to
	 * 720..960.
	 */
	public Bitmap combinHImage(Bitmap bmBackground )		//横向拼接，输出combinedBitmap
    {
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
	
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if(iImgHeight < 800){
		
		int ivWidth  =2*iScreenWidth;
		Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		
		if( isLargeScreen() ) {
			  float fXWidth = iScreenWidth;
		       float fYHeight = iScreenHeight;
		       float fLeft = (ivWidth - fXWidth)/2; 
		       // On large screens the image is first stretched to exactly the screen size, so the
		       // source strips below are measured in screen pixels.
		       Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
		       Log.i(TAG, "bmScale1");
		       
		       Rect rtSrc = new Rect (bmpScale.getWidth()-Math.round(fLeft), 0, iScreenWidth, iScreenHeight);
		       RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
		       canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		       
		    
		       Log.i(TAG, "bmScale2");
		       
		       rtSrc.left = 0;
		       rtDst.left = fLeft;
		       rtDst.right = fLeft+fXWidth;
		        
		       canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		       
		      
		       
		       rtSrc.right = Math.round(fLeft);
		       rtDst.left = ivWidth-fLeft; 
		       rtDst.right =  ivWidth;
		       canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
		       
			}else{
				float fXWidth = iScreenWidth;
			       float fYHeight = iScreenHeight;
			       // Below normal size, a 240x320 frame is centred vertically using (iScreenHeight
			       // - fYHeight)/2, and strips are cut from the unscaled image.
			       if( !isNormalScreen() ) {
			    	   fXWidth = 240;
			    	   fYHeight = 320;
				      }
			       Log.i(TAG, "fXWidth = " + fXWidth);
			       Log.i(TAG, "fYHeight = " + fYHeight);
			       float fLeft = (ivWidth - fXWidth)/2; 
			       Rect rtSrc = new Rect (bmBackground.getWidth()-Math.round(fLeft), 0, bmBackground.getWidth(), bmBackground.getHeight());
			       RectF rtDst = new RectF(0, (iScreenHeight-fYHeight)/2,Math.round(fLeft), (iScreenHeight-fYHeight)/2+fYHeight);
			       canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			       
			       rtSrc.left = 0;
			       rtDst.left = fLeft;
			       rtDst.right = fLeft+fXWidth;
			        
			       canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			       
			      
			       
			       rtSrc.right = Math.round(fLeft);
			       rtDst.left = ivWidth-fLeft; 
			       rtDst.right =  ivWidth;
			    

			      
						       canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			return bm;
		}
		
		return bmBackground; 
    }
	/**
	 * Stretches the whole source into the given size without keeping its aspect ratio. RGB_565 has
	 * no alpha channel, so transparent areas are not kept.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight){
		Bitmap bmScale = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565); 
		Canvas canvas = new Canvas(bmScale);
		Rect rtSrc = new Rect (0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, iWidth, iHeight);
		   
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return bmScale;
		
	}
	
	/**
	 * Returns the scroll offset that centres the image scaled to the given frame. The default is a
	 * quarter of the width (240 for 960), which is used when the bitmap is null or the scaled
	 * image is not wider than the frame.
	 */
	private int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight) {
		int iImgWidth = 0, iImgHeight = 0;
		int iHalfWidth = 0;
		int offset = iStardWidth/4;
		try {

			iImgWidth = bInimg.getWidth();
			iImgHeight = bInimg.getHeight();
			iHalfWidth = iStardWidth / 2;

			float fRatioI = (float) iImgHeight / (float) iImgWidth;
			float fRatioS = (float) iStardHeight / (float) iStardWidth;

			int iScaleH, iScaleW;

			// A relatively wider image is scaled by height. In the other branch the image width
			// cancels out, and iScaleW equals the frame width. For example, a 960x800 frame and a
			// 2000x1000 image give 0.5 < 0.833, so iScaleW = 2000*800/1000 = 1600 and the offset
			// is (1600-960)/2 = 320.
			if (fRatioI < fRatioS) 
				iScaleW = iImgWidth * iStardHeight / iImgHeight;// iScaleW
			 else 
				iScaleW = iImgWidth * iStardWidth / iImgWidth;// iScaleW
			
			if (iScaleW > iStardWidth) {
	 			offset = (iScaleW -iStardWidth) / 2;
	 			Log.i(TAG, "getOffsetX=" + offset);
			}
		

		} catch (Exception exp) {
			exp.printStackTrace();

		}

		return offset;
	}
	
	//-----------------//
	public Bitmap combinHImageS2B(Bitmap bmBackground )		
    {
		// Large screens get the input back unchanged. Otherwise the image is scaled to the frame
		// height (the screen height, or 320 below normal size) with its aspect ratio kept, and
		// drawn on a white canvas that is as wide as the scaled image and as tall as the screen.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay(); 
        
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();
		
		if( ! isLargeScreen() ) {
			int iOffsetX = 0, iOffsetY = 0;
		    float fXWidth = iScreenWidth;
		    float fYHeight = iScreenHeight;
		    if( !isNormalScreen() ) {
			   	 fXWidth = 240;
			   	 fYHeight = 320;
			 }
			int	ivWidth  = ((int)fXWidth*2); 		
			
			float ratioImg =  (float)iImgHeight/(float)iImgWidth;
			float ratioScreen =  fYHeight/(float)ivWidth;			
			
				int iScaleH = (int)fYHeight;
				// Multiplying before dividing keeps integer precision. For example, a height of
				// 320 and a 1000x500 image give a width of 320*1000/500 = 640.
				int iScaleW = (int)fYHeight * iImgWidth / iImgHeight; 
					
				// The canvas width is set equal to the scaled width, so iOffsetX stays 0 and the
				// image is drawn flush left.
				ivWidth = iScaleW;
				Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
				Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.WHITE);

				if( iScaleW-ivWidth>0 ){
				     iOffsetY = 0;
				     iOffsetX = (iScaleW-ivWidth)/2;
				}
				// When the scaled height exceeds the screen height, the image is drawn at y =
				// (iScreenHeight - iScaleH) / 2; otherwise it is drawn at the top.
				canvas.drawBitmap(bmScale, iOffsetX, iScaleH-iScreenHeight > 0 ? ((iScreenHeight - iScaleH) / 2):0 ,null);

				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				return bm;
		}
		
		return bmBackground;
    } 
}
