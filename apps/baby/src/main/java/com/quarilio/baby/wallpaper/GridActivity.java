/*
 * Shows a grid of album thumbnails for the root URL passed in the launching intent. showAlbums
 * fetches the album list through Protocals and decodes thumbnails already on disk straight into
 * the adapter. In online mode it starts up to three QueryImgTask downloads for missing thumbnails
 * and queues the rest in mDataAlbumProc. Each finished download posts NOTIFY_DATA to MyHandler,
 * which decodes the new file into the grid and starts the next queued album, so downloads run as
 * chains. mDataAlbumName and mDataImg stay index-aligned, so a tapped grid position gives both a
 * name and a bitmap, and the shared bIndownload flag stops the progress-polling threads.
 */
package com.quarilio.baby.wallpaper;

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

import com.quarilio.baby.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GridActivity extends BaseImgActivity
{
	/**
	 * Read by the download polling threads. While it is true they keep polling; once it is cleared
	 * they exit and post DISMISS_DIALOG instead of NOTIFY_DATA.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	private static final String TAG = "GridActivity";
	private static final int NumPerPage = 100;
	/**
	 * Decoded thumbnails in grid order, possibly including nulls, index-aligned with
	 * mDataAlbumName. The adapter reads only this list.
	 */
	private List mDataImg = new ArrayList();

	/**
	 * Album names (online) or full local file paths (local mode), one per grid cell, read by the
	 * click handler by position.
	 */
	private List<String> mDataAlbumName = new ArrayList();
	private List<Protocals.Album> mDataAlbum = new ArrayList();
	/**
	 * Albums still waiting for a download after the first three tasks. MyHandler removes them from
	 * the front one at a time.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList();
	/**
	 * Holds exactly two entries after showAlbums: the base (download folder or home root URL),
	 * then the current root URL.
	 */
	private List<String> mDataURLList = new ArrayList();

	private ProgressDialog dialog;
	/**
	 * Part of the root URL below the base, appended to the local folder to build thumbnail file
	 * paths.
	 */
	private String strRelativePath = "";
	private static boolean bPageInterrupt;

	private String strWebImgRootURL = "";
	/**
	 * Keeps the intent URL so that every later onResume reloads the same listing.
	 */
	private String strWebImgRootURLOriginal = "";
	private GridView mGridView;

	/**
	 * False only until the first onResume, which follows the load already done in onCreate.
	 */
	private Boolean bResume = false;
	
	private static String mPath;
	private String strBookMark = "";
	private Boolean bLocal = false;
	
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;

	private MyAdapter mAdapter;
	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle bundle) {
		// initView must run before showAlbums because it creates mAdapter, and initData must run
		// before it because it sets mPath. Both are used while loading.
		super.onCreate(bundle);
		fullScreen();
		setContentView(R.layout.wp_grid);
		initView();
		initData();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras with "url". Without extras, getExtras returns
		// null and this line throws.
		strWebImgRootURL = extras.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = extras.getString("bookmark");

		showAlbums(strWebImgRootURL);
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(anim);
		
	}

	private void showAlbums(String strURL)
	{

		// Any exception ends the load with a message, leaving whatever thumbnails were added so far.
		try
		{

			// load the catgories
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;

			mDataURLList.clear();
			// A root URL that contains the download folder switches to local mode. In that mode
			// thumbnails are only read from disk and never downloaded.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1)
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else
				mDataURLList.add(Protocals.strHomeRootURL);
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();

			// The list is fetched for strURL, while the relative path below is built from
			// strWebImgRootURL.
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);

			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			// An empty listing shows a dialog whose OK button closes the activity.
			if (mDataAlbum.size() == 0)
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				
				showInfoNoWifi(msgTitle,msgString);
			} else
			{

				// Network availability is checked once for the whole loop.
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
/////////////////////////////////////					
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				// Example: base "B/" and root "B/cats/" give "cats/", so a thumbnail named x is
				// read from the download folder plus "cats/x".
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				int iDataCount = 0;//have download
				// At most 51 albums are considered; with 80 albums only indexes 0 to 50 are
				// processed.
				int iMax = 51;
				if (mDataAlbum.size() < iMax)
					iMax = mDataAlbum.size();
				// only display the first 51 items
				for (int iIndex = 0; iIndex < iMax; iIndex++)
				{
					Protocals.Album album = mDataAlbum.get(iIndex);
					if (album != null)
					{	
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String) arrObjects[1];
						// Index 1 of the parameter array is the local thumbnail path in both
						// modes.
						if (FileUtil.fileExist(strLocalImgPath))
						{
							// Counts albums that are either already on disk or scheduled or queued
							// for download.
							iDataCount++;
							// add to adapter
							if (bLocal)
								addAdapterDataLocal(strLocalImgPath);
							else
								addAdapterData(album.name);
						} else
						{
							//if ONLINE	
							if ((!bLocal)&&(bConn))//on line and network is ok
							{
								iDataCount++;
								// iTask values 0, 1 and 2 start tasks directly, so three downloads
								// start and every later missing album is queued. Each start is
								// preceded by a 300 ms sleep on the calling thread.
								if (iTask <= 2)
								{
									// stop 300ms to load img from web
									try
									{
										Thread.currentThread();
										Thread.sleep(300);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									// Set before any task starts, so the polling loops begin with
									// the flag true.
									bIndownload = true;
									// add to doown tast
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask++;
								} else
								{
									mDataAlbumProc.add(album);
								}
							}
						}
					}
				}// for
////////////////////////////////////////////////////////////						
				myHandler.dismissMyDialog();

				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				
				// Zero means nothing is cached and nothing could be downloaded, for example when
				// offline with an empty folder.
				if (iDataCount==0)//no data
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();
				}				

			}// else (mDataAlbum.size()==0)

		} catch (Exception e)
		{
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the four parameters QueryImgTask.doInBackground reads: [0] remote URL, [1] local
	 * target path, [2] a numeric string passed to MultiDownloadNew, and [3] the album name posted
	 * back on completion. Local-mode arrays are never sent to a task, because downloads start only
	 * when bLocal is false.
	 */
	private Object[] getObjectList(Protocals.Album album)
	{
		Object[] arrObjects = new Object[4];
		if (bLocal)
		{
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload+strRelativePath + album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";
		}
		else
		{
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
	 * Empties the bitmap list. The caller notifies the adapter afterwards.
	 */
	private void clearImg()
	{
		for (int i = 0; i < mDataImg.size(); i++)
		{
			Bitmap btm = (Bitmap) mDataImg.get(i);
		}

		mDataImg.clear();
	}

	/**
	 * The last entry must start with the first. With fewer than two entries the result is "".
	 */
	private String getRelativePath(List<String> mURLList)
	{
		String s;
		if (mURLList.size() <= 1)
		{
			s = "";
		} else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}

	private void initData()
	{
		dialog = new ProgressDialog(this);

		mPath = DefUtils.strWallDownload;
	}

	private void initView()
	{
		mProgressLayout=(RelativeLayout)findViewById(R.id.progress_layout);
		mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);

		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				// Only names containing "sm_" open the viewer. For example, "sm_abc.jpg" passes
				// "abc.jpg" as album_name, and other items ignore taps.
				int iStart= strName.indexOf("sm_");
				if (iStart >= 0)
				{
					// Clearing the flag makes every running polling thread exit without adding a
					// thumbnail or starting a queued download.
					bIndownload = false;//stop all download threads
					iStart+="sm_".length();
					bundle.putString("album_name", strName.substring(iStart));//cut sm_				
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
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Returning true consumes the long press, so nothing else handles it.
				return true;
			}
		});
	}

	/**
	 * Linear search that returns the first album with an equal name, or null when none matches.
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

	public final class ViewHolder
	{
		public ImageView iv_img_cat;
	}

	class MyAdapter extends BaseAdapter
	{

		public MyAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return GridActivity.this.getSize();
		}

		@Override
		public Object getItem(int iIndex)
		{
			return GridActivity.this.getElement(iIndex);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled cells reuse the ViewHolder stored in their tag, so the layout is inflated
			// only for new cells.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(
						R.layout.wp_grid_item, null);

				holder.iv_img_cat = (ImageView) convertView
						.findViewById(R.id.grid_img);

				convertView.setTag(holder);
			} else
			{

				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(TAG, "getView:pos=" + position);
			// May be null if decoding failed. setImageBitmap(null) then leaves the cell empty.
			Bitmap bitmap = GridActivity.this.getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);

			return convertView;
		}
	}

	private int getSize()
	{
		if (mDataImg == null)
		{
			return 0;
		}

		return mDataImg.size();
	}

	private Bitmap getElement(int iIndex)
	{
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="
				+ mDataImg.size());
		// Out-of-range or negative indexes return null instead of throwing.
		if (mDataImg == null || iIndex < 0 || iIndex >= mDataImg.size())
		{
			return null;
		} else
			return (Bitmap) mDataImg.get(iIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn;
		// Back finishes the activity, then still lets the superclass handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
			}

			bReturn = super.onKeyDown(keyCode, event);
		} else
			bReturn = super.onKeyDown(keyCode, event);

		return bReturn;
	}

	class AlbumInfo
	{
		Protocals.Album mAlbum;
		Bitmap mThumbnail;

		int tag = -1;
	}

	/***
	 * 返回主界面activity回调接口
	 * */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		// When ImgActivity, launched with request 0, returns RESULT_OK, this activity passes
		// RESULT_OK to its own caller and closes. Other results leave the grid open.
		switch (requestCode)
		{
		case 0:
		{
			switch (resultCode)
			{
			case RESULT_OK:
			{
				Intent intentA = new Intent();
				GridActivity.this.setResult(RESULT_OK, intentA);
				finish();
				break;
			}
			default:
				break;
			}
		}
		default:
			break;
		}
	}

	/**
	 * The file path is built the same way as getObjectList's element [1] in online mode, so a
	 * finished download is found here. decodeFile returns null for a missing or unreadable file,
	 * and the null is still added to keep both lists aligned.
	 */
	private void addAdapterData(String strImgName)
	{

		mDataAlbumName.add(strImgName);


		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Stores the full path as the item's name, so the click handler searches the whole path for
	 * "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath)
	{

		mDataAlbumName.add(strImgPath);

		Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Returns the image field of the first album with that name, or "" if none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{

		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName))
			{
				return album.image;
			}
		}

		return "";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		String msgString ="";
		
		switch (item.getItemId())
		{
		case R.id.savegrid:
		{
			// A missing or empty bookmark shows the same message as a bookmark that setBookMark
			// reports as not added.
			if ((strBookMark==null)||(strBookMark.equals("")))
			{
				msgString = getResources().getString(R.string.txt_album_save_exist);
			}
			else
			{
				if (setBookMark())
				{
					msgString = getResources().getString(R.string.txt_album_save);
				}
				else
				{
					msgString = getResources().getString(R.string.txt_album_save_exist);
				}	
			}
			
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.show();	
			
			break;
		}
		
		default:
			break;
		}

		// Always reports the menu event as handled.
		return true;
	}
	
	public boolean setBookMark()
	{
		// Bookmarks live in bookmark.xml inside the download folder. The result of
		// BookMarkUtil.add decides the toast shown.
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark.xml","bookmark");
		return bUtil.add(strBookMark);//see if has exist
	}
	
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(this)
					.setTitle(msgTitle)
					.setMessage(msgString)
					.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).show();	
	}	

	//to countinue or begin download
	public void onResume()
	{
		//see if has local img have download
		Log.i(TAG, "-------------- OnResume called !");
		// The first resume is skipped because onCreate has just loaded. Later resumes, such as a
		// return from ImgActivity, rebuild the grid and pick up files downloaded meanwhile.
		if (bResume)
		{
			showAlbums(strWebImgRootURLOriginal);
		} else
			bResume = true;

		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
	
	class QueryImgTask extends AsyncTask
	{
		private final int iGen = iDownloadGen;
		
		protected void onCancelled()
		{
			super.onCancelled();
		}

		protected void onPreExecute()
		{			
			super.onPreExecute();
		}

		protected void onPostExecute(String strtxt)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent)
		{
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);			
		}

		/**
		 * Starts the download and a separate polling thread, then returns at once. Completion is
		 * therefore signalled by the polling thread's message, not by this task finishing.
		 */
		protected Object doInBackground(Object[] arrParams)
		{
			String bookFolderTMP = DefUtils.strWallTemp;

			// Parsed from element [2], which getObjectList always sets to "1", and passed as the
			// first argument to MultiDownloadNew.
			int startThread = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(bookFolderTMP);

			final String strAlbumImage = (String) arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1], bookFolderTMP);
			multiDownload.start();
			Thread tdDownload = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					long lastdata = 0;
					// Polls every 200 ms, sending the current percent as a string in a
					// SHOW_PROGRESSBAR message.
					while ((multiDownload.getPercntInt() < 100)&&(bIndownload) && iGen == iDownloadGen)
					{
						try
						{
							Thread.sleep(200);
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata)
							{
								lastdata = currData;
							}
							Message m = new Message();
							m.obj = multiDownload.getPercntInt() + "";
							m.what = MyHandler.SHOW_PROGRESSBAR;
							myHandler.sendMessage(m);

						} catch (InterruptedException e)
						{
							Message m = new Message();
							// An interrupted sleep sends what = -1, which MyHandler handles only
							// in its default branch.
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					m.arg1 = iGen;
					
					// Only a download that reaches 100 while the flag is still set posts the album
					// name with NOTIFY_DATA. Otherwise the dialog is dismissed and the slot is freed
					// for the next queued album.
					if ((multiDownload.getPercntInt() == 100)&&(bIndownload) && iGen == iDownloadGen)
					{
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					}
					else
						m.what = MyHandler.DISMISS_DIALOG;
					
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			return true;

		}
	}

	/**
	 * Created as a field while the activity is constructed, so it handles messages on that
	 * thread's looper. Background threads use it to reach the UI.
	 */
	class MyHandler extends Handler
    {
        private final static String REMOTE_VERSION = "remote_version";
        private static final int NOTIFY_DATA = 1;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int SET_PAGEINFO = 5;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG=8;
        
        private static final String INFO = "info";
        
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
        
        private void dismissMyDialog()
        {
        	sendEmptyMessage(DISMISS_DIALOG);
        }
       
        
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Decodes the finished thumbnail into the grid, then starts the next queued album.
                // Example: with 10 missing thumbnails, 3 start at once and 7 are queued, and each
                // completion starts one more until the queue is empty.
                case NOTIFY_DATA:
                	if (dialog != null)
        	    	{
        				dialog.dismiss();
        	    	 }
                	if (msg.arg1 != iDownloadGen)
                		break;
                	String strImgName = (String) msg.obj;
                	addAdapterData(strImgName);
                	//出来一个删除一个
                    if (mDataAlbumProc.size()>0)
                    {
                    	QueryImgTask qit =  new QueryImgTask();
                    	Protocals.Album album = mDataAlbumProc.get(0);
     					qit.execute(getObjectList(album));
                    	mDataAlbumProc.remove(0);
                    }                	
                    break;
                case SHOW_DIALOG:
                	if (dialog!=null)
        	    	{
        	    		dialog.setMessage("Loading...");	
        	    		dialog.show();	
        	    	}                                  	
                    break;

                case DISMISS_DIALOG:
            		if (dialog!=null)
        	    	{	
        	    		dialog.dismiss();	
        	    	}                 	
            		if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
            		{
            			QueryImgTask qitNext = new QueryImgTask();
            			qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
            			mDataAlbumProc.remove(0);
            		}
                	break; 
                // Shows the text stored under INFO in the message's bundle. Both buttons only
                // close the dialog.
                case SHOW_MSG:
	                //////////////////////
                	Bundle bundle = msg.getData();
	                if (bundle != null)
	                {
	                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
	                    alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
	                    alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton)
	                        {
	                        }
	                    });
	                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int whichButton)
	                        {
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
	
}
