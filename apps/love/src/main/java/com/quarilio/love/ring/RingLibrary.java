/*
 * Shows a remote ringtone catalog in a WebView and lets its pages call back into the app through a
 * script object named apkshare: audit streams a preview and download fetches a file. A download
 * runs through QueryImgTask, which starts a MultiDownloadNew and a polling thread that reports
 * progress and the outcome as messages to MyHandler on the main thread. When a file is ready,
 * DownloadFinished offers setting it as ringtone, notification or alarm, assigning it to a
 * contact, deleting it or playing it. The field strMP3File carries the current file between these
 * steps, and bIndownload tells the polling thread and the handler whether a download is still
 * wanted.
 */
package com.quarilio.love.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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

import com.quarilio.love.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity 
{
	private WebView mWebView;
	private static final String TAG = "MyLibrary"; 
	/**
	 * Download progress dialog; its cancel button clears bIndownload and stops the downloaders.
	 */
	private ProgressDialog dialog;
	/**
	 * Shown while the first catalog page loads and dismissed in onPageFinished.
	 */
	private ProgressDialog webloaddlg;
	/**
	 * Preview dialog, created on the first audit and then reused; only its title changes from call
	 * to call.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Path or URL of the current ring: audit sets it to the streamed URL, download sets it to the
	 * local target path, and DownloadFinished and all of its options read it.
	 */
	private String strMP3File;
	/**
	 * Downloaders started by QueryImgTask. Every access locks the list, because it is filled on
	 * the task's background thread and emptied by stopAllThreads.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * volatile because the cancel button and onDestroy write it on the main thread while the
	 * polling thread reads it in its loop.
	 */
	private volatile boolean bIndownload = false;
    /**
     * Ring type picked in the type dialog: 0 is ringtone, 1 notification and 2 alarm, matching the
     * cases in onCreateDialog.
     */
    private int miSetType = 0;
	/**
	 * True when the activity was opened by a search intent; the back key resets it.
	 */
	private boolean bSearch = false;
	private String  mStrPath = DefUtils.strRingPath;
	/**
	 * Created along with the activity, so it handles messages on the main thread's looper, which
	 * is how the background threads reach the UI.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * previewPlayer streams catalog previews and previewPlayerPrev plays downloaded files;
	 * onDestroy releases both.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	class MyHandler extends Handler{
	

		private static final String INFO = "info";
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}		

		private void showMyDialog(){
			sendEmptyMessage(SHOW_DIALOG);
		}
		private void dismissMyDialog(){
			sendEmptyMessage(DISMISS_DIALOG);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			// Sent by the polling thread once the download reached 100% while still wanted: the
			// progress dialog closes, a toast reports the end, and the options for the file open.
			case NOTIFY_DATA: {
					if (dialog != null) {
						dialog.dismiss();
						
						// Display toast message.
						Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end,
								2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						
						DownloadFinished();
					}
				}
				break;
			case SHOW_DIALOG:
				Log.i(TAG," show called 1 ");
				// A SHOW_DIALOG handled before doInBackground sets bIndownload does nothing; the
				// one doInBackground sends after setting the flag can show the dialog. When obj
				// carries no percent text, the message reads 0%.
				if (dialog != null && bIndownload) {
					String strMsg = (String) msg.obj;
					if ( strMsg == null )
						strMsg = "0%";
					Log.i(TAG," show called 2 ");
					dialog.setMessage("Loading " + strMsg);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.i(TAG," dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG," dismiss called 2");
					dialog.dismiss();
				}
				break;
			// Sent when playback of a downloaded file is stopped or completes, so the options
			// dialog opens again for the same file.
			case 20:
				DownloadFinished();
				break;
			// Sent by the polling thread when the download ended below 100% or was no longer
			// wanted.
			case -2:
				dialog.dismiss();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ring_library);  
        
        dialog = new ProgressDialog(this);
        // Cancel clears the flag first, so the polling thread leaves its loop and reports -2, and
        // then stops every downloader.
        dialog.setButton(getString(R.string.btn_cancel),
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {					
        				bIndownload = false;
        				stopAllThreads();
        			}
        		}
        );
             
        String query = null;
        final Intent queryIntent = getIntent();
        final String queryAction = queryIntent.getAction();
        // For a search intent only the presence of the query matters here: bSearch is set and no
        // page is loaded.
        if (Intent.ACTION_SEARCH.equals(queryAction)) 
        {
            query = queryIntent.getStringExtra(SearchManager.QUERY);
        }
  
        mWebView = ( WebView ) this.findViewById(R.id.mylibraryweb);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		webloaddlg = new ProgressDialog(this); 		
		settings.setSupportZoom(true); 
       
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
        
        if ( query != null )
        {
        	bSearch = true;
        	webloaddlg.dismiss();
        }
        else
        {
        	bSearch = false;
        	mWebView.loadUrl("http://www.tonehub.example/ringtone/" + getPackageName() + "/index1.html");
        }
        mWebView.setWebViewClient(new WebViewClient() {
                	
        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
        	{
        		if(!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehub.example".equals(Uri.parse(url).getHost()))
        		{
        			Uri uri = Uri.parse(url);
        			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        			startActivity(intent);
        		}
        		else
        		{
        			System.out.println(url);
        			view.loadUrl(url);
        		}
        		return true;
        	}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// Runs after every finished page; the first one closes the loading dialog shown in
				// onCreate.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
         });
        
        
        DemoJSInterface jif = new DemoJSInterface();
        // Pages call these methods as apkshare.audit(url) and apkshare.download(url).
        mWebView .addJavascriptInterface(jif, "apkshare" );
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the polling thread's loop, and stopAllThreads stops the
        // downloaders. Neither player can be used after release.
        bIndownload = false;
        stopAllThreads();
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }
    
    class DemoJSInterface 
    {
    	public void audit(String str)
    	{
    		Log.i(TAG,"-----audit---------------------- " + str );
    		strMP3File = str;
    		
    		if (mStreamingProgressDlg == null) 
    		{
                mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
                mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
                mStreamingProgressDlg.setIndeterminate(true);
                mStreamingProgressDlg.setCancelable(true);              
                mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
                		new DialogInterface.OnClickListener() {
							// Stop halts the player and resets it, so the next audit can give it a
							// new source.
							public void onClick(DialogInterface dialog, int which) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG,"audit onClick" );
							}
						});
            }
    		
    		String strTitle = str.substring(str.lastIndexOf('/') + 1);
    		mStreamingProgressDlg.setTitle(strTitle);
    		
            mStreamingProgressDlg.show();

    		// prepare on a network source blocks until the stream is ready, so the whole setup
    		// runs on its own thread.
    		new Thread(new Runnable() {
    			public void run()
    			{
    				try 
    				{		
    					Log.i(TAG,"strMP3File = "+ strMP3File );
    					
    					// reset comes first because setDataSource is only allowed on a player in
    					// its idle state.
    					previewPlayer.reset();
    					previewPlayer.setDataSource(strMP3File);
    					previewPlayer.prepare();
    					previewPlayer.start();
    					
    					// On completion the dialog closes and the player is reset for the next
    					// preview.
    					previewPlayer.setOnCompletionListener(new OnCompletionListener() 
    					{									
    						@Override
    						public void onCompletion(MediaPlayer mp) {
    							try {
    								mStreamingProgressDlg.dismiss();
		    						previewPlayer.reset();
		    						Log.i(TAG,"audit onCompletion called" );
    							} catch (Exception e)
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
    	 * Maps a catalog URL to a local file, then either offers that file at once when it already
    	 * exists or downloads it with three threads.
    	 */
    	public void download(String url)
    	{    		
    		QueryImgTask task = new QueryImgTask();
			Object []obj = new Object[3];
			obj[0] = url;
			
			String version = DefUtils.getAppVersion(getApplicationContext());
			String strMP3FileTemp = DefUtils.strRingPath + "version" + File.separator + version + File.separator;
						
			String strPath = url.substring(0, url.lastIndexOf('/'));
			String strFile = url.substring(url.lastIndexOf('/') + 1);
			int iHashCode = strPath.hashCode();
			strFile = strFile.replace(".", "_" + iHashCode + ".");
			strMP3FileTemp += strFile;
			
			strMP3File = strMP3FileTemp;
			// An existing file is never downloaded again; its options open right away.
			if (FileUtil.fileExist(strMP3File) == true) 
			{
				DownloadFinished();
			}
			else 
			{
				// obj holds the URL, the target path and the thread count as text, in the order
				// doInBackground reads them.
				obj[1] = strMP3FileTemp;
				int threadnum = 3;
				obj[2] = String.valueOf(threadnum);
				
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);
				
				task.execute(obj);
			}
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apk_menu, menu); 
        // Id 5 must match the search case in onOptionsItemSelected.
        menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {   
	       case R.id.refresh:
	    	   mWebView.reload();
	    	   break;
	       case 5:
	           onSearchRequested();
	           break;
	       // Loads the same start page as onCreate.
	       case R.id.home:
	    	   mWebView.loadUrl("http://www.tonehub.example/ringtone/" + getPackageName() + "/index1.html");
	    	   break;
	       default:
	    	   break;
        }
        // Returns true for every item, handled or not.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Back first walks the page history. With no history it always falls through to the
    		// default handling, which closes the screen; a search screen only has its flag reset
    		// along the way.
    		if ( mWebView.canGoBack() == true ) 
    		{
    			mWebView.goBack();
    			return true;
    		}
    		else if ( bSearch == true )
    		{
    			bSearch = false;
    			return super.onKeyDown(keyCode, event);
    		}
    	}
    	
		return super.onKeyDown(keyCode, event);
    }    
    
    public void quitSystem()
    {
    	// OK finishes only this activity; cancel just closes the dialog.
    	new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))    
		.setIcon(R.drawable.icon)            
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
				    	RingLibrary.this.finish();
				    }
				}
		)
		.setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int whichButton) 
				    {
				    }
				}
		)
		.show();
    }    
    
    /**
     * Starts a download in doInBackground and hands everything else to a polling thread, so the
     * task itself ends right after the download begins.
     */
    class QueryImgTask extends AsyncTask
    {
    	/**
    	 * An overload taking an int that the polling thread calls directly; it is not AsyncTask's
    	 * progress callback. Progress reaches the screen only through the SHOW_DIALOG message,
    	 * e.g. 42 becomes the text Loading 42%.
    	 */
    	protected void onProgressUpdate(int percent) 
		{			
			if (!bIndownload)
			{
	    		dialog.dismiss();
	    		return;
	    	} 
			else
			{
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = percent + "%";
				myHandler.sendMessageDelayed(msg, 0);				
			}
		}
    	
		@Override  
    	protected Object doInBackground(Object... params)
    	{  	
    		// Set on the task's thread before the downloader starts; both the handler's
    		// SHOW_DIALOG case and the polling loop depend on it.
    		bIndownload = true;
    		String temp = DefUtils.strRingTemp;
    		// params: 0 is the source URL, 1 the target path and 2 the thread count as text, as
    		// packed by download.
    		int threadnum = Integer.parseInt( (String) params[2] );
    		System.out.println((String) params[0]);
    		System.out.println((String) params[1]);
    		System.out.println(temp);

    		final String strObj = (String) params[1];
			final MultiDownloadNew multiDownLoad = new MultiDownloadNew(threadnum,
	    			(String) params[0],
	    			(String) params[1],
	    			temp);

	    	// Registered before start, so stopAllThreads can reach this downloader even if cancel
	    	// comes at once.
	    	synchronized (mThreadsList) { mThreadsList.add(multiDownLoad); }
	    	multiDownLoad.start();
	    	
	    	myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
	    	
	    	// Add thread to inquire download thread status and update UI.
	    	Thread tdDownload = new Thread(new Runnable() {   
            	
	    		public void run() 
	    		{
	    			long start = new Date().getTime();	
	    			
	    			// Polls every 200 ms until the downloader reports 100 or the flag is cleared
	    			// by cancel or onDestroy.
	    			while (multiDownLoad.getPercntInt() < 100 && bIndownload)
	        		{
	    				try {
							Thread.sleep(200);
							onProgressUpdate(multiDownLoad.getPercntInt());						
						} catch (InterruptedException e) {
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}       			
	        		}
	    			
	    			// Check if thread download file finished.
	    			Message msg = new Message();
	    			// Success needs both 100% and a flag that is still set; a cancel that lands
	    			// after 100% is reported as -2.
	    			if ( multiDownLoad.getPercntInt() == 100 && bIndownload )
	    			{
	    				msg.what = MyHandler.NOTIFY_DATA;
	    				msg.obj = strObj;
	    			}
	    			else
	    			{
	    				msg.what = -2;
	    				dialog.dismiss();
	    			}    			
	    			myHandler.sendMessage(msg);
	    		}
	    	});
	    	tdDownload.start();
	    	
        	// No onPostExecute is defined, so this value goes unused; the polling thread reports
        	// completion instead.
        	return true;
		}

    }
    
    public boolean removeThread(Thread t) { 

    	return false; 
    }
    
    /**
     * Stops each downloader that is still alive and then drops all of them, so a later call finds
     * an empty list. Holds the list's lock because doInBackground adds to it from another thread.
     */
    public void stopAllThreads() 
    { 
        synchronized (mThreadsList) {
    	// Iterate all threads to stop them.
    	for (int i = 0; i < mThreadsList.size(); i++) 
    	{ 
    		MultiDownloadNew r = (MultiDownloadNew)mThreadsList.get(i); 
    		if (r != null && r.isAlive()) 
    		{
				r.stopRun();
			}
    	} 
    	mThreadsList.clear();
        }
    } 
    
    public void DownloadFinished()
    {
    	// Asks the media scanner to index the file, so it can appear in the media store that
    	// assingToContact queries.
    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
    	
    	int nIndex = strMP3File.lastIndexOf('/');
    	// The title drops every underscore, e.g. love_1234.mp3 is shown as love1234.mp3.
    	String strTitle = strMP3File.substring(nIndex + 1).replaceAll("_", "");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);
	    
	    builder.setItems(R.array.set_ring_option,
	    		new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		// The cases follow the order of R.array.set_ring_option: 0 sets a ring type, 1
		    		// assigns to a contact, 2 deletes and 3 plays.
		    		switch (which) {
					    case 0:
					    	onCreateDialog(1).show();
					    	break;
				    	case 1:
				    		Log.i(TAG,"MyLibrary.this.strMP3File = " + strMP3File);
				    		assingToContact(strMP3File);
				    		break;
				    	case 2:
				    		confirmDelete();
				    		break;
				    	case 3:

			    			// The play dialog is made once and reused; its title is set again on
			    			// each play.
			    			if (mStreamingProgressDlgPrev == null) 
			    			{
			    				mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
			    				mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
			                    mStreamingProgressDlgPrev.setIndeterminate(true);
			                    mStreamingProgressDlgPrev.setCancelable(true);
			                    mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
			                    		new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											previewPlayerPrev.stop();
											previewPlayerPrev.reset();
											Message msg = new Message();
											// Message 20 reopens these options after the stop.
											msg.what = 20;
											myHandler.sendMessageDelayed(msg, 0);
										}
									});
			                }
		    				mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));		    		                 
			                mStreamingProgressDlgPrev.show();
			    				    			   
			    			// Play the downloaded file in the background.
			    			new Thread(new Runnable() {
								public void run()
							    {
									try 
									{							
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();
										
										previewPlayerPrev.setOnCompletionListener(new OnCompletionListener() 
										{									
											@Override
											public void onCompletion(MediaPlayer mp) 
											{
												try {
													mStreamingProgressDlgPrev.dismiss();
						    						previewPlayerPrev.reset();
						    						Message msg = new Message();
													msg.what = 20;
													myHandler.sendMessageDelayed(msg, 0);
						    					} 
					    						catch (Exception e){};
											}
										});
		        					} 
									catch (Exception e) {					
										mStreamingProgressDlgPrev.dismiss();
									}
								}
							}).start();
				    		
				    		break;
		    		}
		    	}
	    	}
	    );
	     
	    builder.create().show();
    }
    
    
    /**
     * Builds the type picker directly; the options dialog calls it as a plain method, so each call
     * makes a new dialog. Ids other than 1 give null.
     */
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog dialog;
        switch (id) {
            case 1: {
            	// Reset to 0 to match the item checked at start, so OK without a tap sets a
            	// ringtone.
            	miSetType = 0;
            	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            		.setIcon(android.R.drawable.ic_dialog_alert)
            		.setTitle(R.string.ring_picker_title);
            	
            	builder.setSingleChoiceItems(R.array.ring_types, 0,
            		new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		miSetType = which;
                    	}
                	}
            	)
            	.setPositiveButton(R.string.btn_ok,       	
            		new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			// The three cases differ only in the copy type, the IS_ flags, which
                			// default is set and the toasts.
                			switch ( miSetType )
                			{
                			case 0:
                				{	
                					// Only an existing regular file is used; the path that copyMP3
                					// returns is stored as DATA.
                					File file = new File(strMP3File);
                		        	if(file.isFile() && file.exists())
                			        { 
                		        		String strPha = RingPreviewerActivity.copyMP3(RingLibrary.this, file, RingtoneManager.TYPE_RINGTONE);
            		
                		        		ContentValues values = new ContentValues(); 		
                    			        values.put(MediaStore.MediaColumns.DATA, strPha); 		
                    			        values.put(MediaStore.MediaColumns.TITLE, file.getName()); 		
                    			        values.put(MediaStore.MediaColumns.SIZE, file.length()); 		
                    			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 		
                    			        values.put(MediaStore.Audio.Media.IS_RINGTONE, true); 		
                    			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 		
                    			        values.put(MediaStore.Audio.Media.IS_ALARM, false); 		
                    			        values.put(MediaStore.Audio.Media.IS_MUSIC, false); 		

        			        		    Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPha);
        			        		    String strWhere = MediaStore.MediaColumns.DATA + "=?";
        			        		    // Any earlier row with the same DATA is deleted first, so
        			        		    // setting the same file twice leaves one row, and the
        			        		    // newly inserted row's URI becomes the system default.
        			        		    getContentResolver().delete(uri, strWhere, new String[] {strPha});
        			        		    Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPha);	    
        			        		    newUri = getContentResolver().insert(newUri, values); 		    	
        			        		    RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);

					        		    Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
                		        	}
                		        	else
                		        	{
                		        		Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
                		        	}

                				}

                				break;
                			case 1:
                				{	
	                				File file = new File(strMP3File);
	                		    	if(file.isFile() && file.exists())
	                			    { 
	                		    		String strPha = RingPreviewerActivity.copyMP3(getApplicationContext(), file, RingtoneManager.TYPE_NOTIFICATION);		
			
	                		    		ContentValues values = new ContentValues(); 		
	                			        values.put(MediaStore.MediaColumns.DATA, strPha); 		
	                			        values.put(MediaStore.MediaColumns.TITLE, file.getName()); 		
	                			        values.put(MediaStore.MediaColumns.SIZE, file.length()); 		
	                			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 		
	                			        values.put(MediaStore.Audio.Media.IS_RINGTONE, false); 		
	                			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true); 		
	                			        values.put(MediaStore.Audio.Media.IS_ALARM, false); 		
	                			        values.put(MediaStore.Audio.Media.IS_MUSIC, false); 		
	
				        		    	Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPha);
				        		    	String strWhere = MediaStore.MediaColumns.DATA + "=?";
				        		    	getContentResolver().delete(uri, strWhere, new String[] {strPha});
				        		    	Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPha);
				        		    	newUri = getContentResolver().insert(newUri, values);
				        		    	RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
		
				        		    	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
	                			    }
	                			    else
	                			    {
	                			    	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
	                			    }
                				}

                				break;
                			case 2:
                				{
	                				File file = new File(strMP3File);
	                		        if(file.isFile() && file.exists())
	                			    { 
	                		        	String strPha = RingPreviewerActivity.copyMP3(getApplicationContext(), file, RingtoneManager.TYPE_ALARM);
				        		    
				        		        ContentValues values = new ContentValues(); 		
				        		        values.put(MediaStore.MediaColumns.DATA, strPha); 		
				        		        values.put(MediaStore.MediaColumns.TITLE, file.getName()); 		
				        		        values.put(MediaStore.MediaColumns.SIZE, file.length()); 		
				        		        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 		
				        		        values.put(MediaStore.Audio.Media.IS_RINGTONE, false); 		
				        		        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 		
				        		        values.put(MediaStore.Audio.Media.IS_ALARM, true); 		
				        		        values.put(MediaStore.Audio.Media.IS_MUSIC, false); 		
				        		
				        		        Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPha);
				        		        String strWhere = MediaStore.MediaColumns.DATA + "=?";
				        		        getContentResolver().delete(uri, strWhere, new String[] {strPha});
				        		        Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strPha);
				        		        newUri = getContentResolver().insert(newUri, values); 		    	          		    	
				        		        RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);
				        		        
				        		        Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
				        		        
	                			    }
	                				else
	                				{
	                					Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
	                				}
                				}

                				break;
                			default:
                				break;
                			}
                			
                		}
                	}
            	)           		
            	.setNegativeButton(R.string.btn_cancel,            	
                    new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		
                    	}
                    }
               	);

            	dialog = builder.create();
            }
            break;
            default:
            	dialog = null;
            	break;
        }
        return dialog;
    }
    
    /**
     * Deletes the current file only after the user confirms.
     */
    private void confirmDelete() {
	    // Create a dialog prompt user to ensure if he want to delete.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    		.setTitle(R.string.title_notice)
    		.setMessage(R.string.msg_del);
    		
        builder.setPositiveButton(R.string.btn_yes,
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
    		        	// Delete the downloaded file.
        				try {   
        					String strDir = strMP3File;
        					// An empty path does nothing and shows no toast.
        					if(strDir.length() > 0)
        					{
        						File file = new File(strDir);
        					    try {
					    			// The file must be a regular file, must exist and must pass
					    			// DefUtils.isInRingFolder; otherwise failure is reported and
					    			// the file is left in place.
					    			if(file.isFile() && file.exists() && DefUtils.isInRingFolder(file))
					    		    { 
					    				file.delete();
					    				Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show(); 
					    		    }
					    			else
					    			{
					    				Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
					    			}
        					    } 
        					    catch (Exception e) 
	        					{     
	        						e.printStackTrace();
	        						Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
	        						return;
	        					}    					    
        					}
        				}
	                	catch (Exception e) 
	                	{     
	                		e.printStackTrace();
	                	    return;  
	                	}				
        			}
        		}
            )  
            .setNegativeButton(R.string.btn_cancel, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        			}
        		}
        	)
        	.setCancelable(true)
        	.show();
    }

    private void handleIntent(Intent intent) 
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
          final String query = intent.getStringExtra(SearchManager.QUERY);
          Message msgGo2 = new Message(); 
          msgGo2.what = 11; 
          myHandler.sendMessageDelayed(msgGo2, 0);
        }
    }

    public boolean onSearchRequested()
    {
    	final String searchString = "search";
        // Opens the search box with the text search already selected, so typing replaces it;
        // global search is off.
        startSearch(searchString, true, null, false);
        return true;
    }
   
    @Override  
    protected void onNewIntent(Intent intent)
    {  
    	Log.i(TAG, "MyLibrary.onNewIntent invoked!");
    	// setIntent makes getIntent return the new intent from here on.
    	setIntent(intent);
        handleIntent(intent);
    }
    
    /**
     * Finds or creates a media store row for the file and opens ChooseContactActivity with that
     * row's URI as data, which the chooser stores as the contact's ringtone.
     */
    public void assingToContact( String strFileInput )
    {
    	// The leading % turns the match into an ends-with test on DATA, so any row whose path ends
    	// with the given path matches.
    	Cursor cursor = getContentResolver().query(
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
    			null, 
    			MediaStore.MediaColumns.DATA + " like ?",
    			new String[] {"%" + strFileInput}, 
    			null);
		
		Log.i(TAG, "strFile = " + strFileInput);
		
		// If the query returns a non empty cursor.
		if( cursor.getCount() > 0 )
		{
			// Get the first row.
			cursor.moveToFirst();  
			// Get the column: _id.
			int nId = cursor.getInt(0);       			
			cursor.close();
			
			// The content URI is the external audio URI with the row id appended.
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, nId + "");
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(RingLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
       	}
		else
		{
			cursor.close();
			File sku = new File(strFileInput);
			if (sku.exists()) 
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, sku.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, sku.getName());
				values.put(MediaStore.MediaColumns.SIZE, sku.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(sku.getAbsolutePath()); 	    	
				String str = sku.getAbsolutePath();
				// Deleting any row with the same DATA first keeps at most one row for the path in
				// the table that getContentUriForPath picked.
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {str});
						
				// The new row is flagged as a ringtone only, and its URI is what the chooser
				// stores.
				uri = getContentResolver().insert(uri, values);

				Intent intent = new Intent();
				intent.setData(uri);
				intent.setClass(RingLibrary.this, ChooseContactActivity.class);
				startActivity(intent);
				
				return;
			}
			else
			{
				// A path with no row and no file only gets a toast.
				Toast.makeText(RingLibrary.this, "error", 1000).show();
				Log.i(TAG, "error");
				return;
			}
		}
    }
}
