/*
 * Hosts a ringtone web page from one fixed host whose script, through the "apkshare" JavaScript
 * interface, previews a remote track or downloads one into a versioned folder under
 * DefUtils.strRingPath. A download runs in MultiDownloadNew threads started from QueryImgTask. A
 * watcher thread polls their progress and posts messages to MyHandler, which updates the progress
 * dialog and calls DownloadFinished once the file is complete. DownloadFinished offers setting the
 * file as ringtone, notification or alarm, assigning it to a contact, deleting it or playing it.
 * The shared field strMP3File carries the current path through all these steps, and bIndownload
 * tells every stage whether the download is still wanted.
 */
package com.quarilio.mostdownloaded.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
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

import com.quarilio.mostdownloaded.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity
{
	private static final String TAG = "MyLibrary";
	private WebView mWebView;
	/**
	 * dialog shows download progress and can cancel it; webloaddlg covers only the first page
	 * load.
	 */
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;

	/**
	 * Holds every MultiDownloadNew started by QueryImgTask. Access is synchronized on the list
	 * itself, because the task adds to it off the main thread while stopAllThreads walks and
	 * clears it.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * volatile so the watcher thread, the progress callback and the cancel button see each other's
	 * writes at once. It is true from the start of doInBackground until cancel or onDestroy clears
	 * it.
	 */
	private volatile boolean bIndownload = false;

	/**
	 * Index picked in the ring type list of the picker dialog. The OK handler maps 0 to ringtone,
	 * 1 to notification and 2 to alarm.
	 */
	private int miSetType = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		dialog = new ProgressDialog(this);
		// 设置可以取消
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The flag is cleared first so the watcher loop in QueryImgTask exits and
						// reports failure with -2 rather than success.
						bIndownload = false;
						stopAllThreads();
					}
				});

		// Stays null unless this screen was started by a search action.
		String quaryStr = null;
		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			quaryStr = intent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);

		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		// A search start loads no page, so the loading dialog is closed at once. Otherwise
		// onPageFinished in the client below closes it.
		if (quaryStr != null)
		{
			bSearch = true;
			webloaddlg.dismiss();
		} else
		{
			bSearch = false;
			// The start page path contains this app's package name, so the page fetched depends on
			// which package runs it.
			mWebView
					.loadUrl("http://www.tonehub.example/ringtone/"
							+ this.getPackageName() + "/index1.html");
		}
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehub.example".equals(Uri.parse(url).getHost()))
				{
					// 外部链接交给系统打开
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else
				{
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}

		});

		// The page calls apkshare.audit(url) to stream a preview and apkshare.download(url) to
		// fetch a file.
		DemoJSInterface jsinterface = new DemoJSInterface();
		// "apkshare" is the interface name used in html page file.
		mWebView.addJavascriptInterface(jsinterface, "apkshare");

	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so a watcher still polling treats the
		// download as abandoned. Both preview players are released here and nowhere else.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		// Item id 5 sits beside the inflated shared menu and is handled in onOptionsItemSelected.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);

		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass result is dropped and true is returned, so every selection counts as
		// handled.
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
		case 5:
			this.onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		// Home reloads the same start page that onCreate loads when no search query was given.
		case R.id.home:
			mWebView
					.loadUrl("http://www.tonehub.example/ringtone/"
							+ this.getPackageName() + "/index1.html");
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history. Only when there is none does it fall through to
		// the default, which closes the screen. The bSearch branch just clears the flag before
		// doing the same.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mWebView.canGoBack())
			{
				mWebView.goBack();// 返回前一个页面
				return true;
			} else if (bSearch)
			{
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem()
	{
		// Asks before closing this screen: OK finishes the activity, and Cancel only closes the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(
						getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// 点击确定按钮之后要执行的事件程序
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
							}
						}).show();
	}

	public boolean removeThread(Thread curThread)
	{
		return false;
	}

	/**
	 * Asks each live MultiDownloadNew to stop, then empties the list, all under the list lock so
	 * QueryImgTask cannot add a thread midway. Threads that have already ended are just dropped.
	 * Callers clear bIndownload first so the progress watcher ends too.
	 */
	public void stopAllThreads()
	{
		synchronized (mThreadsList) {
		int iIndex = 0;
		while (iIndex < mThreadsList.size())
		{
			MultiDownloadNew curTread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curTread != null && curTread.isAlive())
			{
				curTread.stopRun();
			}
			iIndex++;
		}

		mThreadsList.clear();
		}
	}

	/**
	 * Runs when strMP3File names a complete local file: after a finished download, when download
	 * finds the file already present, and again each time a local preview ends or is stopped. The
	 * media scan broadcast lets MediaStore index the file so assingToContact can later find it by
	 * path.
	 */
	public void DownloadFinished()
	{
		// 更新媒体库
		this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

		// The title is the file name with every underscore removed: a download saved as
		// tone_42.mp3 is shown as tone42.mp3.
		String mp3name = strMP3File.substring(strMP3File.lastIndexOf('/') + 1)
				.replaceAll("_", "");

		AlertDialog d;

		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(mp3name); // 设置对话框标题

		// which follows the order of the set_ring_option array: 0 opens the ring type picker, 1
		// assigns to a contact, 2 deletes after confirming, 3 plays the local file.
		b.setItems(R.array.set_ring_option,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
						{
							// 设置为：手机铃声
							onCreateDialog(1).show();
							break;
						}
						case 1:
						{
							Log.i(TAG, "MyLibrary.this.strMP3File = "
									+ strMP3File);

							assingToContact(strMP3File);
							break;
						}
						case 2:
						{
							// 删除
							confirmDelete();
						}
							break;
						case 3:
						{
							// 预览
							if (null == mStreamingProgressDlgPrev)
							{
								// Built on the first local preview and reused for later ones.
								mStreamingProgressDlgPrev = new ProgressDialog(
										RingLibrary.this);

								String mp3name = strMP3File
										.substring(
												strMP3File.lastIndexOf('/') + 1)
										.replaceAll("_", "");

								mStreamingProgressDlgPrev.setTitle(mp3name);
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev.setButton(
										getString(R.string.btn_stop),
										new DialogInterface.OnClickListener()
										{
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												// Stop halts and resets the player, then message 20
												// makes the handler call DownloadFinished, which
												// reopens this options list.
												previewPlayerPrev.stop();
												previewPlayerPrev.reset();

												Message m = new Message();
												m.what = 20;
												myHandler.sendMessageDelayed(m,
														0);
											}
										});
							}

							// The title is set again for every preview because the dialog object
							// is kept from the first one.
							String mp3name = strMP3File
									.substring(strMP3File.lastIndexOf('/') + 1)
									.replaceAll("_", "");
							mStreamingProgressDlgPrev.setTitle(mp3name);

							mStreamingProgressDlgPrev.show();

							// prepare blocks until the file is ready, so playback runs on its own
							// thread. The completion listener is attached after start. When
							// playback ends it closes the dialog and posts message 20, bringing
							// the options list back.
							new Thread(new Runnable()
							{
								public void run()
								{
									try
									{
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();

										previewPlayerPrev
												.setOnCompletionListener(new OnCompletionListener()
												{
													public void onCompletion(
															MediaPlayer mp)
													{
														try
														{
															mStreamingProgressDlgPrev
																	.dismiss();
															previewPlayerPrev
																	.reset();

															Message m = new Message();
															m.what = 20;
															myHandler
																	.sendMessageDelayed(
																			m,
																			0);

														} catch (Exception e)
														{
														}
													}
												});
									} catch (Exception e)
									{
										mStreamingProgressDlgPrev.dismiss();
									}

								}
							}).start();

							break;
						}
						}
					}
				});

		d = b.create();
		d.show();
	}

	/**
	 * Only id 1 builds a dialog, the ring type picker; every other id gives null. The OK handler
	 * reads whichever entry was picked last.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id)
		{
		case 1:
			// Reset so that pressing OK without touching the list applies entry 0, the entry the
			// list shows as checked.
			miSetType = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title)

					.setSingleChoiceItems(R.array.ring_types, 0,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									miSetType = whichButton;
								}
							})

					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									// The three cases differ only in the last argument to copyMP3,
									// which IS_* flag is true and which RingtoneManager type is
									// set. Each case returns after its success toast, so its
									// failure toast shows only when strMP3File is not an existing
									// regular file.
									switch (miSetType)
									{
									case 0:
									{
										File file = new File(strMP3File);
										String ringPath = "";
										if (file.isFile() && file.exists())
										{
											// copyMP3 yields the path of the copy that gets
											// registered. The row is keyed by that path, while
											// TITLE and SIZE come from the source file.
											ringPath = RingPreviewerActivity
													.copyMP3(
															RingLibrary.this,
															file, 1);

											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(
													MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(
													MediaStore.Audio.Media.IS_RINGTONE,
													true);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(
													MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(ringPath);

											// Any earlier MediaStore row with the same path is
											// deleted before the insert, so choosing the same file
											// again does not add a second row for it.
											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[]
															{ ringPath });

											Uri newUri = getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
															values);

											// The newly inserted row's URI becomes the system
											// default ringtone.
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_RINGTONE,
															newUri);

											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ringtone_success,
													1000).show();
											return;
										}

										Toast.makeText(RingLibrary.this,
												R.string.tip_set_ring_failed,
												1000).show();
										break;
									}
									case 1:
									{
										File file = new File(strMP3File);
										String ringPath = "";
										if (file.isFile() && file.exists())
										{
											// The same steps as the ringtone case, with the copy
											// and its row marked as a notification.
											ringPath = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															file, 2);

											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(
													MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(
													MediaStore.Audio.Media.IS_RINGTONE,
													false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													true);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(
													MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(ringPath);

											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[]
															{ ringPath });

											Uri newUri = getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
															values);

											// The new row becomes the default notification sound.
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_NOTIFICATION,
															newUri);

											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_notification_success,
													1000).show();
											return;
										}

										Toast.makeText(
												RingLibrary.this,
												R.string.tip_set_notification_failed,
												1000).show();

										break;
									}
									case 2:
									{
										File file = new File(strMP3File);
										String ringPath = "";
										if (file.isFile() && file.exists())
										{
											// The same steps again, with the copy and its row
											// marked as an alarm.
											ringPath = RingPreviewerActivity
													.copyMP3(
															getApplicationContext(),
															file, 4);

											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(
													MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(
													MediaStore.Audio.Media.IS_RINGTONE,
													false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													true);
											values.put(
													MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(ringPath);

											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[]
															{ ringPath });

											Uri newUri = getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
															values);

											// The new row becomes the default alarm sound.
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_ALARM,
															newUri);

											Toast.makeText(RingLibrary.this,
													R.string.tip_set_alarm_success,
													1000).show();
											return;
										}

										Toast.makeText(RingLibrary.this,
												R.string.tip_set_alarm_failed,
												1000).show();

										break;
									}
									default:
									}

								}
							})

					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
								}
							});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	private void confirmDelete()
	{
		// Deletes strMP3File only after Yes, and only when it is an existing regular file that
		// DefUtils.isInRingFolder accepts. In any other case, or if the check throws, the failure
		// toast shows.
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
				R.string.title_notice).setMessage(R.string.msg_del);
		b.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							String fileToDel = strMP3File;

							// An empty path shows no toast at all. The outer catch keeps a null
							// strMP3File from escaping the click handler.
							if (fileToDel.length() > 0)
							{

								File file = new File(fileToDel);
								try
								{
									if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file))
									{
										file.delete();
										Toast
												.makeText(
														RingLibrary.this,
														R.string.msg_del_success,
														1000).show();
									} else
									{
										Toast
												.makeText(
														RingLibrary.this,
														R.string.msg_del_fail,
														1000).show();
									}

								} catch (Exception e)
								{
									e.printStackTrace();

									Toast.makeText(RingLibrary.this,
											R.string.msg_del_fail, 1000)
											.show();
								}

							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}

				})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{

							}
						}).setCancelable(true).show();
	}

	/**
	 * Created as a field on the main thread, so its messages run there. That lets download and
	 * preview threads drive the dialogs through it.
	 */
	class MyHandler extends Handler
	{
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		@Override
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what)
			{
			// Sent by the watcher in QueryImgTask when its loop ends without 100 percent, or after
			// the download was cancelled.
			case -2:
				// 下载失败
				dialog.dismiss();
				break;
			// Sent only after the watcher saw 100 percent with bIndownload still set. It closes
			// the progress dialog, tells the user, then opens the options list.
			case NOTIFY_DATA:
				if (dialog != null)
				{
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();
				}

				break;
			case SHOW_DIALOG:
				// 显示下载菊花
				Log.i(TAG, " show called 1 ");
				// Skipped once bIndownload is false, so a late progress message after a cancel
				// does not bring the dialog back. A message with no text, as doInBackground sends,
				// reads "Loading 0%".
				if (dialog != null && bIndownload)
				{
					String info = (String) msg.obj;
					if (info == null)
					{
						info = "0%";
					}

					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + info);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				// 去掉下载菊花
				if (dialog != null)
				{
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			// Posted after a local preview finishes or is stopped, to show the options list again.
			case 20:
			{
				DownloadFinished();
				break;
			}

			default:
				break;
			}
			super.handleMessage(msg);
		}

		private void showMyDialog()
		{
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog()
		{
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged()
		{
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

	}

	private MyHandler myHandler = new MyHandler();

	/**
	 * previewPlayer streams remote previews started by the page through audit; previewPlayerPrev
	 * plays the local file from the options list. Each player is reset before every use.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg;

	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlgPrev;

	/**
	 * True while the screen was started from a search instead of the start page; back clears it.
	 */
	private boolean bSearch = false;

	/**
	 * The current track: a remote URL after audit, or a local path under DefUtils.strRingPath
	 * after download. DownloadFinished and every option it offers read this field, so a new audit
	 * or download changes what an options list still open acts on.
	 */
	private String strMP3File;

	private String mStrPath = DefUtils.strRingPath;

	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = 11;
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// Opens the search bar prefilled with "search" and that text selected, so typing replaces
		// it. Returning true reports the request as handled.
		startSearch("search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// The new intent is stored so that later getIntent calls see it rather than the one that
		// first started the screen.
		setIntent(intent);
		handleIntent(intent);
	}

	class DemoJSInterface
	{
		/**
		 * Streams mp3Url from the network without saving it, and stores it in strMP3File, so an
		 * options list opened afterwards acts on this URL.
		 */
		public void audit(String mp3Url)
		{
			Log.i(TAG, "-----audit---------------------- " + mp3Url);
			strMP3File = mp3Url;

			if (null == mStreamingProgressDlg)
			{
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
			}

			// The title is the last path segment. A URL with no slash is used whole, since
			// lastIndexOf returns -1 and substring then starts at 0.
			String title = mp3Url.substring(mp3Url.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(title);

			mStreamingProgressDlg.show();

			// Same playback pattern as the local preview, but completion here only closes the
			// dialog and does not reopen the options list.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Log.i(TAG, "strMP3File = " + strMP3File);

						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer
								.setOnCompletionListener(new OnCompletionListener()
								{
									public void onCompletion(
											MediaPlayer mp)
									{
										try
										{
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
											Log.i(TAG,
													"audit onCompletion called");
										} catch (Exception e)
										{
										}
									}
								});

					} catch (Exception e)
					{
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}

				}
			}).start();
		}

		public void download(String urlin)
		{
			QueryImgTask downloadtask = new QueryImgTask();
			String url = urlin;

			String upperPath = DefUtils.getAppVersion(getApplicationContext());
			String ringname = DefUtils.strRingPath + "version"
					+ File.separator + upperPath + File.separator;

			String URI = url.substring(0, url.lastIndexOf('/'));
			String name = url.substring(url.lastIndexOf('/') + 1);
			name = name.replace(".", "_" + URI.hashCode() + ".");

			ringname = ringname + name;

			strMP3File = ringname;
			// 检查文件是否存在
			if (FileUtil.fileExist(strMP3File))
			{
				// An existing file skips the download and goes straight to the options list.
				DownloadFinished();

			} else
			{
				// 开始下载手机铃声
				Object[] taskParams = new Object[3];
				// Parameters travel as strings: the link, the target path and the thread count 3,
				// which doInBackground parses back to an int.
				taskParams[0] = url;
				taskParams[1] = ringname;
				taskParams[2] = String.valueOf(3);
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);

				downloadtask.execute(taskParams);
			}
		}
	}

	/**
	 * doInBackground only starts the download and a watcher thread, then returns at once.
	 * Completion is reported by that watcher through MyHandler, not through onPostExecute.
	 */
	class QueryImgTask extends AsyncTask
	{

		/**
		 * Called directly by the watcher every 200 ms, not through publishProgress; its int
		 * parameter does not match the AsyncTask varargs method. It posts the percentage as text
		 * while the download is still wanted.
		 */
		protected void onProgressUpdate(int value)
		{
			if (!bIndownload)
			{
				dialog.dismiss();
			} else
			{
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = value + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Marks the download as wanted; the cancel button and onDestroy clear it.
			bIndownload = true;

			// The temporary folder is handed to MultiDownloadNew together with the thread count,
			// the link and the final path.
			String bookFolderTMP = DefUtils.strRingTemp;

			int startThread = Integer.parseInt((String) params[2]);

			String downloadLink = (String) params[0];
			String filename = (String) params[1];
			System.out.println(downloadLink);
			System.out.println(filename);
			System.out.println(bookFolderTMP);

			final String strObj = (String) params[1];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);

			// Registered before start so stopAllThreads can reach it as soon as it runs.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }

			multiDownload.start();

			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			// Polls getPercntInt every 200 ms until it reaches 100 or bIndownload turns false.
			// Success needs both 100 and the flag still set; otherwise -2 is sent, so a cancel
			// right at 100 percent still counts as failure.
			final Thread download = new Thread(new Runnable()
			{
				public void run()
				{
					new Date().getTime();

					// 判断是否需要继续下载
					while (multiDownload.getPercntInt() < 100 && bIndownload)
					{
						// 每200毫秒更新一次进度
						try
						{
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e)
						{
							// 下载失败
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}

					// 下载结束
					Message msg = new Message();
					if (multiDownload.getPercntInt() == 100 && bIndownload)
					{
						// 下载结束
						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj = strObj;
					} else
					{
						// 下载失败
						msg.what = -2;

						dialog.dismiss();
					}

					myHandler.sendMessage(msg);

				}
			});

			download.start();

			// Returns at once; the watcher thread outlives this call.
			return true;
		}

	}

	/**
	 * Finds the file in external MediaStore audio by path and passes its content URI to
	 * ChooseContactActivity, which writes it as a contact's ringtone. If no row matches, the file
	 * is first registered as a ringtone entry and the new row's URI is passed instead. A missing
	 * file only shows an error toast.
	 */
	public void assingToContact(String strFile)
	{
		final String strF = strFile;
		int ringdroidId = 0;

		// The pattern "%" plus the path matches any DATA value ending with that path, and the
		// first row returned wins. Its id is read from the first column of the full projection.
		Cursor ringdroidCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.DATA + " like ?", new String[]
				{ "%" + strF }, null);

		Log.i(TAG, "strFile = " + strF);

		if (ringdroidCursor.getCount() > 0)
		{
			ringdroidCursor.moveToFirst();
			ringdroidId = ringdroidCursor.getInt(0);
			ringdroidCursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ""
							+ ringdroidId);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(RingLibrary.this, ChooseContactActivity.class);
			RingLibrary.this.startActivity(intent);
		} else
		{
			ringdroidCursor.close();
			File file = new File(strF);
			if (file.exists())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				// The row goes into the table getContentUriForPath picks for this path, internal
				// or external. Any earlier row with the same absolute path is removed before the
				// insert.
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
						.getAbsolutePath());

				String keyword = file.getAbsolutePath();
				getContentResolver()
						.delete(uri, MediaStore.MediaColumns.DATA + "=?",
								new String[]
								{ keyword });

				Uri newUri = getContentResolver().insert(uri, values);

				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(RingLibrary.this, ChooseContactActivity.class);
				RingLibrary.this.startActivity(intent);
			} else
			{
				Toast.makeText(RingLibrary.this, "error", 1000).show();

				Log.i(TAG, "error");
			}
		}
	}
}
