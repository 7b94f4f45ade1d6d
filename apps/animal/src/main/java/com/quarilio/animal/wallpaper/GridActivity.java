/*
 * Shows a grid of album thumbnails for the address passed in the launching intent, either from the
 * local download folder or by fetching them online. showAlbums asks Protocals for the album list,
 * decodes thumbnails already on disk straight into the grid, starts downloads for up to three
 * missing ones and queues the rest. Each QueryImgTask starts a MultiDownloadNew plus a watcher
 * thread that posts codes to MyHandler; a finished thumbnail is added there and the next queued
 * album is started, so downloads chain one per completion. mDataImg and mDataAlbumName stay
 * parallel by index, so a tapped cell maps back to its album name, which is handed to ImgActivity.
 * The shared bIndownload flag tells every watcher thread whether to keep running.
 */
package com.quarilio.animal.wallpaper;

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

import com.quarilio.animal.R;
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
	/**
	 * GridView对象
	 */
	private GridView mGridView;

	private ProgressDialog dialog;

	private static boolean bPageInterrupt = false;
	/**
	 * Static root folder for thumbnails in online mode, set to the download folder by initData
	 * before showAlbums runs; disk paths are built as mPath + strRelativePath + album name.
	 */
	private static String mPath;

	/**
	 * Raw list of Bitmap, one per grid cell; an entry may be null when decoding failed, but it is
	 * still added so its index matches mDataAlbumName.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums whose thumbnails still need downloading; the NOTIFY_DATA handler takes the first
	 * entry each time a download finishes.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after showAlbums: the root (download folder or home root address)
	 * and then the current address; getRelativePath derives the sub-path from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * Stays false through the first onResume so the initial load in onCreate is not repeated;
	 * every later resume reloads the grid.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;

	private static final int NumPerPage = 100;

	private MyAdapter mAdapter;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	/**
	 * Read by the watcher threads from another thread; clearing it makes each watcher leave its
	 * loop and report a dialog dismissal instead of a completed thumbnail.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	private RelativeLayout mProgressLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();

		setContentView(R.layout.wp_grid);

		// 初始化视图
		initView();
		initData();

		// 获取传入的参数
		Intent intent = getIntent();
		Bundle myBundle = intent.getExtras();
		// The launching intent must carry extras, otherwise myBundle is null and this line throws.
		strWebImgRootURL = myBundle.getString("url");
		// Kept apart from strWebImgRootURL so onResume reloads the same starting address.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = myBundle.getString("bookmark");

		// 下载图集的列表
		// 如果单机，则显示本地目录
		showAlbums(strWebImgRootURL);

		// 装载图集列表的显示Grid动画，从上到下
		Animation mAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(mAnimation);

	}


	/**
	 * Rebuilds the grid for strURL: resets all lists, decides local versus online mode, fetches
	 * the album list and fills cells. Any exception is reported here, and a failure leaves whatever
	 * cells were added so far.
	 */
	private void showAlbums(String strURL) {
		try {

			// 初始化
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;

			mDataURLList.clear();
			// Local mode is chosen when the address contains the download folder path. For
			// example, with root "root/" and address "root/cats/", the URL list becomes ["root/",
			// "root/cats/"] and the relative path is "cats/".
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			// 告知适配器图集列表已变化
			mAdapter.notifyDataSetChanged();

			// 获取图集数据
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = "
					+ mDataImg.size());
			if (mDataAlbum.size() == 0) {
				String msgTitle = this.getResources().getString(
						R.string.title_notice);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {

				// 检测网络可用性
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// 显示提示框
				myHandler.showMyDialog();

				Log.i(TAG,
						"getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;

				// 一次最多显示51个图集
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				// 装载被选图集到页面
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album == null)
						continue;
					// {url_img_down,url_img_disk,start thread_img, img
					// name}
					Object[] arrObjects = getObjectList(album);
					// 获取本地图片的路径及文件名
					String strLocalImgPath = (String) arrObjects[1];
					// Thumbnail already on disk: it is decoded at once, using the full path in
					// local mode and the album name otherwise.
					if (FileUtil.fileExist(strLocalImgPath)) {
						// 添加到图集列表
						iDataCount++;
						if (bLocal) {
							addAdapterDataLocal(strLocalImgPath);
						} else {
							addAdapterData(album.name);
						}
					} else {
						// 如果不是本地观看，且网络可用，就尝试在线下载
						if (!bLocal && bConn) {
							iDataCount++;

							//前三个图集立即下载
							if (iTask <= 2) {
								try {
									Thread.currentThread();
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// 标识存在下载任务版本中
								bIndownload = true;

								// 下载图片
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrObjects);
								iTask++;
							}else{
								//其余图集排队，等前面的下载完成后再下载
								mDataAlbumProc.add(album);
							}
						}
					}
				}

				// （隐藏）提示框
				myHandler.dismissMyDialog();

				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// Counts both shown and pending cells, so the toast appears only when nothing was
				// shown or queued.
				if (iDataCount == 0) {
					String msgString = this.getResources().getString(
							R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(),
							msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					this.getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * encode Album to Object[]
	 */
	private Object[] getObjectList(Protocals.Album album){
		// Packs the download parameters read by doInBackground: [0] remote address, [1] local file
		// path, [2] thread count as text, [3] album name. In local mode only [1] is filled.
		Object[] arrObjects = new Object[4];
		if (bLocal){
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath
					+ album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}else {
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + (String) arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + (String) arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + (String) arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Drops every bitmap reference, then empties the list; only references are released here.
	 */
	private void clearImg() {
		int iSize = mDataImg.size();
		for (int i = 0; i < iSize; i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
			if (bitmap != null) {
				bitmap = null;
			}
		}
		mDataImg.clear();
	}

	/**
	 * Cuts the first entry's length off the front of the last entry, e.g. "root/" and "root/cats/"
	 * give "cats/". Assumes the last entry is at least as long as the first; with fewer than two
	 * entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelaPath = "";
		if (mURLList.size() <= 1) {
			return strRelaPath;
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		strRelaPath = strLast.substring(strFirst.length());

		return strRelaPath;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The ProgressDialog must exist before showAlbums, because the handler's show and dismiss
		// cases use it.
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;

	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// position indexes mDataAlbumName. Only names containing "sm_" open the viewer,
				// and the text after the prefix is passed on, e.g. "sm_cat1.jpg" gives "cat1.jpg".
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0) {

					// Clears the shared flag so running watcher threads stop before the viewer
					// opens.
					bIndownload = false;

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

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no further handling follows.
				return true;
			}

		});

	}

	/**
	 * Linear search by name; returns the first matching album or null if none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		int iSize = mDataAlbum.size();
		Protocals.Album album = null;
		String strAlbumNameTmp;
		for (int i = 0; i < iSize; i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bRet = false;
		// Back closes the grid and is still passed to the superclass for its default handling.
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
		case 0: {
			switch (resultCode) {
				// When the viewer reports RESULT_OK, the grid also returns RESULT_OK and closes,
				// passing the result up to its own caller.
				case RESULT_OK: {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
		}
	}

	/**
	 * 图片数据适配器
	 */
	class MyAdapter extends BaseAdapter {
		public MyAdapter() {

		}

		@Override
		public int getCount() {

			// The cell count follows the bitmap list, so a cell exists only once its thumbnail has
			// been added.
			return getSize();

		}

		@Override
		public Object getItem(int position) {

			return getElement(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Recycled views keep their ViewHolder in the tag, so the ImageView is looked up only
			// on first inflation.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// 获取convert_view
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.wp_grid_item, null);

				viewHolder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.i(TAG, "getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			// getElement returns null out of range or for failed decodes, which leaves the cell
			// empty.
			viewHolder.iv_img_cat.setImageBitmap(bitmap);

			return convertView;

		}

	}

	// ------------------------------------------------------------
	private int getSize() {

		if (mDataImg != null) {
			return mDataImg.size();
		}
		return 0;

	}

	/**
	 * Bounds-checked access that returns null instead of throwing for a negative or too large
	 * index.
	 */
	private Bitmap getElement(int iIndex) {

		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());
		if (((mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg.size()))) {
			return (Bitmap) mDataImg.get(iIndex);

		}
		return null;
	}

	/**
	 * Returns the image field of the first album whose name matches, or "" if none does.
	 */
	private String GetImagePathByName(String strImgName) {

		String strImgPath = "";
		int iSize = mDataAlbum.size();

		for (int i = 0; i < iSize; i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}

	/**
	 * Online-mode cell: records the album name and decodes the thumbnail from mPath +
	 * strRelativePath + name; a failed decode still adds a null so the indexes stay aligned.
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
	 * Local-mode cell: the full file path doubles as the stored name, so the click handler
	 * searches the whole path for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {

		mDataAlbumName.add(strImgPath);

		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {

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

		String msgString;
		switch (item.getItemId()) {

		case R.id.savegrid: {
			// A null or empty bookmark reports the same "already saved" text as a failed add.
			if ((strBookMark != null) && (!strBookMark.equals(""))) {
				if (setBookMark()) {
					msgString = this.getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = this.getResources().getString(
							R.string.txt_album_save_exist);
				}
			} else {
				msgString = this.getResources().getString(
						R.string.txt_album_save_exist);
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();

			break;
		}
		}

		return true;
	}

	/**
	 * Stores the bookmark in bookmark.xml in the download folder; the result of BookMarkUtil.add
	 * decides which toast is shown.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);

	}

	/**
	 * Pressing OK closes the activity, so an empty album list ends this screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								GridActivity.this.finish();
							}
						}).show();

	}

	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");

		// Reloads from the original address on each resume after the first, such as when returning
		// from the viewer.
		if (bResume) {
			showAlbums(strWebImgRootURLOriginal);
		} else
			bResume = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		iDownloadGen++;
		super.onDestroy();
	}

	/**
	 * Created as a field with the no-argument Handler constructor, so its messages run on the
	 * thread that builds the activity; watcher threads reach the UI only through it.
	 */
	class MyHandler extends Handler {

		// 图集数据更新
		private static final int NOTIFY_DATA = 1;
		// 显示下载框
		private static final int SHOW_PROGRESSBAR = 2;

		// 图集下载完成
		private static final int DISMISS_PROGRESSBAR = 3;
		// 显示百分比
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {

			// Code 1 from a watcher carries the album name: the thumbnail is added, then one
			// queued album is started, so each completion starts at most one new download.
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.arg1 != iDownloadGen)
					break;
				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);

				if (mDataAlbumProc.size() > 0) {
					//取出一个排队的图集执行下载
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					Object[] arrObjects = getObjectList(album);
					qit.execute(arrObjects);

					mDataAlbumProc.remove(0);
				}
				break;
			}

			case SHOW_DIALOG: {
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;

			}
			case DISMISS_DIALOG: {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			}
			// Shows the text stored under INFO in the message data; both buttons only close the
			// dialog.
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int id) {

								}
							});

					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int id) {

								}
							}).show();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}

		/**
		 * 显示Dialog
		 */
		private void showMyDialog() {

			this.sendEmptyMessage(SHOW_DIALOG);

		}

		/**
		 * 隐藏Dialog
		 */
		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			this.sendMessage(message);
		}
	}

	private MyHandler myHandler = new MyHandler();

	/**
	 * Runs one thumbnail download with the parameter array from getObjectList.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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

		/**
		 * 代表要执行的参数
		 **/
		@Override
		protected Object doInBackground(final Object[] params) {

			// Downloads go through the temp folder and end at params[1]; params[2] is parsed as
			// the thread count and throws if it is not numeric.
			String bookFolderTMP = DefUtils.strWallTemp;
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);
			multiDownload.start();
			// add another thread to do the monitor of multiDownload

			// -1: Error
			// 1: Normal finished
			// 2: Process
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date date = new Date();
					long currMillis = date.getTime();
					long currData = 0;
					long lastData = 0;

					// Polls every 200 ms until the download reaches 100 percent or bIndownload is
					// cleared, posting the current percent each round.
					while (true) {
						if ((multiDownload.getPercntInt() >= 100)
								|| (bIndownload == false) || iGen != iDownloadGen) {
							break;
						}
						try {
							Thread.sleep(200);
							date = new Date();
							currMillis = date.getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastData) {
								lastData = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}

					}
					Message m = new Message();
					m.arg1 = iGen;
					// A thumbnail is reported only when the download reached 100 percent and the
					// flag is still set; otherwise code 7 dismisses the dialog and frees the slot.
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
}
