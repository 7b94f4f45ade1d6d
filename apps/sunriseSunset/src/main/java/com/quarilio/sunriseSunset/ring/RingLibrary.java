/*
 * Shows a remote ringtone page in a WebView, and that page drives previews and downloads through a
 * script interface registered as "apkshare". A download runs MultiDownloadNew in the background
 * while a polling thread posts progress to MyHandler, which shows the loading dialog. When the
 * file is complete, or already exists, DownloadFinished offers four choices: set it as ringtone,
 * notification or alarm, assign it to a contact, delete it, or play it. The field strMP3File is
 * shared by all of these steps and holds whatever audit or download last set. The volatile flag
 * bIndownload, which the cancel button and onDestroy clear, ends the polling.
 */
package com.quarilio.sunriseSunset.ring;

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

import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	private final static String TAG = "MyLibrary";
	private WebView mWebView;
	/**
	 * Every access goes through synchronized(mThreadsList), because entries are added from the
	 * AsyncTask's worker thread and removed on the UI thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the UI thread writes it and the polling thread reads it in its loop
	 * condition.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog dialog;
	/**
	 * Holds the index picked in the ring type dialog; 0 is ringtone, 1 notification, 2 alarm, as
	 * the switch in onCreateDialog reads it.
	 */
	private int miSetType = 0;
	private ProgressDialog webloaddlg;
	private String mStrPath = DefUtils.strRingPath;
	private boolean bSearch = false;

	private MyHandler myHandler = new MyHandler(); // 用于更新进度条UI及其他UI操做
	/**
	 * previewPlayer plays the URL passed to audit, while previewPlayerPrev plays the downloaded
	 * file from option 3 of the finished dialog.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();// 试听
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;

	/**
	 * Set to a remote URL by audit and to a local path by download; every later dialog acts on its
	 * current value.
	 */
	private String strMP3File;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(this);
		// Clearing the flag first makes the polling loop exit on its next check, after which it
		// posts -2 and the dialog is dismissed.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false; // 如果点击了取消下载，break下载线程。
						stopAllThreads();
					}
				});

	    Intent intent = getIntent();
	    String query = null;
	    // Only the presence of a search query matters here: with one, no page is loaded and the
	    // loading dialog is dismissed at once.
	    if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	query = intent.getStringExtra(SearchManager.QUERY);
	    }
	    

		webloaddlg = new ProgressDialog(this);

		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		// The dialog is shown before loadUrl and closed by onPageFinished.
		webloaddlg.show();
		if (null != query){
			bSearch = true;
			webloaddlg.dismiss();
		}else{
			bSearch = false;
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
					+ RingLibrary.this.getPackageName() + "/index1.html");// load
																			// server
																			// html
		}
		
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					RingLibrary.this.startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			/*
			 * 网页加载结束
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);

			}
		});

		DemoJSInterface jsii = new DemoJSInterface();
		// Page scripts call audit and download on this object under the name apkshare.
		mWebView.addJavascriptInterface(jsii, "apkshare");

	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped, so the polling thread leaves its
		// loop instead of waiting for 100%.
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
		// Item id 5 is matched in onOptionsItemSelected and opens the search box.
		MenuItem item = menu.add(0, 5, 0, R.string.search_edit_box);
		item.setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * 处理菜单单击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is ignored, and every item is reported handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 5:
			this.onSearchRequested();
			// 转入搜索界面
			break;
		case R.id.refresh: // 进行页面更新
			mWebView.reload();

			break;
		case R.id.home: // 返回主页
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
					+ RingLibrary.this.getPackageName() + "/index1.html");
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; when there is none, it falls through to the
		// default handling, which closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK) && bSearch) {
			bSearch = false;
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出系统，需要用户确认。
	 */
	public void quitSystem() {
		new AlertDialog.Builder(RingLibrary.this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								RingLibrary.this.finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();

	}

	public boolean removeThread(Thread mThreadTMP) {

		return false;
	}

	public void stopAllThreads() {
		// The lock is held while each live downloader is stopped and the list is cleared; the cast
		// requires every entry to be a MultiDownloadNew.
		synchronized (mThreadsList) {

		for (int i = 0; i < this.mThreadsList.size(); i++) {
			MultiDownloadNew mTmp = (MultiDownloadNew) mThreadsList.get(i);
			if (mTmp != null && mTmp.isAlive()) {
				mTmp.stopRun();
			}
		}
		mThreadsList.clear();
		}
	}
	
	/*
	 * strMP3File文件下载完成。
	 */
	public void DownloadFinished(){
		/*
		 * 通知系统更新媒体库
		 */
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
        
        // The title is the file name with its underscores removed, e.g. ".../bell_-123.mp3"
        // becomes "bell-123.mp3".
        String title = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
        title = title.replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RingLibrary.this).setTitle(title);
		
		builder.setItems(R.array.set_ring_option,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cases follow the entries of set_ring_option: 0 picks a ring type, 1
						// assigns to a contact, 2 deletes, 3 plays the file.
						switch (which) {
						case 0:
							onCreateDialog(1).show();
							break;
						case 1:
						{
							Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File );
							assingToContact(strMP3File);
							break;
						}
						case 2:
							confirmDelete();
							break;
						case 3:
							// The preview dialog is built once and reused, so only its title is
							// refreshed on later calls.
							if (mStreamingProgressDlgPrev == null) {
								mStreamingProgressDlgPrev = new ProgressDialog(
										RingLibrary.this);
								mStreamingProgressDlgPrev.setTitle(strMP3File
										.substring(strMP3File.lastIndexOf('/') + 1)
										.replaceAll("_", ""));
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev.setButton(
										RingLibrary.this
												.getString(R.string.btn_stop),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												previewPlayerPrev.stop();
												previewPlayerPrev.reset();
												Message msg = new Message();
												// Message 20 makes MyHandler call DownloadFinished
												// again, so stopping a preview brings the choice
												// list back.
												msg.what = 20;
												myHandler.sendMessageDelayed(msg, 0);
											}
										});
							}
							mStreamingProgressDlgPrev.setTitle(strMP3File
									.substring(strMP3File.lastIndexOf('/') + 1)
									.replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();
							// prepare() blocks, so playback is set up on a separate thread; if any
							// step throws, the dialog is simply dismissed.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										previewPlayerPrev.reset();
										previewPlayerPrev
												.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();
										// The listener is attached after start(); when playback
										// completes, it also posts 20 and reopens the choices.
										previewPlayerPrev
												.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													@Override
													public void onCompletion(
															MediaPlayer mediaPlayer) {
														try {
															mStreamingProgressDlgPrev
																	.dismiss();
															previewPlayerPrev
																	.reset();
															Message msg = new Message();
															msg.what = 20;
															myHandler
																	.sendMessageDelayed(
																			msg,
																			0);
														} catch (Exception ex) {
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
				});
		builder.create().show();
	}
	
	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Reset to match the preselected item 0, so OK with no tap sets a ringtone.
			miSetType = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingLibrary.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					});
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The three cases differ only in the type passed to copyMP3 and
							// setActualDefaultRingtoneUri and in which IS_* flag is true. If
							// strMP3File is not an existing regular file, for example a URL set by
							// audit, only a failure toast appears.
							switch (miSetType) {
							case 0:
							{
								File file = new File(strMP3File);
								if (file.isFile() && file.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(
											RingLibrary.this, file,
											RingtoneManager.TYPE_RINGTONE);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									// Any existing row for the same copied path is deleted before
									// the insert, so setting the same file again leaves one row,
									// not two.
									getContentResolver().delete(uri,
											MediaStore.MediaColumns.DATA + "=?",
											new String[] { strDest });
									Uri contentUri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri resultUri = getContentResolver().insert(
											contentUri, values);
									RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_RINGTONE,
													resultUri);
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_ringtone_success, 1000)
											.show();
								} else {
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							}
							case 1:
							{
								File file = new File(strMP3File);
								if (file.isFile() && file.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(
											getApplicationContext(),
											file,
											RingtoneManager.TYPE_NOTIFICATION);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											true);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									getContentResolver().delete(uri,
											MediaStore.MediaColumns.DATA + "=?",
											new String[] { strDest });
									Uri contentUri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri resultUri = getContentResolver().insert(
											contentUri, values);
									RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_NOTIFICATION,
													resultUri);
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_notification_success,
											1000).show();
								} else {
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_notification_failed, 1000)
											.show();
								}
								break;
							}
							case 2:
							{
								File file = new File(strMP3File);
								if (file.isFile() && file.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(
											getApplicationContext(), file,
											RingtoneManager.TYPE_ALARM);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											true);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									getContentResolver().delete(uri,
											MediaStore.MediaColumns.DATA + "=?",
											new String[] { strDest });
									Uri contentUri = MediaStore.Audio.Media
											.getContentUriForPath(strDest);
									Uri resultUri = getContentResolver().insert(
											contentUri, values);
									RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_ALARM,
													resultUri);
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_alarm_success, 1000)
											.show();
								} else {
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
								}
								break;
							}
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			return builder.create();
		}
		return null;
	}

	private void confirmDelete() {
		// The file is deleted only when it is an existing regular file that
		// DefUtils.isInRingFolder accepts; otherwise the user gets a failure toast. With an empty
		// path, nothing happens and no toast is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String strDir = strMP3File;
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) {
										file.delete();
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_success, 1000)
												.show();
									} else {
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_fail, 1000)
												.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingLibrary.this,
											R.string.msg_del_fail, 1000).show();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setCancelable(true).show();
	}

	/*
	 * 为联系人设置铃声：查找媒体库中的记录，没有则先插入，再打开联系人选择界面。
	 */
	public void assingToContact(String strFile) {
		// The pattern "%" + path matches rows whose DATA ends with the path. With a match, column
		// 0 of the first row is used as the row id; with none, a ringtone row is inserted for the
		// file first. In both cases the row URI goes to ChooseContactActivity as its data.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " like ?",
				new String[] { "%" + strFile }, null);
		Log.i(TAG, "strFile = " + strFile);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			cursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(RingLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			File destFile = new File(strFile);
			if (destFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						destFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
				values.put(MediaStore.MediaColumns.SIZE, destFile.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				Uri uri = MediaStore.Audio.Media
						.getContentUriForPath(destFile.getAbsolutePath());
				String absolutePath = destFile.getAbsolutePath();
				// The delete by exact path keeps the insert below from adding a second row for a
				// path the suffix query missed.
				getContentResolver().delete(uri,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { absolutePath });
				Uri newUri = getContentResolver().insert(uri, values);
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(RingLibrary.this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(RingLibrary.this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}
	
	/**
	 * Created in a field initializer together with the activity, so messages are handled on that
	 * thread's looper. Handled codes are -2 (close the dialog), NOTIFY_DATA, SHOW_DIALOG,
	 * DISMISS_DIALOG and 20; any other code only reaches super.handleMessage.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private static final String INFO = "info";

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			case -2:
				dialog.dismiss();
				break;

			case NOTIFY_DATA: {
				// Besides the toast, this runs DownloadFinished, which opens the choice list for
				// strMP3File.
				if (dialog != null) {

					dialog.dismiss();
					Toast toast = Toast.makeText(
							RingLibrary.this,
							R.string.tip_download_end,
							2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
									
					DownloadFinished();
				}
			}
				break;

			case DISMISS_DIALOG: { // 关闭
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				
				}
			}
				break;

			case SHOW_DIALOG: { // 显示
				Log.i(TAG, " show called 1 ");
				// Nothing is shown once bIndownload is false, so progress messages that arrive
				// after a cancel do not reopen the dialog; a null obj is shown as "0%".
				if (dialog != null && bIndownload) {
					
					String strtip = (String) msg.obj;
					if (strtip == null)
						strtip = "0%";
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + strtip);
					dialog.show();
				}
			}
				break;

			case 20: { // 结束播放。
				DownloadFinished();
			}
			break;
			}
			
			super.handleMessage(msg);
		}

		/*** 发送消息 ***/
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
		
		/*** 显示 Dialog ***/
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/*** 关闭 Dialog **/
		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

	}
	
	/* 搜索 OR 取消搜索 */

	@Override
	public boolean onSearchRequested() {
		String strTmp = "search";
		// Opens the search box with "search" preselected as the initial text, no app data, and
		// local rather than global search.
		startSearch(strTmp, true, null, false);
		return true;
	}
	
	
	/* 
	 * 搜索与取消搜索的结果都调这个。
	 */
	@Override
	protected void onNewIntent(Intent intent){
		Log.i(TAG,"MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent() calls return this search intent instead of the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg,0);
		}
	}

	/**
	 * params are the URL, the local target path, and the thread count as a string, as built by
	 * download. doInBackground returns right after starting the threads, so completion is reported
	 * by the polling thread, not by the task.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * This overload takes an int and is not the AsyncTask progress callback; the polling
		 * thread calls it directly every 200 ms. While downloading it posts "NN%" to SHOW_DIALOG,
		 * and after a cancel it dismisses the dialog.
		 */
		protected void onProgressUpdate(int percent) {
			if (!bIndownload) { // 如果点击了取消下载，break下载线程。

				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = percent + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			bIndownload = true;
			String strLocalFold = DefUtils.strRingTemp;
			// download always passes "3" here; a non-numeric value would throw
			// NumberFormatException.
			int iThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strLocalFold);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThread, (String) params[0], (String) params[1],
					strLocalFold);

			// Registered under the lock so that stopAllThreads can stop it on cancel or destroy.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start(); // 多线程下载。
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable() {

				public void run() {

					long start = new Date().getTime();
					// The loop polls until the percentage reaches 100 or the flag is cleared; an
					// interrupt posts -1, and the loop keeps going.
					while ((multiDownload.getPercntInt() < 100)
							&& bIndownload) {

						try {
							Thread.sleep(200); // sleep，继续更新进度

							onProgressUpdate(multiDownload
									.getPercntInt());

						} catch (InterruptedException e) {

							Message msg = new Message();
							msg.what = -1; // 下载失败.
							myHandler.sendMessage(msg);
						}
					}
					Message msg = new Message();
					// Success needs both 100% and a still-set flag. A cancel that lands after 100%
					// is reached takes the -2 branch and closes the dialog without offering the
					// file.
					if (multiDownload.getPercntInt() == 100
							&& bIndownload) {

						msg.what = MyHandler.NOTIFY_DATA; // 下载完成
						msg.obj = strObj;

					} else {

						msg.what = -2;
						dialog.dismiss();
					}

					myHandler.sendMessage(msg);

				}
			});

			tdDownload.start(); // 返回Loading进度
			return true;
		}

	}

	
	class DemoJSInterface {

		public DemoJSInterface() {
		}

		public void audit(final String strMp3Url)
		{
			Log.i(TAG, "-----audit---------------------- "
					+ strMp3Url);
			
			// The URL replaces strMP3File, so until the next download the finished dialog's
			// options would act on this remote address.
			strMP3File = strMp3Url;

			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
			}
			String strName = strMp3Url.substring(strMp3Url
					.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strName);

			mStreamingProgressDlg.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						// The player is reused between previews, so reset() clears the previous
						// source before setDataSource.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(
											MediaPlayer mediaPlayer) {
										try {
											mStreamingProgressDlg
													.dismiss();
											previewPlayer.reset();
											Log.i(TAG,
													"audit onCompletion called");
										} catch (Exception ex) {

										}
									}

								});

					} catch (Exception eIO) {
						mStreamingProgressDlg.dismiss();
						eIO.printStackTrace();
					}
				}
			}).start();
		}

		public void download(String strUrl) 
		{
			
			QueryImgTask downloadTask = new QueryImgTask();

			final String strDwonloadParam[] = new String[] {"", "", "" };
			strDwonloadParam[0] = strUrl;

			String strVersion = DefUtils
					.getAppVersion(RingLibrary.this.getApplicationContext());
			String strLocalSave = DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator;

			String strDomain = strUrl.substring(0, strUrl.lastIndexOf('/'));
			String strFile = strUrl.substring(strUrl.lastIndexOf('/') + 1);
			strFile = strFile.replace(".", "_" + strDomain.hashCode() + ".");
			strLocalSave += strFile;
			strMP3File = strLocalSave;

			if (FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
			}
			else {
				strDwonloadParam[1] = strLocalSave;
				strDwonloadParam[2] = String.valueOf(3); // 默认3线程下载。
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				// The "0%" message is queued here, before the task has started.
				myHandler.sendMessageDelayed(msg, 0);
				downloadTask.execute(strDwonloadParam);
			}
		}

}
}
