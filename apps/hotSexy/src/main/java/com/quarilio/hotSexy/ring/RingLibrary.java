/*
 * Shows a ringtone web page in a WebView and exposes an "apkshare" bridge with two calls: audit
 * streams a preview, and download saves a ringtone locally. A download maps its URL to a fixed
 * path under the current version folder. If the file is already there, the option dialog opens at
 * once. Otherwise QueryImgTask starts a MultiDownloadNew thread and a polling thread, and both
 * report to MyHandler on the main thread. On completion MyHandler calls DownloadFinished, whose
 * options are set, assign to contact, delete and preview. strMP3File carries the chosen file
 * between these steps, and bIndownload ties the cancel button, the poller and the handler
 * together.
 */
package com.quarilio.hotSexy.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.hotSexy.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	
	private static final String TAG = "MyLibrary";
	/**
	 * Holds the download threads started by QueryImgTask; every access is synchronized on the list
	 * itself.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Written on the main thread by cancel and onDestroy and read in a loop by the polling thread;
	 * volatile lets the poller see the change and stop.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Download progress dialog; its cancel button clears the flag and stops every download thread.
	 */
	private ProgressDialog dialog;
	
	private WebView mWebView;
	/**
	 * Index picked in the ring-type list; reset to 0 whenever the picker is built, so it matches
	 * the preselected item.
	 */
	private int miSetType = 0;
	private boolean bSearch = false;
	/**
	 * Copies the strRingPath reference when the activity object is created, so a later
	 * reassignment of that field is not seen here.
	 */
	private String mStrPath = DefUtils.strRingPath;
	/**
	 * Shown while the first page loads; dismissed by onPageFinished, or right away when the screen
	 * opens for a search.
	 */
	private ProgressDialog webloaddlg;
	/**
	 * Local path chosen by the latest download call; every dialog action reads it, so a second
	 * download replaces the file the options act on.
	 */
	private String  strMP3File;
	/**
	 * Built during field setup on the thread that creates the activity, so messages posted by
	 * worker threads are handled on the main thread.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * One dialog and player pair streams previews requested by the page (audit); the Prev pair
	 * plays the downloaded file from option 3. Both players are released in onDestroy.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        setContentView(R.layout.ring_library);               
        
        dialog = new ProgressDialog(this);
        dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener(){
 		   public void onClick(DialogInterface dialog,int which){	
	 			// The flag is cleared before the threads are stopped, so the polling loop ends and
	 			// reports the cancelled outcome rather than completion.
	 			bIndownload = false;		
	 			stopAllThreads();
 		   }
        	});
        
        String SearchQuery = null;
        Intent intent =this.getIntent();
        final String action = intent.getAction();
	    // For a search intent, only the query is read; no page is loaded and the load dialog is
	    // dismissed at once.
	    if (Intent.ACTION_SEARCH.equals(action)) {
	    	SearchQuery = intent.getStringExtra(SearchManager.QUERY);
	    }
	    
	    webloaddlg = new ProgressDialog(this);
	    
	    mWebView = (WebView) findViewById(R.id.mylibraryweb);
	    WebSettings webSettings = mWebView.getSettings();
	    // JavaScript must be on for the page to call the apkshare bridge.
	    webSettings.setJavaScriptEnabled(true);
	    	    	  
	    webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setSupportZoom(true);
	    webloaddlg.setMessage("web loading...");
	    webloaddlg.show();
	    
	    if(SearchQuery != null)
	    {
	    	bSearch = true;
	    	webloaddlg.dismiss();
	    }
	    else
	    {
	    	bSearch = false;
	    	// The start page is per package, e.g. ".../ringtone/com.quarilio.hotSexy/index1.html".
	    	mWebView.loadUrl("http://www.ringtones.example/ringtone/"+getPackageName()+"/index1.html");
	    }

	    mWebView.setWebViewClient(new WebViewClient(){
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url)
	    	{
	    		// links outside the ringtone site are opened in an external app
	    		Uri uri = Uri.parse(url);
	    		if(!"http".equals(uri.getScheme()) || !"www.ringtones.example".equals(uri.getHost()))
	    		{
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(intent);
	    		}
	    		else
	    		{
		    		System.out.println(url);
		    		view.loadUrl(url);
	    		}	    		
	    		// Always true, so the WebView never loads a URL on its own; in-site links are
	    		// loaded by the explicit loadUrl above.
	    		return true;
	    	}
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url)
	    	{
	    		webloaddlg.dismiss();
	    		super.onPageFinished(view, url);
	    	}
	    });	    
	    
		DemoJSInterface demoJSInterface = new DemoJSInterface(); 
		// Page script reaches the bridge through the global name apkshare, so the name must match
		// the page's calls.
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");
	}

    @Override
    protected void onDestroy() {
        // Clearing the flag first lets the polling thread exit; the players cannot be used again
        // after release.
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
	    // Item id 5 must match the case in onOptionsItemSelected that starts the search.
	    menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
	    
	    switch (item.getItemId()) {        
	        case 5: {
	        	 onSearchRequested();
	        }
	        break;
	        case R.id.refresh:
	        {
	        	mWebView.reload();
	        }
	        break;
			case R.id.home:
			{
				mWebView.loadUrl("http://www.ringtones.example/ringtone/"+getPackageName()+"/index1.html");
			}
			break;
			default:
	        break;
	    }
	    // Returns true for every item, so all menu selections count as handled.
	    return true;
	}
	
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Back walks WebView history first; with no history, the default handling closes the
    		// screen, and bSearch is only cleared on the way out.
    		if(mWebView.canGoBack())
    		{
    			mWebView.goBack();
    			return true;
    		}
    		else if(bSearch)
    		{
    			bSearch = false;
    			return super.onKeyDown(keyCode, event);
    		}
    	}
    	
    	return super.onKeyDown(keyCode, event);
	}
    
   public void quitSystem(){
		
	    
	   // Asks before finishing this screen; the cancel button only closes the dialog.
	   new AlertDialog.Builder(RingLibrary.this)
			.setTitle(getResources().getString(R.string.title_notice))
			.setMessage(getResources().getString(R.string.txt_quit_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
						
						RingLibrary.this.finish();
					}
			})
			.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
	
				   }
			})
			.show();
	}
   
	public boolean removeThread(Thread curThread)
	{
		// Returns false and leaves mThreadsList unchanged.
		return false;
	}
	
	public void stopAllThreads()											
	{									
		// Shares the list lock with the add in doInBackground, so a thread is never added while
		// the list is being cleared.
		synchronized (mThreadsList) {
		MultiDownloadNew curThread = null;
											
		for(int iIndex=0; iIndex<mThreadsList.size(); iIndex++)
		{
				// Each entry is cast to MultiDownloadNew, the only type QueryImgTask adds; only
				// threads still alive are asked to stop.
				curThread = (MultiDownloadNew)mThreadsList.get(iIndex);					
				if(curThread!=null && curThread.isAlive())
				{
					curThread.stopRun();				
				}						
		}
											
		mThreadsList.clear();
		}
	}	

	public void DownloadFinished()
	{
    	// The scan broadcast lets the media store index the new file, which assingToContact later
    	// looks up.
    	Uri uri =Uri.fromFile(new File(strMP3File)); 
		Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri); 
		sendBroadcast(refresh);
		
		String strName = strMP3File.substring(strMP3File.lastIndexOf('/')+1);
		// The title drops underscores, e.g. "bell_tone_98765.mp3" becomes "belltone98765.mp3".
		strName = strName.replaceAll("_", "");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(strName);
						
		// Item order follows R.array.set_ring_option: 0 set via the type picker, 1 assign to
		// contact, 2 delete, 3 preview.
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
							
			public void onClick(DialogInterface dialog, int which) {
								
				switch(which)
				{
								
					case 0:{
							// Calls onCreateDialog directly, so a fresh picker is built and
							// miSetType reset on every choice.
							onCreateDialog(1).show();
					}
					break;
					case 1:{
						Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
										
						assingToContact(strMP3File);

					}
					break;
					case 2:{
						confirmDelete();
					}
					break;
					case 3:{
						// The preview dialog is built once and reused; its title is set again
						// below because strMP3File may have changed.
						if(mStreamingProgressDlgPrev == null)
						{
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.setIndeterminate(true);        
							mStreamingProgressDlgPrev.setCancelable(true);          
							mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
								 	// Stop halts and resets the player, then message 20 reopens
								 	// the option dialog for the same file.
								 	previewPlayerPrev.stop();
								  	previewPlayerPrev.reset();
								  	Message m = new Message();
									m.what = 20;
									myHandler.sendMessageDelayed(m, 0);
								 }
							});
						}
						
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.show();
					
						// prepare blocks, so playback is set up on a separate thread; the
						// completion listener is attached after start.
						Thread downThread = new Thread(new Runnable(){
							public void run(){
								try{
								 	 previewPlayerPrev.reset();
								 	 previewPlayerPrev.setDataSource(strMP3File);
								     previewPlayerPrev.prepare();
								     previewPlayerPrev.start();	
								     previewPlayerPrev.setOnCompletionListener(
								         new MediaPlayer.OnCompletionListener()
								         {
								        	public void onCompletion(MediaPlayer mediaPlayer) {							       
								        	try{
								        		// On completion the dialog closes, the player is
								        		// reset and message 20 brings the option dialog
								        		// back.
								        		mStreamingProgressDlgPrev.dismiss();
								        		previewPlayerPrev.reset();							        		
								        		Message m = new Message();
								        		m.what = 20;
								        		myHandler.sendMessageDelayed(m, 0);
														          
								        	 }catch(Exception e){}
								          }
								   
								        }
								     );	
								}
								catch(Exception e){
									// A failure in setup or playback only closes the dialog; the
									// option dialog is not reopened.
									mStreamingProgressDlgPrev.dismiss();
								}
							}						 
						});			
						downThread.start();			
					}			
					// Case 3 has no break; it reaches default, which only breaks.
					default:
						break;			
				}			
			}					
		});						
						
		AlertDialog a = builder.create();						
		a.show();	
		
	}
	
	
	
	@Override
	protected AlertDialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		
			case 1:
				// Matches the item preselected by setSingleChoiceItems below, so OK without a tap
				// sets the ringtone.
				miSetType = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ring_picker_title);
				builder.setSingleChoiceItems(R.array.ring_types, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								miSetType = which;	
								
							}
						})
						.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
										// 0, 1 and 2 map to ringtone, notification and alarm, so
										// R.array.ring_types must list them in that order.
										switch(miSetType)
										{
											//set ring
											case 0:
											{																								
												File file = new File(strMP3File);
												if (file.isFile() && file.exists()) {
													// The media-store row describes the copy at
													// filename, while its title and size come from the
													// source file.
													String filename = RingPreviewerActivity.copyMP3(RingLibrary.this,file,RingtoneManager.TYPE_RINGTONE);
							
													ContentValues values = new ContentValues();
													values.put(MediaStore.MediaColumns.DATA, filename);
													values.put(MediaStore.MediaColumns.TITLE, file.getName());
													values.put(MediaStore.MediaColumns.SIZE, file.length());
													values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
													values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
													values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
													values.put(MediaStore.Audio.Media.IS_ALARM, false);
													values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							
													Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
							
												
													// Deleting any row with the same DATA first keeps
													// repeated sets from adding duplicate rows; the
													// inserted row's URI becomes the default.
													getContentResolver().delete(
															uri,
															MediaStore.MediaColumns.DATA + "=?",
															new String[]{filename});
												
													Uri newUri = null;
													uri = MediaStore.Audio.Media.getContentUriForPath(filename);						
													newUri = getContentResolver().insert(uri, values);										
						
													RingtoneManager.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_RINGTONE, newUri);
					
													Toast
															.makeText(
																	RingLibrary.this,
																	R.string.tip_set_ringtone_success,
																	1000).show();
												} else {
													Toast.makeText(RingLibrary.this,
															R.string.tip_set_ring_failed,
															1000).show();
												}
											}
											break;
											
											//set notification
											case 1:
											{
												File file = new File(strMP3File);
												if (file.isFile() && file.exists()) {
													// Same steps as the ringtone case, but the flags and
													// the default slot are for notifications.
													String filename = RingPreviewerActivity.copyMP3(getApplicationContext(),file, RingtoneManager.TYPE_NOTIFICATION);
													ContentValues values = new ContentValues();
													values.put(MediaStore.MediaColumns.DATA, filename);
													values.put(MediaStore.MediaColumns.TITLE, file.getName());
													values.put(MediaStore.MediaColumns.SIZE, file.length());
													values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
													values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
													values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
													values.put(MediaStore.Audio.Media.IS_ALARM, false);
													values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							
													Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
							
													getContentResolver().delete(
															uri,
															MediaStore.MediaColumns.DATA + "=?",
															new String[]{filename});
										
													Uri newUri = null;
													uri = MediaStore.Audio.Media.getContentUriForPath(filename);						
													newUri = getContentResolver().insert(uri, values);
												
											
						
													RingtoneManager.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_NOTIFICATION, newUri);
					
													Toast
															.makeText(
																	RingLibrary.this,
																	R.string.tip_set_notification_success,
																	1000).show();
												} else {
													Toast.makeText(RingLibrary.this,
															R.string.tip_set_notification_failed,
															1000).show();
												}
											}
											break;

											//set alarm
											case 2:
											{												
											
												File file = new File(strMP3File);
												if (file.isFile() && file.exists()) {
													// Same steps again, with the alarm flag and the
													// alarm default slot.
													String filename = RingPreviewerActivity.copyMP3(getApplicationContext(),file,
															RingtoneManager.TYPE_ALARM);
													ContentValues values = new ContentValues();
													values.put(MediaStore.MediaColumns.DATA, filename);
													values.put(MediaStore.MediaColumns.TITLE, file.getName());
													values.put(MediaStore.MediaColumns.SIZE, file.length());
													values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
													values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
													values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
													values.put(MediaStore.Audio.Media.IS_ALARM, true);
													values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							
													Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
							
													getContentResolver().delete(
															uri,
															MediaStore.MediaColumns.DATA + "=?",
															new String[]{filename});
							
													Uri newUri = null;
													uri = MediaStore.Audio.Media.getContentUriForPath(filename);						
													newUri = getContentResolver().insert(uri, values);
												
						
													RingtoneManager.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_ALARM, newUri);
					
													Toast.makeText(RingLibrary.this,
															R.string.tip_set_alarm_success,
															1000).show();
												} else {
													Toast.makeText(RingLibrary.this,
															R.string.tip_set_alarm_failed,
															1000).show();
												}
											}
											break;
										}																			
									}
								})
						.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				dialog = builder.create();
				break;
			
			default:
				
		}
		
		// Returns null for any id other than 1.
		return (AlertDialog) dialog;
	}

	private void confirmDelete()
	{
			AlertDialog.Builder builder = 
				new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setMessage(R.string.msg_del);
				
		builder.setPositiveButton(R.string.btn_yes, 
						new DialogInterface.OnClickListener() {
				
							@Override 
							public void onClick(DialogInterface dialog, int which) {
								try {
									String strDir = strMP3File;
									// An empty path returns without any toast.
									if (strDir.length() > 0) {
										File f = new File(strDir);
														
										try {															
											// Only a regular file is deleted; any other path shows
											// msg_del_fail.
											if (f.isFile() && f.exists()) { 
												f.delete();
												
												Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();															
							
											}
											else {
												Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
											}
										} 
										catch (Exception e) {														 
											e.printStackTrace();
											Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();								  
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
		
						}
		
					)
					.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
		
							}
		
						})
					.setCancelable(true)
					.show();
	}
	
	private void handleIntent(Intent intent) {
		
		 final String action = intent.getAction();
		 if (Intent.ACTION_SEARCH.equals(action)) { 
			 // The query text is read but not kept; only message 11 is posted.
			 intent.getStringExtra(SearchManager.QUERY);
			 Message m = new Message(); 
			 m.what = 11; 
			 myHandler.sendMessageDelayed(m, 0);		
		 }
	}
	
	@Override
	public boolean onSearchRequested() {
		
		String strText = "search";
		// The initial text is preselected, so typing replaces it; false keeps the search inside
		// this app.
		startSearch(strText, true, null, false);
		
		return true;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return the new search intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	public void assingToContact(String strFileInput)
	{
		// The leading % matches rows whose _data ends with the given path; column 0 is read as the
		// row id. With a match, the content URI, e.g. ".../media/42", becomes the ringtone the
		// contact picker writes.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + strFileInput}, null);
		
		Log.i(TAG, "strFile = " + strFileInput);
		Uri uri = null;
		if(cursor.getCount() > 0)
		{						
			cursor.moveToFirst();
			int ringId = cursor.getInt(0);
			cursor.close();
		
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringId+"");       				
			Intent i = new Intent();	               
			i.setData(uri);
			i.setClass(this, ChooseContactActivity.class);
			startActivity(i);       
		}
		else
		{
			cursor.close();
			File file = new File(strFileInput);
			if(file.exists())
			{
				// not in the media store yet: register it as a ringtone first
				ContentValues values = new ContentValues();
	            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
	            values.put(MediaStore.MediaColumns.TITLE, file.getName());
	            values.put(MediaStore.MediaColumns.SIZE, file.length());
	            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	            values.put(MediaStore.Audio.Media.IS_ALARM, false);
	            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	             

	            uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());						
	            String strFilePath = file.getAbsolutePath();
	            
	            getContentResolver().delete(
	            		uri,
						MediaStore.MediaColumns.DATA + "=?", new String[]{strFilePath});
	                   
				uri = getContentResolver().insert(
				        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	            
		        Intent i = new Intent();	               
		        i.setData(uri);
				i.setClass(this, ChooseContactActivity.class);
				startActivity(i);       
			}
			else			
			{
				// Shown when the file is neither in the media store nor on disk.
				Toast.makeText(this, "error", 1000).show(); 
				Log.i(TAG, "error");
			}				
		}	
	}
	
	/**
	 * Raw AsyncTask used only to start a download. params[0] is the URL, [1] the local path and
	 * [2] the thread count as text. onProgressUpdate(int) is its own method, called directly by
	 * the polling thread rather than through publishProgress.
	 */
	class QueryImgTask extends AsyncTask{
		protected void onProgressUpdate(int values) {
			if(bIndownload == false)
			{
				dialog.dismiss();
			}
			else
			{	
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = values + "%";
				myHandler.sendMessageDelayed(m, 0);					
			}
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Set before the download starts; SHOW_DIALOG is ignored until this is true, so the
			// "0%" message posted earlier by download may show nothing, and the message posted
			// below shows "0%".
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			
			int startThread = Integer.parseInt((String)params[2]);
			System.out.println((String)params[0]); 
			System.out.println((String)params[1]);
			System.out.println(bookFolderTMP);	
			
			final String strObj = (String)params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
			// Registered under the list lock so stopAllThreads can stop it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();		
			
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
				// polls the download progress until it completes or is cancelled
				Thread tdDownload = new Thread(new Runnable(){
					public void run(){
						long iBeginTime = 0;
						iBeginTime = new Date().getTime();
						// Polls every 200 ms until the percent reaches 100 or the flag is cleared;
						// each pass posts a message such as "Loading 45%".
						while(multiDownload.getPercntInt() < 100 && bIndownload == true){
							try {   
								Thread.sleep(200);   
								onProgressUpdate(multiDownload.getPercntInt());
							} catch (InterruptedException e) {   
								// An interrupted sleep posts what -1 and the loop keeps polling.
								Message m = new Message();
								m.what = -1;
								myHandler.sendMessage(m);
							}
						}
						
						Message m = new Message();

						
							// Reaching 100 while still flagged posts NOTIFY_DATA with the local
							// path; any other exit, such as a cancel, posts -2, which closes the
							// dialog.
							if(multiDownload.getPercntInt() == 100 && bIndownload == true)
							{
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
			
			// Returns at once; completion is reported only through the poller's messages, since
			// onPostExecute is not overridden.
			return true;
		}
	}
	
	 class DemoJSInterface {
	        public DemoJSInterface() {
	        }

	        public void audit(final String filePath)
	        {
	        	// Called from page script; the title is the text after the last slash, e.g.
	        	// ".../ringtone/bell.mp3" gives "bell.mp3".
	        	Log.i("MyLibrary", "-----audit---------------------- " + filePath);
	        	
				// The streaming dialog is built once and reused; its stop button halts and resets
				// the shared preview player.
				if(mStreamingProgressDlg == null)
				{
					mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
					mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
					mStreamingProgressDlg.setIndeterminate(true);        
					mStreamingProgressDlg.setCancelable(true);          
					mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						previewPlayer.stop();
			            previewPlayer.reset();
			            Log.i("MyLibrary", "audit onClick");
					}
				 });
				}
				
				String strFileName = filePath.substring(filePath.lastIndexOf('/') + 1);
				mStreamingProgressDlg.setTitle(strFileName);
				mStreamingProgressDlg.show();
				
								
				// prepare blocks while a stream buffers, so playback is set up on a new thread.
				new Thread(new Runnable()
				{
					public void run() {
	
					    try
					    {
					    	Log.i("MyLibrary", "filePath = " + filePath);
					    	previewPlayer.reset();
					    	previewPlayer.setDataSource(filePath);
					         previewPlayer.prepare();
					         previewPlayer.start();	
					         previewPlayer.setOnCompletionListener(
					         new MediaPlayer.OnCompletionListener()
					         {
					            public void onCompletion(MediaPlayer mediaPlayer) {   
					            	try
					            	{
					            		mStreamingProgressDlg.dismiss();
									    previewPlayer.reset();
									    Log.i("MyLibrary", "audit onCompletion called");
									    
									    
					            	}catch(Exception e){}
					            }
					      
					         }
					         );		           		     
					     }
					     catch(Exception e)
					     {
					         mStreamingProgressDlg.dismiss();
					    	 e.printStackTrace();
					     }      
					}
				}).start();  	
	        }
	        
	        public void download(final String strDownloadPath) {
	        	QueryImgTask task= new QueryImgTask(); 
	        	    	         	 	        		      		      	   	        
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				String strFolder = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;				
				
				// local name gets the hash of the remote folder so equal file names don't clash
				String strPrefix = strDownloadPath.substring(0, strDownloadPath.lastIndexOf('/'));
				String strFileName = strDownloadPath.substring(strDownloadPath.lastIndexOf('/') + 1);
				
				strFileName = strFileName.replace(".", "_"+ strPrefix.hashCode() + ".");
				strFolder = strFolder + strFileName;
				strMP3File = strFolder;
				// The thread count travels as text in params[2] and is parsed back in
				// doInBackground.
				int iThreadnum = 3;
				
				// The same URL always yields the same path, so an existing file skips the download
				// and opens the options at once.
				if(FileUtil.fileExist(strMP3File))
				{
					DownloadFinished();
				}
				else
				{
					Object[] arrObjects = new Object[3];
					arrObjects[0] = strDownloadPath;
					arrObjects[1] = strFolder;
					arrObjects[2] = String.valueOf(iThreadnum);
					Message m = new Message();
					m.what = MyHandler.SHOW_DIALOG;
					m.obj = "0%";
					myHandler.sendMessageDelayed(m, 0);
					task.execute(arrObjects);
				}
	        }
	    }
	
	 /**
	  * Runs on the main thread; handles codes 6, 7, -2, 1 and 20, and any other code is only
	  * logged.
	  */
	 class MyHandler extends Handler
		{

		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private final static int SHOW_DIALOG = 6;
		private final static int DISMISS_DIALOG = 7;
		private final static int SHOW_MSG = 8;
		
		private final static String INFO = "info";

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
		
		@Override
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "paramMessage.what: "+msg.what);
				switch(msg.what)
				{

					case SHOW_DIALOG:
					{
						
						Log.i(TAG, " show called 1 ");
						// Ignored unless a download is running; a null obj shows "0%".
						if(dialog != null && bIndownload)
						{
							String strMsg = null;
									
							if(msg.obj == null)
							{
								strMsg = "0%";
							}
							else
							{
								strMsg = (String)msg.obj;
							}
								
							Log.i(TAG, " show called 2 ");
							dialog.setMessage("Loading " + strMsg);
							dialog.show();
								
						}
					}
					break;
										
					case DISMISS_DIALOG:
					{
						Log.i(TAG, " dismiss called 1 ");
						if(dialog != null)
						{
							Log.i(TAG, " dismiss called 2");
							dialog.dismiss();
						}
					}
					break;
					
					// Sent by the poller when the download ends without completing.
					case -2:
						dialog.dismiss();
					break;
					
					case NOTIFY_DATA:
					{
						if(dialog != null)
						{				
							dialog.dismiss();
							Toast toast = Toast.makeText(RingLibrary.this,
									R.string.tip_download_end,
									2000);
							toast.setGravity(Gravity.BOTTOM, 0, 0);
							toast.show();
							
							// Opens the options for strMP3File, which the same download call set,
							// rather than for msg.obj.
							DownloadFinished();
						}
					}
					break;
					
					// Posted by the local preview's stop button and its completion listener to
					// reopen the option dialog.
					case 20:
					{
						DownloadFinished();
					}
			
				}
			// Handler's own handleMessage does nothing, so this call only keeps the override chain
			// intact.
			super.handleMessage(msg);
		}
	}

	 
	 

}
