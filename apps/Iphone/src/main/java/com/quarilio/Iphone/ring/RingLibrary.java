/*
 * Shows a web ringtone catalog in a WebView whose pages call back into Java through an object
 * named "apkshare": audit streams a remote preview and download saves a file into a versioned
 * folder. A download runs through QueryImgTask, which starts a MultiDownloadNew thread and a
 * polling thread that report to MyHandler on the main thread. MyHandler updates the shared
 * progress dialog and, when the file is complete, calls DownloadFinished. That method offers to
 * set the file as ringtone, notification or alarm, assign it to a contact, delete it or preview
 * it. strMP3File is the shared state: each of these actions works on the path last set by audit or
 * download.
 */
package com.quarilio.Iphone.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.provider.MediaStore.MediaColumns;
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

import com.quarilio.Iphone.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity
{
	private WebView mWebView;

	/**
	 * Download threads started by QueryImgTask; access is synchronized on the list itself, and
	 * stopAllThreads empties it.
	 */
	private ArrayList<Thread>	mThreadsList = new ArrayList<Thread>();

	/**
	 * Shared download progress dialog; its Cancel button clears bIndownload and stops every
	 * download thread.
	 */
	private ProgressDialog	dialog;				// thread 1

	/**
	 * volatile because the polling thread reads it while the UI thread clears it on cancel or
	 * destroy. false ends the polling loop and makes the outcome count as failed.
	 */
	private volatile boolean	bIndownload = false;
	private static final String TAG = "MyLibrary";
	
	/**
	 * Choice from the ring type picker: 0 ringtone, 1 notification, 2 alarm, matching the cases
	 * under the OK button in onCreateDialog.
	 */
	private int miSetType = 0;
	private ProgressDialog	mStreamingProgressDlg;
	
	private ProgressDialog	mStreamingProgressDlgPrev;
    /**
     * True when the screen was opened by a search intent, in which case no catalog page is loaded.
     */
    private boolean bSearch = false;

	private String	mStrPath	= DefUtils.strRingPath;

	private MyHandler myHandler = new MyHandler();
	
	/**
	 * Separate players for the remote preview in audit and the local preview in DownloadFinished;
	 * both are released in onDestroy.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer(); 
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	/**
	 * audit sets this to the streamed URL and download sets it to the local target path. The
	 * dialogs and DownloadFinished act on whichever was set last.
	 */
	private String strMP3File;
	
	private ProgressDialog   webloaddlg;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_library);
        dialog = new ProgressDialog(this);
		// Cancel stops the downloads; the polling thread then sees bIndownload false, leaves its
		// loop and sends -2.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						bIndownload = false;
						stopAllThreads();
					}
				});
		
    		// Get the intent, verify the action and get the query
        Intent intent = getIntent();
        String query = null;
        
        String action = intent.getAction();
        // Only a search intent supplies a query; otherwise query stays null and the catalog home
        // page is loaded.
        if(Intent.ACTION_SEARCH.equals(action))
        {
        	query = intent.getStringExtra(SearchManager.QUERY);
        }
        
        webloaddlg = new ProgressDialog(this);
        
        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is turned on because the catalog pages call the apkshare object added at the
        // end of this method.
        settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(true);
		
		webloaddlg.setMessage("web loading...");
		// Stays up until onPageFinished; in the search case it is dismissed at once because
		// nothing is loaded.
		webloaddlg.show();

		if(query != null)
		{
			bSearch = true;
			webloaddlg.dismiss();
		}
		else
		{
			bSearch = false;
	        // The page path contains the package name, so each package gets its own catalog
	        // folder.
	        mWebView.loadUrl("http://www.tonecatalog.example/ringtone/"+getPackageName()+"/index1.html");
		}
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only http links to the catalog host stay in the WebView. Any other scheme or
            	// host is handed to whatever app handles ACTION_VIEW for it.
            	if(!"http".equals(Uri.parse(url).getScheme()) || !"www.tonecatalog.example".equals(Uri.parse(url).getHost()))
            	{
            		Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
            	}
            	else
            	{
            		System.out.println(url);
            		view.loadUrl(url);
            	}
                // Returning true tells the WebView the URL has been dealt with here, since the
                // catalog case loads it explicitly.
                return true;
            }
            
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			// Fires for every finished page, including pages opened later by links; dismissing
    			// a dialog that is already hidden has no effect.
    			webloaddlg.dismiss();
    			super.onPageFinished(view, url);
    		}
        });
        
        DemoJSInterface interF = new DemoJSInterface();
        // Scripts in the loaded pages reach audit and download under the name apkshare.
        mWebView.addJavascriptInterface(interF, "apkshare");
     }
    
	
	@Override
	public boolean	onCreateOptionsMenu(Menu	menu)
	{
		MenuInflater	inflater	= getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		// Id 5 is added by hand next to the inflated items and is matched as case 5 in
		// onOptionsItemSelected.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
	    	
	        case R.id.home:
	    		mWebView.loadUrl("http://www.tonecatalog.example/ringtone/"+getPackageName()+"/index1.html");
	            break;
	        case R.id.refresh:
	        	mWebView.reload();
	            break;
	            
	        case 5:
	        	onSearchRequested();
	            break;
	        default:
	            break;
	    }
	    // Every selection is reported as handled, including ids that no case lists.
	    return true;
	}
	
	@Override
	public boolean	onKeyDown(int	iKeyCode,
			KeyEvent	event)
	{
		if (iKeyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first steps back through the WebView history. Only when there is none does it
			// fall to the default handling, which closes the activity in either branch.
			if (mWebView.canGoBack())
			{
				mWebView.goBack();

				return true;
			}else if(bSearch)
			{
				bSearch = false;
				return super.onKeyDown(iKeyCode, event);
			}
		}
		return super.onKeyDown(iKeyCode, event);
	}
	
	/**
	 * Asks before finishing: OK finishes this activity only, and Cancel just closes the dialog.
	 */
	public void quitSystem()
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	public boolean removeThread(Thread threadCur)
	{
		return false;
	}
	
	public void stopAllThreads()
	{
		// Holds the list lock while it asks each live MultiDownloadNew to stop and then empties
		// the list, so QueryImgTask cannot add a thread partway through. Entries are cast to
		// MultiDownloadNew, so only that type may be put in the list.
		synchronized (mThreadsList) {
		// first stop all threads
		int	iIndex	= 0;

		for (; iIndex < mThreadsList.size(); iIndex++)
		{
			MultiDownloadNew thread = (MultiDownloadNew) mThreadsList.get(iIndex);

			if (thread != null)
			{
				// Threads that have already ended are skipped; only live ones get stopRun.
				if (thread.isAlive())
				{
					thread.stopRun();
				}
			}
		}
		mThreadsList.clear();
		}
	}
	
	/**
	 * Object bound as apkshare in the WebView: audit previews a remote file and download saves one
	 * locally.
	 */
	class DemoJSInterface 
	{   	
		/**
		 * Streams s as a preview under a progress dialog titled with its file name. The dialog is
		 * built on the first call and reused, and its Stop button halts and resets the shared
		 * player.
		 */
		public void audit(String s) 
		{
			Log.i(TAG, "-----audit---------------------- " + s);
			strMP3File = s;
			
			if (mStreamingProgressDlg == null)
			{
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));

				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlgInterface,
									int which)
							{
								previewPlayer.stop();
								previewPlayer.reset();
								
								Log.i(TAG, "audit onClick");

							}

						});
			}
			
			// 再播放
			//
			String msg = s.substring(s.lastIndexOf('/') + 1);
			
			mStreamingProgressDlg.setTitle(msg);
			mStreamingProgressDlg.show();
			
			// prepare() blocks until the stream is ready, so loading runs on its own thread. reset
			// comes first so the player is idle whatever it was doing before.
			new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						Log.i(TAG, "strMP3File = " + strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare(); 
						previewPlayer.start();
						// The completion listener is set just after start; when playback ends it
						// closes the dialog and resets the player for the next preview.
						previewPlayer.setOnCompletionListener(new OnCompletionListener() 
						{
							@Override
							public void onCompletion(MediaPlayer mp) 
							{
						        try
						        {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
						        	
						        	Log.i(TAG, "audit onCompletion called");
						        }
						        catch(Exception x)
						        {
						        }
							}
						});
					}catch(Exception e)
					{
						// Any failure while setting the source, preparing or starting only closes
						// the dialog and prints the trace.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
				
			}).start();
		}
		
		/**
		 * Builds a local path under strRingPath/version/<app version>/. It then either reuses a
		 * file already saved there or starts QueryImgTask with three download threads.
		 */
		public void download(String url)
		{
			QueryImgTask tdQueryImage = new QueryImgTask();
			String strFile = DefUtils.strRingPath;
			
			String strVersion =  DefUtils.getAppVersion(getApplicationContext());
			strFile = strFile + "version" + File.separator + strVersion + File.separator;
			
			String Path = url.substring(0, url.lastIndexOf('/'));
			String file_name = url.substring(url.lastIndexOf('/') + 1);
			// The hash of the URL's directory part goes in front of each dot, so equal names from
			// different folders get different files. For example, song.mp3 with a directory hash
			// of 42 becomes song_42.mp3, and a hash of -7 gives song_-7.mp3. replace hits every
			// dot, so x.y.mp3 becomes x_42.y_42.mp3.
			file_name = file_name.replace(".", "_"+Path.hashCode() + "." );
			strFile = strFile + file_name;

			// Set before the download starts, so NOTIFY_DATA and DownloadFinished later act on
			// this path.
			strMP3File = strFile;
			// A file saved by an earlier call skips the download and goes straight to the options
			// menu.
			if (FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				// Posts 0% to the handler. SHOW_DIALOG shows the dialog only while bIndownload is
				// true, and doInBackground posts its own SHOW_DIALOG after setting it.
				RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
				// The parameters are the URL, the target path and the thread count as a string;
				// doInBackground reads them back in that order.
				tdQueryImage.execute(url, strFile, String.valueOf(3));
			}
		}
	}
	
	
	/**
	 * Registers the file with the media scanner, then offers the set_ring_option items by index: 0
	 * ring type picker, 1 contact, 2 delete, 3 preview. The title drops underscores, so
	 * song_42.mp3 shows as song42.mp3.
	 */
	public void DownloadFinished()
	{
		Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
		sendBroadcast(refresh); 
		
		String msg = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
		msg = msg.replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this).setTitle(msg);
		builder.setItems(R.array.set_ring_option,
				new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
							// onCreateDialog is called directly rather than through showDialog, so
							// the picker is rebuilt and miSetType reset to 0 each time.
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
							// 如果dlg为空，则创建，否则，直接进行播放
							if (mStreamingProgressDlgPrev == null)
							{
								// Built on first use and reused after that. Its Stop button resets
								// the player and posts message 20, which brings this menu back.
								mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
								mStreamingProgressDlgPrev
										.setTitle(strMP3File.substring(strMP3File
												.lastIndexOf('/') + 1).replaceAll("_", ""));
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								
								mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dlgInterface,
													int which)
											{
												previewPlayerPrev.stop();
												previewPlayerPrev.reset();
												
												Message msg = new Message();
												msg.what = 20;
												RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
											}

										});
							}
							
							
							// The title is set again on every preview because strMP3File may have
							// changed since the dialog was built.
							mStreamingProgressDlgPrev
							.setTitle(strMP3File.substring(strMP3File
									.lastIndexOf('/') + 1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();
							
							// 再播放
							//
							new Thread(new Runnable()
							{
								@Override
								public void run() 
								{
									try
									{
										// The local file is prepared off the main thread, as in
										// audit. On completion it also posts 20, so the options
										// menu returns after playback.
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);
										previewPlayerPrev.prepare(); 
										previewPlayerPrev.start();
										previewPlayerPrev.setOnCompletionListener(new OnCompletionListener() 
										{
											@Override
											public void onCompletion(MediaPlayer mp) 
											{
										        try
										        {
													mStreamingProgressDlgPrev.dismiss();
													previewPlayerPrev.reset();
													
										        	Message msg = new Message();
													msg.what = 20;
													RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
										        }
										        catch(Exception x)
										        {
										        }
											}
										});
									}catch(Exception e)
									{
										// On failure only the dialog closes; no message 20 is
										// sent, so the menu does not come back.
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
		builder.create().show();
	}


	/**
	 * Builds the ring type picker for id 1 and returns null for any other id. The picked row is
	 * kept in miSetType and applied only when OK is pressed.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			
			case 1:
				
				// Reset so the stored choice matches the first item, which is preselected each
				// time the dialog is built.
				miSetType = 0;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
						android.R.drawable.ic_dialog_alert).setTitle(
						R.string.ring_picker_title);
				
				builder.setSingleChoiceItems(R.array.ring_types,
					0, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							miSetType = which;
						}
					});
				
					builder.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch (miSetType)
									{
										case 0:
											// 首先拷贝到RingPath目录下
											//
											final File file = new File(strMP3File);
											
											// A missing or non-regular file shows a failure toast
											// and stops. The click already runs on the UI thread,
											// so runOnUiThread shows the toast at once.
											if (!file.isFile() || !file.exists())
											{
												RingLibrary.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed,
																1000).show();
													}
												});
												return;
											}
											// copyMP3's returned path, not the downloaded file, is
											// what the new media row points at.
											String strCopyPath = RingPreviewerActivity.copyMP3(
													RingLibrary.this, file, RingtoneManager.TYPE_RINGTONE);
											
											// 直接写铃声
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, strCopyPath);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaColumns.SIZE, file.length());
									        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
									        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									        values.put(MediaStore.Audio.Media.IS_ALARM, false);
									        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
											// 首先删除旧媒体资源
											Uri deleteUri = MediaStore.Audio.Media.getContentUriForPath(strCopyPath);
											// Any older media row for the same path is deleted
											// first, so the insert does not leave two rows for one
											// file.
											RingLibrary.this.getContentResolver().delete(deleteUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strCopyPath });
											
											Uri uri = MediaStore.Audio.Media.getContentUriForPath(strCopyPath);
											Uri newUri = RingLibrary.this.getContentResolver().insert(uri, values);
											// The inserted row's content URI becomes the system
											// default ringtone.
											RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);
											
											Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
											break;
											
										// Same steps as case 0, with only the notification flag
										// set and TYPE_NOTIFICATION as the default to change.
										case 1:
											final File fileNotify = new File(strMP3File);
											
											if (!fileNotify.isFile() || !fileNotify.exists())
											{
												RingLibrary.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed,
																1000).show();
													}
													
												});
												return;
											}
											String strCopyPathNotify = RingPreviewerActivity.copyMP3(
													getApplicationContext(), fileNotify,
													RingtoneManager.TYPE_NOTIFICATION);
											
											// 直接写铃声
											ContentValues valuesNotify = new ContentValues();
											valuesNotify.put(MediaStore.MediaColumns.DATA, strCopyPathNotify);
											valuesNotify.put(MediaStore.MediaColumns.TITLE, fileNotify.getName());
											valuesNotify.put(MediaColumns.SIZE, fileNotify.length());
											valuesNotify.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									        valuesNotify.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									        valuesNotify.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									        valuesNotify.put(MediaStore.Audio.Media.IS_ALARM, false);
									        valuesNotify.put(MediaStore.Audio.Media.IS_MUSIC, false);
									        
											// 先删除
											Uri deleteUriNotify = MediaStore.Audio.Media.getContentUriForPath(strCopyPathNotify);
											RingLibrary.this.getContentResolver().delete(deleteUriNotify, MediaStore.MediaColumns.DATA + "=?", new String[] { strCopyPathNotify });
											
											Uri uriNotifify = MediaStore.Audio.Media
													.getContentUriForPath(strCopyPathNotify);
											Uri newUriNotify = RingLibrary.this.getContentResolver().insert(
													uriNotifify, valuesNotify);
											RingtoneManager.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_NOTIFICATION, newUriNotify);
											
											Toast.makeText(RingLibrary.this,
													R.string.tip_set_notification_success, 1000).show();
											break;
											
										// Same steps again for alarms: only IS_ALARM is true, and
										// TYPE_ALARM is the default to change.
										case 2:
											final File fileAlarm = new File(strMP3File);
											
											if (!fileAlarm.isFile() || !fileAlarm.exists())
											{
												RingLibrary.this.runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed,
																1000).show();
													}
													
												});
												return;
											}
											String strCopyPathAlarm = RingPreviewerActivity.copyMP3(
													getApplicationContext(), fileAlarm,
													RingtoneManager.TYPE_ALARM);
											
											// 直接写铃声
											ContentValues valuesAlarm = new ContentValues();
											valuesAlarm.put(MediaStore.MediaColumns.DATA, strCopyPathAlarm);
											valuesAlarm.put(MediaStore.MediaColumns.TITLE, fileAlarm.getName());
											valuesAlarm.put(MediaColumns.SIZE, fileAlarm.length());
											valuesAlarm.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
											valuesAlarm.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											valuesAlarm.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									        valuesAlarm.put(MediaStore.Audio.Media.IS_ALARM, true);
									        valuesAlarm.put(MediaStore.Audio.Media.IS_MUSIC, false);
									        
											// 先删除
											Uri deleteUriAlarm = MediaStore.Audio.Media.getContentUriForPath(strCopyPathAlarm);
											RingLibrary.this.getContentResolver().delete(deleteUriAlarm, MediaStore.MediaColumns.DATA + "=?", new String[] { strCopyPathAlarm });
											
											Uri uriAlarm = MediaStore.Audio.Media
													.getContentUriForPath(strCopyPathAlarm);
											Uri newUriAlarm = RingLibrary.this.getContentResolver().insert(
													uriAlarm, valuesAlarm);
											RingtoneManager.setActualDefaultRingtoneUri(
													RingLibrary.this, RingtoneManager.TYPE_ALARM,
													newUriAlarm);
											
											Toast.makeText(RingLibrary.this,
													R.string.tip_set_alarm_success, 1000).show();
											break;
										default:
											break;
									}
								}
							});
					builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
				dialog = builder.create();
			
				break;
		}
		return (AlertDialog) dialog;
	}
	
	/**
	 * Asks before deleting strMP3File. The file is removed only if it is a regular file that
	 * DefUtils.isInRingFolder accepts, and a toast reports the result either way.
	 */
	private void confirmDelete()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
				R.string.title_notice).setMessage(R.string.msg_del);
		
		builder.setPositiveButton(R.string.btn_yes, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// delete file 
				try
				{
					String strPath = strMP3File;
					
					// An empty path does nothing, with no toast.
					if (strPath.length()<=0)
					{
						return;
					}
					File file = new File(strPath);
					try
					{
						if(file.isFile() && file.exists() && DefUtils.isInRingFolder(file))
						{
							file.delete();
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
								}
								
							});
						}else
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
								}
								
							});
						}
	
					} catch (Exception e)
					{
						e.printStackTrace();
						runOnUiThread(new Runnable()
						{
	
							@Override
							public void run()
							{
								Toast.makeText(RingLibrary.this,
										R.string.msg_del_fail, 1000).show();
							}
	
						});
					}
					
				} catch (Exception x)
				{
					x.printStackTrace();
				}
				
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new OnClickListener()
		{
	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
	
		});
		builder.setCancelable(true);
		builder.show();
	}
	
	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH
				.equals(intent.getAction())) {
			String	query = intent
					.getStringExtra(SearchManager.QUERY);
			
		    Message msg = new Message();
		    msg.what = 11;
		    RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{
		// Opens the search box with "search" as preselected text, so typing replaces it, and as a
		// local rather than global search.
		startSearch("search", true, null, false);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		
		// setIntent makes later getIntent calls return the search intent instead of the one that
		// first started the activity.
		setIntent(newIntent);
		handleIntent(newIntent);
	}
	
	@Override
	protected void onDestroy()
	{
		// Downloads are stopped before the players are released; neither MediaPlayer can be used
		// after release.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	/**
	 * Looks for the file's media store row and inserts one flagged as a ringtone if none matches.
	 * It then opens ChooseContactActivity with that row's content URI as the value to write into
	 * the chosen contact.
	 */
	public void assingToContact(String strFile)
	{
		// The pattern is "%" followed by the path, so it matches any row whose DATA ends with
		// strFile.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " like ?", new String[] { "%" + strFile }, null);
		Log.i(TAG, "strFile = " + strFile);
		
		if (cursor.getCount() > 0)
		{
			// already in the media store, use its id
			cursor.moveToFirst();
			// Column 0 of the full row is read as the id appended to the audio content URI.
			int id = cursor.getInt(0);
			cursor.close();
			
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			cursor.close();
			File file = new File(strFile);
			if (file.exists())
			{
				// register the file as a ringtone first
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				String strPath = file.getAbsolutePath();
				// Any stale row for the same absolute path is removed before the insert.
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { strPath });
				Uri newUri = getContentResolver().insert(uri, values);
				
				Intent intent = new Intent();
				intent.setData(newUri);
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
	 * Runs one download: doInBackground starts a MultiDownloadNew and a polling thread, then
	 * returns, so the download goes on after the task's own background step ends.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Called directly by the polling thread about every 200 ms. While bIndownload holds, it
		 * posts the percentage as text to the handler, so 37 becomes "37%".
		 */
		protected void onProgressUpdate(int iPercent)
		{
			if (!bIndownload)
			{
				dialog.dismiss();
			}
			else
			{
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = iPercent + "%";
				RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		protected Object doInBackground(Object...params)
		{
			// Set here, before the threads start, so the polling loop and SHOW_DIALOG treat the
			// download as active.
			bIndownload = true;
			
			String strTmp		= DefUtils.strRingTemp;
			
			// first start thread to get data
			final int iThreadNum = Integer.parseInt((String) params[2]);
			
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strTmp);
			
			final String strObj = (String) params[1];
			
			final MultiDownloadNew	multiDownload = new MultiDownloadNew(iThreadNum,
					(String) params[0], (String) params[1], strTmp);
			// Added under the list lock so stopAllThreads can find and stop it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			
			multiDownload.start();
			
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			
			// Polls about every 200 ms until the percentage reaches 100 or bIndownload is cleared.
			final Thread tdDownload = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Date dTimeStart = new Date();
					while (true)
					{
						if (multiDownload.getPercntInt() < 100 && bIndownload)
						{
							try
							{
								Thread.sleep(200);
								onProgressUpdate(multiDownload.getPercntInt());
							}
							catch (InterruptedException ex)
							{
								Message msg = new Message();
								msg.what = -1;
								RingLibrary.this.myHandler.sendMessage(msg);
							}
						}
						else
						{
							break;
						}
						
					}
					
					Message msg = new Message();
					// Success needs both 100% and an uncancelled download; the target path then
					// goes to the handler as NOTIFY_DATA. Any other exit sends -2, which closes
					// the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj = strObj;
					}
					else
					{
						msg.what = -2;
						dialog.dismiss();
					}
					
					RingLibrary.this.myHandler.sendMessage(msg);
					
					return;
				}
			});
			
			tdDownload.start();
			
			return true;

		}
	}
	
	/**
	 * Created as a field on the main thread, so its messages are handled there. It shows or hides
	 * the download dialog, finishes a completed download and reopens the options menu after a
	 * local preview.
	 */
	class MyHandler extends Handler
	{
		/**
		 * Of these codes, only NOTIFY_DATA, SHOW_DIALOG and DISMISS_DIALOG have cases in
		 * handleMessage, next to the raw codes -2 and 20.
		 */
		private static final int	NOTIFY_DATA = 1;

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int	SHOW_MSG = 8;
		
		private static final String	INFO= "info";
		
		private static final int	SHOW_DIALOG = 6;
		private static final int	DISMISS_DIALOG = 7;
		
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
		
		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg)
		{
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
					if (dialog != null)
					{
						// A null obj, as from sendEmptyMessage, is shown as 0%.
						String strMsg = (String) msg.obj;
						if (strMsg == null)
						{
							strMsg = "0%";
						}
						
						// A progress message that arrives after a cancel does not reopen the
						// dialog.
						if (bIndownload)
						{
							Log.i(TAG, " show called 2 ");
							dialog.setMessage("Loading " + strMsg);
							dialog.show();
						}

					}
					
					break;
				
				case NOTIFY_DATA:
					// notify data
					if (dialog != null)
					{
						dialog.dismiss();

					    Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
				        toast.setGravity(Gravity.BOTTOM, 0, 0);
				        toast.show();
						
						// DownloadFinished reads strMP3File, which download set to the same path
						// that msg.obj carries.
						DownloadFinished();
					}
					
					break;
					
				case -2:
					dialog.dismiss();
					break;
					
				// 播放完毕，停止播放，处理此问题
				case 20:
					// Posted when a local preview is stopped or finishes, so the options menu
					// appears again.
					DownloadFinished();
					break;
			}
			
			super.handleMessage(msg);
		}
	}
	

	
}
