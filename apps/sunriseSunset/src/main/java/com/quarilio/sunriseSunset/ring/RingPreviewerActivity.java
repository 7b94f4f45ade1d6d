/*
 * Plays audio items from a list passed in the launching Intent and lets the user step through
 * them, delete the file, set it as ringtone, notification or alarm sound, or hand it to a contact
 * picker. Each list entry is a map whose "_dir" is the file path and "_title" the shown name,
 * selected by miCurIndex. A single MediaPlayer is used from the UI thread, from a short-lived
 * worker thread per play call, and from a polling progress thread. play's worker, stopPlay,
 * getCurPlayerDuration and onDestroy lock on the activity. Setting a sound copies the file into a
 * per-version app folder and inserts a MediaStore row. Each view update also rotates the
 * background through jpg wallpapers, and the position is saved on pause.
 */
package com.quarilio.sunriseSunset.ring;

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
import com.quarilio.sunriseSunset.R;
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
    private ImageButton mBtnPlay,mBtnStop,mBtnSet,mBtnDelete,mBtnPrev,mBtnNext;
    private TextView mTvName,mTvTime,mTvEnd;
    private ProgressBar mProgressBar;
    private MediaPlayer previewPlayer;
    private MyHandler mMyHandler;
    /**
     * Built in initView, started by play the first time a track loads, and interrupted and joined
     * in onDestroy.
     */
    private Thread mProgressThread  = null;
    /**
     * Decides in play between resuming the prepared player and loading the current item afresh;
     * navigation, stop and the back key clear it.
     */
    private boolean mbPause = false;
    /**
     * Items from the "cur_list" extra; deletion removes entries from this list in place.
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    /**
     * Index into mlist of the shown item; it becomes -1 after the last item is deleted.
     */
    private int miCurIndex;
    /**
     * Formatted length of the current item, shown as the end label by message 2; empty when the
     * length could not be read.
     */
    private String mstrCurTotalTime;
    /**
     * Choice from the set-as dialog; the OK handler maps 0 to ringtone, 1 to notification, 2 to
     * alarm and 3 to contact.
     */
    private int miSetType;
    private LinearLayout bkLayout;
    /**
     * Kept so changeBackground can recycle it before decoding the next wallpaper.
     */
    private Bitmap bmpBK;
    private Animation animation;
    AdView adView;
    private ArrayList<String> wallList;
    /**
     * Position in wallList of the shown wallpaper; read from and written to AppPreference so a
     * later launch continues the rotation.
     */
    private int iWallPos;

    private void initView() {
        bkLayout=(LinearLayout)findViewById(R.id.bk_layout);
        mBtnPrev=(ImageButton)findViewById(R.id.btn_previewprev);
        mBtnNext=(ImageButton)findViewById(R.id.btn_previewnext);
        mTvName=(TextView)findViewById(R.id.tv_song_name);
        mProgressBar=(ProgressBar)findViewById(R.id.pbview);
        mBtnPlay=(ImageButton)findViewById(R.id.btnplay);
        mBtnStop=(ImageButton)findViewById(R.id.btnstop);
        mBtnDelete=(ImageButton)findViewById(R.id.btnpause);
        mBtnSet=(ImageButton)findViewById(R.id.btnset);
        
        // updateView hides Prev at index 0, so a UI click keeps the decrement in range.
        // getCurPlayerDuration runs after the index changes so the end label matches the new item,
        // and it also stops any playing track; updateView then starts the new one.
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                --miCurIndex;
                if (mbPause) {
                    mbPause = false;
                }
                mstrCurTotalTime=getCurPlayerDuration();
                mMyHandler.sendEmptyMessage(2);
                updateView();
            }   
        });
        // updateView hides Next at the last index, which keeps the increment within the list; the
        // remaining steps match Prev.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ++miCurIndex;
                if (mbPause) {
                    mbPause = false;
                }
                mstrCurTotalTime=getCurPlayerDuration();
                mMyHandler.sendEmptyMessage(2);
                updateView();
            }   
        });
        mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlay();
                // onCreateDialog is called directly rather than through showDialog, so each click
                // builds a new dialog with the choice reset to the first entry.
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
            public void onClick(View v) {
                play();
            }
        });
           mBtnStop.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   stopPlayControl();
            }
        });
           // When a track ends, the bar is filled by setting max and progress to 100, the player
           // is reset to idle so the next play can set a data source, and message 2 puts the
           // elapsed label back to 0:00.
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
                       if (!mbPause) {
                           // Scales the buffered percent to the bar's max, which play sets to the
                           // duration in milliseconds; long arithmetic keeps percent times max
                           // from overflowing int for long tracks. For example, 40 percent of a
                           // 180000 max gives 72000.
                           mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
                       }
                   } catch (Exception e) {
                   }   
               }
           });
           mTvTime=(TextView)findViewById(R.id.tvtime);
           mTvTime.setText("0:00");
           mTvEnd=(TextView)findViewById(R.id.tvend);
           mstrCurTotalTime=getCurPlayerDuration();
           mTvEnd.setText(mstrCurTotalTime);
           mProgressThread=new Thread(new Runnable() {
               public void run() {
                   // This loop ends when interrupted in onDestroy, and it runs off the UI thread. It writes the bar
                   // directly, sends the elapsed time as "what" 1 for MyHandler, and polls once a
                   // second.
                   for(;;) 
                   {
                       // The position is in milliseconds, the same unit as the bar's max; the
                       // label gets whole seconds, so 83500 ms is sent as 83.
                       int iSeconds=previewPlayer.getCurrentPosition();
                       mProgressBar.setProgress(iSeconds);
                       Message message = new Message();
                       message.what=1;
                       if(mstrCurTotalTime.length()>0) {
                           message.obj=OtherUtil.FormatDuration(iSeconds/1000);
                       }
                       else {
                           message.obj=OtherUtil.FormatDuration(iSeconds/1000);
                       }
                       mMyHandler.sendMessage(message);
                       try {
                           Thread.sleep(1000);
                      }
                      catch (Exception e) {
                          e.printStackTrace();
                          return;
                       }
                   }      
            }
           });
           
        // Create an ad.
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // Add the ad to the layout View.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        layout.addView(adView);
        // Initiate a generic request to load it with an ad.
        adView.loadAd(new AdRequest());
        
    }

    /**
     * 
     * stopPlay   :Stop Player at once
     */
    private synchronized void stopPlay(){
        // Only acts while the player is playing; otherwise the buttons are left as they are, which
        // is why stopPlayControl sets them itself. reset returns the player to idle, which
        // setDataSource in play and getCurPlayerDuration needs.
        if (previewPlayer.isPlaying()) {
            previewPlayer.stop();
            previewPlayer.reset();
            mBtnPlay.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 
     * updateView   :Update background, navigation buttons and title, then play the current item
     */
    private void updateView(){
        // Each call advances the wallpaper by one, so navigation and deletion also change the
        // background.
        changeBackground(iWallPos);
        if (mlist != null && mlist.size() > 0) {
            // With three items, index 0 hides Prev and shows Next, index 1 shows both, and index 2
            // shows Prev and hides Next.
            if (miCurIndex <= 0) {
                mBtnPrev.setVisibility(View.GONE);
            }
            else {
                mBtnPrev.setVisibility(View.VISIBLE);
            }
            if (miCurIndex < mlist.size() - 1) {
                mBtnNext.setVisibility(View.VISIBLE);
            }
            else {
                mBtnNext.setVisibility(View.GONE);
            }
            String strTitle=(String) mlist.get(miCurIndex).get("_title");
            mTvName.setText(strTitle);
            // Playback starts here, so every navigation or deletion that calls updateView starts
            // the newly shown item.
            play();
        } 
        else {
            // Reached after the last item is deleted: the navigation, delete and set buttons are
            // hidden and nothing is played.
            mBtnPrev.setVisibility(View.GONE);
            mBtnNext.setVisibility(View.GONE);
            mBtnDelete.setVisibility(View.GONE);
            mBtnSet.setVisibility(View.GONE);
        }
        // The animation restarts on both branches, list empty or not.
        bkLayout.startAnimation(animation);
    }
    
    /**
     * 
     * getCurPlayerDuration   :Get the current song's duration string.
     * @return
     */
    private synchronized String getCurPlayerDuration(){
        // Needs a non-empty mlist and an in-range miCurIndex, or the lookup throws. It prepares
        // the file synchronously on the caller's thread only to read its length, then resets so
        // the player is idle for play; since it stops playback first, calling it ends any playing
        // track.
        String strRing  = (String) mlist.get(miCurIndex).get("_dir");
        try {
            stopPlay();
            previewPlayer.setDataSource(strRing);
            previewPlayer.prepare();
            int iDuration=previewPlayer.getDuration();
            previewPlayer.reset();
            // The duration is in milliseconds and is formatted as whole seconds, so 215400 becomes
            // 215. A failed set or prepare resets the player and returns an empty string.
            return OtherUtil.FormatDuration(iDuration/1000);
        } 
        catch (IllegalStateException e) {
            previewPlayer.reset();
        }
        catch (IOException e) {
            e.printStackTrace();
            previewPlayer.reset();
        }
        return "";
    }
    
    /**
     * 
     * play   : Play Or Continue
     */
    private void play(){
        // The buttons swap at once on the UI thread, while prepare and start run on a new thread
        // so they do not block the UI.
        mBtnPlay.setVisibility(View.INVISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                // Holding the activity lock keeps this sequence from interleaving with stopPlay,
                // getCurPlayerDuration or the release in onDestroy.
                synchronized (RingPreviewerActivity.this) {
                try {
                    if (mbPause) {
                        previewPlayer.start();
                        mbPause = false;
                    } 
                    else {
                        String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
                        previewPlayer.setDataSource(strLocalFile);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        int iduration = previewPlayer.getDuration();
                        // getDuration can return -1 when no length is known; clamping keeps the
                        // bar's max at 0 instead of negative.
                        if(iduration < 0){
                             iduration = 0;
                        }
                        // The max is in milliseconds, the unit the progress thread writes as
                        // progress.
                        mProgressBar.setMax(iduration);
                        mstrCurTotalTime=OtherUtil.FormatDuration(iduration/1000);
                        if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
                            // A Thread can be started only once, so the first-started thread keeps
                            // polling for every later track.
                            mProgressThread.start();
                        }
                    }   
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        previewPlayer.reset();
                    } catch (IllegalStateException e2) {
                    }
                    // This catch runs on the worker thread; mMyHandler was created on the UI
                    // thread in onCreate, so the posted button changes run there.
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
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_preview);
        
        animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
        
        Intent intent = getIntent();
        // The index defaults to 0 when the extra is absent.
        miCurIndex = intent.getIntExtra("cur_index", 0);
        mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Wallpapers come from a folder per app version: strWallPath, then "version", a separator,
        // the version string and a separator.
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        wallList = getWalls(curVerWallPath);
        iWallPos = AppPreference.getWallPos();
        // The player and handler must exist before initView, which attaches listeners to the
        // player and reads the first duration through it.
        previewPlayer = new MediaPlayer();
        mMyHandler=new MyHandler();
        mstrCurTotalTime="";
        // initView reads the current item's duration, so mlist and miCurIndex must already be
        // loaded.
        initView();
        updateView();
        bkLayout.startAnimation(animation);
    }
    
    /**
     * 
     * confirmDelete       :Remove Current Item hinting Confirm Dialog.
     */
    private void confirmDelete() {
        String strFile = (String) mlist.get(miCurIndex).get("_dir");
        // An empty path shows the failure toast without opening the dialog.
        if(strFile.length()<=0){
             Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
        }
        else{
             AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
             builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      try{
                           // The path is read again when the user confirms, from the same index.
                           String strDir=(String) mlist.get(miCurIndex).get("_dir");
                           Log.i(TAG, "confirmDelete: "+strDir);
                           if(strDir.length()>0) {
                                File file = new File(strDir);
                                    try {
                                         if(file.isFile() && file.exists()) {
                                              // The item leaves the list even when the file was
                                              // missing, so the list and the display stay in step;
                                              // a failed delete keeps it.
                                              if (!file.delete()) {
                                                  Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
                                                  return;
                                              }
                                              Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success,1000).show();
                                         }else {
                                              Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,1000).show();
                                         }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,1000).show();
                                    }
                                // After removal the same index points at the following item. With
                                // three items, deleting index 2 leaves two and the index clamps to
                                // 1; deleting the only item leaves the index at -1, the end label
                                // empty and updateView on its empty branch.
                                mlist.remove(miCurIndex);
                                if(miCurIndex< 0)miCurIndex=0;
                                if(miCurIndex>=mlist.size())miCurIndex = mlist.size()-1;
                                mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
                                // Message 2 resets both labels before updateView starts the next
                                // item.
                                mMyHandler.sendEmptyMessage(2);
                                updateView();
                           }
                       }
                       catch(Exception e){
                           e.printStackTrace();
                       }
                  }
             }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                  }
             }).setCancelable(true).show();
        }
    }
    
    /**
     * 
     * stopPlayControl   : Stop Player Depending UI Stop
     */
    private void stopPlayControl(){
        // Unlike stopPlay, this resets the buttons and the pause flag even when the player is not
        // playing.
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mbPause = false;
        stopPlay();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        // Only id 1 is built; any other id returns null.
        AlertDialog dialog = null;
        switch (id) {
        case 1:
            AlertDialog.Builder builder=new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.ring_picker_title);
            // Reset on each build so the first entry is preselected and the OK handler acts on it
            // unless another entry is clicked.
            miSetType=0;
            builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    miSetType=which;
                }       
            })
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = null;
                    String strFile="";
                    // Cases 0 to 2 copy and register the current file and make it the default for
                    // their type; case 3 hands it to the contact picker instead; any other value
                    // does nothing.
                    switch (miSetType) {
                        case 0:
                            strFile=(String) mlist.get(miCurIndex).get("_dir");
                            file = new File(strFile);
                            // The ringtone is registered only for an existing regular file. The
                            // success toast is shown only when addAndSetRingtone returned true.
                            if(file.isFile() && file.exists() && addAndSetRingtone(file,RingtoneManager.TYPE_RINGTONE)){
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
                                Log.i(TAG, "ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
                            }
                            else
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
                            break;
                        case 1:
                            strFile=(String) mlist.get(miCurIndex).get("_dir");
                            file = new File(strFile);
                            if(file.isFile() && file.exists() && addAndSetRingtone(file,RingtoneManager.TYPE_NOTIFICATION)){
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
                                Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
                            }
                            else
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
                            break;
                        case 2:
                            strFile=(String) mlist.get(miCurIndex).get("_dir");
                            file = new File(strFile);
                            if(file.isFile() && file.exists() && addAndSetRingtone(file,RingtoneManager.TYPE_ALARM)){
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
                                Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
                            }
                            else
                                Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
                            break;
                        case 3:
                              assingToContact();
                              break;
                    }
                }
            })
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog=builder.create();
            break;
        }
        return dialog;
    }
    
    /**
     * Add an audio file as a ringtone and make it the default for the given type.
     */
    private boolean addAndSetRingtone(File file,int which) {
        // True only when the MediaStore insert gave a URI; that URI then becomes the default sound
        // for the given RingtoneManager type.
        boolean bRes=false;
        Uri uri = addRingtone(file,which);
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, which, uri);
            bRes=true;
        }
        return bRes;
    }
    
    /**
     * Add an audio file as ringtone.
     */
    private Uri addRingtone(File sourceFile,int type) {
        Uri uri=null;
        try {
            // The copy goes into a folder for the type; matching lengths is the only check on it,
            // and a mismatch returns null before any MediaStore change.
            String strDest=copyMP3(getApplicationContext(),sourceFile,type);
            File destFile = new File(strDest);
            if (destFile.length() != sourceFile.length())
                return null;
            ContentValues cb=new ContentValues();
            cb.clear();
            cb.put("_data", destFile.getAbsolutePath());
            cb.put("title", destFile.getName());
            cb.put("_size", destFile.length());
            cb.put("mime_type", "audio/mp3");
            // For each of the three known types exactly one of the alarm, notification and
            // ringtone flags is true and is_music is false; any other type leaves all four unset.
            // The MIME type is the same whatever the file's format.
            if(type==RingtoneManager.TYPE_ALARM) {
                cb.put("is_alarm", true);
                cb.put("is_notification", false);
                cb.put("is_ringtone", false);
                cb.put("is_music", false);
            }
            else if(type==RingtoneManager.TYPE_NOTIFICATION){
                cb.put("is_alarm", false);
                cb.put("is_notification", true);
                cb.put("is_ringtone", false);
                cb.put("is_music", false);
            }
            else if(type==RingtoneManager.TYPE_RINGTONE){
                cb.put("is_alarm", false);
                cb.put("is_notification", false);
                cb.put("is_ringtone", true);
                cb.put("is_music", false);
            }
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
            String absPath = destFile.getAbsolutePath();
            // Deleting rows with the same path first keeps repeated setting of one file from
            // adding duplicate entries; the insert then yields the new row's URI, or null.
            getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absPath});
            
            uri=getContentResolver().insert(newUri, cb);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leaves uri null, which every caller treats as failure.
        return uri;
    }
    
    /**
     * 
     * copyMP3   : copy mp3 file to target dir
     * @param c
     * @param f
     * @param type
     * @return
     */
    public static String copyMP3(Context c, File f,int type) {
        String strVersion = DefUtils.getAppVersion(c);
        // With TYPE_ALARM and a file named a.mp3 the result is strRingPath, "version", a
        // separator, the version string, a separator and "alarm/a.mp3"; any other type adds no
        // subfolder.
        String strDest=DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                strDest+="notification/";
                break;
            case RingtoneManager.TYPE_ALARM:
                strDest+="alarm/";
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strDest+="ringtone/";
                break;
        }
        strDest+=f.getName();
        try {
            File file = new File(strDest);
            // Missing folders along the path are created before the copy.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            FileUtil.copyFile(f.getAbsolutePath(), strDest);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even if copying failed; the caller then registers nothing unless
        // the copy is as long as the source.
        return strDest;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          // Back stops and resets the player and clears the pause flag, then the key goes on to
          // the default handling.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
              mbPause = false;
              previewPlayer.stop();
              previewPlayer.reset();
          }
          return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Updates the time labels on the UI thread.
     */
    class MyHandler extends Handler{
        /**
         * Created on the UI thread in onCreate, so messages from the progress thread are handled
         * there. What 1 carries the elapsed text in obj; what 2 sets the elapsed label to 0:00 and
         * the end label to mstrCurTotalTime; other codes change nothing.
         */
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:    
                    if(mTvTime!=null)  {
                        mTvTime.setText((String)message.obj);
                    }
                    break;
                case 2:
                    if(mTvTime!=null){
                        mTvTime.setText("0:00");
                        mTvEnd.setText(mstrCurTotalTime);
                    }
                    break;
            }
            super.handleMessage(message);
        }
    }
    
    /**
     * assing To Contact
     */
    public void assingToContact() {
        // Registers a copy as a ringtone-type MediaStore entry without changing the default
        // ringtone, and passes its URI as the Intent data to ChooseContactActivity.
        stopPlay();
        String strFile = (String) mlist.get(miCurIndex).get("_dir");
        File f = new File(strFile);
        Uri uri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
        try {
            if (uri != null) {
                Intent intent = new Intent(RingPreviewerActivity.this, ChooseContactActivity.class);
                intent.setData(uri);
                startActivity(intent);
            } 
            else {
                // A null URI, from a failed copy or insert, and a failure to start the activity
                // both show the same toast.
                Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
            }
        } 
        catch (Exception e) {
            Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        Log.i(TAG, "-------------- onPause called !");
        // Playback stops when the screen is left; the position saved here is what onCreate reads
        // back.
        stopPlayControl();
        AppPreference.putWallPos(iWallPos);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The lock makes a play worker that holds it finish first. Interrupting wakes the progress
        // thread from its sleep so it returns, and join waits so the player is not released while
        // that thread still reads its position; a thread never started is not alive, so join
        // returns at once.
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
     * get all jpg files of directory
     * 
     * @param strDir
     * @return
     */
    public ArrayList<String> getWalls(String strDir){
        // Returns absolute paths of files ending in .jpg or .jpeg in any letter case; the list is
        // empty when the folder is missing or listFiles returns null, and its order is whatever
        // listFiles gives.
        ArrayList<String> lstWalls=new ArrayList<String>();
        File fDir=new File(strDir);
        if(fDir.exists()){
            File[] fSubs=fDir.listFiles(new FilenameFilter() {  
                @Override  
                public boolean accept(File dir, String filename) {  
                    String strLowerName=filename.toLowerCase();
                    return strLowerName.endsWith(".jpg")||strLowerName.endsWith(".jpeg");  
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
     * change background to the wallpaper after the given position
     * 
     * @param pos
     */
    private void changeBackground(int pos){
        // Shows the entry after pos, wrapping at the end: with five wallpapers and pos 4, i is 5
        // and the new index is 0. iWallPos changes only when wallList is non-empty.
        int i=pos+1;
        // The previous bitmap is recycled before the next is decoded, so at most one wallpaper
        // bitmap is held here.
        if(bmpBK!=null && !bmpBK.isRecycled()){
            bmpBK.recycle();
            bmpBK=null;
        }
        if(wallList.size()>0){
            iWallPos=i%wallList.size();
            String strBackFile=wallList.get(iWallPos);
            int iWidth=bkLayout.getWidth();
            // The layout's width is 0 before it is measured, as on the call from onCreate, so the
            // display width is used instead.
            if(iWidth==0){
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                iWidth = dm.widthPixels;
            }
            bmpBK=OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
        }
        if(bmpBK!=null){
            BitmapDrawable bmpDrawable=new BitmapDrawable(bmpBK);
            bkLayout.setBackgroundDrawable(bmpDrawable);
        }else {
            // With no wallpapers, or a decode that gave null, the background is cleared.
            bkLayout.setBackgroundDrawable(null);
        }
    }
    
}
