/*
 * Shows a grid of album thumbnails for a root location, read either from the local wallpaper
 * download folder or downloaded from the web one album at a time. showAlbums fetches the album
 * list and decodes thumbnails already on disk into the parallel lists mDataAlbumName and mDataImg,
 * which MyAdapter reads. For missing thumbnails it starts up to three QueryImgTask downloads and
 * queues the rest in mDataAlbumProc. Each task's polling thread reports back through MyHandler,
 * whose NOTIFY_DATA and DISMISS_DIALOG branches add the finished thumbnail or start the next
 * queued album. The counter iDownloadGen and the flag bIndownload are shared between the UI thread
 * and the polling threads; bumping the counter makes older pollers stop and their results be
 * dropped.
 */
package com.quarilio.background2.wallpaper;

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

import com.quarilio.background2.R;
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
	private GridView mGridView;
	private RelativeLayout mProgressLayout;
	private MyAdapter mAdapter;	
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private ProgressDialog dialog = null;
	/**
	 * Page size constant; nothing in this class reads it.
	 */
	private static final int NumPerPage = 100;
	
	private volatile boolean bIndownload = false;
	/**
	 * Download generation: each QueryImgTask captures it at construction, and any increment makes
	 * that task's poller exit and its result message be ignored.
	 */
	private volatile int iDownloadGen = 0;
	/**
	 * Raw list of Bitmaps kept index-aligned with mDataAlbumName, so a grid position selects both
	 * the image and its name.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums whose thumbnails still need downloading, consumed from index 0 as earlier downloads
	 * end.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after showAlbums starts: the root (download folder or home URL)
	 * and the current web root, which getRelativePath compares.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";	
	/**
	 * Static local base folder, set in initData before showAlbums builds any local paths from it.
	 */
	private static String mPath;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";	
	private static boolean bPageInterrupt;	
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	/**
	 * Marks that onCreate's first onResume has already run, so later resumes reload the albums.
	 */
	private MyHandler myHandler = new MyHandler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		// initView must run before showAlbums, because showAlbums calls mAdapter; initData must
		// run before it too, because it sets mPath.
		setContentView(R.layout.wp_grid);	
		
		initView();
		initData();
		
	    Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		
		strWebImgRootURL = extras.getString("url");
		// Kept unchanged so onResume can reload the starting location.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		
		showAlbums(strWebImgRootURL);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}
	
	/**
	 * Rebuilds the grid from scratch for strURL, though the local/remote decision and the download
	 * URLs come from strWebImgRootURL.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;	
			// Incrementing the generation here stops pollers from a previous load and invalidates
			// their pending NOTIFY_DATA messages.
			iDownloadGen++;
			mDataURLList.clear();
			
			// A root URL containing the download folder path switches to local mode, which only
			// decodes existing files and never downloads.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
			
			// Replaces the list object rather than filling it, so getAlbum and GetImagePathByName
			// see the new albums.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			
			if (mDataAlbum.size() == 0){
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// These dialog messages carry arg1 0, while iDownloadGen is at least 1 here, so
				// their DISMISS_DIALOG never starts a queued download.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				// Only the first 51 albums are considered; later ones are neither shown nor
				// queued.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) iMax = mDataAlbum.size();
				
				for (int i = 0; i < iMax; i++) {
					Album album = mDataAlbum.get(i);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						// Albums whose local path resolves outside the download folder are skipped
						// entirely, neither shown nor downloaded.
						if (!isInsideDownloadFolder(strLocalImgPath)) {
							continue;
						}
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							if (bLocal != true && bConn) {
								iDataCount++;
								// start a few downloads right away, queue the rest
								if (iTask <= 2) {
									try {
										// Blocks the calling thread for 300 ms before each
										// immediate download start.
										Thread.currentThread().sleep(100 * 3);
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
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				
				// iDataCount counts shown files plus scheduled downloads, so the toast appears
				// only when nothing at all will fill the grid.
				if (iDataCount == 0) {
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the four-slot task argument: [0] remote URL, [1] local file path, [2] thread count as
	 * a string parsed in doInBackground, [3] album name returned in NOTIFY_DATA. In local mode
	 * only [1] is set, which is enough because local albums are never downloaded.
	 */
	private Object[] getObjectList(Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath +  album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + album.name;
			// Must match the path addAdapterData rebuilds from the name, or the finished download
			// would decode from a different file.
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		Log.i(TAG,"arrObjects[0] = " + (String)arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = " + (String)arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = " + (String)arrObjects[2]);
		return arrObjects;
	}
	
	/**
	 * Canonical paths resolve ".." segments and symlinks, so a name like "../x" fails the check.
	 * Requiring a separator after the base keeps a sibling folder that merely shares the prefix
	 * from matching.
	 */
	private boolean isInsideDownloadFolder(String strPath) {
		try {
			String strBase = new File(DefUtils.strWallDownload).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			return strTarget.equals(strBase) || strTarget.startsWith(strBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap img = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}
	
	/**
	 * Returns the tail of the last entry after the first entry's length; for example, root "base/"
	 * and last "base/cats/" give "cats/". It assumes the last entry is at least as long as the
	 * first, and it returns an empty string for fewer than two entries.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s;
		String strRoot,strPre;
		int i;
		if (mURLList.size() <= 1 ) {
			s = "";
		} else {
			strRoot = mURLList.get(0);
			strPre = mURLList.get(mURLList.size() - 1);
			i = strRoot.length();  
			s = strPre.substring(i);
		}
		return s;
	}
	
	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload; 
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent =  (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0){
					// Clearing the flag makes every running poller exit; each then sends
					// DISMISS_DIALOG, which starts no queued download.
					bIndownload = false;
					// For example, "sm_cat.jpg" passes "cat.jpg" as album_name.
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));				
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);	
					
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					
					// Request code 0 is matched in onActivityResult.
					startActivityForResult(intent, 0);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
			public boolean onItemLongClick(AdapterView<?> paret, View view, final int position, long id) { 
				return true;
			} 
		}); 
	}
	
	/**
	 * Returns the first album whose name equals the argument exactly, or null if none does.
	 */
	public Album getAlbum(String strAlbumName){
		Album albumRet = null;
		for (int i = 0; i < mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			
			if (strAlbumNameTmp.equals(strAlbumName)){
				albumRet = mDataAlbum.get(i);
				break;
			}
		}
		return albumRet;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always finishes this activity and is then passed on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// A successful result from ImgActivity is forwarded to this activity's caller, and
			// this grid closes too.
			case Activity.RESULT_OK:
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	
	private int getSize(){	
		return mDataImg != null ? mDataImg.size() : 0;
	}
	
	private Bitmap getElement(int iIndex){
		String strTag = "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size(); 
		Log.i(TAG, strTag);
		// Out-of-range indexes yield null, which leaves a grid cell without an image.
		return (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size()) ? (Bitmap)mDataImg.get(iIndex) : null;
	}
	
	private String GetImagePathByName(String strImgName) {
		String strRet = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = (Album) mDataAlbum.get(i);

			if (album.name.equals(strImgName)) {
				strRet = album.image;
				break;
			}
		}
		return strRet;
	}
	
	/**
	 * Appends the name and bitmap together so both lists stay index-aligned. decodeFile yields
	 * null for an unreadable file, and that null is still added, leaving an empty cell.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + strRelativePath + strImgName;	
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Local-mode counterpart that stores the full path as the name, so onItemClick searches that
	 * path for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		
		mDataImg.add(pngBM);
		
		mAdapter.notifyDataSetChanged();
	}

	class AlbumInfo {
		Album mAlbum;
		int tag = -1;
		Bitmap mThumbnail;
	}

	class QueryImgTask extends AsyncTask {
		/**
		 * Generation captured when the task is created, not when it executes.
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

		@SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
			// This empty message has arg1 0, so handleMessage drops it unless the generation is 0.
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj =  iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Starts the download and hands monitoring to a separate thread, then returns at once, so
		 * the task finishes while the file is still downloading.
		 */
		protected Object doInBackground(final Object[] arrParam) {

			String bookFolderTMP = DefUtils.strWallTemp;
		    final int startThread = Integer.parseInt((String)arrParam[2]); 
		    System.out.println((String) arrParam[0]);
	        System.out.println((String) arrParam[1]);
	        System.out.println(bookFolderTMP);
		   
		    final String strAlbumImage = (String)arrParam[3];	    
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParam[0], (String) arrParam[1], bookFolderTMP);
		    multiDownload.start();

		    // poll the download and report progress until it finishes or is stopped
		    Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					long lastdata = 0;
					long currData = 0;
			    	Date date = new Date();
					long starttime = date.getTime();
					long endtime = 0;
					// Polls every 200 ms until the download reaches 100 percent, a tap clears
					// bIndownload, or the generation moves on.
					while(multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {		
						try {
							Thread.sleep(200);
							date = new Date();
							endtime = date.getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData !=lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj =  ""+multiDownload.getPercntInt();
							// Code 2 is SHOW_PROGRESSBAR, which handleMessage routes to its
							// default branch.
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message m = new Message();
					// Tagging the result with the captured generation lets the handler reject
					// results from an earlier load.
					m.arg1 = iGen;
			    	// Only a complete download that is still current reports the album name;
			    	// anything else reports DISMISS_DIALOG, which may still start the next queued
			    	// album.
			    	if(multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen){	    		
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
			    	} else {			
			    		m.what = MyHandler.DISMISS_DIALOG;
			    	}  
			    	myHandler.sendMessage(m);		       		    	
				}				    			
		    });	

		    tdDownload.start();
		    return true;
		}
	}
	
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
		/**
		 * Bundle key read by the SHOW_MSG branch for the alert text.
		 */
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		
		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		public void handleMessage(Message message) {
			
			switch (message.what) {
			
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				// A stopped or incomplete download still advances the queue, as long as its
				// generation is current and downloads are enabled.
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_DIALOG: 
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			
			case NOTIFY_DATA:
				
				if (dialog != null) {
					dialog.dismiss();
				}
				// Stale results, and messages sent without a generation in arg1, stop here after
				// the dialog closes.
				if (message.arg1 != iDownloadGen)
					break;
				
				String strImgName = (String) message.obj; 
				
				addAdapterData(strImgName);	
				
				// a download finished, start the next queued one
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				
				break;
			case SHOW_MSG:						
				Bundle bundle = message.getData();
				if(bundle != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int which) {			
							}
						}).show();
				}

				break;	
			default:
				
				break;

			}
			super.handleMessage(message);
		}
	}

	class MyAdapter extends BaseAdapter{

		public MyAdapter() {
			super();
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
		 * Reuses an inflated cell through the ViewHolder in its tag, so the ImageView lookup
		 * happens only once per cell view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			String strTag = "getView:pos=" + position;
			Log.i(TAG, strTag);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			return convertView;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			
			String msgString = "";
			// A missing or empty bookmark shows the same "already saved" message as a failed add.
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			} else {
				boolean bIs = setBookMark();
				if (bIs) {
					msgString = getResources().getString(R.string.txt_album_save);
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			
			break;
		}
		return true;
	}
	
	public boolean setBookMark(){
		// Bookmarks are stored in bookmark.xml inside the download folder, and add reports whether
		// the entry was stored.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
	
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		
        // The first resume follows onCreate, which has already loaded; later resumes, such as
        // returning from ImgActivity, reload from the original root.
        if (bResume) {
        	showAlbums(strWebImgRootURLOriginal);
	    } else {
			bResume = true;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag and bumping the generation lets any polling threads exit after this
		// activity is destroyed.
		bIndownload = false;
		iDownloadGen++;
		super.onDestroy();
	}
	
}
