/*
 * Previews a list of audio files passed in through the intent, plays them one at a time with a
 * single MediaPlayer, and lets the user delete the current file or install it as ringtone,
 * notification, alarm or contact ringtone. The entry list and the index miCurIndex are shared by
 * navigation, playback, deletion and the set dialog, and each entry is read for "_title" and
 * "_dir". Loading and starting run on a background thread that locks the activity, the same
 * monitor held by stopPlay, getCurPlayerDuration and onDestroy. A second looping thread samples
 * the position once a second and posts it to MyHandler for the time label. Each view refresh also
 * moves the background to the next wallpaper JPEG.
 */
package com.quarilio.coolCar.ring;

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
import com.quarilio.coolCar.R;
import com.quarilio.coolCar.SplashActivity;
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
	/**
	 * Entries from the "cur_list" extra; "_title" is the shown name and "_dir" the file path,
	 * indexed by miCurIndex.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private ImageButton mBtnPrev, mBtnNext, mBtnDelete, mBtnPlay, mBtnStop, mBtnSet;
	private TextView mTvName;
	
	private MediaPlayer previewPlayer;
	private ProgressBar mProgressBar;
	AdView adView;

	/**
	 * Index of the current entry; updateView hides prev at 0 and next at the last entry, so the
	 * buttons keep it within 0..size-1 while the list is non-empty.
	 */
	private int miCurIndex;
	/**
	 * When true, play() resumes with start() instead of loading the file again, and the buffering
	 * listener skips updates.
	 */
	private boolean mbPause = false;
	private MyHandler mMyHandler;
	private TextView mTvTime, mTvEnd;
	/**
	 * Formatted length of the current entry, shown in mTvEnd by message 2; empty when the duration
	 * could not be read.
	 */
	private String mstrCurTotalTime;
	private Thread mProgressThread = null;
	/**
	 * Choice in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;
	
	/**
	 * Paths of the wallpaper JPEGs; iWallPos indexes it and is saved in onPause.
	 */
	private ArrayList<String> wallList;
	private int iWallPos;
	/**
	 * Current background bitmap, recycled before the next one is decoded.
	 */
	private Bitmap bmpBK;
	private LinearLayout bkLayout;
	private Animation animation;
	
	/**
	 * Must run after previewPlayer and mMyHandler exist, since it registers player listeners and
	 * reads the current entry's duration; the progress thread is built here but not started.
	 */
	private void initView() {
		bkLayout = (LinearLayout)findViewById(R.id.bk_layout);

		mBtnPrev = (ImageButton)findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton)findViewById(R.id.btn_previewnext);
		mTvName = (TextView)findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar)findViewById(R.id.pbview);
		mBtnPlay = (ImageButton)findViewById(R.id.btnplay);
		mBtnStop = (ImageButton)findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton)findViewById(R.id.btnpause);
		mBtnSet = (ImageButton)findViewById(R.id.btnset);
				
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The duration is read first, which loads and resets the player; message 2 then
            	// shows "0:00" and the new total, and updateView starts playback of the new entry.
            	miCurIndex--;
            	if(mbPause)
            		mbPause = false;
            	mstrCurTotalTime = getCurPlayerDuration();
    			mMyHandler.sendEmptyMessage(2);
            	updateView();
            }
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                miCurIndex++;
            	if(mbPause)
            		mbPause = false;
            	mstrCurTotalTime = getCurPlayerDuration();
    			mMyHandler.sendEmptyMessage(2);
                updateView();
            }
		});

		mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before the dialog; calling onCreateDialog directly builds a new
                // dialog on every click.
                stopPlay();
				onCreateDialog(1).show();
            }
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
            	stopPlayControl();
            }
		});

		// Resetting returns the player to idle so the next play() can call setDataSource; the bar
		// is filled as 100 of 100 and message 2 resets the labels.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaplayer) {
				try {
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				}catch (Exception e) {
				}
			}
		});	
		
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
				try {
					if (!mbPause) {
						// The buffering percent is scaled to the bar's max in long arithmetic;
						// e.g. 50 percent of a 240000 ms max gives 120000.
						mProgressBar.setSecondaryProgress((int) ((long) bufferingProgress * mProgressBar.getMax() / 100));
					}
				} catch (Exception e) {
				}
			}
		});

		mTvTime = (TextView)findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView)findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		
		// The progress thread loops until it is interrupted in onDestroy. A Thread can only be
		// started once, so play() starts it on the first fresh load only.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Position is in milliseconds, the same unit play() uses for the bar's max, so
					// it maps straight onto the bar; message 1 carries the elapsed time for the UI
					// thread.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if(mstrCurTotalTime.length() > 0)
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);
					else
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);
					mMyHandler.sendMessage(message);
					try {
						// An interrupt from onDestroy makes sleep throw, and the return ends the
						// loop; an interrupt arriving outside sleep stays pending and ends it at
						// the next sleep.
						Thread.sleep(1000L);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});

		// A banner is added only when the splash list has at least two entries, using the second
		// as the ad unit id.
		if(SplashActivity.mAdsList.size() > 1) {
			String sAds = SplashActivity.mAdsList.get(1);
	        // Create an Ad.
	        adView = new AdView(this, AdSize.BANNER, sAds);
	        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
	        // Add the adView to it.
	        layout.addView(adView);
	        // Initiate a generic request to load it with an ad.
	        adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Acts only while playing; stop then reset leaves the player idle for the next setDataSource.
	 * Being synchronized, it waits for a play thread that is still preparing.
	 */
	private synchronized void stopPlay() {
		if(previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);		
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With an empty list the navigation, delete and set buttons are hidden and nothing plays; in
	 * both cases the wallpaper advances and the animation restarts.
	 */
	private void updateView() {
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
			if (miCurIndex <= 0)
				mBtnPrev.setVisibility(View.GONE);
			else
				mBtnPrev.setVisibility(View.VISIBLE);
			if (miCurIndex < mlist.size() - 1)
				mBtnNext.setVisibility(View.VISIBLE);
			else
				mBtnNext.setVisibility(View.GONE);
			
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
	 * Prepares the file synchronously only to read its length, then resets; e.g. 185000 ms becomes
	 * FormatDuration(185). stopPlay runs first because setDataSource is not allowed on a playing
	 * player. Returns "" on failure.
	 */
	private synchronized String getCurPlayerDuration() {
		String strMp3File = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strMp3File);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration/1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}
	
    /**
     * The stop button shows at once while loading happens off the UI thread. The thread holds the
     * activity lock so it cannot interleave with stopPlay, getCurPlayerDuration or release in
     * onDestroy.
     */
    private void play() {
    	mBtnPlay.setVisibility(View.INVISIBLE);		
    	mBtnStop.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					int iduration;
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						// A fresh load relies on the player being idle, which stopPlay, the
						// completion listener and getCurPlayerDuration each leave it in through
						// reset().
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						iduration = previewPlayer.getDuration();
						// A negative duration is clamped to 0 so the bar's max is never negative.
						if (iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// A Thread can be started only once, so it is started only while still in
						// the NEW state.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// The handler was created on the UI thread, so the button changes run there.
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
	 * Order matters: the list and index come from the intent, then the wallpapers load, then
	 * player and handler are created before initView, and updateView starts the first entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are looked up under strWallPath + "version/<app version>/".
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		// changeBackground increments before use, so each opening shows the wallpaper after the
		// saved one.
		iWallPos = AppPreference.getWallPos();
	
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}

	private void confirmDelete(){
		// An entry with an empty path shows the failure toast and opens no dialog.
		if (((String) mlist.get(miCurIndex).get("_dir")).length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		   .setTitle(R.string.title_notice)
		   .setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String strDir = (String) mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " + strDir);
					// The entry is removed from the list even when the file was missing or the
					// delete threw (not when delete() failed), so the list only shows files the user has not deleted here.
					if (strDir.length() > 0) {
						File f = new File(strDir);
						try {
							if (f.isFile() && f.exists()) {
								// When delete() returns false, the method returns before removal,
								// so the entry stays listed.
								if (!f.delete()) {
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
									return;
								}
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
							}
							else
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
						}
						// The index is clamped after removal; e.g. deleting index 2 of 3 leaves 2
						// entries and index 1. An emptied list gives -1, so the total is set to ""
						// without reading the list, and updateView takes its empty branch.
						mlist.remove(miCurIndex);
						if(miCurIndex < 0)
							miCurIndex = 0;
						if(miCurIndex >= mlist.size()) 
							miCurIndex = mlist.size() - 1;
						mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
						mMyHandler.sendEmptyMessage(2);
						updateView();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setCancelable(true).show();
	}

	/**
	 * The buttons are restored even when nothing is playing, and the pause flag is cleared so the
	 * next play loads the file again.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);		
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();	
	}

	@Override
	protected AlertDialog onCreateDialog(int AlertDialogID) {
		AlertDialog dialog = null;
		switch (AlertDialogID) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			// Reset on each build so the preselected radio item matches the choice used by the OK
			// button.
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (miSetType) {
					case 0:
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File f = new File(strFile);
						// addAndSetRingtone runs only when the source file exists, because &&
						// stops at the first false test.
						if (f.isFile() && f.exists() && addAndSetRingtone(f, RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = " + f.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
						}
						break;
					case 1:
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						f = new File(strFile);
						if (f.isFile() && f.exists() && addAndSetRingtone(f, RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + f.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
						}
						break;
					case 2:
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						f = new File(strFile);
						if (f.isFile() && f.exists() && addAndSetRingtone(f, RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + f.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
						}
						break;
					case 3:
						assingToContact();
						break;
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * True only when the MediaStore insert returned a URI, which is then made the system default
	 * for that type.
	 */
	private boolean addAndSetRingtone(File f, int iRingtoneType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(f, iRingtoneType);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, iRingtoneType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file, registers the copy with exactly one category flag set, and returns its
	 * content URI, or null on any failure.
	 */
	private Uri addRingtone(File f, int iRingtoneType) {
		Uri uri = null;
		try {
			String strDest = copyMP3(getApplicationContext(), f, iRingtoneType);
			File destFile = new File(strDest);
			// A length mismatch, for example when the copy failed and left no file, counts as
			// failure.
			if (destFile.length() != f.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			if (iRingtoneType == RingtoneManager.TYPE_ALARM) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iRingtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iRingtoneType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			// Any existing row for the same path is removed first, so installing the same file
			// twice leaves one row.
			getContentResolver().delete(contentUri
					, MediaStore.MediaColumns.DATA + "=?"
					, new String[] { destFile.getAbsolutePath() });
			uri = getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	public static String copyMP3(Context context, File from, int iRingtoneType) {
		// copy the file into the app's per-type ring directory
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		switch (iRingtoneType) {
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
		strDest += from.getName();
		try {
			File destFile = new File(strDest);
			// Creates missing parent directories before copying.
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			FileUtil.copyFile(from.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers a copy as a ringtone without making it the default, then passes its content URI as
	 * the data of the contact chooser intent; a null URI or a failed start shows an error toast.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else {
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "error", 1000).show();
		}
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");  
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Under the lock, a running play thread finishes before release. The join ensures the
		// progress thread no longer calls getCurrentPosition on a released player, and a
		// never-started thread returns from join at once.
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
	 * Returns absolute paths of .jpg and .jpeg files, matched without regard to case; a missing
	 * directory or a null listing gives an empty list.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if(fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return (strLowerName.endsWith(".jpg") 
							|| strLowerName.endsWith(".jpeg")
							);
				}
			});
			if (fSubs != null)
			for(File f:fSubs)
				lstWalls.add(f.getAbsolutePath());
		}
		return  lstWalls;
	}
	
	/**
	 * The position is advanced and wrapped; e.g. with 4 walls, pos 3 becomes 4 % 4 = 0. Width
	 * falls back to the display width while the layout is not yet measured, and with no walls the
	 * background is cleared.
	 */
	private void changeBackground(int pos) {
		pos++;
		if(bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if(wallList.size() > 0) {
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			if(iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay(); 
				DisplayMetrics  dm = new DisplayMetrics();  
				display.getMetrics(dm); 
				iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		if(bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);    
		}else
			bkLayout.setBackgroundDrawable(null);
	}
	
	/**
	 * Message 1 sets the elapsed label from the progress thread; message 2 resets it to "0:00" and
	 * shows the current total.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(mTvTime != null)
					mTvTime.setText((String) msg.obj);
				break;
			case 2:
				if(mTvTime != null) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
	
}
