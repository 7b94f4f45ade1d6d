/*
 * Shows a grid of album thumbnails for the list URL passed in the intent, and opens ImgActivity
 * for the album that is tapped. showAlbums fetches the album list through Protocals. For each of
 * the first 51 albums it either decodes a thumbnail already on disk or downloads it with
 * QueryImgTask. At most three downloads run at once and the rest wait in mDataAlbumProc. Each
 * download is watched by a polling thread that posts to MyHandler on the UI thread; on completion
 * MyHandler adds the bitmap to the grid and starts the next queued download. mDataImg and
 * mDataAlbumName are parallel lists indexed by grid position, and the bIndownload flag is shared
 * with the polling threads to stop them.
 */
package com.quarilio.SMS.wallpaper;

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

import com.quarilio.SMS.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {
	private static final String TAG = "GridActivity";

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class AlbumInfo {

		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	private GridView mGridView;
	private MyAdapter mAdapter;
	/**
	 * Decoded thumbnails, one per grid cell, in the same order as mDataAlbumName; its size is the
	 * adapter's item count.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums whose thumbnails still have to be downloaded, consumed from the front by MyHandler
	 * each time one download completes.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after showAlbums: a root prefix, then the current list URL;
	 * getRelativePath derives strRelativePath from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private static String mPath;
	private ProgressDialog dialog;
	private static boolean bPageInterrupt;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private static final int NumPerPage = 100;
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	/**
	 * Written on the UI thread and read by every polling thread; clearing it makes them stop and
	 * report DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	/**
	 * False until the first onResume, so the load already done in onCreate is not repeated; later
	 * resumes reload the grid.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;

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
		// Assumes the launching intent always carries extras with "url"; "bookmark" may be absent
		// and is null-checked before saving.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(anim);

	}
	
	
	/**
	 * Rebuilds the grid from scratch; strURL only feeds getCategories, while paths are built from
	 * strWebImgRootURL. Any exception ends the reload with a message.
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
			// A root URL that contains the download directory means the albums are already on
			// disk: thumbnails are decoded from there and nothing is downloaded.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1)
			{
				this.bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else
			{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
	
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
	
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
	
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			if(mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
				return;
			}
			int iTask = 0;
			//判断网络
			Boolean bConn = NetworkUtil.isNetworkAvailable(this);

			// Both dialog messages are queued to the UI thread and handled in order after this
			// method returns.
			myHandler.showMyDialog();
			Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
			strRelativePath = getRelativePath(mDataURLList);
			String strLocalImgPath = "";
			int iDataCount = 0;
			// Caps the grid at 51 albums: with 80 albums only indexes 0 to 50 are considered, with
			// 20 all of them are.
			int iMax = 51;
	
			if(mDataAlbum.size() < iMax)
			{
				iMax = mDataAlbum.size();
			}
			
			for (int iIndex = 0; iIndex < iMax; iIndex++) {
				Protocals.Album album = mDataAlbum.get(iIndex);
				if (album != null) {
					String strFileName = album.name;
	
					Object[] arrObjects = getObjectList(album);
	
					strLocalImgPath = (String) arrObjects[1];
					// Existing thumbnails are shown at once; missing ones are downloaded only in
					// remote mode and with a network, otherwise they are skipped and not counted.
					if (FileUtil.fileExist(strLocalImgPath)) {
						iDataCount++;
						if(bLocal)
						{
							addAdapterDataLocal(strLocalImgPath);
						}
						else
						{
							addAdapterData(strFileName);
						}
						continue;
					} else {
						if((bLocal == false) && (bConn == true))
						{
							iDataCount++;
							// iTask values 0, 1 and 2 start tasks, so three downloads begin here;
							// the 300 ms pause blocks the calling thread between starts.
							if (iTask <=2) {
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
								// Queued albums still count in iDataCount, so the "no data" toast
								// only appears when nothing was shown or scheduled.
								mDataAlbumProc.add(album);
							}
						}
					}
				}
			}
			myHandler.dismissMyDialog();
			Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
			if(iDataCount == 0)
			{
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(),
						msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data), Toast.LENGTH_LONG).show();
			
		}
	}

	/**
	 * Packs the arguments QueryImgTask expects: [0] source URL, [1] local file path, [2] thread
	 * count as a string, [3] album name passed back in NOTIFY_DATA. In local mode only [1] is
	 * filled; downloads start only when bLocal is false, so the empty [2] never reaches
	 * Integer.parseInt.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		String localPath = "";
		String url = "";
		if(bLocal)
		{
			url = "";
			localPath = DefUtils.strWallDownload + strRelativePath + album.name;
			arrObjects[0] = url;
			arrObjects[1] = localPath;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			url = strWebImgRootURL + album.name;
			// Must match the path addAdapterData decodes after the download, since both are mPath
			// + strRelativePath + name.
			localPath = mPath + strRelativePath + album.name;
			arrObjects[0] = url;
			arrObjects[1] = localPath;
			arrObjects[2] = String.valueOf(1); // start thread
			arrObjects[3] = album.name;
		}

		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap map = (Bitmap) mDataImg.get(i);
			map = null;
		}
		mDataImg.clear();
	}

	/**
	 * Strips as many leading characters from the last URL as the first one has, e.g. first "ab/"
	 * and last "ab/cd/" give "cd/". With one entry or none it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRet = "";
		int iLen = 0;
		if (mURLList.size() <= 1) {
			iLen = 0;
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			iLen = strFirst.length();
			strRet = strLast.substring(iLen);
		}

		return strRet;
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
		mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Relies on position indexing mDataAlbumName in the same order as the grid's
				// bitmaps.
				String strName = mDataAlbumName.get(position);
				// album name is the part after the "sm_" prefix
				int iStart = strName.indexOf("sm_");
				if(iStart >= 0)
				{
					// stop pending thumbnail downloads before switching
					bIndownload = false;
					// For "x/sm_abc.jpg" iStart becomes 6, so "abc.jpg" is passed on; names
					// without "sm_" are ignored.
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes long presses so they do not also trigger a click.
				return true;
			}
		});


	}
	
	/**
	 * Linear search returning the first album with an equal name, or null when none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		Protocals.Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if(strAlbumNameTmp.equals(strAlbumName))
			{
				album = mDataAlbum.get(i);
				break;
			}
		}
		
		return album;
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			bRet = super.onKeyDown(keyCode, event);
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// RESULT_OK from ImgActivity is passed on to this activity's caller, and this screen
			// closes too.
			case Activity.RESULT_OK:
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
		}
	}

	private int getSize() {
		if (mDataImg != null) {
			return mDataImg.size();
		} else {
			return 0;
		}

	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());
		Bitmap bmp = null;
		// Out-of-range indexes give null, which getView turns into an empty cell; decodeFile may
		// also have stored null for a file it cannot decode.
		if ((mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg.size())) {
			bmp = (Bitmap) mDataImg.get(iIndex);
		} else {
			return null;
		}
		return bmp;

	}

	/**
	 * Returns the image field of the first album with this name, or "" when there is no match.
	 */
	private String GetImagePathByName(String strImgName) {
		String strPath = "";
		Protocals.Album album;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strPath = album.image;
				break;
			}
		}
		return strPath;
	}

	/**
	 * Used for downloaded thumbnails: the name is stored for the click handler and the file is
	 * decoded from the download location.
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
	 * In local mode the full path is stored as the name, so the click handler finds "sm_" inside
	 * the path.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);

		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		// 得到item的总数
		public int getCount() {
			return getSize();
		}

		// 得到item
		public Object getItem(int iIndex) {
			return getElement(iIndex);
		}

		public long getItemId(int position) {
			return position;
		}

		// 得到item的View视图
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			Log.i(TAG, "getView:pos=" + position);

			bitmap = getElement(position);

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
			// A missing or empty bookmark and a failed add both show the "already saved" text;
			// only a successful add shows the saved text.
			if(strBookMark != null && !strBookMark.equals(""))
			{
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
			Toast toast = Toast.makeText(getApplicationContext(),
					msgString, Toast.LENGTH_LONG);
			toast.show();
			
			break;
		}
		return true;
	}

	public boolean setBookMark()
	{
		// Bookmarks are kept in bookmark.xml inside the download directory; add returns false when
		// nothing was added.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		
		return bUtil.add(strBookMark);
	}
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing here ends the screen because the grid has no albums to show.
						finish();
					}
				}).show();
	}
	@Override
	public void onResume()
	{
		Log.i(TAG, "-------------- OnResume called !");
		if(bResume)
		{
			showAlbums(strWebImgRootURLOriginal);
		}
		else
		{
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// stop pending thumbnail downloads before closing
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

	/**
	 * Starts a MultiDownloadNew for one thumbnail and returns at once; a separate thread then
	 * polls its progress every 200 ms.
	 */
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

		protected void onPostExecute(String result) {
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

			// arrParams must be the array from getObjectList in remote mode; [2] is parsed as the
			// thread count for MultiDownloadNew.
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
					(String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();

			final Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long starttime = new Date().getTime();
					long lastdata = 0;

					while (true) {
						// The loop ends when the percentage reaches 100 or bIndownload is cleared
						// by a new load or an item click.
						if (!(multiDownload.getPercntInt() < 100)) {
							break;
						}
						if (bIndownload == false || iGen != iDownloadGen) {
							break;
						}
						
						try {
							Thread.sleep(200);
							// 现在的时间
							long endtime = new Date().getTime();
							// 已下载的
							long currData = multiDownload.getFileDownloadTotal();

							if (currData != lastdata) {
								lastdata = currData;
							}
							// what 2 is SHOW_PROGRESSBAR, whose case in handleMessage takes no
							// action, so these updates change nothing on screen.
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);

						} catch (InterruptedException e) {
							Message m = new Message();
							// -1 matches no case in handleMessage, so an interrupted sleep is
							// posted and then ignored while polling goes on.
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					m.arg1 = iGen;

					// Only a finished download that nobody stopped becomes NOTIFY_DATA carrying
					// the album name; any other exit sends DISMISS_DIALOG.
					if (multiDownload.getPercntInt() == 100
							&& bIndownload == true && iGen == iDownloadGen) {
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

	/**
	 * Built by the activity's field initializer on the main thread, so its messages are handled on
	 * the UI thread and may touch views and the lists.
	 */
	class MyHandler extends Handler {
		MyHandler() {
		}

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() 
		{
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message message) {
			String strImgName = "";

			switch (message.what) {
			case SHOW_PROGRESSBAR:
				break;
			case DISMISS_PROGRESSBAR:
				break;
			case SHOW_DOWNLOAD_PERCENT:
				break;
			case SET_PAGEINFO:
				break;
			case SHOW_DIALOG:
				if(dialog != null)
				{
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) 
				{
					dialog.dismiss();
				}
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
				{
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_MSG:// 指定显示信息
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
				}
				break;
			// Runs once per finished download: it decodes the file into the grid, then starts at
			// most one queued download, so no more than three run at the same time.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (message.arg1 != iDownloadGen)
					break;

				strImgName = (String) message.obj;
				addAdapterData(strImgName);

				// start the next queued thumbnail download
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);

					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}

				break;
			}

			super.handleMessage(message);
		}
	}

}
