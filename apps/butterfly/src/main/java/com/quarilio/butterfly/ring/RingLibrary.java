/*
 * Hosts a web page of ringtones whose scripts call back into the app through an object registered
 * as "apkshare", to preview or download mp3 files. A download call builds a local path under the
 * ring version folder. It then either reuses an existing file or starts a MultiDownloadNew thread
 * through QueryImgTask, and a poller thread reports progress to MyHandler, which calls
 * DownloadFinished on success. DownloadFinished offers these choices: set the file as ringtone,
 * notification or alarm, give it to a contact, delete it, or play it. strMP3File holds the current
 * file and is shared by the script callbacks, the worker threads and the dialogs. bIndownload is
 * the flag through which the cancel button, onDestroy and the poller end a download.
 */
package com.quarilio.butterfly.ring;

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

import com.quarilio.butterfly.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
    private static final String TAG = "MyLibrary";

    /**
     * Download threads kept so they can be stopped. Every access locks on the list itself, because
     * QueryImgTask adds to it from a worker thread while stopAllThreads clears it from the UI
     * thread.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    /**
     * Volatile because the poller thread reads it while the UI thread clears it. Once it is false,
     * the poll loop ends and the failure path is taken.
     */
    private volatile boolean bIndownload = false;
	/**
	 * Index picked in the ring type dialog: 0 ringtone, 1 notification, 2 alarm, matching the
	 * switch in its OK listener.
	 */
	private int miSetType = 0;
	/**
	 * True when the screen was opened by a search intent, in which case the start page is not
	 * loaded.
	 */
	private boolean bSearch = false;
	
	/**
	 * Read when the activity object is built, so it holds whatever DefUtils.strRingPath is at that
	 * moment.
	 */
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	/**
	 * previewPlayer plays the URL passed to audit. previewPlayerPrev plays a local file from the
	 * option list. onDestroy releases both.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg, mStreamingProgressDlgPrev;
	/**
	 * Download progress dialog. Its cancel button clears bIndownload and stops every download
	 * thread.
	 */
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	
	private WebView mWebView;
	/**
	 * Current track. audit sets it to the URL it receives, and download sets it to the local
	 * target path. Every option in DownloadFinished reads it.
	 */
	private String strMP3File;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				// The flag is cleared first so the poller exits on its next check. stopAllThreads
				// then stops the download threads themselves.
				bIndownload = false;
				stopAllThreads();
			}
		});

        String strSearch = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only whether a query is present is used below: any search intent puts the screen in
        // search mode.
        if (Intent.ACTION_SEARCH.equals(action)) {
        	strSearch = intent.getStringExtra(SearchManager.QUERY);
        }

		webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings webSettings = mWebView.getSettings();
        // Scripts must run for the page to reach the "apkshare" object registered below.
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        webloaddlg.setMessage("web loading...");
        // The loading dialog shows now. onPageFinished dismisses it, or it is dismissed at once in
        // search mode, where no page is loaded.
        webloaddlg.show();
        
        if(strSearch != null)
        {
	        bSearch = true;
	        webloaddlg.dismiss();
        }
        else
        {
        	bSearch = false;
        	// The page path includes the package name, so each package opens its own page on the
        	// site.
        	mWebView.loadUrl("http://www.tonesite.example/ringtone/" + getPackageName() + "/index1.html");
        }
        mWebView.setWebViewClient(new WebViewClient() {  
           public boolean shouldOverrideUrlLoading(WebView view, String url) { 
        	   // foreign links open in an external viewer, own pages stay in the WebView
        	   if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonesite.example".equals(Uri.parse(url).getHost())) {  
        		   Uri uri = Uri.parse(url);                    
        		   Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
        		   startActivity(intent);     
        	   } else {           
        		   System.out.println(url);                    
        		   view.loadUrl(url);
        	   }
        	   // Returning true in both branches means the WebView never follows a link by itself.
        	   // Pages on the site's own host are loaded explicitly through loadUrl.
        	   return true;
           }
          public void onPageFinished(WebView view, String url) {
        	    webloaddlg.dismiss();
            	super.onPageFinished(view, url); 
          }      
        });

        DemoJSInterface demoInterface = new DemoJSInterface();
        // Page scripts call audit and download through this name. Those calls arrive on a WebView
        // bridge thread, not on the UI thread.
        mWebView.addJavascriptInterface(demoInterface, "apkshare");  
        
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so the poller stops reporting. The
		// players are released last and cannot be used after this.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apk_menu, menu);
        
        // Id 5 must match case 5 in onOptionsItemSelected, which opens the search box.
        menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
        
        return super.onCreateOptionsMenu(menu);
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case 5:
			onSearchRequested();
			break;
			
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" + getPackageName() + "/index1.html");
			break;
			
		}
		// Returns true for every item, even ids that the switch does not handle.
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history. With no history left, it falls through to the
			// default, which closes the activity; in search mode the flag is reset first.
			if(mWebView.canGoBack() == true  ){ 
				mWebView.goBack(); 
				return true;
			}else if (bSearch) {
				bSearch = !bSearch;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before closing. OK finishes only this activity, and Cancel just dismisses the dialog.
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
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})

				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
	public boolean removeThread(Thread t) {
		return false;
	}
	
	/**
	 * Stops every running download thread and clears the list.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {

			// The cast holds because QueryImgTask is the only code that adds to this list, and it
			// adds only MultiDownloadNew objects.
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);

			if (curThread != null) {

				// Threads that have already ended are skipped. The list is cleared either way, so
				// a later cancel finds nothing left to stop.
				if (curThread.isAlive()) {
					curThread.stopRun();
				}
			}
		}
		
		mThreadsList.clear();
		}
	}
	
	/**
	 * Runs on the UI thread once strMP3File names a local mp3, either after a download or when the
	 * file already exists. Message 20 also calls it after a local preview ends, so the options
	 * show again.
	 */
	public void DownloadFinished()
	{
		// The scan request lets the file appear in the media store, where assingToContact looks it
		// up by path.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// Every underscore is dropped from the file name: "/x/version/2/bell_123.mp3" gets the
		// title "bell123.mp3".
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int which){
				// The indices follow R.array.set_ring_option: 0 ring type dialog, 1 contact, 2
				// delete, 3 play.
				switch (which) {
				case 0:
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
					// The play dialog is built once and then reused. Only its title is refreshed
					// for the current file.
					if (mStreamingProgressDlgPrev == null) {
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int which){
								previewPlayerPrev.stop();
								previewPlayerPrev.reset();

								// reopen the option list
								Message m = new Message();
								m.what = 20;
								myHandler.sendMessageDelayed(m, 0);
							}
						});
					}
					
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));

					mStreamingProgressDlgPrev.show();

					// prepare blocks while the file is read, so playback runs on a new thread. The
					// Stop button and the completion listener both post message 20 to reopen the
					// options.
					new Thread(new Runnable(){
						public void run() {
							try {
								previewPlayerPrev.reset();
								previewPlayerPrev.setDataSource(strMP3File);
								previewPlayerPrev.prepare();
								previewPlayerPrev.start();
								previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
									public void onCompletion(MediaPlayer mediaPlayer) {
										try {
											mStreamingProgressDlgPrev.dismiss();
											previewPlayerPrev.reset();

											Message m = new Message();
											m.what = 20;
											myHandler.sendMessageDelayed(m, 0);
										} catch (Exception e) {
										}
									}
								});
								
							} catch (Exception e) {
								// If playback cannot start, the dialog is dismissed and the
								// options are not shown again.
								mStreamingProgressDlgPrev.dismiss();
							}
						}
					}).start();
					
					break;
				}
			}
		});
		
		builder.create().show();
	}
	
	@Override
	protected AlertDialog onCreateDialog(int id) {
		
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			this.miSetType = 0;
			AlertDialog.Builder ringbuilder = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			ringbuilder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {

								// A selection only records the index. Nothing is applied until OK
								// is pressed.
								public void onClick(DialogInterface dialog, int which) {
									miSetType = which;
								}
							});
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Each case follows the same steps. It copies the file with
					// RingPreviewerActivity.copyMP3 and removes any media row for the copy's path.
					// It then inserts a new row flagged for that one use and makes it the system
					// default of that type.
					switch (miSetType) {
					case 0:
						File ringFile = new File(strMP3File);
						if (ringFile.isFile() && ringFile.exists()) {
							String copyFilePath = RingPreviewerActivity.copyMP3(RingLibrary.this, ringFile, RingtoneManager.TYPE_RINGTONE);
							ContentValues values = new ContentValues();
							values.put( MediaStore.MediaColumns.DATA, copyFilePath);
							values.put(MediaStore.MediaColumns.TITLE,ringFile.getName());
							values.put(MediaStore.MediaColumns.SIZE,ringFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE,true);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							// The old row for the copy's path is removed first, so after the
							// insert exactly one row carries the flags set above.
							getContentResolver().delete(uri, "_data=?", new String[]{copyFilePath});

							Uri newUri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							Uri oriUri = getContentResolver().insert(newUri, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE,oriUri);
							Toast.makeText(RingLibrary.this,R.string.tip_set_ringtone_success,1000).show();
						} else {
							// A path that is missing or is not a regular file only gets a failure
							// toast.
							Toast.makeText(RingLibrary.this,R.string.tip_set_ring_failed,1000).show();
						}
						break;
					case 1:
						File notificationFile = new File(strMP3File);
						if (notificationFile.isFile() && notificationFile.exists()) {
							String copyFilePath = RingPreviewerActivity.copyMP3(getApplicationContext(), notificationFile, RingtoneManager.TYPE_NOTIFICATION);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, copyFilePath);
							values.put(MediaStore.MediaColumns.TITLE,notificationFile.getName());
							values.put(MediaStore.MediaColumns.SIZE,notificationFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							getContentResolver().delete(uri, "_data=?", new String[]{copyFilePath});

							Uri newUri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							Uri oriUri = getContentResolver().insert(newUri, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,RingtoneManager.TYPE_NOTIFICATION,	oriUri);
							Toast.makeText(RingLibrary.this,R.string.tip_set_notification_success,1000).show();
						} else {
							Toast.makeText(RingLibrary.this,R.string.tip_set_notification_failed,1000).show();
						}
						break;
					case 2:
						File alarmFile = new File(strMP3File);
						if (alarmFile.isFile() && alarmFile.exists()) {
							
							String copyFilePath = RingPreviewerActivity.copyMP3(getApplicationContext(), alarmFile, RingtoneManager.TYPE_ALARM);

							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA,copyFilePath);
							values.put(MediaStore.MediaColumns.TITLE,alarmFile.getName());
							values.put(MediaStore.MediaColumns.SIZE,alarmFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, true);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							getContentResolver().delete(uri, "_data=?", new String[]{copyFilePath});

							Uri newUri = MediaStore.Audio.Media.getContentUriForPath(copyFilePath);
							Uri oriUri = getContentResolver().insert(newUri, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM,oriUri);
							Toast.makeText(RingLibrary.this,R.string.tip_set_alarm_success,1000).show();
						} else {
							Toast.makeText(RingLibrary.this,R.string.tip_set_alarm_failed,1000).show();
						}
						break;
					}
				}
			};
			ringbuilder.setPositiveButton(R.string.btn_ok, listener).setNegativeButton(R.string.btn_cancel,	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = ringbuilder.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void confirmDelete() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which){
		        try {
		        	final String strDir = strMP3File;
		        	// An empty path skips everything and shows no toast.
		        	if(strDir.length() > 0)
		        	{
		        		File firmware = new File(strDir);
						
						try {
							// The file is deleted only when it is a regular file that
							// DefUtils.isInRingFolder accepts. Anything else gets the failure
							// toast.
							if (firmware.isFile() && firmware.exists() && DefUtils.isInRingFolder(firmware)) 
			                {
			                	firmware.delete();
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
                        }  			
					}
		        } catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,int which) {
					}
				});
		
		builder.setCancelable(true).show();
	}
		
	private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {

            String query = intent.getStringExtra(SearchManager.QUERY);

            Message m = new Message();
            m.what = 11;

            myHandler.sendMessageDelayed(m, 0);
        }
    }
	
	@Override
	public boolean onSearchRequested() {
	  // Opens the search bar prefilled with "search" and that text selected, with no extra app
	  // data, as a local rather than global search.
	  String strText = "search";
	  startSearch(strText, true, null, false);
	  return true;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
        // setIntent replaces the intent that getIntent returns, so later reads see the new search
        // rather than the one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
	/**
	 * Looks for a media row whose _data ends with the given path and passes its content URI to
	 * ChooseContactActivity. If none exists, it inserts a row flagged as a ringtone and passes the
	 * new URI instead.
	 */
	public void assingToContact(String strFileInput) {
		// The leading % allows any prefix: "%/sdcard/a/bell.mp3" matches a stored path of
		// "/mnt/sdcard/a/bell.mp3".
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + strFileInput}, null);
		
		Log.i(TAG, "strFile = " + strFileInput);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			cursor.close();
				
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,""+ id);
			        
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}else
		{
			cursor.close();
			File destFile = new File(strFileInput);
			// A file that is neither in the media store nor on disk gets an error toast and no
			// contact picker.
			if (!destFile.exists()) {
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
				return;
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,destFile.getAbsolutePath()); //string type
			values.put(MediaStore.MediaColumns.TITLE,destFile.getName()); //fileName
			values.put(MediaStore.MediaColumns.SIZE,destFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String ringPath = destFile.getAbsolutePath();
			// Any row already recorded for this exact path is removed before the insert, so the
			// picker gets the URI of the new row.
			getContentResolver().delete(uri, "_data=?", new String[]{ringPath});
			
			Uri newUri = getContentResolver().insert(uri, values);
			
			Intent intent = new Intent();
			intent.setData(newUri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * params holds [0] the remote URL, [1] the local target path and [2] the thread count as a
	 * string, as download builds them. doInBackground returns right after starting the work. The
	 * separate poller thread follows the download and sends the result.
	 */
	class QueryImgTask extends AsyncTask {
        public QueryImgTask() {
        }

        /**
         * Its int parameter makes this an overload, not the AsyncTask callback. The poller calls
         * it directly every 200 ms from its own thread and forwards the value as text, such as
         * "42%".
         */
        protected void onProgressUpdate(int percentage) {

            if (!bIndownload) {
                dialog.dismiss();
            } else {
                 Message m = new Message();
                 m.what = MyHandler.SHOW_DIALOG;
                 m.obj = percentage + "%";
                 myHandler.sendMessageDelayed(m, 0);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            bIndownload = true;

            String strDestFolderp = DefUtils.strRingTemp;
            // download always passes "3"; text that is not a number would make parseInt throw.
            int iThread = Integer.parseInt((String) params[2]);
            // remote url
            System.out.println((String) params[0]);
            // local target file
            System.out.println((String) params[1]);
            // temp folder
            System.out.println(strDestFolderp);

           final String strObj = (String) params[1];
                
           final MultiDownloadNew multiDownload = new MultiDownloadNew(iThread,
                   (String) params[0], (String) params[1],
                    strDestFolderp);
            
            // The thread is added before it starts, so a cancel that comes right away can still
            // stop it.
            synchronized (mThreadsList) { mThreadsList.add(multiDownload); }

            multiDownload.start();
            
            // An empty message has a null obj, which MyHandler shows as "0%" before the first
            // poll.
            myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);  
           
            // polls the download progress until it completes or is cancelled
            Thread tdDownload = new Thread(new Runnable() {
                public void run() {
           		
           	     long iStartTime = new Date().getTime();

                 // The loop ends at 100% or when the flag is cleared. Each pass sleeps 200 ms, so
                 // a 10-second download gives about 50 updates.
                 while ((multiDownload.getPercntInt() < 100)&&(bIndownload)) {
                       try {
                           Thread.sleep(200);

                           onProgressUpdate(multiDownload.getPercntInt());
                       } catch (InterruptedException e) {
                            Message m = new Message();
                            m.what = -1;
                            myHandler.sendMessage(m);
                        }
                    }

                   Message m = new Message();

                   // Success needs both 100% and the flag still set, so a cancel that arrives at
                   // 100% still takes the failure path.
                   if ((multiDownload.getPercntInt() == 100)&&(bIndownload)) {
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
	 * Built as a field of the activity, so it is bound to the looper of the thread that creates
	 * the activity, normally the UI thread. Messages from the poller, the bridge and the player
	 * threads are all handled there.
	 */
	class MyHandler extends Handler {
        private static final int DISMISS_DIALOG = 7;
        private static final String INFO = "info";
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_DIALOG = 6;
        
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int SHOW_MSG = 8;
        

        private void dismissMyDialog()
        {
          sendEmptyMessage(DISMISS_DIALOG);
        }

        private void notifyDataSetChanged()
        {
        	Message message = new Message();
        	message.what = NOTIFY_DATA;
        	sendMessage(message);
        }
        
        private void showMyDialog()
        {
        	sendEmptyMessage(SHOW_DIALOG);
        }
        
        public void handleMessage(Message msg) {
        	Log.i(TAG, "paramMessage.what: " + msg.what);
        	switch (msg.what) 
			{
			case NOTIFY_DATA: 
				{
					
					// The success toast and the options dialog show only when the progress dialog
					// exists. onCreate always creates it before any download can start.
					if (dialog != null) 
						{
							dialog.dismiss();
							Toast toast = Toast.makeText(RingLibrary.this,R.string.tip_download_end, 2000);
							toast.setGravity(Gravity.BOTTOM, 0, 0);
							toast.show();
							
							DownloadFinished();
						}
				}
				
				break;

			case -2: 
				dialog.dismiss();
				break;
				
			case SHOW_DIALOG: {
					Log.i(TAG, " show called 1 ");

					// Progress messages that arrive after a cancel are ignored, because the flag
					// is already false by then.
					if ((dialog != null)&&(bIndownload)) {

						String strMsg = (String) msg.obj;

						if (strMsg == null) {

							strMsg = "0%";
						}
						Log.i(TAG, " show called 2 ");
						dialog.setMessage("Loading " + strMsg);
						dialog.show();
					}
				}
				break;

			case DISMISS_DIALOG: {
					Log.i(TAG, " dismiss called 1 ");
					
							if (dialog != null) {
							Log.i(TAG, " dismiss called 2");
								dialog.dismiss();
							}
					
				}
				break;
				
			case 20:
				DownloadFinished();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
        }
	}

	class DemoJSInterface {  
		/**
		 * Streams the given URL with previewPlayer. It also stores the URL in strMP3File, which
		 * stays there until download replaces it with a local path.
		 */
		public void audit(String URL){
			Log.i(TAG, "-----audit---------------------- " + URL);
			strMP3File = URL;
			
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				// The Stop button stops and resets previewPlayer, returning it to idle so the next
				// audit can set a new source.
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,int which) {
						previewPlayer.stop();
						previewPlayer.reset();
						Log.i(TAG, "audit onClick");
					}
				});
			}

			// The title is the last path segment: ".../tones/bell.mp3" is shown as "bell.mp3".
			String strFileName = URL.substring(URL.lastIndexOf('/')+1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						// reset returns a player that has played before to the idle state, which
						// setDataSource requires.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mediaPlayer) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								} catch (Exception e) {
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

        public void download(String URL) 
        {
        	QueryImgTask task = new QueryImgTask();
        	Object[] arrObjects = new Object[3];
        	arrObjects[0] = URL;
        	        	
        	String strVer = DefUtils.getAppVersion(getApplicationContext());
        	String destFilePath = DefUtils.strRingPath + "version" + File.separator + strVer + File.separator;
        	
        	String strDir = URL.substring(0, URL.lastIndexOf('/'));
        	String strFile = URL.substring(URL.lastIndexOf('/')+1);
        	
        	// tag the local name with the hash of the remote folder
        	strFile = strFile.replace(".", "_" + strDir.hashCode() + ".");
        	
        	// replace changes every dot, so with a folder hash of 123, "bell.mp3" becomes
        	// "bell_123.mp3" and "a.b.mp3" becomes "a_123.b_123.mp3". A negative hash keeps its
        	// minus sign. The file lands under the folder for the current app version.
        	destFilePath += strFile;
        	strMP3File = destFilePath;

            // An existing file skips the download and goes straight to the options, so each remote
            // file is fetched at most once per version folder.
            if (FileUtil.fileExist(strMP3File)) {
            	DownloadFinished();
             }
            else
            {
            	arrObjects[1] = destFilePath;
            	// The count is passed as a string because QueryImgTask parses it back before
            	// creating MultiDownloadNew.
            	arrObjects[2] = String.valueOf(3);
             		
            	Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = "0%";
                myHandler.sendMessageDelayed(m, 0);
                
                // The 0% dialog message is queued before the task starts, so the dialog shows
                // before any progress arrives.
                task.execute(arrObjects);
      	
            }
        }  
        
    }  
}
