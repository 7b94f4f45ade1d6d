/*
 * Shows a grid of image thumbnails for one folder URL, either a remote folder or, when the URL
 * contains the download folder path, a folder already on the device. showAlbums gets the album
 * list from Protocals, shows files already on disk at once, starts up to three downloads through
 * QueryImgTask and queues the rest in mDataAlbumProc. Each download has a watcher thread that
 * posts its result to MyHandler on the UI thread, which adds the thumbnail and starts the next
 * queued album. iDownloadGen is a generation counter: showAlbums and onDestroy raise it, so
 * messages from older downloads are dropped. Tapping a thumbnail opens ImgActivity, and a
 * RESULT_OK from it also closes this screen.
 */
package com.quarilio.popularWP.wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarilio.popularWP.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final int NumPerPage =100;
	private final static String TAG = "GridActivity";
	private ProgressDialog dialog;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private static boolean bPageInterrupt = false;
	/**
	 * Volatile because the watcher threads read it in their loop while the UI thread sets it;
	 * setting it false makes every running watcher stop polling.
	 */
	private volatile boolean  bIndownload = false;
	/**
	 * Each QueryImgTask copies this value when it is built; a watcher keeps polling, and its
	 * result is used, only while the copy still matches.
	 */
	private volatile int iDownloadGen = 0;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	
	/**
	 * Decoded thumbnails, kept at the same positions as mDataAlbumName so a grid position finds
	 * both the bitmap and its name.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	private List<Protocals.Album> mDataAlbum = new ArrayList();
	/**
	 * Albums waiting for a download slot; they are taken from the front one at a time as earlier
	 * downloads end.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();
	/**
	 * Holds two entries, the root and the current folder URL; getRelativePath uses them to get the
	 * current folder's path below the root.
	 */
	private List<String>  mDataURLList = new ArrayList();
	private static String mPath ;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();
		// The launching intent must carry extras with "url" and "bookmark"; without extras
		// getString would be called on null.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		
		// Kept so onResume can rebuild the same folder later.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		showAlbums(strWebImgRootURL);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(anim);
	}//end onCreate
	
	/**
	 * Rebuilds the grid for strURL. The album list comes from Protocals.getCategories. Files
	 * already on disk are shown at once. When online and not browsing the download folder, missing
	 * files are downloaded. Any exception ends the rebuild with a message and keeps whatever was added so
	 * far.
	 */
	private void showAlbums(String strURL){
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			
			clearImg();
			// Both steps stop the previous rebuild's watchers: clearing the flag ends their loops,
			// and the new generation makes MyHandler ignore any message they still send.
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();
			//得到根目录
			if( strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1){
				// Local mode reads files straight from the download folder and never starts a
				// download.
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}else{
				mDataURLList.add(Protocals.strHomeRootURL);
				//由于是相对目录，所以需要添加一个根目录，然后在添加当前目录
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			mDataAlbum = Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL,DefUtils.strWallLocal);
			Log.i(TAG,"------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG,"------------> mDataImg.size()begin = " + mDataImg.size());
			if((mDataAlbum.size())==0){
	                String msgTitle =  this.getResources().getString(R.string.title_notice);
	                String msgString =  this.getResources().getString(R.string.txt_no_wifi_data);
	                this.showInfoNoWifi(msgTitle, msgString);
				return;
			}
			// Checked only once, so a connection lost during the loop does not change which albums
			// are queued.
			Boolean bConn = NetworkUtil.isNetworkAvailable(this);
			// Sent as messages, so when this runs on the UI thread the dialog only appears after
			// showAlbums returns, and the dismiss message sent below is handled right after it.
			myHandler.showMyDialog();
			Log.i(TAG,"getRelativePath = " + getRelativePath(this.mDataURLList));
			strRelativePath =   getRelativePath(this.mDataURLList);
			int iTask = 0;
			int iMax = 51;
			int iDataCount = 0;
			// Only the first 51 albums are looked at; a list of 80 still gives at most 51
			// thumbnails.
			if( mDataAlbum.size()<iMax){
				iMax = mDataAlbum.size();	
			}
			for(int iIndex=0;iIndex<iMax;iIndex++){
				Album album = mDataAlbum.get(iIndex);
				if(album!= null){
					Object arrObjects[] = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1];
					String strBaseFolder = (bLocal ? DefUtils.strWallDownload : mPath) + strRelativePath;
					// Entries whose local path resolves outside the current folder, for example
					// through "..", are skipped and not counted.
					if(!isInFolder(strBaseFolder, strLocalImgPath)){
						continue;
					}
					// Files already on disk are added to the grid at once and use no download
					// slot.
					if(FileUtil.fileExist(strLocalImgPath)){
						iDataCount++;
						if(bLocal){
							addAdapterDataLocal(strLocalImgPath);
						}else{
							addAdapterData(album.name);
						}
					}else{
						// When offline, a missing file is neither counted nor queued, so it does
						// not show up.
						if(!bLocal){
							if(bConn){
								iDataCount++;
								// at most three downloads start right away, the rest are queued
								if(iTask<=2){
									try {
										// Pauses the calling thread 300 ms before each of the
										// first three downloads.
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									this.bIndownload = true;
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);	
									iTask++;
								}else{
									mDataAlbumProc.add(album);
								}	
							}
						}
					}
				}
			}// for
			
			myHandler.dismissMyDialog();
			Log.i(TAG,"------------> mDataImg.size() = " + mDataImg.size());
			// iDataCount counts files shown plus downloads started or queued, so the toast means
			// nothing will appear.
			if(iDataCount==0){
				String msgString =  this.getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the argument array QueryImgTask expects: remote URL, local path, number of threads as
	 * a string ("1"), and album name. In local mode only the local path is filled.
	 */
	private Object [] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;	
			arrObjects[2] = "";		
			arrObjects[3] = "";
		}else{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;	
			arrObjects[2] = String.valueOf(1);		
			arrObjects[3] = album.name;
		}
		Log.i(TAG,"arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}
	
	/**
	 * Compares canonical paths, so "." and ".." are resolved first. A separator is added to the
	 * base so that a base "w/cats" does not match "w/cats2/x". If either path cannot be resolved
	 * the answer is false and the album is skipped.
	 */
	private boolean isInFolder(String strBase, String strPath){
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strPathCanonical = new File(strPath).getCanonicalPath();
			if(!strBaseCanonical.endsWith(File.separator)){
				strBaseCanonical += File.separator;
			}
			return strPathCanonical.startsWith(strBaseCanonical);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the last entry with the first entry's length cut from its front. For example, first
	 * "root/" and last "root/nature/" give "nature/". The last entry must start with the first, or
	 * the result is meaningless or substring throws. With fewer than two entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList){
		String s = "";
		if(mURLList.size()<=1){
			return s;
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size()-1);
		s = strLast.substring(strFirst.length());
		return s;	
	}
	
	private void initData(){
		dialog = new ProgressDialog(this);
		// Downloaded thumbnails are stored under the download folder, the same place local mode
		// reads from.
		mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Names share positions with the grid. Only names containing "sm_" open the
				// viewer, and the part after the first "sm_" is passed on, so "x_sm_a.jpg" sends
				// "a.jpg".
				String strName =mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if(iStart>=0){
					// Clearing the flag stops every running watcher, and their closing
					// DISMISS_DIALOG messages then start no queued album; onResume rebuilds the
					// grid when the user comes back.
					bIndownload = false;
					iStart +=  "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					startActivityForResult(intent, 0);
				};	
			}
		});
		
		
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
					// Returning true consumes the long press, so no normal click follows it.
					return true;
			}

			
		});
		
	}
	
	/**
	 * Linear search that returns the first album with an equal name, or null if none matches.
	 */
	public Album getAlbum(String strAlbumName){
		String strAlbumNameTmp="";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp =  mDataAlbum.get(i).name;
			if( strAlbumNameTmp.equals(strAlbumName)){
				return (Album)mDataAlbum.get(i);
			}
		}	
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen and the event still goes to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG,"GridActivity.requestCode = " + requestCode);
		Log.i(TAG,"GridActivity.resultCode = " + resultCode);
		// 根据上面发送过去的请求吗来区别
		switch (requestCode)
		{
		case 0:
			switch (resultCode)
			{
			// When the viewer closes with RESULT_OK, this screen ends with RESULT_OK as well, so
			// the result is passed on to whatever opened it.
			case RESULT_OK:
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				finish();
				break;
			default:
				break;
			}
		default:
			break;
		}
	}
	
	/**
	 * Reads straight from mDataImg, so every add in addAdapterData or addAdapterDataLocal must be
	 * followed by notifyDataSetChanged for the grid to see it.
	 */
	class MyAdapter extends BaseAdapter {
		
		public MyAdapter() {
		}
		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused: a new row is inflated only when convertView is null, and the holder
			// stored in its tag saves looking the ImageView up again.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Log.i(TAG,"getView:pos="+ position);
			// May be null, either for a position outside the list or when a file could not be
			// decoded; the cell is then left without an image.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	private int  getSize(){
		return (mDataImg!= null? mDataImg.size(): 0);
	};
	
	/**
	 * Bounds-checked, so a stale position from the grid gives null and not an exception.
	 */
	private Bitmap  getElement(int iIndex){
		Log.i(TAG,"-----getElement:"+ iIndex+", mDataImg.size=" + mDataImg.size());
		if((mDataImg!= null)&&(iIndex>=0)&&(iIndex<mDataImg.size())){
			return (Bitmap) mDataImg.get(iIndex);
		}else{
			return null;
		}
	};
	
	/**
	 * Returns the image field of the first album with that name, or "" if no album matches.
	 */
	private String GetImagePathByName(String strImgName){
		Album album;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			album =   mDataAlbum.get(i);
			if(album.name.equals(strImgName)){
				return album.image;
			}
		}	
		return "";
	}

	
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		
		String strImgPath = mPath + strRelativePath  + strImgName;
		Log.i(TAG,"addAdapterData: strImgPath = " + strImgPath);
	
        // decodeFile returns null when the file cannot be read or decoded; the null is still added
        // so names and bitmaps keep the same positions.
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}
	
	private void addAdapterDataLocal(String strImgPath) {
		// In local mode the full path is stored as the name, so the "sm_" check in the click
		// handler sees the whole path.
		mDataAlbumName.add(strImgPath);
		Log.i(TAG,"addAdapterDataLocal: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.wp_grid_menu, menu);//加载Menu的资源
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString="";
			// With no bookmark passed in, the "already saved" message is shown and nothing is
			// written.
			if((strBookMark==null)||strBookMark.equals("")){
	          	msgString =  this.getResources().getString(R.string.txt_album_save_exist);
			}else{
				if(setBookMark()){
		          	msgString =  this.getResources().getString(R.string.txt_album_save);
				}else{
		          	msgString =  this.getResources().getString(R.string.txt_album_save_exist);
				}
			}
			Toast toast = Toast.makeText(this.getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}
	
	public boolean setBookMark(){
		 // Uses bookmark.xml in the download folder; a true result from add shows the saved
		 // message, false the already-exists message.
		 BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark"+".xml","bookmark");
		 return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString){	                                       
        new AlertDialog.Builder(this)         
        .setTitle( msgTitle)
        .setMessage(msgString)        
        .setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {        
            @Override        
            public void onClick(DialogInterface dialog, int which) {                                               
                // Confirming the notice closes the screen, because there is nothing to show.
                GridActivity.this.finish();   
            }
        }).show();  
	}
	
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	/**
	 * Built as a field while the activity is created, so it runs on the UI thread; worker threads
	 * only send it messages, and all list changes happen here.
	 */
	class MyHandler extends Handler
	{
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

		private void notifyDataSetChanged()
		{
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		
		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);

		}
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case NOTIFY_DATA:
				if(dialog != null){
					dialog.dismiss();
				}
				// The watcher puts its generation in arg1; a result from before the latest rebuild
				// or destroy is dropped, so old images never reach a new grid.
				if (message.arg1 != iDownloadGen)
					break;
				String strImgName = (String)message.obj;
				addAdapterData(strImgName);
				// start the next queued download
				if(mDataAlbumProc.size()>0){
					    QueryImgTask qit = new QueryImgTask();
					    Album album = mDataAlbumProc.get(0);
						qit.execute(getObjectList(album));	
						mDataAlbumProc.remove(0);
				}
			
				break;
			case DISMISS_DIALOG:
				if(dialog != null)
				{
					dialog.dismiss();
				}
				// The dismiss that showAlbums sends has arg1 0, which no longer matches once the
				// counter has been raised, so only a watcher's dismiss can start the next queued
				// album here.
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
				{
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_DIALOG:
				if(dialog != null)
				{
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;	
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null)
				{
					new AlertDialog.Builder(GridActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning)
							.setMessage(bundle.getString(INFO))
							.setPositiveButton("Never show", new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(message);
		};
	}
	
	 @Override
     public void onResume() {   
		 Log.i(TAG,"-------------- OnResume called !");
		 // The first resume follows onCreate, which has already built the grid, so only later
		 // resumes, such as a return from ImgActivity, rebuild it.
		 if(bResume){
			 showAlbums(strWebImgRootURLOriginal);
		 }else{
			 bResume = true;
		 };
		 super.onResume();	
	 };	

     @Override
     protected void onDestroy() {
         // Stops every watcher loop and empties the queue, so no message handled after this starts
         // a new download.
         bIndownload = false;
         iDownloadGen++;
         mDataAlbumProc.clear();
         super.onDestroy();
     }
	 
class QueryImgTask extends AsyncTask
{
	/**
	 * Read when the task is constructed on the UI thread, tying this download to the rebuild that
	 * started it.
	 */
	private final int iGen = iDownloadGen;

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected void onPostExecute(String strtxt)
	{
		myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);

	}

	protected void onProgressUpdate(int iPercent)
	{
		Message m = new Message();
		m.what = MyHandler.SHOW_DIALOG;
		m.obj = iPercent + "%";
		myHandler.sendMessageDelayed(m, 0);
	}
	
	@Override
	protected Object doInBackground(Object []params)
	{
		// params follows the layout built by getObjectList; params[2] must hold a number,
		// otherwise parseInt throws.
		String bookFolderTMP =  DefUtils.strWallTemp;		
		
		int startThread =Integer.parseInt((String)params[2]);// 启动的线程数量
		System.out.println((String)params[0]);// 下载链接
		System.out.println((String)params[1]);// 保存目录
		System.out.println(bookFolderTMP);// 临时目录
		
		final String strAlbumImage = (String)params[3];
		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)params[0], (String)params[1],  bookFolderTMP);
		multiDownload.start();
			// doInBackground returns as soon as this thread starts, so the task ends long before
			// the file arrives; the thread reports the real outcome.
			Thread tdDownload = new Thread(new Runnable() 
			{
	            public void run() {
	            	long starttime = new Date().getTime();
	          	  long lastdata = 0;
	          	  // Polls every 200 ms and stops when the download reaches 100 percent, when
	          	  // downloads are switched off, or when a newer generation starts.
	          	  while (multiDownload.getPercntInt() < 100&&bIndownload && iGen == iDownloadGen){
	          		  try
	        		  {
	        			  Thread.sleep(200);
	        			  long endtime = new Date().getTime();
	        			  long currData = multiDownload.getFileDownloadTotal();
	        			  if(currData!=lastdata){
	        			      lastdata = currData;
	        			  }				
	        			  
	        			  Message m = new Message();
	        			  m.obj = multiDownload.getPercntInt() + "";// 下载百分比
	        			  m.what = 2;
	        			  myHandler.sendMessage(m);	
	        		  }
	        		  catch (InterruptedException e)
	        		  {
	        			  Message m = new Message();
	        			  m.what = -1;
	        			  myHandler.sendMessage(m);	
	        		  }
	          	  } 
	        		  Message m = new Message();
	        		  m.arg1 = iGen;
	        		  // Reports NOTIFY_DATA with the album name only when the file finished and
	        		  // this download is still current; every other ending sends DISMISS_DIALOG so
	        		  // the dialog closes and the queue can move on.
	        		  if((multiDownload.getPercntInt() == 100)&&(bIndownload==true && iGen == iDownloadGen)){
	        			  m.obj = strAlbumImage;
	        			  m.what = MyHandler.NOTIFY_DATA;		  
	        		  }else{
	        			  m.what = MyHandler.DISMISS_DIALOG;
	        		  }
	        	  myHandler.sendMessage(m);	
	          }});
	    tdDownload.start();	
		return true;
	}

}

}
