/*
 * Previews the audio files in a list handed over by the launching intent. The user can step
 * through them, play and stop, delete the current file, or copy it into a per-version folder,
 * register it in the media store and make it the default ringtone, notification or alarm sound, or
 * pass it to a contact picker. A single MediaPlayer is shared by the button handlers, a background
 * play thread and a polling thread that is started once. Play, stop, duration probing and teardown
 * lock on the activity. Each list step calls updateView, which rotates the wallpaper background,
 * sets navigation visibility and the title, and starts playback.
 */
package com.quarilio.iphoneTandroid.ring;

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
import com.quarilio.iphoneTandroid.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity{
	
	private static final String TAG="RingPreviewerActivity";
	
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnDelete;
	
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;
	private ProgressBar mProgressBar;
	private TextView mTvName,mTvTime,mTvEnd;
	
	/**
	 * One player serves both duration probing and playback; it is released only in onDestroy.
	 */
	private MediaPlayer previewPlayer=null;
	/**
	 * Formatted total length of the current track, written by the probe or the play thread and
	 * shown when message 2 is handled.
	 */
	private String mstrCurTotalTime;
	/**
	 * Index into mlist; whenever the list is non-empty, updateView and the probe read
	 * mlist.get(miCurIndex), so it must stay within the list.
	 */
	private int miCurIndex;
	/**
	 * When set, play resumes with start() instead of reloading the file; navigation, stop and Back
	 * clear it.
	 */
	private boolean mbPause=false;
	private MyHandler mMyHandler=null;
	private Thread mProgressThread=null;
	
	/**
	 * Each entry is read through the "_title" key for display and the "_dir" key for the file
	 * path.
	 */
	private ArrayList<HashMap<String, Object>> mlist=null;
	
	/**
	 * Option picked in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 assign to a contact.
	 */
	private int miSetType;
	
	private ArrayList<String> wallList;
	private LinearLayout bkLayout;
	/**
	 * Index of the last shown wallpaper, restored from preferences here and saved in onPause so
	 * the rotation continues across visits.
	 */
	private int iWallPos;
	/**
	 * Current background bitmap, recycled before a new one replaces it.
	 */
	private Bitmap bmpBK;
	private Animation animation; 
	AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ring_preview);	
		
		animation=AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		//得到当前播放铃聲位置及列表
		Intent intent=getIntent();
		// Falls back to the first entry when no index extra is present.
		miCurIndex=intent.getIntExtra("cur_index", 0);
		mlist=(ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("cur_list"); 		
				
		//背景		
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
    	// Wallpapers are read from a folder named after the running app version under the wall
    	// path.
    	String  curVerWallPath= DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
    	wallList=getWalls(curVerWallPath);
    	iWallPos=AppPreference.getWallPos();	
		
		// The player and handler must exist before initView, which attaches listeners to the
		// player and probes the first track through it.
		previewPlayer=new MediaPlayer();		
		mMyHandler=new MyHandler();
		mstrCurTotalTime="";
		
		initView();
		updateView();
		
		bkLayout.startAnimation(animation);
	}		
	
	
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
		
		//上一首
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				miCurIndex--;
				if (mbPause) {
					mbPause=false;
				}
				// Probing the new track stops any playback and leaves the player idle; clearing
				// mbPause first makes updateView's play load the new file instead of resuming.
				mstrCurTotalTime=getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		//下一首
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				miCurIndex++;
				if (mbPause) 
					mbPause=false;
				mstrCurTotalTime=getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});		
		//设置
		mBtnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//停放铃声
				stopPlay();
				// Calling onCreateDialog directly builds a fresh dialog on every click, so the
				// choice starts at ringtone each time.
				onCreateDialog(1).show();
			}
		});		
		//删除
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//停放铃声
				stopPlay();				
				// Playback is stopped before the confirmation so the file is not being played
				// while it is deleted.
				confirmDelete();
			}
		});
		//播放
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				play();
			}
		});
		//停止
		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopPlayControl();
			}
		});
		
		
		//停放完监听器
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// On completion the bar is filled as 100 of 100 whatever the duration, and
						// reset returns the player to idle so the next play can call
						// setDataSource.
						mProgressBar.setMax(100);
						mProgressBar.setProgress(100);
						previewPlayer.reset();
						mBtnPlay.setVisibility(View.VISIBLE);
						mBtnStop.setVisibility(View.INVISIBLE);
						mMyHandler.sendEmptyMessage(2);					
					}
					catch (Exception e){
					}
				}
			});
			
			//播放缓存监听器
			previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					try {
						
						// if not pause then update
						if (!mbPause) {
							// The percent is scaled to the bar's range in long arithmetic; e.g. 50
							// percent with a max of 180000 ms gives 90000.
							mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
						}
					}
					catch (Exception e) {
					}
				}
			});
			
			mTvTime=(TextView)findViewById(R.id.tvtime);
			mTvTime.setText("0:00");
			mTvEnd=(TextView)findViewById(R.id.tvend);
			// The end label is filled from a synchronous probe, which needs a non-empty list here.
			mstrCurTotalTime=getCurPlayerDuration();
			mTvEnd.setText(mstrCurTotalTime);
			
			//播放时进行刷新
			mProgressThread=new Thread(new Runnable() {
				public void run() {
					// The loop polls every second until interrupted in onDestroy. The label is updated through the
					// handler because views may only be touched on the main thread.
					while (true){  						
						
						// for progress bar
						int iSeconds=previewPlayer.getCurrentPosition();
						mProgressBar.setProgress(iSeconds);
						
						// Message 1 carries the elapsed whole seconds formatted for the time
						// label.
						Message msg=new Message();
	                	msg.what=1;
	                	if(mstrCurTotalTime.length()>0){
	                		 msg.obj=OtherUtil.FormatDuration(iSeconds/1000);
	                	}
	                	else{
	                		msg.obj=OtherUtil.FormatDuration(iSeconds/1000);
	                	}
	                	
	                	mMyHandler.sendMessage(msg);
	                	
						try {			
							Thread.sleep(1000);
						}
						catch (Exception e) {
							e.printStackTrace();
							// Returning here on the interrupt thrown during sleep is what ends the
							// loop and lets the join in onDestroy finish.
							return;
						}
					}
				}
			});
			
			//ad
			adView=new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			LinearLayout layout=(LinearLayout)findViewById(R.id.adlayout);
			layout.addView(adView);
			AdRequest request=new AdRequest();
			adView.loadAd(request);
	}
	
	private synchronized void stopPlay() {
		// Only a playing player is stopped and reset; a player that is idle or prepared is left as
		// it is.
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateView()
	{
		// Every call advances the wallpaper by one position.
		changeBackground(iWallPos);
		
		if(mlist!=null && mlist.size()>0){
			// Prev is hidden on the first entry and Next on the last; e.g. with 3 entries at index
			// 2, Next is gone.
			if (miCurIndex<=0) {				
				mBtnPrev.setVisibility(View.GONE);
			}
			else
				mBtnPrev.setVisibility(View.VISIBLE);
			
			if (miCurIndex<(mlist.size()-1)) {				
				mBtnNext.setVisibility(View.VISIBLE);
			}
			else
				mBtnNext.setVisibility(View.GONE);
				
			String strTitle=(String)mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			
			// Every view update starts playback of the shown entry automatically.
			play();			
		}
		else{
				// With no entries the navigation, delete and set buttons are hidden.
				mBtnPrev.setVisibility(View.GONE);
				mBtnNext.setVisibility(View.GONE);			
				mBtnDelete.setVisibility(View.GONE);
				mBtnSet.setVisibility(View.GONE);
		}		
		
		bkLayout.startAnimation(animation);
	}
	
	private synchronized String getCurPlayerDuration(){
		// Gets the length by preparing the file synchronously and resetting right away, leaving
		// the player idle; e.g. 95000 ms becomes FormatDuration(95).
		int iduration=-1;
		String strRing=(String)mlist.get(miCurIndex).get("_dir");
		try {
			// setDataSource needs an idle player, so any current playback is stopped and reset
			// first.
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			iduration=previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iduration/1000);
		}
		catch (IllegalStateException e) {
			previewPlayer.reset();
		}
		catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		// An empty string is returned when the file cannot be opened or the player is in the wrong
		// state.
		return "";
	}
	
	private void play()
	{
		// The buttons switch at once on the main thread; the failure path below restores them
		// through the handler.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		// Loading and preparing run off the main thread, under the same lock as probing and
		// teardown so they do not overlap on the player.
		new Thread(new Runnable() {
				public void run() {
					synchronized (RingPreviewerActivity.this) {
					try {
						// Resume only continues the current track when mbPause is set. Otherwise
						// the player must already be idle (reset) before setDataSource, or it
						// throws and the catch below resets it and shows Play again.
						if (mbPause) {
							previewPlayer.start();
							mbPause=false;
						}
						else {
							String strLocalFile=(String)mlist.get(miCurIndex).get("_dir");
							previewPlayer.setDataSource(strLocalFile);
							previewPlayer.prepare();
							previewPlayer.start();						
							int iduration=previewPlayer.getDuration();
							// A negative duration is clamped to 0 before it becomes the bar max.
							if(iduration<0)
								iduration=0;
							// The bar max is the duration in milliseconds, so the polled position
							// maps onto it directly.
							mProgressBar.setMax(iduration);	
							mstrCurTotalTime=OtherUtil.FormatDuration(iduration/1000);
							// A Thread can be started only once, so only the first play starts it and
							// the progress loop runs until onDestroy interrupts it.
							if (mProgressThread!=null && mProgressThread.getState() == Thread.State.NEW) {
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
	
	private void confirmDelete(){
		// An empty path fails at once with a toast and no dialog.
		if(((String)mlist.get(miCurIndex).get("_dir")).length()<=0){
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}
		else{
			AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						String strDir=(String)mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: "+strDir);
						if(strDir.length()>0){
							File file=new File(strDir);
							try{
								// Only an existing regular file is deleted; anything else shows
								// the failure toast.
								if(file.isFile()&&file.exists()){
									// A failed delete returns early and keeps the entry in the
									// list.
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								}
								else{
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}
							catch(Exception e){
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// The entry is removed even when the file was missing or the delete
							// threw, after the failure toast.
							mlist.remove(miCurIndex);
							if (miCurIndex<0) 
								miCurIndex=0;							
							// The index is clamped to the new last entry; e.g. deleting index 2 of
							// 3 leaves 2 entries and index 1, and deleting the only entry gives
							// -1.
							if (miCurIndex>=mlist.size()){
								miCurIndex=mlist.size()-1;
							}
							// The total time is probed only while entries remain; the empty case
							// lets updateView hide the controls.
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}						
					}
					catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}
	
	
	
	/**
	 * 停止播放
	 */
	private void stopPlayControl()
	{
		// Clearing mbPause makes the next play load the track from the start.
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause=false;	
		stopPlay();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog pickerDialog=null;
		
		switch (id) {
			case 1:
				
				AlertDialog.Builder pickerDialogBuilder=new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
				// The selection resets to ringtone each time the dialog is built.
				miSetType=0;
				pickerDialogBuilder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								miSetType=i;
							}
						});
				pickerDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Cases 0 to 2 follow one pattern: check the file, register it and make it
						// the default for the matching type, then show the matching toast.
						switch (miSetType) {
							case 0:							
								String strFile=(String)mlist.get(miCurIndex).get("_dir");
								File file=new File(strFile);
								if(file.isFile()&&file.exists() && addAndSetRingtone(file,RingtoneManager.TYPE_RINGTONE)){
									// The success toast is shown only when addAndSetRingtone
									// returned true.
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
									Log.i(TAG, "ringtone file.getAbsolutePath() = "+file.getAbsolutePath());
								}
								else
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
								break;
							case 1:
								String strFile2=(String)mlist.get(miCurIndex).get("_dir");
								File file2=new File(strFile2);
								if(file2.isFile()&&file2.exists() && addAndSetRingtone(file2,RingtoneManager.TYPE_NOTIFICATION)){
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
									Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file2.getAbsolutePath());
								}
								else
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
								break;
							case 2:
								String strFile4=(String)mlist.get(miCurIndex).get("_dir");
								File file4=new File(strFile4);
								if(file4.isFile()&&file4.exists() && addAndSetRingtone(file4,RingtoneManager.TYPE_ALARM)){
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
									Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = "+file4.getAbsolutePath());
								}
								else
									Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
								break;
							case 3:
								// The contact option registers the file and opens the contact
								// chooser.
								assingToContact();
								break;							
						}
					}
				});
				pickerDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				pickerDialog=pickerDialogBuilder.create();
				break;
		}
		return (pickerDialog);
	}
	
	private boolean addAndSetRingtone(File file, int iType) {
		boolean bRes=false;
		Uri ringtoneUri=addRingtone(file,iType);			
		if (ringtoneUri!=null) {
			// The system default for the type is changed only when a media store row was inserted.
			RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
			bRes=true;
		}
		return bRes;
	}

	private Uri addRingtone(File file, int iType) {
		Uri libUri=null;
		try {
			// The file is first copied into the per-type folder, and the copy is what gets
			// registered.
			String strDest=copyMP3(getApplicationContext(), file,iType);
			File destFile=new File(strDest);
			// A copy whose length differs from the source, including a missing copy of length 0,
			// is treated as failed.
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues=new ContentValues();
			contentValues.clear();
			contentValues.put("_data", destFile.getAbsolutePath());
			contentValues.put("title", destFile.getName());
			
			contentValues.put("_size", destFile.length());
			contentValues.put("mime_type", "audio/mp3");
			// Exactly one of the alarm, notification and ringtone flags is set for these three
			// types; other type values add no flags.
			if(iType==RingtoneManager.TYPE_ALARM){
				contentValues.put("is_alarm", true);
				contentValues.put("is_notification",false);
				contentValues.put("is_ringtone", false);
				contentValues.put("is_music", false);
			}
			else
				if(iType==RingtoneManager.TYPE_NOTIFICATION){
					contentValues.put("is_alarm", false);
					contentValues.put("is_notification",true);
					contentValues.put("is_ringtone", false);
					contentValues.put("is_music", false);
				}
				else if (iType==RingtoneManager.TYPE_RINGTONE) {
					contentValues.put("is_alarm", false);
					contentValues.put("is_notification",false);
					contentValues.put("is_ringtone", true);
					contentValues.put("is_music", false);
				}
			
			// The content URI for the storage volume is picked from the copy's path.
			Uri contentUri=MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath=destFile.getAbsolutePath();
			// Any existing row with the same path is deleted first, so repeated sets leave a
			// single entry.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA+"=?", new String[]{absolutePath});
			libUri=getContentResolver().insert(contentUri, contentValues);
		}
		catch (Exception e) {
			// Any failure leaves libUri null, which callers treat as failure.
			e.printStackTrace();
		}
		return libUri;
	}
	
	public static String copyMP3(Context c, File f ,int type) {
		//复制文件到手机
		String strVersion=DefUtils.getAppVersion(c);
		// The destination is built from the app version and type; e.g. an alarm copy of a.mp3 ends
		// in version/<ver>/alarm/a.mp3, and other type values add no subfolder.
		String strDest=DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
		switch(type){
			case RingtoneManager.TYPE_RINGTONE:
				strDest+="ringtone/";
				break;
			case RingtoneManager.TYPE_ALARM:
				strDest+="alarm/";
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strDest+="notification/";
		}
		strDest +=f.getName();
		
		try {			
			File file=new File(strDest);
			// Missing parent folders are created before copying.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even if the copy failed; the caller then registers nothing unless the
		// copy is as long as the source.
		return strDest;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			{
				// Back stops and resets the player and clears the resume flag before the key is
				// passed on.
				mbPause=false;	
				previewPlayer.stop();				
				previewPlayer.reset();
			}
			break;
		}
		
		return (super.onKeyDown(keyCode, event));
	}
	
	
	public void assingToContact(){
		stopPlay();
		String strFile=(String)mlist.get(miCurIndex).get("_dir");
		File f=new File(strFile);
		// The file is registered as a ringtone-type entry without changing the default, and its
		// URI becomes the chooser's intent data.
		Uri ringtoneUri=addRingtone(f,RingtoneManager.TYPE_RINGTONE);
		try{
		if(ringtoneUri!=null){
			Intent intent=new Intent(this,ChooseContactActivity.class);
			intent.setData(ringtoneUri);
			startActivity(intent);
		}
		else
			Toast.makeText(this, "error", 1000).show();
		}
		catch(Exception e){
			Toast.makeText(this, "error", 1000).show();
		}
	}

	

	public void onPause() {
        Log.i(TAG, "-------------- onPause called !");
        // Leaving the screen stops playback and saves the wallpaper position.
        stopPlayControl();
		AppPreference.putWallPos(iWallPos);
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Taking the lock waits for any play or probe in progress; the polling thread never takes
		// it, so the join cannot block on it, and if the thread was never started join returns at
		// once.
		synchronized (this) {
			mProgressThread.interrupt();
			try {
				mProgressThread.join();
			} catch (InterruptedException e) {
			}
			// The player is released only after the polling thread has ended, so the thread does
			// not poll a released player.
			previewPlayer.release();
		}
		super.onDestroy();
	}

	public ArrayList<String> getWalls(String strDir) {
        // Returns the absolute paths of .jpg and .jpeg files, matched case-insensitively, or an
        // empty list when the folder does not exist.
        ArrayList<String> lstWalls=new ArrayList<String>();
        File fDir=new File(strDir);
        if(fDir.exists()){
            File[] fSubs=fDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    String strLowerName=filename.toLowerCase();
                    if(strLowerName.endsWith(".jpg")||strLowerName.endsWith(".jpeg")) {   
                        return true;   
                    }
                    return false;   
                }   
            });
            
            // listFiles returns null if the directory cannot be read, even when it exists; the loop
            // is then skipped.
            if (fSubs != null)
            for(File f:fSubs)
                    lstWalls.add(f.getAbsolutePath());
        }
        
        return lstWalls;
    }
	
	private void changeBackground(int pos){
		// The next wallpaper wraps around; e.g. pos 4 with 5 wallpapers gives index 0.
		int iIndexBK=pos+1;
		
		// The previous bitmap is recycled before a new one loads.
		if(bmpBK!=null&&!bmpBK.isRecycled()){
			bmpBK.recycle();
			bmpBK=null;
		}
		
		if(wallList.size()>0){
			iWallPos=iIndexBK%wallList.size();
			String strBackFile=wallList.get(iWallPos);
			int iWidth=bkLayout.getWidth();
			// Before layout the view width is 0, so the screen width is used to scale the image.
			if (iWidth==0) {			
				Display display=getWindowManager().getDefaultDisplay();
				DisplayMetrics dm=new DisplayMetrics();
				display.getMetrics(dm);
				iWidth=dm.widthPixels;
			}
			bmpBK=OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		// With no wallpaper, or a failed load, the background is cleared.
		if(bmpBK!=null){
			BitmapDrawable bmpDrawable=new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		}
		else
			bkLayout.setBackgroundDrawable(null);
	}
	
	
	///****************message
    class MyHandler extends Handler {    
        @Override    
        public void handleMessage(Message msg) {    
            // Runs on the main thread because the handler was created in onCreate; it is the only
            // place the time labels change after setup.
            switch (msg.what) {    
            case 1:      
                if(mTvTime!=null){
                	mTvTime.setText((String)msg.obj);
                }
                break;
            case 2:
            	 if(mTvTime!=null){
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

}
