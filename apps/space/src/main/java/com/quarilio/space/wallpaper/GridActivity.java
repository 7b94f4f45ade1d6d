/*
 * Shows the thumbnails of one album folder in a grid, fetches missing ones in the background, and
 * opens a tapped thumbnail in ImgActivity. showAlbums lists the folder's entries through Protocals
 * and shows thumbnails already on disk at once. For remote folders it also starts up to three
 * downloads and queues the rest in mDataAlbumProc. Each QueryImgTask starts a MultiDownloadNew and
 * a watcher thread that reports through MyHandler on the main thread, and a finished download
 * appends its thumbnail and starts the next queued one. iDownloadGen and bIndownload are shared
 * with those threads: each reload or exit bumps the generation, so results of older downloads are
 * dropped.
 */
package com.quarilio.space.wallpaper;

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

import com.quarilio.space.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";

	private RelativeLayout mProgressLayout = null;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;

	private GridView mGridView; // 网格显示缩略图
	private MyAdapter mAdapter; // 适配器

	/**
	 * Read by the QueryImgTask watcher threads. Clearing it ends their polling loops and turns
	 * their final message into a DISMISS_DIALOG that starts nothing.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Generation of the current load. showAlbums and onDestroy increment it, and each QueryImgTask
	 * copies it when created. Once the two differ, that task's watcher stops and its result is
	 * dropped.
	 */
	private volatile int iDownloadGen = 0;

	/**
	 * Decoded thumbnails read by the adapter. The list stays index-aligned with mDataAlbumName
	 * because the two are always appended together.
	 */
	private List mDataImg = new ArrayList(); // 缩略图列表

	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();

	/**
	 * Albums still waiting to download. MyHandler takes them from the front, one each time an
	 * earlier download ends.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();

	private static final int NumPerPage = 100;

	/**
	 * Holds two entries: the root (the local download folder or the site root URL) and the current
	 * folder URL. getRelativePath takes the difference between them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();

	private static boolean bPageInterrupt = false;

	/**
	 * Local folder that remote thumbnails are saved under; initData sets it.
	 */
	private static String mPath;

	private String strRelativePath = "";

	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;


	private MyHandler myHandler = new MyHandler();

	private ProgressDialog dialog;

	class AlbumInfo {

		public AlbumInfo() {
		};

		Bitmap mThumbnail;
		Protocals.Album mAlbum;
		int tag = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView(); // 初始化, 主要是设置控件属性
		initData();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// ImageLibrary.openAlbum puts both extras, with the same folder URL for each.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);
		//apply animation
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private void showAlbums(String strURL) {
		// Rebuilds the grid from scratch. The generation is bumped before anything else, so
		// watchers from an earlier load drop their results instead of appending to the new grid.
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;

			mDataURLList.clear();
			// A root URL that contains the download folder path means the album is already on
			// disk. bLocal then switches getObjectList and the loop below to local paths and turns
			// off downloading.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			// An empty listing, for example with no network and nothing cached, ends in a dialog
			// whose OK button closes the screen.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// Both dialog calls only queue messages. Since this method runs on the main
				// thread, show and dismiss are handled in order after it returns.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// Only the first 51 albums are considered; with 30 albums, iMax becomes 30.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object arrObjects[] = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						String strBaseFolder = bLocal ? DefUtils.strWallDownload : mPath;
						// Album names come from the listing, so a name with .. segments or an
						// absolute path could resolve outside the base folder. Such entries are
						// skipped.
						if (!isInsideFolder(strBaseFolder, strLocalImgPath)) {
							Log.w(TAG, "skip album outside download folder: " + album.name);
							continue;
						}
						// A cached thumbnail is decoded and shown at once. In remote mode
						// addAdapterData rebuilds the same path from mPath, the relative path and
						// the name.
						if (FileUtil.fileExist(strLocalImgPath)) // file exist, then direct show
						{
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							// Missing files are fetched only for remote folders with a network.
							// Otherwise they are not counted and get no cell.
							if (!bLocal && bConn)
							{
								iDataCount++;

								// iTask takes the values 0, 1 and 2, so three downloads start
								// here. Every later album waits in mDataAlbumProc and starts only
								// when an earlier download ends.
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Must be set before execute, because a watcher that sees the
									// flag false stops at once and reports DISMISS_DIALOG.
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

				// This DISMISS_DIALOG has arg1 0, which cannot equal iDownloadGen after the
				// increment above. It therefore only hides the dialog and starts no queued
				// download.
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());

				if (iDataCount == 0) {
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} catch (Exception e) {
			// Any failure while listing or building paths lands here, such as a folder URL shorter
			// than its root in getRelativePath.
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Builds the array that QueryImgTask.doInBackground reads: [0] is the remote URL, [1] the
	 * local file path, [2] the thread count as a string, and [3] the name sent back with
	 * NOTIFY_DATA. Local mode fills only [1]. Example: root URL R and name n give R+n to fetch and
	 * mPath + relative path + n to save.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object arrObjects[] = new Object[4];

		if (bLocal) {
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
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The added
	 * separator keeps a sibling with a longer name from matching: base /x/wall gives prefix
	 * /x/wall/, so /x/wallpaper/a fails. A null folder counts as the current directory, and an
	 * IOException counts as outside.
	 */
	private boolean isInsideFolder(String strFolder, String strPath) {
		try {
			String strBase = new File(strFolder == null ? "" : strFolder).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
			return strTarget.startsWith(strPrefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bmp = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Removes the first entry's length from the front of the last entry, which assumes the last
	 * starts with the first. Example: root a/ and folder a/b/ give b/. With fewer than two entries
	 * the result is empty.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelPath = "";

		if (mURLList.size() <= 1) {
			return "";
		}

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);

		strRelPath = strLast.substring(strFirst.length());
		return strRelPath;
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

		// Only names containing sm_ open the viewer, and the text after the first sm_ becomes
		// album_name. position is valid for mDataAlbumName because that list grows together with
		// mDataImg.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				String strName = mDataAlbumName.get(position);

				int iStart = strName.indexOf("sm_");

				if (iStart >= 0) {
					// Clearing the flag stops every running watcher. onResume reloads the grid
					// when the viewer returns.
					bIndownload = false;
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

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Consumes long presses so they have no effect.
				return true;
			}
		});

	}

	/**
	 * Linear search that returns the first album with exactly this name, or null.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		int i;
		for (i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish(); // 关闭当前Activity
				return super.onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		// RESULT_OK from ImgActivity closes this screen as well and passes RESULT_OK up to this
		// screen's caller.
		case 0: {
			switch (resultCode) {
			case Activity.RESULT_OK:
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		// An out-of-range index gives null, which getView shows as an empty image.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with this name, or an empty string.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Decodes the saved thumbnail of a remote album. decodeFile gives null for a missing or
	 * unreadable file, but the entry still takes a cell, so names and images stay aligned.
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
	 * In the local variant the whole path is stored as the name, so the sm_ check in the click
	 * listener tests the full path.
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath); 
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	// 菜单显示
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
				// With no bookmark nothing is stored, and the same already-saved message as for a
				// duplicate is shown.
				if (strBookMark != null && !strBookMark.equals("")) {
					if (setBookMark()) {
						msgString = getResources().getString(R.string.txt_album_save);
					} else {
						msgString = getResources().getString(R.string.txt_album_save_exist);
					}

				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
	
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
				break;
			default:
				break;
		}
		return true;
	}

	public boolean setBookMark() {
		// Writes to the same bookmark file that ImageLibrary lists and deletes from. A false
		// result from add is reported as already saved.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml",
				"bookmark");
		return bUtil.add(strBookMark);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GridActivity.this.finish();
					}
				}).show();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		// The first resume follows onCreate, which has already loaded. Later resumes, such as
		// returning from ImgActivity, reload from the original URL.
		if (bResume) {
			showAlbums(strWebImgRootURLOriginal);
		} else {
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the watcher loops and makes any late results stale before the activity goes away.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}


	class QueryImgTask extends AsyncTask {
		/**
		 * Captured when the task is constructed, so it identifies the load that created the task.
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
		protected Object doInBackground(Object... params) {

			String bookFolderTMP = DefUtils.strWallTemp;
			// params come from getObjectList, where [2] is the thread count.
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0], (String) params[1], bookFolderTMP);
			// The task returns right after starting its watcher. The download and the polling run
			// on their own threads, and results reach the UI only through myHandler.
			multiDownload.start();


			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					long timestamp = new Date().getTime();
					long lastdata = 0;

					// Polls every 200 ms until the download reaches 100 percent, the flag is
					// cleared, or a newer load begins.
					while (multiDownload.getPercntInt() < 100 && bIndownload == true && iGen == iDownloadGen) {

						try {
							Thread.sleep(200);
							long timeCurrent = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();

							if (currData == lastdata) {
							} else {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {

							Message m1 = new Message();
							// An interrupt posts what -1, and the loop keeps polling.
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					// arg1 carries the generation so MyHandler can drop results that belong to an
					// older load.
					m.arg1 = iGen;

					// All three conditions are checked again because the loop also ends when the
					// flag or the generation changes.
					if (multiDownload.getPercntInt() == 100 && bIndownload == true && iGen == iDownloadGen) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						// A failure or cancellation still posts a message. The dialog then closes
						// and, for the current load, the next queued album can start.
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

	// ----------- Album Data Adapter ---------------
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
			ViewHolder holder = null;

			// Reuses the recycled cell and its holder, so the ImageView is looked up only once per
			// cell.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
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

	class MyHandler extends Handler {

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

		@Override
		public void handleMessage(Message msg) {
			// This handler was created on the activity's thread, so messages are handled on the
			// main thread, where views may be touched.
			switch (msg.what) { 
			case NOTIFY_DATA: 

				if (dialog != null) {
					dialog.dismiss();
				}
				// The dialog closes for any result, but only a result whose arg1 matches the
				// current generation is added to the grid.
				if (msg.arg1 != iDownloadGen)
					break;

				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);

				// start the next queued download
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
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
				// A failed or cancelled download of the current load still moves the queue
				// forward, unless opening the viewer has cleared the flag.
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {

					AlertDialog.Builder alertBuilder = (new AlertDialog.Builder(GridActivity.this)).setTitle("Message:")
							.setIcon(R.drawable.toast_warnning);

					// Shows the text stored under INFO in the message data; both buttons only
					// close the dialog.
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));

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
			}
				break;
			}

			super.handleMessage(msg);
		}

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
	}

}
