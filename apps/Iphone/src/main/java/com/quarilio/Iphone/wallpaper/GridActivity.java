/*
 * Shows a grid of thumbnails for the album whose URL arrives in the launching intent's "url"
 * extra. showAlbums fetches the entry list from Protocals and, for each entry, either decodes a
 * file already in the download folder or, when online and not in local mode, starts a
 * QueryImgTask. That task runs MultiDownloadNew and watches it from a helper thread that posts
 * progress and completion to MyHandler on the UI thread. The handler's completion case adds the
 * new thumbnail and starts the next album waiting in mDataAlbumProc. mDataImg and mDataAlbumName
 * grow in step and back MyAdapter by position; tapping a cell opens ImgActivity, and an OK result
 * from it closes this screen with OK as well.
 */
package com.quarilio.Iphone.wallpaper;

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

import com.quarilio.Iphone.R;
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
	private static final int NumPerPage = 100;

	private GridView mGridView;
	private MyAdapter mAdapter;
	private ProgressDialog dialog;
	/**
	 * True while downloads started by showAlbums should keep being tracked; each polling thread
	 * checks it every loop, and once it is false the thread reports what 7 instead of delivering
	 * the thumbnail.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;

	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	/**
	 * Decoded Bitmaps, index-aligned with mDataAlbumName; an entry is null when decodeFile fails,
	 * which leaves that grid cell blank.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums whose download is deferred; MyHandler case 1 removes them from the front one at a
	 * time as earlier downloads finish.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	private static String mPath;
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	
	/**
	 * Holds exactly two entries after showAlbums: the root (download folder or home URL) and the
	 * current album URL; getRelativePath derives the sub-path from them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private TextView mDownloadPercent;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;



	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);

	 
	 
		initView();
		initData();

		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		// The intent must carry extras with a "url" string; without a Bundle this line throws
		// before anything is shown.
		strWebImgRootURL = bunde.getString("url");
		// Kept unchanged so onResume can reload the same album later.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bunde.getString("bookmark");
		showAlbums(strWebImgRootURL);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(anim);

	}

	private void showAlbums(String strURL) {
		try {
		mDataAlbum.clear();
		mDataAlbumName.clear();
		mDataAlbumProc.clear();
		clearImg();
		bIndownload = false;
		iDownloadGen++;
		mDataURLList.clear();
		// A URL containing the download folder path switches to local mode, where images are only
		// read from disk and nothing is downloaded.
		if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)> -1){
			bLocal = true;
			mDataURLList.add(DefUtils.strWallDownload);
		}else
			mDataURLList.add(Protocals.strHomeRootURL);
		mDataURLList.add(strWebImgRootURL);
		mAdapter.notifyDataSetChanged();
		// Replaces the list object, so the clear above only emptied the previous list.
		mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
		Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
		Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
		if (mDataAlbum.size() == 0) {
			String msgTitle = this.getResources().getString(R.string.title_notice);
			String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
			showInfoNoWifi(msgTitle, msgString);
		} else {
			
			Boolean bConn = NetworkUtil.isNetworkAvailable(this);
			myHandler.showMyDialog();
			Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
			// The suffix of the album URL past the root's length, e.g. root "R/" and album "R/x/"
			// give "x/"; it is appended to mPath when building local file paths.
			strRelativePath = getRelativePath(mDataURLList);
			Album album = null;
			Object[] arrObjects;
			int iTask = 0;
			// Examines at most 51 entries: with 80 albums indices 0 to 50 are visited, with 10
			// albums all 10 are.
			int iMax = (mDataAlbum.size() > 50)?(50+1):mDataAlbum.size();
			int iDataCount = 0;
			for (int iIndex=0; iIndex<iMax; iIndex++){
				album = mDataAlbum.get(iIndex);
				if (album != null){
					arrObjects = getObjectList(album);
					String strLocalImgPath = (String)arrObjects[1];
					// Canonical-path check that skips any entry whose target file would resolve
					// outside mPath, for example a name beginning with "../".
					if (!bLocal && !isInsideFolder(strLocalImgPath, mPath))
						continue;
					if (FileUtil.fileExist(strLocalImgPath)){
						// Counts entries that are shown or being fetched; if none are, the toast
						// below tells the user there is no data.
						iDataCount ++;
						if (bLocal)
							addAdapterDataLocal(strLocalImgPath);
						else
							addAdapterData(album.name);
					} else {
						// 只有网络模式才下载缺少的图片
						if (!bLocal){
							if (bConn){
								iDataCount ++;
								// The first three missing images (iTask 0, 1, 2) start downloading
								// at once, 300 ms apart; later ones wait in mDataAlbumProc and
								// start one per finished download.
								if (iTask<=2){
									try {
										Thread.currentThread();
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Set before execute so the polling thread's loop condition is
									// true from its first check.
									bIndownload = true;
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask++;
								} else
									mDataAlbumProc.add(album);
							}
						}
					}
				}
			}
			myHandler.dismissMyDialog();
			Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
			
			if (iDataCount == 0){
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
			
		}
		}catch (Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds the parameter array shared by showAlbums and QueryImgTask: [0] source URL, [1] local
	 * target path, [2] download thread count as a string, [3] the name returned as msg.obj on
	 * completion. In local mode only [1] is used, because local entries never start a download.
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];
		if (bLocal){
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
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
	 * Resolves both paths canonically, so ".." segments and links are collapsed, and requires the
	 * base plus a separator as prefix; the base itself or a sibling such as "base2" is rejected,
	 * and an IOException returns false.
	 */
	private boolean isInsideFolder(String strPath, String strBase) {
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strPathCanonical = new File(strPath).getCanonicalPath();
			return strPathCanonical.startsWith(strBaseCanonical + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Empties the thumbnail list before a reload; showAlbums notifies the adapter right after.
	 */
	private void clearImg(){
		Bitmap bmp;
		for (int i = 0; i < mDataImg.size(); i++) {
			bmp = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();		
	}
	
	/**
	 * Returns "" when fewer than two entries exist; otherwise it cuts the first entry's length off
	 * the last, assuming the last starts with the first. A shorter last entry throws, which
	 * showAlbums' catch absorbs.
	 */
	private String getRelativePath(List<String> mURLList){
		String strFirst;
		String strLast;
		String strReturn = "";
		if (mURLList.size() <=1)
			return strReturn;
		
			strFirst = mURLList.get(0);
			strLast = mURLList.get(mURLList.size()-1);
			strReturn = strLast.substring(strFirst.length());
			return strReturn;
	}	
	private void initData() {
		dialog = new ProgressDialog(this);
		// mPath is static, so every instance shares the download root set here.
		mPath = DefUtils.strWallDownload;
	}
	
	 

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		// Only names containing "sm_" open the viewer, with the text after the prefix as
		// album_name, e.g. "sm_a.jpg" becomes "a.jpg". Clearing bIndownload stops pending polling
		// threads from adding thumbnails while the viewer is open.
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0) {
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
		// 长按操作
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parents, View v,
					int position, long id) {
				 
				return true;
			}
		});

	}

	/**
	 * Linear search returning the first album with an equal name, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName) {
		Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}

	/**
	 * Back finishes the activity and still passes the key to the superclass; other keys go
	 * straight to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bExit = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
			}
			bExit = super.onKeyDown(keyCode, event);
		} else {
			bExit = super.onKeyDown(keyCode, event);
		}
		return bExit;
	}

	/**
	 * Only request 0 returning RESULT_OK propagates OK to this activity's caller and closes it;
	 * any other result leaves the grid open.
	 */
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + reqCode);
		Log.i(TAG, "GridActivity.resultCode = " + resCode);
		switch (reqCode) {
		case 0:
			switch (resCode) {
			case RESULT_OK:
				Intent intentA = new Intent();
				setResult(RESULT_OK, intentA);
				this.finish();
				break;
			}
			break;
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	// 根据位置获取缩略图
	private Bitmap getElement(int iIndex) {	
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());

		return mDataImg != null && iIndex < mDataImg.size() && iIndex>=0 ? (Bitmap)mDataImg.get(iIndex) : null;
	}

	// 根据传入的文件名获取服务器新文件路径
	private String GetImagePathByName(String strImgName) {
		Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++) {
			album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Rebuilds the same path as getObjectList's [1] (mPath + relative path + name), so it decodes
	 * the file the download wrote; used both for files already present and from MyHandler after a
	 * download completes.
	 */
	private void addAdapterData(String strImgName) {

		mDataAlbumName.add(strImgName);

		String strImgPath;
		strImgPath = strImgName;
		strImgPath = mPath + strRelativePath + strImgPath;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);

		// 解析PNG Bitmap数据
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return;

	}
	
	/**
	 * Stores the full path as the cell's name, so a tap only opens the viewer if that path
	 * contains "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {

		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		// 解析PNG Bitmap数据
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		return;

	}	
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	/**
	 * Counts and items come straight from mDataImg, so every notifyDataSetChanged after an add
	 * redraws the grid with the new cell.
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
			ViewHolder holder = null;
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

	/**
	 * doInBackground only starts the download and a watcher thread, then returns at once;
	 * completion is reported by the watcher's messages to MyHandler.
	 */
	class QueryImgTask extends AsyncTask {
		private final int iGen = iDownloadGen;

		protected void onCancelled() {
			super.onCancelled();
		}

		// 任务启动，可以在这里显示一个对话框，这里简单处理
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String sResult) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent) {
                        Message m = new Message();
                        m.what = MyHandler.SHOW_DIALOG;
                        m.obj = iPercent + "%";
                        myHandler.sendMessageDelayed(m, 0);
		}

		/**
		 * Receives the array from getObjectList; the thread count is parsed from [2], and
		 * downloads are staged in the temp folder before reaching the target path.
		 */
		protected Object doInBackground(final Object[] arrDownloadParams) {
			String bookFolderTMP = DefUtils.strWallTemp;
			int startThread = Integer.parseInt((String)arrDownloadParams[2]);
			System.out.println((String)arrDownloadParams[0]);
			System.out.println((String)arrDownloadParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrDownloadParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrDownloadParams[0], (String)arrDownloadParams[1], bookFolderTMP);		
		
			multiDownload.start();
			// 轮询下载进度，完成后通知界面
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long firstdata = new Date().getTime();
					long lastdata = 0;
					while (multiDownload.getPercntInt() < 100
							&& bIndownload && iGen == iDownloadGen) {
						try {
							Thread.sleep(200);
							long currData = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata)
								lastdata = currData;
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					m.arg1 = iGen;
					// Sends what 1 with the album name only when the download finished and
					// tracking is still on; otherwise what 7 dismisses the loading dialog and frees the slot.
					if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else
						m.what = MyHandler.DISMISS_DIALOG;
					myHandler.sendMessage(m);

				}
			});

			tdDownload.start();
			return true;

		}
	}

	/**
	 * Created in a field initializer, so it is bound to the UI thread's looper and all its cases
	 * may touch views and the adapter lists.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";

		private static final int NOTIFY_DATA = 1;
		private static final int SET_PAGEINFO = NOTIFY_DATA + 4;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

	 
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			// 所调用的函数将不阻塞进程
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each completion adds one thumbnail and launches exactly one queued download, which
			// keeps at most three downloads in flight.
			case 1: { // 数据更新

				if (dialog != null)
					dialog.dismiss();
				if (msg.arg1 != iDownloadGen)
					break;
				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);
				
				if (mDataAlbumProc.size()>0){
					QueryImgTask qit = new QueryImgTask();
					final Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			}
			
			case 6: // 显示加载提示框
				if (dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case 7: // 提示框取消
				if (dialog != null)
					dialog.dismiss();
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			// Expects a Bundle with the message text under "info"; both buttons only close the
			// dialog.
			case 8: {
				// 显示错误信息
				Bundle data = msg.getData();
				if (data != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this)
							.setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(data.getString(INFO));
					alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// A null or empty bookmark shows the "already saved" text without writing; otherwise the
		// result of setBookMark picks the message.
		case R.id.savegrid:  {
			String msgString;
			if (strBookMark == null || strBookMark.equals(""))
				msgString = this.getResources().getString(R.string.txt_album_save_exist);
			else {
				if (setBookMark())
					msgString = this.getResources().getString(R.string.txt_album_save);
				else
					msgString = this.getResources().getString(R.string.txt_album_save_exist);	
			}

			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		}
		return true;
	}
	
	/**
	 * Adds the bookmark to bookmark.xml in the download folder and returns whether
	 * BookMarkUtil.add accepted it.
	 */
	public boolean setBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark); 
	}
	
	/**
	 * Pressing OK closes the activity, since there is nothing to show.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)
		.setTitle(msgTitle )
		.setMessage(msgString )
		.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GridActivity.this.finish();		
					}
				}).show();
	}
	
	/**
	 * The first resume follows onCreate, which already loaded the grid, so it only sets the flag;
	 * every later resume, such as returning from ImgActivity, reloads from the original URL.
	 */
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");		
		if (bResume) 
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
}
