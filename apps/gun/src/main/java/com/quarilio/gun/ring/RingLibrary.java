/*
 * Hosts a web ringtone catalogue in a WebView and exposes a script object named "apkshare", so the
 * page can preview a remote track (audit) or download one (download). QueryImgTask runs each
 * download as a MultiDownloadNew thread, plus a polling thread that posts progress and completion
 * to MyHandler on the main thread. When the file is finished, or already on disk, DownloadFinished
 * offers to set it as ringtone, notification or alarm, assign it to a contact, delete it, or
 * preview it locally. strMP3File is the shared current path every step reads, so each new audit or
 * download call redirects later actions. bIndownload is cleared by cancel and onDestroy, which
 * ends the progress loop.
 */
package com.quarilio.gun.ring;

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
import android.provider.MediaStore.Audio;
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

import com.quarilio.gun.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity{
    private static final String TAG = "MyLibrary";

    private WebView mWebView;
    private ProgressDialog webloaddlg;
	/**
	 * Holds the download threads that stopAllThreads stops. Both the background task and the UI
	 * thread touch it, so every access synchronizes on the list itself.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>(); 
	/**
	 * volatile because the polling thread reads it while the UI thread clears it. A value of false
	 * ends the poll loop and makes SHOW_DIALOG messages do nothing.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Both dialogs are created lazily on first use. This one covers streaming previews started
	 * from the page, and the Prev dialog covers local previews of a downloaded file.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Selected row in the type picker: 0 ringtone, 1 notification, 2 alarm, matching the switch in
	 * the picker's OK handler.
	 */
	private int miSetType = 0;
	/**
	 * True when the activity was opened by a search intent. In that case no start page is loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	/**
	 * The file the latest page action refers to. After audit it holds a remote URL; after download
	 * it holds the local target path.
	 */
	private String strMP3File;
	/**
	 * Download progress dialog. It is shown and updated only through MyHandler messages.
	 */
	private ProgressDialog dialog;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Streaming preview and local preview use separate players. onDestroy releases both, so
	 * neither can be used afterwards.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ring_library);
        
        // The Cancel button clears the flag before stopping threads, so the poll loop exits
        // through its failure branch.
        dialog = new ProgressDialog(this);
    	dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			bIndownload = false;
    			stopAllThreads();
    		}
    	 });

        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction(); 
        String searchKeywords = null;
        // A search launch supplies the query text in SearchManager.QUERY. Any other action leaves
        // searchKeywords null.
        if(Intent.ACTION_SEARCH.equals(queryAction)) { 
        	searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY); 
        }
        
        webloaddlg = new ProgressDialog(this);
        
        mWebView = (WebView)findViewById(R.id.mylibraryweb);
        
        WebSettings webSettings = mWebView.getSettings();
        // 设置WebView属性
        webSettings.setJavaScriptEnabled(true); // Enable Javascript

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        
        webloaddlg.setMessage("web loading...");
        // onPageFinished dismisses this dialog. A search launch loads no page, so it is dismissed
        // at once.
        webloaddlg.show();
        	
        if (searchKeywords != null) {
        	bSearch = true;
        	webloaddlg.dismiss();
        } else {
        	bSearch = false;
          mWebView.loadUrl("http://www.tonehost.example/ringtone/"+this.getPackageName()+"/index1.html");
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

              // Links outside the site open in an external viewer
              if ((!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehost.example".equals(Uri.parse(url).getHost()))) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
              }
          else{
          System.out.println(url);
          view.loadUrl(url);
        }
              // Returning true in both branches means the WebView never navigates on its own: site
              // links are loaded explicitly, and other links go to an ACTION_VIEW activity.
              return true;

            }


          @Override
            public void onPageFinished(WebView view, String url) {

            webloaddlg.dismiss();

            super.onPageFinished(view, url);

            }


        });

        DemoJSInterface demoJsInterface = new DemoJSInterface();

        // Page script reaches audit and download through this name. The WebView invokes these
        // methods on a background thread, not the UI thread.
        mWebView.addJavascriptInterface(demoJsInterface,"apkshare");
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag first lets any polling thread leave its loop before the download
        // threads are stopped.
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

         // Item id 5 has no menu resource entry and is matched by the literal 5 in
         // onOptionsItemSelected.
         menu.add(Menu.NONE,5,0, R.string.search_edit_box).setIcon(R.drawable.search);

         return super.onCreateOptionsMenu(menu);    
     } 

    
    @Override    
     public boolean onOptionsItemSelected(MenuItem item) {
         super.onOptionsItemSelected(item);     
         // Only the search, refresh and home items act. Every item, including unknown ones, is
         // reported as handled.
         switch (item.getItemId()) {    
         
         case 5: {
        	 onSearchRequested();
         	
         	break;
         }

         case R.id.refresh: {
			
         	mWebView.reload();
         	break;
         }

         case R.id.home: {
			
         	mWebView.loadUrl("http://www.tonehost.example/ringtone/"+this.getPackageName()+"/index1.html");
         	
         	break;
         }
         

         }     
         return true;     
     }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
    	// Back first steps through the WebView history. When no earlier page remains, it falls
    	// through to the default handling, and in search mode it also clears bSearch.
    	if ( keyCode == KeyEvent.KEYCODE_BACK) {
    		if(mWebView.canGoBack()) {
    			mWebView.goBack(); 
    			return true;
    		} else if (bSearch){
    			bSearch = false;
    			return super.onKeyDown(keyCode, event);
    		}
		}

		return super.onKeyDown(keyCode, event);
	}
    
    public void quitSystem() {
	    // Asks before finishing the activity. Cancel only closes the dialog.
	    new AlertDialog.Builder(this)
	        .setTitle(getResources().getString(R.string.title_notice))
	        .setMessage(getResources().getString(R.string.txt_quit_body))
	        .setIcon(R.drawable.icon)
	        .setPositiveButton(getResources().getString(R.string.btn_ok), 
	           new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					RingLibrary.this.finish();
				}
			}
		)
	        .setNegativeButton(getResources().getString(R.string.btn_cancel), 
	           new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		)
	        .show();
	}


    public boolean removeThread(Thread curThread) {
    	return false;
    }
    
	/**
	 * Every entry is cast to MultiDownloadNew, so only that type may be added to the list. Live
	 * threads are asked to stop, and the list is then emptied under the same lock.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		
		
		for (int i = 0; i < mThreadsList.size(); i++) {

			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(i);
			if ((curThread != null) && (curThread.isAlive())) {
				curThread.stopRun();
			}
		}
		// 关闭各子线程
		mThreadsList.clear();
		}
	}
 
	/**
	 * Asks the media scanner to index strMP3File, then lists the actions from
	 * R.array.set_ring_option. Click index 0 opens the type picker, 1 assigns to a contact, 2
	 * deletes, and 3 plays locally.
	 */
	public void DownloadFinished() {
		
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// The title is the file name with underscores removed. For example, "song_98765.mp3"
		// becomes "song98765.mp3".
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/')+1);
		strTitle = strTitle.replaceAll("_", "");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(strTitle);

	        builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Dialog dialogRet = null;
					switch(which) {		
						case 0:
							dialogRet = onCreateDialog(1);
							dialogRet.show();
							break;
						case 1: 
								Log.i(TAG,"MyLibrary.this.strMP3File = "+strMP3File);
								assingToContact(strMP3File);	
							break;
						case 2:confirmDelete();
							break;
						case 3:
							// The preview dialog is built once and reused, and its title is
							// refreshed on each call.
							if (mStreamingProgressDlgPrev == null) {
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);

							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.setIndeterminate(true);
							mStreamingProgressDlgPrev.setCancelable(true);
							mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), 
									new DialogInterface.OnClickListener() {		
										public void onClick(DialogInterface dlgInterface, int whichButton) {
											previewPlayerPrev.stop();
											previewPlayerPrev.reset(); 
													
				 							// Message 20 makes MyHandler call DownloadFinished
				 							// again, so stopping a preview brings the action list
				 							// back.
				 							Message m = new Message();
											m.what = 20;
											myHandler.sendMessageDelayed(m, 0);
										}
									 });
							}
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();

			                // prepare blocks, so playback is set up on a separate thread. The
			                // completion listener is attached only after start.
			                new Thread(new Runnable() {
								@Override
								public void run() {
										try {
											previewPlayerPrev.reset();
											previewPlayerPrev.setDataSource(strMP3File);
											previewPlayerPrev.prepare();
											previewPlayerPrev.start();
											
											previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												@Override
						                        public void onCompletion(MediaPlayer mediaPlayer) {
						                            // On completion the dialog closes and the player is
						                            // reset, then message 20 reopens the action list.
						                            try {
														mStreamingProgressDlgPrev.dismiss();
														previewPlayerPrev.reset();

														Message m = new Message();
														m.what = 20;
														myHandler.sendMessageDelayed(m, 0);
						                    		} catch(Exception e) {
						                                // Do nothing. 
						                            }
											    }
											});		
										} catch (Exception e) {
											// Any failure in reset, setDataSource, prepare or
											// start just closes the dialog, with no message to the
											// user.
											mStreamingProgressDlgPrev.dismiss();
											
										}
								}					
							}).start();
							
							break;
						
					}
				}});
			
			final AlertDialog dialog = builder.create();     
			dialog.show();
	}
	
	
	/**
	 * Builds the type picker for id 1 and returns null for any other id. The caller shows the
	 * result directly. miSetType is reset to 0, so the picker always opens on "ringtone".
	 */
	protected AlertDialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
           case 1:
        	 miSetType = 0; 
             dialog = new AlertDialog.Builder(RingLibrary.this)
             	               	   // 图标
                 .setIcon(android.R.drawable.ic_dialog_alert)
                 .setTitle(R.string.ring_picker_title)
                	 
                 .setSingleChoiceItems(R.array.ring_types, miSetType, 
                   new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
				    }
                 )
                 
                 .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							// Each case copies the file with RingPreviewerActivity.copyMP3 (type
							// code 1, 2 or 4) and takes the returned path as DATA. It replaces the
							// media store row for that path with one flagged for the chosen use,
							// and makes the new row's URI the system default of that type.
							switch (miSetType) {
								case 0:
									File file = new File(strMP3File);
									// isInRingFolder refuses any file outside
									// DefUtils.strRingPath, and a failure toast is shown instead.
									if (file.isFile() && file.exists() && isInRingFolder(file)) {
										
										String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this, file, 1);
										
										ContentValues contentValues = new ContentValues();
										contentValues.put(Audio.AudioColumns.DATA, strDest);
										contentValues.put(Audio.AudioColumns.TITLE, file.getName());
										contentValues.put(Audio.AudioColumns.SIZE, file.length());
										contentValues.put(Audio.AudioColumns.MIME_TYPE, "audio/mp3");
										contentValues.put(Audio.AudioColumns.IS_RINGTONE, true);
										contentValues.put(Audio.AudioColumns.IS_NOTIFICATION, false);
										contentValues.put(Audio.AudioColumns.IS_ALARM, false);
										contentValues.put(Audio.AudioColumns.IS_MUSIC, false);

										// Delete possible existing entry
										Uri uri = Audio.Media.getContentUriForPath(strDest);
										// Deleting rows for the destination path first keeps one
										// row per path when the same file is set again.
										getContentResolver().delete(uri,
												Audio.Media.DATA + "=?", new String[]{strDest});
										// Insert it into the database
										Uri newUri = Audio.Media.getContentUriForPath(strDest);
										newUri = RingLibrary.this.getContentResolver().insert(newUri, contentValues);
										
								        RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);
								        Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();										
									} else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
									}
									break;
									
								// Same steps as the ringtone case, with copy code 2 and only
								// IS_NOTIFICATION set.
								case 1:
									file = new File(strMP3File);
									if (file.isFile() && file.exists() && isInRingFolder(file)) {
										String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), file, 2);
										
										ContentValues contentValues = new ContentValues();
										contentValues.put(Audio.AudioColumns.DATA, strDest);
										contentValues.put(Audio.AudioColumns.TITLE, file.getName());
										contentValues.put(Audio.AudioColumns.SIZE, file.length());
										contentValues.put(Audio.AudioColumns.MIME_TYPE, "audio/mp3");
										contentValues.put(Audio.AudioColumns.IS_RINGTONE, false);
										contentValues.put(Audio.AudioColumns.IS_NOTIFICATION, true);
										contentValues.put(Audio.AudioColumns.IS_ALARM, false);
										contentValues.put(Audio.AudioColumns.IS_MUSIC, false);

										// Delete possible existing entry
										Uri uri = Audio.Media.getContentUriForPath(strDest);
										getContentResolver().delete(uri,
												Audio.Media.DATA + "=?", new String[]{strDest});
										// Insert it into the database
										Uri newUri = Audio.Media.getContentUriForPath(strDest);
										newUri = RingLibrary.this.getContentResolver().insert(newUri, contentValues);
										
								        RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
								        Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();										
									} else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
									}								
									break;
								// Same steps again, with copy code 4 and only IS_ALARM set.
								case 2:
									file = new File(strMP3File);
									if (file.isFile() && file.exists() && isInRingFolder(file)) {
										String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), file, 4);
										
										ContentValues contentValues = new ContentValues();
										contentValues.put(Audio.AudioColumns.DATA, strDest);
										contentValues.put(Audio.AudioColumns.TITLE, file.getName());
										contentValues.put(Audio.AudioColumns.SIZE, file.length());
										contentValues.put(Audio.AudioColumns.MIME_TYPE, "audio/mp3");
										contentValues.put(Audio.AudioColumns.IS_RINGTONE, false);
										contentValues.put(Audio.AudioColumns.IS_NOTIFICATION, false);
										contentValues.put(Audio.AudioColumns.IS_ALARM, true);
										contentValues.put(Audio.AudioColumns.IS_MUSIC, false);

										// Delete possible existing entry
										Uri uri = Audio.Media.getContentUriForPath(strDest);
										getContentResolver().delete(uri,
												Audio.Media.DATA + "=?", new String[]{strDest});
										// Insert it into the database
										Uri newUri = Audio.Media.getContentUriForPath(strDest);
										newUri = RingLibrary.this.getContentResolver().insert(newUri, contentValues);
										
								        RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);
								        Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();										
									} else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
									}								
									break;
							}
							
						}
                 }
                 )
                 .setNegativeButton(R.string.btn_cancel,
                 new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

					}
                 })
                 .create();
             break;

        default:
           dialog = null;
        }
        return (AlertDialog) dialog;
     }
	
	/**
	 * Both paths are made canonical before the prefix test, so ".", ".." and symbolic links are
	 * resolved first. For example, "<ring>/a/../b.mp3" is tested as "<ring>/b.mp3". The appended
	 * separator keeps a sibling such as "<ring>2/x.mp3" from passing. Any IOException counts as
	 * outside.
	 */
	private boolean isInRingFolder(File file) {
		try {
			String base = new File(DefUtils.strRingPath).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deletes strMP3File only after the user taps Yes. An empty path does nothing, and a null path
	 * ends in the outer catch with no toast.
	 */
	private void confirmDelete() {
		AlertDialog.Builder myBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.title_notice)
			.setMessage(R.string.msg_del);
			myBuilder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						try {
							String strDir = strMP3File;
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									// The same three checks as the ring setters apply: an existing
									// regular file inside the ring folder.
									if ((file.isFile()) && (file.exists()) && isInRingFolder(file)) {
											file.delete();
											Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();			
									}
									else {
										Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();						
									}
								} catch (Exception e) { 
									e.printStackTrace();
									Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();		
								}
							}
						} catch (Exception e) { 
							e.printStackTrace();
						}
					}
				});
			myBuilder.setNegativeButton(R.string.btn_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

					}
            });
			myBuilder
			.setCancelable(true)
			.show();            	
	}
	


	private void handleIntent(Intent intent) {     
  	  if (Intent.ACTION_SEARCH.equals(intent.getAction())) {     
  	    String query = intent.getStringExtra(SearchManager.QUERY);   
  	  	Message m = new Message();
      	m.what = 11;
      	myHandler.sendMessageDelayed(m, 0);
  	    
  	  }     
  	 }     
  	     

  	  
  	 /**
  	  * Opens the search UI prefilled with "search" and selected, so typing replaces it. The search
  	  * is local to the app, not global.
  	  */
  	 public boolean onSearchRequested() {
  		 
  		 String strText = "search";
  	     startSearch(strText, true, null, false);     
  	     return true;     
  	 }     
  	 
     /**
      * setIntent runs first, so later calls to getIntent see the search intent too.
      */
     protected void onNewIntent(Intent intent) {     
    	 Log.i(TAG,"MyLibrary.onNewIntent invoked!");
     	 setIntent(intent);     
     	 handleIntent(intent);     
     }     
     
	/**
	 * Finds a media store audio row whose path ends with strFileInput and passes its content URI
	 * to ChooseContactActivity. With no match, it first inserts a ringtone row for the file. The
	 * LIKE pattern "%"+path also matches longer paths that share that ending.
	 */
	public void assingToContact(String strFileInput) {

		Cursor cur = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, null,   
                //where 子句 （去掉前缀）    
                 Audio.Media.DATA + " like ?",      
                new String[]{"%"+strFileInput},
                //sortOrder  排序  
                null);     
		
		Log.i(TAG,"strFile = "+strFileInput);
		
		// With several matches only the first row is used. Column 0 of the full projection is read
		// as the row id.
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			int n = cur.getInt(0);
			cur.close();
		    Uri uri = Uri.withAppendedPath(Audio.Media.EXTERNAL_CONTENT_URI, "" + n);
	        
		    Intent intent = new Intent();
		    intent.setData(uri);
		    intent.setClass(this, ChooseContactActivity.class);
		    
		    startActivity(intent);					
		} else {
			cur.close();

			File file = new File(strFileInput);
			
			if (file.exists()) {	        
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				String absPath = file.getAbsolutePath();
				// Removes any row for this exact path before inserting, so the new flags end up on
				// a single row.
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{absPath});
				Uri newUri = getContentResolver().insert(uri, values);
				
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);                
		    } else {
				// Reached when there is neither a matching media row nor a file at the path.
				Toast.makeText(this, "error", 1000).show(); 
				Log.i(TAG,"error");
		    }
		}	
	}
	
	/**
	 * params[0] is the source URL, params[1] the local target path, and params[2] the thread count
	 * as a decimal string.
	 */
	class QueryImgTask extends AsyncTask
	{					
		
		/**
		 * Called from the polling thread, so it only posts to MyHandler. For example, 37 becomes a
		 * SHOW_DIALOG message with the text "37%". After a cancel it dismisses the dialog instead.
		 */
		protected void onProgressUpdate(int progress) {

			if(!bIndownload) {
				dialog.dismiss();
				return;   			
			}

   			Message m = new Message();
  			m.what = MyHandler.SHOW_DIALOG;
  			m.obj = progress+"%";
  			myHandler.sendMessageDelayed(m, 0);

		}	
		

		@Override
		protected Object doInBackground(Object[] params) {
			
	        // Set before the worker starts, so the poll loop runs and SHOW_DIALOG messages take
	        // effect.
	        bIndownload = true;
	        
			String bookFolderTMP = DefUtils.strRingTemp;

			int startThread = Integer.parseInt((String)params[2]);

			System.out.println((String)params[0]);
			System.out.println((String)params[1]);
			System.out.println(bookFolderTMP);
			

			final String strObj = (String)params[1];
	   		
	   		final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
	   		// Registered under the list lock so cancel or onDestroy can stop it through
	   		// stopAllThreads.
	   		synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
	   		multiDownload.start();	
	   		// An empty message carries no obj, and the handler shows it as "Loading 0%".
	   		myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
	   		
	   		// Poll the download progress until it completes or is cancelled
	   		Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {
					long nStar = new Date().getTime();

			   		// Checks every 200 ms until the download reaches 100 percent or bIndownload is
			   		// cleared. For example, a cancel at 40 percent ends the loop and posts -2.
			   		// Reaching 100 while still active posts NOTIFY_DATA.
			   		while(multiDownload.getPercntInt() < 100 && bIndownload) {
						try { 
							Thread.sleep(200); 
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) { 
							Message m = new Message();
							// An interrupt posts -1, and the loop then keeps polling.
							m.what = -1;
							myHandler.sendMessage(m); 
						}	  
			   		}
			   		
			   		Message m = new Message();
			   		if (multiDownload.getPercntInt() == 100 && bIndownload) {
			   			m.what = MyHandler.NOTIFY_DATA;
			   			// The local path travels with NOTIFY_DATA, although the handler itself
			   			// reads strMP3File.
			   			m.obj = strObj;
			   		} else {
			   			m.what = -2;
			   			dialog.dismiss();
			   		}
			   		
			   		myHandler.sendMessage(m);
				}	   			
	   		});

	   		tdDownload.start();
	   		
			// Returns as soon as the poller starts. Completion is reported only through MyHandler.
			return true;
		}

	}	 
	
	/**
	 * Receives the calls made by page script as apkshare.audit(url) and apkshare.download(url).
	 */
	class DemoJSInterface {
			
		/**
		 * Streams the URL in previewPlayer, with a dialog whose Stop button halts and resets the
		 * player. strMP3File then holds this remote URL.
		 */
		public void audit(String strUrl) {
			Log.i(TAG,"-----audit---------------------- "+strUrl );
			
			strMP3File = strUrl;
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(RingLibrary.this.getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), 
				new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dlgInterface, int whichButton) {
						previewPlayer.stop();
						previewPlayer.reset(); 
						
						Log.i(TAG,"audit onClick");
					}
				});
			}
			// The dialog title is the last path segment of the URL.
			String strFileName = strUrl.substring(strUrl.lastIndexOf('/')+1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
	                	   

			
            // Preparing a network source blocks, so it runs on its own thread. On completion the
            // dialog closes and the player is reset.
            new Thread(new Runnable() {
				@Override
				public void run() {
						try {
							Log.i(TAG,"strMP3File = "+strMP3File);
							previewPlayer.reset();
							previewPlayer.setDataSource(strMP3File);
							previewPlayer.prepare();
							previewPlayer.start();
							
							previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
		                        public void onCompletion(MediaPlayer mediaPlayer) {
		                            try {
										mStreamingProgressDlg.dismiss();
										previewPlayer.reset();
										Log.i(TAG,"audit onCompletion called");
		                    		} catch(Exception e) {
		                                // Do nothing. 
		                            }
							    }
							});		
						} catch (Exception e) {
							mStreamingProgressDlg.dismiss();
							e.printStackTrace();
						}
				}					
			}).start();	                        
		}
		
		
		/**
		 * The local path is the ring folder, then "version/<app version>/", then the file name
		 * with "_<hash>" inserted before every dot. The hash is the hashCode of the URL text
		 * before its last slash. For example, ".../a/song.mp3" becomes "song_<hash>.mp3", and
		 * "my.song.mp3" becomes "my_<hash>.song_<hash>.mp3". Equal names from different folders
		 * therefore get different files.
		 */
		public void download(String strFile) {
        	QueryImgTask task = new QueryImgTask(); 
   		 	Object[] arrObjects = new Object[3];

   		 	arrObjects[0] = strFile;
   		 	String strVersion = DefUtils.getAppVersion(RingLibrary.this.getApplicationContext());
   		 	String strMP3Local = DefUtils.strRingPath + "version" +File.separator+strVersion+ File.separator;
			// A URL without a slash makes lastIndexOf return -1, and substring(0, -1) then throws.
			String strFirstHalf = strFile.substring(0, strFile.lastIndexOf('/'));
   		 	String strSecondHalf = strFile.substring(strFile.lastIndexOf('/')+1);
   		 	strSecondHalf = strSecondHalf.replace(".", "_" + strFirstHalf.hashCode() + ".");
   		 	
		 	strMP3Local = strMP3Local + strSecondHalf;
			
			strMP3File = strMP3Local;
			
	       	// A file already at the target path skips the download and goes straight to the action
	       	// list.
	       	if(FileUtil.fileExist(strMP3File)) {
	       		DownloadFinished();
	       	} else {
	       		arrObjects[1] = strMP3Local;
	       		int iThreadnum = 3;
	       		arrObjects[2] = String.valueOf(iThreadnum);
	       		
	   			// This 0% message shows the dialog only if bIndownload is already true. Otherwise
	   			// the task's own SHOW_DIALOG message shows it once the flag is set.
	   			Message m = new Message();
	   			m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);
	   			
	       		task.execute(arrObjects);
	       	}		
		}
	}  

	
	/**
	 * Created with the activity on the main thread, so background threads route dialog and toast
	 * changes through it. SHOW_DIALOG sets "Loading <obj>"; DISMISS_DIALOG and -2 close the
	 * dialog; NOTIFY_DATA closes it, shows a toast and calls DownloadFinished; 20 calls
	 * DownloadFinished directly.
	 */
	class MyHandler extends Handler {
		private final static String INFO = "info";
		private final static int NOTIFY_DATA = 1;
		private final static int SHOW_PROGRESSBAR = 2;
		private final static int DISMISS_PROGRESSBAR = 3;
		private final static int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
			
		}

		@Override
		public void handleMessage(Message message) {
			Log.i(TAG, "paramMessage.what: " + message.what);
			switch (message.what) {
			case SHOW_DIALOG:
				Log.i(TAG," show called 1 ");
				// Progress that arrives after a cancel or destroy is ignored.
				if((dialog != null) && bIndownload) {
					String str = (String)message.obj;
					// A message without obj, such as one from sendEmptyMessage, is shown as 0%.
					if(str == null) {
						str = "0%";
					}
					Log.i(TAG," show called 2 ");
					dialog.setMessage("Loading "+ str);
					dialog.show();
				}
				break;
			
			case DISMISS_DIALOG:
				Log.i(TAG," dismiss called 1 ");
				if(dialog != null) {
					Log.i(TAG," dismiss called 2");
					dialog.dismiss();
				}
				break;
			case -2:
				dialog.dismiss();
				break;
			case NOTIFY_DATA:
				// After toasting, DownloadFinished reopens the action list for the file that was
				// just written.
				if(dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);  
				    toast.setGravity(Gravity.BOTTOM, 0, 0);   
				    toast.show(); 
					
					DownloadFinished();
				}
				break;
			case 20:
				DownloadFinished();
			}
			
			super.handleMessage(message);
		}		

}
}
