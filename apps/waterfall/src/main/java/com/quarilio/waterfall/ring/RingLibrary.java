/*
 * Hosts a remote ringtone catalog in a WebView whose scripts call back into the activity as
 * apkshare: audit streams a preview, and download fetches a file with MultiDownloadNew threads. An
 * AsyncTask starts the download and a polling thread tracks its percentage; both reach the UI only
 * through MyHandler messages that update or close the progress dialog. When a download completes,
 * or the file is already on disk, DownloadFinished offers to set it as ringtone, notification or
 * alarm, assign it to a contact, delete it, or preview it. All of these act on strMP3File, the
 * path of the latest download request.
 */
package com.quarilio.waterfall.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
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
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;
import com.quarilio.waterfall.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity{

	
	private static final String TAG = "MyLibrary";

	private WebView mWebView;

	/**
	 * Every started download is registered here so cancel and onDestroy can stop it; adding and
	 * clearing both lock on the list itself.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList();
	/**
	 * Target path of the most recent download request, set by download before the transfer starts;
	 * the options, set-as, contact, delete and preview actions all read it, so a newer request
	 * redirects them to the new file.
	 */
	private String strMP3File;
	/**
	 * Written from the main thread (cancel, onDestroy) and the AsyncTask thread and read by the
	 * polling thread, hence volatile; once false, the polling loop stops and progress messages no
	 * longer show the dialog.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index chosen in the ring type list: 0 ringtone, 1 notification, 2 alarm, as the OK handler's
	 * switch reads it.
	 */
	private int miSetType = 0;
	/**
	 * Download progress dialog; MyHandler, the cancel button and the polling thread's failure path
	 * are what show or close it.
	 */
	private ProgressDialog dialog;
	/**
	 * Preview dialog for catalog streams; it and the one below for the downloaded file are each
	 * built on first use and then reused.
	 */
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private ProgressDialog webloaddlg;

	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	/**
	 * Created with the activity, so its messages are handled on the main thread; the download,
	 * preview and script threads use it to reach the UI.
	 */
	private MyHandler myHandler = new MyHandler();
	
	/**
	 * Separate players keep a catalog preview and a downloaded-file preview apart; both are
	 * released in onDestroy and cannot be used after that.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag first makes the polling thread leave its loop and take
						// the -2 path before the download threads are stopped.
						bIndownload = false;
						stopAllThreads();
					}
				});

		Intent intent = getIntent();
		String query = null;
		// A search launch only sets bSearch and closes the loading dialog; the query text is not
		// passed to the page.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		if (query != null) {
			bSearch = true;
			webloaddlg.dismiss();
			
		} else {
			bSearch = false;
			// The start page path includes this app's package name.
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
					+ this.getPackageName() + "/index1.html");
		}

		mWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only http links on the catalog host stay in the WebView; any other scheme or
				// host, such as an https link to the same site, opens in an external app through
				// ACTION_VIEW. Returning true in both branches means the WebView never navigates
				// on its own.
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// Every finished page dismisses the loading dialog, including later navigations
				// when it is already hidden.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jsi = new DemoJSInterface();
		// Page scripts reach audit and download through this name; those calls arrive on a WebView
		// thread rather than the main thread.
		mWebView.addJavascriptInterface(jsi, "apkshare");
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag ends the polling loop before the threads are stopped; the players are
		// released last.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		// Item id 5 is the case that opens the search box in onOptionsItemSelected.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored and true is returned for every item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 5:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.ringsite.example/ringtone/"
					+ this.getPackageName() + "/index1.html");
			break;
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through web history; only when none is left does it leave, clearing
		// bSearch on the way out of a search launch.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& bSearch) {
			bSearch = false;
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * OK finishes this activity; Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new android.content.DialogInterface.OnClickListener() {
							@SuppressWarnings("deprecation")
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

							}
						}).show();

	}

	public boolean removeThread(Thread newThread) {
		// Always returns false and leaves mThreadsList unchanged.
		return false;
	}

	public void stopAllThreads() {
		// Same lock as the add in doInBackground, so no download is added while the list is walked
		// and cleared.
		synchronized (mThreadsList) {
		int iCount = 0;
		for (int i = iCount; i < mThreadsList.size(); i++) {
			// Only MultiDownloadNew instances are ever added, so the cast holds for every entry.
			MultiDownloadNew st = (MultiDownloadNew) mThreadsList.get(i);
			if (st != null) {
				if (st.isAlive()) {
					// Threads that have already ended are skipped here and simply dropped by
					// clear.
					st.stopRun();
				}
			}
		}

		mThreadsList.clear();

		}
	}

	public void DownloadFinished() {
		// The media scan broadcast lets the new file show up in MediaStore, where assingToContact
		// looks it up.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		String strFile = "" ;
		// The dialog title is the last path segment with every underscore removed:
		// /ring/version/1/tone_42.mp3 becomes tone42.mp3.
		strFile = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
		strFile = strFile.replaceAll("_", "");
		AlertDialog.Builder build = new AlertDialog.Builder(RingLibrary.this).setTitle(strFile);
		// Positions in R.array.set_ring_option map to: 0 set as ringtone, notification or alarm, 1
		// assign to a contact, 2 delete, 3 preview.
		build.setItems(R.array.set_ring_option,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) 
						{
						case 0:
							// onCreateDialog is called directly, so a fresh type-choice dialog is
							// built on each pick.
							RingLibrary.this.onCreateDialog(1).show();
							break;
						case 1:
							Log.i(TAG, "MyLibrary.this.strMP3File = " + RingLibrary.this.strMP3File);
							RingLibrary.this.assingToContact(RingLibrary.this.strMP3File);
							break;
						case 2:
							confirmDelete();
							break;
						case 3:
							
							// Built on first preview only; the title is set again below on every
							// show because strMP3File may have changed since.
							if (mStreamingProgressDlgPrev == null) {
								mStreamingProgressDlgPrev = new ProgressDialog(
										RingLibrary.this);
								mStreamingProgressDlgPrev
										.setTitle(RingLibrary.this.strMP3File
												.substring(
														RingLibrary.this.strMP3File
																.lastIndexOf('/') + 1)
												.replaceAll("_", ""));
								mStreamingProgressDlgPrev
										.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev
										.setButton(
												getString(R.string.btn_stop),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														previewPlayerPrev
																.stop();
														previewPlayerPrev
																.reset();
														Message msg = new Message();
														// Stopping posts SHARE_APK, which reopens this
														// options list for the same file.
														msg.what = MyHandler.SHARE_APK;
														myHandler
																.sendMessageDelayed(
																		msg, 0);

													}
												});

							}
							mStreamingProgressDlgPrev.setTitle(RingLibrary.this.strMP3File
									.substring(
											RingLibrary.this.strMP3File
													.lastIndexOf('/') + 1)
									.replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();
							// setDataSource and prepare run off the main thread so a slow prepare
							// doesn't freeze the UI.
							Thread tdPlay = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										previewPlayerPrev.reset();
										previewPlayerPrev
												.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();

										// The completion listener is attached after start; when
										// playback ends it closes the dialog, resets the player
										// and reopens the options list.
										previewPlayerPrev
												.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													@Override
													public void onCompletion(
															MediaPlayer mp) {
														try {
															mStreamingProgressDlgPrev
																	.dismiss();
															previewPlayerPrev
																	.reset();
															Message msg = new Message();
															msg.what = MyHandler.SHARE_APK;
															myHandler
																	.sendMessageDelayed(
																			msg,
																			0);
														} catch (Exception ex) {

														}

													}
												});
									} catch (Exception e) {
										// Any failure while setting up playback just closes the
										// preview dialog.
										mStreamingProgressDlgPrev.dismiss();

									}
								}

							});
							tdPlay.start();
							break;

						}
					}
				});
		AlertDialog dlg = build.create();
		dlg.show();
		
	}

	/**
	 * Only id 1, the set-as dialog, is built; any other id returns null.
	 */
	protected AlertDialog onCreateDialog(int id) {

		switch (id) {
		case 1:
			// Reset to 0 to match the initially checked item, so pressing OK without a tap sets a
			// ringtone.
			miSetType = 0;
			AlertDialog.Builder abuilder = new AlertDialog.Builder(
					RingLibrary.this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);
			abuilder
					.setSingleChoiceItems(R.array.ring_types, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The pick is only stored; nothing is applied until OK.
									miSetType = which;

								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									switch (miSetType) {
									case 0:
										// Each type branch follows the same steps: copy the file
										// with RingPreviewerActivity.copyMP3 for that type, drop
										// any MediaStore row with the copy's path, insert a fresh
										// row with only that type's flag true, and make the new
										// URI the system default for the type. A missing download
										// shows the type's failure toast instead.
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String extStorageDirectory = RingPreviewerActivity
													.copyMP3(
															RingLibrary.this,
															file,
															RingtoneManager.TYPE_RINGTONE);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													extStorageDirectory);
											values.put(
													MediaStore.MediaColumns.TITLE,file.getName());
											values.put(MediaStore.MediaColumns.SIZE,file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											values.put(MediaStore.Audio.Media.IS_ALARM, false);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);
											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);

											String filepath = extStorageDirectory;
											
											// Deleting rows with the same DATA path first keeps
											// repeated assignments of one file from piling up
											// duplicate rows.
											getContentResolver().delete(uri,
													MediaStore.MediaColumns.DATA
															+ "=?",
													new String[] { filepath });
											uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);
											Uri newUri = getContentResolver()
													.insert(uri, values);
											// The URI returned by the insert just above becomes
											// the default ringtone.
											RingtoneManager.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_RINGTONE,
													newUri);

											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ringtone_success,
													1000).show();
										} else {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ring_failed,
													1000).show();
										}
										break;
									case 1:
										// Notification branch: the same steps with
										// TYPE_NOTIFICATION and IS_NOTIFICATION true.
										File notificationFile = new File(strMP3File);
										if (notificationFile.isFile() && notificationFile.exists()) {
											String extStorageDirectory = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															notificationFile,
															RingtoneManager.TYPE_NOTIFICATION);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													extStorageDirectory);
											values.put(MediaStore.MediaColumns.TITLE,notificationFile.getName());
											values.put(MediaStore.MediaColumns.SIZE,notificationFile.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
											values.put(MediaStore.Audio.Media.IS_ALARM, false);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);

											String filepath = extStorageDirectory;
											getContentResolver().delete(uri,
													MediaStore.MediaColumns.DATA
															+ "=?",
													new String[] { filepath });
											uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);
											Uri newUri = getContentResolver()
													.insert(uri, values);
											RingtoneManager.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_NOTIFICATION,
													newUri);
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_notification_success,
													1000).show();
										} else {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_notification_failed,
													1000).show();
										}
										break;
									case 2:
										// Alarm branch: the same steps with TYPE_ALARM and
										// IS_ALARM true.
										File alarmFile = new File(strMP3File);
										if (alarmFile.isFile() && alarmFile.exists()) {
											String extStorageDirectory = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															alarmFile,
															RingtoneManager.TYPE_ALARM);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													extStorageDirectory);
											values.put(MediaStore.MediaColumns.TITLE,alarmFile.getName());
											values.put(MediaStore.MediaColumns.SIZE,alarmFile.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											values.put(MediaStore.Audio.Media.IS_ALARM, true);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);

											String filepath = extStorageDirectory;
											getContentResolver().delete(uri,
													MediaStore.MediaColumns.DATA
															+ "=?",
													new String[] { filepath });
											uri = MediaStore.Audio.Media
													.getContentUriForPath(extStorageDirectory);
											Uri newUri = getContentResolver()
													.insert(uri, values);
											RingtoneManager.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_ALARM,
													newUri);
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_alarm_success,
													1000).show();
										} else {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_alarm_failed,
													1000).show();
										}
										break;

									}
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			return abuilder.create();

		}
		return null;

	}

	
	/**
	 * Deletes only the file at strMP3File after a yes/no confirmation; no MediaStore row is
	 * removed here.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							String strDir = strMP3File;
							// An empty path skips deletion without any toast.
							if (strDir.length() > 0) {
								File dir = new File(strDir);
								try {
									if (dir.isFile() && dir.exists()) {
										dir.delete();
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_success, 1000)
												.show();
									} else {
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_fail, 1000)
												.show();
									}

								} catch (Exception ee) {
									ee.printStackTrace();
									
									Toast.makeText(RingLibrary.this,
											R.string.msg_del_fail, 1000).show();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).setCancelable(true).show();

	}

	private void handleIntent(Intent intent) {
		// For a search launched while this activity is on top, message 11 is posted; MyHandler has
		// no case for it, so only its log line runs.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.getStringExtra(SearchManager.QUERY);
			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		String query = "search";
		// Opens the app's own search box prefilled with search and selected, so typing replaces
		// it; the search is local, not global.
		startSearch(query, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return this search intent.
		setIntent(intent);
		handleIntent(intent);

	}

	/**
	 * Hands a downloaded file to ChooseContactActivity as a MediaStore audio URI, reusing an
	 * existing row when one matches and inserting a new ringtone row otherwise.
	 */
	public void assingToContact(String strFileInput) {
		
		ContentResolver resolver = this.getContentResolver();
		// The LIKE pattern is % followed by the path, so any row whose DATA ends with that path
		// matches; the first match is used.
		Cursor cursorAudio = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		       null, MediaStore.Audio.Media.DATA + " like ?", new String[]{"%"+strFileInput}, null);
		Log.i(TAG, "strFile = " + strFileInput);
		   if (cursorAudio.getCount() > 0)
		   {   
		        cursorAudio.moveToFirst();
		        // Column 0 of the first row is read as the numeric id; for example 57 gives the
		        // external audio URI with /57 appended.
		        int uri = cursorAudio.getInt(0);    
		        cursorAudio.close();
		        Uri soundUri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + uri);      	
		        Intent choseIntent = new Intent();
				choseIntent.setData(soundUri);
				choseIntent.setClass(this, ChooseContactActivity.class);		
				startActivity(choseIntent);	
		       
		     }   
		   else
		   {
		       cursorAudio.close();
			   File file = new File(strFileInput);
				if (file.exists()) {

					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, file
							.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, file.getName());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					values.put(MediaStore.MediaColumns.MIME_TYPE,
							"audio/mp3");
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					Uri uriAudio = MediaStore.Audio.Media
							.getContentUriForPath(file.getAbsolutePath());
					String filepath = file.getAbsolutePath();
					// Same delete-then-insert as the set-as branches, so one path keeps a single
					// row; the file is flagged as a ringtone only.
					getContentResolver()
							.delete(uriAudio,
									MediaStore.MediaColumns.DATA + "=?",
									new String[] { filepath });
					Uri newSoundUri = resolver.insert(uriAudio, values);
					Intent choseIntent = new Intent();
					choseIntent.setData(newSoundUri);
					choseIntent.setClass(this, ChooseContactActivity.class);		
					startActivity(choseIntent);	

				}
				else
				{
					// With no MediaStore row and no file on disk, only an error toast is shown.
					Toast.makeText(this, "error", 1000).show();	
					Log.i(TAG, "error");
				}
				
		   }
       
	}

	// Exposed to the page's JavaScript as "apkshare".
	class DemoJSInterface {

		/**
		 * Plays a preview of the path or URL the page passes in, using its last segment as the
		 * dialog title.
		 */
		public void audit(String strfile) {
			Log.i(TAG, "-----audit---------------------- "
					+ strfile);
			final String strPreviewFile = strfile;

			// Built once and reused; its Stop button stops and resets the player, and pressing the
			// button also closes the dialog.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg
						.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});

			}
			String strFile = strfile.substring(strfile.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFile);

			mStreamingProgressDlg.show();
			Thread tdPlay = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Log
								.i(TAG,
										"strMP3File = "
												+ strPreviewFile);
						// reset comes first so a player left over from a previous preview can
						// accept a new data source.
						previewPlayer.reset();
						previewPlayer.setDataSource(strPreviewFile);
						previewPlayer.prepare();
						previewPlayer.start();
						// Completion closes the dialog and resets the player for the next preview.
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
											Log
													.i(TAG,
															"audit onCompletion called");
										} catch (Exception ex) {

										}

									}
								});

					} catch (Exception e) {
						// Any failure, such as an unreachable URL, closes the dialog; the error is
						// only printed.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}

			});
			tdPlay.start();

		}

		/**
		 * Turns a catalog URL into a local path under a per-version folder; an existing file goes
		 * straight to the options list, otherwise the task downloads it.
		 */
		public void download(String strfile) {

			QueryImgTask task = new QueryImgTask();
			Object[] params = new Object[3];

			params[0] = strfile;

			int mThreadNum = 3;

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strFileOutPut = DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator;

			// Local name: the file name with the hash of its parent URL inserted before the extension
			String strBarCode = strfile.substring(0, strfile.lastIndexOf('/'));
			// Every dot in the name gets _hash inserted before it: tone.mp3 whose parent URL
			// hashes to 42 becomes tone_42.mp3, and my.tone.mp3 becomes my_42.tone_42.mp3. A
			// string with no slash makes substring(0, -1) throw.
			String strName = strfile.substring(strfile.lastIndexOf('/') + 1);
			strName = strName.replace(".", "_" + strBarCode.hashCode() + ".");
			strFileOutPut = strFileOutPut + strName;

			// strMP3File is set before the transfer starts, so actions on the options list use
			// this path from now on.
			strMP3File = strFileOutPut;
			boolean bExist = FileUtil.fileExist(strMP3File);

			if (bExist) {
				DownloadFinished();
			} else {
				params[1] = strFileOutPut;

				// The thread count travels as a string and is parsed back in doInBackground;
				// params hold source URL, target path and thread count in that order.
				params[2] = String.valueOf(mThreadNum);
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				// Posts the first progress message as 0%; it only shows if bIndownload is already
				// true when it is handled.
				myHandler.sendMessageDelayed(msg, 0);
				task.execute(params);
			}
		}
	}

	class QueryImgTask extends AsyncTask {

		/**
		 * Not an override of AsyncTask's progress callback: the polling thread calls it directly,
		 * so it runs on that thread and forwards the percentage as a SHOW_DIALOG message such as
		 * 45%. After cancel it closes the dialog instead.
		 */
		protected void onProgressUpdate(int progress) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = progress + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The flag becomes true only here, so the 0% message from download may be handled
			// first and skipped; the SHOW_DIALOG sent below, after the flag is set, shows the
			// dialog.
			bIndownload = true;
			MultiDownloadNew threads;

			String bookFolderTMP = DefUtils.strRingTemp;

			int mThreadNum = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];

			threads = new MultiDownloadNew(mThreadNum, (String) params[0],
					(String) params[1], bookFolderTMP);

			// Registered before start so stopAllThreads can reach it.
			synchronized (mThreadsList) { mThreadsList.add(threads); }


			threads.start();


			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			final MultiDownloadNew multiDownload = threads;
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					Date last = new Date();
					// Polls every 200 ms until the download reports 100 or the flag is cleared by
					// cancel or onDestroy.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());

						} catch (InterruptedException e) {
							// An interrupt posts -1, which MyHandler only logs; the loop keeps
							// polling.
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}

					Message msg = new Message();
					// Success needs 100% with the flag still set; then msg.obj carries the target
					// path and NOTIFY_DATA opens the options list.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {

						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj = strObj;
					} else {
						// -2 means cancelled or incomplete; the dialog is closed here and again
						// when the handler processes -2.
						msg.what = -2;

						dialog.dismiss();
					}
					myHandler.sendMessage(msg);

				}
			});

			tdDownload.start();
			// Returns as soon as the threads are started; completion is signalled by the polling
			// thread, not by the task finishing.
			return true;
		}
	}

	/**
	 * Runs on the main thread and turns messages from the download, preview and script threads
	 * into dialog changes. Only -2, NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG and SHARE_APK have
	 * cases; any other code is just logged.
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
		private static final int SHARE_APK = 20;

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
			case -2: {
				dialog.dismiss();
				break;
			}
			case NOTIFY_DATA: {
				// The options list opens for strMP3File, not msg.obj, so the two must still agree
				// when this message arrives.
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(
							RingLibrary.this,
							R.string.tip_download_end, 2000);
					toast
							.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();

				}

				break;
			}
			case SHOW_DIALOG: {
				Log.i(TAG, " show called 1 ");
				// Shown only while a download is flagged active, so a late progress message after
				// cancel cannot reopen the dialog; a missing obj shows 0%.
				if (dialog != null && bIndownload) {
					String str = (String) msg.obj;
					if (str == null) {
						str = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage(
							"Loading " + str);
					dialog.show();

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

			case SHARE_APK: {
				// Reopens the options list after a preview of the downloaded file stops or
				// finishes.
				DownloadFinished();
				break;
			}
			}
			super.handleMessage(msg);
		}
	}

}
