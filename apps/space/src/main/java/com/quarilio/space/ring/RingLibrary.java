/*
 * Shows a remote ringtone catalog in a WebView whose pages call back through a JavaScript object
 * named apkshare to preview or download MP3 files. A download runs as a MultiDownloadNew thread,
 * and a second thread polls it and reports percent through MyHandler. After success, or when the
 * file already exists, DownloadFinished offers to set the file as ringtone, notification or alarm,
 * give it to a contact, delete it or play it. The field strMP3File holds the path of the latest
 * bridge call, and every later dialog action uses it.
 */
package com.quarilio.space.ring;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.space.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	private static final String TAG = "MyLibrary";
	private WebView mWebView;
	/**
	 * Download threads added by QueryImgTask on its background thread and cleared from the UI
	 * thread, so every access locks on the list.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * True from the start of a download until cancel or onDestroy. The polling loop exits when it
	 * clears, and SHOW_DIALOG only shows the progress dialog while it is set. It is volatile so
	 * the polling thread sees the change.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog dialog;
	/**
	 * Index picked in the type list of dialog 1: 0 ringtone, 1 notification, 2 alarm, matching the
	 * cases of its OK button.
	 */
	private int miSetType = 0;
	private ProgressDialog webloaddlg;
	/**
	 * True when the screen was opened by a search intent, in which case no page is loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
    private MyHandler myHandler = new MyHandler();
    /**
     * Two players keep catalog previews (audit) apart from playback of a downloaded file (option 3
     * of DownloadFinished); onDestroy releases both.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();
    private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private String strMP3File;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(RingLibrary.this);
		// Clearing the flag ends the polling loop, and stopAllThreads stops the download threads
		// themselves.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bIndownload = false;
				stopAllThreads();
			}

		});
		Intent intent = getIntent();
		String query = null;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		
		webloaddlg = new ProgressDialog(RingLibrary.this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		// The loading dialog is shown before the branch. A search loads nothing, so it is
		// dismissed at once; otherwise onPageFinished dismisses it.
		webloaddlg.show();
		if (query!=null)
		{
			bSearch = true;
			webloaddlg.dismiss();
		}
		else
		{
			bSearch = false;
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
				+ getPackageName() + "/index1.html");
		}
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links outside the ringtone site are opened externally
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost()))
				{
					Uri uri = Uri.parse(url); 
					Intent it = new Intent(Intent.ACTION_VIEW, uri); 
					startActivity(it); 
				}
				else
				{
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
		
		DemoJSInterface demoInterface = new DemoJSInterface();
		// Page script reaches DemoJSInterface's audit and download methods under the name
		// apkshare.
		mWebView.addJavascriptInterface(demoInterface, "apkshare");
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag lets any polling thread exit. After release, neither player can be
		// used again.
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
		// Id 5 has no entry in the inflated menu and is handled in onOptionsItemSelected by
		// opening the search box.
		menu.add(0, 5, 0, R.string.search_edit_box)
				.setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
					+ getPackageName() + "/index1.html");
			break;
			
		case 5: {
			onSearchRequested();
		}
		default:
			break;
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only with no history left does it reach the
		// default handling, which closes the activity; a search screen also clears bSearch on the
		// way.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			else {
				if (bSearch)
				{
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * OK finishes only this activity, and Cancel just closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(
						getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}

						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	public boolean removeThread(Thread curThread ) {
		return false;
	}
	/**
	 * Stops each live thread in the list and empties it. The cast holds because QueryImgTask adds
	 * only MultiDownloadNew objects.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		for (int iIndex=0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew)(mThreadsList.get(iIndex));
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
		}
	}
	/**
	 * Sends a scan request so the media scanner indexes the file, then offers the actions for it.
	 * The title is the file name without underscores: "song_42.mp3" shows as "song42.mp3".
	 */
	public void DownloadFinished()
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
		sendBroadcast(intent);
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this).setTitle(strTitle);
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped index in R.array.set_ring_option; indexes 0 to 3 have cases.
				switch (which) {
				case 0: {
					// onCreateDialog is called directly, not through showDialog, so a new picker
					// is built each time and miSetType is reset to 0.
					Dialog dlg = onCreateDialog(1);
					dlg.show();
				}
					break;
				case 1: {
					Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
					assingToContact(strMP3File);
				}
					break;
				case 2: {
					confirmDelete();
				}
					break;
				case 3:
				{
					// The playback dialog is built once and reused; only its title changes per
					// file.
					if (mStreamingProgressDlgPrev == null)
					{
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(
								strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlgInterface, int which) {
										// Stop posts message 20, and MyHandler answers by
										// reopening this action list through DownloadFinished.
										previewPlayerPrev.stop();
										previewPlayerPrev.reset();
										Message m = new Message();
										m.what = 20;
										myHandler.sendMessageDelayed(m, 0);
									}
								});
					}
					mStreamingProgressDlgPrev.setTitle(
							strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
					mStreamingProgressDlgPrev.show();
					// prepare can block, so playback starts on its own thread. The completion
					// listener, set after start, dismisses the dialog and also posts 20 to reopen
					// the action list.
					new Thread(new Runnable() {
						public void run() {
							try {
								previewPlayerPrev.reset();
								previewPlayerPrev.setDataSource(strMP3File);
								previewPlayerPrev.prepare();
								previewPlayerPrev.start();
								previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mediaPlayer) {
										try {
											mStreamingProgressDlgPrev.dismiss();
											previewPlayerPrev.reset();
											Message m = new Message();
											m.what = 20;
											myHandler.sendMessageDelayed(m, 0);
										} catch (Exception ex) {
										}
									}
								});
							} catch (Exception ex) {
								// On any failure only the dialog is dismissed; no message is
								// shown.
								mStreamingProgressDlgPrev.dismiss();
							}
						}
					}).start();
					
				}
					break;
				default:
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	protected  AlertDialog onCreateDialog(int id)
	{
		AlertDialog dlg = null;
		switch (id) 
		{
			case 1: 
			{
				// Reset here because the list opens with item 0 checked, and its listener only
				// fires when the user taps an item.
				miSetType = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
						android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
				builder.setSingleChoiceItems(R.array.ring_types,
						0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						miSetType = item;
					}});
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (miSetType) {
						// Each branch copies the file with RingPreviewerActivity.copyMP3 for its
						// type. It deletes any media store row already holding the copy's path,
						// then inserts a row flagged only for that type. The new row's URI becomes
						// the system default for that type. A missing file shows the failure toast
						// instead.
						case 0: {
							File file = new File(strMP3File);
							if (file.isFile() && file.exists()) {
								String strDest = RingPreviewerActivity
										.copyMP3(RingLibrary.this, file,
												RingtoneManager.TYPE_RINGTONE);
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										strDest);
								values.put(MediaStore.MediaColumns.TITLE,
										file.getName());
								values.put(MediaStore.MediaColumns.SIZE,
										file.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE,
										true);
								values.put(
										MediaStore.Audio.Media.IS_NOTIFICATION,
										false);
								values.put(MediaStore.Audio.Media.IS_ALARM,
										false);
								values.put(MediaStore.Audio.Media.IS_MUSIC,
										false);
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(strDest);
								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strDest });
								Uri newUri = getContentResolver()
										.insert(MediaStore.Audio.Media
												.getContentUriForPath(strDest),
												values);
								RingtoneManager.setActualDefaultRingtoneUri(
										RingLibrary.this,
										RingtoneManager.TYPE_RINGTONE, newUri);
								Toast
										.makeText(RingLibrary.this,
												R.string.tip_set_ringtone_success,1000)
										.show();
							} else {
								Toast
										.makeText(RingLibrary.this,
												R.string.tip_set_ring_failed,1000)
										.show();
							}
						}
							break;
						// As case 0, with the notification flag and type.
						case 1: {
							File file = new File(strMP3File);
							if (file.isFile() && file.exists()) {
								String strDest = RingPreviewerActivity
										.copyMP3(getApplicationContext(), file,
												RingtoneManager.TYPE_NOTIFICATION);
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										strDest);
								values.put(MediaStore.MediaColumns.TITLE,
										file.getName());
								values.put(MediaStore.MediaColumns.SIZE,
										file.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE,
										false);
								values.put(
										MediaStore.Audio.Media.IS_NOTIFICATION,
										true);
								values.put(MediaStore.Audio.Media.IS_ALARM,
										false);
								values.put(MediaStore.Audio.Media.IS_MUSIC,
										false);
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(strDest);
								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strDest });
								Uri newUri = getContentResolver()
										.insert(MediaStore.Audio.Media
												.getContentUriForPath(strDest),
												values);
								RingtoneManager.setActualDefaultRingtoneUri(
										RingLibrary.this,
										RingtoneManager.TYPE_NOTIFICATION,
										newUri);
								Toast
										.makeText(RingLibrary.this,
												R.string.tip_set_notification_success,1000)
										.show();
							} else {
								Toast
										.makeText(RingLibrary.this,
												R.string.tip_set_notification_failed,1000)
										.show();
							}
						}
							break;
						// As case 0, with the alarm flag and type.
						case 2: {
							File file = new File(strMP3File);
							if (file.isFile() && file.exists()) {
								String strDest = RingPreviewerActivity
										.copyMP3(getApplicationContext(), file,
												RingtoneManager.TYPE_ALARM);
								ContentValues values = new ContentValues();
								values.put(MediaStore.MediaColumns.DATA,
										strDest);
								values.put(MediaStore.MediaColumns.TITLE,
										file.getName());
								values.put(MediaStore.MediaColumns.SIZE,
										file.length());
								values.put(MediaStore.MediaColumns.MIME_TYPE,
										"audio/mp3");
								values.put(MediaStore.Audio.Media.IS_RINGTONE,
										false);
								values.put(
										MediaStore.Audio.Media.IS_NOTIFICATION,
										false);
								values.put(MediaStore.Audio.Media.IS_ALARM,
										true);
								values.put(MediaStore.Audio.Media.IS_MUSIC,
										false);
								Uri uri = MediaStore.Audio.Media
										.getContentUriForPath(strDest);
								getContentResolver().delete(
										uri,
										MediaStore.MediaColumns.DATA + "=?",
										new String[] { strDest });
								Uri newUri = getContentResolver()
										.insert(MediaStore.Audio.Media
												.getContentUriForPath(strDest),
												values);
								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);
								Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success,1000).show();
							}
							else
							{
								Toast.makeText(RingLibrary.this, 
										R.string.tip_set_alarm_failed,1000).show();
							}
						}
							break;
						default:
							break;
						}
					}
				});
				builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});
				dlg = builder.create();
				break;
			}
		
			// Any id other than 1 returns null.
			default:
				break;
		}
		return dlg;				
	}
	private void confirmDelete()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(RingLibrary.this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		ad.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 删除声音文件
						try {
							// An empty path does nothing and shows no toast.
							String strDir = strMP3File;
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									// The delete only goes ahead for a regular file that
									// DefUtils.isInRingFolder accepts; anything else gets the
									// failure toast.
									if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) {
										file.delete();
										Toast.makeText(
												RingLibrary.this,
												R.string.msg_del_success,1000)
												.show();
									} else
										Toast.makeText(
												RingLibrary.this,
												R.string.msg_del_fail,1000)
												.show();
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingLibrary.this,
											R.string.msg_del_fail,1000).show();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		ad.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		ad.setCancelable(true);
		ad.show();
	}
	private void handleIntent(Intent intent) {
		String query = null;
		// A search intent posts message 11 to MyHandler, which logs it and has no case for it.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = 11;
			myHandler.sendMessageDelayed(m, 0);
		}
	}
	@Override
	public boolean onSearchRequested() {
		String	search = "search";
		// Opens the search box with "search" filled in and selected, so typing replaces it; false
		// asks for a search in this app rather than a global one.
		startSearch(search, true, null, false);
		return true;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return the new search intent.
		setIntent(intent);
		handleIntent(intent);
	}
	public void assingToContact(String strFile) {
		// The pattern has only a leading %, so it matches media rows whose path ends with strFile.
		// A known row gives its URI; otherwise a ringtone row is inserted first. Either URI goes
		// to ChooseContactActivity as intent data.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " like ?",
				new String[] { "%" + strFile }, null);
		Log.i(TAG, "strFile = " + strFile);
		if (cursor.getCount() > 0) {
			// already in the media store: use its id
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			cursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			File file = new File(strFile);
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaStore.MediaColumns.SIZE,
						file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
						.getAbsolutePath());
				String strPath = file.getAbsolutePath();
				// Deleting rows with the same path first means the insert leaves a single row for
				// it.
				getContentResolver().delete(uri,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { strPath });
				Uri newUri = getContentResolver().insert(uri, values);
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// A file that is neither in the media store nor on disk shows "error" and opens
				// nothing.
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}
	class DemoJSInterface {
		/**
		 * Plays the URL in previewPlayer as a preview. It also stores the URL in strMP3File, so
		 * until the next download the shared path is a remote URL, not a local file.
		 */
		public void audit(String strURL) {
			Log.i(TAG, "-----audit---------------------- " + strURL);
			strMP3File = strURL;
			// The dialog is built once; its Stop button stops and resets the preview player.
			if (mStreamingProgressDlg == null)
			{
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlgInterface, int which) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
				
			}
			String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			// Setting the source and prepare run on a separate thread, since prepare can block
			// while fetching the stream.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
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
								} catch (Exception ex) {
								}
							}
						});
					} catch (Exception ex) {
						mStreamingProgressDlg.dismiss();
						ex.printStackTrace();
					}
				}
			}).start();
		}
		public void download(String strURL) {
			RingLibrary.QueryImgTask task = new QueryImgTask();
			Object[] taskParams = new Object[3];
			taskParams[0] = strURL;
			String strVersion = DefUtils.getAppVersion(getApplicationContext()); 
			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			String strFirstHalf = strURL.substring(0,strURL.lastIndexOf('/'));
			String strSecondHalf = strURL.substring(strURL.lastIndexOf('/')+1);
			strMP3Local += strSecondHalf.replace(".", "_"+strFirstHalf.hashCode()+".");
			strMP3File = strMP3Local;
			if (FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				taskParams[1] = strMP3Local;
				// The thread count goes in as a string because doInBackground parses params[2].
				int iThreadnum = 3;
				taskParams[2] = String.valueOf(iThreadnum);
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				// SHOW_DIALOG only acts while bIndownload is set, and doInBackground sends it
				// again once it has set the flag.
				myHandler.sendMessageDelayed(m, 0);
				task.execute(taskParams);
			}
		}
	}
	/**
	 * doInBackground only starts the threads and returns; the outcome comes from the polling
	 * thread through MyHandler, not from onPostExecute.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * This is not an AsyncTask callback: the polling thread calls it with the current percent.
		 * A cleared flag dismisses the dialog; otherwise 37 becomes a SHOW_DIALOG message shown as
		 * "Loading 37%".
		 */
		protected void onProgressUpdate(int addCount) {
			if (bIndownload==false)
			{
				dialog.dismiss();
			}
			else 
			{
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = addCount + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}
		@Override
		protected Object doInBackground(Object... params) {
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			// params holds [0] remote URL, [1] local path, [2] thread count as a string.
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String)params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long startTime = new Date().getTime();
					int addCount = 0;
					// poll the download progress until done or cancelled
					while ((multiDownload.getPercntInt() < 100) && bIndownload) {
						try {
							Thread.sleep(200);
							addCount = multiDownload.getPercntInt();
							onProgressUpdate(addCount);
						} catch (InterruptedException e) {
							// An interrupt posts -1, which has no case in MyHandler, and the loop
							// goes on.
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Success needs both 100 percent and the flag still set. NOTIFY_DATA carries
					// the local path, but DownloadFinished reads strMP3File. Otherwise -2 is
					// posted and the dialog is dismissed.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					} else {						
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
	 * Built as a field while the activity is constructed on the main thread, so its messages run
	 * on the UI thread.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			// -2 ends a failed or cancelled download by closing the progress dialog.
			case -2:
				dialog.dismiss();
				break;
			case NOTIFY_DATA: {
				// Closes the progress dialog, shows the done toast, then opens the action list for
				// strMP3File.
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end,2000);
					toast.setGravity(80, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			}
			// Sent when playback from the action list stops or completes, so the list reopens.
			case 20:
			{
				DownloadFinished();
				break;
			}
			case SHOW_DIALOG: {
				Log.i(TAG, " show called 1 ");
				if (dialog != null && bIndownload)
				{
					// The first message from download has "0%" as its object and the polling
					// updates have "n%". The one from doInBackground has none and falls back to
					// "0%".
					String strMsg = (String)msg.obj;
					if (strMsg == null)
						strMsg = "0%";
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + strMsg);
					dialog.show();
				}
				break;
			}
			case DISMISS_DIALOG:
			{
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	}
}
