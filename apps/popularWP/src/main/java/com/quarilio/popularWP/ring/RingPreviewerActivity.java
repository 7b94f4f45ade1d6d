/*
 * Previews a list of audio files passed in the launching intent, playing the chosen one with a
 * single MediaPlayer and letting the user step through the list, delete the file, or install it as
 * ringtone, notification or alarm sound or for a contact. onCreate reads the list and index,
 * builds the wallpaper list and creates the player and handler; initView then wires the buttons
 * and player listeners, and updateView refreshes background, navigation buttons and title and
 * starts play(). play() prepares and starts the player on a worker thread, and the first
 * successful play starts a progress thread that polls the position every second and posts the time
 * text to MyHandler. The player is shared by the UI, worker and progress threads, and play,
 * stopPlay, getCurPlayerDuration and onDestroy serialize on the activity lock. Setting a sound
 * copies the file into a per-version folder, registers it in MediaStore and makes it the system
 * default for the chosen type.
 */
package com.quarilio.popularWP.ring;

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
import com.quarilio.popularWP.R;
import com.quarilio.popularWP.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 自定义铃声播放预览界面.
 *
 */
public class RingPreviewerActivity extends Activity {

	private static final String TAG = "RingPreviewerActivity";

	private TextView mTvName;
	private TextView mTvEnd;
	private ProgressBar mProgressBar;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	
	private ImageButton mBtnDelete;
	
	private ImageButton mBtnSet;
	
	
	private LinearLayout bkLayout;
	
	/**
	 * Each entry is read with the keys "_title" (shown name) and "_dir" (file path); the list
	 * comes from the "cur_list" intent extra.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;//铃声list

	/**
	 * One player is reused for every file: each load is setDataSource then prepare, and every path
	 * back resets it to idle so the next setDataSource is allowed.
	 */
	private MediaPlayer previewPlayer;

	private TextView mTvTime;
	
	/**
	 * When true, play() resumes the already prepared player instead of loading the file again, and
	 * buffering updates are ignored.
	 */
	private boolean mbPause = false;
	/**
	 * Formatted length of the current file, or "" when it could not be read; MyHandler shows it in
	 * mTvEnd on message 2.
	 */
	private String mstrCurTotalTime;

	/**
	 * Index into mlist; updateView hides prev at 0 and next at the last entry, so the buttons keep
	 * it in range.
	 */
	private int miCurIndex; //当前播放位置
	
	/**
	 * Row picked in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 assign to a contact.
	 */
	private int miSetType;
	private MyHandler mMyHandler;
	
	/**
	 * Created in initView, started by the first play() that loads a file, interrupted and joined
	 * in onDestroy.
	 */
	private Thread mProgressThread = null;
	
	private Animation animation;
	
	/**
	 * Absolute paths of the .jpg/.jpeg files in the version's wallpaper folder; iWallPos indexes
	 * it and is persisted through AppPreference.
	 */
	private ArrayList<String> wallList;
	private int iWallPos; //提供当前壁纸背景显示位置
	
	/**
	 * Recycled before each replacement so only the current background bitmap is held.
	 */
	private Bitmap bmpBK; //桌面背景图
	
