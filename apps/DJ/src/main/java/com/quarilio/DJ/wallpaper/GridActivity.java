/*
 * Shows a grid of album thumbnails for the category URL passed in the launching intent, using
 * images already on storage and downloading missing ones in the background. showAlbums resets
 * state, fetches the album list, and for each album either decodes its thumbnail into the adapter
 * or starts a QueryImgTask. Up to three downloads start at once and the rest wait in
 * mDataAlbumProc. Each task runs a MultiDownloadNew with a polling thread that reports through
 * myHandler, which adds the finished thumbnail on the main thread and starts the next queued
 * album. A generation counter, raised on every reload and in onDestroy, lets the handler drop late
 * results.
 */
package com.quarilio.DJ.wallpaper;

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

import com.quarilio.DJ.R;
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

public class GridActivity extends BaseImgActivity {
	private static final int NumPerPage = 100;
	private static final String TAG = "GridActivity";
	private static String mPath;

	private GridView mGridView = null;
	private MyAdapter mAdapter = null;
	/**
	 * Read by the polling threads in QueryImgTask. Clearing it makes them stop, and also keeps
	 * DISMISS_DIALOG from starting queued albums.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Generation of the current album load. Tasks capture it when constructed and stamp it into
	 * message arg1, so results whose number no longer matches are dropped. It is only incremented
	 * on the main thread.
	 */
	private volatile int iDownloadGen = 0;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private RelativeLayout mProgressLayout;
	/**
	 * Decoded thumbnails, index-aligned with mDataAlbumName because addAdapterData and
	 * addAdapterDataLocal append to both together. Entries are null where decoding failed.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot. The handler takes one from the front each time a
	 * download ends.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * After showAlbums it holds exactly two entries: the root (local download folder or home root
	 * URL), then the current URL. getRelativePath reads both.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * False until the first onResume, so the resume that directly follows onCreate does not load
	 * the grid a second time.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	private Boolean bLocal = false;
	private ProgressDialog dialog;
	private static boolean bPageInterrupt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置为全屏显示
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();

		// The launching intent must carry extras with a "url" string; "bookmark" may be absent.
		Intent intent = getIntent();
		// Get parameters from intent
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		// Initialization view
		showAlbums(strWebImgRootURL);

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	/**
	 * Rebuilds the grid for strURL. Raising iDownloadGen and clearing bIndownload first ends
	 * polling threads from any earlier load and makes their late messages stale. The local-mode
	 * test reads strWebImgRootURL, while the album list is fetched from strURL.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();
			// find local data
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// get all the albums information
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			// An empty album list shows a notice whose OK button closes the activity.
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// This runs on the main thread, so this show and the dismiss posted after the loop
				// are both handled only once showAlbums has returned.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				// Only the first 51 albums are considered. iTask counts started downloads: its
				// values 0, 1 and 2 each start one, so three start here and every later missing
				// album is queued.
				int iTask = 0, iMax = 51, iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A thumbnail already on storage is decoded at once. In local mode the
						// full path becomes the grid key, otherwise the album name does.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							// Missing files are fetched only for remote categories with a network
							// connection. Otherwise the album is skipped and not counted.
							if (!bLocal && bConn) {
								iDataCount++;
								if (iTask <= 2) {
									try {
										// The pause blocks the calling main thread for 300 ms per
										// started task, up to 900 ms in all.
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
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts both shown and pending albums, so the toast appears only when
				// nothing was on storage and nothing could be fetched.
				if(iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} catch(Exception ex){
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the argument array for QueryImgTask: remote URL, local target path, download thread
	 * count as a string, and album name. With strRelativePath "cats/" and album "a.jpg", the path
	 * is mPath + "cats/a.jpg". Local mode fills only the path, which is all showAlbums reads
	 * there.
	 */
	private Object[] getObjectList(Album album){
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
	 * Empties the thumbnail list, so the adapter reports zero cells until new ones are added.
	 */
	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	/**
	 * Returns the last entry with the first entry's length cut off, which assumes the last starts
	 * with the first. For ["root/", "root/cats/"] the result is "cats/". A list of zero or one
	 * entries gives an empty string.
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRet = "";
		if (mURLList.size() <= 1)
			strRet = "";
		else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strRet = strLast.substring(strFirst.length());

		}
		return strRet;
	}

	/**
	 * mPath is static, so every instance shares the folder set here. It must be set before
	 * showAlbums builds paths, which the call order in onCreate ensures.
	 */
	private void initData() {
		dialog = new ProgressDialog(GridActivity.this);
		mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Only names containing "sm_" open the viewer, and it receives the text after the
				// first "sm_": "x_sm_beach.jpg" gives "beach.jpg". Clearing bIndownload stops
				// running polling threads, and their DISMISS_DIALOG messages then start no queued
				// albums.
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0){
					bIndownload = false;
					iStart = iStart + "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// onActivityResult checks request code 0 to pass an OK result further up.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so it does not also count as a click.
				return true;
			}

		});
	}

	/**
	 * Linear search by exact name. Returns the first match, or null.
	 */
	public Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
				return mDataAlbum.get(i);
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case RESULT_OK:
				Intent intentA = new Intent();
				this.setResult(RESULT_OK, intentA);
				finish();
				break;
			}
			break;
		}
	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	/**
	 * Out-of-range indexes return null instead of throwing, and the cell then shows no image.
	 */
	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;

	}

	/**
	 * Returns the image field of the first album with this exact name, or an empty string when
	 * none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImgPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return strImgPath;
	}

	/**
	 * Cell count and contents come straight from mDataImg, so each notifyDataSetChanged after an
	 * append shows the new thumbnail.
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell stores its ImageView in a ViewHolder tag, and recycled cells reuse it
			// instead of searching the layout again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Log.i(TAG, "getView:pos=" + pos);
			Bitmap bitmap = getElement(pos);
			holder.iv_img_cat.setImageBitmap(bitmap);

			return convertView;
		}

	}

	/**
	 * Appends the name and the decoded bitmap together, keeping both lists index-aligned for
	 * clicks. The file is read from mPath plus the current relative path, the same place
	 * getObjectList gives the download as its target. decodeFile returns null for an unreadable
	 * file, which adds an empty cell.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath =  mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Local variant: the full path is both the grid key and the file that is decoded.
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
		String msgString = "";
		switch (item.getItemId()) {
		case R.id.savegrid:
			// A missing or empty bookmark shows the same message as an existing one, and nothing
			// is written.
			if (strBookMark!=null && !strBookMark.equals("")) {
				if (setBookMark())
					msgString = getResources().getString(R.string.txt_album_save);
				else
					msgString = getResources().getString(R.string.txt_album_save_exist);
			}else
				msgString = getResources().getString(R.string.txt_album_save_exist);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}

	/**
	 * Stores the bookmark in bookmark.xml in the download folder. A false result is reported to
	 * the user as already saved.
	 */
	public boolean setBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}

	/**
	 * Pressing OK closes the activity as well as the dialog.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		AlertDialog.Builder builder = new AlertDialog.Builder(GridActivity.this)
				.setTitle(msgTitle)
				.setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		if(bResume){
			showAlbums(strWebImgRootURLOriginal);
		}else{
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Lets the polling threads leave their loop and keeps queued albums from starting.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

	// Download process
	/**
	 * Asynchronous Task: download image
	 * 
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * The load generation at construction. The polling thread checks it and stamps it on its
		 * final message.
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
			// task completed == notify adapter to refresh
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(final int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = String.valueOf(iPercent) + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(final Object[] arrParams) {
			String bookFolderTMP = DefUtils.strWallTemp;
			// Index 2 holds the download thread count as a string; getObjectList puts "1" there.
			final int startThread = Integer.parseInt((String) arrParams[2]) ;
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long date1=new Date().getTime();
					long lastdata=0;

					// Exits when the download reaches 100 or bIndownload is cleared by a reload, a
					// click or onDestroy.
					while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {
						try {
							// Polls every 200 ms and sends the current percentage as message code
							// 2.
							Thread.sleep(200);
							long date2=new Date().getTime();
							long currData=multiDownload.getFileDownloadTotal();
							if(currData!=lastdata){
								lastdata=currData;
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
					// arg1 carries this task's generation, so the handler can tell results of an
					// older load from current ones.
					m.arg1 = iGen;
					// Code 1 with the album name adds the thumbnail and starts the next queued
					// album. Any other ending sends 7, which dismisses the dialog and frees the slot.
					if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}	else
						m.what = MyHandler.DISMISS_DIALOG;
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}
	}

	// Message handler
	class MyHandler extends Handler {
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String REMOTE_VERSION = "remote_version";
		private static final String INFO = "info";

		private void dismissMyDialog(){
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				// Results from an earlier load are dropped after the dialog is closed.
				if (msg.arg1 != iDownloadGen)
					break;
				String strImgName = (String) msg.obj;

				// update adapter
				addAdapterData(strImgName);
				// Each finished download starts at most one queued album, so no more than three
				// downloads run at a time.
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
				// A download that ended without completing still frees its slot, but only while
				// the same load is active and downloading has not been stopped.
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// Shows the INFO text from the message data. Neither button does anything
					// beyond closing the dialog.
					new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning).setMessage(bundle.getString(INFO)).setPositiveButton("Never show", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Created on the main thread while the activity object is constructed, so it is bound to that
	 * thread's looper and handles every message there.
	 */
	private MyHandler myHandler = new MyHandler();
}
