/*
 * Shows a grid of thumbnails for the album URL passed in the launching Intent, decoding images
 * already under the wallpaper download folder and fetching missing ones in the background.
 * showAlbums resets every list, asks Protocals for the album list and, for up to 51 entries,
 * either decodes the local file into the grid or starts or queues a QueryImgTask. Each task polls
 * its download on a helper thread and posts NOTIFY_DATA or DISMISS_DIALOG to MyHandler, which adds
 * the thumbnail on the main thread and starts the next queued album. iDownloadGen rises on every
 * reload and on destroy, so messages from older tasks are dropped. Tapping a thumbnail opens
 * ImgActivity, whose RESULT_OK also closes this screen.
 */
package com.quarilio.hypnotize.wallpaper;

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

import com.quarilio.hypnotize.R;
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
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt = false;
    
	private MyAdapter	mAdapter;
	private GridView	mGridView;
	private ProgressDialog dialog;
	private ProgressBar mProgress;
	private RelativeLayout mProgressLayout;
	private TextView	mDownloadPercent;
	
	/**
	 * Set to the download folder in initData; remote thumbnails are saved and read at mPath plus
	 * strRelativePath plus the album name.
	 */
	private static String		mPath;
	/**
	 * Set true when a download task starts and cleared on reload, on destroy and on a thumbnail
	 * tap; polling threads stop as soon as it is false.
	 */
	private volatile boolean		 bIndownload = false;	
	/**
	 * Generation counter: each QueryImgTask copies it when constructed and tags its final message
	 * with it in arg1, so a reload or destroy makes those messages stale.
	 */
	private volatile int iDownloadGen = 0;
	/**
	 * Decoded Bitmaps in grid order; the adapter reads it, and index i always matches index i of
	 * mDataAlbumName because both are appended together.
	 */
	private List 		mDataImg	= new ArrayList();
	/**
	 * Album names in remote mode or full file paths in local mode, read by position in the click
	 * handler.
	 */
	private List<String> mDataAlbumName	= new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum	= new ArrayList<Protocals.Album>();
	/**
	 * FIFO queue of albums waiting for a free download slot; the head is removed each time
	 * MyHandler starts its task.
	 */
	private List<Protocals.Album> mDataAlbumProc	= new ArrayList<Protocals.Album>();
	/**
	 * Holds the base (home root or download folder) and the current URL; getRelativePath cuts the
	 * base off the URL.
	 */
	private List<String> mDataURLList	= new ArrayList<String>();
    private String strRelativePath = "";
    private String strWebImgRootURL = "";
    private String strWebImgRootURLOriginal = "";
    /**
     * False until the first onResume, so the initial load from onCreate is not repeated.
     */
    private Boolean  bResume = false;
    private String strBookMark = "";
    private Boolean bLocal = false;
    private MyHandler myHandler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fullScreen();
        setContentView(R.layout.wp_grid);
        initView();
        initData();
        
        Intent intent=getIntent();
        Bundle bundle = intent.getExtras();
        // strWebImgRootURL may be changed later, so the original is kept for the reload in
        // onResume.
        strWebImgRootURL = bundle.getString("url");
        strWebImgRootURLOriginal = strWebImgRootURL;
        strBookMark = bundle.getString("bookmark");
        showAlbums(strWebImgRootURL);
                
        Animation anim_fromtop = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        mGridView.startAnimation(anim_fromtop);
        
    }
    
    /**
     * Rebuilds the grid for strURL. Every list is cleared first, because this also runs on each
     * onResume after the first one. Any exception ends the load with a message, so a failure leaves the grid empty
     * or half filled.
     */
    private void showAlbums(String strURL) {
    	try {
	    	mDataAlbum.clear();
	    	mDataAlbumName.clear();
	    	mDataAlbumProc.clear();
	    	clearImg();
	   	
	    	// Clearing the flag and bumping the generation makes running polling threads exit and
	    	// makes MyHandler ignore their later messages.
	    	bIndownload = false;
	    	iDownloadGen++;
	
	        mDataURLList.clear();
	        // A URL containing the download folder path means local browsing, so the relative path
	        // is measured from that folder instead of the home root. Example: if the base is 10
	        // characters and the URL is those 10 characters followed by "cats/", strRelativePath
	        // becomes "cats/".
	        if(strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
	        	bLocal = true;
	        	mDataURLList.add(DefUtils.strWallDownload);
	        } else {
	        	mDataURLList.add(Protocals.strHomeRootURL);
	        }
	        		
	        
	        mDataURLList.add(strWebImgRootURL);
	
	        // Redraws the now empty grid before the possibly slow album query.
	        mAdapter.notifyDataSetChanged();
    		
	    	mDataAlbum = Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL,DefUtils.strWallLocal);
        	Log.i(TAG,"------------> mDataAlbum.size() = "+mDataAlbum.size());
        	Log.i(TAG,"------------> mDataImg.size()begin = "+mDataImg.size());
	    	
		    // An empty album list shows an alert whose OK button finishes the activity.
		    if(mDataAlbum.size() == 0) {
		        String msgTitle = getResources().getString(R.string.title_notice);
		       	String msgString = getResources().getString(R.string.txt_no_wifi_data);
		        showInfoNoWifi(msgTitle,msgString);
		    } else {    	
		    	// Network state is checked once and reused for every album in the loop.
		    	Boolean bConn = NetworkUtil.isNetworkAvailable(this);
		    	// Posted through the handler, so the dialog appears only after showAlbums returns
		    	// to the main loop.
		    	myHandler.showMyDialog();
		    	Log.i(TAG,"getRelativePath = " + getRelativePath(mDataURLList));
		    	strRelativePath = getRelativePath(mDataURLList);
	        	        	
		    	Protocals.Album album;
		    	Object[] arrObjects;
		    	int iDataCount = 0;
		    	int iTask = 0;
		    	
		    	// At most 51 albums are considered: with 80 entries iMax stays 51, with 20 it
		    	// becomes 20.
		    	int iMax = 51;
		    	if(mDataAlbum.size() < iMax) {
		    		iMax = mDataAlbum.size();
		    	}
		    	for(int iIndex=0;iIndex < iMax;iIndex++) {
					album = mDataAlbum.get(iIndex);
					if(album != null) {
						arrObjects = getObjectList(album);
	
						String strLocalImgPath = (String) arrObjects[1];
						// The canonical-path check drops any album whose local path resolves
						// outside the download folder, for example a name containing "..".
						if(!isInsideFolder(strLocalImgPath, DefUtils.strWallDownload)) {
							continue;
						}
						// An existing file is decoded at once; local mode passes the full path,
						// remote mode passes the album name and addAdapterData rebuilds the path.
						if( FileUtil.fileExist(strLocalImgPath) ) {
							iDataCount++;
							if(bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							// A missing file is fetched only in remote mode with network;
							// otherwise it is skipped and not counted.
							if( (bLocal == false) && (bConn == true) ) {
								iDataCount++;
								// at most three downloads start at once, the rest are queued
								if(iTask <= 2) {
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
				// sendEmptyMessage leaves arg1 at 0 while iDownloadGen is at least 1 here, so this
				// dismissal only closes the dialog and starts no queued download.
				myHandler.dismissMyDialog();

        	Log.i(TAG,"------------> mDataImg.size() = "+mDataImg.size());
	    	// iDataCount counts decoded files plus started or queued downloads, so the toast
	    	// appears only when nothing at all can be shown.
	    	if( iDataCount == 0) {
	        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
	            Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	            toast.show();
	    	}
		    }
    	} catch (final Exception e) {
    		Log.e(TAG, "showAlbums failed", e);
    		myHandler.dismissMyDialog();
    		Toast.makeText(getApplicationContext(),
    				getResources().getString(R.string.txt_no_wifi_data),
    				Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Builds the four task arguments: [0] remote URL, [1] local target path, [2] downloader thread
     * count as a string ("1"), [3] album name. In local mode only [1] carries a value.
     */
    private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects = new Object[4];

		
    	if(bLocal) {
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
    	Log.i(TAG,"arrObjects[0] = " + (String) arrObjects[0]);
    	Log.i(TAG,"arrObjects[1] = " + (String) arrObjects[1]);
    	Log.i(TAG,"arrObjects[2] = " + (String) arrObjects[2]);
    	return arrObjects;
    }
    
    /**
     * Compares canonical paths; the appended separator keeps a sibling such as "/x/wall2/a" from
     * matching base "/x/wall". An IOException while resolving counts as outside.
     */
    private boolean isInsideFolder(String strPath, String strBase) {
    	try {
    		String base = new File(strBase).getCanonicalPath();
    		String target = new File(strPath).getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.equals(base) || target.startsWith(prefix);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Nulling the loop variable changes nothing; clear() is what drops the list's references to
     * the Bitmaps.
     */
    private void clearImg() {
    	for(int i=0;i<mDataImg.size();i++) {
    		Bitmap tmpBitmap = (Bitmap) mDataImg.get(i);
    		tmpBitmap = null;
    	}
    	mDataImg.clear();
    }
    
    /**
     * Returns the last entry with the first entry's length cut off, assuming the last starts with
     * the first; with fewer than two entries it returns "". A last entry shorter than the first
     * throws StringIndexOutOfBoundsException, which showAlbums catches.
     */
    private String getRelativePath(List<String> mURLList) {
    	String relativePath = "";
    	
    	if(mURLList.size() <= 1) { return relativePath; }
    	
    	String strFirst = mURLList.get(0);
    	String strLast = mURLList.get(mURLList.size() -1);
    	
    	int iPos = strFirst.length();
    	relativePath = strLast.substring(iPos);
    	return relativePath;
    }
    
    private void initData() {
    	// The dialog must exist before any SHOW_DIALOG or DISMISS_DIALOG message arrives.
    	dialog = new ProgressDialog(this);
        mPath = DefUtils.strWallDownload;
    }

    private void initView() {    	
    	mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
    	mProgress = (ProgressBar) findViewById(R.id.img_progressbar);
    	mDownloadPercent = (TextView) findViewById(R.id.txt_progress);    	
    	mGridView = (GridView) findViewById(R.id.grid);
        mAdapter	= new MyAdapter();
    	mGridView.setAdapter(mAdapter);
    	
    	mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    			Intent intent = new Intent();
                Bundle bundle = new Bundle();

                String strName = mDataAlbumName.get(position);
                
                // Only names containing "sm_" open the viewer, which gets the text after the first
                // "sm_": "sm_cat.jpg" gives "cat.jpg". Other names, such as local paths without
                // that marker, do nothing.
                int iStart = strName.indexOf("sm_");
                if(iStart >= 0) {
	                // Stops the polling threads of running downloads before the viewer opens.
	                bIndownload = false;            
	            	iStart += "sm_".length();
	            	
	                bundle.putString("album_name", strName.substring(iStart));
	                bundle.putInt("image_pos", position);
	                bundle.putString("base_url", strWebImgRootURL);
	                bundle.putString("bookmark", strBookMark);                
	                intent.putExtras(bundle);
	                intent.setClass(GridActivity.this, ImgActivity.class);
                   // Request code 0 is the one onActivityResult reacts to.
                   startActivityForResult(intent,0);
                }
    		}
    	});
    	
    	mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    	{
    		public boolean onItemLongClick(AdapterView<?> parent, final View view,int position, long id) {
    			// Consumes long clicks without any action, so they never turn into a normal click.
    			return true;
    		}
    	});
    }
    
    /**
     * Linear search returning the first album with that exact name, or null if none matches.
     */
    public Protocals.Album getAlbum(String strAlbumName) {
    	String strAlbumNameTmp = "";
    	Protocals.Album album = null;
		for(int i=0;i<mDataAlbum.size();i++) {
    		strAlbumNameTmp = mDataAlbum.get(i).name;
    		if(strAlbumNameTmp.equals(strAlbumName)) {
        		album = mDataAlbum.get(i);
    			return album;
    		}
    	}
    	return album;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      boolean bResult;
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
        // The back key finishes the activity and is then still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          finish();
        }
        bResult = super.onKeyDown(keyCode, event);
      }
      else
      {
        bResult = super.onKeyDown(keyCode, event);
      }
      return bResult;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"GridActivity.requestCode = " + requestCode);
        Log.i(TAG,"GridActivity.resultCode = " + resultCode);
        
        switch(requestCode) {
          case (0) : { 
            switch(resultCode) {
            // When ImgActivity returns RESULT_OK, this activity returns RESULT_OK to its own
            // caller and closes; other results leave it open.
            case (RESULT_OK) : {
            	Intent intentA = new Intent();
            	setResult(RESULT_OK, intentA);
            	finish();
              break;
            }
          }
          break;
        }
      }
    }    

    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) {
    	// With a non-empty bookmark the result of setBookMark picks the message; an empty or null
    	// bookmark shows the same "already exists" text as a failed add.
    	case R.id.savegrid: {
    		String msgString;
    		if(strBookMark != null && !strBookMark.equals("")) {
    			if(setBookMark()) {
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
    	}
    	default:
    		break;
    	}
    	// Returns true for every menu item, including ones not handled here.
    	return true;
    }

    public boolean setBookMark() {
    	// Stores the bookmark in bookmark.xml in the download folder and returns whatever
    	// BookMarkUtil.add reports.
    	BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
    	return bUtil.add(strBookMark);
    }

    public void showInfoNoWifi(String msgTitle, String msgString) {
    	new AlertDialog.Builder(this)
    	.setTitle(msgTitle)
    	.setMessage(msgString)
    	.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	})
    	.show();
    }

    @Override
    public void onResume() {
    	Log.i(TAG,"-------------- OnResume called !");
    	// reload the albums when coming back, but not on the first resume after onCreate
    	if(bResume) {
    		// The reload uses the URL from the launching Intent, not any later value of
    		// strWebImgRootURL.
    		showAlbums(strWebImgRootURLOriginal);
    	} else {
    		bResume = true;
    	}
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Same reset as in showAlbums, so polling threads exit and late messages are ignored;
        // clearing the queue keeps MyHandler from starting more tasks.
        bIndownload = false;
        iDownloadGen++;
        mDataAlbumProc.clear();
        super.onDestroy();
    }

    /**
     * Backed by mDataImg: getCount is its size and getView shows the Bitmap at the position.
     */
    class MyAdapter extends BaseAdapter    {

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
    		ViewHolder holder;
    		// A recycled cell keeps its ViewHolder in the view tag, so findViewById runs only for
    		// new cells.
    		if (convertView == null) {
    			holder	= new ViewHolder();
    			convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
    			holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
    			convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}        
		Log.i(TAG,"getView:pos=" + position);
    	Bitmap cImg = getElement(position);
    	// A null Bitmap, from a failed decode or an out-of-range position, leaves the cell empty.
    	holder.iv_img_cat.setImageBitmap(cImg);

    	return convertView;
    	}
    }
    
    public final class ViewHolder {
    	public ImageView iv_img_cat;
    }
    
    private int getSize() {
    	int iSize = 0;
    	if(mDataImg != null) iSize = mDataImg.size();
    	return iSize;
    }
    
    private Bitmap getElement(int iIndex) {
    	Log.i(TAG,"-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
     	// Out-of-range indexes return null instead of throwing.
     	if( (mDataImg != null) && (iIndex >= 0) && (iIndex < mDataImg.size()) ) {
     		return (Bitmap) mDataImg.get(iIndex);
     	} else return null;
    }
    
    /**
     * Returns the image field of the first album with that name, or "" when none matches.
     */
    private String GetImagePathByName(String strImgName) {
    	String image = "";
    	for(int i=0;i<mDataAlbum.size();i++) {
    		Protocals.Album album = (Protocals.Album) mDataAlbum.get(i);
    		if(album.name.equals(strImgName)) {
       			image = album.image;
       			return image;
    		}
    	}
    	return image;
    }
    
    private void addAdapterData(String strImgName) {
    	// The name is appended before the Bitmap so both lists keep the same indexes; decodeFile
    	// returns null for a missing or unreadable file, and that null is still added.
    	mDataAlbumName.add(strImgName);
    	String strImgPath = mPath + strRelativePath + strImgName;
    	Log.i(TAG,"addAdapterData: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);        
        mDataImg.add(pngBM);
    	mAdapter.notifyDataSetChanged();
    }
    
    private void addAdapterDataLocal(String strImgPath) {
    	mDataAlbumName.add(strImgPath);
    	Log.i(TAG,"addAdapterDataLocal: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);        
        mDataImg.add(pngBM);
    	mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Created with the activity, so every message, including those posted from download threads,
     * is handled on the main thread.
     */
    class MyHandler extends Handler{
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
 	 
        //通知更新
        private void notifyDataSetChanged() {
          Message msg = new Message();
          msg.what	= NOTIFY_DATA;
          sendMessage(msg);
        }

        //显示加载对话框
        private void showMyDialog() {
          sendEmptyMessage(SHOW_DIALOG);
        }
        
        //关闭加载对话框
        private void dismissMyDialog() {
          sendEmptyMessage(DISMISS_DIALOG);
        }
 	 
        //重写了handleMessage()方法来表示新建的继承自Handler的内部类我们收到了消息该干什么。
        public void handleMessage(Message msg)    {
	    	      
	      String strImgName = "";
	      switch (msg.what) {
	      case DISMISS_DIALOG: {
	    	  if (dialog != null) {
	    	      dialog.dismiss();
	    	  }
	    	  // A queued download starts only for a message from the current generation while
	    	  // downloads are active, so a failed or cancelled download frees its slot only within
	    	  // the same load.
	    	  if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
	    	  	QueryImgTask qitNext = new QueryImgTask();
	    	  	qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
	    	  	mDataAlbumProc.remove(0);
	    	  }
	      }
	      break; 
	      case SHOW_DIALOG: {
	    	  if (dialog != null) {
	    		  dialog.setMessage("Loading...");
	    		  dialog.show();
	    	  }
	      }
	      break;	      
	      
	      case SHOW_MSG:
	        // Shows the text stored under INFO in the message data.
	        Bundle bundle = msg.getData(); 
	        
	        if(bundle != null) {
	          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
	          .setTitle("Message:")
	          .setIcon(R.drawable.toast_warnning);
	          alertBuilder = alertBuilder.setMessage(bundle.getString(INFO)); 
	          alertBuilder = alertBuilder.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	return;
	              }
	          }); 
	          alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	          }).show();
	        }
      	break;
	      case NOTIFY_DATA:
  	          if (dialog != null) {
  	              dialog.dismiss();
  	          }
  	          // The dialog is closed even for a stale message, but its thumbnail is dropped so
  	          // results from an earlier load never enter the current grid.
  	          if (msg.arg1 != iDownloadGen)
  	          	break;
	          strImgName = (String) msg.obj;
	          addAdapterData(strImgName);
	          
	          // start the next queued download
	          if(mDataAlbumProc.size() > 0) {
	  			QueryImgTask qit = new QueryImgTask();
	  			Protocals.Album album = (Protocals.Album)mDataAlbumProc.get(0);
	   			qit.execute(getObjectList(album));
    			mDataAlbumProc.remove(0);
	          }
	        break;

	      default:
	        break;
	      }
	      super.handleMessage(msg);
        }
    }

	class AlbumInfo {
        Protocals.Album mAlbum;
        Bitmap mThumbnail;
        int tag = -1;
    }
        
	class QueryImgTask extends AsyncTask
	{
	     /**
	      * Copied on the main thread when the task is constructed; the polling thread compares it
	      * with iDownloadGen to detect a reload.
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
	
	     //UI 操作
	     protected void onPostExecute(String strtxt) {
	    	 myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
	     }
	
	     protected void onProgressUpdate(int iPercent) {
	    	 Message m = new Message();
	    	 m.what = MyHandler.SHOW_DIALOG;
	             m.obj = iPercent + "%";
	             myHandler.sendMessageDelayed(m, 0);
	     }

	     //执行耗时操作
	     protected Object doInBackground(Object[] arrParams) {

	    	 String bookFolderTMP = DefUtils.strWallTemp;
		     // arrParams comes from getObjectList: [2] is parsed as the downloader thread count,
		     // [3] is the name reported on success.
		     int startThread = Integer.parseInt((String)arrParams[2]);
		     System.out.println((String)arrParams[0]);
		     System.out.println((String)arrParams[1]);
		     System.out.println(bookFolderTMP);
		     final String strAlbumImage = (String)arrParams[3];
		     
		     // Downloads from arrParams[0] to arrParams[1], using the temp folder from DefUtils.
		     final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, 	                   (String)arrParams[0], (String)arrParams[1], bookFolderTMP);
		     multiDownload.start();

		    		// doInBackground returns right after starting this thread, so the download
		    		// keeps running after the AsyncTask itself has finished.
		    		Thread tdDownload = new Thread(new Runnable() {
					public void run() {
						long currData = 0;
				    	long lastdata = 0;
				    	new Date().getTime();

				    		// Every 200 ms a progress message is posted until the download reaches
				    		// 100 percent, downloads are stopped or a reload changes the
				    		// generation.
				    		while (( multiDownload.getPercntInt() < 100 ) && bIndownload && iGen == iDownloadGen) {
						    try {
						    	Thread.sleep(200);
							    new Date().getTime();
							    currData = multiDownload.getFileDownloadTotal();
							    if(currData != lastdata){ lastdata = currData;}
								Message m = new Message();
								m.obj = multiDownload.getPercntInt() + "";
								m.what = MyHandler.SHOW_PROGRESSBAR;
								myHandler.sendMessage(m);
						    } catch (InterruptedException e) {
				    			Message m = new Message();
				    			// An interrupted sleep posts a message with code -1, which
				    			// handleMessage takes to its default branch; polling then goes on.
				    			m.what = -1;
				                myHandler.sendMessage(m);
						    }

					    }
				    		
			    		Message m = new Message();
			    		// The generation tag lets MyHandler ignore this result if a reload
			    		// happened meanwhile.
			    		m.arg1 = iGen;
			    		// Only a complete download that was not cancelled adds a thumbnail.
			    		// Otherwise the dialog is dismissed and the slot is freed.
			    		if((multiDownload.getPercntInt() == 100) && bIndownload && iGen == iDownloadGen) {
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
}
