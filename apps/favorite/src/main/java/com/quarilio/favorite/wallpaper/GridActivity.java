/*
 * Shows a grid of album thumbnails for the URL passed in the starting intent, and opens
 * ImgActivity for a tapped album. showAlbums fetches the album list through Protocals and decodes
 * thumbnails already on disk straight into the grid. For remote albums whose thumbnail is missing,
 * it starts QueryImgTask downloads and queues the rest in mDataAlbumProc. Each task polls
 * MultiDownloadNew on its own thread and posts a result to MyHandler, which adds the thumbnail and
 * starts the next queued album. A generation counter, iDownloadGen, lets the handler ignore
 * messages from a listing that has since been replaced.
 */
package com.quarilio.favorite.wallpaper;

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

import com.quarilio.favorite.R;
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

public class GridActivity extends BaseImgActivity{
	private static final String TAG = "GridActivity";

	private static boolean bPageInterrupt;

	
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private TextView mDownloadPercent;
	
	/**
	 * Written on the UI thread and read by the poller threads inside QueryImgTask, so it is
	 * volatile; setting it false makes every running poller leave its loop.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Bumped by showAlbums and onDestroy; each QueryImgTask keeps the value it saw when built, and
	 * messages carrying an older value are ignored by MyHandler.
	 */
	private volatile int iDownloadGen = 0;

	private GridView mGridView;
	private MyAdapter mAdapter;
	
	/**
	 * Kept index-parallel with mDataAlbumName: both are appended together in addAdapterData and
	 * addAdapterDataLocal, so grid position n maps to the same entry in each.
	 */
	private List mDataImg = new ArrayList<Bitmap>(); //bitmap
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums whose thumbnail still has to be downloaded but which could not start yet; MyHandler
	 * takes entries from the front as earlier downloads finish.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	
	/**
	 * Holds two entries, the root (local download folder or home root URL) then the current URL;
	 * getRelativePath cuts the root off the current URL.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private static String mPath; //目录路径
	private String strRelativePath = ""; //相对路径
	
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	
	/**
	 * Stays false until the first onResume, so the onResume that directly follows onCreate does
	 * not load the albums a second time.
	 */
	private Boolean bResume = false;
	private static final int NumPerPage = 100;
	
	private ProgressDialog dialog;
	private String strBookMark = "";
	private Boolean bLocal=false;

//--------------------------------------------------------
// life cycle
//--------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();

		initData();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The extras bundle is read without a null check, so the starting intent must carry "url";
		// "bookmark" may be absent and is then handled as empty by the menu.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);

