/*
 * Shows a grid of images for one category, whose album list comes from Protocals.getCategories.
 * Each image is decoded from a file already under the download folder or, if missing, fetched with
 * MultiDownloadNew and decoded when done. showAlbums drives a load: it starts up to three
 * downloads and queues the rest in mDataAlbumProc, and MyHandler, on the UI thread, appends each
 * finished image and starts the next queued album. Downloads are tied to the generation counter
 * iDownloadGen and the bIndownload flag; bumping the counter or clearing the flag stops watcher
 * threads and makes their results be dropped. Tapping an image opens ImgActivity, whose RESULT_OK
 * closes this screen with RESULT_OK too.
 */
package com.quarilio.love.wallpaper;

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

import com.quarilio.love.R;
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

	private static final String TAG = "GridActivity";
	/**
	 * Set before each started download and cleared by showAlbums, a grid tap and onDestroy;
	 * watcher threads poll it off the UI thread, hence volatile, and while it is false they stop
	 * and queued downloads are not started.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * showAlbums and onDestroy increment it, each QueryImgTask captures the value when built, and
	 * handler messages whose arg1 no longer matches are treated as belonging to an older load.
	 */
	private volatile int iDownloadGen = 0;

	private ProgressDialog  dialog;
	/**
	 * Raw list of decoded Bitmaps backing the adapter; entries can be null when decoding fails,
	 * and index i matches mDataAlbumName index i because both are appended together.
	 */
	private List  mDataImg = new ArrayList();

	/**
	 * Key looked up on tap: an album name for network categories, the full file path for local
	 * ones.
	 */
	private List<String> mDataAlbumName = new ArrayList<String>();
	
	private List<Album> mDataAlbum = new ArrayList<Album>();
	/**
	 * Albums waiting for a download slot; the handler takes them from index 0, so they start in
	 * list order.
	 */
	private List<Album> mDataAlbumProc = new ArrayList<Album>();
	/**
	 * After showAlbums it holds two entries, a base prefix and the category URL, from which
	 * getRelativePath derives the subpath.
	 */
	private List<String> mDataURLList = new ArrayList<String>();
	private String strRelativePath = "";

	private GridView mGridView;
	private static final int NumPerPage = 100;

	private MyAdapter mAdapter;
	/**
	 * Download root set in initData; files live at mPath plus strRelativePath plus the album name.
	 */
	private static String mPath;
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";

	private RelativeLayout mProgressLayout;

	private ProgressBar mProgress;
	private TextView mDownloadPercent;

	/**
	 * False until the first onResume, so the resume that follows onCreate does not load the grid a
	 * second time.
	 */
	private Boolean bResume = false;
	private static boolean  bPageInterrupt = false;

	private String strBookMark = "";
	
	// 分类下从Local读取，不用从网络下载。
	private Boolean bLocal = false;

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch the
	 * views and the lists.
	 */
	private MyHandler myHandler = new MyHandler();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen();
		setContentView(R.layout.wp_grid);

		initView();
		initData();
		Intent intent = getIntent();
		Bundle onlineurl = intent.getExtras();
		strWebImgRootURL = onlineurl.getString("url");
		// The unchanged copy is what onResume reloads from.
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = onlineurl.getString("bookmark");

		showAlbums(strWebImgRootURL);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(anim);
	}

	/**
	 * Rebuilds the grid for strURL from nothing and must run on the UI thread, since it changes
	 * the lists the handler also changes. Any exception, such as a failing substring in
	 * getRelativePath, lands in the catch below, which closes the dialog and shows a toast.
	 */
	private void showAlbums(String strURL) {
		try {
			mDataAlbum.clear();
			mDataAlbumName.clear();
			mDataAlbumProc.clear();
			clearImg();
			// Clearing the flag and bumping the generation makes watcher threads of an earlier
			// load exit and makes their pending messages fail the arg1 check, so old images never
			// reach the new grid.
			bIndownload = false;
			iDownloadGen++;
			mDataURLList.clear();
			// A URL containing the download folder means the category is read from disk; the
			// prefix added here is what getRelativePath strips.
			if( strWebImgRootURL.indexOf(DefUtils.strWallDownload) > -1 )
			{
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			}
			else{
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			mAdapter.notifyDataSetChanged();
			// An empty result shows a dialog whose OK button closes the activity.
			mDataAlbum = Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL,DefUtils.strWallLocal);	
			Log.i(TAG, "------------>"+" mDataAlbum.size() = " + mDataAlbum.size());

			Log.i(TAG, "------------>"+" mDataImg.size()" + "begin" + " = " + mDataImg.size());
			if (mDataAlbum.size() == 0) { // no thumb.
				String msgTitle = getResources().getString(R.string.title_notice);
				String msgString = getResources().getString(R.string.txt_no_wifi_data);
				showInfoNoWifi(msgTitle,msgString);
			} else {
				Boolean bConn = true;
				bConn = NetworkUtil.isNetworkAvailable(GridActivity.this);
				// Both dialog calls only post messages, so show and dismiss are handled in that
				// order after this method returns to the looper.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = " + getRelativePath(mDataURLList));
				// Must be set before the loop, because getObjectList builds every target path from
				// it.
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				int iMax = 51;
				int iDataCount = 0;
				// With 70 albums, only indexes 0 to 50 are shown, downloaded or queued.
				if (mDataAlbum.size() < 51)
				{
					iMax = mDataAlbum.size();
				}

				for (int iIndex = 0; iIndex < iMax; iIndex++) {
					Album album = mDataAlbum.get(iIndex);
					if (album != null) {
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						// A file already on disk is shown at once without network use, in both
						// modes.
						if( FileUtil.fileExist(strLocalImgPath) )
						{
							iDataCount++;
							if( bLocal == true )
							{
								addAdapterDataLocal(strLocalImgPath);
							}
							else {
								addAdapterData(album.name);
							}
						}
						else if (bLocal == false && bConn == true)
						{
							iDataCount++;
							// iTask takes 0, 1 and 2 here, so three downloads start directly and
							// the fourth album onward is queued.
							if( iTask <= 2 )
							{
								try {
									// This sleep runs on the UI thread, holding it 300 ms before
									// each of the three direct starts.
									Thread.currentThread().sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Set before execute so the new watcher loop does not exit on its
								// first check.
								bIndownload = true;
								QueryImgTask qit = new QueryImgTask();

								qit.execute(arrObjects);
								iTask++;
							}
							else{ // 其余的排队，等前面的下载完成后再启动。
								mDataAlbumProc.add(album);
							}
						}
					}
				}
				
				myHandler.dismissMyDialog();
				
				Log.i(TAG, "------------>"+" mDataImg.size() = " + mDataImg.size() );
				// iDataCount counts albums shown from disk plus those started or queued, so the
				// toast appears only when nothing could be shown or fetched, for example no local
				// files and no network.
				if( iDataCount == 0){
					String msgString = getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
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
	 * Packs the four values doInBackground reads: source URL, target file path, thread count as a
	 * string and album name. Index 1 is also the path showAlbums tests for an existing file; local
	 * albums are never downloaded, so in that branch only index 1 is used.
	 */
	private Object[] getObjectList( Album album) {
		Object[] arrObjects = new Object[4];
		
		if (bLocal == true)
		{
			arrObjects[0] = "";   // url
			arrObjects[1] = DefUtils.strWallDownload + strRelativePath + album.name;	// target path
			arrObjects[2] = "";   // threadnumber
			arrObjects[3] = "";   // name
		}
		else
		{
			arrObjects[0] = strWebImgRootURL + album.name;   // url
			// Same path addAdapterData later decodes, so a finished download is found where the
			// grid looks for it.
			arrObjects[1] = mPath + strRelativePath + album.name;	// target path
			arrObjects[2] = String.valueOf( 1 );   // threadnumber
			arrObjects[3] = album.name;   // name
		}

		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects; 
	}
	
	
	/**
	 * Called at the start of showAlbums before notifyDataSetChanged, so the adapter shows an empty
	 * grid while the new load runs.
	 */
	private void clearImg() {
		Bitmap bmpTemp = null;
		for( int i=0; i< mDataImg.size(); i++)
		{
			bmpTemp = (Bitmap)mDataImg.get(i);
		}
	
		mDataImg.clear();
	}

	/**
	 * Cuts as many leading characters from the last entry as the first entry has; fewer than two
	 * entries give an empty string. With "/r/" and "/r/cat/" the result is "cat/"; a last entry
	 * shorter than the first makes substring throw.
	 */
	private String getRelativePath( List<String>  mURLList)
	{ 
		String sA = "";
		if (mURLList.size() <= 1)
			return sA;

		String strFirst = mURLList.get(0);
		String strLast = mURLList.get( mURLList.size() - 1);
		sA = strLast.substring(strFirst.length());

		return sA;
	}

	/**
	 * Must run before showAlbums, which reads both dialog and mPath.
	 */
	private void initData() {
		dialog = new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}

	private void initView() {
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		
		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
        
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);
		mGridView = (GridView) findViewById(R.id.grid);
		
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		// position indexes mDataAlbumName, which grows in step with mDataImg, so the tapped cell
		// and its name match.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String stralbumname =mDataAlbumName.get(position);
				
				// Only names containing "sm_" open the viewer, and the text after the first "sm_"
				// is sent, so "x/sm_y.jpg" sends "y.jpg".
				int iStart = stralbumname.indexOf("sm_");
				if( iStart >= 0 ) // "sm_"
				{
					// Stops running watcher loops and keeps queued albums from starting while the
					// viewer is open; onResume reloads on return.
					bIndownload = false; 
					bundle.putString("album_name", stralbumname.substring(iStart+"sm_".length()));
					bundle.putInt("image_pos",position);
					bundle.putString("base_url",strWebImgRootURL);
					bundle.putString("bookmark", strBookMark);
					intent.putExtras(bundle);
					intent.setClass(GridActivity.this,
							com.quarilio.love.wallpaper.ImgActivity.class);
					// Request code 0 is the one onActivityResult reacts to.
					startActivityForResult(intent, 0);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Returning true consumes the long press so it does not also count as a tap.
				return true;
			}
		});
	}
	
	/**
	 * Linear search by name that returns the first match, or null when none matches.
	 */
	public Album getAlbum(String strAlbumName)
	{
		Album album = null;
		for (int i = 0; i <mDataAlbum.size(); i++)
		{
			String strAlbumNameTmp =mDataAlbum.get(i).name;

			if (strAlbumNameTmp.equals(strAlbumName)){
				album = (Album)mDataAlbum.get(i);
				break;
			}
		}
		
		return album;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back closes the activity and the key is still passed to the superclass.
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = " + requestCode);
		Log.i(TAG, "GridActivity.resultCode = " + resultCode);
		switch (requestCode) {
			case 0: {
				switch (resultCode) {
				// A RESULT_OK from the viewer is passed on to this activity's caller, closing both
				// screens in a chain.
				case RESULT_OK:
					Intent intentA = new Intent();
					setResult(RESULT_OK, intentA);
					
					finish();
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
		}
	}


	class MyAdapter extends BaseAdapter{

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

			// Rows are inflated once and reused; the ViewHolder kept in the tag spares a
			// findViewById on each reuse.
			if(convertView==null){

				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder = new ViewHolder();
				holder.iv_img_cat = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);

			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			Log.i(TAG, "getView:pos="+position);
			// Null for an out-of-range position or an image that failed to decode, which leaves
			// the cell without a picture.
			Bitmap bitmap = getElement(position);
			
			// 如果外部已经回收，此处绑定则会出错。
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			return convertView;
		}

	}

	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}

	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:" + iIndex + ", mDataImg.size=" + mDataImg.size());
		
		// The range check lets a stale position yield null instead of throwing.
		return mDataImg != null && iIndex >= 0 && iIndex < mDataImg.size() ? (Bitmap) mDataImg.get(iIndex) : null;
	}

	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	/**
	 * Returns the image field of the first album with that name, or an empty string when none
	 * matches.
	 */
	private String GetImagePathByName( String strImgName )
	{
		for(int i=0; i< mDataAlbum.size(); i++ ){
			Album album = (Album)mDataAlbum.get(i);
			if( album.name.equals(strImgName))
			{
				return album.image;
			}
		}
		return "";
	}

	/**
	 * Name and bitmap are appended together to keep the two lists aligned; decodeFile returns null
	 * for a missing or unreadable file, and that null is stored so alignment still holds.
	 */
	private void addAdapterData(String strImgName) {
		mDataAlbumName.add(strImgName);

		String strImgPath = mPath + strRelativePath + strImgName;
		
		Log.i(TAG, "addAdapterData: strImgPath = " + strImgPath );
		
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();
	}
	
/**
 * Local variant: the full path is stored as the name, and the tap handler searches it for "sm_".
 */
private void addAdapterDataLocal(String strImgPath) {
	mDataAlbumName.add(strImgPath);

	Log.i(TAG, "addAdapterDataLocal: strImgPath = " + strImgPath );
	
	Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
	mDataImg.add(pngBM);

	mAdapter.notifyDataSetChanged();
}

@Override
public boolean onCreateOptionsMenu( Menu menu )
{

	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.wp_grid_menu, menu);
	return super.onCreateOptionsMenu(menu);
}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case R.id.savegrid:

				String msgString;
				// A null or empty bookmark extra skips saving and shows the same message as a
				// bookmark that already exists.
				if(strBookMark != null && strBookMark.equals("") == false)
				{
					if(setBookMark())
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

				Toast toast = Toast.makeText(getApplicationContext(), msgString,Toast.LENGTH_LONG);
				toast.show();

				break;

			default:
				break;

		}

		// Returns true for every item, handled here or not.
		return true;
	}

	/**
	 * Adds strBookMark to bookmark.xml in the download folder; the boolean from BookMarkUtil.add
	 * chooses between the saved and already-exists messages.
	 */
	public boolean setBookMark() {
		BookMarkUtil bUtil = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml",  "bookmark");
		return bUtil.add(strBookMark);
	}
	
	//提示信息
	public void showInfoNoWifi(String msgTitle, String msgString)
	{
		new AlertDialog.Builder(this)
		.setTitle(msgTitle)
		.setMessage(msgString)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		
		.show();
	}
	
	
	@Override
	public void onResume() {
		
		Log.i(TAG, "-------------- OnResume called !");
		// Later resumes, such as after returning from ImgActivity, reload from the original URL,
		// which restarts downloads the tap stopped.
		if( bResume == true )
		{
			showAlbums(strWebImgRootURLOriginal);
		}
		else
			bResume = true;
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag and bumping the generation before super.onDestroy makes watcher
		// threads exit and their late messages start nothing.
		bIndownload = false;
		iDownloadGen++;
		mDataAlbumProc.clear();
		super.onDestroy();
	}

	/**
	 * Raw AsyncTask whose background step only starts a MultiDownloadNew and a watcher thread and
	 * then returns; the outcome reaches the UI through myHandler messages that carry the captured
	 * generation.
	 */
	class QueryImgTask extends AsyncTask {
      /**
       * Captured when the task is built on the UI thread just before execute, so it names the load
       * that started or queued it.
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
    	  GridActivity.this.myHandler.sendEmptyMessage(MyHandler.NOTIFY_DATA); 
      }  

      protected void onProgressUpdate(int iPercent) {
		Message m = new Message();
		m.what = MyHandler.SHOW_DIALOG;
		m.obj = iPercent + "%";
		myHandler.sendMessageDelayed(m, 0);
      }  
       
      //后台运行的方法,可以运行非UI线程,可以执行耗时的方法  
      @Override 
      protected Object doInBackground( Object[] arrParams) {
    	  String bookFolderTMP = DefUtils.strWallTemp;
    	  
    	  // Index 2 from getObjectList is "1" in its non-local branch, the only one used for
    	  // downloads.
    	  int startThread = Integer.parseInt((String)arrParams[2]);
			   System.out.println((String)arrParams[0]);
			   System.out.println((String)arrParams[1]);
			   System.out.println(bookFolderTMP);
    	  
    	  final String strAlbumImage = (String)arrParams[3];
          final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
              (String) arrParams[0], (String)arrParams[1],
              bookFolderTMP);
          
          // start begins the transfer; doInBackground does not wait for it to finish.
          multiDownload.start(); 

          // Progress is polled on a separate thread so that doInBackground can return at once.
          final Thread tdDownload=new Thread(new Runnable() {
              @Override
              public void run() {
                  long nowTime = new Date().getTime();
                  long lastdata = 0;
      			   // Ends when the download reports 100 percent, the flag is cleared, or a newer
      			   // load bumped the generation; each pass waits 200 ms.
      			   while (multiDownload.getPercntInt() < 100 && bIndownload == true && iGen == iDownloadGen)
          		   {
          				try {
      						Thread.sleep(200);	  							      					
      					
		      				nowTime = new Date().getTime();
		      				long currData = multiDownload.getFileDownloadTotal();
		      				if (currData != lastdata) {
		      					lastdata = currData;
		      				}
		     
		      				Message m = new Message();
							m.obj = multiDownload.getPercntInt()+"";
							m.what = 2;
	      					GridActivity.this.myHandler.sendMessage(m);	
		      				
						} catch (InterruptedException e) {
							//强制退出
							Message m = new Message();
	      					m.what = -1;
	      					GridActivity.this.myHandler.sendMessage(m);		
						}
          		  } 
      		
      			  Message m = new Message();
      			  // arg1 carries the generation so the handler can drop results of an older load.
      			  m.arg1 = iGen;
					// Only a full download that finished while bIndownload was still true posts
					// NOTIFY_DATA with the album name. Any other ending posts DISMISS_DIALOG,
					// which frees the slot for the next queued download.
					if (multiDownload.getPercntInt() == 100 && bIndownload == true && iGen == iDownloadGen) {
						m.obj = strAlbumImage;
						m.what = MyHandler.NOTIFY_DATA;
					} else {
						m.what = MyHandler.DISMISS_DIALOG;
					}					
					GridActivity.this.myHandler.sendMessage(m);
					return;
      				
          		}
            });
           
            tdDownload.start();
        
        return true;
      }  
	}
	
	 //消息处理器 
	class MyHandler extends Handler { 
		   private static final String REMOTE_VERSION = "remote_version"; 
		   private static final String INFO = "info"; 

		   private static final int DISMISS_PROGRESSBAR = 3;    
		   private static final int NOTIFY_DATA = 1;  
	  	   private static final int SHOW_PROGRESSBAR = 2;
		   private static final int SHOW_DOWNLOAD_PERCENT = 4;
		   private static final int SET_PAGEINFO = 5;
		   private static final int SHOW_DIALOG = 6;
		   private static final int DISMISS_DIALOG = 7;
		   private static final int SHOW_MSG = 8; 
		    

		   /**
		    * arg1 stays 0 while showAlbums has already raised iDownloadGen to at least 1, so this
		    * message only closes the dialog and never starts a queued album.
		    */
		   private void dismissMyDialog() {
				sendEmptyMessage(DISMISS_DIALOG);
			}
		   
		   
		   private void notifyDataSetChanged() {
				Message msg = new Message();
				msg.what = NOTIFY_DATA;
				sendMessage(msg);
			}
		   
			private void showMyDialog() {
				sendEmptyMessage(SHOW_DIALOG);
			}
			 		    
		   @Override public void handleMessage(Message msg)
		   {
		     switch (msg.what)
		     {
		     	case NOTIFY_DATA :
		     	{
			  	  if(dialog != null)
			  	  {
			  		  dialog.dismiss();
			  	   }
			  	  // Results of an older generation still close the dialog but add nothing and
			  	  // start nothing.
			  	  if (msg.arg1 != iDownloadGen)
			  	  	break;
		     	  
		     	  String strImgName = (String) msg.obj;
		     	  // Decodes the downloaded file from mPath plus strRelativePath plus the name and
		     	  // appends it as a new cell.
		     	  addAdapterData(strImgName);
		     	  
		     	  // Each completion starts at most one queued album, so a load keeps three or
		     	  // fewer downloads running at a time.
		     	  if( mDataAlbumProc.size() > 0 )
		     	  {
		     		  QueryImgTask qit = new QueryImgTask();
		     		  Album album = (Album)mDataAlbumProc.get(0);
		     		  qit.execute(getObjectList(album));
		     		  mDataAlbumProc.remove(0);
		     	  }
			  	  break;
		     	}
		       	case DISMISS_DIALOG:
		            {
		            	if (dialog != null)
		            	{
		            		dialog.dismiss();
		            	}	
		            	// A failed or stopped download also hands its slot to the next queued
		            	// album, but only for the current load and while downloading is still
		            	// allowed.
		            	if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0)
		            	{
		            		QueryImgTask qitNext = new QueryImgTask();
		            		qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
		            		mDataAlbumProc.remove(0);
		            	}
		            	break;
		            }
			 	case SHOW_DIALOG:
	            {
	            	if (dialog != null)
	            	{
	            		dialog.setMessage("Loading...");
	            		dialog.show();
	            	}	
	            	break;
	            }          
		 	    case SHOW_MSG: 
				{
					// Expects the text under the INFO key of the message's data bundle; both
					// buttons only close the dialog.
					Bundle bundle = msg.getData();
					if (bundle != null) {

						android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(
								GridActivity.this)
								.setTitle("Message:")
								.setIcon(R.drawable.toast_warnning);

		
							alertBuilder = alertBuilder.setMessage(bundle.getString(INFO));
							alertBuilder.setPositiveButton("Never show",new DialogInterface.OnClickListener() { 

								@Override 
								public void onClick(DialogInterface dialog, int which) {

									
								} 

							});

							alertBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() { 
								@Override 
								public void onClick(DialogInterface dialog, int which) {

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
	 * Pairs an album with a bitmap and an int tag that starts at -1.
	 */
	class AlbumInfo {
		Album mAlbum;
		Bitmap mThumbnail;
		int tag = -1;

		public AlbumInfo() {
		}
	}
}
