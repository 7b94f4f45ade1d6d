/*
 * Shows the images of one album in a horizontal scroll view, one at a time, with prev and next
 * buttons, a banner ad, and menu items to save the image or set it as wallpaper. The album list
 * comes from Protocals for the base URL in the launching intent. next() and prev() move iImgPos
 * and call viewImg, which either decodes a cached file at once or starts QueryImgTask to download
 * it. Download progress and completion reach the views only as messages to myHandler, whose
 * NOTIFY_DATA branch decodes the file, rescales it with combinHImageS2B and scrolls it into place.
 * mBitmap holds the last decoded image; it is recycled before each new decode, and the save and
 * wallpaper actions read it from worker threads.
 */
package com.quarilio.baby.wallpaper;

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
import com.quarilio.baby.R;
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


	/**
	 * Pixel thresholds for isNormalScreen and isLargeScreen; each pair is tested in both
	 * orientations, so a rotated screen gives the same answer.
	 */
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;

	public static final int LARGE_SCREEN_WIDTH = 480;
	public static final int LARGE_SCREEN_HEIGHT = 800;


	private static final String TAG = "ImgActivity";


    private final static int BUFFERSIZE = 1024;

	/**
	 * Index into mDataAlbum of the image on screen. It starts one below the requested position so
	 * that the first next() lands on it, and prev() can take it down to -1.
	 */
	private int iImgPos = 0;

	private boolean bclickable = true;

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageView imgView;

	private ProgressBar progressBar;
	private TextView txtProgress;
	private int iFileSize;
	private int iDownloadSize;

	/**
	 * While true, the polling thread keeps reporting percentages and the handler shows them. When
	 * false, polling ends and the bar is only dismissed instead of the image being shown.
	 */
	private boolean bDownloading = true;

	private int iAlbumnum;
	private HorizontalScrollView mhsv;

	private Bitmap mBitmap = null;

	private boolean bDownloadSuccess = true;

	private AdView mAdView;

	View.OnClickListener mOnClickListener;

	/**
	 * Static, so every instance shares it; initData sets it to the local wallpaper folder.
	 */
	private static String mPath;
	private static final int NOTIFY_CHANGED = 0;
	private static final int SHOW_PROGRESS = 1;
	private static final int DISMISS_PROGRESS = 2;
	private static final int SHOW_DOWNLOADPERCENT = 3;

	private static final int REQUEST_SAVE = 1;

	private String strImgUrl;
	private String strFilename;
	private String strAlbumName;
	private String strFilePath;
	private String strPath;

	/**
	 * Album entries for the current base URL; initData copies the size into iAlbumnum, and next()
	 * bounds iImgPos by that copy.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * After initData this holds exactly two entries: the root (the download folder or the web
	 * root) and the full base URL, which getRelativePath compares.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private ArrayList<Animation> animations;

	/**
	 * Part of the base URL below its root; it is appended to strLocalRoot to build the cache path
	 * of each image.
	 */
	private String strRelativePath = "";
	/**
	 * True when the base URL lies inside the download folder. Image paths are then built from disk
	 * alone and no remote URL is formed.
	 */
	private Boolean bLocal = false;
	private String strLocalRoot = "";
	private String strBookMark = "";

	private ProgressDialog progressDialog = null;

	private int iAnimPos = 0;

	/**
	 * Static, so once the ad is tapped it stays hidden for later instances of this activity in the
	 * same process.
	 */
	private static boolean mbAdView = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData. initData ends in next(), which uses the buttons,
		// image view, progress views and animations that initView looks up.
		super.onCreate(savedInstanceState);

		fullScreen();

		setContentView(R.layout.wp_image);

		initView();
		initData();

	}
	
	/**
	 * Cuts off as many leading characters of the last entry as the first entry is long; only that
	 * length is used, not its text. For example, ["a/", "a/b/c/"] gives "b/c/". With zero or one
	 * entries the result is an empty string.
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strRelative = "";
		if (mURLList.size() <= 1)
		{
			strRelative = "";
		}
		else
		{
			String strTmp = mURLList.get(0);
			String strFirst =  mURLList.get(mURLList.size()-1);
			strRelative = strFirst.substring(strTmp.length());
		}
		
		return strRelative;
		
	}

	/**
	 * The bar and its percent label are always hidden and shown together.
	 */
	private void dismissProgress() {
		progressBar.setVisibility(View.GONE);
		txtProgress.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
		txtProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * getStringExtra gives null for a missing "base_url" extra, and the indexOf call below then
	 * throws.
	 */
	private void initData() {
		Intent intent = getIntent();
		
		String stralbumname = intent.getStringExtra("album_name");
		strAlbumName = stralbumname;
		Log.i(TAG, "initData: album_name=" + stralbumname);

		int iPos = intent.getIntExtra("image_pos", 0);
		// One less than requested, because next() increments before it shows anything.
		iImgPos = iPos - 1;
		Log.i(TAG, "initData: image_pos=" + iPos);

		strImgUrl = intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl=" + strImgUrl);

		strBookMark = intent.getStringExtra("bookmark");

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
		
		Log.i(TAG, "initData: strRelativePath=" + strRelativePath);

		strFilename = stralbumname;
		
		String strWebImgRootURL = Protocals.strHomeRootURL;
		mDataAlbum = Protocals.getInstance().getCategories(strImgUrl, strWebImgRootURL, DefUtils.strWallLocal);

		iAlbumnum = mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + iAlbumnum);
		
		mPath = DefUtils.strWallLocal;
		// Shows the requested image. If the position is already at or past the last album, next()
		// opens the goMoreImg dialog instead.
		next();

	}

	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null)
		{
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

		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView.loadAd(new AdRequest());

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);

		// The banner is still added and loaded, but it is hidden at once if it was tapped in an
		// earlier instance.
		if (!mbAdView) {
			mAdView.setVisibility(View.GONE);
		}

		mAdView.setOnClickListener(new View.OnClickListener() {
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
		
		// iAnimPos++ % size walks the five animations in order: the first five calls use each one
		// once, and the sixth reuses the first.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		
		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();

	}

	/**
	 * Hides the previous button on the first image or below it. The next button is never hidden,
	 * since next() at the end opens the goMoreImg dialog.
	 */
	private void reajustbtn() {
		if (iImgPos <= 0) {
			btnPrev.setVisibility(View.GONE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal );
	}

	private void next() {
		// With 5 albums: at iImgPos 4 this asks to leave; at 3 it moves to 4 and shows that image.
		if (iImgPos >= iAlbumnum-1) {
			goMoreImg();
		} else {
			iImgPos++;
			viewImg(iImgPos);
		}
	}

	/**
	 * A cached file is decoded and shown synchronously. Otherwise a download starts when the
	 * network is up, or a toast reports that it is not. The range check and lookup use the field
	 * iImgPos, not iPos. An out-of-range value, such as -1 after prev() from the first image,
	 * changes nothing at all, not even the buttons.
	 */
	public void viewImg(int iPos) {
		if (iImgPos < mDataAlbum.size() && iImgPos >=0) {
			myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
			Boolean bConn = NetworkUtil.isNetworkAvailable(getApplicationContext());

			Album album = mDataAlbum.get(iImgPos);
			Object[] arrObjects = getObjectList(album);
			String strLocalFile = (String) arrObjects[1];
			if (FileUtil.fileExist(strLocalFile)) {
				// The previous bitmap is recycled before decoding so that two full images are not
				// held at once.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
					mBitmap = null;
				}
				mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if (mBitmap != null) {
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);// 根据比例做图片的处理
					imgView.setImageBitmap(bitmapTmp);
				} else {
					// Reached only when decoding failed, so the view is cleared.
					imgView.setImageBitmap(mBitmap);
				}
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
			} else {
				if (bConn && !bLocal) {
					// Set before the task starts so that the polling thread's loop actually runs.
					mBitmap = null;
					bDownloading = true;
					QueryImgTask qit = new QueryImgTask();
					qit.execute(arrObjects);
				} else {
					myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			// Buttons, scroll and animation are updated at once, even while a download is still
			// running. mBitmap is then null until NOTIFY_DATA decodes the file and scrolls again.
			reajustbtn();
			redjustImgPos();
			
			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}

	/**
	 * On normal and large screens it scrolls to getOffsetX for a 960-wide box of screen height; on
	 * smaller screens it scrolls by iScreenWidth.
	 */
	private void redjustImgPos() {
		if (isLargeScreen() || isNormalScreen()) {
			int iWidth = 960;
			mhsv.smoothScrollTo(getOffsetX(mBitmap, iWidth, iScreenHeight), 0);
		} else {
			mhsv.smoothScrollTo(iScreenWidth, 0);
		}
	}

	private void prev() {
		// No lower bound is applied here; viewImg ignores a negative index, and the prev button is
		// hidden at 0.
		iImgPos--;
		viewImg(iImgPos);
	}

	/**
	 * Builds QueryImgTask's argument array: [0] remote URL, [1] local cache path, [2] download
	 * thread count as a string, [3] the album's own name. The full-size name drops every "sm_", so
	 * "sm_cat.jpg" becomes "cat.jpg". For local albums only [1] is filled, and the other slots are
	 * empty strings.
	 */
	private Object[] getObjectList(Album album) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        super.onActivityResult(requestCode, resultCode, data);  
        
        
        Log.i(TAG, "ImgActivity.requestcode=" + requestCode + ", resultcode=" + resultCode);
 
       String strDir = "";
        // The directory comes from the "M_DIR" extra only for a successful REQUEST_SAVE. In any
        // other case strDir stays empty, and strFilename alone becomes the path.
        if(requestCode == REQUEST_SAVE && resultCode == RESULT_OK){
            strDir = data.getStringExtra("M_DIR");
        }
              
    	try {
			if (bDownloadSuccess && strFilename != null
					&& strFilePath != null) {
				strDir += strFilename;
	
				File file = new File(strDir);
				FileOutputStream fos = new FileOutputStream(file);
				if (mBitmap != null) {
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	
					Intent intent = new Intent("");
					intent.setData(Uri.fromFile(file));
					ImgActivity.this.sendBroadcast(intent);
	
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
	 * Back finishes the activity, and the key event is still passed on to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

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
		 * doInBackground does not wait for the download. If the file at [1] already exists, it
		 * posts NOTIFY_DATA with that path at once. Otherwise it starts MultiDownloadNew and a
		 * polling thread, then returns true. From then on, only that thread reports progress and
		 * completion, through myHandler.
		 */
		protected Object doInBackground(Object... arrParams) {
			Boolean bResult = false;

			File file = new File((String) arrParams[1]);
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
				// Slot [2] is the thread count for MultiDownloadNew; getObjectList always puts "1"
				// there for remote albums.
				int startThread = Integer.parseInt((String) arrParams[2]);

				Log.i(TAG, (String) arrParams[0]);
				Log.i(TAG, (String) arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				final String strAlbumImage = (String) arrParams[1];
				final MultiDownloadNew multiDownload = new MultiDownloadNew(
						startThread, (String) arrParams[0],
						(String) arrParams[1], bookFolderTMP);

				multiDownload.start();

				// Polls the download progress until it completes or is stopped
				final Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currData = 0;
						long lastdata = 0;
						long seconds = new Date().getTime();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms and posts the percentage. It stops when the download
						// reports 100 or bDownloading turns false.
						while (multiDownload.getPercntInt() < 100 && bDownloading) {
							try {
								Thread.sleep(200);
								seconds = new Date().getTime();
								currData = multiDownload
										.getFileDownloadTotal();
								if (currData != lastdata) {
									lastdata = currData;
								}

								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "%";
								m.what = MyHandler.SHOW_DOWNLOAD_PERCENT;
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								// An interrupt posts what = -1, which the handler's default branch
								// ignores, and polling goes on.
								Message msgInterrupted = new Message();
								msgInterrupted.what = -1;
								myHandler.sendMessage(msgInterrupted);
							}
						}

						Message m = new Message();
						// Only a complete download that is still wanted shows the image; in every
						// other case the bar is just hidden.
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
	 * Built as a field while the activity is constructed, so it is tied to that thread's looper,
	 * and handleMessage runs there. That is how worker threads reach the views. Every sender in
	 * this class uses these codes, not the outer class's NOTIFY_CHANGED family.
	 */
	class MyHandler extends Handler {
		private static final String REMOTE_VERSION = "remote_version";

		private static final String INFO = "info";

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;

		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				// msg.obj carries the path of the file to decode, as set by doInBackground and the
				// polling thread.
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
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);// 根据比例做图片的处理
					imgView.setImageBitmap(bitmapTmp);
				} else {
					imgView.setImageBitmap(mBitmap);
				}
				dismissProgress();

				redjustImgPos();
				mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
				
				break;
			case SHOW_PROGRESSBAR:
				showProgress();
				break;
			case DISMISS_PROGRESSBAR:
				dismissProgress();
				break;
			case SHOW_DOWNLOAD_PERCENT:
				// Percent messages still queued after a stop are dropped once bDownloading is
				// false.
				if (bDownloading) {
					String sPercent = (String) msg.obj;
					txtProgress.setText(sPercent);
				}
				break;
			case SHOW_DIALOG:

				break;

			case DISMISS_DIALOG:

				break;
			case SHOW_MSG:
				// SHOW_MSG expects its text under the INFO key of the message's data bundle; both
				// buttons only close the dialog.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							ImgActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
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

	private MyHandler myHandler = new MyHandler();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.wp_image_menu, menu);
		// Adds the save item with the fixed id 1002 next to the items inflated from the menu
		// resource.
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(
				R.drawable.save_album);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 取得菜单项的ItemID
		super.onOptionsItemSelected(item);

		int itemId = item.getItemId();
		// 1002 saves and set_wallpaper sets the wallpaper. Any other id falls through but is still
		// reported as handled by returning true.
		switch (itemId) {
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
	 * Appends strBookMark to bookmark.xml in the download folder.
	 */
	public void setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		bUtil.add(strBookMark);
	}

	/**
	 * Shows an indeterminate dialog, then on a worker thread rescales mBitmap with combinHImageS2B
	 * and hands it to setWallpaper. The dialog is dismissed whether or not the IOException occurs.
	 */
	public void setWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body),
				true);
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
	 * On a worker thread, first nudges iImgPos: a value of 0 or less is raised by one (0 becomes
	 * 1, -1 becomes 0), and a value equal to the size is lowered by one. It then writes mBitmap as
	 * PNG to strWallPath + "version/<app version>/" + the file name of the cache path. For
	 * example, ".../baby/cat.jpg" is saved as ".../version/<ver>/cat.jpg".
	 */
	public void saveWallpaperFun() {
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				ImgActivity.this,
				getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body),
				true);
		new Thread(new Runnable() {
			@Override
			public void run() {

				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version"
						+ File.separator + strVersion + File.separator;

				if (iImgPos < 0) {
					iImgPos++;
				}

				if (iImgPos >= mDataAlbum.size()) {
					iImgPos--;
				}

				Album album = mDataAlbum.get(iImgPos);
				String strImgFile = (String) getObjectList(album)[1];
				strImgFile = curVerWallPath
						+ strImgFile.substring(strImgFile
								.lastIndexOf(File.separator) + 1);
				saveBitmap(bmpCur, strImgFile);
				progressDialog.dismiss();
			}
		}).start();

	}

	/**
	 * Fits the image to the display with getResizeScale. When the fitted size equals the original,
	 * the input is reused rather than a scaled copy being made.
	 */
	private Bitmap getImageBmp(Bitmap bitmap) {
		Bitmap bitmapTmp = null;

		int iHeightImg = bitmap.getHeight();
		int iWidthImg = bitmap.getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int iWidthPhone = dm.widthPixels;
		int iHeightPhone = dm.heightPixels;

		int iSize[] = getResizeScale(iWidthImg, iHeightImg, iWidthPhone,
				iHeightPhone);
		Log.i(TAG, "iSize[0] = " + iSize[0]);
		Log.i(TAG, "iSize[1] = " + iSize[1]);

		Bitmap resizeBmp;
		if (iSize[0] == iWidthImg && iSize[1] == iHeightImg) {
			resizeBmp = bitmap;
		}else{
			resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1],false);
		}
		Log.i(TAG, "resizeBmp.getWidth() = " + resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = " + resizeBmp.getHeight());
		return resizeBmp;

	}

	/**
	 * Keeps the image size when it fits the phone; otherwise shrinks it by the larger of the two
	 * ratios, which keeps the aspect ratio. Example: image 960x800 on 480x800 gives ratios 2.0 and
	 * 1.0, so the width becomes 480 and the height 800*480/960 = 400.
	 */
	private int[] getResizeScale(int iWImg, int iHImg, int iWPhone, int iHPhone) {
		int iSize[] = new int[2];
		iSize[0] = iWImg;
		iSize[1] = iHImg;
		// 图片大于 手机尺寸，进行适当的缩小
		if (iWImg > iWPhone || iHImg > iHPhone) {
			// 求得比例，使用较大的比例
			double dRatioW = (double) iWImg / (double) iWPhone;
			double dRatioH = (double) iHImg / (double) iHPhone;
			// The axis that overflows more sets the scale; the other side is derived from it and
			// truncated to int.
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

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		super.setWallpaper(data);
	}

	/**
	 * Shown when next() runs past the last image. OK returns RESULT_OK to the caller and finishes;
	 * Cancel only closes the dialog.
	 */
	public void goMoreImg() {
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
								// 设置结果，并进行传送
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

	/**
	 * Density is only logged; the result depends on the pixel size alone.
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

		// Holds for 480x800 (480 >= 480, and 800 >= 480) and for 800x480 (800 >= 480, and 800 >=
		// 800), but not for 320x480, whose first test fails.
		boolean blarge = (iScreenWidth >= LARGE_SCREEN_WIDTH || iScreenHeight >= LARGE_SCREEN_HEIGHT) && (iScreenWidth >= LARGE_SCREEN_HEIGHT || iScreenHeight >= LARGE_SCREEN_WIDTH);

		return blarge;
	}
	
	public boolean isNormalScreen() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;
		int iScreenHeight = metrics.heightPixels;
		
		// Same shape as isLargeScreen with 320/480: 320x480 passes, 240x320 fails because 240 <
		// 320 and 320 < 480.
		boolean blarge = (iScreenWidth >= NORMAL_SCREEN_WIDTH || iScreenHeight >= NORMAL_SCREEN_HEIGHT) && (iScreenWidth >= NORMAL_SCREEN_HEIGHT || iScreenHeight >= NORMAL_SCREEN_WIDTH);
		
		return blarge;
	}
	
	/**
	 * Creates missing parent directories and an empty file first, then overwrites the file with
	 * the bitmap as PNG.
	 */
	void saveBitmap(Bitmap bm, String strFile) {
	    File file = new File(strFile);
	    if(!file.getParentFile().exists()){
	    	file.getParentFile().mkdirs();
	    	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    FileOutputStream fos = null;
	    try {
			fos= new FileOutputStream(file);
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
	 * Leaves images 800 pixels high or taller as they are. A shorter image is drawn on a white
	 * canvas twice the screen width: the image's right tail in the left strip, the whole image in
	 * the middle, and its left head in the right strip. This gives a wrap-around band for
	 * horizontal scrolling.
	 */
	public Bitmap combinHImage(Bitmap bmBackground) {

		// ///////////////////////////手机屏幕////////////////////////////////////
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iWidth = bmBackground.getWidth(); 
		int iImgHeight = bmBackground.getHeight();  

		if (iImgHeight < 800) {
	
			int ivWidth = iScreenWidth * 2;
			int ivHeight = iScreenHeight;

			Bitmap bm = Bitmap.createBitmap(ivWidth, ivHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			if (isLargeScreen()) {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				// For a 480x800 screen the canvas is 960x800 and fLeft = (960-480)/2 = 240, so the
				// middle copy spans 240..720.
				float fLeft = (ivWidth - fXWidth) / 2;
				// 二次放大图
				Bitmap bmpScale = ScaleBitmap(bmBackground, iScreenWidth, iScreenHeight);
				Log.i(TAG, "bmScale1");
				// On large screens the image is first stretched to screen size. The first draw
				// copies its rightmost 240 pixels (240..480) into 0..240, the second copies all of
				// it into 240..720, and the third copies its first 240 pixels into 720..960.
				Rect rtSrc = new Rect(bmpScale.getWidth()
						- (int) Math.round(fLeft), 0, iScreenWidth, ivHeight);
				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
								+ fYHeight);
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				Log.i(TAG, "bmScale2");
				rtSrc.left = 0; //从左边开始画
				rtDst.left = fLeft;
				rtDst.right = fLeft + fXWidth;
				
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
				rtSrc.right = (int) Math.round(fLeft);
				rtDst.left = ivWidth - fLeft;
				rtDst.right = ivWidth;
				canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			} else {
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight;
				
				// Smaller screens place the image in a 240x320 slot, centred vertically by
				// (iScreenHeight - fYHeight) / 2.
				if (!isNormalScreen()) {
					fXWidth = 240;
					fYHeight = 320;
				}
				
				Log.i(TAG, "fXWidth = " + fXWidth);
				Log.i(TAG, "fYHeight = " + fYHeight);
				float fLeft = (ivWidth - fXWidth) / 2;
				Rect rtSrc = new Rect(
						bmBackground.getWidth() - (int) Math.round(fLeft), 0,
						bmBackground.getWidth(), bmBackground.getHeight());

				RectF rtDst = new RectF(0, (iScreenHeight - fYHeight) / 2,
						Math.round(fLeft), (iScreenHeight - fYHeight) / 2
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

			bmBackground = bm;

		}
		
		

		return bmBackground;

	}

	/**
	 * Stretches the whole source to exactly iWidth x iHeight, ignoring its aspect ratio, into an
	 * RGB_565 bitmap, which has no alpha channel.
	 */
	public Bitmap ScaleBitmap(Bitmap bmSrc, int iWidth, int iHeight) {
		int ivWidth = iWidth;
		int ivHeight = iHeight;

		Bitmap bmScale = Bitmap.createBitmap(ivWidth, ivHeight,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmScale);

		Rect rtSrc = new Rect(0, 0, bmSrc.getWidth(), bmSrc.getHeight());
		Rect rtDst = new Rect(0, 0, ivWidth, ivHeight);

		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);

		canvas.restore();

		return bmScale;
	}
	
	/**
	 * Fits the image into a box of iStardWidth x iStardHeight by height when the image is
	 * relatively wider, else by width. When the fitted width exceeds the box, it returns half the
	 * excess. Example: 1200x800 in 960x800 fits to 1200 wide, so the result is (1200-960)/2 = 120.
	 * Example: 960x800 fits exactly, so the result falls back to 960/4 = 240.
	 */
	private  int getOffsetX(Bitmap bInimg, int iStardWidth, int iStardHeight)
	{
		int iOffsetX = 0;
	    try
	    {
	      	int iImgWidth = bInimg.getWidth();
	        int iImgHeight = bInimg.getHeight();
	        
	        iOffsetX = iStardWidth / 2;
	        float rateOfScreen = (float) iImgHeight / iImgWidth;
	        float rateOfSource = (float) iStardHeight / iStardWidth;
	        int w = 0;
	        int h = 0;
	        if (rateOfScreen < rateOfSource)
	        {
	          w = iImgWidth * iStardHeight / iImgHeight;
	          h = iStardHeight;
				
	        }
	        else
	        {
	          w = iStardWidth;
	          h = iImgHeight * iStardWidth / iImgWidth;
	              
	        }
	       
	        if (w > iStardWidth)
	        {
	        	iOffsetX = (w - iStardWidth) / 2;
	        	
	          Log.i(TAG,"getOffsetX=" + iOffsetX);
		      	  return iOffsetX;
		   }
		}catch (Exception e) {
	        e.printStackTrace();
		}
	        
	    // Also reached when bInimg is null: the NullPointerException is caught above, and a
	    // quarter of the box width is returned.
	    return iStardWidth/4;
	}
	
	
	/**
	 * Large screens get the image back unchanged. Otherwise the image is scaled to a slot height
	 * (the screen height, or 320 below normal size) with its aspect ratio kept, and drawn onto a
	 * white canvas that is exactly as wide as the scaled image and as high as the screen.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground) {

		// ///////////////////////////手机屏幕////////////////////////////////////
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth = display.getWidth();
		int iScreenHeight = display.getHeight();
		
		int iImgWidth = bmBackground.getWidth(); 
		int iImgHeight = bmBackground.getHeight();  

		//大屏不处理
		if (!isLargeScreen()) {
			float fXWidth = iScreenWidth;
			float fYHeight = iScreenHeight;
			if(!isNormalScreen())
			{
				fXWidth = 240;
				fYHeight = 320;
			}
			
			int ivWidth = (int)fXWidth * 2;

			float  fRatio = (float) iImgHeight/iImgWidth;
			float  fRatioTrue = fYHeight/ivWidth;
			
			int iScaleH = (int)fYHeight;
			
			// Example on a 320x480 screen with a 960x800 image: iScaleH = 480 and iScaleW =
			// 480*960/800 = 576, so the canvas is 576x480.
			int iScaleW = (int)fYHeight * iImgWidth / iImgHeight;
			ivWidth = iScaleW;
			
			Bitmap bmScale = ScaleBitmap(bmBackground, iScaleW, iScaleH);
			
			Bitmap bm = Bitmap.createBitmap(ivWidth, iScreenHeight,Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			int iOffsetX = 0;
			int iOffsetY = 0;
			// ivWidth was just set to iScaleW, so this offset always stays 0.
			if (iScaleW - ivWidth > 0) {
				iOffsetX = (iScaleW - ivWidth)/2;
			}
			
			// When the scaled height exceeds the screen, the image is shifted by half the excess.
			if (iScaleH - iScreenHeight > 0) {
				iOffsetY = (iScreenHeight - iScaleH) / 2;
			}
			
			canvas.drawBitmap(bmScale,iOffsetX,iOffsetY,null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			bmBackground = bm;

		}
		
		

		return bmBackground;

	}
	

}
