/*
 * Previews audio files from a list passed in by the launching Intent, one entry at a time. It
 * offers previous and next navigation, play and stop, deletion, and assigning the entry as
 * ringtone, notification, alarm or contact ringtone. miCurIndex selects the entry of mlist whose
 * "_dir" holds the file path and "_title" the name shown. One MediaPlayer serves both for
 * measuring durations and for playback, and the methods that load it hold the activity's monitor.
 * A background thread polls the player once a second and posts to MyHandler, where what 1 shows
 * elapsed time and what 2 resets the clock and shows the total. Each updateView also rotates the
 * background to the next jpg wallpaper, whose index is saved in onPause.
 */
package com.quarilio.love.ring;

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
import com.quarilio.love.R;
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
 * The unchecked suppression covers the cast of the Serializable "cur_list" extra to a list of maps
 * in onCreate.
 */
@SuppressWarnings({"unchecked"})
public class RingPreviewerActivity extends Activity {
	private final static String TAG = "RingPreviewerActivity";
    // Loaded in onCreate and replayed on bkLayout at the end of every updateView.
    private Animation animation;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnPlay;
    private ImageButton mBtnStop;
    private ImageButton mBtnDelete;
    private ImageButton mBtnSet;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;
	private ProgressBar mProgressBar;
	// Created in onCreate on the main thread, so its messages and posted runnables run there.
	private MyHandler mMyHandler;
	// Formatted total length of the current entry, copied into mTvEnd when the handler gets
	// message 2; empty until a probe succeeds.
	private String mstrCurTotalTime;
	// Each map holds at least "_dir" (file path) and "_title" (display name).
	private ArrayList<HashMap<String, Object>> mlist = null;
	private int miCurIndex;
	// When true, play() resumes the loaded source with start() instead of loading the file again.
	private boolean mbPause = false;
	// Shared by getCurPlayerDuration and play(); both reset it to idle before it is loaded again.
	private MediaPlayer previewPlayer;
	// Built in initView but started only by the first successful play(); interrupted and joined in
	// onDestroy.
	private Thread mProgressThread = null;
	// Radio index from the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact, per the
	// switch in onCreateDialog.
	private int miSetType;
	// 设置广告条
	AdView adView;
	
	// Root layout whose background shows the wallpaper and which plays the animation.
	private LinearLayout bkLayout;
	// Absolute paths of the jpg/jpeg wallpapers found by getWalls.
	private ArrayList<String> wallList;
	// Currently decoded background; recycled before a new one replaces it.
	private Bitmap bmpBK;
	// Index in wallList of the wallpaper shown, restored from and saved to AppPreference.
	private int iWallPos;
	
