/*
 * Hosts a web ringtone catalog in a WebView and exposes a script bridge named "apkshare": audit
 * streams a preview of a URL, and download fetches the file into a versioned local folder.
 * Downloads run as MultiDownloadNew threads kept in mThreadsList. A polling thread posts progress
 * and completion to MyHandler, which updates the progress dialog and then opens the action menu in
 * DownloadFinished. That menu can set the file as ringtone, notification or alarm, hand it to
 * ChooseContactActivity, delete it, or preview it. The shared field strMP3File carries the current
 * path between these steps.
 */
package com.quarilio.racing.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.racing.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity
{
    private static final String TAG = "MyLibrary";
    /**
     * Every access to the list synchronizes on the list itself, because download tasks add to it
     * while stopAllThreads iterates over it and clears it.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    /**
     * Progress dialog for downloads. Its cancel button clears bIndownload and stops every tracked
     * download thread.
     */
    private ProgressDialog dialog;
    /**
     * Volatile because the polling thread reads it while the UI thread clears it. Clearing it ends
     * the polling loop, and the download is then reported as failed.
     */
    private volatile boolean bIndownload = false;
    private WebView mWebView;
    private ProgressDialog webloaddlg;
    /**
     * Index picked in the ring-type dialog: 0 ringtone, 1 notification, 2 alarm.
     */
    private int miSetType = 0;
    /**
     * True when the activity was opened by a search intent, in which case no catalog page is
     * loaded at start.
     */
    private boolean bSearch = false;
    /**
     * File or URL that every menu action works on. Each audit or download call overwrites it, so
     * the menu acts on the most recent one.
     */
    private String strMP3File;
	private String mStrPath = DefUtils.strRingPath;
    private ProgressDialog mStreamingProgressDlg;
    private ProgressDialog mStreamingProgressDlgPrev;
    /**
     * Created during construction on the main thread, so its handleMessage runs there even when
     * messages come from worker threads.
     */
    private MyHandler		myHandler = new MyHandler();
	/**
	 * Separate players for catalog previews and menu previews, so that resetting one does not cut
	 * off the other. Both are released in onDestroy.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_library);

        dialog = new ProgressDialog(this);
        // The flag is cleared before the threads are stopped, so the polling loop stops posting
        // progress instead of reopening the dialog.
        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	bIndownload = false;
            	stopAllThreads();
            }
        });

        Intent intent = getIntent();
        String query = null;
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        	query = intent.getStringExtra(SearchManager.QUERY);

        webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        webloaddlg.setMessage("web loading...");
        webloaddlg.show();
        // A search launch loads no page, so no onPageFinished will arrive to close the loading
        // dialog; it is dismissed here instead.
        if(query != null){
        	bSearch = true;
        	webloaddlg.dismiss();
        }else{
        	bSearch = false;
        	mWebView.loadUrl("http://www.tonehost.example/ringtone/"+getPackageName()+"/index1.html");
        }
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL that is not plain http on the catalog host, including https on that same
				// host, is handed to another app through ACTION_VIEW. Catalog URLs load in place.
				// Returning true in both cases keeps the WebView from navigating on its own.
				if(!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehost.example".equals(Uri.parse(url).getHost())){
                	Uri uri = Uri.parse(url);
                	Intent inet = new Intent(Intent.ACTION_VIEW, uri);
                	startActivity(inet);
				}else{
                	System.out.println(url);
                	view.loadUrl(url);
				}
               	return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every finished load, including reloads and in-page navigation, so each
				// load's dialog is closed.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
        });
        DemoJSInterface jsi = new DemoJSInterface();
        // Scripts in loaded pages reach DemoJSInterface under the name "apkshare".
        mWebView.addJavascriptInterface(jsi, "apkshare");
    }

    @Override
    protected void onDestroy() {
        // Cleared before stopAllThreads for the same reason as in the cancel button. The players
        // are released last, so no preview outlives the activity.
        bIndownload = false;
        stopAllThreads();
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apk_menu, menu);
        // The item id 5 must match the case in onOptionsItemSelected.
        menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; every item is reported as handled by returning true.
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
         {
        case 5:
        	onSearchRequested();
         	break;
         case R.id.refresh:
             mWebView.reload();
             break;
         case R.id.home:
        	 mWebView.loadUrl("http://www.tonehost.example/ringtone/"+getPackageName()+"/index1.html");
        	 break;
          default:
	      break;
         }
        return true;
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       	// Back first walks the WebView history. With no history left, both branches end in the
       	// default handling, which finishes the activity; the search branch also clears bSearch
       	// first.
       	if(keyCode==KeyEvent.KEYCODE_BACK){
       		if(mWebView.canGoBack()){
       			mWebView.goBack();
       			return true;
       		}else{
    			if(bSearch){
            		bSearch = false;
    				return super.onKeyDown(keyCode, event);
    			}
       		}
       	}
       	return super.onKeyDown(keyCode, event);
    }
    public void quitSystem()
    {
    	new AlertDialog.Builder(this)
    	.setTitle(getResources().getString(R.string.title_notice))
    	.setMessage(getResources().getString(R.string.txt_quit_body))
    	.setIcon(R.drawable.icon)
    	.setPositiveButton(getResources().getString(R.string.btn_ok),
    			new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which)
    		{
			finish();
    		}})
    		.setNegativeButton(getResources().getString(R.string.btn_cancel),
    				new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
    			}}).show();
    }
    public boolean removeThread(Thread thread)
    {
    	return false;
    }
    public void stopAllThreads()
    {
        // Every entry is cast to MultiDownloadNew, since QueryImgTask is the only code that adds
        // to the list. stopRun is called only on threads that are still alive, and the list is
        // emptied afterward in every case.
        synchronized (mThreadsList) {
    	for(int i=0;i<mThreadsList.size();i++)
    	{
    		MultiDownloadNew downLoad = (MultiDownloadNew)mThreadsList.get(i);
    		if(downLoad != null && downLoad.isAlive()){
        		downLoad.stopRun();
    		}
    	}

    	mThreadsList.clear();
        }
    }

	/**
	 * Bridge object whose methods receive a file URL from page scripts.
	 */
	class DemoJSInterface
	{
		public DemoJSInterface()
		{
		}
		/**
		 * Stores the URL in strMP3File and builds the streaming dialog only once; its stop button
		 * stops and resets previewPlayer. The dialog is titled with the last path segment, so
		 * ".../ring/car.mp3" shows "car.mp3". Preparation runs on a new thread because prepare
		 * blocks while the stream is fetched.
		 */
		public void audit(String strwall)
		{
			Log.i("MyLibrary", "-----audit---------------------- " + strwall);
			strMP3File = strwall;
	        if (mStreamingProgressDlg == null) {
	        	mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
	        	mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
	        	mStreamingProgressDlg.setIndeterminate(true);
	        	mStreamingProgressDlg.setCancelable(true);
	            //set stop button here
	        	mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	previewPlayer.stop();
	                	previewPlayer.reset();
	                	Log.i("MyLibrary", "audit onClick");
	                }
	            });        	
	        }
			// With no slash, lastIndexOf gives -1, so +1 becomes 0 and the whole string is used as
			// the title.
			String strFileName = strwall.substring(strwall.lastIndexOf('/') + 1);
	        mStreamingProgressDlg.setTitle(strFileName);
	        mStreamingProgressDlg.show();
			new Thread(new Runnable(){
				public void run() {
					try
					{
						Log.i("MyLibrary", "strMP3File = " + strMP3File);
	            			  // Reset comes first so the player accepts a new data source even
	            			  // while an earlier preview is playing or has failed.
	            			  previewPlayer.reset();
	            			  previewPlayer.setDataSource(strMP3File);
            		        previewPlayer.prepare();
            		        previewPlayer.start();
            		        // The listener is attached after start; when playback ends it closes
            		        // the dialog and resets the player for the next preview.
            		        previewPlayer.setOnCompletionListener(new OnCompletionListener() {  
            	                public void onCompletion(MediaPlayer mp) {  
            	                	try
									{
            	                		mStreamingProgressDlg.dismiss();
            	                		previewPlayer.reset();
            		                	Log.i("MyLibrary", "audit onCompletion called");
									}catch(Exception e){	}
            	                }  
            	            }); 
					}catch(Exception e){
						// Any failure in reset, setDataSource, prepare or start closes the dialog,
						// and no playback happens.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}	        
			}).start();
		}
		public void download(String strwall)
		{
			
			QueryImgTask qit = new QueryImgTask();
			// Task arguments, all strings: the source URL, the local target (filled in below), and
			// a thread count of "3".
			String info[] = {strwall, null, "3"};
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			int iLast;
			String strFleft = strwall.substring(0, iLast = strwall.lastIndexOf('/'));
			String strFright = strwall.substring(iLast + 1);
			iLast = strFleft.hashCode();
			strFright = strFright.replace(".", "_" + iLast + ".");
			strMP3Local += strFright;
			strMP3File = strMP3Local;
			// A file already on disk skips the download and goes straight to the action menu.
			if(FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				info[1] = strMP3Local;
	        	Message m = new Message();
		        // Shows the progress dialog at 0% before the task starts.
		        m.what = MyHandler.SHOW_DIALOG; m.obj = "0%";
		        myHandler.sendMessageDelayed(m, 0);
				qit.execute(info);
			}
		}
	}
	/**
	 * Asks the media scanner to index the file, then opens the action menu. Underscores are
	 * stripped from the title, so "song_123.mp3" appears as "song123.mp3".
	 */
	public void DownloadFinished()
	{
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
        Builder abBuilder = new AlertDialog.Builder(RingLibrary.this).setTitle(strTitle);
        abBuilder.setItems(R.array.set_ring_option,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case 0:
				// Calls onCreateDialog directly rather than showDialog, so each time a fresh
				// dialog is built and miSetType starts again at 0.
				onCreateDialog(1).show();
				break;
			case 1:
				Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
				assingToContact(strMP3File);
				break;
			case 2:
				confirmDelete();
				break;
			case 3:
				// The preview dialog is built once. Both its stop button and the end of playback
				// post message 20, which makes MyHandler reopen this menu.
				if(mStreamingProgressDlgPrev == null){
		            mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
		            mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
		            mStreamingProgressDlgPrev.setIndeterminate(true);
		            mStreamingProgressDlgPrev.setCancelable(true);
		            //set stop button here
		            mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	previewPlayerPrev.stop();
		                	previewPlayerPrev.reset();
		                	Message m = new Message();
		                	m.what = 20;
		                	myHandler.sendMessageDelayed(m, 0);
		                }
		            });				
				}
	            // The title is set again on every use because the one dialog is reused for
	            // different files.
	            mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
	            mStreamingProgressDlgPrev.show();
				new Thread(new Runnable(){
					public void run() {
						try
						{
            			  // Same order as in audit: reset, set source, prepare, then start, all
            			  // off the UI thread.
            			  previewPlayerPrev.reset();
            			  previewPlayerPrev.setDataSource(strMP3File);
	            		        previewPlayerPrev.prepare();
	            		        previewPlayerPrev.start();
	            		        previewPlayerPrev.setOnCompletionListener(new OnCompletionListener() {  
	            	                public void onCompletion(MediaPlayer mp) {  
	            	                	try
										{
		            	                	mStreamingProgressDlgPrev.dismiss();
		            	                	previewPlayerPrev.reset();
		            	                	Message m = new Message();
		            	                	m.what = 20;
		            	                	myHandler.sendMessageDelayed(m, 0);
										}catch(Exception e){	}
	            	                }  
	            	            }); 
						}catch(Exception e){
							mStreamingProgressDlgPrev.dismiss();
						}
					}	        
				}).start();
				break;
			default:
				break;
			}
			}});
        abBuilder.create().show();
	}

    /**
     * doInBackground only launches the download and a polling thread, then returns at once.
     * Completion is signalled through MyHandler, not through onPostExecute.
     */
    private class QueryImgTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
        	bIndownload = true;
            String bookFolderTMP = DefUtils.strRingTemp;				
            // The thread count arrives as the string "3" in params[2] and is parsed here.
            int startThread = Integer.parseInt((String) params[2]);
            System.out.println((String)params[0]);
            System.out.println((String)params[1]);
            System.out.println(bookFolderTMP);
      	  
        	final String strObj = (String)params[1];
        	{
        	final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)params[0],(String)params[1],  bookFolderTMP);
            // Added under the list lock so that a concurrent stopAllThreads either sees and stops
            // this download or runs before it is added.
            synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
            multiDownload.start();
            myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
            Thread tdDownload = new Thread(new Runnable(){
        	  @Override
        	  public void run() {
        	        long curTime = new Date().getTime();
        	        // poll the download progress until it completes or is cancelled
        	        while(multiDownload.getPercntInt() < 100 && bIndownload)
        	        {
        	            try
        	            {
        	                Thread.sleep(200);
        	                // This is the task's own int overload, called directly on the polling
        	                // thread rather than through publishProgress; it only posts messages.
        	                onProgressUpdate( multiDownload.getPercntInt());
        	            }
        	            catch (InterruptedException e)
        	            {
        	          	  Message m = new Message();
        	          	  m.what = -1;
        	          	  myHandler.sendMessage(m); 
        	            }
        	        }
          	        Message m = new Message();
          	        // Success needs both a full 100% and the flag still set, so a cancel that
          	        // lands after the last chunk is still treated as failure. On success, obj
          	        // carries the local path.
          	        if(multiDownload.getPercntInt() == 100 && bIndownload)
          	        {
              	        m.what = MyHandler.NOTIFY_DATA;
              	        m.obj = strObj;
          	        }
          	        else
          	        {
              	        // Code -2 marks a failed or cancelled download, and MyHandler dismisses
              	        // the dialog for it as well.
              	        m.what = -2;
              	        dialog.dismiss();
          	        }
          	        myHandler.sendMessage(m);
        	  }});
            tdDownload.start();
        	}
        	return true;
        }
        
        /**
         * When cancelled it closes the dialog; otherwise it posts the percent as text, so 42 shows
         * "Loading 42%".
         */
        protected void onProgressUpdate(int percent) {
        	if(!bIndownload)
        		dialog.dismiss();
        	else{
	        	Message m = new Message();
	        	m.what = MyHandler.SHOW_DIALOG; m.obj = percent + "%";
	        	myHandler.sendMessageDelayed(m, 0);
        	}
        }

    }
  //往消息队列发送相关消息处理
  class MyHandler extends Handler
  {
    /**
     * Message codes. NOTIFY_DATA ends a successful download, SHOW_DIALOG updates the progress
     * text, and DISMISS_DIALOG closes the dialog. The literal 20 reopens the action menu and -2
     * reports a failed download.
     */
    private static final int DISMISS_DIALOG = 7;
    private static final String INFO = "info";
    private static final int NOTIFY_DATA = 1;
    private static final int SHOW_DIALOG = 6;
    private static final int SHOW_MSG = 8;
    private static final int SHOW_PROGRESSBAR = 2;
    private static final int SHOW_DOWNLOAD_PERCENT = 4;
    private static final int DISMISS_PROGRESSBAR = 3;

    public void handleMessage(Message msg)
    {
      Log.i(TAG, "paramMessage.what: " + msg.what);
      {
        switch (msg.what)
        {
        // Closes the progress dialog, shows a toast and opens the action menu. strMP3File already
        // holds the local path, set by download.
        case NOTIFY_DATA:
        	if(dialog != null){
        		dialog.dismiss();
	        	Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
	        	toast.setGravity(80, 0, 0);
	        	toast.show();
		        DownloadFinished();
        	}
          break;
        case -2:
        	dialog.dismiss();
            break;
        case SHOW_DIALOG:
	    	Log.i(TAG, " show called 1 ");
        	// Progress is shown only while a download is active, so updates that arrive after a
        	// cancel do not reopen the dialog. A message with no text, such as the empty one sent
        	// when a download starts, shows "0%".
        	if(dialog != null && bIndownload){
        		String strMsg = (String)msg.obj;
        		strMsg = (strMsg == null) ? "0%" : strMsg;
    	    	Log.i(TAG, " show called 2 ");
	    		dialog.setMessage("Loading " + strMsg);
	    		dialog.show();
        	}
        	break;
        case DISMISS_DIALOG:
	    	Log.i(TAG, " dismiss called 1 ");
        	if(dialog != null){
        		Log.i(TAG, " dismiss called 2");
	        	dialog.dismiss();
        	}
        	break;
        // Posted when a menu preview is stopped or finishes, so the user returns to the action
        // menu.
        case 20:
        	DownloadFinished();
        	break;
        default:
        	break;
        }
      }
      super.handleMessage(msg);
    }
    private void showMyDialog()
    {
    	sendEmptyMessage(SHOW_DIALOG);
    }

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
  }

    /**
     * Only id 1 builds a dialog; any other id returns null. miSetType is reset to 0 to match the
     * item that is preselected.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog alertDlg = null;
        switch (id) {
        case 1:
            miSetType = 0;
            Builder abBuilder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
            abBuilder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	miSetType = which;
                }
            }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
        	        // Each case copies the file through RingPreviewerActivity.copyMP3 for its type
        	        // and inserts a MediaStore row with only the matching IS_ flag true. It then
        	        // makes that row the default for the type. If strMP3File is not an existing
        	        // regular file, as with a streamed URL left by audit, only the failure toast
        	        // is shown.
        	        switch(miSetType){
        	        case 0:
        	        {
        	        	File destFile = new File(strMP3File);
                        if(destFile.isFile() && destFile.exists())
                        {
	   		        			String strMp3Path = RingPreviewerActivity.copyMP3(RingLibrary.this, destFile, RingtoneManager.TYPE_RINGTONE);
	   		        			ContentValues values = new ContentValues();
	   		        			values.put(MediaStore.MediaColumns.DATA, strMp3Path);
	   		        			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
	   		        			values.put(MediaStore.Audio.Media.SIZE, destFile.length());
	   		        			values.put(MediaStore.Audio.Media.MIME_TYPE,"audio/mp3");
	   		        			values.put(MediaStore.Audio.Media.IS_RINGTONE,true);
	   		        			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
	   		        			values.put(MediaStore.Audio.Media.IS_ALARM,false);
	   		        			values.put(MediaStore.Audio.Media.IS_MUSIC,false);
	
	   		        			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
	   		        			Uri newUri = null;
	   		        			// Rows with the same DATA path are deleted before the insert, so
	   		        			// setting the same file again leaves one row instead of
	   		        			// duplicates.
	   		        			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strMp3Path});
	   		        			uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
	   		        			newUri = RingLibrary.this.getContentResolver().insert(uri, values);
	   		        			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);
	   		        			Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000);
	   		        			toast.show();
	        				}
                        else{
                        	Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000);
                        	toast.show();
        				}
	       		        }break;
        	        case 1:
        	        {
        	        	File destFile = new File(strMP3File);
        	        	if(destFile.isFile() && destFile.exists()){
	   		        			String strMp3Path = RingPreviewerActivity.copyMP3(getApplicationContext(), destFile,
	   		        					RingtoneManager.TYPE_NOTIFICATION);
	   		        			ContentValues values = new ContentValues();
	   		        			values.put(MediaStore.MediaColumns.DATA, strMp3Path);
	   		        			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
	   		        			values.put(MediaStore.Audio.Media.SIZE, destFile.length());
	   		        			values.put(MediaStore.Audio.Media.MIME_TYPE,"audio/mp3");
	   		        			values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
	   		        			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,true);
	   		        			values.put(MediaStore.Audio.Media.IS_ALARM,false);
	   		        			values.put(MediaStore.Audio.Media.IS_MUSIC,false);
	
	   		        			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
	   		        			Uri newUri = null;
	   		        			
	   		        			// Same delete-then-insert as the ringtone case, here with the
	   		        			// notification flag and default.
	   		        			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strMp3Path});
	   		        			uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
	   		        			newUri = RingLibrary.this.getContentResolver().insert(uri, values);
	   		        			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
	   		        			Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000);
	   		        			toast.show();
	        				}
	      		        else{
	      		        	Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000);
	      		        	toast.show();
	      				}
	       		      }break;
        		        case 2:
        		        {
        		        	File destFile = new File(strMP3File);
        		        	if(destFile.isFile() && destFile.exists()){
   		        			String strMp3Path = RingPreviewerActivity.copyMP3(getApplicationContext(), destFile,
   		        					RingtoneManager.TYPE_ALARM);
   		        			ContentValues values = new ContentValues();
   		        			values.put(MediaStore.MediaColumns.DATA, strMp3Path);
   		        			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
   		        			values.put(MediaStore.Audio.Media.SIZE, destFile.length());
   		        			values.put(MediaStore.Audio.Media.MIME_TYPE,"audio/mp3");
   		        			values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
   		        			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
   		        			values.put(MediaStore.Audio.Media.IS_ALARM,true);
   		        			values.put(MediaStore.Audio.Media.IS_MUSIC,false);

   		        			Uri uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
   		        			Uri newUri = null;
	   		        			
   		        			// Same delete-then-insert again, for the alarm flag and default.
   		        			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strMp3Path});
   		        			uri = MediaStore.Audio.Media.getContentUriForPath(strMp3Path);
   		        			newUri = RingLibrary.this.getContentResolver().insert(uri, values);
   		        			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);
   		        			Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000);
   		        			toast.show();
	        				}
   		      		        else{
	      		        	Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000);
	      		        	toast.show();
	      				}
   		       		      }break;
        	        }
            		
                }

            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDlg = abBuilder.create();
            break;
        }
        return alertDlg;
    }

	/**
	 * Asks for confirmation, then deletes only a regular, existing file that
	 * DefUtils.isInRingFolder accepts; anything else shows the failure toast. An empty path does
	 * nothing and shows no message.
	 */
	private void confirmDelete(){
        Builder adBuilder = new AlertDialog.Builder(RingLibrary.this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
        adBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
		        	String strDir = strMP3File;
		        	if(strDir.length() > 0){
		            	File fileRas = new File(strDir);
		    			try{
		    				if(fileRas.isFile() && fileRas.exists() && DefUtils.isInRingFolder(fileRas))
		    				{
		    					fileRas.delete();		//del file
		    			        Toast toast = Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000);
		    			        toast.show();
		    				}
		    				else
		    				{
		    			        Toast toast = Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000);
		    			        toast.show();
		    				}
		    			}catch(Exception e){
		    				e.printStackTrace();
					        Toast toast = Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000);
					        toast.show();
		    			}
		        	}
				}catch(Exception e)	{
					e.printStackTrace();
				}
			}
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setCancelable(true).show();
	}        	
	private void handleIntent(Intent intent) {
	          // Special processing of the incoming intent only occurs if the action specified
	          // by the intent is ACTION_SEARCH.
	          if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            String query = intent.getStringExtra(SearchManager.QUERY);

            	Message m = new Message();
            	m.what = 11;
            	myHandler.sendMessageDelayed(m, 0);
	          }
	      }
	      @Override
	      public boolean onSearchRequested() {
           	// Starts the in-app search with "search" as initial text, preselected, no extra app
           	// data, and not as a global search.
           	startSearch("search", true, null, false);
	          return true;
	      }

	      @Override
	      protected void onNewIntent(Intent intent) {
	    	  
	    	  Log.i(TAG, "MyLibrary.onNewIntent invoked!");
  	        // setIntent makes later getIntent calls return this newest search instead of the
  	        // launch intent.
  	        setIntent(intent);
	          handleIntent(intent);
	      }
  	  /**
  	   * Finds the MediaStore row whose DATA ends with strFile and sends its content URI to
  	   * ChooseContactActivity, which stores it as the contact's ringtone. With no match, an
  	   * existing file is first inserted as a ringtone row and the new URI is sent instead. A
  	   * missing file only shows an error toast.
  	   */
  	  public void assingToContact(String strFile)
	    {
	       	ContentResolver cr = getContentResolver();
	       	  Cursor cur = cr.query(
	    			  Media.EXTERNAL_CONTENT_URI, 
	    			  null, 
	    			  MediaColumns.DATA + " like ?", 
	    			  new String[]{"%" + strFile},
	    			  null); 
  		  Log.i(TAG, "strFile = " + strFile);
		  // The cursor is closed on both branches before any activity is started.
		  if(cur.getCount() > 0)
	    	{
	    		cur.moveToFirst();
	    		int id = cur.getInt(0);
	    		cur.close();
	    		Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
                Intent intent = new Intent();
                intent.setData(uri);
                intent.setClass(this,ChooseContactActivity.class);
                startActivity(intent);
	    	}
	    	else
	    	{
	    		cur.close();
	    		File file = new File(strFile);
	    		if(file.exists())
	    		{
	    			ContentValues values = new ContentValues();
	    			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
	    			values.put(MediaStore.MediaColumns.TITLE, file.getName());
	    			values.put(MediaStore.Audio.Media.SIZE, file.length());
	    			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
	    			values.put(MediaStore.Audio.Media.IS_ALARM, false);
	    			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	    			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	    			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
	    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
	    			String path = file.getAbsolutePath();
	    			// Deletes any row with exactly this path before inserting, matching the setup
	    			// used for the ring-type dialog.
	    			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
	    			Uri newUri = getContentResolver().insert(uri, values);
		                Intent intent = new Intent();
		                intent.setData(newUri);
		                intent.setClass(this,ChooseContactActivity.class);
		                startActivity(intent);
	    		}
	    		else
	    		{
		            Toast.makeText(this, "error", 1000).show();
		  		  Log.i(TAG, "error");
	    		}
	  		  
	    	}
		   
  	  }
    
}
