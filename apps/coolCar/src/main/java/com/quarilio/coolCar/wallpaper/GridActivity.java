/*
 * Shows a grid of album thumbnails for the URL passed in the launch Intent, taking names from
 * Protocals and images from local files or downloads. showAlbums rebuilds the lists, decodes
 * thumbnails already on disk right away and starts QueryImgTask downloads for missing ones. At
 * most three start at once and the rest wait in mDataAlbumProc. Each download is watched by a
 * worker thread that posts messages to MyHandler on the main thread, which appends the decoded
 * bitmap and starts the next queued album. mDataImg and mDataAlbumName grow in step, so a grid
 * position maps to both a bitmap and a name; tapping one opens ImgActivity.
 */
package com.quarilio.coolCar.wallpaper;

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

import com.quarilio.coolCar.R;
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

	/**
	 * Decoded thumbnails in grid order, one per cell; an entry is null when BitmapFactory could
	 * not decode the file. Kept index-aligned with mDataAlbumName.
	 */
	private List mDataImg = new ArrayList();
	private MyAdapter mAdapter;
	private GridView mGridView;
	private static final int NumPerPage = 100;
	private static final String TAG = "GridActivity";
	private static boolean bPageInterrupt;
	/**
	 * Root folder for downloaded thumbnails, assigned in initData before showAlbums builds any
	 * path from it.
	 */
	private static String mPath;

	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private TextView mDownloadPercent;
	/**
	 * Holds album names in remote mode and full file paths in local mode, at the same index as the
	 * matching bitmap in mDataImg.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums whose downloads have not started yet; MyHandler takes them from the front one at a
	 * time.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();

	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";

	/**
	 * Stays false until the first onResume, so the resume right after onCreate does not load the
	 * albums a second time.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * Set when the root URL contains the download folder; it switches getObjectList and showAlbums
	 * to local paths with no downloads.
	 */
	private Boolean bLocal = false;

	/**
	 * Caches the cell's ImageView in the view tag so recycled cells skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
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

		/**
		 * A recycled convertView keeps its holder; a null bitmap from getElement leaves the cell
		 * without an image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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

	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	/**
	 * initView must run before showAlbums because showAlbums calls mAdapter; initData must also
	 * run first so mPath is set before paths are built. The Intent must carry a "url" extra, which
	 * is also kept as the URL to reload on resume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.wp_grid);
		this.initView();
		this.initData();
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		this.strWebImgRootURL = extras.getString("url");
		this.strWebImgRootURLOriginal = this.strWebImgRootURL;
		this.strBookMark = extras.getString("bookmark");
		this.showAlbums(this.strWebImgRootURL);		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	/**
	 * Always holds two entries after showAlbums: the base (download folder or home root) and the
	 * current URL; getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	/**
	 * Read by the download watcher threads; setting it false makes them stop polling and give up
	 * on their result.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;

	/**
	 * Resets every list and the queue, then rebuilds the grid. Any exception is logged, the loading
	 * dialog is dismissed and a toast is shown, leaving whatever was added so far.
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
			// Local detection checks the stored root URL, not strURL, so both must refer to the
			// same place.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) { //Local
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			mDataAlbum = Protocals.getInstance().getCategories(strURL,
					Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			// No albums brings up a dialog whose OK button closes this screen.
			if (mDataAlbum.size() == 0) {
				String msgTitle = this.getResources().getString(
						R.string.title_notice);
				String msgString = this.getResources().getString(
						R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle, msgString);
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);				
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				// Only the first 51 albums are considered: with 80 albums iMax stays 51; with 20
				// it drops to 20.
				int iMax = 3 * 17;
				int iDataCount = 0;
				if (mDataAlbum.size() < iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// A thumbnail already on disk is decoded at once, from its full path in
						// local mode or by name in remote mode.
						if (FileUtil.fileExist(strLocalImgPath)) { // local
							iDataCount++;
							if (bLocal){ //Local load
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);								
							}
						} else {
							// A missing file is counted only when remote and online. Albums 0 to 2
							// that need a download start a task after a 300 ms pause each; later
							// ones are queued. Missing files while offline or local are skipped.
							if ((!bLocal) && (bConn)) {							
								iDataCount++;
								if (iTask <= 2) {
									try {
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									this.bIndownload = true;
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

				// Both dialog messages are handled only after this method returns, so the dialog
				// is shown and then dismissed in that order.
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// Zero means no album had a local file or a download, so the user gets a toast
				// instead of a grid.
				if (iDataCount == 0){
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
	 * Builds the QueryImgTask parameters: [0] download URL (root plus name), [1] local target
	 * path, [2] thread count as text, [3] album name. For root R, relative "cars/" and name
	 * "a.jpg", [0] is R + "a.jpg" and [1] is mPath + "cars/a.jpg". Local mode fills only [1],
	 * under the download folder.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath
					+ album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		} else {
			arrObjects[0] = strWebImgRootURL + album.name;
			arrObjects[1] = mPath + this.strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		Log.i(TAG, "arrObjects[0] = " + (String) arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + (String) arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + (String) arrObjects[2]);

		return arrObjects;
	}

	private void clearImg() {
		for (int i = 0; i < this.mDataImg.size(); i++) {
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns the tail of the last URL after the length of the first; for ["H/", "H/cars/red/"]
	 * that is "cars/red/". The last entry must start with the first. Fewer than two entries give
	 * "".
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size() <= 1) {
			s = "";
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	private ProgressDialog dialog;

	/**
	 * One ProgressDialog is created here and reused by MyHandler for every show and dismiss.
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
		// A name must contain "sm_" to open; the text after it is passed on, so "sm_car1.jpg"
		// becomes "car1.jpg". Clearing bIndownload stops all running watchers. Request code 0 is
		// what onActivityResult checks.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				final String strTagString = "sm_";
				int iStart = strName.indexOf(strTagString);
				if (iStart >= 0) {
					bIndownload = false;
					iStart = iStart + strTagString.length();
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
		// Returning true consumes the long press, so it does nothing and does not fall through to
		// the click listener.
		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						return true;
					}
				});
	}

	/**
	 * Linear search for the first album with that exact name; null when none matches.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			String strAlbumNameTmp = ((Protocals.Album) mDataAlbum.get(i)).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				return (Protocals.Album) mDataAlbum.get(i);
			}
		}
		return null;
	}

	/**
	 * Back finishes this activity and still passes the key to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An OK result from ImgActivity (request 0) is passed up as OK to this activity's caller, and
	 * this screen closes too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	// 綁定數據使用
	private int getSize() {
		// Gives the adapter's item count, 0 if the list is null.
		return mDataImg != null ? mDataImg.size() : 0;
	}

	// 綁定數據使用
	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());

		// Out-of-range or negative positions return null instead of throwing.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg
				.get(iIndex) : null;
	}

	/**
	 * Returns the image field of the first album with that name, or "" if none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		for (int i = 0; i < mDataAlbum.size(); i++) {
			Protocals.Album album = (Protocals.Album) mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Rebuilds the same path as getObjectList slot [1] in remote mode, so a finished download is
	 * read from where it was saved. The name and bitmap are appended together to keep the two
	 * lists aligned.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + this.strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores the full path as the name, so a tap maps to "sm_" inside the path.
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
		this.getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * An empty or missing bookmark shows the same message as a bookmark that add rejected. Always
	 * reports the event as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			String msgString = "";
			if ((this.strBookMark == null) || (this.strBookMark.equals(""))){
				msgString = this.getResources().getString(R.string.txt_album_save_exist);				
			} else {
				if (this.setBookMark()){
					msgString = this.getResources().getString(R.string.txt_album_save);
				} else {
					msgString = this.getResources().getString(R.string.txt_album_save_exist);
				}
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString,
					Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}
		
	/**
	 * Stores the bookmark in bookmark.xml under the download folder, root tag "bookmark"; returns
	 * whatever add reports.
	 */
	public boolean setBookMark(){		
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload
				+ "bookmark.xml", "bookmark");
		return bUtil.add(this.strBookMark);		
	}

	/**
	 * doInBackground only starts the download and a watcher thread and then returns, so the task
	 * ends long before the file is complete. The result arrives through MyHandler.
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
			String bookFolderTMP = DefUtils.strWallTemp;
			final int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arrParams[0],(String) arrParams[1],bookFolderTMP);
			multiDownload.start();
			// Polls the download progress until it completes or downloading is stopped
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					Message m;
					long currTime = new Date().getTime();
					long lastdata = 0;
					// Every 200 ms it sends the current percentage as a SHOW_PROGRESSBAR message.
					while (multiDownload.getPercntInt() < 100 	&& bIndownload == true && iGen == iDownloadGen) {
						try {
							Thread.sleep(200);
							currTime = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata) {
								lastdata = currData;
							}
							m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);
						} catch (InterruptedException e) {
							m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					m = new Message();
					m.arg1 = iGen;
					// Success needs both 100 percent and an uncancelled flag. Then the album name
					// goes to NOTIFY_DATA, which decodes the file. Any other ending, including a
					// reload that cleared the flag, dismisses the dialog and frees the slot.
					if ((multiDownload.getPercntInt() == 100) && (bIndownload == true && iGen == iDownloadGen)) {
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
	 * Created on the main thread, so handleMessage runs there; watcher threads post here instead
	 * of touching views or lists.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SET_PAGEINFO = 5;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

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

		@Override
		public void handleMessage(Message message) {
			String strImgName = "";
			switch (message.what) {
			// Each successful download adds its bitmap and starts at most one queued album, so no
			// more than the first three run at once.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				if (message.arg1 != iDownloadGen)
					break;
				strImgName = (String) message.obj;
				addAdapterData(strImgName);
				// Start the next queued thumbnail download
				if (mDataAlbumProc.size() > 0) {
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
			// The shared dialog always shows the fixed text "Loading...".
			case SHOW_DIALOG:
				strImgName = "Loading...";
				if (dialog != null) {
					dialog.setMessage(strImgName);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
			// Shows the "info" string from the message data in an alert; both buttons just close
			// it.
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this).setTitle("Message:").setIcon(
							R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
	}
	
	/**
	 * Confirming with OK finishes this activity.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString){
		new AlertDialog.Builder(GridActivity.this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(this.getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {					
						finish();					
					}

		}).show();
	}

	private MyHandler myHandler = new MyHandler();
		
	/**
	 * The first call, right after onCreate, only sets the flag. Later resumes reload from the
	 * original URL, clearing the grid and queue, and stopping watchers by resetting bIndownload.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");		
		if (this.bResume == true) {
			this.showAlbums(this.strWebImgRootURLOriginal);
		} else {
			this.bResume = true;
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
