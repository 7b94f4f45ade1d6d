/*
 * Shows a grid of thumbnails for the album list fetched from the URL passed in the intent. The
 * thumbnails come from files already downloaded, or are downloaded when missing. showAlbums resets
 * the state, works out the relative subfolder and loads the album list through Protocals. It adds
 * existing files to the grid at once, starts at most three QueryImgTask downloads and queues the
 * rest in mDataAlbumProc. Each download's monitor thread posts to MyHandler on the main thread.
 * There a finished file is decoded into the grid and the next queued album is started, so at most
 * three downloads run at a time.
 */
package com.quarilio.terrorist.wallpaper;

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

import com.quarilio.terrorist.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 显示Grid.
 * 
 */
public class GridActivity extends BaseImgActivity
{
	private static final String TAG = "GridActivity";

	private static final int NumPerPage = 100;

	private GridView mGridView;

	private MyAdapter mAdapter;

	private ProgressDialog dialog;

	private RelativeLayout mProgressLayout;

	private ProgressBar mProgress;

	private TextView mDownloadPercent;

	/**
	 * Root folder that downloaded thumbnails are written to and read from; initData assigns it
	 * before showAlbums builds any path from it.
	 */
	private static String mPath;

	/**
	 * Read by every download monitor thread on each poll: setting it false makes them stop polling
	 * and post DISMISS_DIALOG instead of adding the image.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;

	private static boolean bPageInterrupt;

	/**
	 * Decoded Bitmaps in grid order; entry i belongs to mDataAlbumName entry i, and the adapter
	 * reads only this list.
	 */
	private List mDataImg = new ArrayList();

	/**
	 * Names (remote mode) or full file paths (local mode) in the same order as mDataImg; the item
	 * click handler looks them up by grid position.
	 */
	private List<String> mDataAlbumName = new ArrayList();

	private List<Protocals.Album> mDataAlbum = new ArrayList();

	/**
	 * Albums whose thumbnails still need downloading after the first three tasks; MyHandler takes
	 * them from the front one per finished download.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();

	/**
	 * Always two entries after showAlbums: a root (download folder or home URL) then the current
	 * URL; getRelativePath strips the first from the second.
	 */
	private List<String> mDataURLList = new ArrayList();

	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	/**
	 * Kept apart from strWebImgRootURL so that onResume always reloads the URL this screen was
	 * opened with.
	 */
	private String strWebImgRootURLOriginal = "";

	/**
	 * Starts false so the first onResume, which follows onCreate's own load, does not load the
	 * albums a second time.
	 */
	private Boolean bResume = false;

	private String strBookMark = "";

	/**
	 * Set in showAlbums when the URL lies under the download folder; then only existing files are
	 * shown and nothing is downloaded.
	 */
	private Boolean bLocal = false;

