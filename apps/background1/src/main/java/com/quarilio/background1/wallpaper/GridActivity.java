/*
 * Shows a grid of thumbnails for the albums listed under a URL from the launching intent, decoding
 * the ones already on disk and downloading the missing ones first. showAlbums resets the lists,
 * bumps a download generation and walks up to 51 albums. Up to three downloads start at once and
 * the rest wait in mDataAlbumProc. Each QueryImgTask starts a polling thread that posts to
 * MyHandler on the main thread, which adds the finished thumbnail and starts the next queued
 * album. The generation counter and bIndownload let a reload, a tap or onDestroy stop older
 * polling threads and make their results ignored.
 */
package com.quarilio.background1.wallpaper;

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
import android.view.MenuInflater;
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

import com.quarilio.background1.R;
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
	private final static String TAG = "GridActivity";
	/**
	 * Static, and set in initData to the download folder; every remote thumbnail's local path
	 * starts with it.
	 */
	private static String mPath;
	private ProgressDialog dialog;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private GridView mGridView;
	private MyAdapter mAdapter;
	private TextView mDownloadPercent;
	/**
	 * Both flags are read by the polling threads, hence volatile. Clearing bIndownload stops every
	 * poller at its next check, whatever its generation.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Raised on each reload and in onDestroy. A task keeps the value it saw when created and
	 * compares it, so work started before the raise is dropped.
	 */
	private volatile int iDownloadGen = 0;

	/**
	 * Holds Bitmaps, possibly null ones, in step with mDataAlbumName. Index i of both lists is
	 * grid cell i.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot, taken from the front one at a time by MyHandler.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * Holds two entries after showAlbums, the root first and the current URL second;
	 * getRelativePath compares them.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		};
	}

	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	private Boolean bResume = false;
	private String strBookMark = "";// input param

	private Boolean bLocal = false;
	private MyHandler myHandler = new MyHandler();
	private final static int NumPerPage = 100;
	private static boolean bPageInterrupt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);

		initView();
		initData();

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// getExtras() is used without a null check, so the launching intent must carry the "url"
		// and "bookmark" extras.
		strWebImgRootURL = b.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = b.getString("bookmark");
		showAlbums(strWebImgRootURL);

		// gridview animation
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(anim);
	}

	/**
	 * All of the work runs on the main thread. Downloads go to QueryImgTask, and their results
	 * come back through MyHandler messages.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			// Raising the generation before anything starts means results from a previous call
			// fail the arg1 check in MyHandler.
			iDownloadGen++;
			mDataURLList.clear();
			// Local mode is chosen when the root URL contains the download folder path. The list
			// root then becomes that folder, so the relative path is measured from it.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG,
					"------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			if (mDataAlbum.size() == 0) {
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				// With no albums, the notice dialog's OK button finishes the activity.
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean b = NetworkUtil.isNetworkAvailable(this);
				// showMyDialog and dismissMyDialog only post messages. The dialog therefore shows
				// and hides after this method returns, once the queue reaches them.
				myHandler.showMyDialog();

				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));

				strRelativePath = getRelativePath(mDataURLList);
				int iTaskCount = 0;
				int iDataCount = 0;
				// Caps the walk at 51 albums. With 30 albums the loop runs 30 times, and with 80
				// it stops after index 50.
				int iAddDataLimit = 51;
				if (mDataAlbum.size() < iAddDataLimit) {
					iAddDataLimit = mDataAlbum.size();
				}
				for (int i = 0; i < iAddDataLimit; i++) {
					Album album = mDataAlbum.get(i);
					if (album == null)
						continue;
					Object[] arrParam = getObjectList(album);
					String strImgLocalPath = (String) arrParam[1];
					// A thumbnail already on disk is decoded at once and never downloaded. In
					// local mode, a missing file is skipped altogether.
					if (FileUtil.fileExist(strImgLocalPath)) {
						iDataCount++;

						if (bLocal) {
							addAdapterDataLocal(strImgLocalPath);
						} else {
							addAdapterData(album.name);
						}
					} else {
						if (bLocal) {
							continue;
						}
						// Missing thumbnails are only counted and fetched when NetworkUtil reports
						// a connection. Otherwise they are silently left out.
						if (b) {
							iDataCount++;
							// at most three downloads start here, the rest are queued
							if (iTaskCount <= 2) {
								try {
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();
								qit.execute(arrParam);
								iTaskCount++;
							}
							else{
								mDataAlbumProc.add(album);
							}
						}
					}
				}

				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts files found plus downloads started or queued. Zero means
				// nothing can appear, so a toast explains this.
				if (iDataCount == 0) {
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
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
	 * Packs the four arguments QueryImgTask reads. In remote mode index 0 is the source URL, 1 the
	 * local target, 2 the thread count "1" and 3 the album name. Local entries leave 0, 2 and 3
	 * empty, and they never reach a download.
	 */
	private Object[] getObjectList(Album album){
		Object[] arrObjects = new Object[4];// 0: URL, 1: LocalPath , 2: tag ,3:
		// image name
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload
					+ strRelativePath + album.name;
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
			bitmap = null;
		}
		mDataImg.clear();
	}

	/**
	 * Cuts the first entry's length off the front of the last entry, without checking that it
	 * really is a prefix. For example, "root/" and "root/cats/a/" give "cats/a/". A list of zero
	 * or one entries gives "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String strRelativePath = "";
		if (mURLList.size() <= 1) {
			strRelativePath = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			strRelativePath = strLast.substring(strFirst.length());
		}
		return strRelativePath;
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

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// mDataAlbumName and mDataImg are filled together, so position indexes both lists.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Remote entries hold album names, while local ones hold full file paths. Only
				// names containing "sm_" open the viewer.
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if(iStart<0){
					return;
				}
				// Clearing this makes every polling thread stop at its next check. Queued albums
				// then stay queued, because DISMISS_DIALOG only starts the next album while this
				// flag is set.
				bIndownload = false;
				iStart += "sm_".length();
				// Passes the part after the first "sm_". For example, "sm_beach.jpg" gives
				// "beach.jpg".
				bundle.putString("album_name", strName.substring(iStart));
				bundle.putInt("image_pos", position);
				bundle.putString("base_url", strWebImgRootURL);
				bundle.putString("bookmark", strBookMark);
				intent.putExtras(bundle);// associating Bundle data into Intent
				intent.setClass(GridActivity.this, ImgActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so it does nothing and does not also
				// fire a click.
				return true;
			}
		});
	}

	/**
	 * Linear search for the first album whose name matches exactly. Returns null when none does.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean b;
		if (keyCode == keyEvent.KEYCODE_BACK) {
			if (keyCode == keyEvent.KEYCODE_BACK) {
				// Finishes first, then still lets the base class handle the key.
				finish();
			}
			b = super.onKeyDown(keyCode, keyEvent);
		} else {
			b = super.onKeyDown(keyCode, keyEvent);
		}
		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			// The result is passed up and this screen closes too, so a
			// confirmed choice in ImgActivity unwinds both activities.
			case RESULT_OK: {
				Intent intentA = new Intent();
				setResult(RESULT_OK, intentA);
				finish();
				break;
			}
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/*
	 * =================================================================
	 * ================= gridview adapter
	 * =================================================================
	 * =================
	 */
	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int i) {
			return getElement(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles row views through the ViewHolder kept in the tag, so each cell's layout is
		 * inflated only once.
		 */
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
			// A null bitmap from a failed decode or an out-of-range index leaves the cell empty.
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

	/**
	 * Returns null rather than throwing for an index outside the list.
	 */
	private Bitmap getElement(int index) {
		Log.i(TAG, "-----getElement:" + index + ", mDataImg.size="
				+ mDataImg.size());
		if (mDataImg == null)
			return null;
		if (index < 0 || index >= mDataImg.size())
			return null;
		return (Bitmap) mDataImg.get(index);
	}

	/**
	 * Returns the matching album's image field, or "" when no album has that name.
	 */
	private String GetImagePathByName(String strImgName) {
		String strImgRelativeURL = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				strImgRelativeURL = album.image;
				break;
			}
		}
		return strImgRelativeURL;
	}

	class QueryImgTask extends AsyncTask {
		/**
		 * Captured when the task is created, so the task belongs to whichever showAlbums run was
		 * current at that moment.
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
			int me = 1;
			myHandler.sendEmptyMessage(me);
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
			// Index 2 is "1" for remote albums; only those ever get here.
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					bookFolderTMP);

			multiDownload.start();

			// doInBackground returns right after starting this thread, so the task ends at once.
			// All real completion is reported by the thread through myHandler.
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long startData = new Date().getTime();
					long currData = 0;
					long lastdata = 0;
					// Polls every 200 ms until the download reports 100 percent, or the run is
					// cancelled through the flag or a generation change.
					while (multiDownload.getPercntInt() < 100) {
						if (!bIndownload || iGen != iDownloadGen) {
							break;
						}
						try {
							Thread.sleep(200);
							currData = new Date().getTime();
							currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							// Posts the percentage as message 2, which is SHOW_PROGRESSBAR's
							// value; handleMessage has no case for it and passes it to the base
							// class.
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// arg1 lets MyHandler tell current results from stale ones, since a reload may
					// have happened while this thread was sleeping.
					m.arg1 = iGen;
					// Only a finished download that is still wanted posts NOTIFY_DATA with the
					// album name. That message adds the thumbnail and pulls the next queued album.
					// Every other outcome closes the dialog and frees the slot.
					if (multiDownload.getPercntInt() == 100) {
						if(bIndownload && iGen == iDownloadGen){
							m.obj = strAlbumImage;
							m.what = MyHandler.NOTIFY_DATA;
						}
						else{
							m.what = MyHandler.DISMISS_DIALOG;
						}
						
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
					return;
				}
			});
			tdDownload.start();
			return true;
		}
	}

	/**
	 * Built as a field on the main thread, so every message, including those from polling threads,
	 * is handled on that thread and may touch the lists and views.
	 */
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
		 * NOTIFY_DATA sent from here carries no arg1, so it passes the generation check only while
		 * iDownloadGen is 0.
		 */
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA: {

				if (dialog != null) {
					dialog.dismiss();
				}
				// The dialog is closed even for a stale result, but the thumbnail is only added
				// and the queue only advanced for the current generation.
				if (msg.arg1 != iDownloadGen)
					break;

				String strImgName = (String) msg.obj;
				addAdapterData(strImgName);

				// Each finished download starts one queued album, which keeps about three
				// downloads running until the queue empties.
				if(mDataAlbumProc.size()>0){
					QueryImgTask qit = new QueryImgTask();
					Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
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
				// A failed or cancelled download still frees its slot for the next queued album,
				// but only for the current generation while downloading is still active.
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			}
			
			case SHOW_MSG:{
				// Shows the text stored under the "info" key of the message's data. Both buttons
				// just close the alert.
				Bundle bundle = msg.getData();
				if(bundle != null){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
					.setTitle("Message:")
					.setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
						}
					}).show();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Builds the local path the same way getObjectList does for remote albums. BitmapFactory
	 * returns null for a missing or unreadable file, and that null is still added so both lists
	 * stay aligned.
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
	 * Takes a full path. The path itself becomes the entry in mDataAlbumName, which is why local
	 * cells open the viewer only when the path contains "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);

		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid: {
			String msgString = "";
			// A null or empty bookmark is reported with the same "already saved" text as a failed
			// add.
			if (strBookMark != null && !strBookMark.equals("")) {
				if (setBookMark()) {
					msgString = getResources().getString(R.string.txt_album_save);
				} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}
			} else {
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		}
		// Always reports the item as handled, including ids other than savegrid.
		return true;
	}

	/**
	 * Appends this screen's bookmark to bookmark.xml in the download folder and returns
	 * BookMarkUtil's answer.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}

	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msgString)
				.setPositiveButton(getResources().getString(R.string.btn_ok) , new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");
		// The first resume follows onCreate, which has already loaded the grid, so only a later
		// resume reloads from the original URL.
		if (bResume) {
			showAlbums(strWebImgRootURLOriginal);
		} else {
			bResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling threads, makes their pending messages stale, and drops queued albums,
		// so nothing new starts after the activity is gone.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
}
