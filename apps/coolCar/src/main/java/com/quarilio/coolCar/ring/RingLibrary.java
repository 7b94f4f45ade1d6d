/*
 * Shows a web page of ringtones and exposes a JavaScript object named "apkshare" whose audit
 * method streams a preview and whose download method fetches a file into the app's ring folder. A
 * download runs through QueryImgTask, which starts a MultiDownloadNew and a polling thread; that
 * thread posts progress and the final result to MyHandler, which on success calls
 * DownloadFinished. DownloadFinished offers the file as ringtone, notification or alarm, for a
 * contact, for deletion or for preview. Every later action works on strMP3File, the path written
 * by whichever of audit or download ran last. bIndownload is shared between the cancel button,
 * onDestroy and the polling thread, and mThreadsList is only touched while holding its own lock.
 */
package com.quarilio.coolCar.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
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

import com.quarilio.coolCar.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	private static final String TAG="MyLibrary";
	private ProgressDialog dialog;
	/**
	 * Downloaders are added from doInBackground and stopped from the UI thread, so each access
	 * locks the list; stopAllThreads casts every entry to MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread clears it (cancel, onDestroy) while the polling thread reads
	 * it to decide whether to keep looping.
	 */
	private volatile boolean bIndownload = false;
	private WebView mWebView;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * A second dialog and player pair serves the preview chosen from the options list, separate
	 * from the pair used by the page's audit call.
	 */
	private ProgressDialog mStreamingProgressDlgPrev;
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	/**
	 * Index of the single-choice item in the set-type dialog: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType = 0;
	private boolean bSearch = false;
	/**
	 * Written by audit and by download and read by every later action, so a preview started after
	 * a download changes which file the options act on.
	 */
	private String strMP3File;
	private ProgressDialog webloaddlg;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		dialog = new ProgressDialog(this);
		// Clearing the flag makes the polling loop exit and send -2, and stopAllThreads halts the
		// downloaders themselves.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bIndownload = false;
				stopAllThreads();
			}
		});
    	Intent intent = getIntent();
    	String action = intent.getAction();
    	String searchTerms = null;
    	
    	// When started as a search, the query is read but no page is loaded, so the loading dialog
    	// is dismissed at once; otherwise onPageFinished dismisses it.
    	if(Intent.ACTION_SEARCH.equals(action)){
    		searchTerms = intent.getStringExtra(SearchManager.QUERY);
    	}
		webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);     
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        settings.setSupportZoom(true);
        webloaddlg.setMessage("web loading...");
        webloaddlg.show();
        if(searchTerms!=null){
        	bSearch = true;
        	webloaddlg.dismiss();
        }
        else{
        	bSearch = false;
        	// The start page path includes the package name, so each app build gets its own index
        	// page.
        	mWebView.loadUrl("http://www.tonelib.example/ringtone/"+getPackageName()+"/index1.html");
        }       
        mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links outside the ringtone site are opened in an external app
				Uri target = Uri.parse(url);
				if (!"http".equals(target.getScheme()) || !"www.tonelib.example".equals(target.getHost())) {
					Uri uri = Uri.parse(url); 
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		            startActivity(intent);
				} else {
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
        DemoJSInterface demoJSInterface=new DemoJSInterface();
        // The page reaches the DemoJSInterface methods as apkshare.audit(...) and
        // apkshare.download(...).
        mWebView.addJavascriptInterface(demoJSInterface, "apkshare");
    }
	
	@Override
	protected void onDestroy() {
		// The flag is cleared before stopping threads so the polling thread ends its loop; both
		// players are released last and cannot be used afterwards.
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
    	// Item id 5 is added in code, not from the menu resource, and is matched by case 5 below.
    	menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The superclass result is ignored and true is always returned, so every selection counts
    	// as handled.
    	super.onOptionsItemSelected(item);
        switch (item.getItemId()) {	            

	        case R.id.refresh:
	        	mWebView.reload();
	            break;
	        case R.id.home:
	        	mWebView.loadUrl("http://www.tonelib.example/ringtone/"+getPackageName()+"/index1.html");
	            break;
        case 5:
        	// Goes through the onSearchRequested override, which opens search prefilled with
        	// "search".
        	this.onSearchRequested();            
            break;   
        }
    	return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through page history; only with no history left does the default
		// handling run, and both bSearch branches end there, the search one also clearing the
		// flag.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				if (bSearch) {
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * OK finishes the activity and Cancel only closes the dialog.
	 */
	public void quitSystem(){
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
	public boolean removeThread(Thread t) {
	    return false;
	}
	
	public void stopAllThreads(){
		// The lock is held across the loop and the clear so doInBackground cannot add a downloader
		// halfway through.
		synchronized (mThreadsList) {
		for(int iIndex=0;iIndex<mThreadsList.size();iIndex++){
			MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			if(curThread!=null && curThread.isAlive()){
				curThread.stopRun();
			}
		}
		
		// Every entry is dropped, including threads that had already ended.
		mThreadsList.clear();
		}
	}
	
	public void DownloadFinished(){
		// Scanning tells the media store about the downloaded file before the options are offered.
		MediaScannerConnection.scanFile(this, new String[]{strMP3File}, null, null);
		// The title is the file name with every underscore removed; for example a local
		// "bell_42.mp3" from download shows as "bell42.mp3".
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this).setTitle(strTitle);
		// Choices follow R.array.set_ring_option by position: 0 set type, 1 contact, 2 delete, 3
		// preview.
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
				case 0:
					// onCreateDialog is called directly, so a new dialog is built on each choice
					// rather than reused by the activity.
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
					// The preview dialog is built once and reused; its title is set again on each
					// show because strMP3File may have changed.
					if (mStreamingProgressDlgPrev == null) {
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);
						
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								previewPlayerPrev.stop();
								previewPlayerPrev.reset();
								// What 20 makes MyHandler call DownloadFinished, so stopping the
								// preview brings the options list back.
								Message msg = new Message();
				                msg.what = 20;
				                myHandler.sendMessageDelayed(msg, 0L);
							}
						});
					} 
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
					mStreamingProgressDlgPrev.show();
					// Loading and starting run on a worker thread so prepare does not hold up the
					// UI thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								previewPlayerPrev.reset();
								previewPlayerPrev.setDataSource(strMP3File);
								previewPlayerPrev.prepare();
				            	previewPlayerPrev.start();
				            	// On completion the dialog closes, the player returns to idle and
				            	// the options list reopens through message 20.
				            	previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

									@Override
									public void onCompletion(MediaPlayer mp) {
										try{
											mStreamingProgressDlgPrev.dismiss();
											previewPlayerPrev.reset();
											Message msg = new Message();
											msg.what = 20;
											myHandler.sendMessageDelayed(msg, 0L);
										}catch(Exception e){
											
										}
									}
				            		
				            	});
				            
							} catch (Exception e) {
								// Any failure in reset, setDataSource, prepare or start only
								// closes the dialog.
								mStreamingProgressDlgPrev.dismiss();
								
							}
						}
					}).start();
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
    protected AlertDialog onCreateDialog(int id) {
		// Any id other than 1 yields null.
		AlertDialog dialog = null;
		switch(id) {
		case 1:
            // Reset to 0 on each build to match the preselected first item, so OK without a choice
            // sets a ringtone.
            miSetType = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
					miSetType = whichButton;
			    }
			})

			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int whichButton){
			    	switch(miSetType) {
					case 0://Ringtone
			            // Each branch copies the file with copyMP3 into a per-type folder, deletes
			            // any media store row for that copy's path, inserts a new row with exactly
			            // one type flag set and makes it the default for that type.
			            File file = new File(strMP3File);
			            if(file.isFile() && file.exists()){
			                // The literals 1, 2 and 4 used by the three branches equal
			                // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
			                // which pick the subfolder in copyMP3.
			                String srcfile = RingPreviewerActivity.copyMP3(RingLibrary.this, file, 1);
			        		ContentValues values = new ContentValues();
			        		values.put(MediaStore.MediaColumns.DATA, srcfile);
			        		// Title and size come from the original file, while DATA points at the
			        		// copy.
			        		values.put(MediaStore.MediaColumns.TITLE, file.getName());
			        		values.put(MediaStore.MediaColumns.SIZE, file.length());
			        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			        		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			        		values.put(MediaStore.Audio.Media.IS_ALARM, false);
			        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			        		
			        		Uri uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		// Deleting first keeps repeated sets of the same file from leaving
			        		// duplicate rows.
			        		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{srcfile});
			        		uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		uri = getContentResolver().insert(uri, values);
			        		RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, uri);
			        		Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
			            } else {
			            	Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
			            }
			            break;

					case 1://Notification
						file = new File(strMP3File);
			            if(file.isFile() && file.exists()){
			            	String srcfile = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 2);
			        		ContentValues values = new ContentValues();
			        		values.put(MediaStore.MediaColumns.DATA, srcfile);
			        		values.put(MediaStore.MediaColumns.TITLE, file.getName());
			        		values.put(MediaStore.MediaColumns.SIZE, file.length());
			        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			        		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			        		values.put(MediaStore.Audio.Media.IS_ALARM, false);
			        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			        		
			        		Uri uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{srcfile});
			        		uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		uri = getContentResolver().insert(uri, values);
			        		RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, uri);
			        		Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
			            }else {
			            	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
			            }
			            break;
					case 2://Alarm
						file = new File(strMP3File);
			            if(file.isFile() && file.exists()){
			            	String srcfile = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 4);
			        		ContentValues values = new ContentValues();
			        		values.put(MediaStore.MediaColumns.DATA, srcfile);
			        		values.put(MediaStore.MediaColumns.TITLE, file.getName());
			        		values.put(MediaStore.MediaColumns.SIZE, file.length());
			        		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			        		
			        		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			        		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			        		values.put(MediaStore.Audio.Media.IS_ALARM, true);
			        		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			        		
			        		Uri uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{srcfile});
			        		uri = MediaStore.Audio.Media.getContentUriForPath(srcfile);
			        		uri = getContentResolver().insert(uri, values);
			        		RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, uri);
			        		Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
			            }else {
			            	Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
			            }
			            break;       	
			    	}
			    }
			})

			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog,	int whichButton){}
			});
			dialog = builder.create();
		}
		return dialog;
	}
	
	private void confirmDelete() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.title_notice)
            .setMessage(R.string.msg_del)
            
            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	try {
                            // Nothing happens for an empty path; otherwise the file must be an
                            // existing regular file inside the ring folder, or a failure toast is
                            // shown.
                            String strDir = strMP3File;
                            if(strDir.length() > 0) {
                            	File p = new File(strDir);
                            	try {
                            		if (p.isFile() && p.exists() && isInRingFolder(p)) {
                            			p.delete();
                            			Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
                            		} else {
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
                }
            )

            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })

            .setCancelable(true)
            .show();
    }

	/**
	 * Both paths are made canonical, which resolves ".." parts, and a separator is appended to the
	 * base; if the base resolved to /a/ring, then /a/ring/../x.mp3 and /a/ring2/x.mp3 are both
	 * refused. An IOException also refuses.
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
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	class MyHandler extends Handler{
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT =4;
		private static final int SHOW_DIALOG=6;
		private static final int DISMISS_DIALOG=7;
		private static final int SHOW_MSG=8;
		private static final String INFO="info";
		
		private void dismissMyDialog(){
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
		
		private void notifyDataSetChanged(){
			Message msg = new Message();
			msg.what=NOTIFY_DATA;
			sendMessage(msg);
		}
		@SuppressWarnings("unused")
		private void showMyDialog(){
			this.sendEmptyMessage(SHOW_DIALOG);
		}
		
		public void handleMessage(Message msg){
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch(msg.what){
			// The dialog is always set in onCreate, so a finished download closes the progress
			// dialog, shows a toast and opens the options.
			case NOTIFY_DATA:
				if(dialog!=null){
					dialog.dismiss();
				
					Toast toastCenter = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);				
					toastCenter.setGravity(Gravity.BOTTOM, 0, 0);
					toastCenter.show();	
					DownloadFinished();
				}
				break;
			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Progress is shown only while a download is flagged, so messages that arrive
				// after a cancel do not reopen the dialog; the empty message from doInBackground
				// carries null and shows "0%".
				if (dialog != null && bIndownload) {
					String content = (String)msg.obj;
					if (content == null) content = "0%";
					
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + content);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				if(dialog!=null){
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;		
			// Sent when a preview from the options list stops or completes.
			case 20:
				DownloadFinished();
				break;
			// Sent by the polling thread when the loop ends without a completed, still-flagged
			// download.
			case -2:
				dialog.dismiss();
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	
	
	private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);

            Message msg = new Message();
            msg.what=11;
            myHandler.sendMessageDelayed(msg, 0);
        }
    }
	
    @Override
    public boolean onSearchRequested() {
        final String sample_data = "search";
        // Prefills the search box with "search" selected, so typing replaces it, and searches
        // within this app rather than globally.
        startSearch(sample_data, true, null, false);
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.i(TAG, "MyLibrary.onNewIntent invoked!");
        // setIntent makes later getIntent calls return this new intent.
        setIntent(intent);
        handleIntent(intent); 
    } 
    
    public void assingToContact(String strFileInput) {
    	// The leading "%" makes LIKE match any stored path that ends with the given path.
    	Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
    			MediaStore.MediaColumns.DATA + " like ?", new String[]{"%" + strFileInput}, null);
    	Log.i(TAG, "strFile = " + strFileInput);
    	if (cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		// The first column of the first match is used as the row id appended to the media Uri.
    		int id = cursor.getInt(0);
    		cursor.close();
    		Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
    		Intent intent = new Intent();
    		intent.setData(uri);
    		intent.setClass(this, ChooseContactActivity.class);
    		startActivity(intent);
    	} else {
    		cursor.close();
    		// Not in the media store yet: register the file first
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
    			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
    			Uri newUri = getContentResolver().insert(uri, values);
    			Intent intent = new Intent();
    			intent.setData(newUri);
    			intent.setClass(this, ChooseContactActivity.class);
    			startActivity(intent);
    		} else {
    			// A missing file only produces an "error" toast.
    			Toast.makeText(this, "error", 1000).show();
    			Log.i(TAG, "error");
    		}
    	}
    }
	
    class DemoJSInterface{  
	    public void audit(String str){
	    	Log.i(TAG, "-----audit---------------------- " + str);
	    	// The page passes the source to play; storing it here means later options act on this
	    	// source.
	    	strMP3File = str;
			// The dialog is created once; its stop button stops and resets the player but leaves
			// the dialog open until closed.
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
	    	// The title is the text after the last '/', or the whole string when there is none.
	    	String mp3Name = str.substring(str.lastIndexOf('/')+1);
			mStreamingProgressDlg.setTitle(mp3Name);
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
		            	previewPlayer.start();
		            	previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
								try{
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								}catch(Exception e){
									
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
	    
	    public void download(String strRingName){
	    	QueryImgTask qrImgTask = new QueryImgTask();
	    	Object[] paramsTmp = new Object[3];
	    	paramsTmp[0] = strRingName;
	    	
	    	String strSetVersion = DefUtils.getAppVersion(getApplicationContext());
	    	String strSetWallLocal = DefUtils.strRingPath + "version" + File.separator + strSetVersion + File.separator;
	    	String strHeader = strRingName.substring(0, strRingName.lastIndexOf('/'));
	    	String strName = strRingName.substring(strRingName.lastIndexOf('/')+1);
	    	strSetWallLocal = strSetWallLocal + strName.replace(".", "_" + strHeader.hashCode() + ".");
	        strMP3File = strSetWallLocal;
	        // A file already at that path skips the download and goes straight to the options.
	        if (FileUtil.fileExist(strMP3File)) {
	        	DownloadFinished();
	        } else {
	        	paramsTmp[1] = strSetWallLocal;
			    // Passed as a string and parsed in doInBackground into the first MultiDownloadNew
			    // argument.
			    paramsTmp[2] = String.valueOf(3);
			    Message msg = new Message();
			    msg.what=MyHandler.SHOW_DIALOG;
			    msg.obj = "0%";
			    // The "0%" dialog is queued before the task starts so it appears immediately.
			    myHandler.sendMessageDelayed(msg, 0);
			    qrImgTask.execute(paramsTmp);
	        }
	    	
		   
		  }  
	 }
	
    /**
     * Its onProgressUpdate(int) is its own method, not the AsyncTask varargs callback; the polling
     * thread calls it directly, so it reaches the UI by posting SHOW_DIALOG.
     */
    class QueryImgTask extends AsyncTask {

		protected void onProgressUpdate(int iPercent){
			
			// Once the flag is cleared the progress dialog is closed instead of updated.
			if(bIndownload==false){
				dialog.dismiss();
			}
			else{
				Message msg = new Message();
				msg.what=MyHandler.SHOW_DIALOG;
				// A reading of 37 shows "Loading 37%".
				msg.obj = iPercent + "%";
				myHandler.sendMessageDelayed(msg, 0);	
			}
			
		}

	    /**
	     * Registers and starts the downloader, then hands monitoring to a separate thread and
	     * returns at once, so the task finishes while the download continues.
	     */
	    protected Object doInBackground(Object[] params)
	    {
	    	bIndownload = true;
	    	String bookFolderTMP = DefUtils.strRingTemp;
		    int startThread=Integer.parseInt((String)params[2]);
		    System.out.println((String)params[0]);
		    System.out.println((String)params[1]);
		    System.out.println(bookFolderTMP);
		    
		    final String strObj = (String)params[1];
		    final MultiDownloadNew multiDownload=new MultiDownloadNew(startThread,(String)params[0], (String)params[1], bookFolderTMP);
		      // Adding under the lock lets stopAllThreads reach this downloader when the user
		      // cancels or the activity is destroyed.
		      synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
		      multiDownload.start();
		      
		    myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		    // Polls the download progress until it completes or is cancelled
		    Thread tdDownload = new Thread(new Runnable() {
		        public void run() {
		          new Date().getTime();
		          // Polls every 200 ms until the downloader reports 100 or the flag is cleared.
		          while ((multiDownload.getPercntInt() < 100) && (bIndownload==true)) {
		            try{
		              Thread.sleep(200L);
		              onProgressUpdate(multiDownload.getPercntInt());
		            }catch (InterruptedException ie){
		              // An interrupted sleep sends -1, which MyHandler has no case for, and the
		              // loop continues.
		              Message msg = new Message();
		              msg.what=-1;
		              myHandler.sendMessage(msg);
		            }
		          }
		          Message msg = new Message();
		          // Success needs both 100 percent and the flag still set; a cancel that lands
		          // exactly at 100 still goes down the failure path.
		          if ((multiDownload.getPercntInt() == 100) && (bIndownload==true)){
		            msg.what = MyHandler.NOTIFY_DATA;
		            msg.obj = strObj;
		          }
		          else{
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
}