	// 定义自定义Handler
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTvTime != null) {
					mTvTime.setText((String) msg.obj);
				}
				break;
			case 2:
				if (mTvTime != null) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Needs previewPlayer, mMyHandler and mlist set first, because it registers player listeners
	 * and probes the current file's duration.
	 */
	private void initView() {
		
		bkLayout = (LinearLayout)findViewById(R.id.bk_layout);
		
		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);

		mTvName = (TextView) findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The index changes before getCurPlayerDuration so the probe reads the new file;
				// the probe also stops and resets the player, and updateView then plays the new
				// entry.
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
			public void onClick(View v) {
				stopPlay();
				onCreateDialog(1).show();
			}
		});
		
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
				confirmDelete();
			}
		});
		
		
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlayControl();
			}
		});

		// On completion the bar is filled and the player reset to idle so a later play() can call
		// setDataSource; the buttons return to their stopped state.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					// Buffering reports a percentage from 0 to 100 while the bar's max is the
					// duration in milliseconds, so the value is scaled to the bar and shown as
					// the secondary progress.
					if (!mbPause) {
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
					}
				} catch (Exception e) {
				}
			}
		});
		
		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");

		mTvEnd = (TextView) findViewById(R.id.tvend);
		// The duration probe leaves the player reset, so the first play() can load the file.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);	
		
		// progress bar update thread
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int intSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(intSeconds);
					Message msg = new Message();
					msg.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						// Elapsed seconds are whole seconds: a position of 65432 ms passes 65 to
						// FormatDuration.
						msg.obj = OtherUtil.FormatDuration((intSeconds / 1000));
					} else {
						msg.obj = OtherUtil.FormatDuration((intSeconds / 1000));
					}
					mMyHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		
	    //initialization adViews
	     if(SplashActivity.mAdsList.size() > 1){
	    	    String sAds = SplashActivity.mAdsList.get(1);
                adView = new AdView(this, AdSize.BANNER, sAds);
              LinearLayout layout = (LinearLayout )findViewById(R.id.adlayout);
              layout.addView(adView);
              adView.loadAd( new AdRequest());
          }
	}
	
	AdView adView;
	
	/**
	 * Acts only while playing: stop then reset returns the player to idle; if nothing is playing,
	 * the player and buttons are left as they are.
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
	 * Each call advances the background one image, then sets buttons for the index: with 3 entries
	 * and index 2, prev shows and next hides; an empty list hides prev, next, delete and set and
	 * plays nothing.
	 */
	private void  updateView() {
		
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
			
			String strTitle = (String)mlist.get(miCurIndex).get("_title");
			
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
	 * get cur total time of cur player
	 * 
	 * @return
	 */
	private synchronized String getCurPlayerDuration() {
		
		// Loads the file synchronously only to read its length, then resets; e.g. 185000 ms passes
		// 185 to FormatDuration, and any load failure yields "". Requires a valid miCurIndex.
		String strRing = (String)mlist.get(miCurIndex).get("_dir");
				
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
	 * Buttons swap at once on the UI thread while loading happens on a worker thread; holding the
	 * activity lock keeps it from overlapping stopPlay, the duration probe or release in
	 * onDestroy.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String)mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// A negative duration is clamped to 0 so the bar max stays non-negative.
						if (iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration((iduration / 1000));
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							// Only the first play() that reaches here starts this thread; a
							// Thread can be started only once.
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// Views are touched only on the UI thread, so the button reset after a failure
					// is posted through the handler.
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters below: the list, wallpapers, player and handler must exist before initView
		// and updateView use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		Intent i = getIntent();
		// Defaults to index 0 when the extra is absent.
		miCurIndex = i.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>)i.getSerializableExtra("cur_list");
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are read from strWallPath + "version/" + app version + "/".
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion
				+ File.separator;
		wallList = getWalls(curVerWallPath);
		iWallPos = AppPreference.getWallPos();
				
		previewPlayer =  new MediaPlayer();
		
		mMyHandler = new MyHandler();
		
		// Set to "" first because initView reads it before play() fills it.
		mstrCurTotalTime = "";
		
		initView();
		
		updateView();
		
		bkLayout.startAnimation(animation);
	}

	/**
	 * An entry with an empty path fails at once with a toast and no dialog.
	 */
	private void confirmDelete() {

		if (((String)mlist.get(miCurIndex).get("_dir")).length() <= 0) {
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						 
						try {
							
							String strDir = (String)mlist.get(miCurIndex).get("_dir");
							Log.i(TAG, "confirmDelete: " + strDir);
							// The list entry is removed unless the file could not be deleted (see
							// the return in the inner try).
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									if (file.isFile() && file.exists()) {
										if (!file.delete()) {
											Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
											return;
										}
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success,
												1000).show();
									} else {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
												1000).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
											1000).show();
								}

								// After removal the index is clamped: deleting index 2 of 3 leaves
								// size 2 and index 1; deleting the only entry leaves index -1,
								// skips the duration probe, and updateView hides the controls.
								mlist.remove(miCurIndex);
								if (miCurIndex < 0) miCurIndex = 0;
								if (miCurIndex >= mlist.size()) miCurIndex = mlist.size() - 1;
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

	/**
	 * Clearing mbPause makes the next play() reload the file rather than resume.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);

		mbPause = false;
		
		stopPlay();
	}
	
	// 对话框
	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Called directly from the set button, so a new dialog is built on each press.
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			
			miSetType = 0; //设定初始值，否则如果不动可能值无法赋给miSetType
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					});

			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File file;

							// Cases 0 to 2 report success only when the source file exists and
							// addAndSetRingtone returns true.
							switch (miSetType) {
							case 0:
								String strFile = (String)mlist.get(miCurIndex).get("_dir");
								file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
									// The success toast is shown only when addAndSetRingtone
									// reports success.
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ringtone_success,
											1000).show();
									Log.i(TAG, "ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							case 1:
								String strFile_ = (String)mlist.get(miCurIndex).get("_dir");
								file = new File(strFile_);
								if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_notification_success, 1000).show();
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_notification_failed, 1000).show();
								}
								break;
							case 2:
								String strFile_1 = (String)mlist.get(miCurIndex).get("_dir");
								file = new File(strFile_1);
								if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_success, 1000).show();
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_failed, 1000).show();
								}
								break;
							case 3:
								// Contact assignment registers the file and hands its MediaStore
								// uri to ChooseContactActivity.
								assingToContact();
								break;
							default:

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

	private boolean addAndSetRingtone(File file, int ringtoneType) {
		// True only when addRingtone produced a uri, after that uri has been set as the system
		// default for ringtoneType.
		boolean bRes = false;

		Uri ringtoneUri = addRingtone(file, ringtoneType);

		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType,
					ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * add ringtone to the specifiy type dir
	 * 
	 * @param file
	 * @param ringtoneType
	 * @return ringtone uri
	 */
	private Uri addRingtone(File file, int ringtoneType) {
		Uri uri = null;
		try {
			// The copy counts as complete only when its length equals the source's; otherwise null
			// is returned and nothing is registered.
			String strDest = copyMP3(getApplicationContext(), file, ringtoneType);
			File destFile = new File(strDest);
			if (destFile.length() != file.length())
				return null;

			/* Add to database */
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile
					.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE,
					destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// Exactly one of the alarm, notification and ringtone flags is set true for the three
			// known types, and IS_MUSIC is false in each.
			if (ringtoneType == RingtoneManager.TYPE_ALARM) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			// remove the file from media db
			Uri base = MediaStore.Audio.Media.getContentUriForPath(destFile
					.getAbsolutePath());
			String filePath = destFile.getAbsolutePath();
			getContentResolver().delete(base, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });

			// The new row's uri, or null if the insert or any earlier step failed.
			uri = this.getContentResolver().insert(base, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Copy source file to ringtone path
	 * 
	 * @param sourceFile to be copyed file
	 * @param iRintoneType
	 * @return copyed file name full path
	 */
	public static String copyMP3(Context context, File sourceFile, int iRintoneType) {
		
		// For a ringtone the result is strRingPath + "version/" + version + "/ringtone/" + file
		// name; alarm and notification use their own subfolders, and other types none.
		String strVersion = DefUtils.getAppVersion(context);
		// copy to the ringrone root dir
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;

		//as alarm/noti/ring
		switch (iRintoneType) {
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		default:
		}
		
		// same file name
		strDest += sourceFile.getName();

		try {
			File file = new File(strDest);
			// Missing parent folders are created before the copy.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// A copy failure is only logged and the path is still returned, so callers compare
			// lengths.
			FileUtil.copyFile(sourceFile.getAbsolutePath(), strDest);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player directly, then the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void assingToContact(){
		// The file is registered as ringtone type, but here the system default is not changed;
		// "error" shows when registration gives no uri.
		stopPlay();
		String strFile = (String)mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		//copy the ring into the ringtone folder and register it.
		Uri  ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this, com.quarilio.popularWP.ring.ChooseContactActivity.class);
		        intent.setData(ringtoneUri);
		        startActivity(intent);
			} else Toast.makeText(this, "error", 1000).show();
		      }
			catch (Exception e)
			{
				Toast.makeText(this, "error", 1000).show();
		     }
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		
		// Playback stops whenever the screen leaves the foreground, and the wallpaper index is
		// saved so the next visit continues from it.
		stopPlayControl();
		
		AppPreference.putWallPos(iWallPos);
	        
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the lock waits out any play() worker; the interrupt wakes the progress thread's
		// sleep and join waits for it to exit before the player is released.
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
	 * 获取当前版本壁纸素材
	 * 
	 */
	public ArrayList<String> getWalls(String strDir) {
		// Returns an empty list when the folder is missing; only names ending in .jpg or .jpeg, in
		// any case, are kept.
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);

		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg"));
				}
			});
			// listFiles returns null if the path exists but is not a readable directory; the loop is
			// then skipped.
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}
	
	/**
	 * 设置当前显示壁纸
	 * 
	 */
    private void changeBackground(int pos) {
    	
    	int i = pos + 1; //下一张
    	
		// With 3 wallpapers and pos 2, i is 3 and iWallPos wraps to 0; the old bitmap is recycled
		// first.
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
			
		if (wallList.size() > 0) {
			iWallPos = (i) % wallList.size();
			String strBackFile = wallList.get(iWallPos);

			int iWidth = bkLayout.getWidth();
			// Width is 0 before the first layout pass, as when called from onCreate, so the screen
			// width is used instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		
		// With no wallpapers or a failed decode the background is cleared.
		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			bkLayout.setBackgroundDrawable(null);
		}
	}
	
}
