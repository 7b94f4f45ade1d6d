/*
 * Shows a grid of album thumbnails for the URL passed in the intent. showAlbums fetches the album
 * list, decodes thumbnails already on disk into mDataImg, and for remote albums starts up to three
 * background downloads while queueing the rest in mDataAlbumProc. Each download runs
 * MultiDownloadNew with a polling thread that posts messages to MyHandler. A completion message
 * adds that thumbnail to the grid and starts the next queued album. Tapping a cell opens
 * ImgActivity, and the options menu saves the bookmark passed in with the intent.
 */
package com.quarilio.Tattoo.wallpaper;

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

import com.quarilio.Tattoo.R;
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

public class GridActivity extends BaseImgActivity

{
	private static final int NumPerPage = 100;
	private TextView mDownloadPercent;
	private static boolean bPageInterrupt = false;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	/**
	 * Root folder for thumbnails, set in initData; each thumbnail lives at mPath plus the relative
	 * path plus the album name.
	 */
	private static String mPath;
	/**
	 * Shared with every polling thread: while true they keep reporting progress, and once cleared
	 * they stop and report non-completion. It is cleared by showAlbums, by a grid tap and in
	 * onDestroy.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	private GridView mGridView;
	private MyAdapter mAdapter;
	/**
	 * Bitmaps in grid order, kept in step with mDataAlbumName so index i of both lists describes
	 * the same cell.
	 */
	private List mDataImg = new ArrayList();
	private List<String> mDataAlbumName = new ArrayList();
	private List<Album> mDataAlbum  = new ArrayList();
	/**
	 * Albums waiting for a download slot; the NOTIFY_DATA handler takes them from the front one at
	 * a time.
	 */
	private List<Album> mDataAlbumProc  = new ArrayList();
	/**
	 * Holds exactly two entries after showAlbums starts, the root (local folder or home URL) and
	 * the current URL, so getRelativePath can take the part of the URL below the root.
	 */
	private List<String> mDataURLList = new ArrayList();
	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not load the
	 * albums a second time.
	 */
	private Boolean bResume = false;
	private String strBookMark = "";

	private ProgressDialog dialog;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Set when the URL lies inside the local download folder; in that mode only files already on
	 * disk are shown and nothing is downloaded.
	 */
	private Boolean bLocal = false;
	private static final String TAG = "GridActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fullScreen();
		setContentView(R.layout.wp_grid);
		
		// initView must run first because showAlbums calls mAdapter; initData sets mPath, which
		// getObjectList reads.
		initView();
		initData();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		strWebImgRootURL = bundle.getString("url");
		// The starting URL is kept apart so onResume can reload the same list.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);
		