	// Binds views and wires listeners. onCreate must have created previewPlayer and mMyHandler and
	// read mlist first, because this registers player listeners and probes the current entry's
	// duration.
	private void initView() {
	    bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
        /** 上一个*/
        mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
        /** 下一个*/
        mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);
        mTvName = (TextView) findViewById(R.id.tv_song_name);
        mProgressBar = (ProgressBar) findViewById(R.id.pbview);
        mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
        mBtnStop = (ImageButton) findViewById(R.id.btnstop);
        mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
        mBtnSet = (ImageButton) findViewById(R.id.btnset);
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pause flag is cleared so play() loads the new file. The duration probe stops
                // any playback, and message 2 shows the new total before updateView starts
                // playing.
                miCurIndex--;
                if (mbPause == true) {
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
                if (mbPause == true) {
                    mbPause = false;
                }
                mstrCurTotalTime = getCurPlayerDuration();
                mMyHandler.sendEmptyMessage(2);
                updateView();
            }
        });
        // onCreateDialog is called directly, so each tap builds a fresh dialog with the selection
        // back at 0.
        mBtnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlay();
                onCreateDialog(1).show();
            }
        });
        // This button is bound from the btnpause id but performs deletion.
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
        // 播放完成事件
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                try {
                    mProgressBar.setMax(100);
                    mProgressBar.setProgress(100);
                    previewPlayer.reset();
                    mBtnPlay.setVisibility(View.VISIBLE);
                    mBtnStop.setVisibility(View.INVISIBLE);
                    mMyHandler.sendEmptyMessage(2);
                } catch (Exception ex) {
                }
            }
        });
        // 更新进度条
        previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                try {
                    if (!mbPause) {
                        // The long cast keeps percent times max from overflowing int. For example,
                        // 100 percent with a max of 30,000,000 ms would exceed the int range
                        // before the division by 100.
                        mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
                    }
                } catch (Exception ex) {
                }
            }
        });
        // 当前时间
        mTvTime = (TextView) findViewById(R.id.tvtime);
        mTvTime.setText("0:00");
        // 总的时间
        mTvEnd = (TextView) findViewById(R.id.tvend);
        // The first probe happens here, using the index taken from the Intent.
        mstrCurTotalTime = getCurPlayerDuration();
        mTvEnd.setText(mstrCurTotalTime);
        // Each second the thread reads the position in ms and sets it as progress, since play()
        // sets the bar's max in ms. It then sends the elapsed whole seconds, formatted, as message
        // 1; for example 75,000 ms becomes 75 seconds. An interrupt during sleep ends the loop
        // through the return in the catch.
        mProgressThread = new Thread(new Runnable() {
            public void run() {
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
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        // 添加广告
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner goes into the adlayout container and starts loading.
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}
	
	/** 停止播放 */
    private synchronized void stopPlay() {
        if (previewPlayer.isPlaying()) {
            previewPlayer.stop();
            previewPlayer.reset();
            mBtnPlay.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.INVISIBLE);
        }
    }

	/**更新视图*/
	private void updateView() {
	    // changeBackground advances one past iWallPos, so every update shows the next wallpaper.
	    changeBackground(iWallPos);
	    
	    if (mlist != null && mlist.size() > 0) {
	        // For example, with 3 entries index 0 hides Prev and shows Next, and index 2 shows
	        // Prev and hides Next.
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
	        // Playback starts on every update, so navigating or deleting plays the new entry at
	        // once.
	        play();
        } else {
            // With no entries the title is left and the navigation, delete and set buttons are
            // hidden.
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
            mBtnSet.setVisibility(View.GONE);
        }
	    bkLayout.startAnimation(animation);
    }

    /** 获取当前播放器时长*/
    private synchronized String getCurPlayerDuration() {
        String strRing = (String) mlist.get(miCurIndex).get("_dir");

        try {
            stopPlay();
            previewPlayer.setDataSource(strRing);
            previewPlayer.prepare();
            int iDuration = previewPlayer.getDuration();
            previewPlayer.reset();
            return OtherUtil.FormatDuration(iDuration / 1000);
        } catch (IllegalStateException ex) {
            previewPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
            previewPlayer.reset();
        }
        return "";
    }

    /** 播放*/
    private void play() {
        // The buttons switch at once on the UI thread; the loading happens on a worker that holds
        // the activity's monitor.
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
                        String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
                        previewPlayer.setDataSource(strLocalFile);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        int iduration = previewPlayer.getDuration();
                        // getDuration can report -1 when the length is unknown, and that is
                        // clamped to 0 for the bar.
                        if (iduration < 0) {
                            iduration = 0;
                        }
                        mProgressBar.setMax(iduration);
                        mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
                        // A Thread can be started only once, so only a NEW thread is started, on
                        // the first successful load.
                        if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
                            mProgressThread.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reset puts the player back into idle for the next attempt; a failure of that
                    // reset is ignored.
                    try {
                        previewPlayer.reset();
                    } catch (IllegalStateException e2) {
                    }
                    // The button restore is posted through the handler so it runs on the main
                    // thread.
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
		// Order matters: the list, index, player and handler must exist before initView probes a
		// duration and updateView plays.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		// 从Intent获取播放列表
        Intent intent = getIntent();
        // Defaults to the first entry when the "cur_index" extra is absent.
        miCurIndex = intent.getIntExtra("cur_index", 0);
        mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Wallpapers are read from strWallPath + "version/<app version>/".
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        wallList = getWalls(curVerWallPath);
        // Since changeBackground adds one, reopening the screen shows the wallpaper after the one
        // saved last.
        iWallPos = AppPreference.getWallPos();
        
        previewPlayer = new MediaPlayer();
        mMyHandler = new MyHandler();
        mstrCurTotalTime = "";
        
        initView();
        updateView();  
        bkLayout.startAnimation(animation);
	}

	/** 确认删除音乐*/
    private void confirmDelete() {
        String strRing = (String) mlist.get(miCurIndex).get("_dir");
        if (strRing.length() <= 0) {
            Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                RingPreviewerActivity.this);
        builder.setTitle(R.string.title_notice);
        builder.setMessage(R.string.msg_del);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String strDir = (String) mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " + strDir);
                    if (strDir.length() > 0) {
                        File file = new File(strDir);
                        try {
                            if (file.isFile() && file.exists()) {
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
                        // After removal the index is clamped into range. Removing the last
                        // remaining item leaves -1, which is harmless because updateView then sees
                        // an empty list and hides Prev, Next, Delete and Set.
                        mlist.remove(miCurIndex);
                        if(miCurIndex < 0) miCurIndex = 0;
                        if(miCurIndex >= mlist.size()) miCurIndex = mlist.size() -1;
                        // The probe runs only while entries remain, because it reads mlist at
                        // miCurIndex.
                        mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
                        // Message 2 shows the new total, or an empty one, before updateView
                        // refreshes the controls.
                        mMyHandler.sendEmptyMessage(2);
                        updateView();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

	/** 停止播放控制*/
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
                // 单选框选择设置铃声
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                        R.string.ring_picker_title);
                // Reset to 0 so the first item is preselected, and OK without a tap uses it.
                miSetType = 0;
                builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                miSetType = which;
                            }
                        }).setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cases 0 to 2 need the source to be an existing regular file.
                                // They then copy and register it through addAndSetRingtone with
                                // the matching RingtoneManager type; case 3 hands off to
                                // assingToContact.
                                switch (miSetType) {
                                    case 0: {
                                        String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                        File file = new File(strFile);
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
                                            Toast.makeText(
                                                    RingPreviewerActivity.this,
                                                    R.string.tip_set_ringtone_success,
                                                    1000).show();
                                            Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(
                                                            RingPreviewerActivity.this,
                                                            R.string.tip_set_ring_failed,
                                                            1000).show();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                        File file = new File(strFile);
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
                                            Toast.makeText(
                                                    RingPreviewerActivity.this,
                                                    R.string.tip_set_notification_success,
                                                    1000).show();
                                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(
                                                    RingPreviewerActivity.this,
                                                    R.string.tip_set_notification_failed,
                                                    1000).show();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                        File file = new File(strFile);
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
                                            Toast.makeText(
                                                    RingPreviewerActivity.this,
                                                    R.string.tip_set_alarm_success,
                                                    1000).show();
                                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(
                                                    RingPreviewerActivity.this,
                                                    R.string.tip_set_alarm_failed,
                                                    1000).show();
                                        }
                                        break;
                                    }
                                    case 3:
                                        assingToContact();
                                        break;
                                }
                            }
                        }).setNegativeButton(R.string.btn_cancel,
                                             new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int whichButton) {
                                                 }
                                             });

                dialog = builder.create();
                break;
        }
        return dialog;
    }

    // Returns true only when addRingtone produced a media Uri, which then becomes the system
    // default for iType.
    private boolean addAndSetRingtone(File file, int iType) {
        boolean bRes = false;
        Uri uri = addRingtone(file, iType);

        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(RingPreviewerActivity.this, iType, uri);
            bRes = true;
        }

        return bRes;
    }

    // Copies the file into the per-type folder and checks that the copy is complete. It removes
    // any existing MediaStore row for the same path and then inserts a new one, so repeated
    // assignment does not pile up rows. Returns null on a length mismatch or any exception.
    private Uri addRingtone(File file, int iType) {
		Uri uri = null;

		try {
		    String strDest = copyMP3(this.getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			// For example, a 0-byte copy of a 2,048,000-byte source returns null here.
			if (destFile.length() != file.length())
			    return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			// The MIME type is audio/mp3 whatever the file's extension.
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// Exactly one of the alarm, notification and ringtone flags is set true and music
			// false; any other iType leaves these columns unset.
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

			// getContentUriForPath chooses the internal or external audio table from the path.
			Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			// The delete is matched on the DATA column, so only the row for this exact copied path
			// is removed.
			this.getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?", new String[] {absolutePath});
			uri = this.getContentResolver().insert(mediaUri, contentValues);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return uri;
	}

    // Builds strRingPath + "version/<app version>/" + a type folder + the source name. For
    // example, TYPE_ALARM with a.mp3 gives ".../alarm/a.mp3", and an unknown type puts the file
    // straight in the version folder.
    public static String copyMP3(Context context, File sourceFile, int type) {
        String strVersion = DefUtils.getAppVersion(context);
        String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        switch (type) {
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
                break;
        }
        strDest += sourceFile.getName();

        try {
            File file = new File(strDest);
            // Missing parent folders are created before copying.
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileUtil.copyFile(sourceFile.getAbsolutePath(), strDest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The destination path is returned even when the copy threw; the caller builds no
        // MediaStore entry unless the copy is as long as the source.
        return strDest;
    }

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back stops and resets the player directly; the key is not consumed, so super still
		// handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
			
			
		}

		return super.onKeyDown(keyCode, msg);
	}

	// Message 1 shows the elapsed text in obj. Message 2 resets elapsed to 0:00 and shows
	// mstrCurTotalTime as read when handled. The null check skips messages that arrive before the
	// views are bound.
	class MyHandler extends Handler {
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

	// Registers the current file as a ringtone media entry without making it the default, then
	// passes that Uri as the data of ChooseContactActivity. A null Uri or a failed launch shows an
	// error toast.
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri uri = addRingtone(f,RingtoneManager.TYPE_RINGTONE);
		try{
			if(uri != null) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(uri);
				startActivity(intent);					
			} else {
				Toast.makeText(this, "error", 1000).show();
			}
		}catch(Exception ex) {
			Toast.makeText(this, "error", 1000).show();
		}
	}
	
	@Override
    public void onPause() {
	    // Playback stops and the wallpaper index is saved whenever the screen leaves the
	    // foreground.
	    Log.i(TAG, "-------------- onPause called !");
	    stopPlayControl();
	    AppPreference.putWallPos(iWallPos);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Holding the monitor keeps a play() worker from using the player during release. join
        // waits for the progress thread to exit after the interrupt, and returns at once if that
        // thread was never started.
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
	

	// Returns the absolute paths of files ending in .jpg or .jpeg, ignoring case, in the order
	// listFiles gives. A missing folder or a null listing gives an empty list.
	public ArrayList<String> getWalls(String strDir) {
	    ArrayList<String> lstWalls = new ArrayList<String>();
	    
	    File fDir = new File(strDir);
	    if(fDir.exists()) {
	        // 只取jpg/jpeg壁纸
	        File[] fSubs = fDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    String strLowerName = filename.toLowerCase();
                    if (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg")) {
                        return true;
                    }
                    return false;
                }
            });
	        
	        if (fSubs != null)
	        for(File f : fSubs) {
	            lstWalls.add(f.getAbsolutePath());
	        }
	    }
	    
	    return lstWalls;
	}
	
	// Recycles the previous bitmap, then picks the next index modulo the list size; for example
	// pos 4 with 5 wallpapers becomes 5 % 5 = 0, wrapping to the first. With no wallpapers the
	// background is cleared and iWallPos is left unchanged.
	private void changeBackground(int pos) {
	    pos++;
	    //如果原来有背景图片，则首先释放
        if (bmpBK != null && bmpBK.isRecycled() == false) {
            bmpBK.recycle();
            bmpBK = null;
        }
        
        //如果有新的背景图片，则进行切换
        if (wallList.size() > 0) {
            iWallPos = pos % wallList.size();
            String strBackFile = wallList.get(iWallPos);
            
            int iWidth = bkLayout.getWidth();
            // Before layout the width is 0, as on the call from onCreate, so the display width is
            // used for decoding instead.
            if(iWidth == 0 ) {
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();     
                display.getMetrics(dm);
                iWidth = dm.widthPixels; 
            }
            
            bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
        }

        // bmpBK is null when there are no wallpapers or when decoding returned null, and then the
        // background is cleared.
        if (bmpBK != null) {
            BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
            bkLayout.setBackgroundDrawable(bmpDrawable);
        } else {
            bkLayout.setBackgroundDrawable(null);
        }
	}
}
