/*
 * Runs a WebView on a remote ringtone catalogue whose page script calls back through the
 * "apkshare" bridge: audit streams a preview, and download fetches a file to the versioned ring
 * folder. A download runs as a MultiDownloadNew thread registered in mThreadsList, while a polling
 * thread posts progress and the result to MyHandler, which updates the progress dialog on the UI
 * thread and ends in DownloadFinished. That method offers actions on the file named by strMP3File,
 * the state every later step reads: set as default ringtone, notification or alarm, assign to a
 * contact through ChooseContactActivity, delete, or play locally.
 */
package com.quarilio.terrorist.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.terrorist.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity{
	
	private static final String TAG = "MyLibrary";

	private WebView mWebView;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	/**
	 * Shared by the UI thread, which clears it on cancel or destroy, and the download polling
	 * thread, which stops looping when it goes false; volatile makes the change visible across
	 * threads.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;

	/**
	 * Index chosen in the ring-type dialog: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType = 0;	
	/**
	 * Path or URL of the current file; audit sets it to the remote URL and download to the local
	 * file, and DownloadFinished, the type dialog, assingToContact and confirmDelete all act on
	 * whatever it last held.
	 */
	private String strMP3File;
	/**
	 * True when the activity was opened by a search intent and no catalogue page was loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	
	/**
	 * Built during construction on the main thread, so its messages are handled on the UI thread
	 * where the dialogs can be touched.
	 */
	private MyHandler myHandler = new MyHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		 
		// Download progress dialog; its Cancel button clears bIndownload so the polling thread
		// exits, and stops every registered download thread.
		dialog = new ProgressDialog(this);		
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {


			public void onClick(DialogInterface dialog, int whichButton) {

				bIndownload = false;
				stopAllThreads();
			}
		});
		
		 
		Intent intent = getIntent();

		String action = intent.getAction();

		String query = null;
		// The query text only decides whether a page is loaded below.
		if (Intent.ACTION_SEARCH.equals(action)) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);

		mWebView = (WebView)findViewById(R.id.mylibraryweb);	

		WebSettings s = mWebView.getSettings(); 
	  	s.setJavaScriptEnabled(true);//enables javascript content
	  	s.setSavePassword(false);
	  	s.setSaveFormData(false);
	  	s.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		// Shown before loading; onPageFinished dismisses it, and the search branch dismisses it at
		// once since nothing loads.
		webloaddlg.show();	

		if(query != null)
		{		
			bSearch = true;
			webloaddlg.dismiss();
		}else{
			bSearch = false;
			mWebView.loadUrl("http://www.tonehub.example/ringtone/"+ this.getPackageName()+"/index1.html"); 
		}

		mWebView.setWebViewClient(new WebViewClient()
		{		
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehub.example".equals(Uri.parse(url).getHost()))
				{
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					RingLibrary.this.startActivity(intent);					
				}else
				{				
					System.out.println(url);				
					view.loadUrl(url);
				}
				return true;	

			}

			@Override
			public void onPageFinished(WebView view, String url) {		
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demo = new  DemoJSInterface();
		// Page script reaches the bridge as window.apkshare.audit(url) and
		// window.apkshare.download(url).
		mWebView.addJavascriptInterface(demo, "apkshare");  	

	}

	@Override
	protected void onDestroy() {
		// Clearing the flag first makes the polling loop exit, then the download threads are
		// stopped and both players freed.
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
		// Item id 5 must match the case in onOptionsItemSelected that opens search.
		menu.add(0, 5, 0, R.string.search_edit_box ).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case 5:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.tonehub.example/ringtone/"+ this.getPackageName()+"/index1.html");
			break;
		}

		// Every item is reported handled, whatever the super call returned.
		return true;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{	
		
		// Back steps through page history first; otherwise the default handling closes the screen,
		// and a search screen also clears bSearch.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{   
			 if(mWebView.canGoBack())
			 {
				mWebView.goBack();  
				return true;
			 }else if(bSearch)
			 {
				bSearch = false;
				return super.onKeyDown(keyCode, evt);
			 }
		}

		return super.onKeyDown(keyCode, evt);
	}

	public void quitSystem()
	{
		// OK finishes this screen; Cancel just closes the dialog.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_notice)).setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_ok), new  DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                finish();  
            }
         }).setNegativeButton(getResources().getString(R.string.btn_cancel), new  DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int whichButton){  
            
        }
      }).show(); 
	}
		

	/**
	 * Starts one download per execute call; params holds the remote URL, the local target path and
	 * a number as a decimal string, in that order, as filled by download.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * This int overload is not the AsyncTask callback: the polling thread calls it directly
		 * with the percent, and it posts an "N%" message to the handler, or dismisses the dialog
		 * once bIndownload is false.
		 */
		protected void onProgressUpdate(int values) {

			if (!bIndownload) {
				dialog.dismiss();
			} else {					
				 				
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = values + "%";					
				myHandler.sendMessageDelayed(msg,0);

			}
		}		

		@Override
		protected Object doInBackground(Object[] params) {

			// Marks a download as running; the handler shows progress only while this is true.
			bIndownload = true;
			
			String BookFolder = DefUtils.strRingTemp;

			// params[2] arrives as the string "3" and is parsed to an int for MultiDownloadNew.
			int iThreadnum = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(BookFolder);

			final String strObj = (String)params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadnum, (String) params[0], (String) params[1],
					BookFolder);

			// Registering under the list's lock lets stopAllThreads find and stop this download
			// later.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();			
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);		
						
			// doInBackground returns as soon as this thread starts; the thread, not the task,
			// waits for the download to finish.
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {

					Date currDate = new Date();
					long mseInit = currDate.getTime();
				
					// Polls every 200 ms until the percent reaches 100 or the download is
					// cancelled; for example 37 posts "37%" to the dialog. An interrupt only posts
					// message -1 and the loop continues.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {							
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}

					Message msg = new Message();

					// Only a full 100 while still running counts as success and passes the local
					// path to NOTIFY_DATA; a cancel or stop sends -2, whose handler case dismisses
					// the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {

						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj = strObj;
					} else {
						msg.what = -2;
						dialog.dismiss();
					}

					myHandler.sendMessage(msg);

				}
			});

			tdDownload.start();

			return true;
		}

	}
	
	public boolean removeThread(Thread t)
	{
		
		return false;
	}
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Stops every still-running download under the list's lock and empties the list; entries are
	 * the MultiDownloadNew threads added by QueryImgTask.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {

		for (int i = 0; i < mThreadsList.size(); i++) {

			MultiDownloadNew mt = (MultiDownloadNew) mThreadsList.get(i);
			if (mt != null && mt.isAlive()) {
				mt.stopRun();
			}

		}
		
		mThreadsList.clear();

		}
	}
	/**
	 * For a search intent, posts message 11 to the handler at once.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);

			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg,0);
		}
	}
	
	/**
	 * Opens the search box prefilled with "search", text selected so typing replaces it, as
	 * app-local rather than global search.
	 */
	public boolean onSearchRequested() {
		startSearch("search", true, null, false);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return the new search intent.
		setIntent(intent);
		handleIntent(intent);

	}

	class DemoJSInterface 
	{
		/**
		 * Called from page script with a stream URL. Playback is prepared on a new thread because
		 * prepare on a network source blocks until enough data is buffered.
		 */
		public void audit(final String url)
		{
			Log.i(TAG, "-----audit---------------------- " + url);

			strMP3File = url;

			// The streaming dialog is built once and reused; only its title changes per call, and
			// its Stop button halts and resets previewPlayer.
			if (mStreamingProgressDlg == null)
			{
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);

				String msg = getString(R.string.tip_get_stream);
				mStreamingProgressDlg.setMessage(msg);
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);

				mStreamingProgressDlg.setButton(
						getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								previewPlayer.stop();
								previewPlayer.reset();							    	    
								Log.i(TAG, "audit onClick");
							}
						});
			}

			String filename = url.substring(url.lastIndexOf('/')+1);

			mStreamingProgressDlg.setTitle(filename);

			mStreamingProgressDlg.show();	

			new Thread(new Runnable()
			{
				public void run()
				{
					try 
					{		    	    			    	    

						Log.i(TAG, "strMP3File = " +strMP3File);

						// reset first so a player left playing or prepared from an earlier preview
						// accepts a new data source.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);		    	    			    	    
						previewPlayer.prepare();
						previewPlayer.start();		    	    			    	    
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
						{
							public void onCompletion(MediaPlayer mp) 
							{
								try
								{
									// When playback ends the dialog closes and the player is reset
									// for the next preview.
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								}
								catch (Exception e)
								{
								}
							}
						});
					}
					catch (Exception e) 
					{
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			}).start();
		}

		/**
		 * Called from page script with a file URL; reuses an already downloaded copy, otherwise
		 * starts QueryImgTask behind a 0% dialog.
		 */
		public void download(final String url)
		{
			QueryImgTask task = new QueryImgTask();

			Object[] taskParams = new Object[3];
			taskParams[0] = url;				

			String version = DefUtils.getAppVersion(getApplicationContext());

			// local file name gets the hash of the remote folder so equal names from different folders don't clash
			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + version + File.separator;
			String strHead = url.substring(0,url.lastIndexOf('/'));
			String strTail = url.substring(url.lastIndexOf('/') + 1);
			strTail = strTail.replace(".", "_"+ strHead.hashCode() + ".");

			strMP3Local += strTail;
			// strMP3File now names the local copy, the path DownloadFinished and the set actions
			// use.
			strMP3File = strMP3Local;
			if (FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();				
			}
			else
			{
				taskParams[1] = strMP3Local;
				taskParams[2] = String.valueOf(3);

				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg,0);

				task.execute(taskParams);	
			}
		}
	}

	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

	/**
	 * Runs on the UI thread after a download or a finished local preview. The scan broadcast asks
	 * the media scanner to index the file, which assingToContact looks up later.
	 */
	public void DownloadFinished()
	{
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// Shown name drops every underscore, so "bell_-12345.mp3" is titled "bell-12345.mp3"; the
		// hash digits remain.
		String strFileName = strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_","");
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(RingLibrary.this).setTitle(strFileName);

		mBuilder.setItems(R.array.set_ring_option,
				new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Item order must match the set_ring_option array: 0 opens the ringtone,
						// notification or alarm choice, 1 assigns to a contact, 2 deletes, 3 plays
						// the local file.
						switch (which) {
						case 0:
							// onCreateDialog is called directly, so a new type dialog is built
							// each time with miSetType reset to 0.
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
							// Preview of the local file on its own player; when it ends or Stop is
							// pressed, message 20 reopens this option list through
							// DownloadFinished.
							if (mStreamingProgressDlgPrev == null)
							{
								
								mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
								mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);

								mStreamingProgressDlgPrev.setButton(
										getString(R.string.btn_stop),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
												previewPlayerPrev.stop();
												previewPlayerPrev.reset();
												
												Message msg = new Message();
												msg.what = 20;
												myHandler.sendMessageDelayed(msg,0);
											}
										});
							}

							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));

							mStreamingProgressDlgPrev.show();
							new Thread(new Runnable()
							{
								public void run()
								{
									try 
									{	
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);		    	    			    	    
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();		    	    			    	    
										previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
										{
											public void onCompletion(MediaPlayer mp) 
											{
												try
												{
													mStreamingProgressDlgPrev.dismiss();
													previewPlayerPrev.reset();

													Message msg = new Message();
													msg.what = 20;
													myHandler.sendMessageDelayed(msg,0);
												}
												catch (Exception e)
												{
												}
											}
										});
									}
									catch (Exception e) 
									{
										mStreamingProgressDlgPrev.dismiss();
									}
								}
							}).start();

							break;
						default:
							break;
						}
					}

				});

		AlertDialog mAlertDialog = mBuilder.create();
		mAlertDialog.show();
	}

	/**
	 * Runs on the UI thread and turns the codes posted by the download and preview threads into
	 * dialog updates.
	 */
	class MyHandler extends Handler{
		private static final int SHOW_MSG = 8;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int NOTIFY_DATA = 1;
		private static final String INFO = "info";
		private static final int SHOW_DIALOG = 6;
		private  static final int DISMISS_DIALOG = 7;

		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void notifyDataSetChanged(){
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {

			Log.i(TAG ,"paramMessage.what: "+msg.what);
			// Codes without a case, such as 11 from handleIntent and -1 from an interrupted poll,
			// change nothing here.
			switch(msg.what){
			// Download succeeded: closes the progress dialog, shows a toast at the bottom (gravity
			// 80 is Gravity.BOTTOM) and opens the file's action list.
			case NOTIFY_DATA:
				if(dialog != null){
					dialog.dismiss();			

					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(80, 0, 0);
					toast.show();	
					
					DownloadFinished();
				}

				break;

			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Progress text is applied only while a download runs, e.g. obj "37%" shows
				// "Loading 37%"; a null obj shows "0%".
				if (dialog != null && bIndownload) {

					String msgt = (String)msg.obj;

					if(msgt == null)
					{
						msgt = "0%";				
					}						
					
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading "+msgt);
					dialog.show();
				}
				break;

			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");

				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;

			// -2 is the failed or cancelled download result from the polling thread.
			case -2:
				dialog.dismiss();
				break;
				
			// 20 comes from the local preview when it ends or is stopped, and reopens the action
			// list.
			case 20:
				
				DownloadFinished();
				
				break;

			}


			super.handleMessage(msg);
		}

	}

	/**
	 * Finds the MediaStore audio row whose path ends with the given file and hands its content URI
	 * to ChooseContactActivity, which stores it as the picked contact's ringtone. With no row, a
	 * file that exists is inserted as a ringtone entry first; a missing file only shows a toast.
	 */
	public void assingToContact(String strFileInput)
	{ 
		 // LIKE "%path" matches rows whose _data ends with the path; all columns are requested and
		 // column 0 is taken as the row id.
		 Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%"+ strFileInput}, null);		

		Log.i(TAG, "strFile = " + strFileInput);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int ringId = cursor.getInt(0);
			cursor.close();			
			Uri ringUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringId + "");
			
			Intent intent = new Intent();
			intent.setData(ringUri);	    	
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);

		}
        else
        {
            cursor.close();
        	File file = new File(strFileInput);
    		if (file.exists())
    		{
    			ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);	            
                
                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());	            		
            	String strDelete = file.getAbsolutePath();	            	
            	// Any earlier row for this path is removed first, so the URI handed on is that of
            	// the freshly inserted row.
            	getContentResolver().delete(newUri, "_data=?", new String[]{strDelete});

            	Uri ringUri = getContentResolver().insert(newUri, values);	            	
	    		
				Intent intent = new Intent();
				intent.setData(ringUri);					
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
    		}
    		else
    		{
    			Toast.makeText(this, "error", 1000).show();
    			Log.i(TAG, "error");
    		}
        }
	}

	
	/**
	 * Only id 1 builds a dialog; any other id returns null. The single choice starts on item 0 to
	 * match miSetType, and OK applies the choice to strMP3File.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			miSetType = 0;
			 AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this).setIcon(
			          android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			          builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener(){

			            public void onClick(DialogInterface dialog, int which)
			            {
			            	miSetType =which;
			            }
			          }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){

			            public void onClick(DialogInterface dialog, int which)
			            {
			              // Each branch copies the file through RingPreviewerActivity.copyMP3,
			              // replaces the MediaStore row for the returned path with one flagged for
			              // that use, and makes it the system default ringtone, notification or
			              // alarm. A path that is not an existing file only gives the failure
			              // toast.
			              switch(miSetType)
			              {
			         
			              case 0:
			              {
			            	  File file =  new File(strMP3File);     	   
		        	    	    if(file.isFile() && file.exists()) 
		        	    	    {	        	    	    	
		        	    	    	 String out = RingPreviewerActivity.copyMP3(RingLibrary.this, file, 1);	        	    	    	 
		        	    	    	 
		        	    	    	 ContentValues values = new ContentValues();
		        	    	            values.put(MediaStore.MediaColumns.DATA, out);
		        	    	            values.put(MediaStore.MediaColumns.TITLE, file.getName());
		        	    	            values.put(MediaStore.MediaColumns.SIZE, file.length());	        	    	            
		        	    	            	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");	
		        	    	            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		        	    	            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);		
		        	    	            
		        	    	            values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        	    	            values.put(MediaStore.Audio.Media.IS_MUSIC, false);	
		        	    	            
		        	    	            
		        	    	        Uri newContentUri = MediaStore.Audio.Media.getContentUriForPath(out);
		            	    		            	    		
		                    	    String strDelete = out;		                    	    	
		                    	    	getContentResolver().delete(newContentUri, "_data=?", new String[]{strDelete});
		                    	    	
		                    	    Uri soundUri = MediaStore.Audio.Media.getContentUriForPath(out);
		        	    	     // setActualDefaultRingtoneUri takes the inserted row's URI, so
		        	    	     // the copy must be in MediaStore first.
		        	    	     Uri ringtoneUri = getContentResolver().insert(soundUri, values);

		        	    	     RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,
		        	    	           		RingtoneManager.TYPE_RINGTONE,
		        	    	             ringtoneUri);
		        	    	   		 Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();		        	    	     
		        	    	    }
		        	    	    else
		        	    	    {
		        	    	    	Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
		        	    	    }
			              } break;

			              case 1:
			              {    	   
		        	    	    File file =  new File(strMP3File);
		        	    	    if(file.isFile() && file.exists()) 
		        	    	    {	        	    	    
		        	    	    	 String out = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 2);
		        	    	    	 ContentValues values = new ContentValues();
		        	    	            values.put(MediaStore.MediaColumns.DATA, out);
		        	    	            values.put(MediaStore.MediaColumns.TITLE, file.getName());
		        	    	            values.put(MediaStore.MediaColumns.SIZE, file.length());	        	    	            
		        	    	            	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");	
		        	    	            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		        	    	            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);		
		        	    	            
		        	    	            values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        	    	            values.put(MediaStore.Audio.Media.IS_MUSIC, false);	
		        	    	            
		        	    	    
		                    	    Uri newContentUri = MediaStore.Audio.Media.getContentUriForPath(out);
		                    	    		            	    		
		                    	    String strDelete = out;		                    	    	
		                    	    	 getContentResolver().delete(newContentUri, "_data=?", new String[]{strDelete});
		                    	    	 		            	    		

		        	    	     Uri soundUri = MediaStore.Audio.Media.getContentUriForPath(out);
		        	    	     Uri ringtoneUri = getContentResolver().insert(soundUri, values);

		        	    	     RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,
		        	    	           		RingtoneManager.TYPE_NOTIFICATION,
		        	    	             ringtoneUri);	        	    	     
		        	    	    
		        	    	    Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
		        	    	     
		        	    	    }
		        	    	    else
		        	    	    {
		        	    	    	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
		        	    	    }
			              } break;

			              case 2:
			              {
			            	  File file =  new File(strMP3File);
			        	    	    if(file.isFile() && file.exists()) 
			        	    	    {		        	    	    
			        	    	    	 String out = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 4);
			        	    	    	 ContentValues values = new ContentValues();
			        	    	    	 values.put(MediaStore.MediaColumns.DATA, out);

			        	    	    	 values.put(MediaStore.MediaColumns.TITLE, file.getName());
			        	    	    	 values.put(MediaStore.MediaColumns.SIZE, file.length());    	            
			        	    	    	 values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			        	    	    	 values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			        	    	    	 values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);	    	            
			        	    	    	 values.put(MediaStore.Audio.Media.IS_ALARM, true);
			        	    	    	 values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			        	    	    	             
			                    	    Uri newContentUri = MediaStore.Audio.Media.getContentUriForPath(out);
			                    	    		            	    		
			                    	    String strDelete = out;		                    	    	
			                    	    	 getContentResolver().delete(newContentUri, "_data=?", new String[]{strDelete});
			                    	    	 		            	    		

			        	    	    	 Uri soundUri = MediaStore.Audio.Media.getContentUriForPath(out);

			        	    	    	 Uri ringtoneUri = getContentResolver().insert(soundUri, values);

			        	    	    	 RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, ringtoneUri);

			        	    	    	 Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
			        	    	    }
			        	    	    else
			        	    	    {
			        	    	    	Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
			        	    	    }
			              }break;
			              default:
			            	  break;
			              }
			            }
			          }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){

			                 public void onClick(DialogInterface dialog, int which)  {
			                  }
			                });

			     dialog = builder.create();

			break;
		}
		return dialog;
	}

	/**
	 * Deletes strMP3File after confirmation, but only when it is an existing file inside the ring
	 * folder as DefUtils.isInRingFolder judges; anything else, including a remote URL left by
	 * audit, gives the failure toast, and an empty path does nothing.
	 */
	private void confirmDelete()
	  {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
	    builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()  {
	      public void onClick(DialogInterface dialog, int which)
	      {
	        try
	        {
	         
	          String strDir =  strMP3File;
	          
 	          if (strDir.length()>0) {	        		
	        		File toBeDel = new File(strDir);
	        		
	        		try {    				
						if(toBeDel.isFile() && toBeDel.exists() && DefUtils.isInRingFolder(toBeDel)) 
						{	        	    	   
			                     toBeDel.delete(); 
							Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
						}
	    				else
	    				{
	    					Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
	    				}
					} catch (Exception e) {
						e.printStackTrace();			
						Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
					}									
	    			
	        	}
	          
	       }
	        catch (Exception e)
	        {
	          e.printStackTrace();
	        }
	      }
	    });
	    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()  {
	      public void onClick(DialogInterface dialog, int which)
	      {
	      }
	    });
	    // Cancelable, so Back closes the dialog without deleting.
	    builder.setCancelable(true).show();
	  }


}
