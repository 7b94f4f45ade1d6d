/*
 * Previews a list of audio files passed in by intent, one at a time, with a single shared
 * MediaPlayer. The user can step through the entries, delete the current file, or install a copy
 * of it as the default ringtone, notification or alarm sound, or hand that copy to a contact
 * picker. onCreate reads the list and start index, loads background images and builds the player
 * and handler; initView and updateView then show the current entry and start playback. Player work
 * runs under the activity's lock, which play's worker, stopPlay, getCurPlayerDuration and
 * onDestroy all take. A polling thread posts elapsed time to MyHandler, which updates the time
 * labels on the main thread.
 */
package com.quarilio.terrorist.ring;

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
import com.quarilio.terrorist.R;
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

    // >>>>>>>>=================for ad================
    AdView adView;
    // <<<<<<<<=================end===================


    private Animation animation;

    /**
     * Index into mlist of the entry being previewed; prev, next and deletion change it, and
     * updateView, play and the dialogs read it.
     */
    private int miCurIndex;
    /**
     * Position in wallList of the current background; loaded from preferences at creation,
     * advanced by changeBackground and saved in onPause.
     */
    private int iWallPos;

    private LinearLayout bkLayout;
    /**
     * Decoded background bitmap; changeBackground recycles it before decoding the next one.
     */
    private Bitmap bmpBK;

    private TextView mTvName;
    private TextView mTvTime;
    private TextView mTvEnd;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnPlay;
    private ImageButton mBtnStop;
    /**
     * Bound to the btnpause view id, but its click deletes the current file.
     */
    private ImageButton mBtnDelete;
    private ImageButton mBtnSet;
    private ProgressBar mProgressBar;

    /**
     * Each entry is a map read by the keys "_title" for the display name and "_dir" for the file
     * path.
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    private MediaPlayer previewPlayer;

    private MyHandler mMyHandler;
    /**
     * When true, play() resumes with start() instead of loading the file again; prev, next, stop
     * and back clear it, and the buffering listener skips updates while it is set.
     */
    private boolean mbPause = false;

    /**
     * Created once in initView, started by the first successful fresh play, then interrupted and
     * joined in onDestroy.
     */
    private Thread mProgressThread = null;
    /**
     * Formatted duration of the current entry, shown by message 2; empty when the duration could
     * not be read or the list was emptied.
     */
    private String mstrCurTotalTime;
    private static final String TAG = "RingPreviewerActivity";
    /**
     * Selected row of the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact, 4 no action.
     */
    private int miSetType;

    /**
     * Must run after previewPlayer and mlist exist, since it registers player listeners and
     * getCurPlayerDuration reads the current entry.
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
                // updateView hides this button at index 0, so stepping back keeps the index in
                // range.
                miCurIndex--;
                if (mbPause) {
                    mbPause = false;
                }
                // The duration is read before updateView starts playback, because
                // getCurPlayerDuration loads the file into the shared player and resets it;
                // message 2 then shows 0:00 and the new total.
                mstrCurTotalTime = getCurPlayerDuration();
                mMyHandler.sendEmptyMessage(2);
                updateView();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the previous button; updateView hides this one at the last index.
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
                // Playback is stopped first so the player is idle before the dialog's choices copy
                // or reload the file.
                stopPlay();
                onCreateDialog(1).show();
            }
        });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops playback before asking, so the file is not being played while it is
                // deleted.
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

        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the bar is filled, and the player is reset to idle so a later
                // play() can call setDataSource; the buttons swap back and message 2 resets the
                // labels.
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

        // Buffering reports a percentage of 0 to 100, while the playback bar's max is set to the
        // duration in ms, so the percentage is scaled to the bar and shown as its secondary progress.
        previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                try {
                    if (!mbPause) {
                        // The product is computed as a long so large durations cannot overflow an
                        // int; with a max of 30000 ms and 40 percent buffered the secondary
                        // progress is 40 * 30000 / 100 = 12000.
                        mProgressBar.setSecondaryProgress((int) ((long) i * mProgressBar.getMax() / 100));
                    }
                } catch (Exception e) {
                }
            }
        });

        mTvTime = (TextView) findViewById(R.id.tvtime);
        mTvTime.setText("0:00");
        mTvEnd = (TextView) findViewById(R.id.tvend);
        // Initial total for the entry at the start index, shown in the end label right away.
        mstrCurTotalTime = getCurPlayerDuration();
        mTvEnd.setText(mstrCurTotalTime);

        // Polls the player once a second and posts what=1 with the elapsed time until it is
        // interrupted in onDestroy. A Thread can only be started once, so play() starts it once.
        mProgressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The position is in milliseconds, matching the bar's max, so it is set
                    // directly; the label gets whole seconds, so 65432 ms becomes 65 before
                    // formatting.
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
                        // onDestroy's interrupt makes sleep throw, and the return ends the loop.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });

        // A banner ad is created and added to the adlayout container and loaded once per creation.
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
    }

    /**
     * Synchronized on the activity, so it cannot stop the player while play's worker is preparing
     * it; a player that is not playing is left untouched.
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
     * Advances the background, sets prev and next visibility, shows the title and starts playback;
     * with an empty or null list it hides navigation, delete and set instead. For 3 entries at
     * index 2, prev is shown and next hidden.
     */
    private void updateView() {
        // changeBackground adds one to the position it is given, so each call shows the next
        // image.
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
        } else {
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
            mBtnSet.setVisibility(View.GONE);
        }

        // Replays the entry animation every time the page changes.
        bkLayout.startAnimation(animation);
    }

    /**
     * Borrows the shared player: stops it, loads and prepares the file synchronously, reads the
     * duration in ms and resets to idle, so play() can later set a new source. For 185000 ms, 185
     * seconds go to the formatter; any failure resets the player and returns an empty string.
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

    private void play() {
        // The stop button is shown at once, while preparing happens off the main thread so a
        // synchronous prepare does not block the UI.
        mBtnPlay.setVisibility(View.INVISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock keeps this prepare from overlapping stopPlay, getCurPlayerDuration and
                // onDestroy's release.
                synchronized (RingPreviewerActivity.this) {
                try {
                    if (mbPause) {
                        previewPlayer.start();
                        mbPause = false;
                    } else {
                        // A fresh load expects an idle player, as left by stopPlay, the completion
                        // listener or getCurPlayerDuration.
                        String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
                        previewPlayer.setDataSource(strLocalFile);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        int iduration = previewPlayer.getDuration();
                        // getDuration returns -1 when no duration is available, so it is clamped
                        // to 0 to keep the bar's max valid.
                        if (iduration < 0)
                            iduration = 0;
                        mProgressBar.setMax(iduration);
                        mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
                        if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
                            // The first fresh play starts the progress thread; later tracks reuse
                            // it, since a Thread can be started only once.
                            mProgressThread.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a failure the player is reset back to idle, and the buttons are
                    // restored through the handler so the views change on the main thread.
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
        // The order matters: the list, index, image list, player and handler must all exist before
        // initView and updateView use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_preview);

        animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

        Intent intent = getIntent();
        // Without the extra, preview starts at the first entry.
        miCurIndex = intent.getIntExtra("cur_index", 0);
        mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Background images live under the wallpaper base path in version, then the app version,
        // then a trailing separator.
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        wallList = getWalls(curVerWallPath);
        iWallPos = AppPreference.getWallPos();
        previewPlayer = new MediaPlayer();

        mMyHandler = new MyHandler();
        // Starts empty; initView fills it from the first entry's duration.
        mstrCurTotalTime = "";
        initView();
        updateView();
        bkLayout.startAnimation(animation);
    }

    /**
     * Rejects an empty path with a failure toast; otherwise asks for confirmation, and Yes deletes
     * the file and drops its entry.
     */
    private void confirmDelete() {
        String strDir = (String) mlist.get(miCurIndex).get("_dir");
        if (strDir.length() <= 0) {
            Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The path is read again for the entry that is current when Yes is
                        // pressed.
                        String strDir = (String) mlist.get(miCurIndex).get("_dir");
                        Log.i(TAG, "confirmDelete: " + strDir);
                        if (strDir.length() > 0) {
                            File file = new File(strDir);
                            try {
                                // Only a failed delete() returns before the list changes; a path
                                // that is not a regular file, or an exception, shows the failure
                                // toast but the entry is still removed below.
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

                            // The entry is removed unless deleting the file failed. The index
                            // is then clamped back into range; after removing the last of 3
                            // entries at index 2 it becomes 1, and an emptied list leaves it at
                            // -1.
                            mlist.remove(miCurIndex);
                            if (miCurIndex < 0)
                                miCurIndex = 0;
                            if (miCurIndex >= mlist.size())
                                miCurIndex = mlist.size() - 1;
                            // The duration is loaded only when entries remain, since
                            // getCurPlayerDuration reads the current entry.
                            mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
                            mMyHandler.sendEmptyMessage(2);
                            updateView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setCancelable(true).show();
        }
    }

    /**
     * Shared by the stop button and onPause: restores the buttons, clears the pause flag and stops
     * the player.
     */
    private void stopPlayControl() {
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mbPause = false;
        stopPlay();
    }

    @Override
    protected AlertDialog onCreateDialog(int which) {
        AlertDialog dialog;
        switch (which) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.ring_picker_title);
                // Reset to 0 to match the first item, which is preselected each time.
                miSetType = 0;
                builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        miSetType = i;
                    }
                }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Acts on the last selected row when OK is pressed.
                        switch (miSetType) {
                            case 0: {
                                String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                File file = new File(strFile);
                                // Success needs a regular file and a successful install of the
                                // copy; otherwise the failure toast is shown.
                                if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
                                    Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());

                                } else {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
                                }
                            }
                            break;

                            case 1: {
                                String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                File file = new File(strFile);
                                // Same as the ringtone case, but installs the copy as the default
                                // notification sound.
                                if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
                                    Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());

                                } else {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
                                }
                            }
                            break;

                            case 2: {
                                String strFile = (String) mlist.get(miCurIndex).get("_dir");
                                File file = new File(strFile);
                                // Same again for the default alarm sound.
                                if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
                                    Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());

                                } else {
                                    Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                                }
                            }
                            break;

                            case 3:
                                // Installs a ringtone-type copy and opens the contact picker with
                                // it.
                                assingToContact();
                                break;

                            case 4:
                                break;
                        }
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Returns true only when addRingtone produced a media store URI, which is then made the
     * default sound for iType.
     */
    private boolean addAndSetRingtone(File file, int iType) {
        Uri ringtoneUri = addRingtone(file, iType);
        boolean bRes = false;
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
            bRes = true;
        }
        return bRes;
    }

    /**
     * Copies the file into a folder for its type, checks that the copy's length equals the
     * source's, then writes a media store row for the copy. Rows with the same path are deleted
     * first, so setting the same file again does not add duplicates. It returns null on a length
     * mismatch or any exception.
     */
    private Uri addRingtone(File files, int type) {
        Uri uri = null;
        try {
            String strDest = copyMP3(getApplicationContext(), files, type);
            File destFile = new File(strDest);
            // A copy that is missing or short has a different length and is rejected here.
            if (destFile.length() != files.length())
                return null;
            ContentValues contentValues = new ContentValues(); //将铃声的信息放入ContentValues
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
            contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

            // For these three types exactly one of the alarm, notification and ringtone flags is
            // true and music is false; any other type sets no flags.
            if (type == RingtoneManager.TYPE_ALARM) {
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            } else if (type == RingtoneManager.TYPE_RINGTONE) {
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            }

            // The content URI is picked from the path, giving the internal or external audio
            // table.
            Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());

            // remove any existing entry for this file before inserting it again
            String absolutePath = destFile.getAbsolutePath();
            getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});

            uri = getContentResolver().insert(mediaUri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Builds the destination from the ring base path, version, the app version, a folder for the
     * type and the source's file name; for TYPE_NOTIFICATION and a.mp3 it ends with
     * notification/a.mp3, and other types get no type folder. Copy errors are only printed and the
     * path is still returned, so callers must check the copy themselves.
     */
    public static String copyMP3(Context context, File source, int type) {
        String strVersion = DefUtils.getAppVersion(context);
        String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: //4
                strDest += "alarm/";
                break;

            case RingtoneManager.TYPE_NOTIFICATION: //2
                strDest += "notification/";
                break;

            case RingtoneManager.TYPE_RINGTONE://1
                strDest += "ringtone/";
                break;
        }
        strDest += source.getName();
        try {
            File file = new File(strDest);
            // Parent folders are created so the copy can be written into a new version or type
            // folder.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileUtil.copyFile(source.getAbsolutePath(), strDest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strDest;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops and resets the player itself before the default handling, which finishes the
        // activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mbPause = false;
                previewPlayer.stop();
                previewPlayer.reset();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops playback and registers a ringtone-type copy, then passes its URI as the intent data to
     * ChooseContactActivity; the default ringtone is not changed. A null URI or failed start shows
     * an error toast.
     */
    public void assingToContact() {
        stopPlay();
        String strFile = (String) mlist.get(miCurIndex).get("_dir");
        File file = new File(strFile);
        Uri ringUri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);
        try {
            if (ringUri != null) {
                Intent intent = new Intent(RingPreviewerActivity.this,
                        ChooseContactActivity.class);
                intent.setData(ringUri);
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
        // Stops playback and saves the background position, so the next creation continues from
        // the following image.
        Log.i(TAG, "-------------- onPause called !");
        stopPlayControl();
        AppPreference.putWallPos(iWallPos);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Under the activity's lock the poll thread is interrupted and joined, so it stops before
        // the player is released; join returns at once if the thread was never started.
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
     * Absolute paths of the background images, loaded once in onCreate.
     */
    private ArrayList<String> wallList;

    /**
     * Collects .jpg and .jpeg files, matched case-insensitively, in the order listFiles returns
     * them; a missing folder or a null listing gives an empty list.
     */
    public ArrayList<String> getWalls(String strDir) {
        ArrayList<String> lstWalls = new ArrayList<String>();
        File fDir = new File(strDir);
        if (fDir.exists()) {
            // all the files ending with .jpg .jpeg
            File[] fSubs = fDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    String strLowerName = filename.toLowerCase();
                    if (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg"))
                        return true;
                    else
                        return false;
                }
            });

            if (fSubs != null)
            for (File wall : fSubs) {
                lstWalls.add(wall.getAbsolutePath());
            }
        }

        return lstWalls;
    }

    /**
     * Steps to the next image with wraparound: with 4 images and pos 3, pos becomes 4 and 4 % 4 =
     * 0. The old bitmap is recycled first; with no images the background is cleared.
     */
    private void changeBackground(int pos) {
        pos++;
        if ((bmpBK != null) && (!bmpBK.isRecycled())) {
            bmpBK.recycle();
            bmpBK = null;
        }

        if (wallList.size() > 0) {
            iWallPos = pos % wallList.size();
            String strBackFile = wallList.get(iWallPos);
            int iWidth = bkLayout.getWidth();
            // Before layout the width is 0, so the display width is used to scale the decoded
            // image.
            if (iWidth == 0) {
                Display display = this.getWindowManager().getDefaultDisplay();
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

    //for handler
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Created in onCreate on the main thread, so messages run there: what=1 sets the
            // elapsed time label, and what=2 resets it to 0:00 and shows the cached total.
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
