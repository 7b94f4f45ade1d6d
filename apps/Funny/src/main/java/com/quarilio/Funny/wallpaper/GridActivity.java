/*
 * Shows a grid of album thumbnails for one web folder or for the local download folder, and opens
 * ImgActivity for a tapped album. showAlbums fetches the album list through Protocals, decodes
 * thumbnails already on disk straight into the grid and, when online, downloads missing ones: up
 * to three QueryImgTask downloads start at once and the rest wait in a queue. Each download's
 * monitor thread posts to MyHandler on the main thread, which appends the thumbnail and starts the
 * next queued album. mDataImg and mDataAlbumName grow in step, so one grid position indexes both.
 * iDownloadGen and bIndownload are shared with the monitor threads; bumping the generation stops
 * every older download from polling and makes its late messages be dropped.
 */
package com.quarilio.Funny.wallpaper;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarilio.Funny.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity  extends BaseImgActivity{

	/**
	 * Set to the download folder in initData; getObjectList and addAdapterData build local
	 * thumbnail paths from it, so initData must run before showAlbums.
	 */
	private static String mPath;

	private static final String LOG_TAG= "GridActivity";
	private static boolean bPageInterrupt ;

	private static final int NumPerPage = 100;

	private RelativeLayout mProgressLayout ;
	private ProgressBar mProgress;
	private TextView mDownloadPercent ;
	private GridView mGridView;
	private MyAdapter mAdapter ;
	private ProgressDialog dialog; // 进度条

	/**
	 * Cleared by an item click and by onDestroy; monitor threads read it to stop polling once the
	 * grid is left.
	 */
	private volatile boolean bIndownload = false;	
	/**
	 * Load generation, bumped by each showAlbums and by onDestroy. A task captures it when
	 * constructed and tags its result message with it, so results from an earlier load are
	 * ignored.
	 */
	private volatile int iDownloadGen = 0;
	
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>(); //索引和名称一致
	private List<Album> mDataAlbum = new ArrayList<Album>();

	/**
	 * Albums waiting for a free download slot; the handler removes them from the front, one per
	 * finished download.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();

	/**
	 * Entry 0 is the root (the web home root or the local download folder) and entry 1 is the
	 * current folder; getRelativePath uses both ends.
	 */
	private List<String>  mDataURLList = new ArrayList<String>();  

	private String strRelativePath = ""; //相对路径

	private String strWebImgRootURL = ""; //网络图片的根路径
	private String strWebImgRootURLOriginal = "";	

	/**
	 * Stays false through the first onResume, which directly follows onCreate's own load, so the
	 * grid is only reloaded on later returns.
	 */
	private Boolean bResume = false;

	private String strBookMark = "";
	private Boolean bLocal = false; //本地照片

	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled on
	 * the main looper and may touch views and the adapter lists.
	 */
	private MyHandler myHandler = new MyHandler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		fullScreen();
		setContentView(R.layout.wp_grid);

		// initView must come first: it creates mAdapter, which showAlbums notifies.
		initView();
		initData();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		// Kept so that onResume reloads the folder this screen was opened with.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");

		showAlbums(strWebImgRootURL);

		// 在图片间设置一个动画列表效果
		Animation aniGrid = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(aniGrid);
	}

	/**
	 * Rebuilds the grid for strURL from scratch. It uses strURL only to fetch categories; local
	 * mode and the URL list come from strWebImgRootURL. Any exception, including a failed fetch,
	 * ends in a logged error, a closed dialog and the no-data toast.
	 */
	private void showAlbums(String strURL){

		try {

			mDataAlbum.clear();

			mDataAlbumName.clear();
			mDataAlbumProc.clear();

			clearImg();

			// Clearing the flag and bumping the generation before anything else makes downloads of
			// a previous load stop and their results be discarded.
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();

			if(strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1 ){
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}else{
				mDataURLList.add(Protocals.strHomeRootURL) ; //第0个为根目录
			}

			mDataURLList.add(strWebImgRootURL) ;

			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);

			Log.i(LOG_TAG,"------------> mDataAlbum.size() = " + mDataAlbum.size() );

			Log.i(LOG_TAG,"------------> mDataImg.size()begin = " + mDataImg.size() );

			// An empty album list shows a dialog whose OK button finishes this activity.
			if(mDataAlbum.size() == 0){

				String msgTitle= getResources().getString(R.string.title_notice);
				String msgString= getResources().getString(R.string.txt_no_wifi_data);

				showInfoNoWifi(msgTitle, msgString);

			}else{
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);

				myHandler.showMyDialog();

				Log.i(LOG_TAG,"getRelativePath = " + getRelativePath(mDataURLList));	

				strRelativePath = getRelativePath(mDataURLList);

				int iTask=0;
				// At most the first 51 albums are handled; later ones never appear in the grid.
				int iMax = 51;

				int iDataCount = 0;

				//最多只处理前 iMax 个专辑
				if(mDataAlbum.size() < iMax){
					iMax = mDataAlbum.size();

				}

				for(int iIndex=0; iIndex < iMax; iIndex++){

					Album album = mDataAlbum.get(iIndex);

					if(null != album){
						Object[] arrObjects = getObjectList(album);
						
						String strLocalImgPath = (String) arrObjects[1];

						// A thumbnail already on disk is decoded into the grid now. Local mode
						// passes the full path, web mode only the album name.
						if(FileUtil.fileExist(strLocalImgPath)){ //本地存在，则直接加载到内存
							iDataCount += 1;

							if(bLocal){
								addAdapterDataLocal(strLocalImgPath);
							}else{
								addAdapterData(album.name); //图片名称
							}

						}else{
							// Missing files are only fetched in web mode with a network; otherwise
							// the album is left out and not counted.
							if(!bLocal && bConn){ //网络可用狀態才執行下載

								iDataCount += 1;

								// iTask counts 0, 1 and 2, so three downloads start right away,
								// each 300 ms after the last on this thread; every later album is
								// queued.
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
									bIndownload = true;
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask++;
								} else {
									mDataAlbumProc.add(album);
								}
								
							}
						}
					}
				}

				//关闭等待提示框
				myHandler.dismissMyDialog();

				Log.i(LOG_TAG,"------------> mDataImg.size() = " + mDataImg.size() );

				// Counts both thumbnails shown and downloads started or queued, so the toast only
				// appears when nothing will ever fill the grid.
				if(iDataCount == 0){

					String msgString= getResources().getString(R.string.txt_no_wifi_data);

					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();

				}
			} //end not null

		}catch(Exception e){
			Log.e(LOG_TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	//获得地址数组
	private Object[] getObjectList(Album album) {

		// Builds the parameters QueryImgTask reads: remote URL, local target path, thread count as
		// text, album name. In local mode only the path is filled and the others are empty.
		Object arrObjects[] = new Object[4];

		if(bLocal){

			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload+strRelativePath+album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";

		}else{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			arrObjects[2] = String
					.valueOf("1");
			arrObjects[3] = album.name;
		}

		Log.i(LOG_TAG,"arrObjects[0] = " + arrObjects[0] );
		Log.i(LOG_TAG,"arrObjects[1] = " + arrObjects[1] );
		Log.i(LOG_TAG,"arrObjects[2] = " + arrObjects[2] );

		return arrObjects;
	}
	
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}

		mDataImg.clear();
	}

	//取到子目录
	private String getRelativePath(List<String> mURLList){

		// Strips the first entry from the front of the last one: with entries ".../wall/" and
		// ".../wall/a/b/" the result is "a/b/". One entry or fewer gives an empty path; a last
		// entry shorter than the first throws, which showAlbums catches.
		String strRelativePath = "";

		if(mURLList.size() <= 1){
			strRelativePath = "";
		}else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);

			strRelativePath = strLast.substring(strFirst.length()) ;
		}

		return strRelativePath;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		this.mProgressLayout = ((RelativeLayout) findViewById(R.id.progress_layout)); 
		this.mProgress = ((ProgressBar) findViewById(R.id.img_progressbar));
		this.mDownloadPercent = ((TextView) findViewById(R.id.txt_progress));
		this.mGridView = ((GridView) findViewById(R.id.grid));
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// The name may be a full path in local mode; only names containing "sm_" open the
				// viewer, which gets the text after the first "sm_".
				String strName = mDataAlbumName.get(position);
	
				
				int iStart = strName.indexOf("sm_") ;
				
				if(iStart >= 0){
					
					// Clearing the flag before leaving makes running monitors stop; onResume
					// reloads the grid on return.
					bIndownload = false;

					iStart = iStart + ("sm_").length();					
					
					bundle.putString("album_name",strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					GridActivity.this.startActivityForResult(intent, 0);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});
	}

	/**
	 * Linear search returning the first album with that exact name, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName){

		Album album = null;

		for(int i=0; i < mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;

			if(strAlbumNameTmp.equals(strAlbumName)){
				album = (Album) mDataAlbum.get(i);
				return album;
			}
		}

		return album;        
	}

    //点击返回键的动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK){

			if( keyCode == KeyEvent.KEYCODE_BACK ){
				this.finish();
			}

			return super.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		Log.i(LOG_TAG, "GridActivity.requestCode = " + requestCode );
		Log.i(LOG_TAG, "GridActivity.resultCode = " + resultCode );

		switch(requestCode){
		case 0:
			switch(resultCode){
			// A viewer that returns OK for request 0 closes this screen too, passing OK on to this
			// activity's caller.
			case Activity.RESULT_OK:

				Intent intentA = new Intent();

				GridActivity.this.setResult(Activity.RESULT_OK, intentA);


				GridActivity.this.finish();
				break;
			}
		}

	}

	private int getSize()
	{
		int iSize = 0;
		if(mDataImg != null){
			iSize = mDataImg.size();
		}
		return iSize;
	}

	/**
	 * Returns null for any index outside mDataImg, so the grid shows an empty image instead of
	 * throwing.
	 */
	private Bitmap getElement(int iIndex)
	{
		Bitmap oElement = null;

		Log.i(LOG_TAG, "-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size());
		if(mDataImg != null)
			if(iIndex>=0)
				if(iIndex<mDataImg.size())
					oElement = (Bitmap)mDataImg.get(iIndex);
		return oElement;
	}

	/**
	 * Returns the image field of the first album with that exact name, or an empty string when
	 * none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		String strPath = "";
		for(int i=0; i<mDataAlbum.size(); i++)
		{
			Album album = (Album)mDataAlbum.get(i);
			if(album.name.equals(strImgName) == true)
			{
				strPath = album.image;
				return strPath;
			}
		}

		return strPath;
	}

	/**
	 * Appends name and bitmap together so positions stay aligned; BitmapFactory returns null for a
	 * file it cannot decode, and that null is still added as a blank cell.
	 */
	private void addAdapterData(String strImgName) {

		mDataAlbumName.add(strImgName);


		//相对路径
		String strImgPath = mPath+strRelativePath+strImgName;

		Log.i(LOG_TAG,"addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM  = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	private void addAdapterDataLocal(String strImgPath) {

		mDataAlbumName.add(strImgPath);

		Log.i(LOG_TAG,"addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM  = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
      return super.onCreateOptionsMenu(menu);
    }
    
		@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
        	
          case R.id.savegrid:
          {

  			String msgString="";

        	// A missing bookmark and a failed add show the same message; only a successful
        	// BookMarkUtil.add shows the saved text.
        	if(strBookMark == null || strBookMark.equals("")){
        		msgString= getResources().getString(R.string.txt_album_save_exist);				
        	}else if(setBookMark()){
        		msgString= getResources().getString(R.string.txt_album_save);
        	}else{
        		msgString= getResources().getString(R.string.txt_album_save_exist);        		
        	}

			Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();

            break;
          } 

        }
        return true; 
    }

	public boolean setBookMark(){
		
		// The bookmark file lives in the download folder, under the root tag "bookmark".
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		
		return  bUtil.add(strBookMark);
	}
		    
	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						GridActivity.this.finish();
					}
				}).show();
	}
	
    //下载文件
    class QueryImgTask extends AsyncTask {
    	/**
    	 * Set on the main thread when the task is built, so it records the generation of the load
    	 * that created it.
    	 */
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

    	protected void onProgressUpdate(int iPercent) {

    		Message m = new Message();
    		m.what = MyHandler.SHOW_DIALOG;
    		m.obj = iPercent + "%";

    		myHandler.sendMessageDelayed(m, 0);

    	}

    	@Override
    	protected Object doInBackground(Object[] arrParams) {

    		String bookFolderTMP = DefUtils.strWallTemp;

    		// Thread count parsed from the text getObjectList supplies.
    		int startThread = Integer.parseInt((String) arrParams[2]);

    		System.out.println(((String) arrParams[0]) );
    		System.out.println(((String) arrParams[1]) );
    		System.out.println(bookFolderTMP);

    		//图片名称
    		final String strAlbumImage = (String) arrParams[3];

    		final MultiDownloadNew multiDownload = new MultiDownloadNew(
    				startThread, (String) arrParams[0], (String) arrParams[1],
    				bookFolderTMP);


    		//1,======= 启动下载 =============
    		multiDownload.start();

    		//判断单独线程当前任务完成情况
    		Thread tdDownload = new Thread(new Runnable() {

    			@Override
    			public void run() {

    				long startdata = new Date().getTime();
    				long lastdata = 0;
    				long currData = 0;

    				// Polls every 200 ms until the download reports 100 percent, leaving early
    				// once the grid is left or a newer load starts.
    				while (multiDownload.getPercntInt() < 100) {

    					if(!bIndownload || iGen != iDownloadGen){
    						break;
    					}

    					try {

    						Thread.currentThread().sleep(200);

    						startdata = new Date().getTime();
    						currData = multiDownload.getFileDownloadTotal();

    						if(currData != lastdata){
    							lastdata = currData ;
    						}

    						Message m = new Message();
    						m.obj = "" + multiDownload.getPercntInt();
    						m.what = 2;
    						myHandler.sendMessage(m);

    					} catch (InterruptedException e) {

    						Message m = new Message();
    						m.what = -1;
    						myHandler.sendMessage(m);
    					}

    				}

    				Message m = new Message();
    				// The generation rides in arg1 so the handler can drop results from an earlier
    				// load.
    				m.arg1 = iGen;

    				// Only a complete download of the current load adds a thumbnail; every other
    				// end sends DISMISS_DIALOG, which may still start the next queued album.
    				if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen) {

    					//发送消息，操作主程序UI
    					m.obj = strAlbumImage;
    					m.what = MyHandler.NOTIFY_DATA;

    				} else {

    					//关闭等待提示框
    					m.what = MyHandler.DISMISS_DIALOG;

    				}

    				myHandler.sendMessage(m);

    			}
    		});

    		//2,======= 启动查询下载情况线程 =============
    		tdDownload.start();

    		// Returns at once; downloading and monitoring go on in their own threads after the
    		// task has finished.
    		return true;
    	}
    }

    
    class MyAdapter extends BaseAdapter 
  	{    
  		
  		public MyAdapter()
  		{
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

  		/**
  		 * Reuses the recycled cell's holder when there is one, then sets the bitmap for this
  		 * position, which may be null.
  		 */
  		@Override
  		public View getView(int position, View convertView, ViewGroup parent) {
  			ViewHolder holder;

  			if (convertView==null) {
  				holder = new ViewHolder();

  				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item,null);
  				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img); 

  				convertView.setTag(holder); 

  			} else { 
  				holder = (ViewHolder) convertView.getTag(); 
  			} 

  			Log.i(LOG_TAG, "getView:pos="+position);

  			Bitmap bitmap = getElement(position);
  			holder.iv_img_cat.setImageBitmap(bitmap); 		

  			return convertView; 
  		} 

  	}

    /**
     * Cached on each cell's tag so a reused cell skips findViewById.
     */
    public final class ViewHolder { 
    	public ImageView iv_img_cat;
    }

    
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

		private void notifyDataSetChanged(){
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		
		private void dismissMyDialog(){

			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog(){

			this.sendEmptyMessage(SHOW_DIALOG);
		}


		public void handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what)
			{
			case NOTIFY_DATA:

				if(dialog!=null){
					dialog.dismiss();
				}

				// Messages without a generation carry arg1 0, which never matches once showAlbums
				// has bumped it, so they only close the dialog.
				if(msg.arg1 != iDownloadGen){
					break;
				}

				final String strImgName = (String)msg.obj;



				// Adding the finished thumbnail and then starting one queued album keeps the
				// number of running downloads constant until the queue is empty.
				addAdapterData(strImgName);

				//处理队列中的后续数据

				if(mDataAlbumProc.size() > 0){

					QueryImgTask qit= new QueryImgTask();

					Album album = (Album) mDataAlbumProc.get(0);

					qit.execute(getObjectList(album));

					mDataAlbumProc.remove(0);

				}

				break;

			case SHOW_DIALOG:
				if(dialog!=null){
					dialog.setMessage("Loading...");
					dialog.show();
				}	        		

				break;            

			case DISMISS_DIALOG:
				if(dialog!=null){
					dialog.dismiss();
				}

				// An ended but incomplete download of this load still frees its slot for the queue.
				if(msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0){
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList((Album) mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}

				break;          		
			case SHOW_MSG:
				bundle = msg.getData();
				if (bundle != null)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString("info"));

					alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBuilder.show();
				}
				break;


			} 

			super.handleMessage(msg);
		}
	}
    
    
  //當返回本頁面的從onPause變爲onResume之後，onResume被回调 
    @Override
	public void onResume() {
        Log.i(LOG_TAG, "-------------- OnResume called !");

        // Skips the first call, since onCreate has just loaded; later returns to this screen
        // reload from the original URL.
        if(bResume){
        	showAlbums(strWebImgRootURLOriginal);	
        }else{
        	bResume = true;
        }

        super.onResume();	
    }

	@Override
	protected void onDestroy() {
		// Stops monitors, invalidates pending result messages and empties the queue so nothing
		// starts after the activity is gone.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
    
    class AlbumInfo
    {
    	Album mAlbum;
    	Bitmap mThumbnail;
    	/**
    	 * Starts at -1.
    	 */
    	int tag = -1;

    	public AlbumInfo()
    	{
    	}
    }
    
   
}
