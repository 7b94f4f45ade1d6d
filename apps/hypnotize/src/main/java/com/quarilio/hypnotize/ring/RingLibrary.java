/*
 * Hosts a WebView of remote ringtone pages whose script calls back into the app through
 * DemoJSInterface. audit streams a preview from a URL. download builds a local file path and
 * either reuses an existing file or starts QueryImgTask, which runs a MultiDownloadNew and a
 * polling thread that posts progress to MyHandler on the UI thread. Reaching 100% leads to
 * DownloadFinished, whose menu sets the file as ringtone, notification or alarm, assigns it to a
 * contact, deletes it or plays it locally. strMP3File, bIndownload and mThreadsList are shared by
 * the UI thread, the page callbacks and the download threads.
 */
package com.quarilio.hypnotize.ring;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.hypnotize.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {

	private final static String TAG = "MyLibrary";
	/**
	 * QueryImgTask adds each download here, and stopAllThreads stops and clears them; every access
	 * locks the list itself.
	 */
	private ArrayList <Thread> mThreadsList = new ArrayList <Thread> ();
	/**
	 * dialog shows download progress; webloaddlg stays up until a page finishes loading.
	 */
	private ProgressDialog dialog,webloaddlg;
	/**
	 * Volatile because the UI thread clears it on cancel or destroy while the polling thread reads
	 * it; clearing it ends the polling loop.
	 */
	private volatile boolean bIndownload = false;
	
	private WebView mWebView;
	/**
	 * Index picked in the type list: 0 ringtone, 1 notification, 2 alarm, matching the switch in
	 * onCreateDialog.
	 */
	private int miSetType = 0;
	/**
	 * True when started by a search intent, in which case no page is loaded on create.
	 */
	private boolean bSearch =  false;
	
	/**
	 * Preview dialogs: this one for streaming from the page, the Prev one for playing a downloaded
	 * file. Each is created lazily once and reused.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	
	/**
	 * The sound every action works on: audit sets it to the stream URL, download to the local file
	 * path.
	 */
	private String strMP3File;
	
	private String mStrPath = DefUtils.strRingPath;	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ring_library);

        dialog = new ProgressDialog(this);
        // Clearing the flag makes the polling loop end and post -2; the running download threads
        // are then stopped.
        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	bIndownload = false;
            	stopAllThreads();
            }
        });
        
        String query = null;
        Intent intent = getIntent();
        // Only a search intent carries a query; in any other case query stays null and the home
        // page loads.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        
        webloaddlg = new ProgressDialog(this);
    	
        mWebView = (WebView)findViewById(R.id.mylibraryweb);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true); 
        
        webloaddlg.setMessage("web loading...");
        // Shown before loading starts; it is dismissed in onPageFinished, or at once in the search
        // case where nothing loads.
        webloaddlg.show();
        
        if (query != null) {
        	bSearch =  true;
        	webloaddlg.dismiss();
        } else { 
        	bSearch =  false;
        	mWebView.loadUrl("http://www.tones.example/ringtone/"+getPackageName()+"/index1.html");
        }
        mWebView.setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {    
            	// pages outside the ringtone site open in an external viewer
            	if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tones.example".equals(Uri.parse(url).getHost())) {
            		// Links that fail the scheme and host check go to whatever app handles
            		// ACTION_VIEW for that URI.
            		Uri uri = Uri.parse(url);   
            		Intent it = new Intent(Intent.ACTION_VIEW, uri);   
            		startActivity(it);               
            	} else {
            		System.out.println(url);
            		view.loadUrl(url);   
            	}
                // Returning true in both branches means the WebView never navigates by itself;
                // pages on the site are loaded explicitly with loadUrl.
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Runs for every finished page, including later navigations and reloads.
            	webloaddlg.dismiss();
                super.onPageFinished(view, url);
            }
        });
                        
        DemoJSInterface demoJSInterface = new DemoJSInterface();
        // Page script reaches audit and download through the object registered under this name.
        mWebView.addJavascriptInterface(demoJSInterface, "apkshare"); 
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first so the polling loop stops posting progress; both preview
        // players are released after that.
        bIndownload = false;
        stopAllThreads();
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.apk_menu, menu);
        // item id 5 is the search entry
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.search_edit_box)
        .setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass runs first, and the method always returns true so the item counts as
        // handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
        // 5 is the id given to the search entry in onCreateOptionsMenu.
        case 5:
        	onSearchRequested();
        	break;
        case R.id.refresh:
        	mWebView.reload();
        	break;
        case R.id.home:
        	mWebView.loadUrl("http://www.tones.example/ringtone/"+getPackageName()+"/index1.html");
        	break;
        default:
        	break;
        }

        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
            // Back walks the web history first; only when there is none does the default handling
            // (leaving the screen) run, with the search flag reset.
            if (mWebView.canGoBack()) { 
            	mWebView.goBack(); 
                return true; 
            } else if (bSearch) {
            	bSearch = false;
            	return super.onKeyDown(keyCode, event);
            }
        } 
    	return super.onKeyDown(keyCode, event); 
    } 
    
    /**
     * OK finishes this activity; Cancel only closes the dialog.
     */
    public void quitSystem() {
    	new AlertDialog.Builder(this)
		.setTitle(
				getResources().getString(R.string.title_notice))
		.setMessage(
				getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();
					}
				})
		.setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {

						/* User clicked Cancel */
					}
				}).show();
    }
    

	public boolean removeThread(Thread curThread) {
		return false;
	}

	/**
	 * 停止所有数据下载线程
	 */
	public void stopAllThreads() {
		// Locked so a QueryImgTask cannot add a thread while the list is walked and cleared.
		synchronized (mThreadsList) {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			// Every entry is a MultiDownloadNew, since QueryImgTask is the only code that adds to
			// the list.
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				//stop thread
				curThread.stopRun();
			}
		}
		// Cleared after stopping, so a later cancel or destroy does not visit finished downloads.
		mThreadsList.clear();
		}
	}
    
    /**
     * Reached when a download completes, when the target file already exists, and when a local
     * preview ends (message 20), so the options menu reappears each time. The scan broadcast lets
     * the media store index the file.
     */
    public void DownloadFinished()
	{
    	//1. send broadcast to update gallery
    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
    	
    	String strFileTitle = "";
    	
	    // Title is the file name with underscores removed, e.g. ".../bell_42.mp3" gives
	    // "bell42.mp3".
	    strFileTitle = strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", "");		    
	    		    	
    	AlertDialog.Builder menudlg;
		
    	menudlg = new AlertDialog.Builder(this)
    	.setTitle(strFileTitle);
		// which is the row index in R.array.set_ring_option, handled as cases 0 to 3 below.
		menudlg.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				switch(which)
				{
				case 0:	
					// setas
					RingLibrary.this.onCreateDialog(1).show();					
					break;
				case 1:
					// contacts
					Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
					assingToContact(strMP3File);
					break;
				case 2:
					// delete
					confirmDelete();
					break;	
				case 3:
					// Built once; the title is set again below on every use because strMP3File may
					// have changed.
					if (mStreamingProgressDlgPrev == null) {
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));					
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);					
						
						// Stop halts and resets the player, then posts 20 so the options menu
						// comes back.
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
								previewPlayerPrev.stop();							
								previewPlayerPrev.reset();	
								Message startRecog = new Message();
								startRecog.what = 20;
								myHandler.sendMessageDelayed(startRecog, 0);
							}
						});
					}
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));					
					mStreamingProgressDlgPrev.show();
					
					// Runs on its own thread because prepare blocks until the file is ready. On
					// completion the dialog closes and 20 is posted; any exception just closes the
					// dialog.
					new Thread(new Runnable() {											
						public void run() {			
							try {								
								previewPlayerPrev.reset();
								previewPlayerPrev.setDataSource(strMP3File);
								previewPlayerPrev.prepare();						
								previewPlayerPrev.start();
								previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
									public void onCompletion(MediaPlayer mp) {
										try {
											mStreamingProgressDlgPrev.dismiss();
											previewPlayerPrev.reset();
											Message startRecog = new Message();
											startRecog.what = 20;
											myHandler.sendMessageDelayed(startRecog, 0);
										} catch(Exception e) {
										}
									}		
								});						
							} catch(Exception e) {								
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
		menudlg.create().show();
	}
    
    @Override
    protected AlertDialog onCreateDialog(int iParam) {
    	switch(iParam) {
    	case 1:
    		// Reset to 0 to match item 0, which the list below preselects, so OK without a tap
    		// sets a ringtone.
    		miSetType = 0;
    		return new AlertDialog.Builder(RingLibrary.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.ring_picker_title)
            .setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener(){
    			public void onClick(DialogInterface dialog, int which) {
    				miSetType = which;
    			}
    		})
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Each case copies the file with RingPreviewerActivity.copyMP3 for its type,
                	// deletes media store rows with the same DATA path so the insert leaves one
                	// row, inserts a row with only that type flag true, and makes the new URI the
                	// default for that type.
                	switch(miSetType) {
            		case 0: 
            			{ 
            				File sourcefile = new File(strMP3File); 
            				// A missing file or a path that is not a regular file, such as the
            				// stream URL left by audit, gives the failure toast.
            				if(sourcefile.isFile() && sourcefile.exists()) {
                            	String destn = RingPreviewerActivity.copyMP3(RingLibrary.this, sourcefile, RingtoneManager.TYPE_RINGTONE);              	; 
                            	ContentValues values = new ContentValues();
                       		 	values.put(MediaStore.MediaColumns.DATA, destn);
                       		 	values.put(MediaStore.MediaColumns.TITLE, sourcefile.getName());
                       		 	values.put(MediaStore.MediaColumns.SIZE, sourcefile.length());
                       		 	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                       		 	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                       		 	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                       		 	values.put(MediaStore.Audio.Media.IS_ALARM, false);
                       		 	values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                       		 	 
                       		 	Uri uri = MediaStore.Audio.Media.getContentUriForPath(destn);
                       		 	//remove other records in DB
                       		 	getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { destn });
                       		 	// insert a new one the DB
                       		 	Uri newUri = getContentResolver().insert(uri, values);                       		 	 
                       		 	// set as default ringtone
                       		 	RingtoneManager.setActualDefaultRingtoneUri( RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri ); 
                       		 	Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();		
            				} else {
            					Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
            				}
            			}
            			break;
            		case 1: 
            			{                    			 
            				File sourcefile = new File(strMP3File);
                          
            				if(sourcefile.isFile() && sourcefile.exists()) {
            					String destn = RingPreviewerActivity.copyMP3(getApplicationContext(), sourcefile, RingtoneManager.TYPE_NOTIFICATION);              	
                          	
            					ContentValues values = new ContentValues();
            					values.put(MediaStore.MediaColumns.DATA, destn);
            					values.put(MediaStore.MediaColumns.TITLE, sourcefile.getName());
            					values.put(MediaStore.MediaColumns.SIZE, sourcefile.length());
            					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 
            					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            					values.put(MediaStore.Audio.Media.IS_ALARM, false);
            					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                              
            					Uri uri = MediaStore.Audio.Media.getContentUriForPath(destn);
            					//remove other records in DB
                          	 	getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { destn });
                          	 	// insert a new one the DB
                          	 	Uri newUri = getContentResolver().insert(uri, values) ;
                          	 	// set as default notification sound
                          	 	RingtoneManager.setActualDefaultRingtoneUri( RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri );
                          	 	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();		
            				} else {
            						Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
            				}
            			}
            			break;
            		case 2: 
            			{                    			 
            				File sourcefile = new File(strMP3File);
            				if(sourcefile.isFile() && sourcefile.exists()) {
            					String destn = RingPreviewerActivity.copyMP3(getApplicationContext(), sourcefile, RingtoneManager.TYPE_ALARM);              	
            					ContentValues values = new ContentValues();
            					values.put(MediaStore.MediaColumns.DATA, destn);
            					values.put(MediaStore.MediaColumns.TITLE, sourcefile.getName());
            					values.put(MediaStore.MediaColumns.SIZE, sourcefile.length());
            					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 
            					values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            					values.put(MediaStore.Audio.Media.IS_ALARM, true);
            					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                              
            					Uri uri = MediaStore.Audio.Media.getContentUriForPath(destn);
            					//remove other records in DB
            					getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { destn });
            					// insert a new one the DB
            					Uri newUri = getContentResolver().insert(uri, values) ;
            					// set as default alarm
            					RingtoneManager.setActualDefaultRingtoneUri( RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri );
            					Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
            				} else {
            					Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
            				}				
            			}
            			break; 
            		default:
                			break;
                	}
                }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {

                }
            })
            .create();
    	default:
    		break;	    		
    	}
		return null;
    }
    
    /**
     * A file is deleted only when it is a regular file, exists and DefUtils.isInRingFolder accepts
     * it; anything else shows the failure toast.
     */
    private void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)			
		.setMessage(R.string.msg_del);		
		alert.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											String strDir = strMP3File; 
											// An empty path does nothing and shows no toast.
											if (strDir.length() > 0) {							
												File file = new File(strDir);
												try {
													if(file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) // file
													{
														file.delete();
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
										}catch (Exception e){
											e.printStackTrace();
									}}
		});
		alert.setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which){}
		}).setCancelable(true).show();
	}
    
    /**
     * On a search intent this posts message 11; MyHandler has no case for 11, so only its log line
     * runs.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        	Message msg = new Message();
        	msg.what = 11;
	    	myHandler.sendMessageDelayed(msg, 0);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        // Opens the search UI prefilled with "search" and that text selected, no app data, local
        // search only.
        startSearch("search", true ,null, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	Log.i(TAG, "MyLibrary.onNewIntent invoked!");
        // Stored so later getIntent calls see the new search intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Finds a media store row whose DATA ends with the given path (pattern "%" plus the path). If
     * found, its id forms the URI passed to ChooseContactActivity; if not, and the file exists, a
     * new row flagged as ringtone is inserted and its URI passed instead. A missing file shows an
     * "error" toast.
     */
    public void assingToContact(String strFileInput) {
    	Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
    			MediaStore.MediaColumns.DATA + " like ?", new String[] { "%" + strFileInput }, null);
    	Log.i(TAG, "strFile = " + strFileInput);
    	if (cursor.getCount() > 0) {
    		// already in the media store, reuse its record
    		cursor.moveToFirst();
    		// Column 0 of the first matching row is taken as the media id.
    		int id = cursor.getInt(0);
    		cursor.close();
    		Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
    		Intent intent = new Intent();
    		intent.setData(uri);
    		intent.setClass(this, ChooseContactActivity.class);
    		startActivity(intent);
    	} else {
    		cursor.close();
    		File destFile = new File(strFileInput);
    		if (destFile.exists()) {
    			ContentValues values = new ContentValues();
    			values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
    			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
    			values.put(MediaStore.MediaColumns.SIZE, destFile.length());
    			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
    			values.put(MediaStore.Audio.Media.IS_ALARM, false);
    			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    			Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
    			String absolutePath = destFile.getAbsolutePath();
    			//remove other records in DB
    			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
    			// insert a new one the DB
    			Uri newUri = getContentResolver().insert(uri, values);
    			Intent intent = new Intent();
    			intent.setData(newUri);
    			intent.setClass(this, ChooseContactActivity.class);
    			startActivity(intent);
    		} else {
    			Toast.makeText(this, "error", 1000).show();
    			Log.i(TAG, "error");
    		}
    	}
    }

    /**
     * Created as a field when the activity is constructed, so it is bound to the main thread's
     * looper and every case below runs on the UI thread.
     */
    class MyHandler extends Handler
    {
		/**
		 * Of these codes only NOTIFY_DATA, SHOW_DIALOG and DISMISS_DIALOG have cases in
		 * handleMessage, alongside the literals -2 and 20.
		 */
		private final static int NOTIFY_DATA          			= 1;
		private final static int SHOW_PROGRESSBAR   			= 2;
		private final static int DISMISS_PROGRESSBAR 			= 3;
		private final static int SHOW_DOWNLOAD_PERCENT 			= 4;
		private final static int SHOW_DIALOG					= 6;
		private final static int DISMISS_DIALOG					= 7;
		private final static int SHOW_MSG						= 8;
		private final static String INFO                     	= "info";       
              
        private void dismissMyDialog(){
		   sendEmptyMessage(DISMISS_DIALOG);
        }
       
        private void notifyDataSetChanged(){
		   Message msg = new Message();
		   msg.what = NOTIFY_DATA;
		   sendMessage(msg);
		}
       
        private void showMyDialog(){
		   sendEmptyMessage(SHOW_DIALOG);
		}

        @Override 
        public void handleMessage(Message msg)
        {
        	Log.i(TAG, "paramMessage.what: " + msg.what );
        	switch (msg.what) {
					//MESSAGE FOR SHOW DIALOG
					case SHOW_DIALOG:
		                 Log.i(TAG, " show called 1 "); 
		                 // Shown only while bIndownload is set, so progress messages that arrive
		                 // after a cancel do not reopen the dialog. msg.obj is text such as "37%";
		                 // null shows "0%".
		                 if(dialog != null && bIndownload) {
		                	 String temp = (String)msg.obj;
		                	 if(temp == null)
		                		 temp = "0%";
		                	 Log.i(TAG, " show called 2 "); 
		                	 dialog.setMessage("Loading " + temp);
		                     dialog.show();           
		                 }
		                 break;
		                 
		             //MESSAGE FOR DISMISS DIALOG
					case DISMISS_DIALOG:
		                 Log.i(TAG, " dismiss called 1 ");
		                 if (dialog != null){
		            		 Log.i(TAG, " dismiss called 2");
		                     dialog.dismiss();
		            	  }
		                 break;
		                 
		        	// Posted by the polling thread when the download reaches exactly 100% while
		        	// still running: the dialog closes, a toast shows and the options menu opens.
		        	case NOTIFY_DATA:
		        		 if (dialog != null) {
		        			 dialog.dismiss();
		        			 Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
	    					 toast.setGravity(Gravity.BOTTOM, 0, 0);
	    					 toast.show();
	    					 DownloadFinished();
		    			 }
	    					 
		        		 break;
		        	// Posted when the polling loop ends without a finished download, for example
		        	// after Cancel cleared bIndownload.
		        	case -2:
		        		 dialog.dismiss();
		        		 break;
		        	// Posted when a local preview ends or is stopped; it reopens the options menu
		        	// and then falls through to the empty default.
		        	case 20:
		        		 //播放结束
		        		 DownloadFinished();
	        	default:
	        	}

        	super.handleMessage(msg);
        }
    };
    private MyHandler myHandler = new MyHandler();
	   
    /**
     * params are the URL, the local path and the thread count as a string. doInBackground only
     * starts the download and a polling thread and returns at once, so the task finishes long
     * before the file does.
     */
    class QueryImgTask extends AsyncTask
	{
		protected Object doInBackground(Object[] params)
		{
			// Set first so the SHOW_DIALOG posted below is not ignored.
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			
			int startThread = Integer.parseInt((String)params[2]);            	
			System.out.println((String)params[0]);
			System.out.println((String)params[1]);
			System.out.println(bookFolderTMP);
			final String strObj =(String)params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)params[0], (String)params[1], bookFolderTMP);
			// Registered so Cancel or onDestroy can stop it through stopAllThreads.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start(); 
		    myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		    
			Thread tdDownload = new Thread(new Runnable()
			{
				public void run()
				{
					new Date().getTime();
					// Polls every 200 ms, posting the current percent each tick, until it reaches
					// 100 or the flag is cleared. An interrupt posts -1, which has no handler
					// case.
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
		        	// Success needs exactly 100 with the flag still set, e.g. 100 after a cancel
		        	// still posts -2.
		        	if (multiDownload.getPercntInt() == 100 && bIndownload) {
		        		msg.what = MyHandler.NOTIFY_DATA;
		        		msg.obj = strObj;
		        	}
		        	else {
		        		msg.what = -2;
		        		dialog.dismiss();
		        	}
			        myHandler.sendMessage(msg);
				}
			});
			
			tdDownload.start();
			return true;
		}

		/**
		 * Called directly from the polling thread, not through publishProgress; it posts text such
		 * as "42%" for SHOW_DIALOG.
		 */
		protected void onProgressUpdate(int integers)
		{
			if (!bIndownload) {
				dialog.dismiss();
				return;
			}
			Message msg = new Message();
            msg.what = MyHandler.SHOW_DIALOG;
            msg.obj = integers + "%";
          	myHandler.sendMessageDelayed(msg, 0);
		}
	}
    
    /**
     * Two players so a page preview and a local preview do not share state; both are released in
     * onDestroy.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();
    private MediaPlayer previewPlayerPrev = new MediaPlayer();
    
    class DemoJSInterface {
		/**
		 * Stores the stream URL in strMP3File, replacing any local path from an earlier download.
		 */
		public void audit(String str) {
			Log.i(TAG, "-----audit---------------------- " + str);
			strMP3File = str;
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);					
				
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {							
						previewPlayer.stop();							
						previewPlayer.reset();	
						Log.i(TAG, "audit onClick");
					}
				});
			}
			// The dialog title is the text after the last '/', e.g. ".../tones/bell.mp3" gives
			// "bell.mp3"; with no '/' the index is -1 and the whole string is used.
			int iPosLast = str.lastIndexOf('/');
			String strMP3FileName = str.substring(iPosLast+1);
			mStreamingProgressDlg.setTitle(strMP3FileName);
			mStreamingProgressDlg.show();
			// Preparing a stream blocks, so playback starts on its own thread; completion closes
			// the dialog and resets the player, and any failure closes the dialog.
			new Thread(new Runnable() {						
				public void run() {			
					try {	
						Log.i(TAG, "strMP3File = " + strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();						
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								} catch(Exception e) {
								}
							}		
						});						
					} catch(Exception e) {	
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			}).start();	
		}
		public void download(String url) {
			QueryImgTask downLd = new QueryImgTask();
			int iThreadnum = 3;
			
			String strVer = DefUtils.getAppVersion(getApplicationContext());
			// Local files sit under strRingPath in "version" and a folder named after the app
			// version, so each version has its own download folder.
			String strMP3Local = DefUtils.strRingPath+"version" + File.separator + strVer + File.separator;
			
			// local name carries the hash of the source folder to keep files apart
			String strUrl = url.substring(0,url.lastIndexOf('/'));
			String strMP3 = url.substring(url.lastIndexOf('/')+1);
			// Every '.' gets "_" plus the hash of the URL's folder in front, e.g. "bell.mp3" from
			// a folder hashing to 77 becomes "bell_77.mp3", so equal names from different folders
			// map to different files.
			strMP3 = strMP3.replace(".", "_"+strUrl.hashCode()+".");
			strMP3Local = strMP3Local + strMP3;			
			strMP3File = strMP3Local;
			
			// An existing file skips the download and goes straight to the options menu.
			if(FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
				return;
			}
			Message msg = new Message();
			msg.what = MyHandler.SHOW_DIALOG;
			msg.obj = "0%";
			myHandler.sendMessageDelayed(msg, 0);
			// Three download threads; the count travels as a string and is parsed back in
			// doInBackground.
			downLd.execute(url, strMP3Local, String.valueOf(iThreadnum));
		}
	}		   
}
