/*
 * Shows a grid of album thumbnails for the album-list URL passed in the launching intent, and
 * opens the full-image viewer for a tapped tile. showAlbums fetches the album list, keeps paths
 * inside the wallpaper download folder, decodes thumbnails already on disk, and downloads missing
 * ones when the network is up. At most three downloads start at once; the rest wait in a queue,
 * and the main-thread handler starts the next one each time a download reports back. A generation
 * counter and the bIndownload flag let a reload, an item tap or destruction stop stale downloads
 * from adding tiles.
 */
package com.quarilio.mostdownloaded.wallpaper;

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

import com.quarilio.mostdownloaded.R;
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
	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}

	private static final String TAG = GridActivity.class.getSimpleName();
	private static final int NumPerPage = 100;

	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private RelativeLayout mProgressLayout;

	private ProgressDialog dialog;
	private volatile boolean bIndownload = false;
	/**
	 * Generation counter. Each QueryImgTask copies it when constructed and sends the copy back in
	 * arg1. showAlbums and onDestroy increment it, so the handler drops results from any earlier
	 * run.
	 */
	private volatile int iDownloadGen = 0;
	/**
	 * Decoded thumbnails that back the adapter. Entries are appended together with mDataAlbumName,
	 * so the same index refers to the same tile in both lists.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList(); // 显示的图片的 name
	private List<com.quarilio.utils.Protocals.Album> mDataAlbum = new ArrayList(); // album
																					// list
	private List<com.quarilio.utils.Protocals.Album> mDataAlbumProc = new ArrayList();// 未处理的专辑
	/**
	 * After showAlbums this holds exactly two entries, the base folder or home URL and the current
	 * album URL. getRelativePath derives the sub-path from the pair.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * Stays false until the first onResume, which follows onCreate's own load, so only later
	 * resumes reload the grid.
	 */
	private Boolean bResume = false;
	private String strBookMark="";
	
	private static boolean bPageInterrupt = false;
	private static String mPath;
	private Boolean bLocal=false;
	/**
	 * Built while the activity is being constructed on the main thread, so every message the
	 * download threads post is handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.wp_grid);

		initView();
		initData();
		
		
		Intent lastintent = this.getIntent();
		Bundle data_last = lastintent.getExtras();
		// The "url" extra is the album-list root. The "bookmark" extra is only stored and is later
		// saved from the options menu.
		strWebImgRootURL = data_last.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = data_last.getString("bookmark");
		
		// fill image album list
		showAlbums(strWebImgRootURL);
		
		// 动画资源File方式实现
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		// 使用GridView显示动画
		mGridView.startAnimation(hyperspaceJumpAnimation);
	}

	@SuppressWarnings("unchecked")
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			
			// Empties the thumbnails, stops the polling loops and bumps the generation before
			// refilling, so results from a previous load cannot land in the new grid.
			this.clearImg();
			this.bIndownload = false;
			iDownloadGen++;
	
			mDataURLList.clear();

			// A root URL that contains the download folder path switches to local mode. Tiles then
			// come only from files on disk, and nothing is downloaded.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1)
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else
			{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			
			mDataURLList.add(strWebImgRootURL);

			// Refreshes the grid right after the lists were cleared, so old tiles vanish before
			// the album list is fetched.
			mAdapter.notifyDataSetChanged();
			mDataAlbum=Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL, DefUtils.strWallLocal);
			
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			
			// With no albums, the notice dialog's OK button finishes the activity.
			if (mDataAlbum.size()==0)
			{
				String strTitleNotice = getResources().getString(
						R.string.title_notice);
				String strNoData = getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(strTitleNotice, strNoData);
			}
			else{
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// Show and dismiss are posted to the handler queue, so they run after the current
				// main-thread work, in posting order.
				myHandler.showMyDialog();
				
				
				//download picture from network
				Log.i(TAG, "getRelativePath = "+getRelativePath(mDataURLList));
				this.strRelativePath = getRelativePath(mDataURLList);
	
				int iTask = 0;
				// Caps the grid at the first 51 albums. A shorter list lowers the cap to its size.
				int iMax = 51;
				int iDataCount = 0;
				
				if (mDataAlbum.size()<iMax)
				{
					iMax = mDataAlbum.size();
				}
				
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = (Album) mDataAlbum.get(iIndex);
					if (album == null)
						continue;
					Object[] arrObjects = getObjectList(album);
						
					String strLocalImgPath = (String) arrObjects[1];
					// Skips any album whose computed local path resolves outside the download
					// folder.
					if (!isInsideFolder(bLocal ? DefUtils.strWallDownload : mPath, strLocalImgPath))
						continue;
					if (FileUtil.fileExist(strLocalImgPath)) {
						//该文件存在，直接使用该图片
						iDataCount ++ ;
						if (bLocal)
						{
							addAdapterDataLocal(strLocalImgPath);
						}
						else
						{
							addAdapterData(album.name);
						}
						
					} else {
						
						if (bLocal ==false && bConn==true)
						{
							//没有该文件，需要下载
							iDataCount ++ ;
							// The first three missing files start downloads at once, and later
							// ones are queued. For example, with 10 missing files 3 tasks start
							// and 7 wait in mDataAlbumProc.
							if (iTask>2)
							{
								mDataAlbumProc.add(album);		//待处理的
							}
							else
							{
								try {
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// The poll loop in QueryImgTask runs only while this flag is true;
								// clearing it (item click, a new showAlbums, or onDestroy) makes
								// running downloads report DISMISS_DIALOG instead of adding their image.
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask++;
							}
						}
					}
				}
				// sendEmptyMessage leaves arg1 at 0, and iDownloadGen is at least 1 by now, so
				// this dismissal never starts a queued download.
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				
				// iDataCount counts tiles shown plus downloads started or queued. Zero means
				// nothing could be displayed.
				if (iDataCount==0)
				{
					String strNoData = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), strNoData, Toast.LENGTH_LONG);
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

	private Object[] getObjectList(Album album) {
		// Argument layout for QueryImgTask: 0 remote URL, 1 local file path, 2 download thread
		// count as text, 3 album name. In local mode only the local path is filled.
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + this.strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + this.strRelativePath + album.name;
			arrObjects[2] = ""+ (1);
			arrObjects[3] = album.name;
		
		}
		
		
		Log.i(TAG, "arrObjects[0] = " + (String) arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + (String) arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + (String) arrObjects[2]);
		
		return arrObjects;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator
	 * suffix stops a sibling from passing: with base /a/b, /a/bc fails and /a/b/x passes.
	 */
	private boolean isInsideFolder(String strBase, String strPath) {
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strTargetCanonical = new File(strPath).getCanonicalPath();
			return strTargetCanonical.equals(strBaseCanonical)
					|| strTargetCanonical.startsWith(strBaseCanonical + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Empties the thumbnail list. showAlbums clears mDataAlbumName alongside it, keeping the two
	 * lists the same length.
	 */
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bm = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	private String getRelativePath(List<String> mURLList) {
		// Returns the part of the last entry after the first entry's length. For first "root/" and
		// last "root/cats/" the result is "cats/". A last entry shorter than the first makes
		// substring throw, which showAlbums catches and reports with the no-data toast.
		if (mURLList.size() <= 1)
			return "";

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		String strRelative = strLast.substring(strFirst.length());

		return strRelative;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		// Both branches of showAlbums resolve local files under this folder.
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

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The tapped position indexes mDataAlbumName, which stays aligned with the
				// adapter's bitmaps.
				String strName = mDataAlbumName.get(position);
				// Only names containing "sm_" open the viewer, which receives the text after the
				// first "sm_". For example, "sm_cat.jpg" passes "cat.jpg".
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0) {

					// Clearing the flag ends running polling loops before the viewer opens.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes long presses, so they do nothing.
				return true;
			}
		});
	}

	/**
	 * Linear search that returns the first album with an equal name, or null if none matches.
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i = 0; i < this.mDataAlbum.size(); i++) {
			String strAlbumNameTmp = this.mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return this.mDataAlbum.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);

		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// When the viewer returns OK, this activity also returns OK with an empty intent and
			// closes, passing the result up to its own caller.
			case RESULT_OK: {
				Intent intentA = new Intent();
				this.setResult(RESULT_OK, intentA);
				finish();
			}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	private int getSize() {
		int iReturn = 0;
		if (mDataImg != null) {
			iReturn = mDataImg.size();
		}
		return iReturn;
	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="+mDataImg.size());
		Bitmap bm = null;
		// Out-of-range or negative indexes return null instead of throwing.
		if (mDataImg != null && iIndex>=0 && iIndex<mDataImg.size()) {
			bm = (Bitmap) mDataImg.get(iIndex);
		}
		return bm;
	}

	/**
	 * Returns the image field of the first album whose name matches, or an empty string if none
	 * does.
	 */
	private String GetImagePathByName(String strImgName) {

		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);

		String strImgPath = mPath + this.strRelativePath + strImgName;

		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);

		// decodeFile returns null for a missing or undecodable file. The null is still appended so
		// both lists keep the same length, and the tile renders empty.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	private void addAdapterDataLocal(String strImgPath) {
		// In local mode the full file path is stored as the tile's name, and the click handler
		// searches it for "sm_".
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 添加相册下载的任务
	 * 
	 * 参数: 0,图片在网络的路径 1,本地保存路径 2,下载线程数 3,图片名
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * Captured when the task is constructed. A task created from the handler therefore takes
		 * the generation that is current at that moment.
		 */
		private final int iGen = iDownloadGen;

		MultiDownloadNew multiDownload;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA); // 数据加载完毕，提示更新数据
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			String bookFolderTMP = DefUtils.strWallTemp;
			// getObjectList always supplies "1" here.
			int startThread = Integer.parseInt((String) objects[2]);

			System.out.println((String) objects[0]);
			System.out.println((String) objects[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) objects[3];

			multiDownload = new MultiDownloadNew(startThread,
					(String) objects[0], (String) objects[1],
					bookFolderTMP);

			multiDownload.start();
			// doInBackground returns right after starting this thread. The actual wait for the
			// download happens in the polling loop, off the AsyncTask.
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {

					// 当前系统时间
					long stoptime = new Date().getTime();
					// 最后一次的下载量，开始为0
					long lastdata = 0;
					// 当前数据总量
					long currData = 0;

					// 开始下载
					while ((multiDownload.getPercntInt() < 100) && bIndownload && iGen == iDownloadGen) {

						try {

							// Polls every 200 ms and posts the current percentage. The loop ends
							// at 100%, when bIndownload is cleared, or when the generation moves
							// on.
							Thread.sleep(200);
							// 得到当前系统时间
							stoptime = new Date().getTime();
							// 获取当前下载数据总量
							currData = multiDownload.getFileDownloadTotal();

							// 下载量有变化时更新最后一次的下载量
							if (currData != lastdata) {
								lastdata = currData;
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
					// The generation is attached to both outcomes so the handler can tell current
					// results from stale ones.
					m.arg1 = iGen;

					// Only a finished download from a still-current run delivers the album name
					// for display. A stopped or superseded run reports a plain dismissal.
					if ((multiDownload.getPercntInt() == 100) && bIndownload && iGen == iDownloadGen) {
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

	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		/**
		 * Message codes this handler switches on. Any other code falls to default.
		 */
		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SET_PAGEINFO = 5;

		private static final int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;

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

		/**
		 * Every branch runs on the main thread, so the lists, the queue and the adapter are
		 * changed there.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				// The dialog is dismissed first, even for a stale message, before results from an
				// old generation are ignored.
				if (msg.arg1 != iDownloadGen)
					break;
				String strName = (String) msg.obj;
				addAdapterData(strName); // 配置信息改变，通知前台UI

				// Each completed download starts the next queued album in FIFO order, which keeps
				// the number of active downloads at three or fewer.
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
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
				if (dialog != null) {
					dialog.dismiss();
				}
				// A stopped download still advances the queue, but only for the current generation
				// while downloading is enabled.
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
				{
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			// Expects a bundle holding the INFO string. Both buttons only close the dialog.
			case SHOW_MSG: {
				// 带按钮的提示信息
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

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
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	// 自定义Adapter
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
			super();
		}

		@Override
		public int getCount() {

			// The tile count follows the bitmap list, so a tile appears only once its bitmap has
			// been added.
			return getSize();
		}

		@Override
		public Object getItem(int index) {

			return getElement(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their ImageView in the tag, so findViewById runs only when a
			// cell is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.wp_grid_item, null);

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

	public final class ViewHolder {

		public ImageView iv_img_cat;

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid: {
			String msgString;
			// A null or empty bookmark shows the "already saved" text without writing anything.
			if (strBookMark!=null && strBookMark.equals("")==false)
			{
				if (this.setBookMark())
					msgString = getResources().getString(R.string.txt_album_save);
				else
					msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			else
				msgString = getResources().getString(R.string.txt_album_save_exist);
			
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
		}
			break;
		}
		return true;
	}

	public boolean setBookMark()
	{
		// Bookmarks go to bookmark.xml inside the download folder. The result of add decides which
		// toast appears.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}
	
	
	public void showInfoNoWifi(String msgTitle, String msgString) {

		new AlertDialog.Builder(GridActivity.this).setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing the notice also closes the grid, since there is nothing to
						// show.
						finish();
					}
				}).show();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		// Later resumes, for example after returning from the viewer, reload from the URL recorded
		// in onCreate.
		if (bResume)
		{
			showAlbums(this.strWebImgRootURLOriginal);
		}
		else
		{
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops polling loops, invalidates their generation and drops queued albums, so late
		// messages start no new downloads.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
}
