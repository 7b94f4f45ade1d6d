/*
 * Previews a list of audio files handed over through the launching intent, one item at a time: it
 * plays and stops the current file, steps back and forward through the list, deletes it, or
 * registers it as the ringtone, notification sound, alarm or a contact's ringtone. All playback
 * goes through one shared MediaPlayer, and the current item is the map at miCurIndex, whose "_dir"
 * key gives the file path. onCreate reads the intent, creates the player and handler, then calls
 * initView to wire the controls and updateView to show and play the current item. Playback runs on
 * worker threads that lock the activity, the same lock stopPlay, getCurPlayerDuration and
 * onDestroy take. A progress thread reports elapsed time to MyHandler once a second; message 1
 * shows that time and message 2 resets the time labels.
 */
package com.quarilio.baby.ring;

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
import com.quarilio.baby.R;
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
	
	private final static String TAG = "RingPreviewerActivity";
	/**
	 * Must run after setContentView and after previewPlayer and mMyHandler exist, because it
	 * attaches player listeners and reads the current item's length at once. The progress thread
	 * is only built here; play starts it after the first successful prepare.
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
				// The button is hidden at index 0, so the decrement stays in range. Clearing
				// mbPause makes play load the new file rather than resume the old one.
				// getCurPlayerDuration also stops any current playback before updateView plays the
				// new item.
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
				// onCreateDialog is called directly, so each tap builds a fresh dialog with the
				// first choice preselected.
				stopPlay();
				onCreateDialog(DIALOG_RING_TYPE_CHOOSE).show();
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

		// reset returns the player to the idle state, which the next play call needs before it can
		// call setDataSource; message 2 puts the elapsed label back to 0:00.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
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
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					// Buffering percentages are scaled to the bar as its secondary progress, and
					// ignored while paused.
					if (!mbPause) {
						// For example, 40 percent of a bar whose max is 180000 ms gives 72000; the
						// long cast keeps percent times max from overflowing int.
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
					}
				} catch (Exception e) {
				}
			}
		});
		mTvTime=(TextView)findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd=(TextView)findViewById(R.id.tvend);
		// The length is read by preparing the file once; it is an empty string if that fails.
		mstrCurTotalTime=getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// Each second the position in ms goes to the bar, whose max play sets to the duration in
		// ms, and whole seconds go to the label: 75400 ms becomes 75. The loop only ends when
		// sleep throws, which the interrupt in onDestroy causes.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if ( mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil.FormatDuration((iSeconds / 1000));
					} else {
						message.obj =  OtherUtil.FormatDuration((iSeconds / 1000));
					}
					mMyHandler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// The banner ad view is created in code and appended to the adlayout container before its
		// request is loaded.
		adView=new AdView(this,AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
        AdRequest adRequest=new AdRequest();
        adLayout.addView(adView);
        adView.loadAd(adRequest);
	}

	/**
	 * Acts only while the player is playing, so an idle player keeps its state and the buttons are
	 * left alone. stop followed by reset leaves the player idle, ready for a new data source.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
	AdView  adView;
	/**
	 * Each call moves the background to the next wallpaper. With a non-empty list it sets the
	 * arrow visibility from the index and starts playback. With an empty list it hides every
	 * control that needs a current item.
	 */
	private void updateView() {
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
			// With 3 items, index 0 hides prev and shows next; index 2 shows prev and hides next.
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
			
			String strTitle=(String) mlist.get(miCurIndex).get("_title");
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
	 * Prepares the file synchronously just to read its length, then resets, so the player is left
	 * idle. Playback is stopped first because setDataSource needs an idle player. 125400 ms
	 * formats from 125 whole seconds; on failure it returns an empty string.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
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
	private MyHandler mMyHandler;

	/**
	 * Built on the main thread in onCreate, so its messages are handled there, which lets worker
	 * threads update the time labels through it.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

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
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * The buttons switch at once on the calling thread, while the slow work runs on a new thread
	 * holding the activity lock so it cannot overlap stopPlay or a duration read. A negative
	 * duration is clamped to 0 to give the bar a valid max. The NEW state check starts the
	 * progress thread only once, because a Thread cannot be started twice. On any failure the
	 * player is reset and the button change is posted to the handler so it runs on the main
	 * thread.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable(){
			@Override
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile =  (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						
						int iduration = previewPlayer.getDuration();
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration/1000);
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
	 * Comes from the "cur_list" extra; each map is read for "_dir", the file path, and "_title",
	 * the shown name.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private Animation animation;
	private int miCurIndex;
	private TextView mTvName;
	private TextView mTvEnd;
	private TextView mTvTime;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;
	private ProgressBar mProgressBar;
	/**
	 * Formatted length of the current item, or an empty string when it is unknown; message 2 shows
	 * it.
	 */
	private String mstrCurTotalTime;
	private Thread mProgressThread;
	/**
	 * When true, play resumes the prepared file instead of loading it again; navigation and stop
	 * clear it.
	 */
	private boolean mbPause = false;
	private MediaPlayer previewPlayer ;
	/**
	 * Position in wallList of the background last shown; onPause saves it and onCreate restores
	 * it, so the rotation carries on across launches.
	 */
	private int iWallPos;
	private LinearLayout bkLayout;
	/**
	 * Recycled by changeBackground before a new bitmap replaces it.
	 */
	private Bitmap bmpBK;
	private ArrayList<String> wallList;
	
	/**
	 * Wallpapers are read from strWallPath plus "version", the app version and a separator, so
	 * each app version has its own folder. mstrCurTotalTime is set before initView so the time
	 * labels never receive null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) (intent.getSerializableExtra("cur_list"));
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath=DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		wallList=getWalls(curVerWallPath);
		iWallPos=AppPreference.getWallPos();
		previewPlayer = new MediaPlayer();
		mMyHandler=new MyHandler();
		mstrCurTotalTime="";
		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}

	/**
	 * An empty path fails at once without asking. Otherwise the yes button deletes the file and
	 * removes the entry.
	 */
	private void confirmDelete(){
		if (((String) mlist.get(miCurIndex).get("_dir")).length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String strDir = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG,"confirmDelete: "+strDir);
						// The entry is dropped from the list even when the file was missing.
						if (strDir.length() > 0) {
							File file = new File(strDir);
							try {
								if (file.isFile() && file.exists()) {
									// A failed delete returns before the list changes, so the
									// entry stays.
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								} else {
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// After removal the index already points at the following item, so it
							// is clamped only when the last item was deleted: with 3 items,
							// deleting index 2 leaves size 2 and index 1. Deleting the only item
							// gives index -1; the length is then not read and updateView hides the
							// controls.
							mlist.remove(miCurIndex);
							if (miCurIndex < 0) {
								miCurIndex = 0;
							}
							if (miCurIndex >= mlist.size()) {
								miCurIndex = mlist.size() - 1;
							}
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setCancelable(true).show();
		}
	}
	
	/**
	 * Unlike stopPlay, this resets the buttons and the pause flag even when nothing is playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}
	
	private static final int DIALOG_RING_TYPE_CHOOSE = 1;
	/**
	 * The chosen row goes into miSetType and the OK button acts on it; rows 0 to 2 set a system
	 * default of the matching type and row 3 goes to the contact picker.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_RING_TYPE_CHOOSE:
			AlertDialog.Builder b = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			miSetType = 0;
			b.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					miSetType = whichButton;
				}
			}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (miSetType) {
					case 0://来电铃声
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						// The short-circuit skips copying and registering unless the path is an
						// existing regular file.
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
						}
						break;
					case 1://短信铃声
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
						}
						break;
					case 2:// 闹钟铃声
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,	R.string.tip_set_alarm_failed, 1000).show();
						}
						break;
					case 3:// 指定联系人
						assingToContact();
						break;
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			return b.create();
		}
		return null;
	}
	private int miSetType;

	/**
	 * 添加铃声到系统并设置为其它的铃声
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		// True only when the MediaStore insert gave a Uri; that Uri then becomes the system
		// default for iType.
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
			bRes = true;
		} 
		return bRes;
	}
	
	/**
	 * The copy is accepted only if its length equals the source's, for example 48213 bytes in
	 * both; otherwise null is returned. Exactly one of the alarm, notification and ringtone flags
	 * is set true for the matching type. Any existing row with the same path is deleted before the
	 * insert, so setting the same file again does not add a duplicate row. Any exception yields
	 * null.
	 */
	private Uri addRingtone(File file, int iType){
		Uri uri = null;
		try {
			String strDest = copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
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
			Uri mUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			getContentResolver().delete(mUri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
			uri = getContentResolver().insert(mUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	
	/**
	 * A TYPE_ALARM request for a.mp3 gives strRingPath plus version, the app version, alarm and
	 * a.mp3; any other type gets no type folder. The path is returned even when copying failed, so
	 * callers check the file themselves, as addRingtone does by comparing lengths.
	 */
	public static String copyMP3(Context c, File f, int type) {
		String strVersion=DefUtils.getAppVersion(c);
		String strDest=DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest+="ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest+="notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest+="alarm/";
			break;
		}
		strDest+=f.getName();
		try{
			File file=new File(strDest);
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(),strDest);
		}catch(Exception e){
			e.printStackTrace();
		}
		return strDest;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the player is stopped and reset before the key is passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 为指定人设置铃声
	 */
	public void assingToContact() {
		// Registers the file as a ringtone entry without making it the default, then hands its Uri
		// as intent data to ChooseContactActivity. A null Uri or a failed launch shows an error
		// toast.
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f=new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) { 
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else{
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "error", 1000).show();
		}
	}
	
	@Override
	public void onPause() {
		// Stops playback whenever the screen leaves the foreground and saves the wallpaper
		// position.
		Log.i(TAG,"-------------- onPause called !");
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The interrupt breaks the progress thread out of its sleep and join waits for it to end,
		// so it cannot read the position of a released player. Holding the lock keeps a play
		// worker from being in the middle of a call when release runs.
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
	 * 加载指定目录下的壁纸文件
	 * @param strDir 壁纸文件目录
	 */
	public ArrayList<String> getWalls(String strDir){
		// A missing folder gives an empty list. The filter ignores case, so "Sky.JPG" matches, and
		// the null check covers a folder that cannot be listed. Paths stay in the order listFiles
		// returns them.
		ArrayList<String> lstWalls=new ArrayList<String>();
		File fDir=new File(strDir);
		if(fDir.exists()){
			File []fSubs=fDir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String filename) {
					String strLowerName=filename.toLowerCase();
					if(strLowerName.endsWith(".jpg")||strLowerName.endsWith(".jpeg")){
						return true;
					}
					return false;
				}
			});
			if (fSubs != null)
			for(File f:fSubs){
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}
	
	/**
	 * Shows the wallpaper after pos and wraps around: with 5 wallpapers, pos 4 gives i = 5 and
	 * index 0. The old bitmap is recycled first to free its memory. Before layout the view width
	 * is 0, so the display width is used instead. With no wallpapers or a failed decode the
	 * background is cleared.
	 */
	private void changeBackground(int pos) {
		int i=pos+1;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if(wallList.size()>0){
			iWallPos=i%wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			if(iWidth==0){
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
			bkLayout.setBackgroundDrawable((BitmapDrawable) null);
		}
	}
}
