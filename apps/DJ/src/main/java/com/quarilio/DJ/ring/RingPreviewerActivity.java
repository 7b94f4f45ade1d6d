/*
 * Shows audio files from a list passed in the launching intent one at a time, plays them through
 * one shared MediaPlayer, and lets the user step through them, delete one, or register it as
 * ringtone, notification, alarm or contact ringtone. The list, the current index and the player
 * are shared by the UI thread, a per-play worker thread and a progress thread. Every method that
 * changes the player's data source or releases it synchronizes on the activity. Each updateView
 * call moves to the next wallpaper and restarts playback. Setting a type copies the file into a
 * per-version folder, registers the copy in MediaStore and, except for contacts, makes it the
 * system default.
 */
package com.quarilio.DJ.ring;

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
import com.quarilio.DJ.R;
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
	AdView adView;
	private LinearLayout bkLayout;
	/**
	 * Each entry maps "_title" to the shown name and "_dir" to the audio file path; it arrives as
	 * the "cur_list" serializable extra.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Index into mlist; prev/next change it by one, and updateView hides those buttons at either
	 * end so it stays in range.
	 */
	private int miCurIndex;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mTvName;
	private ProgressBar mProgressBar;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;

	private Animation animation;

	private MediaPlayer previewPlayer;
	/**
	 * When true, play() resumes with start() instead of loading the file again; every path shown
	 * here resets it to false.
	 */
	private boolean mbPause = false;
	/**
	 * Created once in initView, started at most once by play() while still NEW, and interrupted
	 * and joined in onDestroy.
	 */
	private Thread mProgressThread = null;
	private MyHandler mMyHandler;
	/**
	 * Formatted length of the current file shown in mTvEnd on handler message 2; empty when the
	 * file could not be probed.
	 */
	private String mstrCurTotalTime;

	private TextView mTvTime;
	private TextView mTvEnd;

	/**
	 * Row chosen in the ring_types_a list: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;

	/**
	 * Relies on onCreate having already created previewPlayer and mMyHandler and loaded mlist,
	 * since it registers player listeners and probes the current file's duration.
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
			public void onClick(View v) {
				// getCurPlayerDuration stops the old track and probes the new one, so message 2
				// shows the new length; updateView then starts playing it.
				miCurIndex--;
				if (mbPause == true)
					mbPause = false;

				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);

				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miCurIndex++;
				if (mbPause == true)
					mbPause = false;

				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);

				updateView();
			}
		});

		mBtnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback stops before the dialog opens; the dialog is built fresh on each click
				// by calling onCreateDialog directly.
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

		// On completion the bar is shown full and the player is reset to idle so the next play()
		// can set a data source again; message 2 puts the elapsed label back to 0:00.
		previewPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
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
							// Buffering percent is scaled to the bar's max in long arithmetic so
							// percent times a millisecond max cannot overflow int, e.g. 50% of
							// 30000 gives 15000.
							if (!mbPause)
								mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
						} catch (Exception e) {

						}
					}
				});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");

		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// Once a second it reads the position in milliseconds, which matches the bar max set in
		// play(), and posts message 1 with the elapsed whole seconds formatted, e.g. 65400 ms
		// becomes FormatDuration(65). It exits only when sleep is interrupted, which onDestroy
		// does.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);

					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil
								.FormatDuration(iSeconds / 1000);
					} else {
						message.obj = OtherUtil
								.FormatDuration(iSeconds / 1000);
					}

					mMyHandler.sendMessage(message);

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			};
		});
		
		// Adds a banner ad view to the adlayout container and requests an ad.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout =(LinearLayout)findViewById(R.id.adlayout);  
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Uses the same activity lock as the play worker and getCurPlayerDuration. It acts only while
	 * playing; reset returns the player to idle so setDataSource can be called again.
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
	 * With an empty or null list no track plays and the prev, next, delete and set buttons are
	 * hidden; the background still advances and the animation still runs.
	 */
	private void updateView() {
		// changeBackground adds one to its argument, so each call moves one wallpaper past
		// iWallPos.
		changeBackground(iWallPos);

		if (mlist != null && mlist.size() > 0) {
			// 上一页
			if (miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}

			// 下一页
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
	 * Loads the file, reads its duration in milliseconds, resets and formats whole seconds, e.g.
	 * 187500 ms becomes FormatDuration(187). Any IllegalStateException or IOException resets the
	 * player and returns "".
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String)mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			
			// Reset leaves the player idle so play() can set the same file as its data source.
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	/**
	 * Buttons switch on the UI thread at once, while the slow prepare runs in a worker that holds
	 * the activity lock, so it cannot interleave with stopPlay, getCurPlayerDuration or onDestroy.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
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
						// A negative duration is clamped to 0 so the bar max is never negative.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil
								.FormatDuration(iduration / 1000);

						// A Thread cannot be restarted, so only the first successful fresh play
						// starts the progress loop.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// reset may itself throw IllegalStateException, which is ignored; the buttons
					// are restored through the handler because this runs off the UI thread.
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = getIntent();
		// Missing "cur_index" defaults to the first entry.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are read from strWallPath followed by "version", the app version and a
		// separator.
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator; 

		wallList = getWalls(curVerWallPath);
		// The saved position is restored here, advanced by each changeBackground, and saved again
		// in onPause.
		iWallPos = AppPreference.getWallPos();

		// Player and handler must exist before initView registers listeners and updateView plays.
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		initView();
		updateView();

		bkLayout.startAnimation(animation);
	}

	/**
	 * An empty path fails at once; otherwise the yes handler re-reads the path and deletes the
	 * file.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(miCurIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setMessage(R.string.msg_del);

			builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String strDir = (String) mlist
										.get(miCurIndex).get("_dir");
								Log.i(TAG, "confirmDelete: " + strDir);
								if (strDir.length() > 0) {
									File file = new File(strDir);
									try {
										if (file.isFile() && file.exists()) {
											// A failed delete returns here and leaves the list as
											// it was; a missing file or a thrown exception shows
											// the failure toast but still drops the entry below.
											if (!file.delete()) {
												Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
												return;
											}
											Toast.makeText(
													RingPreviewerActivity.this,
													R.string.msg_del_success,
													1000).show();
										} else {
											Toast.makeText(
													RingPreviewerActivity.this,
													R.string.msg_del_fail, 1000)
													.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_fail, 1000)
												.show();
									}

									// After removal the index is clamped to the new last entry,
									// e.g. deleting index 2 of 3 gives index 1, while deleting
									// index 0 keeps 0 and shows the former second entry. Removing
									// the only entry leaves -1, the duration becomes "" and
									// updateView hides the controls.
									mlist.remove(miCurIndex);
									if (miCurIndex < 0)
										miCurIndex = 0;

									if (miCurIndex >= mlist.size())
										miCurIndex = mlist.size() - 1;

									mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
									mMyHandler.sendEmptyMessage(2);
									updateView();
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
	}

	/**
	 * Resets the buttons and pause flag even when nothing is playing; stopPlay itself only touches
	 * a playing player.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							miSetType = whichButton;
						}

					});

			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cases 0 to 2 each require an existing regular file and a successful
							// copy and registration before reporting success; case 3 hands over to
							// the contact flow.
							switch (miSetType) {
							case 0: {
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_RINGTONE)) {

									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ringtone_success,
											1000).show();

									Log.i(TAG,
											"ringtone file.getAbsolutePath() = "
													+ file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ring_failed, 1000)
											.show();
								}
								break;
							}

							case 1: {
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_NOTIFICATION)) {

									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_notification_success,
											1000).show();
									Log.i(TAG, miSetType
											+ "  ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
								} else {
									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_notification_failed,
											1000).show();
								}
								break;
							}
							case 2: {
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_ALARM)) {

									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_success,
											1000).show();
									Log.i(TAG, miSetType
											+ "  ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
								}
								break;
							}
							case 3:
								assingToContact();
								break;
							}
						}
					});

			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			dialog = builder.create();
			break;

		}

		return dialog;
	}

	/**
	 * Returns false when registration gives no URI; otherwise the copy becomes the system default
	 * for iType.
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
			bRes = true;
		}

		return bRes;
	}

	/**
	 * Copies the file, tags the copy in MediaStore with flags for iType and returns the inserted
	 * row's URI, or null on any exception. A type other than the three handled gets no IS_ flags.
	 */
	private Uri addRingtone(File file, int iType) {
		Uri uri = null;
		try {
			String strDest = copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			// Equal byte counts serve as the copy check, e.g. a 500000-byte source with an empty
			// or missing copy returns null.
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA,
					destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE,
					destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			if (iType == RingtoneManager.TYPE_ALARM) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile
					.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();

			// Any existing row for the same path is deleted first, so setting the same file again
			// leaves one entry.
			getContentResolver().delete(contentUri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { absolutePath });

			uri = getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uri;
	}

	/**
	 * Builds strRingPath, "version", the app version, a type subfolder (none for other types) and
	 * the source name, creating parent folders as needed. Copy errors are swallowed and the path
	 * is still returned; addRingtone checks the copy's length.
	 */
	public static String copyMP3(Context context, File srcFile, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;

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
		}

		strDest += srcFile.getName();
		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(srcFile.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	/**
	 * on key down event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back the player is stopped and reset directly, whatever its state, before the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers a copy as a ringtone without changing the default and passes its MediaStore URI as
	 * intent data to ChooseContactActivity.
	 */
	public void assingToContact() {
		stopPlay();

		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri uri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (uri != null) {
				Intent intent = new Intent(RingPreviewerActivity.this,
						ChooseContactActivity.class);
				intent.setData(uri);
				startActivity(intent);
			} else {
				Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// Leaving the screen stops playback and persists the current wallpaper position.
		stopPlayControl();

		// 保存用户当前选择的背景号
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the lock lets a running play worker finish before release; joining the
		// interrupted progress thread ensures it no longer reads the player once it is released.
		synchronized (this) {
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
	 * Collects absolute paths of files ending in .jpg or .jpeg, case-insensitively; a missing
	 * directory or a null listing gives an empty list.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg")
							|| strLowerName.endsWith(".jpeg");
				}
			});

			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}

		return lstWalls;
	}

	/**
	 * bmpBK holds the current background bitmap, recycled before the next one loads; iWallPos
	 * indexes wallList.
	 */
	private ArrayList<String> wallList;
	private Bitmap bmpBK;
	private int iWallPos;

	private void changeBackground(int pos) {
		// 始终切换到下一张背景
		++pos;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}

		if (wallList.size() > 0) {
			// Wraps around, e.g. with 5 walls and saved position 4 the next is 5 % 5 = 0. With no
			// walls iWallPos stays unchanged and the background is cleared.
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);

			int iWidth = bkLayout.getWidth();
			// Before layout the width is 0, so the screen width is used to scale the image.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);

				iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile,
					iWidth);
		}

		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			bkLayout.setBackgroundDrawable(null);
		}
	}

	/**
	 * Created in onCreate on the UI thread, so messages from the worker threads update views
	 * there: 1 sets the elapsed text from obj, 2 resets it to 0:00 and shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTvTime != null)
					mTvTime.setText((String) msg.obj);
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
}
