/*
 * Full-screen viewer that steps through the images of one album and shows each one either from a
 * local file or after downloading it. Protocals.getCategories builds the album list from the URL
 * in the launching Intent. onCreate builds the views, then initData reads the extras, works out
 * the local and remote roots and calls next(), which moves iImgPos and hands off to viewImg.
 * viewImg decodes an existing file at once or starts QueryImgTask, whose polling thread reports
 * progress and completion to MyHandler on the UI thread. Both paths recompose the bitmap with
 * combinHImageS2B, scroll the HorizontalScrollView and play the next animation. mBitmap holds the
 * current full image and is shared by display, set-wallpaper and save actions; the menu runs the
 * latter two on worker threads.
 */
package com.quarilio.Iphone.wallpaper;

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
import com.quarilio.Iphone.R;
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
 * Extends BaseImgActivity, which supplies fullScreen() and the iScreenWidth and iScreenHeight
 * fields read by redjustImgPos, since this class declares none of them.
 */
public class ImgActivity extends BaseImgActivity{
	private static final String TAG = "ImgActivity";
	private ImageView imgView = null;
	private ImageButton btnPrev = null;
	private ImageButton btnNext = null;;
	private ProgressBar progressBar = null;;
	private TextView txtProgress;
	/**
	 * Five animations loaded in initView; each image change plays the next one, picked by iAnimPos
	 * modulo the list size.
	 */
	private ArrayList<Animation> animations;
	private HorizontalScrollView mhsv = null;
	
	/**
	 * Number of entries in mDataAlbum; next() treats index iAlbumnum-1 as the last image.
	 */
	private int iAlbumnum = 0;
	/**
	 * Sent to myHandler, where the value 3 is MyHandler.DISMISS_PROGRESSBAR, so sending it hides
	 * the progress bar and text.
	 */
	private static final int SHOW_DOWNLOADPERCENT = 3;	
	private static final int REQUEST_SAVE = 1;
	private static final int BUFFERSIZE = 1024;
	
	/**
	 * Static, so once the ad is clicked it stays hidden for every later ImgActivity in the same
	 * process.
	 */
	private static boolean mbAdView = true;
	
	private boolean bclickable=true;
	/**
	 * Gates both the download polling loop and the percent text in MyHandler; viewImg sets it
	 * before each download.
	 */
	private boolean bDownloading=true;
	private String strAlbumName;
	/**
	 * Index into mDataAlbum of the image on screen; viewImg, next, prev and saveWallpaperFun all
	 * read and change it.
	 */
	private int iImgPos;
	private String strImgUrl;
	private Bitmap mBitmap=null;
	private String strFilePath;
	private String strFilename;
	private String strPath;
	private boolean bDownloadSuccess=true;
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Holds exactly two entries, the root and the album URL, so getRelativePath can strip the root
	 * from the URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Sub-path of the album below its root, appended to strLocalRoot to build the local file path
	 * of each image.
	 */
	private String strRelativePath = "";
	/**
	 * True when the album URL lies under DefUtils.strWallDownload; then images are read only from
	 * disk and no download URL is built.
	 */
	private Boolean bLocal = false;

	private String strLocalRoot = "";
	private String strBookMark = "";
	private ProgressDialog progressDialog = null;

	
	private AdView mAdView;
	View.OnClickListener mOnClickListener;
	

	/**
	 * Ever-increasing counter; taken modulo five it selects the next animation, so images cycle
	 * through the five effects.
	 */
	private int iAnimPos = 0;

	private int iDownloadSize;
	private int iFileSize;
	
	private static final int SHOW_PROGRESS = 1;
	private static final int NOTIFY_CHANGED = 0;
	/**
	 * The value 2 is MyHandler.SHOW_PROGRESSBAR, so viewImg sending this makes the progress bar
	 * visible.
	 */
	private static final int DISMISS_PROGRESS = 2;
	
	private MyHandler myHandler = new MyHandler();
	
	//screen size
	public static final int LARGE_SCREEN_WIDTH = 480;
	/**
	 * Pixel sizes used by isLargeScreen and isNormalScreen; each test accepts the screen in either
	 * orientation.
	 */
	public static final int LARGE_SCREEN_HEIGHT = 800;
	public static final int NORMAL_SCREEN_WIDTH = 320;
	public static final int NORMAL_SCREEN_HEIGHT = 480;
	/**
	 * Static, so the value is shared by all instances; set to DefUtils.strWallLocal in initData.
	 */
	private static String mPath ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.fullScreen();
		setContentView(R.layout.wp_image);
		// Views must exist before initData, because initData ends with next(), which updates
		// imgView, the buttons and the scroll view.
		initView();
		
