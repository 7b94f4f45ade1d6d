/*
 * Shows the albums of one category as a grid of thumbnails and opens the image viewer when a tile
 * is tapped. showAlbums fetches the category list through Protocals, decodes thumbnails already in
 * the download folder, and, for remote categories with a network, starts at most three
 * QueryImgTask downloads while queueing the rest. Each task's monitor thread posts a message to
 * MyHandler on completion; the handler adds the tile and starts the next queued album, so
 * downloads run as chains. mDataImg and mDataAlbumName are appended together, so a grid position
 * indexes both.
 */
package com.quarilio.butterfly.wallpaper;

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

import com.quarilio.butterfly.R;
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
	private static final int NumPerPage = 100;
	private static final String TAG = "GridActivity";
	private static boolean bPageInterrupt;
	private GridView mGridView;
	// the data source for UI use
	private List mDataImg = new ArrayList();
	/**
	 * Tile names kept parallel to mDataImg: the album name for remote albums, the full file path
	 * for local ones.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	
	/**
	 * Every album Protocals returned for the current URL; only the first 51 are processed.
	 */
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums still waiting to be downloaded; MyHandler removes the head each time a download
	 * finishes.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Holds two entries, the root and the current URL, from which getRelativePath derives the
	 * subfolder used for local paths.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	
	private MyAdapter mAdapter;
	private static String mPath;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;//when onresume should not called
	
	private String strBookMark = "";
	private Boolean bLocal = false;
	
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	
	private ProgressDialog dialog;
	
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);

		Animation ExitAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(ExitAnimation);
	}
	/**
	 * Cleared on each reload, on a tile tap and in onDestroy; monitor threads poll it and stop
	 * reporting progress once it is false.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	
	
	/**
	 * Rebuilds the grid from scratch. Any exception ends the load with a message, so a failed fetch or path
	 * calculation leaves the grid as it was cleared.
	 */
	private void showAlbums(String strURL)
	{
		try
		{

			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;

			mDataURLList.clear();
			// A URL containing the download folder path means browsing files already saved, so the
			// download folder becomes the root instead of the home root.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1)
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			// An empty result leads to an alert whose OK button closes this activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);

			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			
			if (mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				int iDataCount = 0;
				
				// Caps the work at 51 albums, or fewer when the list is shorter.
				int iMax = 51;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album currAlbum = mDataAlbum.get(iIndex);
					
					if (currAlbum != null){
						//make the arrobjects
						Object[] arrObjects = getObjectList(currAlbum);
						String strLocalImgPath = (String)arrObjects[1];
						// Canonical paths are compared so that an album name with ".." segments
						// cannot resolve outside the download folder; such albums are skipped and
						// not counted.
						if (!isInsideFolder(DefUtils.strWallDownload, strLocalImgPath)) {
							Log.i(TAG, "skipping album outside download folder: " + currAlbum.name);
							continue;
						}
						if( FileUtil.fileExist(strLocalImgPath) ) {
							iDataCount++;
							if (bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(currAlbum.name);
						}
						else if(!bLocal && bConn){
							// Counted before its download finishes, so iDataCount covers tiles
							// present now and tiles still on the way; the "no data" toast appears
							// only when both are zero.
							iDataCount++;
							
							// start at most three downloads now, queue the rest
							if (iTask <= 2){
								try {
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								
								iTask++;
							}
							else{
								mDataAlbumProc.add(currAlbum);
							}
						}
					}
				}
				
				
				myHandler.dismissMyDialog();
				
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				
				if( iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
		    		Toast toast = Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG);
		    		toast.show();
				}
			}
			
		}
		catch(Exception e){
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Packs the arguments QueryImgTask reads: [0] remote URL, [1] local path, [2] download thread
	 * count as a string, [3] album name. In local mode only [1] is filled, since tasks are started
	 * only for remote albums.
	 */
	private Object[] getObjectList(Album currAlbum){
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0]="";
			arrObjects[1]= DefUtils.strWallDownload + strRelativePath + currAlbum.name;
			arrObjects[2]= "";
			arrObjects[3]= "";
		}
		else
		{
			arrObjects[0]= strWebImgRootURL + currAlbum.name;
			arrObjects[1]= mPath + strRelativePath + currAlbum.name;
			arrObjects[2]= String.valueOf(1);
			arrObjects[3]= currAlbum.name;
		}
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	/**
	 * A separator is appended to the base so that a sibling such as "wallX/..." does not match a
	 * base "wall" by plain prefix. An IOException counts as outside, so the album is skipped.
	 */
	private boolean isInsideFolder(String strBase, String strPath) {
		try {
			String strBaseCanon = new File(strBase).getCanonicalPath();
			String strPathCanon = new File(strPath).getCanonicalPath();
			if (!strBaseCanon.endsWith(File.separator))
				strBaseCanon = strBaseCanon + File.separator;
			return strPathCanon.startsWith(strBaseCanon);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap currentBM = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns the last URL minus the first URL's length, e.g. first "R/" and last "R/cats/" give
	 * "cats/". With fewer than two entries it returns "". If the last entry is shorter than the
	 * first, substring throws, and showAlbums' catch absorbs it.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRslt = "";
		if (mURLList.size() <= 1)
			return strRslt;

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get( (mURLList.size() - 1) );

		strRslt = strLast.substring(strFirst.length());
		return strRslt;
	}

	private void initData() {
		this.dialog = new ProgressDialog(this);

		// mPath is static and shared by every instance; it is the local root for downloaded
		// thumbnails.
		mPath = DefUtils.strWallDownload;
	}

	   private void initView()
	    {
			mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
			mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
			mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
	    	
	        mGridView = (GridView)findViewById(R.id.grid);
	       
	        mAdapter = new MyAdapter();
	        mGridView.setAdapter(mAdapter);   
	        			
					mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,

	                    int position, long id) {
	            	
	                Intent intentImg = new Intent();
	                Bundle bundle = new Bundle();

					// Position indexes mDataAlbumName, which lines up with the grid because both
					// lists grow together.
					String strName = mDataAlbumName.get(position);
					String strStringPattern = "sm_";
					int iStart = strName.indexOf(strStringPattern);
					// Only names containing "sm_" open the viewer; the text after it is the album
					// name, e.g. "a_sm_b.png" gives "b.png". Clearing bIndownload makes running
					// monitor threads stop polling and post a dialog-dismiss message.
					if(iStart >= 0){
						bIndownload = false;
						iStart = iStart + strStringPattern.length();
						bundle.putString("album_name", strName.substring(iStart));
						bundle.putInt("image_pos", position);

						bundle.putString("base_url", strWebImgRootURL);
						bundle.putString("bookmark", strBookMark);

						intentImg.putExtras(bundle);
						intentImg.setClass(GridActivity.this, ImgActivity.class);
						startActivityForResult(intentImg,0);
                   }
	            }
	        });
	        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> parent, View view,
	                                           int position, long id) {
	            	// Returning true consumes the long press, so no click is delivered after it.
	            	return true;
	            }
	        });
	    
	    }

	/**
	 * Linear search returning the first album whose name matches exactly, or null when none does.
	 */
	public Album getAlbum(String strAlbumName)
	{
		Album curAlbum = null;
		for (int i=0; i<mDataAlbum.size(); i++){
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName)){
				curAlbum = mDataAlbum.get(i);
				break;
			}
		}
		return curAlbum;
	}
	
	/**
	 * Back finishes the activity and the key is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			
 			if (keyCode == KeyEvent.KEYCODE_BACK)
 				finish();

		} 
		 return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode)
		{
			case 0:
				switch (resultCode)
				{
					// When the viewer returns RESULT_OK, this activity returns RESULT_OK to its
					// own caller and closes, so the result travels back through the stack.
					case RESULT_OK:
						Intent intent = new Intent();
						setResult(RESULT_OK,intent);
						this.finish();
						break;
					case RESULT_CANCELED:
						break;
					default:
						break;
				}

			default:
				break;
		}
	}

	private int getSize() {
		int iCount = 0;
		if (mDataImg != null)
			return mDataImg.size();
				
		return iCount;
	}

	/**
	 * Out-of-range or missing data yields null, which setImageBitmap shows as an empty tile
	 * instead of throwing.
	 */
	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		
		Bitmap itemBM = null;
		if ( (mDataImg == null) || !(iIndex >= 0) || !(iIndex < mDataImg.size())) return itemBM;
		return(Bitmap)mDataImg.get(iIndex);
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	/**
	 * Returns the image field of the first album with this name, or "" when no album matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strRslt = "";
		for (int i = 0; i < mDataAlbum.size(); ++i) {
			Album currAlbum = mDataAlbum.get(i);
			if (currAlbum.name.equals(strImgName))
			{
				strRslt = currAlbum.image;
				break;
			}
		}
		return strRslt;
	}

	
	/**
	 * Rebuilds the same local path that getObjectList placed in slot [1], so a finished download
	 * is read from where it was saved.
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
	 * Stores the full path as the tile name, so a tap searches the whole path for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Backs the grid with mDataImg through getSize and getElement; the view holder lets recycled
	 * cells skip findViewById.
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		public int getCount() {
			return GridActivity.this.getSize();
		}

		public Object getItem(int iIndex) {
			return GridActivity.this.getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Log.i(TAG, "getView:pos=" + position);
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
				String msgString;
				// With no bookmark value nothing is written and the "already saved" message is
				// shown.
				if (strBookMark == null || strBookMark.equals("")) {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				} else {
					if (setBookMark()) {
						msgString = getResources().getString(R.string.txt_album_save);
					} else {
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}
				}

				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();

				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Adds the bookmark to bookmark.xml in the download folder; the boolean returned by add picks
	 * which toast the menu handler shows.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		boolean bRet = bUtil.add(strBookMark);
		return bRet;
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(GridActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {// 响应事件

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								GridActivity.this.finish();
							}
						}).show();
	}
	
	
	/**
	 * The first resume follows onCreate, which has already loaded the grid, so it only arms the
	 * flag; later resumes reload from the URL received at creation.
	 */
	@Override
	public void onResume(){
		Log.i(TAG, "-------------- OnResume called !");
		if (bResume){
			showAlbums(strWebImgRootURLOriginal);
		} else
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
	
	class QueryImgTask extends AsyncTask {      
	    private final int iGen = iDownloadGen;
	    // Runs in the GUI Thread         
	    protected void onPreExecute(){
	    	super.onPreExecute();
	    }
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

	    protected void onPostExecute(String result) {     
		    	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	    }      
	      
	    protected void onProgressUpdate(int progress) {      
	 		Message m = new Message();
	 		m.what = MyHandler.SHOW_DIALOG;
	 		m.obj = progress +"%";
	 		myHandler.sendMessageDelayed(m, 0);
	    }    
	    
	    /**
	     * Starts MultiDownloadNew with the thread count from slot [2], then starts a monitor
	     * thread and returns at once, so the task ends before the download does and completion is
	     * reported through MyHandler.
	     */
	    protected Object doInBackground(Object... arrParams) {
	    	String bookFolderTMP = DefUtils.strWallTemp;
	        final MultiDownloadNew multiDownload;
	    	int startThread = Integer.parseInt((String)arrParams[2]);
			
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String)arrParams[3];
	    				
			multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
			multiDownload.start();
				
			//UI updates
			Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					Date dtStart = new Date();
					long timedifference = 0;
					long currData = 0;
					long lastdata = 0;
					// Polls every 200 ms while the download is below 100% and bIndownload holds,
					// posting the percentage as what=2.
					while(multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen)
					{
						if(bIndownload)
						{
							try {
								Thread.sleep(200);
								Date dtStartPer = new Date();
								timedifference = dtStartPer.getTime() - dtStart.getTime();
								currData = multiDownload.getFileDownloadTotal();
								if(currData != lastdata){
									lastdata = currData;
									dtStart = new Date();
								}
								
								Message m = new Message();
								m.obj =  multiDownload.getPercntInt() + "";
								m.what = 2;
								
								myHandler.sendMessage(m);
							} catch (InterruptedException e) {
								Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
						}
						else{
							break;
						}
					}

					Message m = new Message();
					m.arg1 = iGen;
					// Only a complete download while still active posts what=1 with the album
					// name; otherwise what=7 dismisses the loading dialog.
					if(multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen)
					{
						m.obj =  strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else{
						m.what = MyHandler.DISMISS_DIALOG;
					}

					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
	        
	        return true;         
	    }     
	}
	
	
	/**
	 * Created as a field with no Looper argument, so it runs on the thread that builds the
	 * activity, the UI thread; list and adapter changes from worker threads pass through here.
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

			private void showMyDialog() {
				this.sendEmptyMessage(SHOW_DIALOG);
			}

			private void dismissMyDialog() {
				this.sendEmptyMessage(DISMISS_DIALOG);
			}

			private void notifyDataSetChanged() {

				Message msg = new Message();
				msg.what = NOTIFY_DATA;
				sendMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// A finished download adds its tile and starts the next queued album, keeping
					// each of the up to three chains to one download at a time.
					case 1:
						if (dialog != null)
							dialog.dismiss();
						if (msg.arg1 != iDownloadGen)
							break;
						
						String strImgName = (String)msg.obj;
						addAdapterData(strImgName);
						if(mDataAlbumProc.size() > 0)
						{
							QueryImgTask qit = new QueryImgTask();
							Album currAlbum = mDataAlbumProc.get(0);
							qit.execute(getObjectList(currAlbum));
							mDataAlbumProc.remove(0);
						}
						break;
					case SHOW_DIALOG:
						if (dialog != null) {
							dialog.setMessage("Loading...");
							dialog.show();
						}

						break;
					case DISMISS_DIALOG:
						if (dialog != null)
							dialog.dismiss();
						if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
						{
							QueryImgTask qitNext = new QueryImgTask();
							qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
							mDataAlbumProc.remove(0);
						}
						break;

					// Shows the text stored under "info" in the message's data; both buttons just
					// close the alert.
					case SHOW_MSG:
						Bundle bundle = msg.getData();
						if (bundle != null) {

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(
									R.drawable.toast_warnning);
							alertBuilder.setMessage(bundle.getString("info"));

							alertBuilder.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									});

							alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});

							alertBuilder.show();
						}

						break;
					default:
						break;
				}

				super.handleMessage(msg);
			}
		}

	/**
	 * Groups an album with its thumbnail; tag starts at -1.
	 */
	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}
	
}
