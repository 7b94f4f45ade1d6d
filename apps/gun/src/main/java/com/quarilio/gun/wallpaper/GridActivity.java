/*
 * Shows a grid of thumbnail images for one album folder, taken either from the local download
 * folder or from a remote root URL. showAlbums gets the album list through Protocals and decodes
 * thumbnails already on disk straight into the grid. It downloads missing thumbnails with
 * QueryImgTask, starting up to three at once and queuing the rest. Each task's monitor thread
 * reports back through MyHandler on the UI thread, which adds the finished image and starts the
 * next queued album. A generation counter and the bIndownload flag, both shared with those
 * threads, make results from a superseded load or a destroyed activity drop out.
 */
package com.quarilio.gun.wallpaper;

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

import com.quarilio.gun.R;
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

	private static final String TAG = "GridActivity";
	/**
	 * Read by the monitor threads on every poll; setting it false stops their loops and keeps
	 * queued albums from starting.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Generation of the current load, bumped by showAlbums and onDestroy; each task captures it,
	 * and handler messages carrying an older value are ignored.
	 */
	private volatile int iDownloadGen = 0;
	/**
	 * Bitmaps shown by the grid, kept index for index with mDataAlbumName because both are
	 * appended together in addAdapterData and addAdapterDataLocal.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot; the handler takes them from the front, one per finished
	 * or abandoned task.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private ProgressBar mProgress;
	private ProgressDialog dialog;
	private RelativeLayout mProgressLayout;
	private TextView mDownloadPercent;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private static String mPath;
	private Boolean bResume = false;
	private MyHandler myHandler = new MyHandler();
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt;
	private String strBookMark = "";
	private Boolean bLocal = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);

		initView();
		initData();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");
		showAlbums(strWebImgRootURL);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	/**
	 * Rebuilds the grid from scratch. mDataURLList always holds exactly two entries, the root and
	 * the current URL, so strRelativePath is the subfolder below the root. Any exception ends
	 * the load with a message and leaves the grid as far as it got.
	 */
	private void showAlbums(String strURL){
		try{

			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();
					
			// A root URL that contains the download folder path switches the whole load to local
			// files; bLocal is not reset to false anywhere in showAlbums.
			if(strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1){
				bLocal = true;		
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else{
				mDataURLList.add(Protocals.strHomeRootURL);				
			}
			mDataURLList.add(strWebImgRootURL);
			
			mAdapter.notifyDataSetChanged();
	
			mDataAlbum = Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL,DefUtils.strWallLocal);
			// log the size of mData 
			Log.i(TAG,"------------> mDataAlbum.size() = "+mDataAlbum.size());
			Log.i(TAG,"------------> mDataImg.size()begin = "+mDataImg.size());
			
			//If mDataAlbum.size() == 0, there is no data to show, and stop here.
			if(mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// The show and dismiss requests go through the handler queue, so they are
				// processed in order after this method posts them, not at this point.
				myHandler.showMyDialog();
				Log.i(TAG,"getRelativePath = "+getRelativePath(mDataURLList));
				// Only the length of the first entry is used, so a root of "a/" and a current URL
				// of "a/b/c/" give "b/c/".
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;
				
				// Caps the albums looked at per load, for example 80 albums give 51 and 30 give
				// 30.
				if(mDataAlbum.size()<iMax) iMax = mDataAlbum.size();
				for(int iIndex = 0; iIndex < iMax; iIndex++)
				{
					Album album = mDataAlbum.get(iIndex);
					if(album == null)  continue;
					
					Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1];
					// Album names that resolve outside the download folder, for example through
					// "../" segments, are skipped before any file check or download.
					if(!isInDownloadFolder(strLocalImgPath)) continue;
					
					if (FileUtil.fileExist(strLocalImgPath))
						{
							iDataCount++;
							if(bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name);
						}
					else if(!bLocal && bConn)
					{
						iDataCount++;
						// At most three downloads start right away, the rest are queued
						if(iTask<=2)
						{						
						try
						{
						    Thread.currentThread().sleep(300);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						bIndownload = true;
						QueryImgTask qit = new QueryImgTask();
					    qit.execute(arrObjects);
					    iTask++;
						}
						else
						{
							mDataAlbumProc.add(album);
						}
					}
				}
				myHandler.dismissMyDialog();
				
				Log.i(TAG,"------------> mDataImg.size() = "+mDataImg.size());
				// Counts shown and pending thumbnails, so the toast appears only when nothing was
				// found locally and nothing could be downloaded.
				if(iDataCount == 0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
					toast.show();
				}
			}
			
		}
		catch(Exception ex)
		{
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private Object[] getObjectList(Album album)
	{
		// Slots are: source URL, local file path, thread count as a string, and album name;
		// doInBackground reads them in that order.
		Object[] arrObjects = new Object[4];
		
		if(bLocal)
		{ 
			// The input string is File Path and Name
			arrObjects[0] = "";
			// mPath is also set to the download folder, so local and remote albums resolve to the
			// same local path shape.
			arrObjects[1] = DefUtils.strWallDownload+strRelativePath+album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			// For getting Thumbnail Image
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			// Parsed with Integer.parseInt in doInBackground; the local branch leaves it empty,
			// which is only safe because local albums never start a task.
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG,"arrObjects[0] = "+arrObjects[0]);
		Log.i(TAG,"arrObjects[1] = "+arrObjects[1]);
		Log.i(TAG,"arrObjects[2] = "+arrObjects[2]);
		return arrObjects;
	}
	
	private boolean isInDownloadFolder(String strPath)
	{
		try
		{
			// Both paths are canonicalized so that "." and ".." segments and links are resolved
			// before the ancestor walk compares them.
			File base = new File(DefUtils.strWallDownload).getCanonicalFile();
			// Walks from the file up through its parents until the root; the path itself counts,
			// so the folder itself is accepted.
			for(File f = new File(strPath).getCanonicalFile(); f != null; f = f.getParentFile())
			{
				if(f.equals(base)) return true;
			}
		}
		catch(IOException e)
		{
		}
		// An IOException from canonicalization is treated as outside the folder.
		return false;
	}
	
	private void clearImg(){
		for(int i=0;i<mDataImg.size();i++){
			Bitmap item = (Bitmap) mDataImg.get(i);
		}
		// The grid reads mDataImg through getSize and getElement, so clearing it empties the grid
		// at the next notifyDataSetChanged.
		mDataImg.clear();
	}
	
	private String getRelativePath(List<String> mURLList)
	{
		String s;
		if(mURLList.size()<=1)  s = "";
		else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);		
			// Throws StringIndexOutOfBoundsException if the last entry is shorter than the first;
			// in showAlbums that ends in its catch block.
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	
	private void initData() {
		dialog = new ProgressDialog(this);
		mPath =  DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The position indexes mDataAlbumName, which stays aligned with the grid's
				// bitmaps.
				String strName = mDataAlbumName.get(position);
				// Only names containing "sm_" open the viewer, and the text after the first "sm_"
				// is passed on, for example "sm_beach.jpg" gives "beach.jpg".
				int iStart = strName.indexOf("sm_");
				if(iStart>=0)
				{
					// Stops the monitor threads, so running downloads end as DISMISS_DIALOG and
					// the queue does not advance while the viewer is open.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					GridActivity.this.startActivityForResult(intent,0);
				}
			}
	      });
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true marks the long press as handled.
				return true;
			}
			
		});
	}
	
	public Album getAlbum(String strAlbumName)
	{
		// Linear search that returns the first album with an equal name, or null when none
		// matches.
		for(int i = 0; i<mDataAlbum.size();i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName))
				return mDataAlbum.get(i);
		}
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			return super.onKeyDown(keyCode, event);
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
   	 	super.onActivityResult(requestCode, resultCode, intent);
   	 	Log.i(TAG,"GridActivity.requestCode = "+requestCode);
   	 	Log.i(TAG,"GridActivity.resultCode = "+resultCode);
   	 	switch(requestCode){
     	case 0:
     		switch (resultCode){
     		// An OK result from the viewer is passed up to this activity's caller and closes the
     		// grid; any other result keeps the grid, which onResume then reloads.
     		case RESULT_OK:
     			Intent intentA = new Intent();
     			GridActivity.this.setResult(RESULT_OK,intentA);   
     			GridActivity.this.finish();
     		}
     		break;
     	}
   }
   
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Log.i(TAG,"getView:pos=" + position);
			
			// getElement returns null for an index out of range, which leaves the cell's image
			// empty.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	private int getSize() {
		return (mDataImg != null) ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) 
	{
		Log.i(TAG,"-----getElement:" + iIndex+ ", mDataImg.size="+ mDataImg.size());
		if( (mDataImg != null) && (iIndex >= 0) && iIndex < mDataImg.size())
		{
			return (Bitmap) mDataImg.get(iIndex);
		} 
		else 
		{
			return null;
		}
	}
	
	private String GetImagePathByName(String strImgName)
	{
		for(int i=0;i<mDataAlbum.size();i++)
		{
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
				return album.image;
		}
		return "";
	}
	
	private void addAdapterData(String strImgName)
	{
		mDataAlbumName.add(strImgName);

		String strImgPath = mPath + strRelativePath + strImgName;

		Log.i(TAG,"addAdapterData: strImgPath = "+strImgPath);
		
		// decodeFile returns null for a missing or undecodable file; the null is still added so
		// the two lists stay aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	private void addAdapterDataLocal(String strImgPath)
	{
		mDataAlbumName.add(strImgPath);
		Log.i(TAG,"addAdapterDataLocal: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	class QueryImgTask extends AsyncTask { 
		/**
		 * Field initializers run when the task is constructed, so this holds the generation in
		 * effect when the task was created.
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

		@Override
		protected Object doInBackground(Object[] arrParams) {
			String bookFolderTMP= DefUtils.strWallTemp;
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String) arrParams[0]); 
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			// doInBackground returns as soon as the download and its monitor thread are started;
			// completion is reported only through the monitor's messages.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String) arrParams[0],(String) arrParams[1],bookFolderTMP);
			multiDownload.start();
			// Start Thread for monitoring download progress
			Thread tdDownload = new Thread(new Runnable(){
				
				public void run() {
					// Will update progress bar
					long currData = 0;
					long lastdata = 0;
					long time = new Date().getTime();
					// Polls every 200 ms and stops at 100 percent, when bIndownload is cleared, or
					// when a newer load bumps the generation.
					while (multiDownload.getPercntInt() < 100&&(bIndownload) && iGen == iDownloadGen)
					{
						try 
						{
							Thread.sleep(200);
							time = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();
							if ((currData != lastdata))  lastdata = currData;
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							// what 2 is SHOW_PROGRESSBAR, which the handler discards, so the
							// percent text in obj is not displayed.
							m.what = 2;
							myHandler.sendMessage(m);

						} 
						catch (InterruptedException e) 
						{
							Message m1 = new Message();
							// An interrupt sends what -1, which no case handles, and the loop
							// keeps polling afterwards.
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}
					Message mm = new Message();
					mm.arg1 = iGen;
					// Only a complete download on a still-active load adds an image; otherwise
					// the dialog is dismissed and the slot is freed for the next queued album.
					if((multiDownload.getPercntInt() == 100)&&(bIndownload) && iGen == iDownloadGen)
					{
						mm.obj = strAlbumImage;
						mm.what = MyHandler.NOTIFY_DATA;
					}
					else {
						mm.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(mm);
				}
			});
			tdDownload.start();

			return true;
		}
		
		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			// The handler's SHOW_DIALOG case ignores obj and always shows the fixed text
			// "Loading...".
			myHandler.sendMessageDelayed(m, 0);
		}

		protected void onPostExecute(String strtxt) {			
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		super.onOptionsItemSelected(item);
		String msgString;
		switch (item.getItemId()) 
		{
		case R.id.savegrid:
			// A null or empty bookmark shows the same already-exists message as a failed add.
			if ((strBookMark != null)&&(!strBookMark.equals(""))){
				if(setBookMark())
				{
					msgString = getResources().getString(R.string.txt_album_save);
				}
				else
				{
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			}
			else
			{
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}
	   
	public boolean setBookMark()
	{
		// Bookmarks are stored in bookmark.xml under the download folder, and the result of add
		// decides which toast is shown.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark.xml","bookmark");
		return bUtil.add(strBookMark);
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
	    new AlertDialog.Builder(this)
	        .setTitle(msgTitle)
	        .setMessage(msgString)
	        .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            // This dialog is shown when getCategories returned no albums, so confirming it
	            // leaves a grid that has nothing to show.
	            public void onClick(DialogInterface dialog, int which) {
	                // ok, close the grid
	            	GridActivity.this.finish();
	            }	
	        })
	       .show();
	}	

	@Override
	public void onResume() {
		Log.i(TAG,"-------------- OnResume called !");
		// Reload the albums when coming back, but not on the first resume
		if(bResume)
			showAlbums(strWebImgRootURLOriginal);
		else
			bResume = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		// Ends monitor loops and makes any messages they still post stale, and clearing the queue
		// stops new tasks from starting.
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

	class MyHandler extends Handler {

		private static final int NOTIFY_DATA = 1;// 界面上的数据发生改变
		private static final int SHOW_PROGRESSBAR = 2;// 显示进度条
		private static final int DISMISS_PROGRESSBAR = 3;// 隐藏进度条
		private static final int SHOW_DOWNLOAD_PERCENT = 4;// 显示下载百分比
		private static final int SET_PAGEINFO = 5;// 设置页码信息
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private final static String REMOTE_VERSION = "remote_version";

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case NOTIFY_DATA:
				if(dialog != null)
					dialog.dismiss();
				// Messages from an older generation still close the dialog but add no image and
				// start no queued task.
				if (msg.arg1 != iDownloadGen)
					break;
				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);		
				// Each completed download starts exactly one queued album, so no more than the
				// three initial tasks run at a time.
				if(mDataAlbumProc.size()>0){
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			// The monitor threads send this code with a percent string every 200 ms; this case
			// discards them.
			case SHOW_PROGRESSBAR:

				break;
			case DISMISS_PROGRESSBAR:
				break;
			case SHOW_DOWNLOAD_PERCENT:
				break;
			case SHOW_DIALOG:
			if(dialog != null){
				dialog.setMessage("Loading...");
				dialog.show();}
				break;
			case DISMISS_DIALOG:
			if(dialog != null)
				dialog.dismiss();
			// Lets a failed or stopped download free its slot for the next album; empty requests
			// from dismissMyDialog carry arg1 0, which no generation equals once showAlbums has
			// run.
			if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
			{
				QueryImgTask qitNext = new QueryImgTask();
				qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
				mDataAlbumProc.remove(0);
			}
				break;
			case SHOW_MSG:
				// Shows the INFO text from the bundle; both buttons only close the alert.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder
							.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int whichButton) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
				}
				break;
			}
			// Passes every message, handled or not, on to Handler's default handling.
			super.handleMessage(msg);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}
	}

	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}
}
