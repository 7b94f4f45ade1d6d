/*
 * Previews a list of audio files handed in by the launching intent: it plays the current file with
 * one MediaPlayer, steps through the list, deletes files, and installs the current file as the
 * default ringtone, notification or alarm sound, or hands it to a contact picker. The list and
 * start index come from the "cur_list" and "cur_index" extras, and each entry is a map whose
 * "_dir" holds a file path and "_title" the shown name. updateView is the hub: it advances a
 * rotating wallpaper background, sets the navigation buttons and calls play, which prepares and
 * starts the player on a worker thread under the activity's lock. A single progress thread,
 * started by the first successful play, polls the player once a second and passes formatted times
 * to MyHandler on the UI thread. Setting a sound copies the file into a per-type folder, replaces
 * its MediaStore row and points RingtoneManager at the inserted URI.
 */
package com.quarilio.SMS.ring;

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
import com.quarilio.SMS.R;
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
	private static final String TAG = "RingPreviewerActivity";

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mTvName;

	private TextView mTvTime;
	private TextView mTvEnd;
	private ProgressBar mProgressBar;

	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;

	/**
	 * Read from the "cur_list" extra; updateView tests it for null and empty before indexing it.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * One player is reused for every file; each reset returns it to the idle state so
	 * setDataSource can be called again.
	 */
	private MediaPlayer previewPlayer;
	private MyHandler mMyHandler;

	/**
	 * When true, play() resumes the already loaded source with start() instead of reloading, and
	 * buffering updates are ignored; navigation, Stop and Back all clear it.
	 */
	private boolean mbPause = false;
	private Thread mProgressThread = null;
	/**
	 * Formatted total length of the current file, shown in mTvEnd by message 2; empty when the
	 * duration could not be read.
	 */
	private String mstrCurTotalTime;

	/**
	 * Position of the current entry in mlist; after the last entry is deleted it is -1.
	 */
	private int miCurIndex;

	private LinearLayout bkLayout;
	private Animation animation;

	/**
	 * Choice made in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact, matching
	 * the switch in onCreateDialog.
	 */
	private int miSetType;

	private ArrayList<String> wallList;
	/**
	 * Index into wallList of the wallpaper last shown; read from and written back to AppPreference
	 * so the rotation continues across visits.
	 */
	private int iWallPos;
	/**
	 * Bitmap behind the current background drawable; it is recycled before a new one is loaded.
	 */
	private Bitmap bmpBK;

	/**
	 * onCreate must create previewPlayer, mMyHandler and mlist before this runs, because it
	 * registers player listeners and reads the current file's duration.
	 */
	private void initView() {
		// background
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
			public void onClick(View v) {
				// Prev is hidden at index 0, so this never goes below 0 from the button.
				miCurIndex--;
				// Clearing the pause flag makes play() load the new file rather than resume the
				// old source.
				if (mbPause) {
					mbPause = false;
				}

				// getCurPlayerDuration stops current playback and loads the new file only to read
				// its length; message 2 then resets the labels and updateView starts playing it.
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
			public void onClick(View v) {
				// Playback is stopped so the chosen file is not held open while it is copied and
				// registered.
				stopPlay();
				onCreateDialog(1).show();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlay();
				confirmDelete();
			}
		});

		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
		});

		// On completion the bar is shown full and the player reset to idle, so the next Play can
		// call setDataSource again.
		previewPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer pPlayer) {
						try {
							mProgressBar.setMax(100);
							mProgressBar.setProgress(100);
							previewPlayer.reset();
							mBtnPlay.setVisibility(View.VISIBLE);
							mBtnStop.setVisibility(View.INVISIBLE);
							mMyHandler.sendEmptyMessage(2);
						} catch (Exception e) {
						}
					}
				});

		previewPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						try {
							if (mbPause)
								return;
							// The percentage is scaled to the bar's max, which is in milliseconds,
							// e.g. 40 percent of a 180000 ms max gives 72000; the long cast keeps
							// percent times max from overflowing int for long files.
							mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
						} catch (Exception e) {
						}
					}
				});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);

		// The duration is read before any playback starts; it stays empty if the file cannot be
		// prepared.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// The thread ticks once a second until it is interrupted in onDestroy. It sets the bar to the
		// position in milliseconds and posts the formatted seconds as message 1. A Thread object
		// can be started only once, so play() starts it on the first play only.
		mProgressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Despite its name this holds milliseconds, the same unit as the bar's max set
					// in play(); dividing by 1000 below gives whole seconds, e.g. 65400 ms is
					// formatted from 65.
					int iSeconds = previewPlayer.getCurrentPosition();

					mProgressBar.setProgress(iSeconds);

					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil.FormatDuration((iSeconds / 1000));
					} else {
						message.obj = OtherUtil.FormatDuration((iSeconds / 1000));
					}
					mMyHandler.sendMessage(message);

					// An interrupt, whether it arrives during the sleep or just before it, makes
					// sleep throw, and the return ends the thread so onDestroy's join can finish.
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				} 
			}
		});
		 // Create the adView
	    adView = new AdView(this, AdSize.BANNER, "a150454be67997a");
	    // Add the adView to it
	    LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
	    layout.addView(adView);
	  
	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	}
	AdView adView;

	 
	/**
	 * Shares the activity lock with the play worker, getCurPlayerDuration and onDestroy, so it
	 * cannot interleave with a prepare or release; it acts only while the player is actually
	 * playing.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Every call advances the background by one wallpaper and, when entries exist, starts playing
	 * the current one.
	 */
	private void updateView() {
		changeBackground(iWallPos);

		if (mlist != null && mlist.size() > 0) {
			if (miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}

			// For example with 3 entries and index 2, Prev stays visible and Next is hidden; with
			// 1 entry both are hidden.
			if (miCurIndex < mlist.size() - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
			}

			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		} else {
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}

		bkLayout.startAnimation(animation);
	}

	/**
	 * Loads the current file, prepares it to learn its length, then resets the player to idle; the
	 * result is whole seconds formatted, or an empty string when prepare fails with an IO or state
	 * error. Any playback in progress is stopped as a side effect.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");

		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();

			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();

			return OtherUtil.FormatDuration((iDuration / 1000));
		} catch (IllegalStateException e) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}

		return "";
	}

	/**
	 * The file is prepared and started off the UI thread because prepare() blocks. On any failure,
	 * for example a missing file or a player that is not idle, the player is reset and Play shows
	 * again.
	 */
	private void play() {
		// The buttons flip at once on the UI thread; the failure path below restores them.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock keeps stopPlay, getCurPlayerDuration and onDestroy's release from
				// touching the player mid-prepare.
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

						int duration = previewPlayer.getDuration();

						// A negative duration is clamped so the bar's max is never negative.
						if (duration < 0) {
							duration = 0;
						}

						mProgressBar.setMax(duration);
						mstrCurTotalTime = OtherUtil
								.FormatDuration(duration / 1000);
						// A Thread in state NEW has never been started, so later plays skip the
						// start, which would otherwise throw.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// The buttons are views, so restoring them is posted to the handler's UI
					// thread rather than done on this worker.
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
	 * Order matters: extras and wallpapers are read, then the player and handler are created,
	 * because initView uses both and updateView then starts playback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);

		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = getIntent();
		// Without the extra the index defaults to 0.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are looked up in a folder named after the current app version under
		// DefUtils.strWallPath.
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		iWallPos = AppPreference.getWallPos();

		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();

		mstrCurTotalTime = "";

		initView();
		updateView();

		bkLayout.startAnimation(animation);
	}

	/**
	 * Created on the UI thread in onCreate, so its messages update views there. Message 1 carries
	 * the formatted position; message 2 resets the position to 0:00 and shows mstrCurTotalTime.
	 * Other codes are ignored.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTvTime != null) {
					String strPosition = (String) msg.obj;
					mTvTime.setText(strPosition);
				}
				break;
			case 2:
				if (mTvTime != null) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * An empty path is rejected before the dialog is shown.
	 */
	private void confirmDelete() {
		String strFilePath = (String) mlist.get(miCurIndex).get("_dir");
		if (strFilePath.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del); // 提示

		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The path is read again at click time from the current index.
						try {
							String strDir = (String) mlist.get(miCurIndex)
									.get("_dir");

							Log.i(TAG, "confirmDelete: " + strDir);

							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									// Deleting requires a regular file that exists; otherwise a
									// failure toast is shown.
									if (file.isFile() && file.exists()) {
										if (!file.delete()) {
											Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
											return;
										}
										Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_success, 1000)
												.show();
									} else {
										Toast
												.makeText(
														RingPreviewerActivity.this,
														R.string.msg_del_fail,
														1000).show();
									}

								} catch (Exception ex) {
									ex.printStackTrace();
									Toast.makeText(RingPreviewerActivity.this,
											R.string.msg_del_fail, 1000).show();
								}

								// The entry is removed unless deleting the file failed. When the
								// last entry is removed, the index is clamped to size minus 1. If
								// that leaves an empty list, the index becomes -1 and updateView
								// takes its empty-list branch.
								mlist.remove(miCurIndex);
								if (miCurIndex < 0)
									miCurIndex = 0;

								// For example removing index 2 of 3 entries leaves size 2, so the
								// index becomes 1.
								if (miCurIndex >= mlist.size())
									miCurIndex = mlist.size() - 1;

								// The duration is only read when entries remain, since
								// getCurPlayerDuration indexes mlist.
								mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
								mMyHandler.sendEmptyMessage(2);
								updateView();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}

	/**
	 * Resets the buttons and the pause flag even when nothing is playing, so the next Play loads
	 * the file afresh; used by the Stop button and onPause.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;

		stopPlay();
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null. Called directly from the Set button,
	 * so each press builds a new dialog.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);
			// Reset so it matches the preselected first item; pressing OK without choosing sets a
			// ringtone.
			miSetType = 0;
			builder
			.setSingleChoiceItems(
					R.array.ring_types_a,
					miSetType,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							miSetType = which;
						}
					})
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									File file = null;
									String strFile;
									// Cases 0 to 2 run the same check-copy-register steps with a
									// different RingtoneManager type and messages; case 3 hands
									// over to the contact flow.
									switch (miSetType) {
									case 0:
										strFile = (String) mlist
										.get(miCurIndex)
										.get(
												"_dir");
										file = new File(
												strFile);
										if (file
												.isFile()
												&& file
												.exists()
												&& addAndSetRingtone(
													file,
													RingtoneManager.TYPE_RINGTONE)) {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_ringtone_success,
													1000)
													.show();
											Log
											.i(
													TAG,
													"ringtone file.getAbsolutePath() = "
													+ file
													.getAbsolutePath());
										} else {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_ring_failed,
													1000)
													.show();
										}
										break;
									case 1:
										strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
										file = new File(strFile);
										if (file
												.isFile()
												&& file
												.exists()
												&& addAndSetRingtone(
													file,
													RingtoneManager.TYPE_NOTIFICATION)) {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_notification_success,
													1000)
													.show();
											Log
											.i(
													TAG,
													miSetType
													+ "  ringtone file.getAbsolutePath() = "
													+ file
													.getAbsolutePath());
										} else {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_notification_failed,
													1000)
													.show();
										}
										break;
									case 2:
										strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
										file = new File(strFile);
										if (file
												.isFile()
												&& file
												.exists()
												&& addAndSetRingtone(
													file,
													RingtoneManager.TYPE_ALARM)) {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_alarm_success,
													1000)
													.show();
											Log
											.i(
													TAG,
													miSetType
													+ "  ringtone file.getAbsolutePath() = "
													+ file
													.getAbsolutePath());
										} else {
											Toast
											.makeText(
													RingPreviewerActivity.this,
													R.string.tip_set_alarm_failed,
													1000)
													.show();
										}
										break;
									case 3:
										assingToContact();
										break;
									}
								}
							})
					.setNegativeButton(
							R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Returns true only when the file was registered and the system default for iRingType was
	 * pointed at the new URI.
	 */
	private boolean addAndSetRingtone(File file, int iRingType) {
		boolean bRes = false;
		// 根据歌曲路径添加到铃声库中

		Uri ringtoneUri = addRingtone(file, iRingType);
		if (ringtoneUri != null) {
			// 设置默认铃声
			RingtoneManager.setActualDefaultRingtoneUri(this, iRingType,
					ringtoneUri);
			bRes = true;
		}

		return bRes;
	}

	/**
	 * Returns the inserted MediaStore URI, or null when the copy is incomplete or any step throws.
	 */
	private Uri addRingtone(File file, int iRingType) {
		Uri uri = null;
		try {
			// 将铃声copy到指定目录
			String strDest = copyMP3(getApplicationContext(), file, iRingType);
			File destFile = new File(strDest);
			// A size mismatch means the copy did not complete, so nothing is registered.
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile
					.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// Exactly one of the alarm, notification and ringtone flags is set true for the three
			// known types, and IS_MUSIC is false; any other type leaves these flags unset.
			if (iRingType == RingtoneManager.TYPE_ALARM) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iRingType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iRingType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			// The content URI is chosen from the path, so the row goes into the internal or
			// external audio table that matches where the copy lives.
			Uri uriTarget = MediaStore.Audio.Media
					.getContentUriForPath(destFile.getAbsolutePath());

			// 从铃声库中删除
			String absolutePath = destFile.getAbsolutePath();
			// Deleting any row with the same data path first means setting the same file again
			// does not leave duplicate entries.
			getContentResolver().delete(uriTarget,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { absolutePath });
			// 添加铃声
			uri = getContentResolver().insert(uriTarget, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Copies src into a per-type folder under the version folder and returns the destination path
	 * even when the copy failed, so callers must check the result; e.g. a ringtone named a.mp3
	 * goes to strRingPath + "version/" + version + "/ringtone/a.mp3". An unknown type puts the
	 * file directly in the version folder.
	 */
	public static String copyMP3(Context context, File src, int iRingType) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		switch (iRingType) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest = strDest + "ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest = strDest + "notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest = strDest + "alarm/";
			break;
		default:
			break;
		}

		strDest = strDest + src.getName();

		File file;
		try {
			file = new File(strDest);
			// Missing parent folders are created before copying.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			FileUtil.copyFile(src.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player directly before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the current file in MediaStore as a ringtone without changing the system default,
	 * then opens ChooseContactActivity with the new URI as its data.
	 */
	public void assingToContact() {
		stopPlay();
		Uri ringtoneUri = null;
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);

		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this,
						ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else {
				Toast.makeText(RingPreviewerActivity.this, "error", 1000)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");

		// Playback stops whenever the activity leaves the foreground.
		stopPlayControl();

		// Saving the wallpaper index lets the next visit continue the rotation.
		AppPreference.putWallPos(iWallPos);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The lock keeps any play worker from using the player while it is released.
		synchronized (this) {
			// Interrupting an unstarted thread has no effect and joining it returns at once, so
			// this also works when play never succeeded.
			mProgressThread.interrupt();
			try {
				// Waiting for the progress thread to end keeps it from polling a released player.
				mProgressThread.join();
			} catch (InterruptedException e) {
			}
			previewPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Returns absolute paths of .jpg and .jpeg files, case-insensitive, in the order listFiles
	 * gives; the list is empty when the folder is missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// 创建一个基础文件筛选器
			FilenameFilter fFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String strLowerName = name.toLowerCase();

					if (strLowerName.endsWith(".jpg")
							|| strLowerName.endsWith(".jpeg")) {
						return true;
					} else
						return false;
				}
			};
			// 使用刚定义的筛选器过滤当前子目录下的文件
			File[] fSubs = fDir.listFiles(fFilter);
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	/**
	 * Shows the wallpaper one after iIndex, wrapping around, and stores its position in iWallPos;
	 * e.g. with 3 wallpapers and iIndex 2, (2 + 1) % 3 gives 0.
	 */
	private void changeBackground(int iIndex) {
		iIndex += 1;

		// The old bitmap is recycled first, so with no wallpapers the background ends up cleared.
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}

		if (wallList.size() > 0) {
			iWallPos = iIndex % wallList.size();

			String strBackFile = wallList.get(iWallPos);

			int iWidth = bkLayout.getWidth();
			// Before layout the view width is 0, so the display width is used to size the decoded
			// bitmap.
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
}