		Animation animationOutToTop = AnimationUtils.loadAnimation(this,R.anim.grow_from_top);
		mGridView.startAnimation(animationOutToTop);
	}

	private void showAlbums(String strURL)
	{
		try
		{
			// Resets every list and stops running polling loops before the new list is built.
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();
			// For example, with root "root/" and URL "root/cats/" the list becomes ["root/",
			// "root/cats/"] and the relative path is "cats/".
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1 )
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			
			// Redraws the grid empty before the blocking category fetch.
			mAdapter.notifyDataSetChanged();
			
			mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());

			if ( mDataAlbum.size() == 0  )
			{
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				// An empty category list leads to a dialog whose OK button finishes the activity.
				showInfoNoWifi(msgTitle, msgString);
			} else {
				
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				// Must be set before getObjectList, which builds every path from it.
				strRelativePath = getRelativePath(mDataURLList);
				int iTask = 0;
				
				// At most the first 51 albums are handled: with 80 albums iMax stays 51, with 20
				// it becomes 20.
				int iMax = 51;
				int iDataCount = 0;
				if ( mDataAlbum.size() < iMax )
					iMax =  mDataAlbum.size();
				for ( int iIndex = 0; iIndex < iMax; iIndex++)
				{
						Album album = mDataAlbum.get(iIndex);
						if ( album != null )
						{
							Object arrObjects[] = getObjectList(album);
							
							String strLocalImgPath = ((String)arrObjects[1]);
							// Thumbnails already on disk are shown at once. Local mode stores the
							// full path as the cell name, remote mode stores the album name and
							// addAdapterData rebuilds the path.
							if (FileUtil.fileExist(strLocalImgPath)) 
							{
								iDataCount++;
								if ( bLocal )
									addAdapterDataLocal(strLocalImgPath);
								else
									addAdapterData( album.name );
							}
							else if (!bLocal && bConn)
							{
								// Counted before the file exists, so a pending download alone
								// prevents the "no data" toast.
								iDataCount++;
								// Start up to three downloads now; the rest are queued and started one by one as downloads finish
								if (iTask <= 2)
								{
									try
									{
										Thread.currentThread().sleep(300);
									} catch (InterruptedException e1)
									{
										e1.printStackTrace();
									}
									// Must be true before the task starts, or its polling loop
									// would exit at once and report failure.
									bIndownload = true;
									QueryImgTask qit = new QueryImgTask();
									qit.execute(arrObjects);
									iTask++;
								}
								else
									mDataAlbumProc.add(album);
								
							}
						}
				}
				// Show and dismiss are both queued messages, handled in that order after this
				// method returns on the main thread.
				myHandler.dismissMyDialog();

				Log.i(TAG, "------------> mDataImg.size() = " + mDataImg.size());
				// Reached when nothing was on disk and nothing could be downloaded, such as
				// missing files in local mode or no network.
				if ( iDataCount == 0   )
				{
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG);
					toast.show();
				} 
			}
		}catch(Exception e) {
			Log.e(TAG, "showAlbums failed", e);
			myHandler.dismissMyDialog();
			String msgString = getResources().getString(R.string.txt_no_wifi_data);
			Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Packs one download's parameters: [0] source URL, [1] local target path, [2] thread count as
	 * text, [3] album name returned in the completion message. In local mode only [1] is used,
	 * e.g. root plus "cats/" plus the album name.
	 */
	private Object[] getObjectList(Album album)
	{
		Object arrObjects[] = new Object[4];
		
		if ( bLocal )
		{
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
	
	private void clearImg()
	{
		for (int i = 0; i < mDataImg.size(); i++)
		{
			Bitmap bp = (Bitmap) mDataImg.get(i);
		}
		mDataImg.clear();
	}

	/**
	 * doInBackground starts the download and a polling thread and then returns straight away;
	 * progress and completion reach the UI through myHandler messages.
	 */
	class QueryImgTask extends AsyncTask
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

		protected void onPostExecute(String result)
		{
			myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
		}

		protected void onProgressUpdate(int iPercent)
		{
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
		}

		@Override
		protected Object doInBackground(final Object[] params)
		{
			final String bookFolderTMP = DefUtils.strWallTemp;
			// getObjectList always passes "1", so each download uses one thread.
			final int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String) params[3];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0],(String) params[1], bookFolderTMP);
			multiDownload.start();
			// Checks every 200 ms and posts the current percentage with code 2 until the download
			// reaches 100 or bIndownload is cleared.
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run()
				{
					long lastdata = 0;
					long startdata = new Date().getTime();
					while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen)
					{
						try
						{
							Thread.sleep(200);
							long currtime = new Date().getTime();
							long currData = multiDownload.getFileDownloadTotal();
							if (currData != lastdata)
								lastdata = currData;
							Message m = new Message();
							m.obj = "" + multiDownload.getPercntInt();
							m.what = 2;
							myHandler.sendMessage(m);
						} catch (InterruptedException e)
						{
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					m.arg1 = iGen;
					// A full download posts code 1 with the album name, which MyHandler handles as
					// NOTIFY_DATA; a stopped one posts 7, which it handles as DISMISS_DIALOG.
					if (multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen)
					{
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
	 * Linear search returning the first album whose name matches, or null when none does.
	 */
	public Album getAlbum(String strAlbumName)
	{
		Album albumItem = null;
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp = ((Album)mDataAlbum.get(i)).name;
			if ( strAlbumNameTmp.equals(strAlbumName)==true )
			{
				albumItem = ((Album)mDataAlbum.get(i));
				break;
			}
		}
		return albumItem;
	}
			
	/**
	 * Back finishes the activity and still passes the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
			}
			bReturn = super.onKeyDown(keyCode, event);
		} else
		{
			bReturn = super.onKeyDown(keyCode, event);
		}
		return bReturn;
	}

	/**
	 * Request 0 is the ImgActivity opened from the grid; RESULT_OK passes the result on and closes
	 * this screen too, while any other result leaves the grid open.
	 */
	@Override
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
			case Activity.RESULT_OK:
			{
				Intent i = new Intent();
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
			}
		}
	}

	private String getRelativePath(List<String> mURLList)
	{
		String relativePath = "";
		if (mURLList.size() <= 1)
		{
			relativePath = "";
		} else
		{
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size() - 1);

			relativePath = strLast.substring(strFirst.length());
		}
		return relativePath;
	}

	/**
	 * Caches the ImageView of a recycled cell so getView skips findViewById.
	 */
	public final class ViewHolder
	{
		public ImageView iv_img_cat;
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
			// position indexes mDataAlbumName, which is in step with the bitmaps shown.
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String strName = mDataAlbumName.get(position);
				// Only names containing "sm_" open the viewer, and the text after the first "sm_"
				// is passed on, e.g. "cats/sm_tiger.jpg" becomes "tiger.jpg".
				int iStart = strName.indexOf("sm_");
				if ( iStart >= 0 )
				{
					// Stops the polling threads of running downloads before leaving the grid.
					bIndownload = false;
					iStart +=  "sm_".length();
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

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Returning true consumes the long press, so it is not also handled as a click.
				return true;
			}

		});

	}

	/**
	 * Takes its count and items from mDataImg, so each notifyDataSetChanged after an add shows the
	 * new cell.
	 */
	class MyAdapter extends BaseAdapter
	{
		public MyAdapter()
		{

		}

		public int getCount()
		{
			return getSize();
		}

		public Object getItem(int iIndex)
		{
			return getElement(iIndex);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item,null);
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(TAG, "getView:pos=" + position);
			// A bitmap that failed to decode is null and leaves an empty cell.
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			return convertView;
		}
	}

	class AlbumInfo
	{
		int tag = -1;
		Album mAlbum;
		Bitmap mThumbnail;

		public AlbumInfo()
		{

		}
	}

	private int getSize()
	{
		if (mDataImg != null)
		{
			return mDataImg.size();
		}
		return 0;
	}

	private Bitmap getElement(int iIndex)
	{
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		if (mDataImg != null
				&& (iIndex >= 0 && iIndex < mDataImg.size()))
		{
			return (Bitmap) mDataImg.get(iIndex);
		}
		return null;
	}
	

	/**
	 * Returns the image field of the first album with the given name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName)
	{
		String strImgPath = "";
		for (int i = 0; i < mDataAlbum.size(); i++)
		{
			Album album = mDataAlbum.get(i);
			if ( album.name .equals(strImgName)==true )
			{
				strImgPath = album.image;
				break;
			}
		}
		return strImgPath;
	}
	
	/**
	 * Adds the name and the decoded bitmap together so the two lists stay index-aligned.
	 * decodeFile returns null for an unreadable file, and that null is still added, keeping
	 * positions in line.
	 */
	private void addAdapterData(String strImgName)
	{
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath + strRelativePath + strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = "+ strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Same as addAdapterData, except the given path is already complete and is stored as the cell
	 * name.
	 */
	private void addAdapterDataLocal(String strImgPath)
	{
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = "+ strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Created in a field initializer on the main thread, so its messages run there and may change
	 * views and start tasks.
	 */
	class MyHandler extends Handler
	{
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
		
		
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
			case SHOW_DIALOG:
				if (dialog != null)
				{
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
				{
					dialog.dismiss();
				}
				if (message.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
				{
					QueryImgTask qitNext = new QueryImgTask();
					qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
					mDataAlbumProc.remove(0);
				}
				break;
				
			// Shows the text stored under INFO in the message bundle; both buttons only close the
			// dialog.
			case SHOW_MSG:
				Bundle bundle = message.getData();
				if (bundle != null)
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this).setTitle("Message:").setIcon(R.drawable.toast_warnning);
					alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
					alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener()
					{	public void onClick(DialogInterface dialog, int which) {}});
					alertBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{		public void onClick(DialogInterface dialog, int which) {}});
					alertBuilder.show();
				}
				break;
				
			// Each finished download starts at most one queued album, so no more than three
			// downloads started from showAlbums run at once.
			case NOTIFY_DATA:
				if (dialog != null)
					dialog.dismiss();
				if (message.arg1 != iDownloadGen)
					break;
				String strImgName = (String) message.obj;
				addAdapterData(strImgName);
				if ( mDataAlbumProc.size() > 0 )
				{
					QueryImgTask qit = new QueryImgTask();
					Album album = (Album)mDataAlbumProc.get(0);
					qit.execute(getObjectList( album ));
					mDataAlbumProc.remove(0);
				}
				
				break;
			}
			super.handleMessage(message);
		}
	}

    public boolean onCreateOptionsMenu(Menu menu) 
    {
                // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
            return super.onCreateOptionsMenu(menu);
     }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
            super.onOptionsItemSelected(item);
            switch (item.getItemId())
            {
            // A null or empty bookmark shows the "already saved" text without writing anything.
            case R.id.savegrid:
            {
            	String msgString = "";
            	if ((strBookMark != null )&&(strBookMark.equals("")==false))
            	{
            		//add to bookmark
            		if ( setBookMark() == true ) 
            		{
            			msgString = getResources().getString(R.string.txt_album_save);
            		} 
            		else
            		{			// Exist!
            			msgString = getResources().getString(R.string.txt_album_save_exist);
            		}
            	} else {
					msgString = getResources().getString(R.string.txt_album_save_exist);
            	}
				Toast toast = Toast.makeText(getApplicationContext(),msgString, Toast.LENGTH_LONG);
				toast.show();
            	break;
            }
            }
            return true;
   }
    
	/**
	 * Stores the bookmark in bookmark.xml under the download folder; true from add is shown as
	 * saved, false as already present.
	 */
	public boolean setBookMark()
	{
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload+"bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
	}  
	
	/**
	 * Pressing OK finishes the activity, returning to the previous screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) 
	{
		new AlertDialog.Builder(this).setTitle(msgTitle)
				.setMessage(msgString).setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								finish();
							}
						}).show();
	}
	
	@Override
	public void onResume()
	{
       Log.i(TAG, "-------------- OnResume called !");  		
       // Skips the resume that follows onCreate; later resumes, such as returning from ImgActivity
       // without RESULT_OK, reload the albums from the original URL.
       if ( bResume )
       {
    	   showAlbums(this.strWebImgRootURLOriginal);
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
