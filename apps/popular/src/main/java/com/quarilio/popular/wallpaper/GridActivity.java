/*
 * Shows a grid of album thumbnails for the URL passed in the launching intent, reading each
 * thumbnail from local storage or downloading it when missing. showAlbums fetches the album list
 * and adds cached images straight to the adapter lists. It starts up to three QueryImgTask
 * downloads and queues the rest in mDataAlbumProc. Each task's watcher thread polls progress and
 * posts to MyHandler on the main thread, which adds the finished image and starts the next queued
 * album. The generation counter iDownloadGen and the flag bIndownload, shared with those threads,
 * let a reload, a tap or destruction stop older downloads and discard their late messages.
 */
package com.quarilio.popular.wallpaper;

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

import com.quarilio.popular.R;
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
	private List mDataImg = new ArrayList(); // Bitmap thumbnails of photos
	private List<String> mDataAlbumName = new ArrayList<String>();
	/**
	 * Album list returned by Protocals for the current URL; getObjectList, getAlbum and
	 * GetImagePathByName all look names up here.
	 */
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Queue of albums whose thumbnails still need downloading; the head is removed each time
	 * MyHandler starts its download.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	/**
	 * Holds exactly two entries after showAlbums runs: the base location first and the current
	 * album URL last, from which getRelativePath derives the subfolder.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private MyAdapter mAdapter;
	private GridView mGridView;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;
	private ProgressDialog dialog;
	private final static String TAG = "GridActivity";
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * False until the first onResume, so the resume that follows onCreate does not load the albums
	 * a second time.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";
	/**
	 * Read by watcher threads each poll; clearing it ends every running watcher loop early.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Incremented on each reload and on destroy; tasks capture it at creation, and messages
	 * carrying an older value are ignored by MyHandler.
	 */
	private volatile int iDownloadGen = 0;

	private Boolean bLocal = false;
	class AlbumInfo {
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;
	}

	private final static int NumPerPage = 100;
	/**
	 * Static, so every instance shares the download root set in initData.
	 */
	private static String mPath;
	private static boolean bPageInterrupt;
	
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}

	/**
	 * initView must run before showAlbums, because showAlbums notifies mAdapter. initData must
	 * also run first, since it sets mPath, which showAlbums uses to build local paths. The intent
	 * must carry extras with "url"; "bookmark" may be absent, in which case saving reports the
	 * exists message.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();

		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		strWebImgRootURL = bd.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bd.getString("bookmark");
		showAlbums(strWebImgRootURL);

		Animation GridAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(GridAnimation);
	}

	private MyHandler myHandler = new MyHandler();

	// /////////////////////////////////multi-download
	// begin///////////////////////////////////////
	class QueryImgTask extends
			AsyncTask<Object, Integer, Object> {
		/**
		 * Captured when the task is constructed, so each task remembers the generation of the
		 * showAlbums call or handler message that created it.
		 */
		private final int iGen = iDownloadGen;
		protected void onPostExecute(String strtxt) {
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		/**
		 * Expects the four-element array built by getObjectList: web URL, local path, thread count
		 * as a decimal string, and image name. It returns as soon as the watcher thread starts, so
		 * the task finishing does not mean the file is downloaded.
		 */
		@Override
		protected Object doInBackground(Object[] arrParams) {
			int startThread;
			String strWebURL = (String) arrParams[0];
			String strFullPath = (String) arrParams[1];
			String strFileDownload = (String) arrParams[2];
			String strFileTMP = DefUtils.strWallTemp;
			startThread = Integer.parseInt(strFileDownload);
			System.out.println(strWebURL);
			System.out.println(strFullPath);
			System.out.println(strFileTMP);
			String strAlbumImage = (String) arrParams[3];

			MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, strWebURL, strFullPath,
					strFileTMP);
			multiDownload.start();
			// Polls the download every 200 ms and reports the percent as a string to the handler,
			// until the download reaches 100, bIndownload is cleared, or a newer generation
			// starts.
			Thread tdDownload = new Thread(
					new Runnable() {
						public void run() {
							long lastTime = new Date().getTime();
							long lastdata = 0;
							while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {
								try {
	
									Thread.sleep(200);
	
									long currTime = new Date().getTime();
									long currData = multiDownload.getFileDownloadTotal();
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
									myHandler
											.sendMessage(m);
								}
							}
	
							Message m = new Message();
							// Tags the final message with this task's generation so MyHandler can
							// drop results from a superseded reload.
							m.arg1 = iGen;
							// The image name is sent with NOTIFY_DATA only after a complete
							// download that was not cancelled. The handler then adds it to the
							// grid. Any other exit dismisses the dialog and frees the slot.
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

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(int iPercent) {
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

	}

	// /////////////////////////////////multi-download end////////////////////////////////////

	private void showAlbums(String strURL) {	
		// Resetting the lists and bumping iDownloadGen before loading makes any watcher still
		// running from a previous call exit, and makes MyHandler ignore its final message.
		try {
		mDataAlbum.clear();
		mDataAlbumName.clear();
		mDataAlbumProc.clear();
		clearImg();
		bIndownload = false;
		iDownloadGen++;
		String msgTitle;
		mDataURLList.clear();
		
		// A URL containing the download folder means the albums are already on disk, so nothing is
		// downloaded and full local paths are shown instead.
		if(strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1 ){
			bLocal = true;
			mDataURLList.add(DefUtils.strWallDownload);
		}
		else
		{
			mDataURLList.add(Protocals.strHomeRootURL);
		}
		
		
		
		// The current URL goes last because getRelativePath takes the last entry and removes the
		// first entry's length from it.
		mDataURLList.add(strWebImgRootURL);
		mAdapter.notifyDataSetChanged();

		
		mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
		Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
		Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
		
		if (mDataAlbum.size() == 0) {
			msgTitle =  getResources().getString(R.string.title_notice);
			String msgString =  getResources().getString(R.string.txt_no_wifi_data);
			showInfoNoWifi(msgTitle,msgString);
		} 
		else {
			boolean bConn = NetworkUtil.isNetworkAvailable(this);
			myHandler.showMyDialog();
			Log.i(TAG,"getRelativePath = " + getRelativePath(mDataURLList));
			
			strRelativePath = getRelativePath(mDataURLList);
			int iTask = 0;
			int starti = 0;
			int iDataCount = 0;
			// Caps the pass at 51 albums; a list of 10 gives iMax 10.
			int iMax = 51;
			if (mDataAlbum.size() < iMax) {
				iMax = mDataAlbum.size();
			}
			for (int i = starti; i < iMax; i++) {
				Protocals.Album album = mDataAlbum.get(i);
				if (album != null) {
					Object[] arrObjects = getObjectList(album);
					String strLocalImgPath = (String) arrObjects[1];
					// Skips an album whose canonical local path falls outside the download folder,
					// for example a name containing "../" segments.
					if (!isInsideFolder(mPath + strRelativePath, strLocalImgPath)) {
						continue;
					}
					// iDataCount counts albums that are shown now or being fetched; albums skipped
					// offline or in local mode without a file do not count.
					if (FileUtil.fileExist(strLocalImgPath)) {
						iDataCount++;
						if(bLocal){
							addAdapterDataLocal(strLocalImgPath);
						}
						else
						{
						addAdapterData(album.name);
						}
					} else {
						if( !bLocal ){
							if (bConn) {
								iDataCount++;
								// at most three downloads run at once, the rest are queued
								if (iTask <= 2) {
									try {
										// Runs on the calling thread, so each of the first three
										// starts delays this method by 300 ms.
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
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
			// Zero means nothing could be shown or fetched, either offline or with no files on
			// disk, so only a notice toast appears.
			if(iDataCount == 0 )
			{
				String msgString =  getResources().getString(R.string.txt_no_wifi_data);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		}
		catch (Exception e) {
			// Any exception in loading, including a substring failure in getRelativePath, ends
			// here with the dialog dismissed and a notice shown.
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Slots match doInBackground's order. In local mode only the path slot is filled; the others
	 * stay empty and are never run, since downloads and the queue are used only when bLocal is
	 * false.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];
		if(bLocal){
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath	+ album.name; //strFullPath,
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
		arrObjects[0] = strWebImgRootURL + album.name; // strWebURL
		arrObjects[1] = mPath + strRelativePath	+ album.name; //strFullPath,
		arrObjects[2] = String.valueOf(1); // download thread count
		arrObjects[3] = album.name; // image name
		}
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	/**
	 * Compares canonical paths so "." and ".." segments are resolved first; the base folder itself
	 * does not count as inside, and an IOException counts as outside.
	 */
	private boolean isInsideFolder(String strBase, String strPath) {
		try {
			String strBaseCanonical = new File(strBase).getCanonicalPath();
			String strTarget = new File(strPath).getCanonicalPath();
			return strTarget.startsWith(strBaseCanonical + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearImg() {
		for (int i = 0; i < mDataImg.size(); i++) {
			Bitmap m = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}


	/**
	 * Assumes the last entry begins with the first: a first of "base/" and a last of "base/cat/"
	 * give "cat/". With fewer than two entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList) {
		if (mURLList.size() <= 1) {
			return "";
		}
		String strFirst = mURLList.get(0);
		String strLast = mURLList.get(mURLList.size() - 1);
		String strPath = strLast.substring(strFirst.length());
		return strPath;
	}

	/**
	 * Creates the shared progress dialog before showAlbums can ask MyHandler to show it.
	 */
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

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				{

					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					// get folder imganme list
					String strName = mDataAlbumName.get(position);
					// Only names containing "sm_" open the viewer; the text after it is passed on,
					// so "sm_a.jpg" becomes "a.jpg". Position works as an index because
					// mDataAlbumName and mDataImg are appended together in the same order.
					int index = strName.indexOf("sm_");
					if(index >= 0){
					// Clearing the flag stops all running watchers; their final DISMISS_DIALOG
					// then starts no queued download because bIndownload is false.
					bIndownload = false;
					index = index+"sm_".length();
					bundle.putString("album_name", strName.substring(index));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					startActivityForResult(intent, 0); // request code 0, checked in onActivityResult

					}
					
					return;
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	return true;
            }
		
		});
	}

	/**
	 * Linear search returning the first album with an equal name, or null when none matches.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// The inner test always holds here. Back finishes the
		// activity and is also passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				finish();
			b = super.onKeyDown(keyCode, event);
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Only RESULT_OK from the viewer is acted on: it is passed back to this activity's caller and
	 * the grid closes; any other result leaves the grid open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
		case 0: // returned from ImgActivity
			switch (resultCode) {
			case RESULT_OK:
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			} // end switch resultCode
			break;
		}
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
		 * Reuses the recycled row and its ViewHolder when one is given, so the layout is inflated
		 * only for new rows.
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
			// An index out of range gives null, which leaves the image view empty.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	private int getSize() {
		return mDataImg == null ? 0 : mDataImg.size();
	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());
		return mDataImg == null || iIndex < 0 || iIndex >= mDataImg.size()
				|| null == mDataImg ? null : (Bitmap) mDataImg.get(iIndex);
	}

	/**
	 * Returns the image field of the first album with that name, or "" when none matches.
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
	 * Must run on the main thread because it notifies the adapter. If the file cannot be decoded,
	 * decodeFile yields null and a blank cell is added; the name is still recorded, which keeps
	 * both lists the same length.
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
	 * Same as addAdapterData, but the stored name is the full path, so it lacks the "sm_" prefix
	 * unless the path itself contains it.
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
		getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);


	}

	/**
	 * A null or empty bookmark gives the same message as a bookmark that is already saved.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String msgString;
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.savegrid:
			if(strBookMark != null && !strBookMark.equals("")){
				if(setBookMark())
				{
					msgString =  getResources().getString(R.string.txt_album_save);
				}
				else
					msgString =  getResources().getString(R.string.txt_album_save_exist);
			}
			else
			{
				msgString =  getResources().getString(R.string.txt_album_save_exist);
			}
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();
			break;
		}
		return true;
	}
	
/**
 * Adds the bookmark to bookmark.xml in the download folder; the result from BookMarkUtil.add
 * decides which message is shown.
 */
public boolean setBookMark()
{
	BookMarkUtil bUtil = new  BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
	return bUtil.add(strBookMark);
}
	
	/**
	 * Created as a field with the no-argument Handler constructor, so it is bound to the thread
	 * that builds the activity. As a result, download results and list changes are handled on the
	 * main thread.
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

		private static final String INFO = "info";
		private static final String REMOTE_VERSION = "remote_version";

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


		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA:
				if(dialog !=null)
					dialog.dismiss();
				// Results from an older generation only close the dialog; they neither add a
				// thumbnail nor start a queued download.
				if (msg.arg1 != iDownloadGen)
					break;
				String strImgName = (String)msg.obj;
				addAdapterData(strImgName);
				// start the next queued download
				if(mDataAlbumProc.size() > 0){
					QueryImgTask qit = new QueryImgTask();
					Protocals.Album album = mDataAlbumProc.get(0);
					qit.execute(getObjectList(album));
					mDataAlbumProc.remove(0);
				}
				break;
		
			case SHOW_DIALOG:
				if(dialog !=null)
				{
				dialog.setMessage("Loading...");
				dialog.show();
				}
				break;
				
			// Sent when a download ends without completing, or was cancelled. It keeps the queue
			// moving only while the same generation is still downloading, so a tap or reload
			// leaves the queue idle.
			case DISMISS_DIALOG:
				if(dialog !=null)
					dialog.dismiss();
				if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;

			// Shows the bundle's "info" text; both buttons only close the alert.
			case SHOW_MSG:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							GridActivity.this)
							.setTitle("Message:").setIcon(
									R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle
							.getString(INFO));

					alertBuilder = alertBuilder
							.setPositiveButton("Never show",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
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
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * The OK button finishes the activity, so an empty album list returns the user to the previous
	 * screen.
	 */
	public void showInfoNoWifi( String msgTitle, String msgString) {
		new AlertDialog.Builder(this).setTitle(msgTitle) // 设置标题
				.setMessage(msgString) // 设置内容
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							// 设置确定按钮，以及点击事件

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}

				}).show(); //显示出来
	}
	
	/**
	 * Later resumes reload from the original URL, which restarts missing downloads and rebuilds
	 * the grid.
	 */
	public void onResume() {
		Log.i(TAG, "-------------- OnResume called !");

		if (bResume)
			showAlbums(strWebImgRootURLOriginal);
		else
			bResume = true;
		super.onResume();

	}

	/**
	 * Bumping the generation and clearing the queue stops the watcher threads and keeps late
	 * messages from starting new downloads.
	 */
	@Override
	protected void onDestroy() {
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

}