	private MyHandler myHandler = new MyHandler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.wp_grid);

		// Both must run before showAlbums: it calls mAdapter.notifyDataSetChanged and builds paths
		// from mPath, and MyHandler shows the dialog created here.
		initView();
		initData();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply "url"; "bookmark" may be absent, which makes the save menu item
		// report that it already exists.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");
		showAlbums(strWebImgRootURL);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(anim);
	}

	/**
	 * Reads strWebImgRootURL rather than strURL for the local test and the paths; strURL only goes
	 * to getCategories. Any exception ends the load with a message.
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
			// Example: a URL under the download folder ending in "cats/" gives the list [download
			// folder, URL] and a relative path of "cats/".
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1)
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else
			{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// Adapter lists were cleared above, so the grid is empty while the new album list
			// loads.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
			if (mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				// The dialog's only button finishes this activity.
				showInfoNoWifi(msgTitle, msgString);
			}
			else
			{
				Boolean bConn = true;
				// Connectivity only decides whether missing thumbnails are downloaded; existing
				// files are shown either way.
				bConn = NetworkUtil.isNetworkAvailable(this);
				// Handler messages are queued and run only after this main-thread method returns,
				// so the show and the dismiss below both take effect afterwards.
				myHandler.showMyDialog();

				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				int iTask = 0;
				strRelativePath = getRelativePath(mDataURLList);
				int iDataCount = 0;
				// At most the first 51 albums are considered.
				int iMax = 51;
				if (mDataAlbum.size() < iMax)
				{
					iMax = mDataAlbum.size();
				}
				for (int iIndex = 0; iIndex < iMax; iIndex++)
				{
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null)
					{
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// Existing file: shown at once. Missing file: counted and downloaded only
						// in remote mode with a network, and otherwise silently skipped.
						if (FileUtil.fileExist(strLocalImgPath))
						{
							iDataCount++;
							if (bLocal)
							{
								addAdapterDataLocal(strLocalImgPath);
							}
							else
							{
								addAdapterData(album.name);
							}
						}
						else
						{
							if ((bLocal == false) && bConn)
							{
								iDataCount++;
								// Example: albums 0, 1 and 2 that need downloading start tasks at
								// once, each after a 300 ms pause on this thread, and album 3
								// onward is queued.
								if (iTask <= 2)
								{
									try
									{
										Thread.currentThread();
										Thread.sleep(300);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									bIndownload = true;
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask += 1;
								}
								else
								{
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// iDataCount counts both shown and pending thumbnails, so the toast appears only
				// when nothing can be shown at all.
				if (iDataCount == 0)
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Array layout read by QueryImgTask.doInBackground: [0] remote URL, [1] local file path, [2]
	 * download thread count as a string, [3] album name. In local mode only [1] is filled.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0] = "";
			// Example: root R, relative path "cats/" and name N give the path R + "cats/" + N.
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;
			// Must match the path built in addAdapterData, which decodes the downloaded file from
			// this same location.
			arrObjects[1] = mPath + strRelativePath + album.name;
			arrObjects[2] = String.valueOf(1); //number of threads is 1
			arrObjects[3] = album.name;
		}

		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		return arrObjects;
	}

	//去除ImageView内存
	private void clearImg()
	{
		for (int i = 0; i < mDataImg.size(); i++)
		{
			Bitmap bitmap = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * Returns the last entry with the first entry's length cut off, so the last entry is expected
	 * to start with the first. Example: "/sd/w/" and "/sd/w/cats/" give "cats/". With fewer than
	 * two entries it returns "".
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String strRelPath = "";
		if (mURLList.size() <= 1)
		{
			strRelPath = "";
		}
		else
		{
			String strFirst   = mURLList.get(0);
			String strLast    = mURLList.get(mURLList.size() - 1);
			strRelPath        = strLast.substring(strFirst.length());
		}
		return strRelPath;
	}

	private void initData()
	{
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}

	private void initView()
	{
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView) findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);

		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// Only names containing "sm_" open the viewer, which receives the text after the
				// prefix; "sm_abc.jpg" gives "abc.jpg".
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				if (iStart >= 0)
				{
					bIndownload = false;
					iStart += "sm_".length();
					bundle.putString("album_name", strName.substring(iStart));
					bundle.putInt("image_pos", position);
					bundle.putString("base_url", strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this, ImgActivity.class);
					// Request code 0 is the case that onActivityResult handles.
					startActivityForResult(intent, 0);
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		});
	}

	/**
	 * Linear search by exact name; returns the first match, or null if no album has that name.
	 */
	public Protocals.Album getAlbum(String strAlbumName)
	{
		Protocals.Album album = null;
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName))
			{
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean first;
		// Back: the activity finishes and the key is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				this.finish();
			}
			first = super.onKeyDown(keyCode, event);
		}
		else
		{
			first = super.onKeyDown(keyCode, event);
		}
		return first;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode)
		{
			case 0:
				switch (resultCode)
				{
					// When the viewer returns OK, this screen passes OK on to its own caller and
					// closes, so the whole chain of screens unwinds.
					case RESULT_OK:
						Intent it = new Intent();
						setResult(RESULT_OK, it);
						this.finish();
						break;
					default:
						break;
				}
				break;
		}
	}

	class MyAdapter extends BaseAdapter
	{
		public MyAdapter()
		{
		}

		/**
		 * The grid size always follows mDataImg, so an item appears only once its Bitmap has been
		 * appended.
		 */
		public int getCount()
		{
			return GridActivity.this.getSize();
		}

		public Object getItem(int position)
		{
			return GridActivity.this.getElement(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Recycles inflated cells, with the ViewHolder caching the ImageView so findViewById
			// runs only once per cell.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = ((ImageView) convertView.findViewById(R.id.grid_img));
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(TAG, "getView:pos=" + position);
			Bitmap bitmap = getElement(position);
			// A null Bitmap (failed decode or out of range) leaves the cell blank.
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	public final class ViewHolder
	{
		public ImageView iv_img_cat;
	}

	private int getSize()
	{
		int iSize = 0;
		if (mDataImg != null)
			iSize = mDataImg.size();
		return iSize;
	}

	private Bitmap getElement(int position)
	{
		Log.i(TAG, "-----getElement:" + position + ", mDataImg.size=" + mDataImg.size());
		Bitmap mbitmap = null;
		// Out-of-range positions give null instead of throwing.
		if ((mDataImg != null) && (position >= 0) && (position < mDataImg.size()))
			mbitmap = (Bitmap) mDataImg.get(position);
		return mbitmap;
	}

	/**
	 * Returns the image field of the first album whose name matches, or "" when none does.
	 */
	private String GetImagePathByName(String strImgName)
	{
		String strPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				strPath = album.image;
				break;
			}
		}
		return strPath;
	}

	class AlbumInfo
	{
		Protocals.Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo()
		{

		}

	}

	private void addAdapterData(String strImgName)
	{
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		// BitmapFactory.decodeFile returns null for a missing or unreadable file. The null is
		// still added, so the two lists stay aligned.
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * In local mode the full path is the cell's name, so the click handler searches the whole path
	 * for the prefix.
	 */
	private void addAdapterDataLocal(String strImgPath)
	{
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.savegrid:
				String msgString;
				// A null or empty bookmark skips saving and shows the same "already exists"
				// message as a failed add.
				if ((strBookMark != null) && (!strBookMark.equals("")))
				{
					Boolean bSucceed = setBookMark();
					if (bSucceed)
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
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.show();
				break;
		}
		// Always reports the item as handled, including items other than savegrid.
		return true;
	}

	public boolean setBookMark()
	{
		boolean bSucceed = false;
		// Bookmarks are kept in bookmark.xml inside the download folder; a false result from add
		// is reported as "already exists".
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		bSucceed = bUtil.add(strBookMark);
		return (bSucceed);
	}

	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener()
				{
					public void onClick(
							DialogInterface dialog,
							int which)
					{
						GridActivity.this.finish();
					}
				}).show();
	}

	public void onResume()
	{
		Log.i(TAG, "-------------- OnResume called !");
		// Every resume after the first rebuilds the grid from the original URL, for example after
		// returning from ImgActivity.
		if (bResume)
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
	protected void onDestroy() {
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

	class QueryImgTask extends AsyncTask<Object, Integer, Object>
	{
		private final int iGen = iDownloadGen;
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Starts the download and a monitor thread, then returns at once, so the task ends long
		 * before the file arrives. The monitor thread reports the result.
		 */
		protected Object doInBackground(Object... params)
		{
			String bookFolderTMP = DefUtils.strWallTemp;
			int startThread = Integer.parseInt((String) params[2]);
			final String strAlbumURL = (String) params[0];
			final String strAlbumImage = (String) params[1];
			final String strAlbumName = (String) params[3];
			System.out.println(strAlbumURL);
			System.out.println(strAlbumImage);
			System.out.println(bookFolderTMP);
			// Downloads into the temp folder with the requested thread count and the local target
			// path taken from the parameter array.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, strAlbumURL, strAlbumImage, bookFolderTMP);
			multiDownload.start();
			//thread to display download progress.
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run()
				{
					long intervalbegin = (new Date()).getTime();//time mark.
					long lastdata = 0;
					long intervalnow = 0;
					// Polls every 200 ms, posting the percent as a string with code 2. The loop
					// ends at 100 percent or as soon as bIndownload is cleared.
					while (multiDownload.getPercntInt() < 100)
					{
						if (bIndownload == false || iGen != iDownloadGen)
						{
							break;
						}
						try
						{
							Message m = new Message();
							Thread.sleep(200);
							intervalnow = (new Date()).getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata)
							{
								lastdata = currData;
							}
							m.obj = multiDownload.getPercntInt() + "";
							m.what = 2;
							myHandler.sendMessage(m);
						}
						catch (InterruptedException e)
						{
							Message msgFail = new Message();
							msgFail.what = -1;
							myHandler.sendMessage(msgFail);
						}
					}
					Message m = new Message();
					m.arg1 = iGen;
					// Only a finished download still wanted posts NOTIFY_DATA with the name, which
					// adds it to the grid. Every other ending posts code 7, which dismisses the
					// dialog and frees the slot.
					if ((multiDownload.getPercntInt() == 100) && (bIndownload) && iGen == iDownloadGen)
					{
						m.obj = strAlbumName;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else
					{
						//Send the message that downloading is over without images downloaded.
						m.what = MyHandler.DISMISS_DIALOG;
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;
		}

		protected void onPostExecute(String result)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int percent)
		{
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = percent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

	}

	class MyHandler extends Handler
	{
		/**
		 * Codes shared with QueryImgTask's monitor thread and showAlbums; the raw numbers those
		 * senders use must stay equal to these.
		 */
		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final String REMOTE_VERSION = "remote_version";

		private static final int SET_PAGEINFO = 5;

		private static final String INFO = "info";

		private static final int SHOW_MSG = 8;

		private static final int SHOW_DIALOG = 6;

		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged()
		{
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Runs on the main thread: adds the finished thumbnail, then starts one queued
				// download. Each completion keeps at most three downloads running until the queue
				// is empty.
				case NOTIFY_DATA:
					if (GridActivity.this.dialog != null)
					{
						GridActivity.this.dialog.dismiss();
					}
					if (msg.arg1 != iDownloadGen)
						break;
					String strImgName = (String) msg.obj;
					addAdapterData(strImgName);
					if (mDataAlbumProc.size() > 0)
					{
						QueryImgTask qit = new QueryImgTask();
						Protocals.Album album = mDataAlbumProc.get(0);
						qit.execute(getObjectList(album));
						// Removed only after the task is started, so each queued album is
						// downloaded once.
						mDataAlbumProc.remove(0);
					}
					break;
				case SHOW_DIALOG:
					if (GridActivity.this.dialog != null)
					{
						GridActivity.this.dialog.setMessage("Loading...");
						GridActivity.this.dialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if (GridActivity.this.dialog != null)
					{
						GridActivity.this.dialog.dismiss();
					}
					if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
					{
						QueryImgTask qitNext = new QueryImgTask();
						qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
						mDataAlbumProc.remove(0);
					}
					break;
				case SHOW_MSG:
					// Shows the text under the "info" key; both buttons just close the dialog.
					Bundle bundle = msg.getData();
					if (bundle != null)
					{
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this);
						alertBuilder = alertBuilder.setTitle("Message:").setIcon(R.drawable.toast_warnning);
						alertBuilder = alertBuilder.setMessage(bundle.getString("info"));
						alertBuilder = alertBuilder.setPositiveButton("Never show",
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						alertBuilder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
					}
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
}
