/*
 * Shows remote ringtone pages in a WebView. Those pages call back through a JavaScript object
 * named "apkshare": audit streams a preview of a remote file, and download fetches it into a
 * versioned local folder. A download runs a multi-thread downloader through QueryImgTask. A poller
 * thread reports progress to MyHandler, which updates the progress dialog and, at 100%, opens
 * DownloadFinished. That menu sets the file as ringtone, notification or alarm, assigns it to a
 * contact, deletes it or previews it. strMP3File is shared by all of these steps and always names
 * the file the next action works on. bIndownload is the flag that cancel and onDestroy use to stop
 * a download.
 */
package com.quarilio.popularWP.ring;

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

import com.quarilio.popularWP.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	/**
	 * Downloaders that have been started. Access is synchronized on the list. stopAllThreads casts
	 * each entry to MultiDownloadNew, so nothing else may be added.
	 */
	private ArrayList<Thread>	mThreadsList		= new ArrayList<Thread>();
	/**
	 * Volatile because the cancel button and onDestroy clear it on the UI thread while the poller
	 * thread reads it.
	 */
	private volatile boolean				bIndownload			= false;

	/**
	 * Download progress dialog, shown by MyHandler and dismissed by the handler or the poller.
	 */
	private ProgressDialog		dialog;
	/**
	 * Index into R.array.ring_types chosen in the set-type dialog: 0 ringtone, 1 notification, 2
	 * alarm.
	 */
	private int					miSetType			= 0;										// current selection
	/**
	 * True when the activity was started by a search intent. Back resets it.
	 */
	private boolean				bSearch				= false;									// current status
	private String mStrPath					= DefUtils.strRingPath;

	private WebView				mWebView;
	/**
	 * Holds the remote URL after audit and the local path after download. DownloadFinished and
	 * every action in its menu read it.
	 */
	private String				strMP3File;
	private ProgressDialog		webloaddlg;
	private ProgressDialog		mStreamingProgressDlg;
	private ProgressDialog		mStreamingProgressDlgPrev;
	/**
	 * Created during construction on the main thread, so its messages are handled on the UI
	 * thread.
	 */
	private MyHandler			myHandler	= new MyHandler();
	private MediaPlayer			previewPlayer		= new MediaPlayer();
	/**
	 * A second player for previewing the downloaded local file, separate from previewPlayer, which
	 * streams remote previews.
	 */
	private MediaPlayer			previewPlayerPrev	= new MediaPlayer();
	private static final String	TAG	= "MyLibrary";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),new ProgressDialog.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag first makes the poller leave its loop and send -2.
				bIndownload = false;
				stopAllThreads();
			}
			
		});
		Intent intent = getIntent();
		String strQuery = null;

		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			strQuery = intent.getStringExtra(SearchManager.QUERY);
		}

		/*
		 * web view.
		 */
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true); // support JScript.
		settings.setSavePassword(false); // no need to save password.
		settings.setSaveFormData(false);
		settings.setSupportZoom(true); // support zoom

		webloaddlg.setMessage("web loading...");
		// Dismissed by onPageFinished, or right away when no page is loaded for a search.
		webloaddlg.show();

		if (strQuery != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" + this.getPackageName() + "/index1.html");
		}

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that are not plain http on the tone host are handed to another app through
				// ACTION_VIEW. Returning true means the WebView never navigates on its own.
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonesite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent hyperlinkIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(hyperlinkIntent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();

				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demoJSInterface = new DemoJSInterface();
		// Page scripts call audit and download through this object. The WebView runs those calls
		// on its own bridge thread, not on the UI thread.
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");

	}

	@Override
	protected void onDestroy() {
		// Clears the flag so the poller stops, then stops the downloaders and releases both
		// players.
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
        // Id 5 is added next to the inflated items and handled as the search item in
        // onOptionsItemSelected.
        menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item_select) {
		super.onOptionsItemSelected(item_select);

		switch (item_select.getItemId()) {
        case 5: {
        	onSearchRequested();
            break;
		}
		case R.id.refresh: {
			mWebView.reload(); // 重新载入页面
			break;
		}
		case R.id.home: {
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" + this.getPackageName() + "/index1.html");
			break;
		}
		}

		return true;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the web history first. With no history it falls through to the default
            // handling, which closes the activity.
            if (mWebView.canGoBack())
            {
                mWebView.goBack();
                return true;
            }
            else if(bSearch == true){
                bSearch = false;
                return super.onKeyDown(keyCode, event);
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * ask for quit.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.title_notice)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Yes so do some stuff */
						RingLibrary.this.finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked on No */
					}
				}).show();
	}

	public boolean removeThread(Thread curThread) {
			return false;
	}
	public void stopAllThreads() {
		// Stops only downloaders that are still running, then drops every entry.
		synchronized (mThreadsList) {
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if(curThread!=null && curThread.isAlive() == true)
				curThread.stopRun();
		}
		mThreadsList.clear();
		}
	}

	public void DownloadFinished() {
		
		// Asks the media scanner to index the file, so MediaStore can find it later in
		// assingToContact.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// Takes the last path segment and removes underscores, so ".../tone_42.mp3" gives the
		// title "tone42.mp3".
		String title = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""); 
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);

		// Positions follow R.array.set_ring_option: 0 set type, 1 assign to contact, 2 delete, 3
		// preview the local file.
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							// Calls onCreateDialog directly, so each tap builds a new dialog and
							// resets miSetType to 0.
							RingLibrary.this.onCreateDialog(1).show();
							break;
						}
						case 1: {
						    Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
							assingToContact(strMP3File);
							break;
						}
						case 2: {
							confirmDelete();
							break;
						}
						case 3: {
							// Built once and reused. Its title is set again below for the current
							// file.
							if (mStreamingProgressDlgPrev == null) {
								mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
								mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll(
										"_", ""));
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										previewPlayerPrev.stop();
										previewPlayerPrev.reset();
										Message msg = new Message();
										msg.what = 20;
										// Message 20 reopens the DownloadFinished menu after the
										// user stops playback.
										myHandler.sendMessageDelayed(msg, 0);
									}
								});
							}
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_",
									""));
							mStreamingProgressDlgPrev.show();
							// prepare blocks, so playback is started off the UI thread. A failure
							// only dismisses the dialog.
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
													Message msg = new Message();
													msg.what = 20;
													myHandler.sendMessageDelayed(msg, 0);
												} catch (Exception e) {
												}

											}
										});
									} catch (Exception e) {
										mStreamingProgressDlgPrev.dismiss();
									}
								}
							}).start();
							break;

						}
						}
					}
				});
		AlertDialog ad = builder.create();

		ad.show();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// Initialize the choice to ring.
			miSetType = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);

			// Item 0 starts checked, matching the reset of miSetType above.
			builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Each case copies the file with RingPreviewerActivity.copyMP3, using a
					// different type argument. It registers the copy in MediaStore with one of the
					// ringtone, notification or alarm flags set and makes it the matching system
					// default.
					switch (miSetType) {
					case 0: {
						File templayfile = new File(strMP3File);
						if (templayfile.isFile() && templayfile.exists()) {
							String strRingAfterCopy = RingPreviewerActivity.copyMP3(RingLibrary.this, templayfile, 1);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strRingAfterCopy);
							values.put(MediaStore.MediaColumns.TITLE, templayfile.getName());
							values.put(MediaStore.MediaColumns.SIZE, templayfile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);

							// Removes any row with the same path first, so setting the same file
							// again replaces its row instead of adding another.
							getContentResolver().delete(audioUri2, MediaStore.MediaColumns.DATA + "=?",
									new String[] { strRingAfterCopy });
							audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);
							Uri newUri = getContentResolver().insert(audioUri2, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);

							Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
						}
						break;
					}
					case 1: {
						File templayfile = new File(strMP3File);
						if (templayfile.isFile() && templayfile.exists()) {
							String strRingAfterCopy = RingPreviewerActivity.copyMP3(getApplicationContext(), templayfile, 2);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strRingAfterCopy);
							values.put(MediaStore.MediaColumns.TITLE, templayfile.getName());
							values.put(MediaStore.MediaColumns.SIZE, templayfile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);

							getContentResolver().delete(audioUri2, MediaStore.MediaColumns.DATA + "=?",
									new String[] { strRingAfterCopy });
							audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);
							Uri newUri = getContentResolver().insert(audioUri2, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);

							Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
						}
						break;
					}
					case 2: {
						File templayfile = new File(strMP3File);
						if (templayfile.isFile() && templayfile.exists()) {
							String strRingAfterCopy = RingPreviewerActivity.copyMP3(getApplicationContext(), templayfile, 4);
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strRingAfterCopy);
							values.put(MediaStore.MediaColumns.TITLE, templayfile.getName());
							values.put(MediaStore.MediaColumns.SIZE, templayfile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, true);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
							Uri audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);

							getContentResolver().delete(audioUri2, MediaStore.MediaColumns.DATA + "=?",
									new String[] { strRingAfterCopy });
							audioUri2 = MediaStore.Audio.Media.getContentUriForPath(strRingAfterCopy);
							Uri newUri = getContentResolver().insert(audioUri2, values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);

							Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
						}
						break;
					}
					}
				}

			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		}

		// Ids other than 1 return null.
		return (AlertDialog) dialog;
	}

	private void confirmDelete() {
		new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del).setPositiveButton(
				R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							String strFilePath = strMP3File;
							// An empty path does nothing. A file is deleted only if it exists and
							// DefUtils.isInRingFolder accepts it.
							if (strFilePath.length() > 0) {
								File delFile = new File(strFilePath);
								try {
									if (delFile.isFile() == true && delFile.exists() == true && DefUtils.isInRingFolder(delFile)) {
										delFile.delete();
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
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(true).show();
	}
	
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Message msg = new Message();
            msg.what = 11;
            myHandler.sendMessageDelayed(msg, 0);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        String listenerID = "search";
        // The first argument is the initial query, so the search box opens filled with "search"
        // and selected, then typing replaces it. globalSearch is false.
        startSearch(listenerID, true, null, false);
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "MyLibrary.onNewIntent invoked!");
        // Replaces the stored intent, so later getIntent calls see this search.
        setIntent(intent);
        handleIntent(intent);
    }
    
	/*
	 * Assing the selected file to a contact.
	 */
	public void assingToContact(String strFileInput) {
		Uri uri;
		int nCnt;
		// The leading % matches any MediaStore row whose path ends with the given path. Column 0
		// of the first match is read as the id.
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " like ?", new String[] { "%" + strFileInput }, null);
		Log.i(TAG, "strFile = " + strFileInput);

		nCnt = c.getCount();
		if (nCnt > 0) {
			// Retrieve uri of the item
			c.moveToFirst();
			int audioID = c.getInt(0);
			c.close();

			// The audio item's content URI becomes the data that ChooseContactActivity writes into
			// the contact.
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioID);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);

		} else {
			// With no matching row, the file is inserted as a ringtone after any row with the same
			// path is deleted. A missing file only shows an error toast.
			c.close();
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
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				String absolutePath = file.getAbsolutePath();
				getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
				Uri newUri = getContentResolver().insert(contentUri, values);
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
	 * Handles download and preview messages on the UI thread. -2 closes the progress dialog,
	 * NOTIFY_DATA ends a finished download, SHOW_DIALOG shows progress and 20 reopens the result
	 * menu.
	 */
	class MyHandler extends Handler {
		private static final String	INFO					= "info";
		private static final int	NOTIFY_DATA				= 1;
		private static final int	SHOW_PROGRESSBAR		= 2;
		private static final int	DISMISS_PROGRESSBAR		= 3;
		private static final int	SHOW_DOWNLOAD_PERCENT	= 4;
		private static final int	SHOW_DIALOG				= 6;
		private static final int	DISMISS_DIALOG			= 7;
		private static final int	SHOW_MSG				= 8;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			// Sent by the poller when the download was cancelled or did not reach 100%.
			case -2: {
				dialog.dismiss();
				break;
			}
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();

					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();
				}

				break;
			}
			case DISMISS_DIALOG: {
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			}
			case SHOW_DIALOG: {
				Log.i(TAG, " show called 1 ");
				// Shows progress only while a download is active, so late progress messages after
				// a cancel do not reopen the dialog. With no text the message reads "Loading 0%".
				if (dialog != null && bIndownload==true) {
					String title = (String) msg.obj;

					if (title == null)
						title = "0%";
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading "+title);
					dialog.show();
				}

				break;
			}			
			case 20: {
				DownloadFinished();
				break;
			}
			}

			// Every code, including any without a case such as -1 or 11, reaches the base handler.
			super.handleMessage(msg);
		}
	}

	/**
	 * Expects three params: [0] the remote URL, [1] the local target path and [2] the thread count
	 * as a string. doInBackground starts the downloader and a poller thread, then returns at once,
	 * so the download outlives the task.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute()
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			
			final int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];
			// The downloader works in DefUtils.strRingTemp. It is added to mThreadsList before
			// start so a cancel can always reach it.
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0], (String) params[1], bookFolderTMP);
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();

			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			
			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date now = new Date();

					// Every 200 ms the poller reads the percent and posts it until 100% or a
					// cancel.
					while ((multiDownload.getPercntInt() < 100) && (bIndownload == true)) {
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
					// Only 100% with the flag still set counts as success. The local path is
					// passed along in msg.obj.
					if ((multiDownload.getPercntInt() == 100) && (bIndownload == true)) {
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

		/**
		 * A plain method called directly from the poller thread, not the AsyncTask progress
		 * callback, so it only posts messages to the handler.
		 */
		protected void onProgressUpdate(int percent) {
			if (bIndownload == false) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = percent + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}

		}
	}

	class DemoJSInterface {
		/**
		 * Streams the remote file given by the page. strMP3File is set to that URL, so later menu
		 * actions see the remote address.
		 */
		public void audit(String curMP3File) {
			Log.i(TAG, "-----audit---------------------- " + curMP3File);

			strMP3File = curMP3File;
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						previewPlayer.stop();
						previewPlayer.reset();
						Log.i(TAG, "audit onClick");
					}
				});

			}
			String strFileName = curMP3File.substring(curMP3File.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG,"strMP3File = "+strMP3File);
						// reset puts the shared player back to idle, so a new data source can be
						// set after an earlier preview.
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

		/**
		 * Builds a local name inside the current version's ring folder. For ".../a/tone.mp3" every
		 * dot in "tone.mp3" becomes "_" plus the hash of ".../a", then the dot, giving e.g.
		 * "tone_-812.mp3" with a negative hash. With two dots, "x.y.mp3" gets the hash inserted
		 * twice.
		 */
		public void download(String curMP3File) {
			QueryImgTask queryImgTask = new QueryImgTask();
			
			Object[] obj;

			
			obj = new Object[3];
			obj[0] = curMP3File;

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
						
			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			String strLeft = curMP3File.substring(0, curMP3File.lastIndexOf('/'));
			String strRight = curMP3File.substring(curMP3File.lastIndexOf('/') + 1);
			strRight = strRight.replace(".", "_"+strLeft.hashCode() + ".");
			strMP3Local += strRight;
			strMP3File = strMP3Local;

			// A file already on disk skips the download and goes straight to the result menu.
			if (FileUtil.fileExist(strMP3File) == true) {
				DownloadFinished();
			} else {
				obj[1] = strMP3Local;
				// Passed as a string and parsed back in doInBackground.
				int iThreadnum = 3;
				obj[2] = String.valueOf(iThreadnum);
				final Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);
				queryImgTask.execute(obj);
			}
		}

	}
}
