/*
 * Shows a grid of album thumbnails for the URL passed in the launching intent, using the local
 * file when it exists and otherwise downloading it. showAlbums rebuilds all state: it gets the
 * album list from Protocals, decodes files already on disk into mDataImg, starts up to three
 * QueryImgTask downloads and queues the rest in mDataAlbumProc. Each download is polled on its own
 * thread, which posts NOTIFY_DATA to MyHandler. On the main thread the handler then decodes the
 * finished file, appends it to the grid and launches the next queued album. Tapping a thumbnail
 * opens ImgActivity, and an OK result from it closes this screen too.
 */
package com.quarilio.hotSexy.wallpaper;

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

import com.quarilio.hotSexy.R;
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
import java.util.List;

public class GridActivity extends BaseImgActivity {

	private static final int NumPerPage = 100;
	private static final String TAG = "GridActivity";

	// flag
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;

	private GridView mGridView;
	private MyAdapter mAdapter;
	static private boolean    bPageInterrupt;
	/**
	 * Decoded thumbnails in grid order; MyAdapter reads only this list, so its size is the item
	 * count, and an entry is null when BitmapFactory could not decode the file.
	 */
	private List<Bitmap> mDataImg = new ArrayList<Bitmap>();
	/**
	 * Albums waiting to be downloaded; the head is taken each time a NOTIFY_DATA message is
	 * handled.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private ProgressDialog dialog;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;	
	private TextView mDownloadPercent;

	/**
	 * Set in initData to the download folder; downloaded thumbnails are written to and read from
	 * mPath + strRelativePath + album name.
	 */
	static private String   mPath;
	/**
	 * Part of the current URL after the first entry of mDataURLList, recomputed by showAlbums
	 * through getRelativePath.
	 */
	private String strRelativePath="";


	private String strBookMark = "";
	/**
	 * Only showAlbums assigns this, and only to true, so once a local URL is shown it stays true
	 * for the life of the activity.
	 */
	private Boolean bLocal = false;
	/**
	 * Built while the activity is constructed on the main thread, so messages posted by the
	 * polling threads are handled on the main thread.
	 */
	private MyHandler myHandler = new MyHandler( );

	//消息处理

	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		//Handler处理的消息定义
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		

		//发出notify data 消息
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		private void showMyDialog(){
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog(){
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		//处理消息
		public void handleMessage(Message message) {
			switch (message.what) {
			case NOTIFY_DATA:
				
				{
					if(dialog != null){
						dialog.dismiss();
					}
					if (message.arg1 != iDownloadGen)
						break;

					// The album name, which the polling thread copies from arrParams[3] of its
					// task.
					String strImgName = (String)message.obj;
					
					// Decodes mPath + strRelativePath + name and appends it, so the file must
					// already be complete on disk.
					addAdapterData( strImgName);
					
					//如果任务队列中还有任务，则继续查询
					if( mDataAlbumProc.size()>0)
					{
						// Each finished download launches the head of the queue, so queued albums
						// start one by one as earlier ones complete.
						QueryImgTask qit = new QueryImgTask();
						Album album = mDataAlbumProc.get(0);					
						qit.execute(getObjectList(album));
						// Removal happens after the task is started; handleMessage runs only on
						// the main thread, so no other code touches the queue in between.
						mDataAlbumProc.remove(0);
					}					
				}
				break;
			case SHOW_DIALOG:
				if(dialog != null){
					dialog.setMessage("Loading...");
					dialog.show();	
					
				}
				break;
			case DISMISS_DIALOG:
				if(dialog != null){
					dialog.dismiss();
				}
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
				
			// Both buttons of this alert only close it.
			case SHOW_MSG: {
				Bundle data = message.getData();
				if (data != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					alertBuilder= alertBuilder.setMessage(data.getString(INFO));
		
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
		
								}
							});
		
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
		
								}
							}).show();
		
