/*
 * Displays a grid of album thumbnails for one category URL, using files already on disk or
 * downloading the missing ones. showAlbums fetches the album list through Protocals, decodes
 * images already in the local folder, starts up to three downloads directly and queues the rest in
 * mDataAlbumProc. Each QueryImgTask starts a MultiDownloadNew plus a polling thread that reports
 * to MyHandler on the UI thread; the handler adds the finished thumbnail and launches the next
 * queued album. iDownloadGen tags each load so messages from an earlier load are ignored. Tapping
 * a thumbnail opens ImgActivity, and an OK result from it closes this screen too.
 */
package com.quarilio.racing.wallpaper;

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

import com.quarilio.racing.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.utils.NetworkUtil;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.Protocals.Album;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GridActivity extends BaseImgActivity {
    private static final String TAG = "GridActivity";
    private GridView mGridView;
    private MyAdapter mAdapter;
    /**
     * Cleared to stop download polling loops and read from those polling threads, hence volatile;
     * the DISMISS_DIALOG branch also requires it before advancing the queue.
     */
    private volatile boolean bIndownload = false;
    /**
     * Load generation, bumped by every showAlbums call and by onDestroy. Each QueryImgTask
     * captures the value at creation, and its messages are acted on only while it still matches,
     * so results from an earlier load or a destroyed screen are dropped.
     */
    private volatile int iDownloadGen = 0;
    private static final int NumPerPage = 100;
    /**
     * Decoded thumbnails backing the adapter; kept in step with mDataAlbumName because both are
     * appended together, so one grid position indexes both lists.
     */
    private List mDataImg = new ArrayList();
    private List<String> mDataAlbumName = new ArrayList<String>();
    private List<Album> mDataAlbum = new ArrayList<Album>();
    /**
     * Albums waiting for a running download to end; MyHandler takes them from the front.
     */
    private List<Album> mDataAlbumProc = new ArrayList<Album>();
    /**
     * Holds two entries, the root (download folder or home URL) and the current URL;
     * getRelativePath strips the first from the second.
     */
    private List<String> mDataURLList = new ArrayList<String>();
    private static boolean bPageInterrupt;
    private ProgressDialog dialog;

    private String strRelativePath = "";
	/**
	 * Static base folder for remote thumbnails, set to the download folder in initData.
	 */
	private static String mPath;

    private String strWebImgRootURL = "";
    /**
     * URL received at launch; onResume reloads from it.
     */
    private String strWebImgRootURLOriginal = "";
    
    private TextView mDownloadPercent;
    private ProgressBar mProgress;
    private RelativeLayout mProgressLayout;
    
    /**
     * False until the first onResume, so the load already done in onCreate is not repeated at
     * once.
     */
    private Boolean bResume = false;
   
    private String strBookMark = "";
    private Boolean bLocal = false;

    private MyHandler myHandler = new MyHandler();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        fullScreen();

        setContentView(R.layout.wp_grid);

        initView();
		initData();

 		// The launching intent must carry extras with "url", since a null bundle throws here;
 		// "bookmark" may be null, which onOptionsItemSelected checks.
 		Intent intent = this.getIntent();  
 		Bundle bundle =  intent.getExtras();
 		strWebImgRootURL = bundle.getString("url");
 		strWebImgRootURLOriginal = strWebImgRootURL;
 		strBookMark = bundle.getString("bookmark");
 		
 		showAlbums(strWebImgRootURL);
        //GridView动画
		 Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		 mGridView.startAnimation(anim);
	}
	
	/**
	 * Clears the lists and queue, starts a new generation, rebuilds mDataURLList and the relative
	 * path, then loads the album list for strURL and fills the grid. Any exception is logged, the
	 * dialog is dismissed and a no-data toast is shown.
	 */
	private void showAlbums(String strURL) {
		
        try {
        	mDataAlbum.clear();
        	mDataAlbumName.clear();
        	mDataAlbumProc.clear();
        	clearImg();
        	bIndownload = false;
        	// Starts a new generation so threads and messages from any earlier load stop or are
        	// ignored.
        	iDownloadGen++;
        	
        	mDataURLList.clear();
	        // A URL containing the download folder path means browsing files already on disk:
	        // nothing is downloaded and images are added by full path.
	        if(strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1) {
	            bLocal = true;
	            mDataURLList.add(DefUtils.strWallDownload);
	        } else {
	        	mDataURLList.add(Protocals.strHomeRootURL);
	        }
	        mDataURLList.add(strWebImgRootURL);
	        
	        mAdapter.notifyDataSetChanged();
	        
	      	// getCategories receives the home root and the local wall folder; an empty result
	      	// leads to a dialog whose OK button closes the activity.
	      	mDataAlbum = Protocals.getInstance().getCategories(strURL, Protocals.strHomeRootURL, DefUtils.strWallLocal);
	      	
	   		final String TAG = "GridActivity";
	   		Log.i(TAG, "------------> mDataAlbum.size() = " + mDataAlbum.size());


	    	Log.i(TAG, "------------> mDataImg.size()begin = " + mDataImg.size());
	      	
	      	if(mDataAlbum.size() == 0) {
	            String msgTitle = getResources().getString(R.string.title_notice);
	        	String msgString = getResources().getString(R.string.txt_no_wifi_data);
	        	
	        	showInfoNoWifi(msgTitle, msgString);
	        	
	      	} else {
	      		
	      		//判断网络是否连通
	        	Boolean bConn = NetworkUtil.isNetworkAvailable(this);
		  		// Both this and the dismiss below only queue messages, which the UI thread handles
		  		// after this method returns.
		  		myHandler.showMyDialog();
		  		
	            Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
	            strRelativePath = getRelativePath(mDataURLList);
	
	          	int iTask = 0;
	          	// Only the first 51 albums at most are considered, including those queued.
	          	int iMax = 51;
	          	int iDataCount = 0;
	          	
	          	if(mDataAlbum.size() < iMax) {
	          		iMax = mDataAlbum.size();
	          	}
	          	
	          	for(int iIndex=0;iIndex<iMax;iIndex++) {
	          		Album album = mDataAlbum.get(iIndex);
	            	
	            	if(album != null){
	            		// Holds [0] remote URL, [1] local path, [2] a thread-count string and [3]
	            		// the album name; see getObjectList.
	            		Object[] arrObjects = getObjectList(album);
	
	                	String strLocalImgPath = (String)arrObjects[1];
	                	String strLocalFolder = (bLocal ? DefUtils.strWallDownload : mPath) + strRelativePath;
	                	// Skips any album whose name would resolve outside the current folder, for
	                	// example one containing "..".
	                	if(!isInsideFolder(strLocalFolder, strLocalImgPath)) {
	                		continue;
	                	}
	                	
	                	// Already on disk, so it is decoded straight away without a download.
	                	if(FileUtil.fileExist(strLocalImgPath)){
	                		iDataCount++;
	                		if(bLocal){
	                			addAdapterDataLocal(strLocalImgPath);
	                		} else {
	                			addAdapterData(album.name);
	                		}
	                   	} else {
	                  		//不是本地图片并且可以连通网络则查询网络图片
	                  		if(!bLocal && bConn) {
	                  			iDataCount++;
	                  			//前三个任务直接下载，其余排队
	                  			if(iTask <= 2) {
	                	
		                  			try {
		                			// Pauses the calling UI thread for 300 ms before each of the
		                			// first three downloads.
		                			Thread.currentThread(); 
		                			Thread.sleep(300);
		                  			} catch (InterruptedException e) {
		                                e.printStackTrace();
		                  			}
		                  			
			            	    	// Must be true before the task starts, or its polling loop
			            	    	// exits at once.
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
	          	// Counts files found plus downloads started or queued; zero means nothing could be
	          	// shown.
	          	if(iDataCount == 0){
	            	String msgString = getResources().getString(R.string.txt_no_wifi_data);
	            	Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
	        		toast.show();
	          	}
	      	}
      	
        } catch(Exception e){
            Log.e(TAG, "showAlbums failed", e);
            myHandler.dismissMyDialog();
            Toast.makeText(getApplicationContext(),
            		getResources().getString(R.string.txt_no_wifi_data),
            		Toast.LENGTH_LONG).show();
      	}
	}
	
	/**
	 * Builds the argument array for QueryImgTask and the local path for the existence check. Local
	 * mode fills only the path, while remote mode adds the URL, thread count and album name.
	 */
	private Object[] getObjectList(Album album) {
  		
  		Object[] arrObjects = new Object[4];
  		
  		//本地
      	if(bLocal){
      		arrObjects[0] = "";
      		arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;
      		arrObjects[2] = "";//tag
      		arrObjects[3] = "";//album_name
      	} else {
      		arrObjects[0] = strWebImgRootURL + album.name;
          	arrObjects[1] = mPath + strRelativePath + album.name;
          	// Parsed with Integer.parseInt in doInBackground and passed as the first
          	// MultiDownloadNew argument; the empty local value is never parsed because local
          	// albums never start a download.
          	arrObjects[2] = String.valueOf(1);//tag
          	arrObjects[3] = album.name;//album_name
      	}
      	
      	final String TAG = "GridActivity";
      	Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
      	Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
      	Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
      	
      	return arrObjects;
  	}
	
    /**
     * Empties mDataImg before a reload; the loop only reads each entry.
     */
    private void clearImg() {
 	   
        Bitmap map = null;
        for (int i = 0; i < mDataImg.size(); i++) {
           map = (Bitmap) mDataImg.get(i);
        }
        mDataImg.clear();
    }
 
    /**
     * Cuts off as many leading characters as the first entry has: a 10-character root and a
     * 15-character URL give the URL's last 5 characters. It relies on the last entry starting with
     * the first. Zero or one entries yield an empty string.
     */
    private String getRelativePath(List<String> mURLList) {
   	 
    	if(mURLList.size() <= 1) {
    		return "";
    		
    	} else {
    		String strFirst = mURLList.get(0);
    		String strLast = mURLList.get(mURLList.size()-1);
    		
    		return strLast.substring(strFirst.length());
    	}
    }

    /**
     * Resolves both paths canonically, so "." and ".." segments and links are removed before
     * comparing, and accepts the folder itself or anything beneath it.
     */
    private static boolean isInsideFolder(String strFolder, String strPath) {
    	try {
    		String strBase = new File(strFolder).getCanonicalPath();
    		String strTarget = new File(strPath).getCanonicalPath();
    		// Appending the separator stops a sibling folder such as "wallx" from matching base
    		// "wall".
    		return strTarget.equals(strBase) || strTarget.startsWith(strBase + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
 
    /**
     * Must run before showAlbums, which uses mPath and, through MyHandler, the dialog.
     */
    private void initData() {
    	
        dialog = new ProgressDialog(this);
        
		mPath = DefUtils.strWallDownload;
 
    }
	
	private void initView() {
        mProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
        mProgress =(ProgressBar) this.findViewById(R.id.img_progressbar);
        mDownloadPercent = (TextView) this.findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Position indexes mDataAlbumName, which matches the grid order of mDataImg.
                String strName = mDataAlbumName.get(position);
                int iStart;
                // Only names containing "sm_" open the viewer, receiving the text after the first
                // "sm_": "a_sm_b.jpg" gives "b.jpg".
                if((iStart = strName.indexOf("sm_")) >= 0){                	
                	// Stops running polling loops without advancing the queue; onResume reloads on
                	// return.
                	bIndownload = false;
                	strName = strName.substring(iStart+"sm_".length());
                    bundle.putString("album_name", strName);
                    bundle.putInt("image_pos", position);
                    bundle.putString("base_url", strWebImgRootURL);
                    bundle.putString("bookmark", strBookMark);
                    intent.putExtras(bundle);
                    
                    intent.setClass(GridActivity.this, ImgActivity.class);
                    // Request code 0 is matched in onActivityResult.
                    startActivityForResult(intent, 0);

                }
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
	}
 
    /**
     * Linear search by exact name over the current album list; returns the first match or null.
     */
    public Album getAlbum(String strAlbumName) {
    	for(int i=0;i<mDataAlbum.size();i++){
    		Album album = mDataAlbum.get(i);
    		String strAlbumNameTmp = album.name;
    		if(strAlbumNameTmp.equals(strAlbumName)) {
    			return album;
    		}
    	}
    	return null;
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back closes the screen, and super still gets the key.
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
    	super.onActivityResult(requestCode, resultCode, intent);  

    	final String TAG = "GridActivity";
    	Log.i(TAG, "GridActivity.requestCode = " + requestCode);
    	Log.i(TAG, "GridActivity.resultCode = " + resultCode);
    	switch (requestCode) {
    	case (0):

    		switch (resultCode) {
    		// The viewer reporting OK closes this screen as well and passes RESULT_OK up to its
    		// own caller.
    		case (RESULT_OK):  

    			Intent intentA = new Intent();
    			setResult(RESULT_OK, intentA);

                finish();                	

    			break;

    		default:

    			break;
    		}
    	default:
    		break;
    	}
    }   
    
    private int getSize() {
        // Item count for MyAdapter.
        return mDataImg != null ? mDataImg.size() : 0;
    }

    private Bitmap getElement(int iIndex) {
    	final String TAG = "GridActivity";
	   	Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size="+mDataImg.size());
        // An index outside the list returns null instead of throwing.
        return  (mDataImg != null && iIndex>=0 && iIndex < mDataImg.size()) ? (Bitmap) mDataImg.get(iIndex) : null;
    }

    /**
     * Returns the image field of the first album with this name, or an empty string when none
     * matches.
     */
    private String GetImagePathByName(String strImgName){
    	for(int i=0;i<mDataAlbum.size();i++){
    		Album album = mDataAlbum.get(i);
    		if(album.name.equals(strImgName)) {
    			return album.image;
    		}
    	}
    	return "";
    }
	
    /**
     * Downloads one album image. doInBackground only starts a MultiDownloadNew and a separate
     * polling thread, then returns, so completion is reported by that thread through MyHandler
     * rather than by AsyncTask callbacks.
     */
    class QueryImgTask extends AsyncTask {
    /**
     * Generation captured when the task is created, compared with iDownloadGen to tell whether its
     * load is still current.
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
    	myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA);
    }

    protected void onProgressUpdate(int iPercent) {
        Message m = new Message();
        m.what = MyHandler.SHOW_DIALOG;
        m.obj = iPercent + "%";
        myHandler.sendMessageDelayed(m, 0);
        //把当前的百分比发送到主线程        
    }

    @Override
    protected Object doInBackground(Object[] arrParams) {
        boolean bSuccess = true;

        // Temporary folder passed to MultiDownloadNew along with the target path.
        String bookFolderTMP = DefUtils.strWallTemp;
       
        int startThread = Integer.parseInt((String)arrParams[2]);
        System.out.println((String)arrParams[0]);
        System.out.println((String)arrParams[1]);
        System.out.println(bookFolderTMP);
        final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0], (String)arrParams[1], bookFolderTMP);
        multiDownload.start();
        final String strAlbumImage = (String)arrParams[3];
        Thread tdDownload = new Thread(new Runnable() {
            public void run() {
                long lastdata = 0;
                long currData = 0;
                //小于100且仍在下载时，不停的发消息给主线程，更新下载进度
                while (multiDownload.getPercntInt() < 100 && bIndownload && iGen == iDownloadGen) {
                    try {
                        Thread.sleep(200);
                        currData = multiDownload.getFileDownloadTotal();
                        if (currData != lastdata) {
                            lastdata = currData;
                        }
                        Message m = new Message();
                    	m.obj = multiDownload.getPercntInt()+"";
                        m.what = 2;
                        myHandler.sendMessage(m);
                        //发一个消息，告知下载百分比

                    } catch (InterruptedException e) {
                        // An interrupted sleep sends code -1 and the loop keeps going.
                        Message m1 = new Message();
                        m1.what = -1;
                        myHandler.sendMessage(m1);
                    }
                }
                
                Message m = new Message();
                // Carries the generation so the handler can drop stale results.
                m.arg1 = iGen;
                // Only a complete download in the current generation is reported as new data; any
                // other exit sends DISMISS_DIALOG, which may still start the next queued album.
                if(multiDownload.getPercntInt() == 100 && bIndownload && iGen == iDownloadGen){
                	m.obj = strAlbumImage;
                	m.what = MyHandler.NOTIFY_DATA;
                } else {
                	m.what = MyHandler.DISMISS_DIALOG;
                }
                myHandler.sendMessage(m);
            }
        });
        tdDownload.start();
        return bSuccess;
    }
}

/**
 * Created as an activity field, so it is bound to the main thread's looper and handleMessage runs
 * on the UI thread, where the lists and adapter are changed.
 */
class MyHandler extends Handler {
    private static final int NOTIFY_DATA = 1;
    private static final int DISMISS_PROGRESSBAR = 3;
    private static final String INFO = "info";

    private static final int SHOW_PROGRESSBAR = 2;
    private static final int SHOW_DOWNLOAD_PERCENT = 4;
    private static final int SET_PAGEINFO = 5;
    private static final int SHOW_DIALOG = 6;
    
    private static final int DISMISS_DIALOG = 7;
    private static final int SHOW_MSG = 8;
    private static final String REMOTE_VERSION = "remote_version";

    private void showMyDialog(){
    	this.sendEmptyMessage(SHOW_DIALOG);
    }
    
    /**
     * Empty messages carry arg1 0, and showAlbums has already raised iDownloadGen to at least 1,
     * so a dismiss sent here never advances the queue.
     */
    private void dismissMyDialog(){
    	this.sendEmptyMessage(DISMISS_DIALOG);
    }
    private void notifyDataSetChanged() {
        Message msg = new Message();
        msg.what = NOTIFY_DATA;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case NOTIFY_DATA:
       		if (null != dialog) {
       			dialog.dismiss();
       		}
       		// Messages from an older generation skip the thumbnail add and queue step; the dialog
       		// is still dismissed.
       		if (msg.arg1 != iDownloadGen)
       			break;
            String strImgName = (String)msg.obj;
            addAdapterData(strImgName);
            
            // Each finished download starts at most one queued album, so the number running never
            // grows past the initial three.
            if(mDataAlbumProc.size() > 0){
		            QueryImgTask qit = new QueryImgTask();
		            Album album = (Album)mDataAlbumProc.get(0);
		            qit.execute(getObjectList(album));
		            mDataAlbumProc.remove(0);
            }
            
            break;
		case SHOW_DIALOG:
			if (null != dialog) {
				dialog.setMessage("Loading...");
				dialog.show();
			}
			break;
		case DISMISS_DIALOG:
			if (null != dialog) {
			    dialog.dismiss();
			}
			// A download that stopped short also frees a slot, but only while the same load is
			// still active.
			if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
				QueryImgTask qitNext = new QueryImgTask();
				qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
				mDataAlbumProc.remove(0);
			}
	        break;
        case SHOW_MSG: {
			// Shows the text stored under INFO in the message bundle; both buttons only close the
			// alert.
			Bundle bundle = msg.getData();// 取出消息携带的信息
			if (bundle != null) {
		        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(GridActivity.this)
		        .setTitle("Message:").setIcon(R.drawable.toast_warnning);
				alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
				alertBuilder = alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {						
						}
			        });
				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
		        }).show();
			}
			break;
        }
        default:
            break;
        }
        super.handleMessage(msg);
    }
}

/**
 * Serves mDataImg to the grid, with count and items taken from getSize and getElement.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled cells reuse their ViewHolder, so the ImageView lookup runs once per inflated
		// view.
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
    	final String TAG = "GridActivity";
	   	Log.i(TAG, "getView:pos=" + position);
		Bitmap bitmap = getElement(position);
		// A null bitmap, from a failed decode or an index out of range, leaves the cell empty.
		holder.iv_img_cat.setImageBitmap(bitmap);
		return convertView;
	}
}

/**
 * Holds a cell's ImageView, stored as that view's tag.
 */
public final class ViewHolder {
	public ImageView iv_img_cat;
}

class AlbumInfo {
	Album mAlbum;
	Bitmap mThumbnail;
	int tag = -1;

	public AlbumInfo() {

	}
}


	/**
	 * Decodes a downloaded or cached thumbnail from mPath plus the relative path plus the name,
	 * the same path getObjectList builds in remote mode, and appends name and bitmap together.
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null is
	 * stored as the entry.
	 */
	private void addAdapterData(String strImgName) {
        mDataAlbumName.add(strImgName);
        String strImgPath = mPath + strRelativePath + strImgName;
    	final String TAG = "GridActivity";
	   	Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath);
        Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
        mDataImg.add(pngBM);

        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Local-mode variant: the full path serves both as the stored name and as the file to decode.
     */
    private void addAdapterDataLocal(String strImgPath) {
        mDataAlbumName.add(strImgPath);
    	final String TAG = "GridActivity";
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
    	String msgString;
        // Handle item selection
		 super.onOptionsItemSelected(item);

		 switch (item.getItemId()) {
        case R.id.savegrid:
        	// With no bookmark from the intent there is nothing to save, so the already-saved text
        	// is shown.
        	if(strBookMark != null && !strBookMark.equals("")){
        		if(setBookMark()){
        			//保存专辑成功
                	msgString = getResources().getString(R.string.txt_album_save);
        		} else {
        			//该专辑已保存
                	msgString = getResources().getString(R.string.txt_album_save_exist);
        		}
        	} else {
        		//已保存专辑，无须再保存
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

    /**
     * Adds strBookMark to bookmark.xml in the download folder; the returned flag chooses the toast
     * text.
     */
    public boolean setBookMark() {
    	BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark");
		return bUtil.add(strBookMark);
    }
    
    /**
     * The OK button closes the activity, since there is nothing to show.
     */
    public void showInfoNoWifi(String msgTitle, String msgString) {
        
    	new AlertDialog.Builder(this)
         .setTitle(msgTitle)
         .setMessage(msgString)  //信息框内容
         .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() { //确定按钮事件
            public void onClick(DialogInterface dialog, int which) {
            	finish(); //关闭活动
            }
         })
         .show();
    }
    
    @Override
	public void onResume() {
    	final String TAG = "GridActivity";
    	Log.i(TAG, "-------------- OnResume called !");
    	
    	// The first resume follows onCreate, which already loaded; later ones, such as returning
    	// from ImgActivity, reload from the launch URL.
    	if(bResume){
    		showAlbums(strWebImgRootURLOriginal);
    	} else {
    		bResume = true;
    	}
    	super.onResume();
    }

	@Override
	protected void onDestroy() {
		// Stops the polling threads and makes their pending messages stale; emptying the queue
		// prevents any further starts.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}
}
