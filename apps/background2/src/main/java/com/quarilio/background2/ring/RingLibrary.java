/*
 * Hosts a web page catalogue of ringtones whose script calls back into the activity to preview a
 * stream or download a file, then lets the user apply the local file. download builds a local path
 * in the versioned ring folder, and when the file is absent QueryImgTask starts a MultiDownloadNew
 * thread plus a polling thread that feed MyHandler until the percentage reaches 100.
 * DownloadFinished then offers setting the file as ringtone, notification or alarm, assigning it
 * to a contact, deleting it or playing it. All of these read the shared strMP3File, and the
 * volatile bIndownload flag gates progress and completion.
 */
package com.quarilio.background2.ring;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.background2.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity{
	private WebView mWebView;
	private static final String TAG = "MyLibrary";
     /**
      * Created on the first audit call and reused after that; only its title changes per stream.
      */
     private ProgressDialog mStreamingProgressDlg; 
     private ProgressDialog mStreamingProgressDlgPrev; 
     /**
      * Holds a stream URL after audit and a local file path after download; every action in the
      * DownloadFinished menu reads whichever value was set last.
      */
     private String strMP3File;	
	/**
	 * Download threads started by QueryImgTask. Access is synchronized on the list itself, and
	 * stopAllThreads casts each live entry to MultiDownloadNew, so only that type may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	/**
	 * Written on the UI thread by the cancel button and onDestroy and read by the polling thread,
	 * hence volatile. Once it is false the polling loop ends, progress calls dismiss the dialog
	 * and SHOW_DIALOG no longer shows it.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index chosen in the ring type list of dialog 1: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType = 0;
	/**
	 * True when the activity was started by a search intent, in which case no page is loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
       /**
        * Two separate players keep the stream preview from audit and the local file playback from
        * DownloadFinished from resetting each other; onDestroy releases both.
        */
       private MediaPlayer previewPlayer = new MediaPlayer();
       private MediaPlayer previewPlayerPrev = new MediaPlayer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(this);
		// Cancel clears bIndownload first so the polling thread stops reporting, then asks every
		// running download thread to stop.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		Intent intent = getIntent();
		String action = intent.getAction();
		String query = null;
		// Only whether a query exists is used below; the query text itself goes no further.
		if (Intent.ACTION_SEARCH.equals(action)) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		
		webloaddlg = new ProgressDialog(this);
		
		mWebView = (WebView)findViewById(R.id.mylibraryweb);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setSupportZoom(true);
        webloaddlg.setMessage("web loading...");
        // The loading dialog is shown before the branch: the search case dismisses it at once
        // because nothing loads, and otherwise onPageFinished dismisses it.
        webloaddlg.show();
 		if (query != null)
		{
			bSearch = true;
			webloaddlg.dismiss();
		}
		else
		{
	        bSearch = false;
	        mWebView.loadUrl("http://www.ringsite.example/ringtone/" + this.getPackageName() + "/index1.html");
		}
        mWebView.setWebViewClient(new WebViewClient(){
        	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		 
        		 Uri target = Uri.parse(url);
        		 // Only plain http links on the catalogue host stay inside the WebView; any other
        		 // scheme or host goes to an external app through ACTION_VIEW. Returning true in
        		 // both branches means the WebView never follows a link by itself.
        		 if(!"http".equals(target.getScheme()) || !"www.ringsite.example".equals(target.getHost())){//用户点击后进入外部浏览器
        			 Uri uri = Uri.parse(url);  
        			 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
        			 startActivity(intent);     
        		 }else{
        			 System.out.println(url);
        			 view.loadUrl(url);
        		 }
        		 return true;
        	 }
        	 
        	 public void onPageFinished(WebView view, String aURL)
     		{
     			// Runs after every page load, so on later navigations it only dismisses an already
     			// hidden dialog.
     			webloaddlg.dismiss();
     			super.onPageFinished(view, aURL);
     		}
        });
 		
        // Page scripts reach audit and download through the object named apkshare.
        DemoJSInterface myJavaScriptInterface = new DemoJSInterface();
        mWebView.addJavascriptInterface(myJavaScriptInterface, "apkshare");
	}
	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so the polling loop ends instead of
		// posting into a destroyed activity; the players are released last.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		// Item id 5 is the search entry; refresh and home come from the inflated menu resource.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, whether or not one of the cases handled it.
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case 5:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			// Home reopens the same start page that onCreate loads.
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + this.getPackageName() + "/index1.html");
			break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else if (bSearch)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		// If it wasn't the Back key or there's no web page history, bubble up to
		// the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}
	
	public  void  quitSystem()
	{   	
			// OK finishes this activity; Cancel only closes the dialog.
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.title_notice))
			.setMessage(getResources().getString(R.string.txt_quit_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
			.setNegativeButton(getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
	}

	public boolean removeThread(Thread curThread) {
		return false;
	}

	/**
	 * 删除所有线程
	 */
	public void stopAllThreads() {
		// Holding the list lock keeps doInBackground from adding a thread while the list is walked
		// and cleared; threads that already ended are dropped without a stopRun call.
		synchronized (mThreadsList) {
		for(int i = 0; i < mThreadsList.size(); i++)
		{			
			Thread temp =  mThreadsList.get(i);
			if(temp != null && temp.isAlive())
			{
				MultiDownloadNew md = (MultiDownloadNew)temp;
				md.stopRun();
			}
		}
		mThreadsList.clear();
		}
		
	}
	
    public void DownloadFinished()
    {
        // The media scanner broadcast asks the system to index the file, so MediaStore lookups
        // such as the one in assingToContact can later find it.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

    	
        // The title is the file name with every underscore removed; for example "bell_123.mp3"
        // becomes "bell123.mp3".
        String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setTitle(strTitle);    	
		
     	// The cases follow the order of R.array.set_ring_option: 0 set as a system sound, 1 assign
     	// to a contact, 2 delete, 3 play the local file.
     	builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which)
    			{
    				switch (which)
    				{
    				case 0:
    					// onCreateDialog is called directly, so a fresh ring type dialog is built
    					// on each choice.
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
    					// The playback dialog is built once and reused, with its title refreshed
    					// for the current file on each use.
    					if (mStreamingProgressDlgPrev == null) 
    					{ 
    						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this); 
    						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));                
    						mStreamingProgressDlgPrev.setIndeterminate(true);                
    						mStreamingProgressDlgPrev.setCancelable(true);               
    						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
    								new DialogInterface.OnClickListener() 
    						{ 
    							public void onClick(DialogInterface dialog, int which) 
    							{ 
    								previewPlayerPrev.stop();                         
    								previewPlayerPrev.reset();  
    								Message msg = new Message();
    								msg.what = 20;
    								// Message 20 makes MyHandler reopen this same options menu
    								// once playback is stopped.
    								myHandler.sendMessageDelayed(msg, 0);
    							}                       
    						});             
    					}  
    					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));                
    					mStreamingProgressDlgPrev.show(); 
    					
    					// prepare() on a local file still blocks, so playback is set up on a
    					// worker thread; reset first returns the player to the idle state that
    					// setDataSource needs.
    					new Thread(new Runnable()  //播放已下载的音频
    					{  
    						public void run() 
    						{ 
    							try 
    							{ 
    								previewPlayerPrev.reset();
    								previewPlayerPrev.setDataSource(strMP3File);
    								previewPlayerPrev.prepare(); 
    								previewPlayerPrev.start();  
    								previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
    									public void onCompletion(MediaPlayer mp) { 
    										try 
    										{                        
    											mStreamingProgressDlgPrev.dismiss();          
    											previewPlayerPrev.reset();                          
    											Message msg = new Message();
    											msg.what = 20;
    											// Finished playback also posts 20, returning the
    											// user to the options menu.
    											myHandler.sendMessageDelayed(msg, 0);
    										} 
    										catch (Exception e) 
    										{                              
    										}                    
    									}                
    								});          
    							} 
    							catch (Exception e) 
    							{                
    								// Any failure to open or play only closes the dialog, with no
    								// message.
    								mStreamingProgressDlgPrev.dismiss();
    							} 
    						} 
    					}).start();  
    					
    				default:
    					break;
    				}
    			}
    		});
    	builder.create().show();

    }
	
	@Override
	protected  AlertDialog onCreateDialog(int id)
	{
		// Only id 1 is handled, building the ring type picker; any other id returns null.
		switch(id)
		{
		case 1:
			// Reset to 0 on each build so it matches the item preselected in setSingleChoiceItems.
			miSetType = 0;
			AlertDialog.Builder  ringSetdlg = new  AlertDialog.Builder(this)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle(R.string.ring_picker_title);
			ringSetdlg.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener(){
				   public void onClick(DialogInterface dialog, int which)
				   {
					   miSetType = which;
				   }
			   })
			   .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener()
			  {
			     public void onClick(DialogInterface dialog, int which)
			     {
			    	 // The three cases differ only in the type passed to copyMP3, which IS_* flag
			    	 // is true, which default is replaced and which toasts appear.
			    	 switch(miSetType)
			    	 {
			    	 case 0:
			    	        File mp3File = new File(strMP3File);  
			    	        if(mp3File.isFile() && mp3File.exists() )
			    	        {
			    	             // MediaStore gets the path of the copy returned by copyMP3, and
			    	             // the default is pointed at that copy rather than at the
			    	             // downloaded file.
			    	             String strDstPath = RingPreviewerActivity.copyMP3(RingLibrary.this, mp3File, RingtoneManager.TYPE_RINGTONE);
			    	             
			    		    	ContentValues values = new ContentValues();
			    				values.put(MediaStore.MediaColumns.DATA, strDstPath);
			    				values.put(MediaStore.MediaColumns.TITLE, mp3File.getName());
			    				values.put(MediaStore.MediaColumns.SIZE, mp3File.length());
			    				values.put(MediaStore.MediaColumns.MIME_TYPE,
			    						"audio/mp3");

			    				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			    				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			    				values.put(MediaStore.Audio.Media.IS_ALARM, false);
			    				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			    				
			    				
			    				// Deleting rows with the same DATA path before inserting keeps
			    				// repeated settings of one file from piling up duplicate
			    				// MediaStore rows.
			    				Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDstPath);
			    				getContentResolver()
			    						.delete(uri,
			    								MediaStore.MediaColumns.DATA
			    										+ "=?",
			    								new String[] { strDstPath });
			    				
			    				Uri newUri = MediaStore.Audio.Media
			    				.getContentUriForPath(strDstPath);
			    		 			final Uri resultUri = getContentResolver().insert(
			    		 					newUri, values);
			    		 			// setActualDefaultRingtoneUri takes the content URI of the
			    		 			// freshly inserted row, not a file path.
			    		 			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, resultUri);  //设置为系统默认铃声
			    		 			
			    		 			Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
			    		 			
			    	        }else
			    	        {
			    	            Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed , 1000).show();
			    	        }
			    			
			    	 		break;
			    	 case 1:
			    		 File notificationFile = new File(strMP3File); 
			    	 	 if(notificationFile.isFile() && notificationFile.exists() )
			    	 		{
			    	 		
		    	 	             // Same steps as case 0, with the notification type and flag and
		    	 	             // the application context for the copy.
		    	 	             String strDstPath = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), notificationFile, RingtoneManager.TYPE_NOTIFICATION);
		    	 	             
		    	 		    	ContentValues values = new ContentValues();
		    	 				values.put(MediaStore.MediaColumns.DATA, strDstPath);
		    	 				values.put(MediaStore.MediaColumns.TITLE, notificationFile.getName());
		    	 				values.put(MediaStore.MediaColumns.SIZE, notificationFile.length());
		    	 				values.put(MediaStore.MediaColumns.MIME_TYPE,
		    	 						"audio/mp3");

		    	 				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		    	 				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		    	 				values.put(MediaStore.Audio.Media.IS_ALARM, false);
		    	 				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    	 				
		    	 				
		    	 				Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDstPath);
		    	 				getContentResolver()
		    	 						.delete(uri,
		    	 								MediaStore.MediaColumns.DATA
		    	 										+ "=?",
		    	 								new String[] { strDstPath });
		    	 				
		    	 				Uri newUri = MediaStore.Audio.Media
		    	 				.getContentUriForPath(strDstPath);
		    	 		 			final Uri resultUri = getContentResolver().insert(
		    	 		 					newUri, values);
		    	 		 			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, resultUri);  //设置为系统默认通知音
		    	 		 			
		    	 		 			Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
			    	 		}else
				    	        {
				    	            Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed , 1000).show();
				    	        }
			    	 		break;
			    	 case 2:
			    		 File alarmFile = new File(strMP3File); 
			    	 	 if(alarmFile.isFile() && alarmFile.exists() )
			    	 		{
			    	 		
		    	 	             // Same steps as case 0, with the alarm type and flag.
		    	 	             String strDstPath = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), alarmFile, RingtoneManager.TYPE_ALARM);
		    	 	             
		    	 		    	ContentValues values = new ContentValues();
		    	 				values.put(MediaStore.MediaColumns.DATA, strDstPath);
		    	 				values.put(MediaStore.MediaColumns.TITLE, alarmFile.getName());
		    	 				values.put(MediaStore.MediaColumns.SIZE, alarmFile.length());
		    	 				values.put(MediaStore.MediaColumns.MIME_TYPE,
		    	 						"audio/mp3");

		    	 				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		    	 				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    	 				values.put(MediaStore.Audio.Media.IS_ALARM, true);
		    	 				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    	 				
		    	 				
		    	 				Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDstPath);
		    	 				getContentResolver()
		    	 						.delete(uri,
		    	 								MediaStore.MediaColumns.DATA
		    	 										+ "=?",
		    	 								new String[] { strDstPath });
		    	 				
		    	 				Uri newUri = MediaStore.Audio.Media
		    	 				.getContentUriForPath(strDstPath);
		    	 		 			final Uri resultUri = getContentResolver().insert(
		    	 		 					newUri, values);
		    	 		 			RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, resultUri);  //设置为系统默认闹钟铃声
		    	 		 			
		    	 		 			Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
			    	 		}else
				    	        {
				    	            Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed , 1000).show();
				    	        }
			    	 		break;
			    	 default:
			    		 break;
			    	 }   
			     }
			  })
			  .setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener()
			  {
			      public void onClick(DialogInterface dialog, int which)
			      {
			     
			      }
			  });			    
			return ringSetdlg.create();
			
		default:
			break;
		}
		
		return null;
	}
	
	private void confirmDelete()
	{
		AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(R.string.msg_del);
		confirmDeleteDialog.setPositiveButton(R.string.btn_yes,new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	try
		        {
		    		String strDir = strMP3File;
		    		// An empty path skips deletion and shows neither toast.
		    		if (strDir.length() > 0 )
		    		{
		    			File mp3File = new File(strDir);  
		    			try
		    			{ 
		    				// Deletion needs an existing regular file that DefUtils.isInRingFolder
		    				// accepts; anything else only shows the failure toast.
		    				if(mp3File.isFile() && mp3File.exists() && DefUtils.isInRingFolder(mp3File) )
		    				{
		    					mp3File.delete();
		    					Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
		    				}else{
		    					Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
		                    }
		    			}
		    			catch (Exception e) {  
		    				e.printStackTrace();   
		    				Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
		    				
		    			}
		    		}
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		});
		confirmDeleteDialog.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener(){
		      public void onClick(DialogInterface dialog, int which){          
		      }
		});
		confirmDeleteDialog.setCancelable(true);
		confirmDeleteDialog.show();
	}
	 /**
     * Handles a search intent delivered to the activity
     * @param intent
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
            
            Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg, 0);
        }
    }
    
    /**
     * Called every time the search menu item (search icon) is clicked
     * @return
     */
    @Override
    public boolean onSearchRequested() {
        // Opens the search UI prefilled with "search" and the text selected, so typing replaces
        // it; the last argument keeps the search local to this app.
        startSearch("search", true, null, false);
        // Returning true indicates that the search request has been handled.
        // If you return false, the default search operation occurs.
        
        return true;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "MyLibrary.onNewIntent invoked!");
        // setIntent makes later getIntent calls return this new intent instead of the launching
        // one.
        setIntent(intent);
        handleIntent(intent);
    }
    /**
     * Finds or creates a MediaStore audio row for the file and opens ChooseContactActivity with
     * that row's content URI as intent data, which the contact screen then stores as the ringtone.
     */
    public void assingToContact(String strFile)
    {    
        // The pattern "%" + path matches any _data value that ends with the path; with an absolute
        // path this normally picks that file's own row.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[] { "%" + strFile }, null);
        Log.i(TAG, "strFile = " + strFile);
        if (cursor != null && cursor.getCount() > 0) 
        { 
          cursor.moveToFirst();
          
          // The first column of the full projection is taken as the row id and appended to the
          // external audio URI.
          int i = cursor.getInt(0);
          cursor.close();
          
          Uri newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + i);
    	  Intent intent = new Intent();
          intent.setData(newUri);
    		intent.setClass(RingLibrary.this, ChooseContactActivity.class);
    		startActivity(intent);
        } 
        else
        { 
          
          // No row matched, so the file itself is registered as a ringtone entry, after removing
          // any row with the same path, to obtain a URI to hand over.
          if (cursor != null) cursor.close();
          File mp3File = new File(strFile);  
          if(mp3File.exists() )
          {
            ContentValues values = new ContentValues();
    		
    		values.put(MediaStore.MediaColumns.DATA, mp3File.getAbsolutePath());
    		values.put(MediaStore.MediaColumns.TITLE, mp3File.getName());
    		values.put(MediaStore.MediaColumns.SIZE, mp3File.length());
    		values.put(MediaStore.MediaColumns.MIME_TYPE,
    				"audio/mp3");

    		values.put(MediaStore.Audio.Media.IS_ALARM, false);
    		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    		
    		
    		Uri uri = MediaStore.Audio.Media.getContentUriForPath(mp3File
    				.getAbsolutePath());
    		String strRealPath = mp3File
    		.getAbsolutePath();
    		getContentResolver()
    				.delete(uri,
    						MediaStore.MediaColumns.DATA
    								+ "=?",
    						new String[] { strRealPath });
    		
    		final Uri resultUri = getContentResolver().insert(uri, values);
    		
    		Intent intent = new Intent();
    		intent.setData(resultUri);
    		intent.setClass(RingLibrary.this, ChooseContactActivity.class);
    		startActivity(intent);
          }
          else
          {
        	  // A missing file only shows a generic error toast and a log line.
        	  Toast.makeText(this, "error", 1000).show();
        	  Log.i(TAG, "error");
          }
      }
    }
    /**
     * Methods called by page script. Both overwrite the shared strMP3File, so the DownloadFinished
     * actions use the value from the most recent call.
     */
    class DemoJSInterface 
    {
        /**
         * Streams the given URL through previewPlayer behind a progress dialog whose Stop button
         * halts and resets the player.
         */
        public void audit(String strMP3) 
        { 
        	Log.i(TAG, "-----audit---------------------- " + strMP3);
        	
        	strMP3File = strMP3;
        	
           if (mStreamingProgressDlg == null) 
           { 
                 mStreamingProgressDlg = new ProgressDialog(RingLibrary.this); 
                 mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));                
                 mStreamingProgressDlg.setIndeterminate(true);                
                 mStreamingProgressDlg.setCancelable(true);               
                 mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
            		 new DialogInterface.OnClickListener() 
            		 { 
				public void onClick(DialogInterface dialog, int which) 
				{ 
					previewPlayer.stop();                         
					previewPlayer.reset();  
					
					Log.i(TAG, "audit onClick");
					
				}                       
            		 });             
           }  
           
           // The dialog title is the last path segment of the URL; for example
           // ".../tones/bell.mp3" gives "bell.mp3".
           String strTmp = strMP3.substring(strMP3.lastIndexOf('/') + 1);
           mStreamingProgressDlg.setTitle(strTmp);                
           mStreamingProgressDlg.show(); 
           new Thread(new Runnable()  //读取网络音频
           { 
        	
               public void run() 
                    { 
                         try 
                   		 {               		  				
                        	 Log.i(TAG, "strMP3File = " + strMP3File);
                             // reset first so a player left playing or in an error state by an
                             // earlier preview accepts the new source.
                             previewPlayer.reset();
                             previewPlayer.setDataSource(strMP3File);
                             // prepare() blocks until enough of the stream is buffered, which is
                             // why this runs on its own thread.
                             previewPlayer.prepare(); 
                             previewPlayer.start();                                          
                             previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
                                   public void onCompletion(MediaPlayer mp) { 
                                             try 
                                             {                        
                                                 // On completion the dialog closes and the player is
                                                 // reset, ready for the next audit call.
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
                            	e.printStackTrace();
                            	mStreamingProgressDlg.dismiss();
                            }
                       }                
                   }).start();           
    	
        }
        public void download(String strURL)
        {
    		QueryImgTask imgTask = new QueryImgTask();

    		// Slot order is URL, local target path, thread count as a string; doInBackground reads
    		// them by these indexes.
    		Object[] objArray = new Object[3];
    		objArray[0] = strURL;

    		String strBase = DefUtils.getAppVersion(getApplicationContext());  //把本地目录作为参数传递给Task
    		String strLocalDownloadPath = DefUtils.strRingPath + "version" + File.separator + strBase + File.separator;

    		// The local name inserts the hashCode of the URL part before the last slash, so equal
    		// file names from different folders do not collide. Example: for ".../a/b/x.mp3" with
    		// that hash H the name becomes "x_H.mp3"; H can be negative, and replace() changes
    		// every dot, so "x.y.mp3" gives "x_H.y_H.mp3".
    		String strTndName = strURL.substring(0, strURL.lastIndexOf('/'));
    		String strFi = strURL.substring(strURL.lastIndexOf('/') + 1);
    		strFi = strFi.replace(".", "_" + strTndName.hashCode() +".");
    		

    		
    		strLocalDownloadPath += strFi;
    		strMP3File = strLocalDownloadPath;
    		// An existing local file skips the download and opens the options menu directly.
    		if (FileUtil.fileExist(strMP3File))
    		{
    			DownloadFinished();
    		}
    		else
    		{
    			objArray[1] = strLocalDownloadPath;  //保存路径
    			// Three parts are downloaded in parallel by MultiDownloadNew.
    			int iThreadnum = 3;  //线程数量
    			objArray[2] = String.valueOf(iThreadnum);
    			
    			// SHOW_DIALOG only shows the dialog while bIndownload is true, which
    			// doInBackground sets on its worker thread.
    			Message msg = new Message();
    			msg.what = MyHandler.SHOW_DIALOG;
    			msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);
    			imgTask.execute(objArray);
    		}
    	}
	}                        
	/**
	 * doInBackground only starts the downloader and a polling thread and returns at once; progress
	 * and the finished file reach the UI through MyHandler, not through onPostExecute.
	 */
	class QueryImgTask extends AsyncTask { // 采用线程来处理耗时操作
		/**
		 * Called by the polling thread every 200 ms rather than through publishProgress; while
		 * downloading it posts the percent as text, e.g. 42 becomes "42%", and once bIndownload is
		 * false it dismisses the dialog.
		 */
		protected void onProgressUpdate(int progress) {
			if (!bIndownload)
			{
				dialog.dismiss();
			}
			else
			{
			Message msg = new Message();
			msg.what = MyHandler.SHOW_DIALOG;
			msg.obj = progress + "%";
			myHandler.sendMessageDelayed(msg, 0);
			
			}
		}
		@Override
		protected Object doInBackground(Object... params) {
			// Set before the downloader starts so the polling loop and SHOW_DIALOG see an active
			// download.
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			int threadnum = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(threadnum,
					(String) params[0], (String) params[1], bookFolderTMP);
			// Registered under the list lock before start, so stopAllThreads can reach it as soon
			// as it runs.
			synchronized (mThreadsList) {
				mThreadsList.add(multiDownload);
			}
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			// The polling runs on its own thread so doInBackground can return; it checks every 200
			// ms until the percentage reaches 100 or bIndownload turns false.
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {

					new Date().getTime();
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							// An interrupt posts -1, which MyHandler only logs, and the loop then
							// checks again.
							final Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Both conditions must hold: reaching 100 after a cancel still counts as
					// cancelled and ends in -2. On success the local path travels as obj with
					// NOTIFY_DATA.
					if (multiDownload.getPercntInt() ==  100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					}
					else
					{
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			return true;

		}

	}
	
	/**
	 * Built in a field initializer during activity construction on the main thread, so it handles
	 * messages on the main looper; worker threads change the UI only by posting here.
	 */
	class MyHandler extends Handler {
        private static final String INFO = "info";

        private static final int NOTIFY_DATA = 1;

        private static final int SHOW_PROGRESSBAR = 2;

        private static final int DISMISS_PROGRESSBAR = 3;

        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        /**
         * The switch acts on DISMISS_DIALOG, SHOW_DIALOG and NOTIFY_DATA plus the raw codes -2 and
         * 20; any other code is only logged.
         */
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG = 8;
        
        private void dismissMyDialog()
        {
                sendEmptyMessage(DISMISS_DIALOG);

        }

        private void showMyDialog()
        {
                sendEmptyMessage(SHOW_DIALOG);

        }
        
        private void notifyDataSetChanged()
        {       Message m = new Message();
                m.what = NOTIFY_DATA;
                sendMessage(m);


        }

        @Override
        public void handleMessage(Message msg) {  //负责更新UI
        	Log.i(TAG, "paramMessage.what: " + msg.what);
                switch (msg.what)
                {
               
                case DISMISS_DIALOG:
                	Log.i(TAG, " dismiss called 1 ");
                	if (dialog != null)
                	{
                		Log.i(TAG, " dismiss called 2");
                		dialog.dismiss();
                	}
                	break;
                case SHOW_DIALOG:
                	Log.i(TAG, " show called 1 ");
                	if (dialog != null && bIndownload)
                	{
                		String strLabel = (String) msg.obj;
                		// A null obj, as from sendEmptyMessage in doInBackground, shows "Loading
                		// 0%".
                		if (strLabel == null)
                			strLabel = "0%";
                		Log.i(TAG, " show called 2 ");
                		dialog.setMessage("Loading " + strLabel);
                		dialog.show();
                	}
                	break;
                case NOTIFY_DATA:
                	if (dialog != null)
                	{
                		// On completion the dialog closes, a toast appears at the bottom and the
                		// options menu opens for the current strMP3File.
                		dialog.dismiss();
    					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end ,2000);
    			        toast.setGravity(Gravity.BOTTOM, 0, 0); 
    			        toast.show();
    			        DownloadFinished();
                	}
                	break;
                case -2:
                     dialog.dismiss();
                     break;
                // Message 20 comes from stopping or finishing local playback and reopens the
                // options menu for the same file.
                case 20:
                	DownloadFinished();
                	break;
                	
                }
                super.handleMessage(msg);
        }
   }

}