		initData();
	}
	
	
	/**
	 * 解析本地文件信息
	 * @param mURLList
	 * @return
	 */
	private String getRelativePath(List<String> mURLList) {
		String relativePath="";
		if(mURLList.size()<=1) return relativePath;
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		// Drops the first entry's length from the front of the last; for example, a root "R/" and
		// a URL "R/x/y/" give "x/y/". The first entry must be no longer than the last, or
		// substring throws; with fewer than two entries the result is empty.
		relativePath=strLast.substring(strFirst.length());
		return relativePath;
	}

	/**
	 * 去掉进度条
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
	 * 初始化数据
	 */
	private void initData(){
		// get real data
		Intent intent = getIntent();
		String stralbumname=intent.getStringExtra("album_name");
		this.strAlbumName=stralbumname;
		
		Log.i(TAG, "initData: album_name="+stralbumname);
		int iImgPos=intent.getIntExtra("image_pos", 0);
		
		// Stored one below the requested position because next() increments before showing;
		// image_pos 3 becomes 2, then next() shows index 3. A missing extra gives -1, which next()
		// turns into 0.
		this.iImgPos=iImgPos-1;
		Log.i(TAG, "initData: image_pos="+iImgPos);
		this.strImgUrl=intent.getStringExtra("base_url");
		Log.i(TAG, "initData: strImgUrl="+strImgUrl);
		
		this.strBookMark = intent.getStringExtra("bookmark");
		
		//判断url，决定读取网络还是本地
		if(this.strImgUrl.indexOf(DefUtils.strWallDownload)>-1){
			bLocal = true;
			this.strLocalRoot = DefUtils.strWallDownload;
			mDataURLList.add(DefUtils.strWallDownload);
		}else{
			this.strLocalRoot = DefUtils.strWallLocal;
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		
		mDataURLList.add(this.strImgUrl);
		
		this.strRelativePath = getRelativePath(mDataURLList);
		Log.i(TAG, "initData: strRelativePath="+this.strRelativePath);
		strFilename = stralbumname;

		String strWebImgRootURL = Protocals.strHomeRootURL;

		// The album's image list; its size decides where next() stops and where prev() may go.
		mDataAlbum = Protocals.getInstance().getCategories(this.strImgUrl,strWebImgRootURL,DefUtils.strWallLocal);
		this.iAlbumnum=mDataAlbum.size();
		Log.i(TAG, "initData: this.iAlbumnum=" + this.iAlbumnum);

		// view image file
		mPath = DefUtils.strWallLocal;

		// show image
		next();
	}
	/**
	 * 初始化界面
	 */
	private void initView() {
		imgView = (ImageView) findViewById(R.id.image);
		if(imgView == null){
			Log.i(TAG, "imgView is null");
		}
		btnPrev = (ImageButton) findViewById(R.id.prev1);
		btnNext = (ImageButton) findViewById(R.id.next1);
		progressBar = (ProgressBar) findViewById(R.id.img_progressbar);
		txtProgress = (TextView) findViewById(R.id.txt_progress);		
		// Starts the counter at 0% so the first download shows no stale value.
		txtProgress.setText("0%");
		
		btnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				next();
			}
		});

		// admod ad view
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView.loadAd(new AdRequest());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		adLayout.addView(mAdView);
		// Respects a hide triggered in an earlier instance through the static flag.
		if(!mbAdView) mAdView.setVisibility(View.GONE);
		mAdView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mbAdView = false;
				mAdView.setVisibility(View.GONE);
			}
		});		

		// hsv animation
		mhsv = (HorizontalScrollView) findViewById(R.id.hsv);
		animations = new ArrayList<Animation>();
		animations.add(AnimationUtils.loadAnimation(this, R.anim.grow_from_bottomleft_to_topright));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.rotate));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.pump_bottom));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.from_right_in));
		animations.add(AnimationUtils.loadAnimation(this, R.anim.scale));
		// Plays the first animation on open and advances iAnimPos to 1, so the first image shown
		// plays the second effect.
		mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));

		Toast toast = Toast.makeText(getApplicationContext(), R.string.txt_viewimgtips, Toast.LENGTH_LONG);
		toast.show();
	}

	private void reajustbtn(){
		// The previous button is hidden at index 0 or below, which is what keeps prev() from going
		// further down.
		if(this.iImgPos<=0) {
			this.btnPrev.setVisibility(View.GONE);
		}else{
			this.btnPrev.setVisibility(View.VISIBLE);
		}

		// Logging only; no button depends on bLocal here.
		Log.i(TAG, "=--------------------> bLocal =  " + bLocal);
	}
	/**
	 * 下一张
	 */
	private void next(){
		// At the last index, a dialog asks whether to leave instead of moving past the end of
		// mDataAlbum.
		if(iImgPos>=this.iAlbumnum-1) {
			this.goMoreImg();
		}else{
			
			iImgPos++;
			viewImg(this.iImgPos);
		}
	}

	/**
	 * 按照图片索引来查看第N张，点击上下页按钮所触发
	 * @param iPos
	 */
	public void viewImg(int iPos){
		// The iPos argument is not read; the image comes from the iImgPos field, so callers change
		// that field first. Out-of-range indexes do nothing at all.
		if((this.iImgPos<this.mDataAlbum.size())&&(this.iImgPos>=0)){
			
			// Through the shared code 2 this shows the progress bar; the branches below hide it
			// again when no download starts.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS);				
			
			Boolean bConn=NetworkUtil.isNetworkAvailable(getApplicationContext());
			Album album = mDataAlbum.get(this.iImgPos);
			Object[] arrObjects = getObjectList(album);
			
			String strLocalFile=(String)arrObjects[1];
			// A file already on disk is shown without any network use, whatever the connection
			// state.
			if(FileUtil.fileExist(strLocalFile)){
				// Frees the previous image's pixels before decoding the next, so at most one
				// full-size image is held.
				if( (mBitmap != null) && (!mBitmap.isRecycled()) ){
					mBitmap.recycle();
					mBitmap = null;
				}
				
			    mBitmap = BitmapFactory.decodeFile(strLocalFile);
				if(mBitmap != null){
					// Only a decoded bitmap is recomposed; a failed decode leaves the view empty.
					Bitmap bitmapTmp = combinHImageS2B(mBitmap);
					this.imgView.setImageBitmap(bitmapTmp);
				}else {
					this.imgView.setImageBitmap(mBitmap);	
				}
				
				// Code 3 reaches MyHandler as DISMISS_PROGRESSBAR, hiding the bar shown above.
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
			}
			else if(bConn && !bLocal){//本地不存在的时候，如果网络可以连接，连接网络
				// Set before the task starts so its polling loop runs and percent messages are
				// displayed.
				mBitmap = null;
				this.bDownloading = true;
				QueryImgTask qit=new QueryImgTask();
				qit.execute(arrObjects);
			}else{	//网络不可以连接，弹出提示
				myHandler.sendEmptyMessage(SHOW_DOWNLOADPERCENT);
				
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			reajustbtn();
			
			// Scrolls to the centre of mBitmap; during a download mBitmap is null here, and
			// MyHandler scrolls again once the new one arrives.
			redjustImgPos();

			this.mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
		}
	}
	
	/*按照图片数据来调整图片的位置*/
	private void redjustImgPos(){
		// Screens below the normal size scroll by the inherited screen width. Larger ones scroll
		// by the offset that centres mBitmap in a 960-pixel-wide box of screen height.
		if((!isLargeScreen()) && (!isNormalScreen())){
			mhsv.smoothScrollTo(this.iScreenWidth, 0);
		}else{
			int imgTmpWidth = 320 * 3;
			this.mhsv.smoothScrollTo(this.getOffsetX(this.mBitmap,imgTmpWidth,this.iScreenHeight),0);
		}
	}
    /**
     * 上一张
     */
	private void prev(){
		// No lower bound here; viewImg ignores negative indexes and reajustbtn hides the button at
		// index 0.
		iImgPos--;
		viewImg(this.iImgPos);
	}
	
	private Object[] getObjectList(Album album){
		// Slots: 0 remote URL, 1 local file path, 2 download thread count as text, 3 original
		// album name; QueryImgTask reads them in that order.
		Object[] arrObjects = new Object[4];		
		
		// Album names may carry a "sm_" prefix for the small version; removing it gives the full
		// image name, e.g. "sm_a.jpg" becomes "a.jpg".
		String strBigName = album.name.replace("sm_", "");
		
		// Local albums need only the file path; the other slots stay empty because nothing is
		// downloaded for them.
		if(bLocal){
			arrObjects[0] = "";
			arrObjects[1] = this.strLocalRoot + strRelativePath+strBigName;	
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else{
			arrObjects[0] = this.strImgUrl + strBigName;
			arrObjects[1] = this.strLocalRoot + strRelativePath+strBigName;			
			// One download thread per image.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3]=album.name;				
		}
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		Log.i(TAG, "arrObjects[3] = " + arrObjects[3]);
		
		return arrObjects;
	}

	/** 把当前图片保存到返回的目录中，并发送广播 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "ImgActivity.requestcode="+requestCode+", resultcode="+resultCode);

		String strDir="";
		// Only a successful REQUEST_SAVE result supplies a folder; any other result leaves strDir
		// empty, so the path is just the file name.
		if(requestCode==REQUEST_SAVE){//保存文件到 SDCard时使用
			if(resultCode==RESULT_OK){
				strDir=data.getStringExtra("M_DIR");
			}
		}
		try {
			// Writes only when a file name and strFilePath are set and the last download is marked
			// successful; any exception is swallowed.
			if(bDownloadSuccess&&(strFilename!=null)&&(strFilePath!=null)){
				strDir=strDir+strFilename;
				File file = new File(strDir);
				// The file is created, possibly empty, even when mBitmap is null.
				FileOutputStream fos = new FileOutputStream(file);
				if(mBitmap!=null){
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
	 * 处理按键事件 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and then still passes the key on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 下载图片的任务
	 */
	class QueryImgTask extends AsyncTask{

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

		protected void onProgressUpdate(int iPercent)
		{

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			//此时把当前的文件下载百分比打印出来
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);// 其实没有延迟啦
		}		
		
		@Override
		protected Object doInBackground(Object[] arrParams) {
			// Returns true as soon as work is handed off; completion is reported through
			// myHandler, not through the task result.
			Boolean bDone = false;
			
			File file = new File((String)arrParams[1]);
			// A file that appeared since viewImg checked is shown straight away, and the bar is
			// hidden.
			if(file.exists()){			
				Message m = new Message();
				m.obj = (String)arrParams[1];
				m.what = MyHandler.NOTIFY_DATA;
				myHandler.sendMessage(m);
				myHandler.sendEmptyMessage(MyHandler.DISMISS_PROGRESSBAR);				
				
				bDone = true;
			}
			else{
				Log.i(TAG, "In downloading...");
				
				final String bookFolderTMP = DefUtils.strWallTemp;
				final String strAlbumImage = (String)arrParams[1];
				// Parsed from slot 2, which getObjectList sets to "1" for remote albums.
				int startThread = Integer.parseInt((String)arrParams[2]);
				
				Log.i(TAG, (String)arrParams[0]);
				Log.i(TAG, (String)arrParams[1]);
				Log.i(TAG, bookFolderTMP);
				
				
				// Downloads from slot 0 into the slot 1 path, using the temp folder for
				// intermediate data.
				final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1], bookFolderTMP);
				multiDownload.start();
				
				// Separate poller thread, so doInBackground returns while the download continues.
				Thread tdDownload = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						long currData;
						long lastdata=0;
						long lastTime = new Date().getTime();
						myHandler.sendEmptyMessage(MyHandler.SHOW_PROGRESSBAR);
						// Polls every 200 ms until getPercntInt reports 100 or bDownloading turns
						// false, posting the percent text each time.
						while(multiDownload.getPercntInt()<100&&bDownloading){
								try {
									Thread.sleep(200);	
									lastTime = new Date().getTime();
									currData=multiDownload.getFileDownloadTotal();
									if (currData != lastdata)
									{
										lastdata=currData;
									}
									
									Message m=new Message();
									m.obj = multiDownload.getPercntInt() + "%";
									m.what=MyHandler.SHOW_DOWNLOAD_PERCENT;
									myHandler.sendMessage(m);
								} catch (InterruptedException e) {
									// An interrupt posts code -1, which MyHandler's switch has no
									// case for, so nothing changes on screen.
									Message msgInterrupted=new Message();
									msgInterrupted.what=-1;
									myHandler.sendMessage(msgInterrupted);
								}
					}
										
						Message m=new Message();
						// Only a full download while still enabled shows the file; otherwise the
						// bar is just hidden.
						if(multiDownload.getPercntInt()==100 && bDownloading){
							m.obj=strAlbumImage;
							m.what=MyHandler.NOTIFY_DATA;
						}else{
							m.what=MyHandler.DISMISS_PROGRESSBAR;
						}
						myHandler.sendMessage(m);
					}					
					
				});// end downlaodThread
				
				

				//启动下载线程
				tdDownload.start();
				bDone = true;
			}
			
			return bDone;
		}
	}

	/**
	 * 创建菜单选项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_image_menu, menu);
		
		// 1002: 保存壁纸菜单项
		menu.add(0, 1002, 0, R.string.menu_set_save).setIcon(R.drawable.save_album);
		// Item 1002 is added in code after the inflated menu; onOptionsItemSelected maps it to
		// saving and R.id.set_wallpaper to setting.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 处理菜单选项事件
	 */
	@Override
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
	 * 加入收藏夹
	 */
	public void setBookMark(){
		// Adds the bookmark extra received in the Intent to bookmark.xml in the download folder.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark.xml", "bookmark");          
		bUtil.add(strBookMark);
	}
	/**
	 * 设置壁纸
	 */
	public void setWallpaperFun(){
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		// The dialog stays up until the worker thread finishes; the work needs mBitmap to hold an
		// image already shown.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_setWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The wallpaper is the recomposed bitmap, the same layout the viewer shows,
					// rather than the raw image.
					setWallpaper(combinHImageS2B(bmpCur));
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * 保存壁纸
	 */
	public void saveWallpaperFun(){
		final Bitmap bmpCur = mBitmap;
		if (bmpCur == null) {
			return;
		}
		// Runs on a worker thread, so the PNG encoding does not block the UI.
		progressDialog = ProgressDialog.show(ImgActivity.this, getResources().getString(R.string.title_saveWallpaper),
				getResources().getString(R.string.msg_setWallpaper_body), true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strVersion = DefUtils.getAppVersion(ImgActivity.this.getApplicationContext());
				String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
				
				// Clamps iImgPos into the list, writing the change back to the shared position.
				if(iImgPos < 0) iImgPos++;
				if (iImgPos >= mDataAlbum.size()) iImgPos--;
				
				Album album = mDataAlbum.get(iImgPos);
				Object[] arrObjects = getObjectList(album);
				
				String strImgFile =(String)arrObjects[1];
				
				// Keeps only the file name of the local path and places it under a folder named
				// after the app version, e.g. ".../version/<ver>/a.jpg".
				strImgFile = curVerWallPath + strImgFile.substring(strImgFile.lastIndexOf(File.separator)+1);
				// Saves the full decoded image, not the recomposed view.
				saveBitmap(bmpCur,strImgFile);
				
				progressDialog.dismiss();
			}
		}).start();		
	}
	
	/*
	 * 图片缩放
	 * */
	private Bitmap getImageBmp(Bitmap bitmap){
		Bitmap bitmapTmp = null;
		//图片文件尺寸
        int iHeightImg = bitmap.getHeight();  
        int iWidthImg = bitmap.getWidth();
        
        //手机屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int iWidthPhone = dm.widthPixels;
        int iHeightPhone = dm.heightPixels;
        
        //换算放大比例
        int[] iSize = getResizeScale(iWidthImg,iHeightImg,iWidthPhone,iHeightPhone);
		// The target size fits the image inside the phone screen with its aspect ratio kept.
		Log.i(TAG,"iSize[0] = "+iSize[0]);
		Log.i(TAG, "iSize[1] = "+iSize[1]);
		
		Bitmap resizeBmp;
		// An unchanged size reuses the source bitmap instead of scaling a copy.
		if((iSize[0] == iWidthImg) &&(iSize[1] == iHeightImg)){
			resizeBmp = bitmap;
		}else{
		    resizeBmp = Bitmap.createScaledBitmap(bitmap, iSize[0], iSize[1], false);
		}
		
		Log.i(TAG,"resizeBmp.getWidth() = "+resizeBmp.getWidth());
		Log.i(TAG, "resizeBmp.getHeight() = "+resizeBmp.getHeight());	
		
		return bitmapTmp;
	}
	/*
	 * 换算放大比例
	 * */
	private int[] getResizeScale(int iWImg,int iHImg,int iWPhone,int iHPhone){
		int[] iSize = {iWImg,iHImg};
		
		// Only shrinks: an image already inside the screen keeps its size.
		if((iWImg > iWPhone) || (iHImg > iHPhone)){
			double dRatioW = (double)iWImg/(double)iWPhone;
			double dRatioH = (double)iHImg/(double)iHPhone;
			
			// Scales by the larger overshoot; 960x800 on a 480x800 screen gives ratios 2.0 and
			// 1.0, so width wins and the result is 480x400.
			if(dRatioH > dRatioW){
				//以手機高為基准
				iSize[0] = (int)(iWImg * ((double)iHPhone/(double)iHImg));
				iSize[1] =iHPhone; 
			}else{
				//以手機寬為基准
				iSize[0] =iWPhone;
				iSize[1] = (int)(iHImg * ((double)iWPhone/(double)iWImg));
			}	
		}
		
		return iSize;
	}

	@Override
	public void setWallpaper(InputStream data) throws IOException {
		// Delegates to the framework; kept so the stream form can be called on this class.
		super.setWallpaper(data);
	}
	public void goMoreImg(){		
	    // Shown when next() is pressed at the last image: OK returns RESULT_OK and closes, Cancel
	    // stays on the image.
	    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice)) 
	     .setMessage(getResources().getString(R.string.tips_lastimg))
	     .setIcon(R.drawable.icon) 
	     .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 

	      @Override 
	     public void onClick (DialogInterface dialog, int whichButton) {                         //确定按钮的响应事件
	    	  Intent intent = new Intent(); 
              setResult(RESULT_OK, intent); 
             finish(); 
            } 
     }) 
    .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 

     @Override 
     public void onClick(DialogInterface dialog,int whichButton) {        //取消按钮事件的响应事件
    	 	return;
      } 
    }) 
    .show();
	}
	
	//判断大小屏幕
	/**
	 * @return true 大屏幕
	 * @return false 小屏幕
	 * */
	public boolean isLargeScreen(){
		Display display = getWindowManager().getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		display.getMetrics(metrics); 
	
		int iScreenWidth = metrics.widthPixels;

		int iScreenHeight = metrics.heightPixels;
		float fDesity = metrics.density;
		Log.i(TAG, "iScreenWidth=" + iScreenWidth + ", iScreenHeight=" + iScreenHeight + ", fDesity=" + metrics.density);
	
		// True when the screen reaches 480 in one side and 800 in the other, either way round:
		// 480x800 and 800x480 pass, 320x480 fails.
		return (((iScreenWidth >= ImgActivity.LARGE_SCREEN_WIDTH) || (iScreenHeight >= ImgActivity.LARGE_SCREEN_HEIGHT))
				&&((iScreenWidth >= ImgActivity.LARGE_SCREEN_HEIGHT) || (iScreenHeight >= ImgActivity.LARGE_SCREEN_WIDTH)));
	}
	
	public boolean isNormalScreen(){
		DisplayMetrics metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int iScreenWidth = metrics.widthPixels;	
		int iScreenHeight = metrics.heightPixels;
	
		// Same test at 320 by 480, so every large screen also counts as normal; 240x320 fails.
		return (((iScreenWidth >= ImgActivity.NORMAL_SCREEN_WIDTH) || (iScreenHeight >= ImgActivity.NORMAL_SCREEN_HEIGHT))
				&&((iScreenWidth >= ImgActivity.NORMAL_SCREEN_HEIGHT) || (iScreenHeight >= ImgActivity.NORMAL_SCREEN_WIDTH)));
	}
	
	//按指定路径保存一张图片
	void saveBitmap(Bitmap bm,String strFile){
		File file = new File(strFile);
		// Missing parent folders are created; the file itself is opened for writing either way.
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
        // PNG is lossless, so the quality value of 100 has no effect on output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
                fos.flush();
                fos.close();
        } catch (IOException e) {
                e.printStackTrace();
        }
	}
	
	/**
	 * For images under 800 pixels high, builds a canvas twice the screen width and tiles the image
	 * three times so it wraps around the centre copy. Taller images are returned unchanged.
	 */
	public Bitmap combinHImage(Bitmap bmBackground){
		//取得屏幕大小
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int iScreenWidth = display.getWidth();	
		int iScreenHeight = display.getHeight();
	
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();		
		
		//小于大屏手机尺寸才进行拼接
		if(iImgHeight < 800) {
			//新建一个宽为两倍屏幕宽的bitmap 
			int ivWidth =  iScreenWidth * 2;
			
			Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight,Bitmap.Config.RGB_565);			
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);	
			
			//手机为小屏幕 宽度则为手机的宽度
			if(isLargeScreen()){//大屏幕
				// On large screens the image is first stretched to exactly the screen size, so the
				// tiles line up with screen coordinates.
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight; 
				// Width of each side strip: with a 480-wide screen the canvas is 960 and fLeft is
				// 240.
				float fLeft = (ivWidth - fXWidth)/2;
				
				//按指定尺寸缩放图片
				Bitmap bmpScale = ScaleBitmap(bmBackground,iScreenWidth,iScreenHeight);
				Log.i(TAG,"bmScale1");
				
				//左边图片 截取到图片的结尾
			    Rect rtSrc = new Rect(bmpScale.getWidth() - Math.round(fLeft),0,iScreenWidth,iScreenHeight);
			    RectF rtDst = new RectF(0,(iScreenHeight - fYHeight)/2,Math.round(fLeft),(iScreenHeight - fYHeight)/2 + fYHeight);
			    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			    
			    Log.i(TAG,"bmScale2");
			    //中间图片
			    rtSrc.left = 0;
			    // The middle copy draws the whole image into 240 to 720.
			    rtDst.left = fLeft;
			    rtDst.right = fLeft + fXWidth;
			    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			    
			    //右边图片
			    rtSrc.right = Math.round(fLeft);
			    // The right strip takes the image's left end, x 0 to 240, into 720 to 960,
			    // completing the wrap.
			    rtDst.left = ivWidth - fLeft;
			    rtDst.right = ivWidth;
			    canvas.drawBitmap(bmpScale, rtSrc, rtDst, null);
			}else{
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight; 
			
				// Screens below normal size draw the middle copy at 240x320.
				if(!isNormalScreen()){
					fXWidth = 240;
					fYHeight = 320;					
				}
				
				Log.i(TAG,"fXWidth = "+fXWidth);
				Log.i(TAG,"fYHeight = "+fYHeight);
				
				float fLeft = (ivWidth - fXWidth)/2;
				//左边图片
			    Rect rtSrc = new Rect(bmBackground.getWidth() - Math.round(fLeft),0,bmBackground.getWidth(),bmBackground.getHeight());
			    RectF rtDst = new RectF(0,(iScreenHeight - fYHeight)/2,Math.round(fLeft),(iScreenHeight - fYHeight)/2 + fYHeight);
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			    
			    //中间图片
			    rtSrc.left = 0;
			    rtDst.left = fLeft;
			    rtDst.right = fLeft + fXWidth;
			    canvas.drawBitmap(bmBackground, rtSrc, rtDst, null);
			    
			    //右边图片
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
	/*
	 * 按指定的尺寸来对图片进行缩放
	 * */
	public Bitmap ScaleBitmap(Bitmap bmSrc,int iWidth,int iHeight){
		//创建新的图片
		Bitmap bmScale = Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.RGB_565);
		//创建画布
		Canvas canvas = new Canvas(bmScale);
		//按指定尺寸，在画布上画出原图片，达到缩放效果
		Rect rtSrc = new Rect(0,0,bmSrc.getWidth(),bmSrc.getHeight());
		// Source and target rectangles differ in shape, so the image is stretched to exactly
		// iWidth by iHeight without keeping its ratio; RGB_565 drops any alpha.
		Rect rtDst = new Rect(0,0,iWidth,iHeight);
		canvas.drawBitmap(bmSrc, rtSrc, rtDst, null);
		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		
		return bmScale;
	}	

	/*
	 * 得到缩放后图片x轴平移量
	 * */
	private int getOffsetX(Bitmap bInimg,int iStardWidth,int iStardHeight){
		 int iOffset;
		 
		 try {
			int iScaleW ;
			int iScaledHeight;
			int iImgWidth = bInimg.getWidth();
			int iImgHeight = bInimg.getHeight();
			int iHalfWidth = iStardWidth / 2;
			float fRatioI = (float)iImgHeight / (float)iImgWidth;
			float fRatioS = (float)iStardHeight / (float)iStardWidth;
			// A wider-than-box ratio scales by height. For 1600x1000 in a 960x800 box, 0.625 <
			// 0.833, so the scaled width is 1280 and the offset (1280-960)/2 = 160.
			if (fRatioI < fRatioS) {
				iScaleW = iImgWidth * iStardHeight / iImgHeight;
			} else {
				iScaleW = iStardWidth; 
				iScaledHeight = iImgHeight * iStardWidth / iImgWidth;
			}
			
			// Only overflow past the box width yields a centred offset; any other case falls
			// through to the default.
			if (iScaleW > iStardWidth){
	    		iOffset = (iScaleW - iStardWidth)/2;
				Log.i(TAG, "getOffsetX="+iOffset);
				return iOffset;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Default, also reached when any exception is thrown above, such as a null bitmap: 960/4 =
		// 240 for the box used by redjustImgPos.
		iOffset  = (int)(iStardWidth / 4);
		 return iOffset;
	}
	
	/**
	 * Recomposes only on screens that are not large: the image is scaled to the view height
	 * keeping its ratio and drawn on a white board of screen height. Large screens get the input
	 * back unchanged.
	 */
	public Bitmap combinHImageS2B(Bitmap bmBackground){
		//取得屏幕大小
		Display display = getWindowManager().getDefaultDisplay();
		int iScreenWidth, iScreenHeight;
		iScreenWidth = display.getWidth();	
		iScreenHeight = display.getHeight();
	
		int iImgWidth = bmBackground.getWidth();
		int iImgHeight = bmBackground.getHeight();	
		
		//小于大屏手机尺寸才进行拼接
		if(!isLargeScreen()) {
				
				int iScaleW ;
				int iScaleH ;
			 
			 	//手机为小屏幕 宽度则为手机的宽度
				float fXWidth = iScreenWidth;
				float fYHeight = iScreenHeight; 
				
				// Below normal size the view height is 320, leaving the board's lower part white.
				if(!isNormalScreen()){
					fXWidth = 240;
					fYHeight = 320;
				}
				
				//视图宽度为两倍屏幕宽
				int ivWidth =  (int)fXWidth * 2;
				
				float fRatioImg = (float)iImgHeight/(float)iImgWidth;
				float fRatioView = fYHeight/(float) ivWidth;
				
				//按高度缩放，背景板宽度取缩放后的图片宽度
				iScaleH = (int)fYHeight;
				// Width follows the height scale; 960x800 on a 480-high screen gives 480*960/800 =
				// 576.
				iScaleW = (int)fYHeight * iImgWidth / iImgHeight; 
				ivWidth = iScaleW;
				
				//按指定尺寸缩放图片
				Bitmap bmpScale = ScaleBitmap(bmBackground,iScaleW,iScaleH);
				// The board is as wide as the scaled image, so the scroll view can pan across all
				// of it.
				Bitmap bm = Bitmap.createBitmap(ivWidth,iScreenHeight,Bitmap.Config.RGB_565);			
				Canvas canvas = new Canvas(bm);
				canvas.drawColor(Color.WHITE);//背景色设置为白色
				
				
				int iOffsetX = 0;
				int iOffsetY = 0;
				
				// Since the board width equals iScaleW, this stays 0; the image always starts at
				// the left edge.
				if( (iScaleW - ivWidth) > 0){//图片宽如果大于背景板的宽
					iOffsetX = (iScaleW - ivWidth) / 2;
				}
				// Centres vertically only when the scaled height exceeds the screen height;
				// otherwise the image sits at the top.
				if( (iScaleH - iScreenHeight) > 0){//图片高如果大于屏幕高
					iOffsetY = (iScreenHeight - iScaleH) / 2;
				}				
				
				canvas.drawBitmap(bmpScale, iOffsetX, iOffsetY, null);
								
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				
				bmBackground = bm;
			
		}	
		return bmBackground;
	}
	/**
	 * Runs on the UI thread and applies the results that the download task and poller post, so no
	 * view is touched from a background thread.
	 */
	class MyHandler extends Handler {
        private static final String INFO = "info";
        private static final String REMOTE_VERSION = "remote_version";
        /**
         * These codes share numbers with the outer activity constants; 2 and 3 sent from viewImg
         * are read here as show and dismiss progress.
         */
        private static final int NOTIFY_DATA =1;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        
    	@Override
    	public void handleMessage(Message msg) {
        	Bundle bundle;
    		switch(msg.what) {
    		case DISMISS_PROGRESSBAR:
    			ImgActivity.this.dismissProgress();
    			break;
    		case SHOW_PROGRESSBAR:
    			ImgActivity.this.showProgress();
    			break;
    		// Replaces the current image with the file named in msg.obj, then hides progress,
    		// rescrolls and plays the next animation, as viewImg does for local files.
    		case NOTIFY_DATA:
    			String strImgName=(String)msg.obj;
    			Log.i(TAG, "Download ended: "+strImgName);
    			// A download for an image no longer on screen is not shown.
    			if (!getObjectList(mDataAlbum.get(iImgPos))[1].equals(strImgName)) {
    				break;
    			}
    			
    			// The old bitmap is recycled before decoding so two full images are never held at
    			// once.
    			if( (mBitmap != null) && (!mBitmap.isRecycled()) ){
    				mBitmap.recycle();
    				mBitmap = null;
    			}   
    			mBitmap = BitmapFactory.decodeFile(strImgName);
    			if(mBitmap != null){
    				Bitmap bitmapTmp = combinHImageS2B(mBitmap);
    				imgView.setImageBitmap(bitmapTmp);
    			}else {
    				imgView.setImageBitmap(mBitmap);	
    			}
    			
    			ImgActivity.this.dismissProgress();
    			
    			redjustImgPos();
               	   
    			mhsv.startAnimation(animations.get(iAnimPos++ % animations.size()));
    			break;
    		case SHOW_DOWNLOAD_PERCENT:
    			// Ignores percent updates once downloading is turned off.
    			if(bDownloading){
    				String percent = (String)msg.obj;
    				txtProgress.setText(percent);
    				
    			}
    			break;
    		// Shows the text under the INFO key in the message data; both buttons only close the
    		// dialog.
    		case SHOW_MSG:
    			  bundle = msg.getData();
    	            if (bundle != null) {
    	                 new AlertDialog.Builder(ImgActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning).setMessage(bundle.getString(INFO))
    	                .setPositiveButton("Never show", new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    }
    	                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    }
    	                }).show();
    	            }
    			break;
    		}
    		// Unhandled codes, such as -1 from the poller, reach only the default Handler
    		// processing.
    		super.handleMessage(msg);
    	}
    	
        /**
         * Helpers that post their codes to this handler so the work runs on the UI thread; codes
         * with no case, such as DISMISS_DIALOG, change nothing on screen.
         */
        private void dismissMyDialog() {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void notifyDataSetChanged() {
            Message msg = new Message();
            msg.what = NOTIFY_DATA;
            sendMessage(msg);
        }


        private void showMyDialog() {
        	sendEmptyMessage(SHOW_DIALOG);
        }

    }
}
