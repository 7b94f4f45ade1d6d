/*
 * Shows a grid of album thumbnails for a root URL passed in the launching intent, read either from
 * files already on disk or after downloading the missing ones. showAlbums fetches the album list
 * through Protocals, decodes existing files into the parallel lists mDataImg and mDataAlbumName
 * that MyAdapter reads, starts up to three QueryImgTask downloads and queues the rest in
 * mDataAlbumProc. Each download runs a polling thread that posts messages to MyHandler on the main
 * thread, and every NOTIFY_DATA adds the finished image and starts the next queued album. Tapping
 * a cell opens ImgActivity, whose OK result also closes this screen, and every resume after the
 * first rebuilds the grid.
 */
package com.quarilio.touchHeart.wallpaper;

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

import com.quarilio.touchHeart.R;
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
	private static final String TAG="GridActivity";
	private static final int NumPerPage = 100;
	private static boolean bPageInterrupt = false;

	private ProgressDialog dialog;
	/**
	 * Cleared when a cell is tapped, showAlbums starts over or the activity is destroyed; polling
	 * threads check it on each pass and stop, so their downloads add no cell.
	 */
	private volatile boolean bIndownload = false;
	private volatile int iDownloadGen = 0;
	private RelativeLayout mProgressLayout;
	private ProgressBar mProgress;
	private TextView mDownloadPercent;	

	private GridView mGridView;
	private MyAdapter mAdapter;

	/**
	 * Raw list of Bitmaps, index-aligned with mDataAlbumName; its size is the adapter's item
	 * count.
	 */
	private List mDataImg =new ArrayList();
	private List<String> mDataAlbumName = new ArrayList<String>();
	private List<Protocals.Album> mDataAlbum = new ArrayList<Protocals.Album>();
	/**
	 * Albums waiting for download once three tasks are running; NOTIFY_DATA takes one from the
	 * front for each finished download.
	 */
	private List<Protocals.Album> mDataAlbumProc = new ArrayList<Protocals.Album>();
	
	/**
	 * Always two entries after showAlbums starts: the base folder or home URL, then the current
	 * URL; getRelativePath strips the first from the last.
	 */
	private List<String> mDataURLList= new ArrayList<String>();
	
	private static String mPath;	

	private String strRelativePath = "";
	private String strWebImgRootURL = "";
	private String strWebImgRootURLOriginal = "";
	/**
	 * False on the first onResume, so the load already done in onCreate is not repeated at
	 * start-up.
	 */
	private Boolean bResume = false;

	private String strBookMark = "";

	private Boolean bLocal = false;

	private MyHandler myHandler = new MyHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fullScreen();
		setContentView(R.layout.wp_grid);

		// initView must run before showAlbums because it creates mAdapter, which showAlbums
		// notifies.
		initView();
		initData();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras; if getExtras returns null, this line throws a
		// NullPointerException.
		strWebImgRootURL = bundle.getString("url");
		strWebImgRootURLOriginal = strWebImgRootURL;
		strBookMark = bundle.getString("bookmark");

		showAlbums(strWebImgRootURL);
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);		
	}

	/**
	 * Rebuilds the grid: resets all lists, picks local or remote mode, then walks the album list,
	 * showing files already on disk and scheduling downloads for the rest.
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
			
			// Local mode is chosen when the root URL contains the download folder path; then files
			// are only read from disk and nothing is downloaded.
			if (strWebImgRootURL.indexOf(DefUtils.strWallDownload)>-1) {
				bLocal = true;
				mDataURLList.add(DefUtils.strWallDownload);
			} else {
				mDataURLList.add(Protocals.strHomeRootURL);
			}
			mDataURLList.add(strWebImgRootURL);
			
			// Notifying right after clearing empties the grid before the new albums are added.
			mAdapter.notifyDataSetChanged();
			
			mDataAlbum = Protocals.getInstance().getCategories(strURL,Protocals.strHomeRootURL,DefUtils.strWallLocal);
			Log.i(TAG, "------------> mDataAlbum.size() = "+mDataAlbum.size());
			Log.i(TAG, "------------> mDataImg.size()begin = "+mDataImg.size());
			
			if (mDataAlbum.size()==0) {
				String msgTitle = this.getResources().getString(R.string.title_notice);
				String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
				this.showInfoNoWifi(msgTitle, msgString);			
			} else {
				Boolean bConn = NetworkUtil.isNetworkAvailable(this);
				
				// showAlbums runs on the main thread, so SHOW_DIALOG and the DISMISS_DIALOG posted
				// after the loop are both handled after this method returns, in that order.
				myHandler.showMyDialog();
				Log.i(TAG, "getRelativePath = "+getRelativePath(mDataURLList));
				strRelativePath = getRelativePath(mDataURLList);
				
				int iTask = 0;
				// Caps the scan at 51 albums: a list of 80 checks only the first 51, a list of 20
				// checks all 20.
				int iMax = 51;
				int iDataCount = 0;
				if (mDataAlbum.size()<iMax) {
					iMax = mDataAlbum.size();
				}
				for (int iIndex=0; iIndex<iMax; iIndex++) {
					Protocals.Album album = mDataAlbum.get(iIndex);
		
					if (album != null){
						//check whether img is exist
						Object[] arrObjects = getObjectList(album);
						String strLocalImgPath = (String)arrObjects[1];
						
						// iDataCount counts albums either shown from disk or scheduled for
						// download; zero triggers the toast below.
						if (FileUtil.fileExist(strLocalImgPath)) {
							iDataCount++;
							if (bLocal) {
								addAdapterDataLocal(strLocalImgPath);
							} else {
								addAdapterData(album.name);
							}
						} else {
							if (!bLocal && bConn) {
								//not exist, download
								iDataCount++;
								// iTask 0, 1 and 2 start tasks at once, 300 ms apart on this
								// thread; from the fourth missing album on they go to
								// mDataAlbumProc.
								if (iTask<=2) {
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
				}//for
				
				myHandler.dismissMyDialog();
				Log.i(TAG, "------------> mDataImg.size() = "+mDataImg.size());
				if (iDataCount==0) {//no data!
					String msgString = this.getResources().getString(R.string.txt_no_wifi_data);
					Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
					toast.show();		
				}		
			}	
		} catch (Exception ex) {
			Log.e(TAG, "showAlbums failed", ex);
			myHandler.dismissMyDialog();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.txt_no_wifi_data),
					Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Builds the four-slot parameter array for QueryImgTask: remote URL, local file path, download
	 * thread count as a string, and the album name that NOTIFY_DATA hands back. In local mode only
	 * the path is filled. With root URL R, relative path P and name N, remote mode gives R+N and
	 * mPath+P+N.
	 */
	private Object[] getObjectList(Protocals.Album album) {
		Object[] arrObjects=new Object[4];
		if (bLocal) {
			arrObjects[0] = "";
			arrObjects[1] = DefUtils.strWallDownload+strRelativePath+album.name;
			arrObjects[2] = "";
			arrObjects[3] = "";			
		} else {
			arrObjects[0] = strWebImgRootURL+album.name;
			arrObjects[1] = mPath+strRelativePath+album.name;
			arrObjects[2] = String.valueOf(1);
			arrObjects[3] = album.name;
		}
		
		Log.i(TAG, "arrObjects[0] = " + arrObjects[0]);
		Log.i(TAG, "arrObjects[1] = " + arrObjects[1]);
		Log.i(TAG, "arrObjects[2] = " + arrObjects[2]);
		
		return arrObjects;
	}	
	
	private void clearImg() {
		for (int i=0; i< mDataImg.size(); i++) {
			Bitmap b = (Bitmap)mDataImg.get(i);
		}
		mDataImg.clear();		
	}
	
	/**
	 * Takes the last entry minus as many leading characters as the first entry has: first "home/"
	 * and last "home/cats/" give "cats/"; zero or one entry gives "". A last entry shorter than
	 * the first makes substring throw.
	 */
	private String getRelativePath(List<String> mURLList) {
		String s = "";
		if (mURLList.size()<=1) {
			return s;
		} else {
			String strFirst = mURLList.get(0);
			String strLast = mURLList.get(mURLList.size()-1);
			s = strLast.substring(strFirst.length());
		}
		return s;
	}
	
	private void initData(){
		dialog=new ProgressDialog(this);
		mPath = DefUtils.strWallDownload;
	}
	
	private void initView(){
		mProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
		mProgress = (ProgressBar)findViewById(R.id.img_progressbar);
		mDownloadPercent = (TextView)findViewById(R.id.txt_progress);	
		mGridView = (GridView) findViewById(R.id.grid);
				
		mAdapter = new MyAdapter();	
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				// position indexes mDataAlbumName, which grows in step with mDataImg, so it
				// matches the tapped cell.
				String strName = mDataAlbumName.get(position);
				int iStart = strName.indexOf("sm_");
				// Only names containing "sm_" open a viewer, and the text after the prefix is
				// passed on: "sm_cat.jpg" or a local path ending in it both give "cat.jpg".
				if (iStart>=0) {
					// Clearing the flag makes every running polling thread stop and send
					// DISMISS_DIALOG instead of adding its image.
					bIndownload = false;
					iStart = iStart+"sm_".length();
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
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
													
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Linear search for the first album whose name matches exactly; returns null when none does.
	 */
	public Protocals.Album getAlbum(String strAlbumName) {
		Protocals.Album album = null;
		
		String strAlbumNameTmp = "";
		for (int i = 0; i < mDataAlbum.size(); i++) {
			strAlbumNameTmp = mDataAlbum.get(i).name;
			if (strAlbumNameTmp.equals(strAlbumName)) {
				album = mDataAlbum.get(i);
				break;
			}
		}
		return album;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// On back the activity finishes, and the key is still passed to the superclass.
				if(keyCode == KeyEvent.KEYCODE_BACK){
		            finish();
				}
				return super.onKeyDown(keyCode, event);
			default:
				return super.onKeyDown(keyCode, event);
        }
    }

	
	/**
	 * doInBackground only starts the download and a separate polling thread, then returns at once;
	 * completion is reported through MyHandler messages, not through the task's result.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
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
			myHandler.sendEmptyMessage(myHandler.NOTIFY_DATA);
		}
		
		protected void onProgressUpdate(final int iPercent) {
			Message m = new Message();
			m.what = myHandler.SHOW_DIALOG;
			m.obj = iPercent+"%";
			myHandler.sendMessageDelayed(m, 0);	

		}

		@Override
		protected Object doInBackground(Object[] arrParams) {
		
			String bookFolderTMP = DefUtils.strWallTemp;
			// Slot 2 must parse as an integer; only remote-mode arrays, where it is "1", reach a
			// task.
			int startThread = Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(bookFolderTMP);
			final String strAlbumImage = (String)arrParams[3];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0], (String)arrParams[1], bookFolderTMP);
			multiDownload.start();

			// poll the download progress until it completes or downloading is stopped
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
		    		long lastdata = 0l;
		    		Date date1 = new Date();
			    	Long time1 = date1.getTime();
			    	// Every 200 ms while the flag holds, posts the current percentage as a
			    	// SHOW_PROGRESSBAR message; clearing bIndownload breaks out before 100.
			    	while (multiDownload.getPercntInt() < 100) {
			    		if (bIndownload && iGen == iDownloadGen) {
			    			try {
					    		Thread.sleep(200);
					    		Date date2 = new Date();
					    		Long time2 = date2.getTime();			    		
					    		long currData = multiDownload
					    							.getFileDownloadTotal();
					    		if (currData != lastdata) {
					    			lastdata = currData;
									time1 = time2;
								}
					    		Message m = new Message();
								m.obj = ""+multiDownload
										.getPercntInt();
								m.what = myHandler.SHOW_PROGRESSBAR;
								myHandler.sendMessage(m);
			    			} catch (InterruptedException e) {
			    				Message m1 = new Message();
								m1.what = -1;
								myHandler.sendMessage(m1);
							}
			    		} else {
			    			break;
			    		}
			    	}
			        Message m = new Message();
			        m.arg1 = iGen;
			        // Only a download that reached 100 with the flag still set sends NOTIFY_DATA
			        // with the album name; any other ending sends DISMISS_DIALOG, so no cell is
			        // added but the slot is freed for the next queued album.
			        if ((multiDownload.getPercntInt() == 100)&&(bIndownload) && iGen == iDownloadGen) {
			        	m.obj = strAlbumImage;	
			        	m.what = myHandler.NOTIFY_DATA;
			        } else {
			        	m.what = myHandler.DISMISS_DIALOG;
			        }
			        myHandler.sendMessage(m);	
				}
			});
			tdDownload.start();
			return true;
		}
	}	
	
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "GridActivity.requestCode = "+requestCode);
		Log.i(TAG, "GridActivity.resultCode = "+resultCode);
			
		// Request code 0 is the ImgActivity launch; a RESULT_OK from it is passed up and this grid
		// closes too.
		switch(requestCode) {
			case 0:
				switch(resultCode){
					case RESULT_OK:
						Intent intentA = new Intent();
						setResult(RESULT_OK, intentA);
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

	/**
	 * Holds the cell's ImageView in the recycled view's tag so getView skips findViewById on
	 * reuse.
	 */
	public final class ViewHolder {
		public ImageView iv_img_cat;
	}
	
	class AlbumInfo {
		public AlbumInfo(){	}
		Protocals.Album	mAlbum;
		Bitmap mThumbnail;
		int	 tag=-1;
	}
	
	private int getSize() {
		return mDataImg != null ? mDataImg.size() : 0;
	}
	
	/**
	 * Bounds-checked lookup returning null outside the list; a cell whose file BitmapFactory could
	 * not decode also holds null and shows no image.
	 */
	private Bitmap getElement(int iIndex) {
		Log.i(TAG, "-----getElement:"+iIndex+", mDataImg.size="+mDataImg.size());
		return mDataImg != null && iIndex >=0 && iIndex < mDataImg.size() ? (Bitmap)mDataImg.get(iIndex) : null;
	}	

	/**
	 * Returns the image field of the first album with that exact name, or "" when none matches.
	 */
	private String GetImagePathByName(String strImgName) {
		String s = "";
		for (int i=0; i<mDataAlbum.size();i++) {
			Protocals.Album album = mDataAlbum.get(i);
			if (album.name.equals(strImgName)) {
				s = album.image;
				break;
			}
		}
		return s;
	}
	
	/**
	 * Builds the same mPath+strRelativePath+name path that getObjectList gives the downloader, so
	 * a finished download is read from where it was written. Notifies the adapter, so it must run
	 * on the main thread.
	 */
	private void addAdapterData(String strImgName) {		
		mDataAlbumName.add(strImgName);
		String strImgPath = mPath+strRelativePath+strImgName;
		Log.i(TAG, "addAdapterData: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);
		mAdapter.notifyDataSetChanged();		
	}

	/**
	 * In local mode the full file path is stored as the cell name, which the click handler
	 * searches for "sm_".
	 */
	private void addAdapterDataLocal(String strImgPath) {		
		mDataAlbumName.add(strImgPath);
		Log.i(TAG, "addAdapterDataLocal: strImgPath = "+strImgPath);
		Bitmap pngBM = BitmapFactory.decodeFile(strImgPath);
		mDataImg.add(pngBM);

		mAdapter.notifyDataSetChanged();		
	}
	
	class MyAdapter extends BaseAdapter {
		public MyAdapter(){	}

		@Override
		public int getCount() {
			return GridActivity.this.getSize();
		}

		@Override
		public Object getItem(int iIndex) {
			return GridActivity.this.getElement(iIndex);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(GridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv_img_cat = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			Log.i(TAG, "getView:pos="+position);
			Bitmap bitmap = getElement(position);
			holder.iv_img_cat.setImageBitmap(bitmap);
			
			return convertView;
		}
	}
	
	/**
	 * Created as a field of the activity on the main thread, so its messages are handled there and
	 * may touch views and adapter lists.
	 */
	class MyHandler extends Handler {
		private final static String INFO="info";
		private final static String REMOTE_VERSION="remote_version";

		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT= 4;
		private final static int SET_PAGEINFO =5;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;
		
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = this.NOTIFY_DATA;
			this.sendMessage(message);
		}
		
		private void showMyDialog() {
			this.sendEmptyMessage(this.SHOW_DIALOG);
		}
		
		private void dismissMyDialog() {
			this.sendEmptyMessage(this.DISMISS_DIALOG);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIALOG:
					if (dialog!=null) {
						dialog.setMessage("Loading...");
						dialog.show();
					}
					break;
				// Shows the "info" string from the message's Bundle in an alert whose two buttons
				// only close it.
				case SHOW_MSG:
					Bundle b = msg.getData();
					if (b != null) {
						AlertDialog.Builder bd =new AlertDialog.Builder(GridActivity.this)
						.setTitle("Message:")
						.setIcon(R.drawable.toast_warnning);
						bd = bd.setMessage(b.getString("info"));
						bd = bd.setPositiveButton("Never show", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						bd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
					}
					break;
				case DISMISS_DIALOG:
					if (dialog!=null) {
						dialog.dismiss();
					}
					if (msg.arg1 == iDownloadGen && bIndownload && mDataAlbumProc.size() > 0) {
						QueryImgTask qitNext = new QueryImgTask();
						qitNext.execute(getObjectList(mDataAlbumProc.get(0)));
						mDataAlbumProc.remove(0);
					}
					break;
				// Adds the downloaded image named in msg.obj, then starts one queued album, so
				// each completed download starts at most one new task and the queue drains in
				// order.
				case NOTIFY_DATA:
					if (dialog!=null) {
						dialog.dismiss();
					}
					if (msg.arg1 != iDownloadGen)
						break;
				
					String strImgName = (String)msg.obj;				
					addAdapterData(strImgName);
					
					if (mDataAlbumProc.size()>0) {
						QueryImgTask qit = new QueryImgTask();
						Protocals.Album album = mDataAlbumProc.get(0);
						qit.execute(getObjectList(album));
						mDataAlbumProc.remove(0);					
					}
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.wp_grid_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		String s;
		Toast toast;
		
		switch(item.getItemId()){
			// A null or empty bookmark shows the same "already saved" text as a failed add; only a
			// successful add shows the saved text.
			case R.id.savegrid:
				if ((strBookMark==null)||(strBookMark.equals(""))) {
					s = this.getResources().getString(R.string.txt_album_save_exist);
				} else {
					if (setBookMark()) {
						s = this.getResources().getString(R.string.txt_album_save);
					} else {
						s = this.getResources().getString(R.string.txt_album_save_exist);
					}
				}
				
				toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
				toast.show();
				
				break;
			default:
				break;
		}
		// Always reports the menu item as handled, even for unknown items.
		return true;	
	}
	
	/**
	 * Adds the bookmark string to bookmark.xml in the download folder and returns BookMarkUtil's
	 * result, which the menu treats as saved or already present.
	 */
	public boolean setBookMark(){
		BookMarkUtil bUtil = new BookMarkUtil((DefUtils.strWallDownload+"bookmark.xml"),"bookmark");
		return bUtil.add(strBookMark);
	}

	/**
	 * The OK button finishes the activity, so the notice about missing data ends this screen.
	 */
	public void showInfoNoWifi(String msgTitle, String msgString) {
		new AlertDialog.Builder(this)	
			.setTitle(msgTitle)	
			.setMessage(msgString)	
			.setPositiveButton(GridActivity.this.getResources().getString(R.string.btn_ok), new	DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog,	int which) {
					finish();
				}
			}).show();
	}
	
	@Override
	public void onResume(){
		Log.i(TAG, "-------------- OnResume called !");
		// Every resume after the first reloads from the URL received at launch, which rebuilds the
		// grid and restarts missing downloads.
		if (this.bResume) {
			showAlbums(strWebImgRootURLOriginal);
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
