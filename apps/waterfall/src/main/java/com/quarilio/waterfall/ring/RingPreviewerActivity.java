/*
 * Plays a list of local sound files one at a time and lets the user step through them, delete the
 * current file, or install it as ringtone, notification, alarm or contact ringtone, while rotating
 * a wallpaper image behind the controls. The list and the starting index come from the launching
 * intent. Each change of index goes through updateView, which refreshes the buttons, title and
 * background and then calls play to prepare and start the shared MediaPlayer on a worker thread.
 * One progress thread, started on the first fresh load, polls the player every second and posts
 * the elapsed time to MyHandler. stopPlay, getCurPlayerDuration, the play worker and onDestroy all
 * synchronize on the activity so that loading, probing, stopping and release cannot overlap.
 */
package com.quarilio.waterfall.ring;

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
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;
import com.quarilio.waterfall.R;
import com.quarilio.waterfall.SplashActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity {

    private final static String TAG = "RingPreviewerActivity";

    private LinearLayout bkLayout;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private ImageButton mBtnPlay;
    private ImageButton mBtnStop;
    private ImageButton mBtnDelete;
    private ImageButton mBtnSet;
    private ProgressBar mProgressBar;
    private TextView mTvName;
    private TextView mTvTime;
    private TextView mTvEnd;
    private Animation animation;
    private MediaPlayer previewPlayer;
    
    /**
     * Index into mlist of the sound on screen; it starts from the "cur_index" extra, is moved by
     * Prev/Next and is clamped after a delete.
     */
    private int miCurIndex;
    /**
     * Choice made in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact. It is reset
     * to 0 each time the dialog is built.
     */
    private int miSetType;
    /**
     * Each map holds the sound's file path under "_dir" and its display title under "_title".
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    private MyHandler mMyHandler;
    /**
     * Formatted total length of the current sound, shown in the end label by handler message 2; it
     * is empty when the length could not be read.
     */
    private String mstrCurTotalTime;
    /**
     * When true, play resumes the player with start() instead of loading the file again.
     */
    private boolean mbPause = false;
    /**
     * Created once in initView and started at most once by play; onDestroy interrupts and joins
     * it.
     */
    private Thread mProgressThread = null;
    
    /**
     * About Wallpapers
     */
    private ArrayList<String> wallList; // wall file list.
    /**
     * Read from preferences in onCreate and saved in onPause; changeBackground moves it forward
     * before each use.
     */
    private int iWallPos = 0; // index of the current wall
    /**
     * Bitmap currently behind bkLayout; it is recycled before a new one replaces it.
     */
    private Bitmap bmpBK;

    /**
     * Binds views and wires listeners. It must run after previewPlayer and mMyHandler exist,
     * because it registers player listeners, probes the current duration and builds the progress
     * thread that uses both.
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

            @Override
            public void onClick(View v) {
                // No bounds check is done here; updateView hides Prev at index 0 and Next at the
                // last index, so a visible button always leads to a valid index.
                miCurIndex--;
                if (mbPause) {
                    mbPause = false;
                }
                // The duration is probed before updateView calls play, because
                // getCurPlayerDuration stops and resets the shared player. Message 2 then shows
                // 0:00 and the new total.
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

            public void onClick(View v) {
                // Playback stops first. Calling onCreateDialog directly builds a fresh dialog on
                // every press, with the choice reset to ringtone.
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

        // On natural end the bar is shown full and the player is reset to idle, so the next play
        // can call setDataSource again. Message 2 resets the time labels.
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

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

        previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                try {
                    if (!mbPause) {
                        // The buffering percent is scaled to the bar's maximum, computed in long
                        // so the product cannot overflow int; e.g. 40% of a 30000 ms max gives
                        // 12000.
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

        // Built here but not started; play starts it after the first successful load. Each second
        // it reads the position in milliseconds, sets the bar (whose max is the duration in ms)
        // and posts message 1 with the whole seconds formatted; e.g. 65400 ms is passed as 65. An
        // interrupt during sleep ends the loop, and onDestroy relies on that.
        mProgressThread = new Thread(new Runnable() {

            @Override
            public void run() {
                for (;;) {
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
       
        // Ads
        int index = 1;
        if (SplashActivity.mAdsList.size() > index) {
            String sAds = SplashActivity.mAdsList.get(index);
            adView = new AdView(this, AdSize.BANNER, sAds);
            LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }
    }

    AdView adView;
    // stop play
    private synchronized void stopPlay() {
        if (previewPlayer.isPlaying()) {
            previewPlayer.stop();
            previewPlayer.reset();
            mBtnPlay.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.INVISIBLE);
        }
    }
  
    /**
     * Advances the background first. With a non-empty list, Prev shows only above index 0 and Next
     * only below the last index; e.g. size 3 and index 2 show Prev and hide Next. The title is
     * then set and playback starts. With an empty list the navigation, delete and set buttons are
     * hidden. The pump animation runs in both cases.
     */
    private void updateView() {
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
        bkLayout.startAnimation(animation);
    }

    // get file playing time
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

    // play local file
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
                        String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
                        // setDataSource is accepted only from the idle state that reset leaves. If
                        // it throws, the catch below resets the player and restores the Play
                        // button.
                        previewPlayer.setDataSource(strLocalFile);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        int iduration = previewPlayer.getDuration();
                        // A negative duration, reported when the length is unknown, is clamped to
                        // 0 so the bar's maximum stays valid.
                        if (iduration < 0) {
                            iduration = 0;
                        }
                        mProgressBar.setMax(iduration);
                        mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);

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
                    // View changes are posted to mMyHandler, which was created on the main thread,
                    // because this catch runs on the worker thread.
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
     * The player and handler are created before initView because initView registers listeners on
     * the player and the progress thread posts to the handler. updateView then shows the chosen
     * index and starts playing it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_preview);
        animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
        Intent intent = getIntent();
        miCurIndex = intent.getIntExtra("cur_index", 0);
        // Every entry must carry "_dir" and "_title", as the preview, delete and set paths read
        // both keys without checks.
        mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
        
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Wallpapers are read from a folder named after the running app version under
        // DefUtils.strWallPath; getWalls returns an empty list if that folder is missing.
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

    // confirm delete
    private void confirmDelete() {
        // An entry with an empty path is refused with a toast before any dialog appears.
        if (((String) mlist.get(miCurIndex).get("_dir")).length() <= 0) {
            Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 0).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_notice)
                .setMessage(R.string.msg_del);

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            // delete local file
            @Override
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
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
                        }
                        // The entry is dropped from the list unless the file delete failed.
                        mlist.remove(miCurIndex);
                        // After removal the index is clamped to the shorter list. Deleting index 2
                        // of 3 leaves size 2 and index 1. Deleting the only entry leaves size 0
                        // and index -1; the total then becomes "" and updateView takes its empty
                        // branch, which never reads the list.
                        if (miCurIndex < 0) {
                            miCurIndex = 0;
                        }
                        if (miCurIndex >= mlist.size()) {
                            miCurIndex = mlist.size() - 1;
                        }
                        // The duration is only probed for a non-empty list, since
                        // getCurPlayerDuration indexes mlist.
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
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(true).show();
    }

    // stop play control
    private void stopPlayControl() {
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mbPause = false;
        stopPlay();
    }

    // builds the dialog for choosing how to use the ring
    @Override
    protected AlertDialog onCreateDialog(int dialogId) {
        AlertDialog dialog = null;
        switch (dialogId) {
        case 1:
            AlertDialog.Builder builder = new AlertDialog.Builder(RingPreviewerActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
            miSetType = 0;
            builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    miSetType = which;
                }
            });
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String strFile = "";
                    File file = null;
                    // Choices 0 to 2 check that the path is an existing regular file before
                    // installing it with the matching RingtoneManager type. Choice 3 hands off to
                    // assingToContact and then reaches the empty default.
                    switch (miSetType) {
                    case 0:
                        strFile = (String) mlist.get(miCurIndex).get("_dir");
                        file = new File(strFile);
                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
                            Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                        } else {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
                        }
                        break;
                    case 1:
                        strFile = (String) mlist.get(miCurIndex).get("_dir");
                        file = new File(strFile);
                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000)
                                    .show();
                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                        } else {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000)
                                    .show();
                        }
                        break;
                    case 2:
                        strFile = (String) mlist.get(miCurIndex).get("_dir");
                        file = new File(strFile);
                        if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
                            Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                        } else {
                            Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                        }
                        break;
                    case 3:
                        assingToContact();
                    default:
                        break;
                    }

                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    // add music set music
    private boolean addAndSetRingtone(File file, int iType) {
        boolean bRes = false;
        Uri ringtoneUri = addRingtone(file, iType);
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
            bRes = true;
        }
        return bRes;
    }

    // add music
    private Uri addRingtone(File file, int iType) {
        Uri uri = null;
        try {

            String strDest = copyMP3(getApplicationContext(), file, iType);
            File destFile = new File(strDest);
            // The length comparison confirms the copy completed; e.g. a 245760-byte source with a
            // missing copy (length 0) returns null.
            if (destFile.length() != file.length())
                return null;
            ContentValues contentValues = new ContentValues();
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
            contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            // Exactly one of the alarm, notification or ringtone flags is set true and music is
            // false. Any other type leaves all four flags unset.
            if (iType == RingtoneManager.TYPE_ALARM) {
                // alarm
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            } else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
                // notification
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            } else if (iType == RingtoneManager.TYPE_RINGTONE) {
                // ring
                contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
            }
            // replace any existing entry for this path, then insert
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
            String absolutePath = destFile.getAbsolutePath();
            getContentResolver().delete(contentUri, "_data=?", new String[] { absolutePath });
            uri = getContentResolver().insert(contentUri, contentValues);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Builds DefUtils.strRingPath + "version/" + app version + "/" + a folder for the type + file
     * name; e.g. a ringtone named bell.mp3 lands in .../ringtone/bell.mp3. Unknown types add no
     * type folder. Copy errors are only printed and the path is returned either way, so callers
     * must check the result, as addRingtone does by comparing lengths.
     */
    public static String copyMP3(Context context, File file, int type) {
        String strDest ;
        
        String strVersion = DefUtils.getAppVersion(context);
        strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        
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
        }
        strDest += file.getName();
        try {
            File destFile = new File(strDest);
            if(!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }
            FileUtil.copyFile(file.getAbsolutePath(), strDest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDest;
    }

    /**
     * Back stops and resets the player before the default handling closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mbPause = false;
            previewPlayer.stop();
            previewPlayer.reset();
        }
        return super.onKeyDown(keyCode, event);
    }

    // assing to contact
    public void assingToContact() {
        stopPlay();
        String strFile = (String) mlist.get(miCurIndex).get("_dir");
        File file = new File(strFile);
        Uri ringtoneUri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);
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
        AppPreference.putWallPos(iWallPos); // save current wall position.

        super.onPause();
    }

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

    /**
     * Created in onCreate on the main thread, so its messages run there. what 1 shows the
     * elapsed-time text in msg.obj; what 2 resets elapsed to 0:00 and shows mstrCurTotalTime.
     */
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
     * Read existed walls.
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
     * Shows the wallpaper one past pos, wrapping by list size; e.g. pos 4 with 5 walls shows index
     * 0. The old bitmap is recycled before decoding a new one. When the layout is not measured
     * yet, as on the first call from onCreate, the display width is used for scaling. With no
     * walls, or a failed decode, the background is cleared.
     */
    private void changeBackground(int pos) {
        int i = pos + 1;
        if (bmpBK != null && ! bmpBK.isRecycled()) {
            bmpBK.recycle();
            bmpBK = null;
        }
        if (wallList.size() > 0) {
            iWallPos = (i) % wallList.size();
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