		// 播放动画
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(anim);
	}

	/**
	 * Rebuilds the whole grid for strURL. Existing thumbnails are recorded on disk and shown, and
	 * missing remote ones are downloaded with at most three running at a time.
	 */
	private void showAlbums(String strURL){
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			// Invalidates every download started by an earlier call, because their messages carry
			// the old generation.
			iDownloadGen++;
			
			mDataURLList.clear();
			// A URL that contains the download folder path switches to local mode for the rest of
			// the activity, since bLocal is never set back to false.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1){
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}else{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL,DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			if (mDataAlbum.size() == 0){
				String msgTitle = this.getResources().getString(R.string.title_notice);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			}else{
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);		
				
				// Only the first 51 albums are looked at; for 10 albums iMax becomes 10.
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax){
					iMax = mDataAlbum.size();
				}
				for(int iIndex=0; iIndex < iMax; iIndex++){
					Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						// Drops any album whose computed local path resolves outside the download
						// folder, for example a name containing "../".
						if (!isInsideFolder(DefUtils.strWallDownload, strLocalImgPath)){
							continue;
						}
						if (FileUtil.fileExist(strLocalImgPath)){	
							iDataCount+=1;
							if (bLocal){	
								addAdapterDataLocal(strLocalImgPath);
							}else{
								addAdapterData(album.name);
							}
						}else{
							// start at most three downloads now, queue the rest
							if (!bLocal && bConn){
								iDataCount+=1;
								// iTask values 0, 1 and 2 start tasks at once, so with 10 missing
								// thumbnails 3 start and 7 go to mDataAlbumProc.
								if (iTask <= 2) {
									try {
										// Spaces out the task starts by 300 ms on the thread
										// calling showAlbums, which is the UI thread from onCreate
										// and onResume.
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
				// The message from sendEmptyMessage carries arg1 0, while iDownloadGen is at least
				// 1 here, so this message only closes the dialog and never starts a queued album.
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts albums that are either on disk or scheduled for download; with
				// none of either the user gets a long toast, as Toast duration 1 is LENGTH_LONG.
				if (iDataCount == 0){
					String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
					Toast toast= Toast.makeText(getApplicationContext(), msgString, 1);
					toast.show();
				}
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
	 * Builds the argument array QueryImgTask expects: index 0 is the remote URL, 1 the local file
	 * path, 2 the download thread count as text and 3 the album name. In local mode only index 1
	 * is meaningful.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		
		if (bLocal){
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
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);		
		return arrObjects;
	}
	
	/**
	 * Compares canonical paths so that "." and ".." segments and links are resolved first, and
	 * returns false when resolution fails.
	 */
	private static boolean isInsideFolder(String strBase, String strPath){
		try {
			String strBaseCanon = new File(strBase).getCanonicalPath();
			String strPathCanon = new File(strPath).getCanonicalPath();
			// The trailing separator keeps a sibling with a longer name out: for base "/a/b",
			// "/a/bc/x" does not match "/a/b/" while "/a/b/x" does.
			String strPrefix = strBaseCanon.endsWith(File.separator) ? strBaseCanon : strBaseCanon + File.separator;
			return strPathCanon.equals(strBaseCanon) || strPathCanon.startsWith(strPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg(){
		for(int i=0;i<mDataImg.size();i++){
			Bitmap bitmap = (Bitmap)mDataImg.get(i);	
		}
		mDataImg.clear();
	}

	/**
	 * Cuts by length only: with root "R/" and current "R/cats/", the result is "cats/". It assumes
	 * the last entry begins with the first and does not check this.
	 */
	private String getRelativePath(List<String> mURLList){
		String strPath;
		if (mURLList.size() <= 1){
			strPath = "";
		}else{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			strPath = strLast.substring(strFirst.length());
		}
		return strPath;
	}
		
	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}
	
	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		
		mGridView = (GridView) findViewById(R.id.grid);
		
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int postion,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(postion);
				// Only names containing "sm_" open the viewer, and the part after the first "sm_"
				// becomes album_name; other items ignore the tap.
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0){
					// Stops the pollers before leaving, so their final message becomes
					// DISMISS_DIALOG rather than a thumbnail add.
					bIndownload = false;
					iStart = iStart + "sm_".length();
					strName = strName.substring(iStart);
					bundle.putString("album_name", strName);
					bundle.putInt("image_pos", postion);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the only one onActivityResult acts on.
					startActivityForResult(intent, 0);
				}
			}
		});		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {		
				return true;
			}
			
		});
	}

	/**
	 * Returns the first album with an exactly equal name, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName){
		Album album =null;
		for(int i=0;i<mDataAlbum.size();i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if (strAlbumNameTmp.equals(strAlbumName)){
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
			case 0:
				switch (resultCode) {
					case RESULT_CANCELED:
						break;
					// A RESULT_OK from the viewer is passed on to this activity's caller and
					// closes the grid as well.
					case RESULT_OK:
						Intent intentA = new Intent();
						setResult(RESULT_OK, intentA);
						finish();
						break;
					default:;
				}
				break;
		}
	}
	
	private int getSize(){
		if(mDataImg!=null)
			return mDataImg.size();
		return 0;
	}

	/**
	 * Returns null for an index out of range, so the adapter shows an empty cell instead of
	 * throwing.
	 */
	private Bitmap getElement(int iIndex){
		Bitmap bmp = null;
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		if (mDataImg!= null && iIndex >= 0 && iIndex<mDataImg.size()){
			bmp = (Bitmap) mDataImg.get(iIndex);
		}
		return bmp;
	}
	/**
	 * Returns "" when no album has that name.
	 */
	private String GetImagePathByName(String strImgName){
		String strImagePath = "";
		for(int i=0;i<mDataAlbum.size();i++){
			Album alb = mDataAlbum.get(i);
			if(alb.name.equals(strImgName)){
				strImagePath = alb.image;
				break;
			}
		}
		return strImagePath;
	}

	private void addAdapterData(String strImgName){
		mDataAlbumName.add(strImgName);

		// Same path that getObjectList puts at index 1 in remote mode, so it reads the file the
		// download wrote.
		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null
		// is still added so the indexes stay aligned with the names.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);

		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	private void addAdapterDataLocal(String strImgPath){
		// In local mode the full file path is stored as the name, and the tap handler searches it
		// for "sm_".
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	// -----------------------------------------------------------
	//menu
	// -----------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		String msgString = "";
		switch (item.getItemId()) {
		case R.id.savegrid:
			// An empty or missing bookmark shows the same message as a bookmark that already
			// exists.
			if (strBookMark == null  || strBookMark.equals("")){
				msgString = this.getResources().getString(R.string.txt_album_save_exist);			
			}else{
				if(setBookMark()){
					msgString = this.getResources().getString(R.string.txt_album_save);
				}else{
					msgString = this.getResources().getString(R.string.txt_album_save_exist);
				}				
			}
			Toast toast= Toast.makeText(getApplicationContext(), msgString, 1);
			toast.show();
			break;
		}

		return true;
	}
	
	public boolean setBookMark(){
		// Stores bookmarks in bookmark.xml inside the download folder; the toast depends on what
		// add reports.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle,String msgString){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
									// Closes the grid when the user confirms that there is no
									// data.
									finish();

								}
						});
		alertBuilder.show();		
	}	
	@Override
	public void onResume(){
		Log.i(TAG, "-------------- OnResume called !");
		// Reloads from the URL received at start, which clears the grid and restarts any
		// downloads.
		if (bResume){
			showAlbums(strWebImgRootURLOriginal);
		}else{
			bResume = true;
		}
        super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		// Moves the generation on and empties the queue, so that late poller messages neither add
		// thumbnails nor start new tasks.
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
	

	
	// ------------------------------------------------------
	// the adapter of the grad
	// -------------------------------------------------------	
	class MyAdapter extends BaseAdapter {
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
		 * Reuses the recycled cell and its ViewHolder when one is passed in, and inflates a new
		 * cell only when convertiew is null.
		 */
		public View getView(int position, View convertiew, ViewGroup vg) {
			ViewHolder holder = null;
			if (convertiew == null) {
				holder = new ViewHolder();
				convertiew = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertiew.findViewById(R.id.grid_img);
				convertiew.setTag(holder);
			} else {
				holder = (ViewHolder) convertiew.getTag();
			}
			Log.i(TAG, "getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertiew;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	class AlbumInfo{
		int tag = -1;
		Bitmap mThumbnail = null;
		Album mAlbum = null;
	
	}

    /**
     * Built together with the activity on the main thread, so the no-argument Handler is tied to
     * the main looper and handleMessage can touch views and the lists.
     */
    private MyHandler myHandler = new MyHandler();
	
    class MyHandler extends Handler {
        private static final String INFO = "info";
        private static final String REMOTE_VERSION = "remote_version";

        /**
         * These values are what the poller threads put in Message.what; the poller sends 2
         * directly for its progress ticks.
         */
        private static final int DISMISS_DIALOG = 7;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DIALOG = 6;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_MSG = 8;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int NOTIFY_DATA = 1;
        
        private void dismissMyDialog(){
        	this.sendEmptyMessage(DISMISS_DIALOG);
        }
        
        private void notifyDataSetChanged(){
        	Message msg = new Message();
        	msg.what = NOTIFY_DATA;
        	sendMessage(msg);
        }
        
        private void showMyDialog() {
            sendEmptyMessage(SHOW_DIALOG);
        }
        
        @Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case NOTIFY_DATA:
	                if (dialog != null)
	                    dialog.dismiss();
	                // Messages from an earlier showAlbums carry an older generation and are
	                // dropped after the dialog is closed.
	                if (message.arg1 != iDownloadGen)
	                	break;
	                String strImgName = (String)message.obj;
	                addAdapterData(strImgName);
	              	// Every finished download starts at most one queued album, which keeps the
	              	// number of running downloads at three or fewer.
	              	if (mDataAlbumProc.size() > 0) {
	           		QueryImgTask qit = new QueryImgTask();
	         		Album album = mDataAlbumProc.get(0);
	    			Object[] arrObjects =  getObjectList(album);
	       			qit.execute(arrObjects);
	      			mDataAlbumProc.remove(0);
	              	}
					break;
				case SHOW_DIALOG:
	                if (dialog != null){
	                    dialog.setMessage("Loading...");
	                    dialog.show();
	                }
	                break;
				case DISMISS_DIALOG:
	                if (dialog != null)
	                    dialog.dismiss();
	                // A stopped or incomplete download still moves the queue forward, but only
	                // while the current listing is active and downloading is on.
	                if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
	                	QueryImgTask qitNext = new QueryImgTask();
	                	qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
	                	mDataAlbumProc.remove(0);
	                }
					break;
				case SHOW_MSG:
					// The text shown comes from the INFO key of the message bundle, and both
					// buttons only close the dialog.
					Bundle bundle = message.getData();
					if (bundle != null) {
						String strREMOTE_VERSION = bundle.getString(INFO);
						new AlertDialog.Builder(GridActivity.this)
								.setTitle("Message:")
								.setIcon(R.drawable.toast_warnning)
								.setMessage(strREMOTE_VERSION)
								.setPositiveButton("Never show",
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

			}

			super.handleMessage(message);
		}
    }
    
	  class QueryImgTask extends AsyncTask
	  {
		/**
		 * Captured when the task is constructed, which is after showAlbums has bumped the counter
		 * or inside the handler under the current generation.
		 */
		private final int iGen = iDownloadGen;
		protected void onCancelled()
		  {
		    super.onCancelled();
		  }

		protected void onPreExecute()
		  {
		    super.onPreExecute();
		  }

		protected void onPostExecute(String strtxt)
		  {
			myHandler.sendEmptyMessage(myHandler.NOTIFY_DATA);
		  }

		protected void onProgressUpdate(int iPercent)
		  {
		    Message m = new Message();
		    m.what = MyHandler.SHOW_DIALOG;
		    m.obj = (iPercent + "%");
		    myHandler.sendMessageDelayed(m, 0L);
		  }

		  protected Object doInBackground(Object[] arrParams)
		  {
			String bookFolderTMP = DefUtils.strWallTemp;
			// Index 2 of the argument array must hold a number in text form, which getObjectList
			// provides as "1" in remote mode.
			int startThread = Integer.parseInt((String)arrParams[2]);
		    
		    System.out.println((String)arrParams[0]);  
		    System.out.println((String)arrParams[1]);  
		    System.out.println(bookFolderTMP); 
		    final String strAlbumImage = (String)arrParams[3];
		    // The download writes to the local path at index 1 and uses DefUtils.strWallTemp for
		    // temporary data.
		    final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0],(String)arrParams[1],bookFolderTMP);
		    multiDownload.start();
		    
		     //开新线程更新进度条
		    Thread tdDownload = new Thread(new Runnable()
		    {
		      public void run()
		      {
		        new Date().getTime();
		        long lastdata = 0L;
		        // The poller stops when the download reports 100 percent or when bIndownload goes
		        // false, which happens when showAlbums restarts, a grid item is opened or the
		        // activity is destroyed; either way exactly one final message is posted below.
		        while ((multiDownload.getPercntInt() < 100)&&(bIndownload) && iGen == iDownloadGen)
		        {
		          try
		          {
		            // Polls the download every 200 ms.
		            Thread.sleep(200L);
		            new Date().getTime();
		            long currData = multiDownload.getFileDownloadTotal();
		            if (currData != lastdata)
		            {
		              lastdata = currData;
		            }

		            Message m = new Message();
		            m.obj = ("" + multiDownload.getPercntInt());
		            // 2 is SHOW_PROGRESSBAR, carrying the current percent as text.
		            m.what = 2;
		            myHandler.sendMessage(m);
		          }
		          catch (InterruptedException e)
		          {
		            Message m1 = new Message();
		            // An interrupted sleep posts what = -1 and the loop then checks its conditions
		            // again.
		            m1.what = -1;
		            myHandler.sendMessage(m1);
		          }
		        }
		        
		        Message m = new Message();
		        // The generation is attached so MyHandler can tell whether this result still
		        // belongs to the current listing.
		        m.arg1 = iGen;
		      
		        // A message with what = 1 (NOTIFY_DATA) carries the album name so the handler adds
		        // the thumbnail and starts the next queued album. A stopped or incomplete download
		        // posts DISMISS_DIALOG instead, which frees the slot for the queue in mDataAlbumProc.
		        if ((multiDownload.getPercntInt() == 100)&&(bIndownload) && iGen == iDownloadGen){
		        	m.obj = strAlbumImage;
		        	m.what = MyHandler.NOTIFY_DATA;
		        }else{
		        	m.what = MyHandler.DISMISS_DIALOG;
		        }
		        
		        myHandler.sendMessage(m);
		      }
		    });
		    tdDownload.start();
		    
		    // Returns as soon as the poller thread starts; the real result reaches the UI only
		    // through the message the poller posts.
		    return true;
		  }
	  }

}
