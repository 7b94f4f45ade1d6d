/*
 * Shows a remote ringtone catalogue in a WebView and lets page scripts call two methods under the
 * name apkshare: audit streams a preview, and download fetches a file into a versioned local
 * folder. A download runs as a MultiDownloadNew thread started from QueryImgTask, while a polling
 * thread reports progress through MyHandler, which drives the shared progress dialog. Once a file
 * is on disk, DownloadFinished offers to set it as ringtone, notification or alarm, assign it to a
 * contact, delete it or play it. strMP3File holds the current path or URL and is shared by all of
 * these steps, so each new preview or download overwrites it.
 */
package com.quarilio.SMS.ring;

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

import com.quarilio.SMS.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity{
	private static final String TAG = "MyLibrary";
	private ProgressDialog dialog ;
	/**
	 * Each download thread is added under a lock on this list; stopAllThreads stops the live ones
	 * and empties it.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Written by the cancel button, onDestroy and doInBackground, and read by the polling thread;
	 * volatile makes a cleared value visible to that loop so it ends.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index chosen in the ring-type list: 0 ringtone, 1 notification, 2 alarm, matching the switch
	 * under the OK button in onCreateDialog.
	 */
	private int miSetType = 0;
	private WebView mWebView;
	/**
	 * True when the activity was started by a search intent; in that case no catalogue page is
	 * loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	private ProgressDialog webloaddlg;
	private ProgressDialog mStreamingProgressDlg;	
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Two players keep the streamed preview from the page apart from playback of a downloaded
	 * file; onDestroy releases both.
	 */
	private MediaPlayer previewPlayer =  new MediaPlayer();
	private MediaPlayer previewPlayerPrev =  new MediaPlayer();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(this);
		// The cancel button clears bIndownload before stopping the threads, so the poller sees the
		// stop and reports failure rather than success.
		dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener(){					
			public void onClick(DialogInterface dialog, int which) {						
				bIndownload = false;
				stopAllThreads();
			}
        });
		
		String strQuery = null;
		Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            strQuery = intent.getStringExtra(SearchManager.QUERY);
        }
        
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings mwebSettings = mWebView.getSettings();
		mwebSettings.setJavaScriptEnabled(true);
		mwebSettings.setSavePassword(false);
		mwebSettings.setSaveFormData(false);
		mwebSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		// The loading dialog is shown before any load: onPageFinished dismisses it, and the search
		// branch dismisses it at once because nothing is loaded there.
		webloaddlg.show();
		
        if(strQuery != null) {
        	bSearch = true;
        	webloaddlg.dismiss();
        } else {
        	
        	bSearch = false;
    		mWebView.loadUrl("http://www.tones-host.example/ringtone/" +this.getPackageName()+"/index1.html");                	
        }
		
		mWebView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// links outside the site open in an external viewer
				if(!"http".equals(Uri.parse(url).getScheme()) || !"www.tones-host.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
				    Intent intent = new Intent(Intent.ACTION_VIEW,uri);					
				    startActivity(intent);
				}else {
					System.out.println(url);
					view.loadUrl(url);
				}
				
				// Returning true on both branches means the WebView never navigates by itself;
				// in-site links are loaded only through the explicit loadUrl above.
				return true;
		   }	
		
			public void onPageFinished (WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		} );		
		
		DemoJSInterface jsif = new DemoJSInterface();
		// Page scripts reach the two methods of DemoJSInterface as apkshare.audit(...) and
		// apkshare.download(...).
		mWebView.addJavascriptInterface(jsif, "apkshare");
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so the polling loop exits; the
		// players are released only after that.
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
	       
	        // Item id 5 is matched in onOptionsItemSelected to open the search box.
	        menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search); 
	        return super.onCreateOptionsMenu(menu);
	}
	 
	    @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   super.onOptionsItemSelected(item);
		   
		   switch(item.getItemId()) {
			case 5:
				onSearchRequested();
			    break;
			case R.id.refresh:
				mWebView.reload();
				break;
			case R.id.home:
				mWebView.loadUrl("http://www.tones-host.example/ringtone/" +this.getPackageName()+"/index1.html");
				break;
		   }
		   // Every item is reported as handled, including ones not listed in the switch.
		   return true;
	   }
	    
	   @Override
	   public boolean onKeyDown(int keyCode, KeyEvent event)
	   {
		   if ((keyCode == KeyEvent.KEYCODE_BACK)){
			   // Back steps through WebView history first; with none left, both remaining paths
			   // fall through to the default handling, which leaves the activity.
			   if(mWebView.canGoBack()) {
				   mWebView.goBack();   
				   return true;   
			   } else if(bSearch) {
				   bSearch = false;
				   return super.onKeyDown(keyCode, event);
			   }			   
		   }
		   
		   return super.onKeyDown(keyCode, event);
	   }
	  
		/**
		 * OK finishes only this activity; Cancel just closes the dialog.
		 */
		public void quitSystem() {
			new AlertDialog.Builder(this)
			.setTitle(this.getResources().getString(R.string.title_notice))
			.setMessage(
					this.getResources()
							.getString(R.string.txt_quit_body))
			.setIcon(R.drawable.icon)
			.setPositiveButton(
					this.getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							RingLibrary.this.finish();
						}
					})
			.setNegativeButton(
					this.getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).show();

		}
		
		public boolean removeThread (Thread threaddd) {
			return false;
		}

		public void stopAllThreads() {
			// The lock is held while stopping, so doInBackground cannot register a new thread
			// halfway through. Each entry is cast to MultiDownloadNew, so the list may hold only
			// that type.
			synchronized (mThreadsList) {
			for(int i = 0 ; i < mThreadsList.size() ; i++) {
				MultiDownloadNew multi = (MultiDownloadNew)mThreadsList.get(i);
				if(multi != null && multi.isAlive()) {
					multi.stopRun();
				}
			}
			mThreadsList.clear();
			}
		}
		
		class DemoJSInterface {			
		public void audit(String strPlay) {

				Log.i(TAG,"-----audit---------------------- " + strPlay);
				strMP3File = strPlay;
				// The streaming dialog is built once and then reused; only its title changes from
				// one call to the next.
				if(mStreamingProgressDlg == null) {
					mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
					mStreamingProgressDlg.setMessage(
										RingLibrary.this.getString(R.string.tip_get_stream));
					mStreamingProgressDlg.setIndeterminate(true);
					mStreamingProgressDlg.setCancelable(true);
					mStreamingProgressDlg.setButton(
							RingLibrary.this.getString(R.string.btn_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									previewPlayer.stop();
									previewPlayer.reset();
									
									Log.i(TAG,"audit onClick");
								}
							});
				}
				// The title is the last path segment, so ".../tones/bell.mp3" shows as "bell.mp3".
				String strFileName = strPlay.substring(strPlay.lastIndexOf('/') + 1);
				mStreamingProgressDlg.setTitle(strFileName);
				mStreamingProgressDlg.show();
				// prepare() blocks until the stream is ready, so playback is set up on a separate
				// thread. The dialog stays open until playback ends, Stop is pressed, or an error
				// occurs.
				new Thread(new Runnable() {
					public void run() {
						try {
							Log.i(TAG,"strMP3File = " + strMP3File);
							previewPlayer.reset();
							previewPlayer.setDataSource(strMP3File);
							previewPlayer.prepare();
							previewPlayer.start();
							
							// When playback ends on its own, the dialog closes and the player is
							// reset, ready for the next preview.
							previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			       					public void onCompletion(MediaPlayer mp) {
			       						try {			       							
			   							mStreamingProgressDlg.dismiss();			
			   							previewPlayer.reset();
			   							Log.i(TAG,"audit onCompletion called");
			       						}catch(Exception eplayer){}
			       					}
			       				});
							
						} catch(Exception e) {
							// Any failure in reset, setDataSource, prepare or start lands here and
							// only closes the dialog.
							mStreamingProgressDlg.dismiss();
							e.printStackTrace();
						}
					}
				}).start();
					
			}
		    
		public void download(String strDown){
				QueryImgTask qImgTask = new QueryImgTask();
				String strVersion = DefUtils.getAppVersion(getApplicationContext());
				
				// local name: file name tagged with the hash of its remote directory
				String strLocal = DefUtils.strRingPath + "version" + File.separator+ strVersion + File.separator;
				String strTmp = strDown.substring(0,strDown.lastIndexOf('/'));
				String strSection = strDown.substring(strDown.lastIndexOf('/') + 1);				
				// Example: for ".../a/b/song.mp3", strTmp is ".../a/b" and strSection "song.mp3",
				// giving "song_H.mp3", where H is strTmp.hashCode(). replace acts on every dot, so
				// "my.song.mp3" becomes "my_H.song_H.mp3".
				strLocal += strSection.replace(".", "_" + strTmp.hashCode() + "." );				
				
				strMP3File = strLocal;
				
				// A file already on disk skips the network and goes straight to the options
				// dialog.
				if(FileUtil.fileExist(strMP3File)) {
					DownloadFinished();
				} else {
					Message message = new Message();
					message.what = MyHandler.SHOW_DIALOG;
					message.obj = "0%";
					myHandler.sendMessageDelayed(message, 0);
					// Parameters are the remote URL, the local path, and a thread count given as a
					// string that doInBackground parses.
					qImgTask.execute(strDown,strLocal,"3");
				}
			}
		}		
		
		/**
		 * doInBackground only starts the download and a poller, then returns. Completion is
		 * signalled through MyHandler messages, not through this task's result.
		 */
		class QueryImgTask extends AsyncTask 
	{
		MultiDownloadNew multiDownload;
		

		protected void onProgressUpdate(int progress)
		{
			// Once the download has been cancelled, the dialog is closed and no more progress is
			// posted.
			if(!bIndownload) {
				dialog.dismiss();
				return;
			}
			Message message = new Message();
			message.what = MyHandler.SHOW_DIALOG;
			// A progress value of 42 becomes "42%", which the handler shows as "Loading 42%".
			message.obj = progress + "%";
			myHandler.sendMessageDelayed(message, 0);
			
			
		}

		protected Object doInBackground(Object[] params)
		{
			// The flag is set before the download starts, so the poller loop and SHOW_DIALOG
			// handling treat the download as active.
			bIndownload = true;
			String dir = DefUtils.strRingTemp;
			// params[2] must be a numeric string; "3" from download() gives three.
			int threadCount = Integer.parseInt((String)params[2]);
			System.out.println((String)params[0]);
			System.out.println((String)params[1]);
			System.out.println(dir);
			
			final String strObj = (String)params[1];
			multiDownload = new MultiDownloadNew(threadCount,(String)params[0],(String)params[1], dir);
			// The thread is registered under the list's lock before it starts, so stopAllThreads
			// can always reach it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			
			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long startTime = new Date().getTime();
					// Progress is checked every 200 ms; the loop exits when it reaches 100 or when
					// bIndownload is cleared.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException ee) {
							Message message = new Message();
							message.what = -1;
							myHandler.sendMessage(message);
						}
					}
					Message message = new Message();
					// Success needs exactly 100 while the flag is still set; the local path goes
					// along as msg.obj. Any other exit sends -2, which closes the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						message.what = MyHandler.NOTIFY_DATA;
						message.obj = strObj;
					} else {
						message.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(message);
				}
			});
			
			tdDownload.start();
			return true;
			
		}
		
	}

		/**
		 * The handler is created as a field while the activity is built on the main thread, so it
		 * is bound to the main looper. Messages sent from worker threads are therefore handled on
		 * the UI thread.
		 */
		class MyHandler extends Handler
		{
			private static final int DISMISS_DIALOG = 7;
			private static final int DISMISS_PROGRESSBAR = 3;

			private static final String INFO = "info";

			private static final int NOTIFY_DATA = 1;

			private static final int SHOW_DIALOG = 6;

			private static final int SHOW_DOWNLOAD_PERCENT = 4;

			private static final int SHOW_MSG = 8;

			private static final int SHOW_PROGRESSBAR = 2;

			private void dismissMyDialog() {
				sendEmptyMessage(DISMISS_DIALOG);
			}

			private void notifyDataSetChanged() {
				Message message = new Message();
				message.what = NOTIFY_DATA;
				sendMessage(message);
			}

			private void showMyDialog() {
				sendEmptyMessage(SHOW_DIALOG);
			}

			public void handleMessage(Message msg)
			{
				Log.i(TAG, "paramMessage.what: " + msg.what);
				switch (msg.what) {
				default:
					break;
				// Message 20 is sent when playback of a downloaded file ends or is stopped; it
				// reopens the options list for the same file.
				case 20:
					DownloadFinished();
					break;
				case SHOW_DIALOG:
					Log.i(TAG, " show called 1 ");
					// The dialog shows only while a download is active. A message with no obj,
					// such as the empty one from doInBackground, shows "0%".
					if (dialog != null && bIndownload) {
						String downloadPercent = (String)msg.obj;
						if (downloadPercent == null)
							downloadPercent = "0%";
						Log.i(TAG, " show called 2 ");
						dialog.setMessage("Loading " + downloadPercent);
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
				case NOTIFY_DATA:

					// Success path: close the progress dialog, tell the user, then open the
					// options for the new file.
					if (dialog != null) {
						dialog.dismiss();

						Toast toast = Toast.makeText(RingLibrary.this,
								R.string.tip_download_end,
								2000);
						toast.setGravity(Gravity.BOTTOM, 0, 0);
						toast.show();
						DownloadFinished();
					}

					break;
				// Failure or cancel signalled by the poller.
				case -2:
					dialog.dismiss();
				}

				super.handleMessage(msg);
			}
		}
		
		/**
		 * Path of the current downloaded file, or the stream URL after audit; every option below
		 * acts on whatever it holds at that moment.
		 */
		private String strMP3File;
		
		 public void DownloadFinished() {
			// The media-scan broadcast asks the platform to index the new file.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
			// Underscores are dropped from the title, so "song_12345.mp3" shows as "song12345.mp3"
			// and "song_-7.mp3" as "song-7.mp3".
			String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this).setTitle(strTitle);
			
			builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Indices 0 to 3 must follow the order of the entries in
					// R.array.set_ring_option.
					switch (which) {
					case 0:
						// onCreateDialog is called directly, so each choice builds a new ring-type
						// dialog instead of using a managed one.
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
						// The playback dialog is built once; its title is refreshed below on each
						// use.
						if(mStreamingProgressDlgPrev == null) {
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') +  1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.setIndeterminate(true);
							mStreamingProgressDlgPrev.setCancelable(true);
							mStreamingProgressDlgPrev.setButton(
									RingLibrary.this.getString(R.string.btn_stop	),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											previewPlayerPrev.stop();
											previewPlayerPrev.reset();	
											// Stop posts message 20 so the options list opens
											// again.
											Message message = new Message();
											message.what = 20;
											myHandler.sendMessageDelayed(message, 0);
										}
									});						
						}
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') +  1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.show();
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
					   							Message message = new Message();
												message.what = 20;
												myHandler.sendMessageDelayed(message, 0);
					       						}catch(Exception eplayer){}
					       					}
					       				});
								} catch(Exception e) {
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
		protected AlertDialog onCreateDialog(int id)
		{
			// Only id 1 builds a dialog; any other id returns null.
			AlertDialog ad = null;
			switch(id) {
			
			case 1:
				DialogInterface.OnClickListener listener;
				// Reset to 0 so it matches item 0, which is preselected every time the dialog
				// opens.
				miSetType = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title);

				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						miSetType = which;
					}
				};

				// Tapping a type only records its index; the work happens when OK is pressed.
				builder.setSingleChoiceItems(R.array.ring_types, 0, listener)
				.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (miSetType) {
						case 0:
							// Each case copies the file with copyMP3, removes any media row for
							// the returned path, inserts a new row with the matching type flag,
							// and makes the inserted URI the system default for that type. Title
							// and size come from the original file, not the copy.
							File thefile = new File(strMP3File);
							
							if (thefile.isFile() && thefile.exists()) {
								String strNewFile = RingPreviewerActivity.copyMP3(
										RingLibrary.this, thefile,
										RingtoneManager.TYPE_RINGTONE);	
								
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA, strNewFile);
								values.put(MediaStore.MediaColumns.TITLE, thefile.getName());
								values.put(MediaStore.MediaColumns.SIZE, thefile.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
								values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
								values.put(MediaStore.Audio.Media.IS_ALARM, false);
								values.put(MediaStore.Audio.Media.IS_MUSIC, false);

								Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

								// drop any existing entry for this path before inserting
								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strNewFile });
								Uri base = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

									Uri newUri = getContentResolver().insert(base, values);
								
								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, 
										RingtoneManager.TYPE_RINGTONE, newUri);

								Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();

							} else {
								Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();

							}
							break;
						case 1:	
							File notificationFile = new File(strMP3File);

							// Same steps as the ringtone case, with the notification flag and
							// type.
							if (notificationFile.isFile() && notificationFile.exists()) {
								String strNewFile = RingPreviewerActivity.copyMP3(
									RingLibrary.this.getApplicationContext(), notificationFile,
									RingtoneManager.TYPE_NOTIFICATION);
								
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA, strNewFile);
								values.put(MediaStore.MediaColumns.TITLE, notificationFile.getName());
								values.put(MediaStore.MediaColumns.SIZE, notificationFile.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
								values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
								values.put(MediaStore.Audio.Media.IS_ALARM, false);
								values.put(MediaStore.Audio.Media.IS_MUSIC, false);

								Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strNewFile });
								Uri base = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

									Uri newUri = getContentResolver().insert(base, values);
									
								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, 
										RingtoneManager.TYPE_NOTIFICATION, newUri);

								Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();

							} else {
								Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
							}
							break;
						case 2:				
							File alarmFile = new File(strMP3File);

							// Same steps again, with the alarm flag and type.
							if (alarmFile.isFile() && alarmFile.exists()) {
								String strNewFile = RingPreviewerActivity.copyMP3(
									RingLibrary.this.getApplicationContext(), alarmFile,
									RingtoneManager.TYPE_ALARM);
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA, strNewFile);
								values.put(MediaStore.MediaColumns.TITLE, alarmFile.getName());
								values.put(MediaStore.MediaColumns.SIZE, alarmFile.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
								values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
								values.put(MediaStore.Audio.Media.IS_ALARM, true);
								values.put(MediaStore.Audio.Media.IS_MUSIC, false);

								Uri uri = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strNewFile });
								Uri base = MediaStore.Audio.Media.getContentUriForPath(strNewFile);

									Uri newUri = getContentResolver().insert(base, values);
									
									RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, 
										RingtoneManager.TYPE_ALARM, newUri);

								Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();

							} else {
								Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
							}

							break;
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		ad = builder.create();
		break;
			}
			return ad;
		}
		
		private void confirmDelete() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice)
					.setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							try {
								String parent = strMP3File;
								// An empty path does nothing and shows no message.
								if(parent.length() > 0) {
									File f = new File(parent);
									try {
										// Deletion goes ahead only for an existing regular file
										// that DefUtils.isInRingFolder accepts; anything else
										// reports failure.
										if (f.isFile() && f.exists() && DefUtils.isInRingFolder(f)) {
											f.delete();
											Toast.makeText(RingLibrary.this,R.string.msg_del_success, 1000).show();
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
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			builder.setCancelable(true).show();

		}
		

		private void handleIntent(Intent intent) {
	        String action = intent.getAction();
	        if (Intent.ACTION_SEARCH.equals(action)) {
	        	
	            String query = intent.getStringExtra(SearchManager.QUERY);
	            Message message = new Message();
				message.what = 11;
				myHandler.sendMessageDelayed(message, 0);
	        }
	    }
		
		@Override
		public boolean onSearchRequested() {
		    String strInitValue = "search";
		    // Opens the in-app search box pre-filled with "search" and selected, so the first
		    // keystroke replaces it; global search is off.
		    startSearch(strInitValue, true, null, false);
		    return true;
		}

		@Override
		protected void onNewIntent(Intent intent) {	
			Log.i(TAG,"MyLibrary.onNewIntent invoked!");
			// setIntent makes later getIntent calls return the new search intent instead of the
			// original one.
			setIntent(intent);		    
		    handleIntent(intent);
		}
		
		public void assingToContact(String strFileInput) {
			
			// The pattern "%" + path matches any media row whose DATA ends with that path.
			Cursor cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Audio.AudioColumns.DATA + " like ?",
					new String[] { "%" + strFileInput },
					null);
			
			Log.i(TAG,"strFile = " + strFileInput);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The first column of the first matching row is used as the id and appended to the
				// external audio URI passed to ChooseContactActivity.
				int id = cursor.getInt(0);
				cursor.close();
				Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				Uri newui = Uri.withAppendedPath(baseUri, "" + id);
				Intent resultIntent = new Intent();
				resultIntent.setData(newui);
				resultIntent.setClass(RingLibrary.this, ChooseContactActivity.class);
				startActivity(resultIntent);
			}else {
				cursor.close();
				// not in the media store yet: register it first
				File destFile = new File(strFileInput);
				if (destFile.exists()) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
					values.put(MediaStore.MediaColumns.SIZE, destFile.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					// The file is registered with the ringtone flag set, and the inserted URI is
					// what ChooseContactActivity receives.
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
					String strLocal = destFile.getAbsolutePath();

					getContentResolver().delete(
							uri,
							MediaStore.MediaColumns.DATA + "=?",
							new String[] { strLocal });
					Uri base = MediaStore.Audio.Media.getContentUriForPath(strLocal);
					
						Uri newUri = getContentResolver().insert(base, values);
						

					Intent resultIntent = new Intent();
					resultIntent.setData(newUri);
					resultIntent.setClass(RingLibrary.this, ChooseContactActivity.class);
					startActivity(resultIntent);
				} else {
					// Reached only when the file is neither in the media store nor on disk.
					Toast.makeText(RingLibrary.this, "error", 1000).show();
					Log.i(TAG, "error");
				}
			}
		}		
}
