/*
 * Plays a list of audio files passed in by the launching intent, shows progress and elapsed time,
 * and lets the user step through, delete, or set the current file as a system ringtone,
 * notification or alarm sound, or as a contact's ringtone. One MediaPlayer is shared by the UI
 * listeners, a worker thread started by each play, and a once-started progress thread. The
 * activity's monitor serialises their use of the player. MyHandler carries time text back to the
 * UI thread. Each screen update also moves to the next wallpaper from a version-specific folder,
 * and onPause stores that position.
 */
package com.quarilio.butterfly.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.butterfly.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity {
	private ImageButton mBtnPrev, mBtnNext;
	private ProgressBar mProgressBar;
	private ImageButton mBtnPlay, mBtnStop, mBtnDelete, mBtnSet;
	private TextView mTvTime, mTvEnd;
	private TextView mTvName;
	/**
	 * Created in onCreate before initView, since initView attaches listeners to it; released only
	 * in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * When true, play() resumes the prepared player instead of loading the current file again;
	 * navigation and stop clear it.
	 */
	private boolean mbPause = false;
	private MyHandler mMyHandler;
	private String mstrCurTotalTime;
	/**
	 * Created once in initView and started by the first successful play(); onDestroy interrupts
	 * and joins it.
	 */
	private Thread mProgressThread = null;
	private final static String TAG = "RingPreviewerActivity";
	/**
	 * Entries come from the intent; each map holds the file path under "_dir" and the display
	 * title under "_title".
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Index into mlist; updateView hides prev and next at the ends, so the buttons keep it in
	 * range while the list is not empty.
	 */
	private int miCurIndex = 0;
	AdView adView;
	/**
	 * Row chosen in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;

	private ArrayList<String> wallList;
	private LinearLayout bkLayout;
	/**
	 * Current background bitmap, recycled by changeBackground before the next one is loaded.
	 */
	private Bitmap bmpBK;
	private Animation animation;
	/**
	 * Position in wallList of the wallpaper last shown; changeBackground advances it, and onPause
	 * saves it.
	 */
	private int iWallPos;

	/**
	 * Binds views, wires the buttons and player listeners, reads the first duration and builds the
	 * progress thread without starting it. Relies on previewPlayer, mMyHandler and mlist being set
	 * first.
	 */
	private void initView() {
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);
		mTvName = (TextView) findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getCurPlayerDuration stops playback, message 2 resets the labels, and updateView
				// then starts the new item; clearing mbPause makes play() load the new file rather
				// than resume.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				miCurIndex++;
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Playback is stopped before the dialog so the player is idle while the file is
				// copied and registered.
				stopPlay();
				onCreateDialog(1).show();
			}
		});
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops playback before the file under the player may be deleted.
				stopPlay();
				confirmDelete();
			}
		});
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				play();
			}
		});
		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
		});
		previewPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							// Fills the bar and resets the player so the next play() can set a new
							// data source, which MediaPlayer accepts only from the idle state.
							mProgressBar.setMax(100);
							mProgressBar.setProgress(100);
							previewPlayer.reset();
							// 设置播放按钮可见，停止按钮不可见
							mBtnPlay.setVisibility(View.VISIBLE);
							mBtnStop.setVisibility(View.INVISIBLE);
							mMyHandler.sendEmptyMessage(2);
						} catch (Exception x) {
						}
					}
				});
		previewPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						try {
							// Example: 50 percent of a 30000 ms bar gives 15000; the long cast
							// keeps percent times max from overflowing int on very long files.
							if (mbPause) {
								// do nothing
							} else {
								// Buffering percent is scaled to the bar, whose max is the duration
								// in milliseconds, and shown as its secondary progress.
								mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
							}
						} catch (Exception x) {
						}
					}
				});
		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		// Loads the current file only to read its duration, so the end label is filled before
		// playback starts.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// 这个线程不断刷新音频播放进度条
		mProgressThread = new Thread(new Runnable() {
			// Runs until interrupted: once a second it moves the bar and posts elapsed whole
			// seconds as message 1, e.g. 65432 ms becomes 65.
			@Override
			public void run() {
				// 每秒钟执行一次
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					} else {
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(message);
					try {
						// An interrupt from onDestroy makes sleep throw, which ends the loop; an
						// interrupt during the other steps is kept as the thread's flag and makes
						// the next sleep throw at once.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// 创建广告视图
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// 在布局中找到广告布局视图
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		// 向布局中增加广告视图
		layout.addView(adView);
		// 广告发起获取请求
		adView.loadAd(new AdRequest());

	}

	/**
	 * Acts only while playing; holds the activity monitor so it cannot overlap the load in play()
	 * or getCurPlayerDuration.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			// 设置播放按钮可见，停止按钮不可见
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Redraws for miCurIndex and starts playing it; with an empty list it hides the action buttons
	 * and plays nothing.
	 */
	private void updateView() {
		// Passing the saved position makes every call advance the wallpaper by one.
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
			if (miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			if (miCurIndex < mlist.size() - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
			}
			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		} else { // 如果播放列表没有歌曲，则不显示按钮
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);// 开始动画
	}

	/**
	 * Prepares the current file just to read its duration, then resets the player; returns "" if
	 * loading fails. Example: 185000 ms passes 185 seconds to FormatDuration.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");

		try {
			// 停止播放器播放
			stopPlay();
			// 读取歌曲
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			// Reset returns the player to idle so later setDataSource calls still work.
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	/*
	 * 播放
	 */

	private void play() {
		// 设置播放按钮不可见，停止按钮可见
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		// Loading runs off the UI thread so prepare() does not block it; the buttons are switched
		// first and restored by a posted task on failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Shares the activity monitor with stopPlay, getCurPlayerDuration and onDestroy,
				// so each one sees the player in a settled state.
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex)
								.get("_dir");

						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						if (iduration < 0)
							iduration = 0;
						// The bar's maximum is the duration in milliseconds, matching the
						// positions the progress thread writes; a negative duration is clamped to
						// 0.
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil
								.FormatDuration(iduration / 1000);
						// Reached on every fresh play, so only the first call starts the thread;
						// later calls skip it, since a Thread can be started only once.
						if (null != mProgressThread && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// Button changes are posted through the handler because this code runs on the
					// worker thread.
					mMyHandler.post(new Runnable() {
						public void run() {
							mBtnPlay.setVisibility(View.VISIBLE);
							mBtnStop.setVisibility(View.INVISIBLE);
						}
					});
				}
				}
			}
		}).start();
	}

	/**
	 * Reads the index and list from the intent, loads the wallpaper list and saved position, then
	 * builds the player and handler before initView, which needs both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");

		// deal background
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		// 读取壁纸的位置
		iWallPos = AppPreference.getWallPos();

		previewPlayer = new MediaPlayer();

		mMyHandler = new MyHandler();
		// Set before initView so the progress thread's length check never sees null.
		mstrCurTotalTime = "";

		initView();
		updateView();
		bkLayout.startAnimation(animation);// 开始动画

	}

	/**
	 * Asks for confirmation, then deletes the current file, drops its entry, keeps the index in
	 * range and shows the next item.
	 */
	private void confirmDelete() {
		// 判断一下当前文件是否为空
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		// An empty path is rejected before any dialog is shown.
		if (strFile.length() <= 0) {
			Toast toast = Toast.makeText(RingPreviewerActivity.this,
					R.string.msg_del_fail, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		DialogInterface.OnClickListener dialogOnlyListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {

					String strDir = (String) mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " + strDir);
					if (strDir.length() <= 0) {
						return;
					}
					File fileDelete = new File(strDir);
					try {
						// A failed delete() stops here with the entry kept; a missing file or an
						// exception only shows a failure toast and goes on.
						if (fileDelete.isFile() && fileDelete.exists()) {
							if (!fileDelete.delete()) {
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								return;
							}
							Toast toast = Toast.makeText(
									RingPreviewerActivity.this,
									R.string.msg_del_success, 1000);
							toast.show();
						} else {
							Toast toast = Toast.makeText(
									RingPreviewerActivity.this,
									R.string.msg_del_fail, 1000);
							toast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast toast = Toast.makeText(RingPreviewerActivity.this,
								R.string.msg_del_fail, 1000);
						toast.show();
					}

					// The entry is removed unless the file could not be deleted, so the list
					// and the index stay in step with what is shown.
					mlist.remove(miCurIndex);
					// Example: three entries with index 2 deleted leave two, so the index clamps
					// to 1; deleting the last entry leaves -1, and updateView then hides the
					// buttons.
					if (miCurIndex < 0) {
						miCurIndex = 0;
					}
					if(miCurIndex >= mlist.size()){
						miCurIndex = mlist.size()-1;
					}
					mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
					mMyHandler.sendEmptyMessage(2);
					updateView();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		DialogInterface.OnClickListener noDialogLister = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, dialogOnlyListener)
				.setNegativeButton(R.string.btn_cancel, noDialogLister)
				.setCancelable(true).show();
	}

	/**
	 * Resets the buttons and clears the pause flag even when nothing is playing, then stops the
	 * player.
	 */
	private void stopPlayControl() {
		// 设置播放按钮可见，停止按钮不可见
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);

		mbPause = false;
		stopPlay();
	}

	/**
	 * Called directly by the set button, so a new dialog is built each time; id 1 is the only id
	 * handled, and any other id returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			// Resetting to 0 preselects the first row and matches what the dialog shows if the
			// user presses OK without choosing.
			miSetType = 0;
			// 设置 单选列表
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							miSetType = item;
						}
					});
			// 设置确定按钮
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							File file = null;

							switch (miSetType) {
							case 0:
								String strFile1 = (String) mlist.get(miCurIndex)
										.get("_dir");
								file = new File(strFile1);
								// The short-circuit means a missing file is never copied or
								// registered.
								if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
									Toast toast = Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_ringtone_success,
													1000);
									toast.show();
									Log.i(TAG,
											"ringtone file.getAbsolutePath() = "
													+ file.getAbsolutePath());
								} else {
									Toast toast = Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_ring_failed, 1000);
									toast.show();
								}
								break;
							case 1:
								String strFile2 = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file3 = new File(strFile2);
								if (file3.isFile() && file3.exists() && addAndSetRingtone(file3,
											RingtoneManager.TYPE_NOTIFICATION)) {
									Toast toast = Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_notification_success,
													1000);
									toast.show();
									Log.i(TAG,
											miSetType
													+ "  ringtone file.getAbsolutePath() = "
													+ file3.getAbsolutePath());
								} else {
									Toast toast = Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_notification_failed,
													1000);
									toast.show();
								}
								break;
							case 2:
								String strFile3 = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file4 = new File(strFile3);
								if (file4.isFile() && file4.exists() && addAndSetRingtone(file4,
											RingtoneManager.TYPE_ALARM)) {
									Toast toast = Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_alarm_success, 1000);
									toast.show();
									Log.i(TAG,
											miSetType
													+ "  ringtone file.getAbsolutePath() = "
													+ file4.getAbsolutePath());
								} else {
									Toast toast = Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_alarm_failed, 1000);
									toast.show();
								}
								break;
							case 3:
								// The contact path does its own copy and registration and reports
								// its own errors.
								assingToContact();
								break;
							default:
								break;
							}

						}
					});
			// 设置取消按钮
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// 创建单选列表弹出框
			AlertDialog myAlertDialog = builder.create();
			return myAlertDialog;
		}
		return null;
	}

	/**
	 * Returns true only when registration gave a content URI, which is then made the system
	 * default for that type.
	 */
	private boolean addAndSetRingtone(File file, int type) {
		boolean is_ok = false;
		Uri mAlamRingtoneUri = addRingtone(file, type);
		if (mAlamRingtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type,
					mAlamRingtoneUri);
			is_ok = true;
		}
		return is_ok;
	}

	/**
	 * add ringtone file to external storage
	 * 
	 * @param file
	 *            ringtone music file
	 * @param type
	 *            music type
	 * @return ringtone content uri
	 */
	private Uri addRingtone(File file, int type) {
		// Copies the file into the type folder and records it in MediaStore; returns null on a
		// failed copy or any exception.
		Uri mAlamRingtoneUri = null;
		try {
			String toPath = copyMP3(getApplicationContext(), file, type);
			File mFile = new File(toPath);
			// Comparing lengths catches a copy that failed or was cut short, since copyMP3 returns
			// its path either way.
			if (mFile.length() != file.length())
				return null;
			ContentValues values = new ContentValues();
			values.clear();
			values.put(MediaStore.MediaColumns.DATA, mFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, mFile.getName());
			values.put(MediaStore.MediaColumns.SIZE, mFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// set music type
			if (type == RingtoneManager.TYPE_ALARM) {
				// Exactly one of the three type flags is set true; other types leave all four
				// flags unset.
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (type == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			// get external storage music content uri
			Uri mNewUri = MediaStore.Audio.Media.getContentUriForPath(mFile
					.getAbsolutePath());
			String absPath = mFile.getAbsolutePath();
			// remove old file info
			getContentResolver().delete(mNewUri,
					MediaStore.MediaColumns.DATA + "=?", new String[] { absPath });
			mAlamRingtoneUri = getContentResolver().insert(mNewUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mAlamRingtoneUri;
	}

	/**
	 * Builds the destination as strRingPath + "version/" + app version + "/" + type folder + file
	 * name, e.g. an alarm named a.mp3 goes under "alarm/a.mp3", and returns that path even if the
	 * copy throws.
	 */
	public static String copyMP3(Context c, File f, int type) {
		String strVersion = DefUtils.getAppVersion(c);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;

		// Any other type copies straight into the version folder.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		default:
			break;
		}
		String strName = f.getName();
		strDest += strName;
		try {
			File file = new File(strDest);
			// Creates the type folder on first use; copyFile is not relied on to make directories.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	/**
	 * On back, clears the pause flag and stops and resets the player before the default handling
	 * closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the current file as a ringtone and hands its content URI to ChooseContactActivity
	 * as intent data; shows "error" if registration or the launch fails.
	 */
	public void assingToContact()
	{
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		// 先拷贝到指定位置
		File f = new File(strFile);
		// The file is copied and registered as a ringtone so the contact screen gets a content URI.
		Uri uri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);

		try {
			if (uri != null) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(uri);
				startActivity(intent);
			} else {
				Toast toast = Toast.makeText(this, "error", 1000);
				toast.show();
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, "error", 1000);
			toast.show();
		}
	}

	/**
	 * Stops playback and saves the wallpaper position, so the next visit continues with the
	 * following image.
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		stopPlayControl();
		// 保存背景的position
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		synchronized (this) {
			// The progress thread is stopped and joined before release, so it no longer reads the
			// player's position once the player is released.
			mProgressThread.interrupt();
			try {
				mProgressThread.join();
			} catch (InterruptedException e) {
			}
			previewPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Returns full paths of .jpg and .jpeg files in strDir, matched without regard to case; empty
	 * if the folder is missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fSubs;
		if (fDir.exists()) {
			fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg")
							|| strLowerName.endsWith(".jpeg");
				}
			});

			// listFiles gives null when the directory cannot be read, so that case adds nothing.
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	/**
	 * Moves to the wallpaper after pos and makes it the background, or clears the background if
	 * there are no wallpapers or loading fails.
	 */
	private void changeBackground(int pos) {
		// Wraps around, e.g. with three wallpapers, pos 2 becomes 3 and then 3 % 3 = 0.
		pos++;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();

			// The layout has width 0 before its first layout pass, as in onCreate, so the screen
			// width is used instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				iWidth = dm.widthPixels;
			}

			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			bkLayout.setBackgroundDrawable(null);
		}
	}

	/**
	 * Created on the UI thread in onCreate, so its messages touch views there: 1 shows elapsed
	 * time, and 2 resets it to "0:00" and shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				if (null != mTvTime) {
					mTvTime.setText((CharSequence) message.obj);
				}
				break;
			// Sent after the current item changes or finishes, so mstrCurTotalTime must already
			// hold the new value.
			case 2:
				// 清空时间
				if (null != mTvTime) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
			default:
				break;
			}
			super.handleMessage(message);
		}
	}
}