					break;
				}
			}
			}
			super.handleMessage(message);
		}
	}

	/**
	 * adapter
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through the ViewHolder tag; a null bitmap from getElement leaves the
		 * cell empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item,null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(TAG, "getView:pos="+ position);
			Bitmap bitmap = getElement(position);			
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	/**
	 * image info
	 */
	class AlbumInfo
	{
		Album mAlbum;
		Bitmap mThumbnail;
		int    tag = -1;
	}


	/**
	 * Names in the same order as mDataImg, so a grid position indexes both; in local mode each
	 * entry is a full file path instead of a name.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();

	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Holds two entries, the root and the current URL; getRelativePath uses only the first and
	 * last.
	 */
	private List<String> mDataURLList = new ArrayList<String>();


	private String strWebImgRootURL = ""; //展开的相册对应的根路径。
	/**
	 * Kept unchanged so onResume reloads the album that was first opened.
	 */
	private String strWebImgRootURLOriginal = "";
	/**
	 * False until the first onResume, which is skipped because onCreate has already loaded the
	 * grid.
	 */
	private Boolean bResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);

		initView();
		initData();


		// getExtras returns null when the intent has no extras, so this activity must be started
		// with a "url" extra.
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		// 显示图片
		showAlbums(strWebImgRootURL);

		Animation am = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(am);
	}

	/**
	 * strURL is used only for getCategories; local-mode detection and the relative path come from
	 * strWebImgRootURL.
	 */
	private void showAlbums(String strURL){
		try{
			//清除
			this.mDataAlbum.clear();
			this.mDataAlbumName.clear();

			//清空任务list
			mDataAlbumProc.clear();

			//清空缓存
			clearImg();

			bIndownload = false;
			iDownloadGen++;

			mDataURLList.clear();

			// When the URL contains the download folder path, the albums are read from disk only
			// and the relative path is taken after that folder.
			if(strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1)
			{
				bLocal = true;
				mDataURLList.add( DefUtils.strWallDownload );
			}
			else
			{
				//the first part should be the root path
				mDataURLList.add( Protocals.strHomeRootURL );
			}
			//add the current path
			mDataURLList.add(strWebImgRootURL);

			// Refreshes the grid after clearImg so it does not keep the old item count.
			mAdapter.notifyDataSetChanged();
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL,DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			// An empty list shows a dialog whose OK button closes the activity.
			if( mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);

				showInfoNoWifi(msgTitle,msgString);	
			}else{
				Boolean bConn = NetworkUtil.isNetworkAvailable(GridActivity.this);
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				// iMax caps how many albums are considered: with 80 albums only the first 51 are
				// looked at, with 20 all 20 are.
				int iTask = 0, iMax = 51, iDataCount = 0;
				if( mDataAlbum.size() < iMax )
					iMax = mDataAlbum.size();
				

				for(int iIndex = 0; iIndex < iMax; iIndex ++)
				{
					Album album = mDataAlbum.get(iIndex);
					if(album != null )
					{
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath =(String)arrObjects[1];
						// Skips any album whose local path resolves outside mPath +
						// strRelativePath, such as a name with "../" in it.
						if( !isInsideFolder(mPath + strRelativePath, strLocalImgPath))
							continue;
						// A file already on disk is shown at once and never downloaded.
						if( FileUtil.fileExist(strLocalImgPath))
						{
							iDataCount ++;
							if( bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData( album.name);
						}
						else if( !bLocal && bConn)
						{
							iDataCount ++;
							// at most three downloads start at once, the rest are queued
							if( iTask <=2)
							{
								int iDelay = 300;
								try {
									Thread.currentThread().sleep(iDelay);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// The polling threads run only while this flag is true; clearing
								// it makes them stop and post DISMISS_DIALOG instead of
								// NOTIFY_DATA.
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask ++;
							}
							else
							{
								mDataAlbumProc.add(album);
							}
						}
					}
				}
				// Only the loading dialog is closed here; started downloads keep running.
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts albums that are on disk or can be downloaded; zero means
				// nothing can be shown.
				if( iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}	
		}catch(Exception e){
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Builds the task arguments: [0] the download URL, [1] the local file path, [2] the thread
	 * count as a string and [3] the album name that comes back with NOTIFY_DATA. For example, with
	 * root URL "R/", relative path "s/" and name "n.jpg", [0] is "R/n.jpg" and [1] is mPath +
	 * "s/n.jpg". In local mode only [1] is filled.
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if( bLocal){
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;
			arrObjects[2]="";
			arrObjects[3]="";					
		}
		else{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath  + strRelativePath + album.name;
			arrObjects[2]= String.valueOf(1);
			arrObjects[3]= album.name; 
		}
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);						
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing, and the added separator keeps
	 * "/a/b" from matching "/a/bc/x"; an IOException counts as outside.
	 */
	private boolean isInsideFolder(String strBase, String strPath) {
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strPathCanonical = new File(strPath).getCanonicalPath();
			if (!strBaseCanonical.endsWith(File.separator))
				strBaseCanonical += File.separator;
			return strPathCanonical.startsWith(strBaseCanonical);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = mDataImg.get(i);
		}
		mDataImg.clear();
	}



	/**
	 * With ["R/", "R/sub/"] the result is "sub/"; with fewer than two entries it is "". The last
	 * entry must be at least as long as the first, or substring throws, which showAlbums catches.
	 */
	private String getRelativePath(List<String> mURLList){
		String s;
		if (mURLList.size() <= 1) {
			s = "";
		}else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() -1);
			s = strLast.substring(strFirst.length() );
		}
		return s;
	}

	/**
	 * Must run before showAlbums, which uses dialog and mPath.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}

	/**
	 * Must run before showAlbums, which calls mAdapter.
	 */
	private void initView() {
		//progress 
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		//grid view
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);


		mGridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Only names containing "sm_" open the viewer, which gets the text after the first
				// "sm_": "sm_abc.jpg" gives "abc.jpg". Opening it clears bIndownload, which stops
				// the pending pollers.
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_") ;
				if ( iStart>=0) {
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name",  strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url",strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this,ImgActivity.class);
					startActivityForResult(intent, 0);					
				}
			}
		});


		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long click, so nothing else handles it.
				return true;
			}
		});



		//GridView初始化结束。

	}

	/**
	 * Linear search that returns the first album with that exact name, or null.
	 */
	public Album getAlbum(String strAlbumName) {
		for(int i = 0; i < mDataAlbum.size(); i ++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if( strAlbumNameTmp.equals(strAlbumName) )
				return mDataAlbum.get(i);
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode==KeyEvent.KEYCODE_BACK )
		{
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("GridActivity","GridActivity.requestCode = " + requestCode);	
		Log.i("GridActivity", "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0: {
			switch (resultCode) {
			// ImgActivity returning RESULT_OK for request 0 closes this grid and passes RESULT_OK
			// on to its own caller.
			case RESULT_OK: {
				//close grid
				Intent intentA = new Intent();
				setResult(RESULT_OK,intentA);
				finish();
				break;
			}				
			}
			break;
		}			
		}

	}	
	private int getSize()
	{
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex )
	{
		Log.i(TAG, "-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size());
		// An index out of range returns null instead of throwing.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()?(Bitmap)mDataImg.get(iIndex):null;
	}
	/**
	 * Returns the image field of the first album with the given name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		for(int i = 0; i < mDataAlbum.size(); i ++) {
			Album album = mDataAlbum.get(i);
			if( album.name.equals(strImgName) )
				return album.image;
		}
		return "";
	}
	private void addAdapterData(String strImgName) {
		// The name is added before decoding, so both lists keep the same length even when decoding
		// yields null.
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * The argument is already a full path, which is stored as the item name as well.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	//menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		super.onOptionsItemSelected(item);
		String msgString;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.savegrid:
		{			
			// A missing bookmark shows the same "already saved" text as a failed add.
			if( strBookMark == null || strBookMark.equals("")){
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}else{			
				if( setBookMark()){
					msgString = getResources().getString(R.string.txt_album_save);
				}else
					msgString = getResources().getString(R.string.txt_album_save_exist);
			}
	   	    Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	   	    toast.show();
		}	
		break;
		default:
		break;
		}
		// Returns true for every item, handled or not.
		return true;

	}	

	public boolean setBookMark() {

		// The result of BookMarkUtil.add on bookmark.xml in the download folder decides which
		// message is shown.
		BookMarkUtil bUtil = new BookMarkUtil( DefUtils.strWallDownload+"bookmark.xml","bookmark");	
		return  bUtil.add(strBookMark);	    
	}

	public void showInfoNoWifi(String msgTitle,String msgString){
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the activity on OK means an empty album list never leaves an empty grid
				// open.
				GridActivity.this.finish();

			}
		})
		.show();
	}

	@Override
	public void onResume() {
		Log.i(TAG,"-------------- OnResume called !");

		// Later resumes, such as returning from ImgActivity, rebuild the grid from the original
		// URL.
		if(bResume)
			showAlbums(strWebImgRootURLOriginal);
		else
			bResume = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
	//查询图片的异步任务
	class QueryImgTask extends AsyncTask {
		private final int iGen = iDownloadGen;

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

		protected void onProgressUpdate(final int iPercent) {
			Message m = new Message(); 
			m.what = MyHandler.SHOW_DIALOG; 
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m,0);
		}

		/**
		 * Starts the MultiDownloadNew from the arguments, hands watching it to a new thread and
		 * returns at once, so that thread, not onPostExecute, reports when the file is done.
		 */
		@Override
		protected Object doInBackground(final Object[] arrParams) {
			//image download
			
			String bookFolderTMP = DefUtils.strWallTemp;

			String strBaseUrl, strBookName;


			// Expects a numeric string in arrParams[2]; network-mode arguments supply "1".
			int startThread = Integer.parseInt((String)arrParams[2]);


			strBaseUrl = (String)arrParams[0];
			strBookName = (String)arrParams[1];

			System.out.println((String)arrParams[0]);
			System.out.println(strBookName);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, strBaseUrl, strBookName,bookFolderTMP);

			multiDownload.start();

			//轮询下载进度，完成后通知刷新
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long currData = 0, lastdata = 0; 

					Message msg = null;
					//判断线程是否被取消
					while (multiDownload.getPercntInt() < 100 && bIndownload == true && iGen == iDownloadGen) {
						try {
							Thread.sleep(200);

							currData = multiDownload.getFileDownloadTotal();
							if(currData != lastdata){
								lastdata = currData;
							}
							//显示下载进度
							msg = new Message();
							//发出更新进度消息
							String percentage = ""+multiDownload.getPercntInt();
							msg.obj = percentage;
							msg.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(msg);

						} catch (InterruptedException e) {
							// An interrupted sleep posts a message with what = -1 and the loop
							// continues.
							msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}//end while
					msg = new Message();
					msg.arg1 = iGen;
					// A thumbnail is added only when the download finished and the flag is still
					// set; otherwise the loading dialog is closed.
					if( multiDownload.getPercntInt() == 100  && bIndownload == true && iGen == iDownloadGen){
						msg.obj = strAlbumImage;
						msg.what = MyHandler.NOTIFY_DATA;
					}else{
						msg.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(msg);
				}
			});

			tdDownload.start();
			return true;
		}

	}		
}
