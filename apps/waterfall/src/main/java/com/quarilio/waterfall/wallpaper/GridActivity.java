/*
 * Shows a grid of image thumbnails for the album location passed in the "url" extra, and opens
 * ImgActivity when a thumbnail is tapped. showAlbums gets the entries from Protocals and looks at
 * up to 51 of them. For each entry it either decodes a file already on disk or, when online,
 * starts a QueryImgTask download. At most three downloads start at once; the rest wait in
 * mDataAlbumProc. Each finished download posts NOTIFY_DATA to MyHandler, which adds that thumbnail
 * and starts the next queued entry. mDataImg and mDataAlbumName are parallel lists indexed by grid
 * position, and an OK result from ImgActivity closes this screen as well.
 */
package com.quarilio.waterfall.wallpaper;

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

import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.waterfall.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity {

	private static final String TAG = "GridActivity";

	private static boolean bPageInterrupt = false;

	private MyAdapter mAdapter;
	/**
	 * Static, so every instance shares it; initData sets it to the download folder, and it
	 * prefixes every remote thumbnail's local path.
	 */
	private static String mPath;
	/**
	 * Holds decoded Bitmaps (possibly null) in the same order as mDataAlbumName, so grid position
	 * i maps to entry i in both lists.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	private List<Protocals.Album> mDataAlbum = new ArrayList();
	/**
	 * Albums waiting to download once one of the first three tasks finishes; MyHandler's
	 * NOTIFY_DATA case takes them from the front.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();
	private GridView mGridView;
	private ProgressDialog dialog;
	/**
	 * The poller threads keep running only while this is true; clearing it in showAlbums, on
	 * item click or in onDestroy makes them stop and send DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;

	private RelativeLayout mProgressLayout;
	private TextView mDownloadPercent;
	private ProgressBar mProgress;

	private List<String> mDataURLList = new ArrayList();
	private String strRelativePath = "";

	private String strWebImgRootURL = "";

	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";
	private static final int NumPerPage = 100;
	private Boolean bLocal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		this.setContentView(R.layout.wp_grid);
		// initView must run before showAlbums, which calls mAdapter; initData must also come first
		// because it sets dialog and mPath. getExtras() is assumed non-null here.
		initView();
		initData();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);

		Animation am = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(am);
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
			// Chooses the root for the relative path: the download folder when the URL points
			// inside it, which also switches to local-only mode, otherwise the home root URL.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			// The list now holds exactly [root, current URL], so getRelativePath returns the
			// current URL with the root prefix removed.
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			if (mDataAlbum.size() == 0) {
				String msgTitle = this.getResources().getString(
						R.string.title_notice);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				// Both dialog calls only post messages, so the show and dismiss run in that order
				// after this method returns, not around the loop.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// Caps the scan at 51 entries; for example, with 80 albums only indices 0 to 50
				// are considered, and with 10 all 10 are.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A thumbnail already on disk is decoded at once; in local mode the full
						// path is stored as the name, while remote mode stores the bare album
						// name.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							// Missing files are fetched only in remote mode and only with a
							// network connection; in local mode and offline they are skipped and
							// not counted.
							if (!bLocal) {
								if (bConn) {
									iDataCount++;
									// iTask 0, 1 and 2 start immediately, giving three concurrent
									// downloads; every later album is queued. Each start first
									// sleeps 300 ms on the calling thread, so the three starts add
									// about 900 ms.
									if (iTask <= 2) {
										try {
											Thread.currentThread();
											Thread.sleep(300);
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
				}
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts thumbnails found on disk plus those expected to download; zero
				// means nothing will ever appear, so the user is told.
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
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the four-slot argument array read by QueryImgTask.doInBackground: [0] source URL, [1]
	 * local destination path, [2] download thread count as a string, [3] album name returned
	 * through NOTIFY_DATA.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		// In local mode only slot [1] is meaningful; showAlbums reads it for the existence check
		// and never starts a task in that mode, so the empty slots are never parsed.
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath
					+ album.name;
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

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Get the path of the last URL relative to the first one
	 */
	private String getRelativePath(List<String> urlList) {
		// Assumes the last entry begins with the first. For example, first "root/" and last
		// "root/cats/" give "cats/". If the last is shorter, substring throws
		// StringIndexOutOfBoundsException.
		String s = "";
		if (urlList.size() <= 1) {
			s = "";
		} else {
			String strFirst = urlList.get(0);
			String strLast = urlList.get(urlList.size() - 1);
			return strLast.substring(strFirst.length());
		}
		return s;
	}

	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout) this
				.findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) this.findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);

		// The tapped position indexes mDataAlbumName, which stays aligned with the grid's bitmaps.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				// Only names containing "sm_" open the viewer, passing the text after the first
				// occurrence; for example, "sm_sea.jpg" sends "sea.jpg". Names without it do
				// nothing.
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0) {
					// Stops any running download pollers before leaving this screen.
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the one onActivityResult checks.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it has no effect and no regular click
				// follows.
				return true;
			}
		});
	}

	/**
	 * Linear search that returns the first album with that exact name, or null if none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return mDataAlbum.get(i);
			}
		}
		return null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK)// KEYCODE_BACK
			{
				finish();
			}
			return super.onKeyDown(keyCode, event);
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
		case 0:
			switch (resultCode) {
			// An OK from ImgActivity is passed up with an empty Intent, and this screen closes
			// too, so the whole chain of screens unwinds.
			case RESULT_OK:
				Intent intentA = new Intent();
				setResult(RESULT_OK, intentA);
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Caches the item's ImageView on the recycled row view so that findViewById runs only when a
	 * row is first inflated.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	class AlbumInfo {
		public AlbumInfo() {
		}

		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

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
			// Rows are inflated only when the grid has none to recycle; otherwise the cached
			// holder is reused.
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
			// getElement returns null for an out-of-range index or a failed decode, and
			// setImageBitmap(null) then shows an empty cell.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	private int getSize() {
		if (mDataImg != null)
			return mDataImg.size();
		return 0;
	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());
		if (mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size())
			return (Bitmap) mDataImg.get(iIndex);
		else
			return null;
	}

	/**
	 * Returns the image field of the first album whose name matches, or "" when none does.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
				return album.image;
		}
		return "";
	}

	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		// decodeFile returns null if the file is missing or cannot be decoded; the null is still
		// added so positions stay aligned with mDataAlbumName.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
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
			// A null or empty bookmark shows the same "already saved" text as a failed add; the
			// method always returns true, marking the menu event as handled.
			if (strBookMark == null || strBookMark.equals("")) {
				msgString = this.getResources().getString(
						R.string.txt_album_save_exist);
			} else {
				if (setBookMark()) {
					msgString = this.getResources().getString(
							R.string.txt_album_save);
				} else {
					msgString = this.getResources().getString(
							R.string.txt_album_save_exist);
				}
			}
			Toast toast = Toast.makeText(
					GridActivity.this.getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		default:
			break;
		}
		return true;
	}

	public boolean setBookMark() {
		// Adds the bookmark to bookmark.xml in the download folder and returns whatever
		// BookMarkUtil.add reports.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}

	/**
	 * Handle the message
	 * 
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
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
			case MyHandler.DISMISS_DIALOG: {
				if (GridActivity.this.dialog != null)
					GridActivity.this.dialog.dismiss();
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
			}
				break;
			case MyHandler.NOTIFY_DATA: {
				if (GridActivity.this.dialog != null)
					GridActivity.this.dialog.dismiss();
				if (msg.arg1 != iDownloadGen)
					break;
				// msg.obj is the album name from the poller thread; the thumbnail is decoded from
				// mPath plus the relative path plus that name.
				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);
				// Every completed download starts at most one queued album, which keeps about
				// three downloads in flight until the queue is empty.
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = (Protocals.Album) mDataAlbumProc
							.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
			}
				break;
			case MyHandler.SHOW_DIALOG: {
				if (GridActivity.this.dialog != null) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
			}
				break;
			case MyHandler.SHOW_MSG: {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this);
					alertBuilder = alertBuilder.setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					// The alert text is read from the message bundle under INFO; both buttons have
					// empty handlers, so either one just closes the alert.
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton(
							"Never show", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder = alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					alertBuilder.show();
				}
			}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private MyHandler myHandler = new MyHandler();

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

		protected void onPostExecute(String strtxt) {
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
			final String bookFolderTMP = DefUtils.strWallTemp;
			// Slot [2] is parsed as an int and used as the thread count for MultiDownloadNew;
			// getObjectList sets it to "1" in remote mode.
			final int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);
			multiDownload.start();
			// Poll the download until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long startdata = new Date().getTime();
					long lastdata = 0;
					long currData;
					// Checks every 200 ms and stops when the download reports 100 percent or
					// bIndownload is cleared. An interrupt sends what = -1, which matches no
					// handler case and is ignored.
					while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {
						try {
							Thread.sleep(200);
							startdata = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata)
								lastdata = currData;
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					m.arg1 = iGen;
					// Only a complete download that was not cancelled adds the thumbnail;
					// otherwise the loading dialog is dismissed and the slot is freed.
					if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen) {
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

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming this alert closes the grid, since there are no albums
								// to show.
								GridActivity.this.finish();
							}
						}).show();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		// The first onResume follows onCreate, which has already loaded the grid, so it only sets
		// the flag. Later resumes reload from the original URL so that newly downloaded files are
		// picked up.
		if (bResume) {
			showAlbums(strWebImgRootURLOriginal);
		} else {
			bResume = true;
		}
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
