/*
 * Previews a list of local audio files passed in through the launching intent, one at a time, with
 * previous/next navigation, play/stop, delete, and a dialog that makes the current file the
 * default ringtone, notification or alarm sound or hands it to a contact picker. A single
 * MediaPlayer is shared by everything. getCurPlayerDuration prepares it briefly to read a length
 * for the end label, and play prepares it again on a worker thread and starts it; those two,
 * stopPlay and onDestroy all lock on the activity so their player calls never overlap. A
 * background thread, started by the first successful play, polls the position once a second and
 * passes formatted times through MyHandler to the UI thread. Each updateView also moves to the
 * next background image from a folder of JPEG files, and that position is saved in onPause.
 */
package com.quarilio.Funny.ring;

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
import com.quarilio.Funny.R;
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
     * Shared player; it is reset to idle after every duration probe, stop and completion so that
     * setDataSource can be called on it again.
     */
    private MediaPlayer previewPlayer;
    private TextView mTvName;
    private MyHandler mMyHandler;
    /**
     * Formatted length of the current item, shown in the end label by message 2; empty when
     * probing the file failed.
     */
    private String mstrCurTotalTime;
    /**
     * When true, play resumes the player where it is instead of loading the current file again.
     */
    private boolean mbPause = false;
    /**
     * Index into mlist of the current item; updateView hides the previous and next buttons at the
     * ends of the list, so navigation cannot step past them.
     */
    private int miCurIndex;
    private TextView mTvTime;
    private TextView mTvEnd;
    private ProgressBar mProgressBar;
    private ImageButton mBtnPrev, mBtnNext,
            mBtnPlay, mBtnStop,
            mBtnDelete, mBtnSet;
    /**
     * Created in initView, started at most once by play, and interrupted and joined in onDestroy.
     */
    private Thread mProgressThread = null;
    /**
     * Entries from the intent; "_title" is shown as the name and "_dir" is the path of the local
     * file that is played, deleted or registered.
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    /**
     * Row chosen in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 assign to a contact.
     */
    private int miSetType;
    AdView adView;

    private LinearLayout bkLayout;
    private Animation animation;
    private ArrayList<String> wallList;
    private Bitmap bmpBK;
    /**
     * Index into wallList of the background on screen; it is read from preferences in onCreate and
     * written back in onPause.
     */
    private int iWallPos;

    /**
     * Must run after previewPlayer and mMyHandler are created, because it registers player
     * listeners and probes the current item's length with getCurPlayerDuration.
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
                // The index moves first, so the probe below reads the new item; the probe also
                // stops any playing track, and message 2 resets the labels before updateView
                // starts playback.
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
                // A new dialog is built on each tap by calling onCreateDialog directly, so the
                // choice starts again on the first row every time.
                stopPlay();

                RingPreviewerActivity.this.onCreateDialog(
                        RingPreviewerActivity.Dialog_id_visibility).show();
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
        // Resetting to idle after playback ends lets the next play set a data source; message 2
        // puts the labels back to "0:00" and the total time.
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
                    if (mbPause == false) {
                        // Scales the buffered percent to the bar's maximum in milliseconds; for
                        // example, 40 percent of a 30000 ms maximum gives 12000. The long cast
                        // keeps percent times maximum from overflowing an int on very long files.
                        mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
                    }
                } catch (Exception e) {
                }
            }
        });
        mTvTime = (TextView) findViewById(R.id.tvtime);
        mTvTime.setText("0:00");
        mTvEnd = (TextView) findViewById(R.id.tvend);
        mstrCurTotalTime = getCurPlayerDuration();
        mTvEnd.setText(mstrCurTotalTime);
        // Polls the player position once a second and posts the elapsed time
        mProgressThread = new Thread(new Runnable() {
            public void run() {
                // Runs until the thread is interrupted when the activity is destroyed.
                while (true) {
                    // Position is in milliseconds, the same unit play uses for the bar's maximum,
                    // so it can be set as progress directly.
                    int seconds = previewPlayer.getCurrentPosition();
                    mProgressBar.setProgress(seconds);
                    Message msg = new Message();
                    msg.what = 1;
                    if (mstrCurTotalTime.length() > 0) {
                        // Converts milliseconds to whole seconds before formatting; 75400 ms
                        // becomes 75.
                        msg.obj = OtherUtil
                                .FormatDuration(seconds / 1000);
                    } else {
                        msg.obj = OtherUtil
                                .FormatDuration(seconds / 1000);
                    }
                    mMyHandler.sendMessage(msg);
                    try {
                        // The interrupt from onDestroy shows up here as an exception, and the
                        // return ends the thread so that onDestroy's join can finish.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });

        // The banner goes into the adlayout container, and its ad is requested as soon as the
        // views are bound.
        adView = new AdView(this, AdSize.BANNER,
                "YOUR_AD_UNIT_ID");
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }
    }

    /**
     * Acts only while the player is playing; resetting after the stop returns it to idle so a new
     * data source can be set. It shares the activity's lock with the other player methods.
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
     * Shows the item at miCurIndex and starts it playing; for example, with 3 items and index 2,
     * the previous button is shown and the next one is hidden. With an empty list, navigation,
     * delete and set are hidden and nothing plays. Each call also moves the background on by one
     * image.
     */
    private void updateView() {
        changeBackground(iWallPos);
        if (mlist != null && mlist.size() > 0) {
            if (miCurIndex <= 0) {
                mBtnPrev.setVisibility(View.GONE);
            } else {
                mBtnPrev.setVisibility(View.VISIBLE);
            }
            if (miCurIndex < (mlist.size() - 1)) {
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
     * Prepares the file synchronously only to read its length, then resets the player; for
     * example, 185000 ms is formatted as 185 seconds. If the file cannot be prepared, the player
     * is reset and an empty string is returned.
     */
    private synchronized String getCurPlayerDuration() {
        String strRing = (String) mlist.get(miCurIndex).get("_dir");
        try {
            stopPlay();
            previewPlayer.setDataSource(strRing);
            previewPlayer.prepare();
            int iDuration = previewPlayer.getDuration();
            previewPlayer.reset();
            return OtherUtil
                    .FormatDuration(iDuration / 1000);
        } catch (IllegalStateException e) {
            previewPlayer.reset();
        } catch (IOException e) {
            e.printStackTrace();
            previewPlayer.reset();
        }
        return "";
    }

    /**
     * The buttons switch at once on the UI thread, while loading and starting run on a new worker
     * thread under the activity's lock. On failure the player is reset, and the buttons are
     * restored through the handler, which runs the post on the UI thread because the handler was
     * created there.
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
                        String strLocalFile = (String) mlist.get(miCurIndex).get("_dir"); // local file path
                        previewPlayer.setDataSource(strLocalFile);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        int iduration = previewPlayer.getDuration();
                        // An unknown length comes back negative; clamping it to 0 keeps the bar's
                        // maximum from going below zero.
                        if (iduration < 0)
                            iduration = 0;
                        mProgressBar.setMax(iduration);
                        mstrCurTotalTime = OtherUtil
                                .FormatDuration(iduration / 1000);
                        // A Thread can be started only once, so only the first play starts it.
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
     * The list and index are read from the intent first, then the wallpaper folder and the saved
     * background position, and the player and handler are created before initView needs them;
     * updateView then starts playing the chosen item.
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
        // Backgrounds are read from strWallPath plus "version/<app version>/".
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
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
     * An empty path shows the failure toast without asking. Otherwise, on confirmation the file is
     * deleted, its entry is removed, the index is clamped, and the next item is probed and shown.
     */
    private void confirmDelete() {
        String strRing = (String) mlist.get(miCurIndex).get("_dir");
        if (strRing.length() <= 0) {
            Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
                    Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_notice)
                    .setMessage(R.string.msg_del);
            builder.setPositiveButton(R.string.btn_yes,
                    new DialogInterface.OnClickListener() {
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
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.msg_del_success,
                                                    1000).show();
                                        } else {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.msg_del_fail,
                                                    1000).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(RingPreviewerActivity.this,
                                                R.string.msg_del_fail,
                                                1000).show();
                                    }
                                    // A file that could not be deleted keeps its entry (see the
                                    // return above).
                                    mlist.remove(miCurIndex);
                                    // Deleting the last of 3 items leaves 2, and the index drops
                                    // from 2 to 1. Deleting the only item leaves the index at -1,
                                    // which is never read, because the size check skips the probe
                                    // and updateView takes its empty-list branch. A path that is
                                    // missing or is not a regular file still has its entry
                                    // removed.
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
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            builder.setCancelable(true).show();
        }
    }

    /**
     * Clears the pause flag and restores the play button even when nothing is playing, then stops
     * the player if it is.
     */
    private void stopPlayControl() {
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mbPause = false;
        stopPlay();
    }

    static final int Dialog_id_visibility = 1;

    /**
     * Builds the set-as dialog. The positive button acts on whatever item is current when it is
     * tapped, so the copy and registration work on that item's file.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case Dialog_id_visibility:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.ring_picker_title);
                miSetType = 0;
                builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                miSetType = which;
                            }
                        });
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File file;
                                switch (miSetType) {
                                    case 0:
                                        String strFile1 = (String) mlist.get(miCurIndex).get("_dir");
                                        file = new File(strFile1);
                                        // The existence checks run first, so nothing is copied or
                                        // registered for a path that is not a regular file.
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_ringtone_success, 1000).show();
                                            Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_ring_failed, 1000).show();
                                        }
                                        break;
                                    case 1:
                                        String strFile2 = (String) mlist.get(miCurIndex).get("_dir");
                                        file = new File(strFile2);
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_notification_success, 1000).show();
                                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_notification_failed, 1000).show();
                                        }
                                        break;
                                    case 2:
                                        String strFile3 = (String) mlist.get(miCurIndex).get("_dir");
                                        file = new File(strFile3);
                                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_alarm_success, 1000).show();
                                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                                        } else {
                                            Toast.makeText(RingPreviewerActivity.this,
                                                    R.string.tip_set_alarm_failed, 1000).show();
                                        }
                                        break;
                                    case 3:
                                        assingToContact();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builder.setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dialog = builder.create();
                break;
            default:

                break;
        }
        return dialog;
    }

    /**
     * Registers a copy of the file in the media store, then makes that entry the system default
     * for the given type; returns false when registration gave no URI.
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
     * The copy's length must match the source's, which catches a failed copy; for example, 250000
     * bytes against 249000 returns null. The old media-store row with the same path is deleted
     * before inserting, so setting the same file again leaves one row. Any exception also returns
     * null.
     */
    private Uri addRingtone(File file, int iType) {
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
            // Each type sets exactly one of the alarm, notification and ringtone flags, so the
            // entry is listed under that kind of sound and not as music.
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
            // getContentUriForPath chooses the internal or external audio table from the file's
            // path.
            Uri newUri = MediaStore.Audio.Media
                    .getContentUriForPath(destFile.getAbsolutePath());
            String absolutePath = destFile.getAbsolutePath();
            getContentResolver()
                    .delete(newUri,
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[]{absolutePath});
            uri = getContentResolver().insert(newUri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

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
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileUtil.copyFile(sourceFile.getAbsolutePath(), strDest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDest;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops and resets the player before the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mbPause = false;
            previewPlayer.stop();
            previewPlayer.reset();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers a copy of the current file as a ringtone without making it the default, and passes
     * its media-store URI as the intent data for ChooseContactActivity.
     */
    public void assingToContact() {
        stopPlay();
        String strFile = (String) mlist.get(miCurIndex).get("_dir");
        File f = new File(strFile);
        Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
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

    /**
     * Playback stops whenever the screen is left, and the background position is saved so the next
     * visit continues the rotation.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "-------------- onPause called !");
        stopPlayControl();

        AppPreference.putWallPos(iWallPos);
        super.onPause();
    }

    /**
     * Holding the lock means no play or probe is using the player when it is released. The polling
     * thread is ended and joined before release so it cannot read a released player, and join
     * returns at once if that thread was never started.
     */
    @Override
    protected void onDestroy() {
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

    // what == 1: elapsed time text; what == 2: reset time labels
    class MyHandler extends Handler {
        /**
         * The handler is created on the UI thread in onCreate, so both messages update the labels
         * there.
         */
        @Override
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

    /**
     * Lists files ending in .jpg or .jpeg, ignoring case, in the order listFiles returns them; a
     * missing folder or a failed listing gives an empty list.
     */
    public ArrayList<String> getWalls(String strDir) {
        ArrayList<String> lstWalls = new ArrayList<String>();
        File fDir = new File(strDir);
        if (fDir.exists()) {
            File[] fSubs = fDir.listFiles(new FilenameFilter() {
                @Override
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
     * Shows the image after pos and stores its index; for example, pos 4 with 5 images wraps to 0.
     * The old bitmap is recycled first. Before the layout has been measured, as on the first call
     * from onCreate, its width is 0, so the screen width is used instead. With no images, the
     * background is cleared.
     */
    private void changeBackground(int pos) {
        int next = pos + 1;
        if (bmpBK != null && !bmpBK.isRecycled()) {
            bmpBK.recycle();
            bmpBK = null;
        }
        if (wallList.size() > 0) {
            iWallPos = next % wallList.size();
            String strBackFile = wallList.get(iWallPos);
            int iWidth = bkLayout.getWidth();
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
