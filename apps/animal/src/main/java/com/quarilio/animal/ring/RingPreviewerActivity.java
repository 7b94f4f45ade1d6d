/*
 * Previews a list of audio files passed in the launching intent with one MediaPlayer, lets the
 * user step through the list or delete the current file, and installs it as ringtone,
 * notification, alarm or a contact's ringtone. onCreate reads the index and list, collects JPEG
 * wallpapers for the current app version and creates the player and handler. initView then wires
 * the buttons and player listeners, and updateView shows the entry and starts playback. Loading
 * and playing run on worker threads that lock the activity, while a progress thread posts the
 * formatted position to MyHandler once a second. Setting a tone copies the file into a per-type
 * folder, registers the copy with MediaStore and makes it the default for that type.
 */
package com.quarilio.animal.ring;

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
import com.quarilio.animal.R;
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
     * One player serves both duration probing and playback; every path that switches track resets
     * it before setDataSource, because MediaPlayer only accepts a data source while idle.
     */
    private MediaPlayer previewPlayer;
    /**
     * Entries taken from the intent; each map is read with the keys "_title" (shown name) and
     * "_dir" (file path).
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    /**
     * Position in mlist; updateView hides Prev at 0 and Next at the last entry, so clicks keep it
     * in range while the list is non-empty.
     */
    private int miCurIndex;
    /**
     * Row picked in the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact, matching
     * the switch in its OK handler.
     */
    private int miSetType;
    /**
     * Formatted length of the current track, or an empty string when it could not be read; message
     * 2 copies it into mTvEnd.
     */
    private String mstrCurTotalTime;
    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private TextView mTvName;
    private ImageButton mBtnPlay;
    private ImageButton mBtnStop;
    private ImageButton mBtnDelete;
    private ImageButton mBtnSet;
    private TextView mTvTime;
    private TextView mTvEnd;
    private ProgressBar mProgressBar;
    /**
     * When true, play() resumes with start() instead of reloading the file, and buffering updates
     * leave the secondary progress untouched.
     */
    private boolean mbPause = false;
    /**
     * Built in initView but started only by the first successful play; interrupted and joined in
     * onDestroy.
     */
    private Thread mProgressThread = null;
    private MyHandler mMyHandler;
    private LinearLayout bkLayout;
    /**
     * Current background bitmap, recycled before the next one is decoded.
     */
    private Bitmap bmpBK;
    /**
     * Absolute paths of the wallpapers found for this app version; may be empty.
     */
    private ArrayList<String> wallList;
    /**
     * Index into wallList of the shown background, saved in onPause and restored in onCreate.
     */
    private int iWallPos;
    private Animation animation;
    //----------------google ad------------
    AdView adView;
    /**
     * Needs previewPlayer, mMyHandler and mlist set beforehand, as onCreate does, because the
     * listeners and the first duration probe use them.
     */
    private void initView()
    {
    	bkLayout = (LinearLayout)findViewById(R.id.bk_layout);
    	mBtnPrev = (ImageButton)findViewById(R.id.btn_previewprev);
    	mBtnNext = (ImageButton)findViewById(R.id.btn_previewnext);
    	mTvName = (TextView)findViewById(R.id.tv_song_name);
    	mProgressBar = (ProgressBar)findViewById(R.id.pbview);
    	mBtnPlay = (ImageButton)findViewById(R.id.btnplay);
    	mBtnStop = (ImageButton)findViewById(R.id.btnstop);
    	// The delete action is bound to the view whose id is btnpause.
    	mBtnDelete = (ImageButton)findViewById(R.id.btnpause);
    	mBtnSet = (ImageButton)findViewById(R.id.btnset);
    	mBtnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No bound check here; Prev is hidden at index 0, so a click only comes from index
				// 1 or above.
				miCurIndex --;
								
				if ( mbPause == true )
				{
					mbPause = false;
				}
								
				// Probes the new track's length before updateView plays it; message 2 then resets
				// the elapsed label to 0:00 and shows that length.
				mstrCurTotalTime = getCurPlayerDuration();				
				mMyHandler.sendEmptyMessage(2);
								
				updateView();				
			}
		} );
    	
    	mBtnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				miCurIndex ++;
								
				if ( mbPause == true )
				{
					mbPause = false;
				}
								
				mstrCurTotalTime = getCurPlayerDuration();				
				mMyHandler.sendEmptyMessage(2);
								
				updateView();
				
			}
		} );
    	
    	mBtnSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Playback stops first; onCreateDialog(1) builds a fresh dialog on every click,
				// which also resets the chosen row to ringtone.
				stopPlay();
				onCreateDialog(1).show();
			}
		});
    	
    	mBtnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopPlay();
				confirmDelete();
			}
		});
    	
        mBtnPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				play();
			}
		});
        
        mBtnStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopPlayControl();
			}
		});
                
        // On completion the bar is shown full, the player is reset to idle so the next play() can
        // set a data source, and the elapsed label returns to 0:00.
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				try
		        {				
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
		            previewPlayer.reset();
		            
		            mBtnPlay.setVisibility(View.VISIBLE);
		            mBtnStop.setVisibility(View.INVISIBLE);
		            
		            mMyHandler.sendEmptyMessage(2);
		        }
		        catch(Exception e)
		        {		        
		        }
			}
		});
        
        previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try
				{		
					if ( mbPause == false )
					{		
						// Maps the buffer percent onto the bar's range, which play() sets to the
						// duration in ms; e.g. 40% of a max of 30000 gives 12000. The long cast
						// keeps percent times max from overflowing int on long tracks.
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));		
					}
				}
				catch ( Exception e )
				{					
				}
			}
		});
        
        mTvTime = (TextView)findViewById(R.id.tvtime);
        mTvTime.setText("0:00");
        
        mTvEnd = (TextView)findViewById(R.id.tvend);
        
        // getCurPlayerDuration reads mlist.get(miCurIndex), so the list must be non-empty and the
        // index valid at this point.
        mstrCurTotalTime = getCurPlayerDuration();
        mTvEnd.setText(mstrCurTotalTime);
        
        mProgressThread = new Thread ( new Runnable()
        {
			@Override
			public void run()
			{
				// The loop runs about once a second until the activity is destroyed, reading the
				// player position even while it is stopped or reset.
				while ( true )
				{					
					// Position in milliseconds, the same unit as the bar's max set by play().
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					
					Message message = new Message();
					message.what = 1;
					
					if ( mstrCurTotalTime.length() > 0 )
					{
						// Whole seconds are formatted here, e.g. 65000 ms becomes
						// FormatDuration(65); MyHandler applies the text on the UI thread as
						// message 1.
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);
					}
					else
					{
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);					
					}
					
					mMyHandler.sendMessage(message);
					
					try
					{
						Thread.sleep(1000);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
						// An interrupt from onDestroy during sleep lands here and ends the thread,
						// so onDestroy's join returns.
						return;
					}
				}
			}
        });
        
        // A banner ad is added to the adlayout container and requested once.
        adView = new AdView(RingPreviewerActivity.this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.adlayout);
        layout.addView(adView);
        
        adView.loadAd(new AdRequest());
        
    }
    
    /**
     * Stops and resets only while playing, returning the player to idle and restoring the play
     * button. It locks the activity like getCurPlayerDuration and the playback thread, so they do
     * not change the player at the same time.
     */
    private synchronized void stopPlay()
    {
    	if ( previewPlayer.isPlaying() == true )
    	{
    		previewPlayer.stop();
    		previewPlayer.reset();
    		mBtnPlay.setVisibility(View.VISIBLE);
    		mBtnStop.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Rotates the background, sets the arrows for the index, shows the title and starts playback;
     * with an empty or null list it hides navigation, delete and set instead.
     */
    private void updateView()
    {
    	changeBackground(iWallPos);
    	
    	if ( mlist != null && mlist.size() > 0 )
		{
			if ( miCurIndex <= 0 )
			{
				mBtnPrev.setVisibility(View.GONE);
			}
			else
			{
				mBtnPrev.setVisibility(View.VISIBLE);
			}  
			
			// Example: with 3 entries, index 0 hides Prev and shows Next, and index 2 shows Prev
			// and hides Next.
			if ( miCurIndex < mlist.size() - 1 )
			{
				mBtnNext.setVisibility(View.VISIBLE);
			}
			else
			{
				mBtnNext.setVisibility(View.GONE);
			}
			
			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		}
		else
		{
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
    	bkLayout.startAnimation(animation);
    }
    
    /**
     * Loads the current file only to read its length, so any running playback is stopped first and
     * the player is reset afterwards. Returns the formatted length, e.g. 185000 ms becomes
     * FormatDuration(185), or an empty string if loading fails; both paths reset the player so
     * later setDataSource calls are accepted.
     */
    private synchronized String getCurPlayerDuration()
    {
    	String strRing = (String) mlist.get(miCurIndex).get("_dir");
        
        try
        {
        	stopPlay();
            previewPlayer.setDataSource(strRing);
            previewPlayer.prepare();
            
            int iDuration = previewPlayer.getDuration();            
            
            previewPlayer.reset();
            
            return OtherUtil.FormatDuration(iDuration/1000);
        }
        catch ( IllegalStateException e )
        {			       
        	previewPlayer.reset();
        	return "";
		} 
        catch (IOException e)
        {			
			e.printStackTrace();
			previewPlayer.reset();
        	return "";
		}
	}
    
    /**
     * Swaps the buttons at once, then does the blocking prepare on a new thread holding the
     * activity lock. A paused player is resumed; otherwise the current file is loaded and started,
     * and the bar max and total text come from its duration. On failure the player is reset and
     * the buttons are restored on the UI thread through mMyHandler.post.
     */
    private void play()
    {
        mBtnPlay.setVisibility(View.INVISIBLE);
        mBtnStop.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				
				try
		        {	
					if ( mbPause == true )
		       	 	{	       	 		
		       	 		previewPlayer.start();
		       	 		
		       	 		mbPause = false;
		       	 	}
		       	 	else
		       	 	{
		       	 		String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						
						previewPlayer.setDataSource(strLocalFile);
						
			            previewPlayer.prepare(); // might take long!			            
			            previewPlayer.start();
			            
			            int iduration = previewPlayer.getDuration();
			            // getDuration returns -1 when the length is unknown; clamping keeps the
			            // bar max non-negative.
			            if ( iduration < 0 )
			            {
			            	iduration = 0;
			            }
			            
			            mProgressBar.setMax(iduration);
			            // Only stored here; mTvEnd shows it the next time message 2 is handled.
			            mstrCurTotalTime = OtherUtil.FormatDuration(iduration/1000);
			            // Thread.start() may be called only once per thread, so only the first
			            // play starts it.
			            if ( mProgressThread != null && mProgressThread.getState() == Thread.State.NEW )
			            {
			            	mProgressThread.start();
			            }
		       	 	}
		        }
				catch ( Exception e )
				{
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
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ring_preview);
        
        animation = AnimationUtils.loadAnimation(RingPreviewerActivity.this, R.anim.pump_bottom);
        
        Intent intent = this.getIntent();
        // Defaults to index 0 when the extra is missing.
        miCurIndex = intent.getIntExtra("cur_index", 0);
        // The list arrives as a serialized extra and is cast without a check.
        mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
        
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Wallpapers come from a folder per app version: strWallPath, then "version", the version
        // string and a trailing separator.
        String curVerWallPath = DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
        wallList = getWalls(curVerWallPath);
        iWallPos = AppPreference.getWallPos();

        previewPlayer = new MediaPlayer();
        mMyHandler = new MyHandler();
        mstrCurTotalTime = "";
        
        initView();
        // Shows the starting entry and begins playing it.
        updateView();    
        
        bkLayout.startAnimation(animation);
        
    }
    
    /**
     * Created on the UI thread in onCreate, so its messages run there: what 1 puts the elapsed
     * text from obj into mTvTime, and what 2 resets it to 0:00 and shows mstrCurTotalTime.
     */
    class MyHandler extends Handler
    {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					if ( mTvTime != null )
					{
						mTvTime.setText((String) msg.obj);
					}
					
					break;
				}
				case 2:
				{
					if ( mTvTime != null )
					{
						mTvTime.setText("0:00");
						mTvEnd.setText(mstrCurTotalTime);
					}
					
					break;
				}
				default:
					break;
			}
			super.handleMessage(msg);
		}    	
    }
    
    /**
     * An empty path is reported as a failure without a dialog. After confirmation the file is
     * deleted, its entry removed, the index clamped to the shorter list, and the next entry's
     * length shown and played.
     */
    private void confirmDelete()
    {
    	if ( ((String) mlist.get(miCurIndex).get("_dir")).length() <= 0 )
    	{
    		Toast.makeText(this, R.string.msg_del_fail, 0).show();
    	}
    	else
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    		.setTitle(R.string.title_notice)
    		.setMessage(R.string.msg_del);
    		
    		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						String strDir = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strDir);
						
						if ( strDir.length() > 0 )
						{    						
							File file = new File(strDir);
							
							try
							{
								if ( file.isFile() == true && file.exists() == true )
								{
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								}
								else
								{
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}
							catch ( Exception e )
							{
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}
							
							// The entry is kept when the file could not be deleted (see the return
							// above).
							mlist.remove(miCurIndex);
							
							if ( miCurIndex < 0 )
							{
								miCurIndex = 0;
							}
							
							// Example: deleting index 2 of 3 entries leaves size 2, so the index
							// becomes 1; deleting the only entry leaves size 0 and index -1.
							if ( miCurIndex >= mlist.size() )
							{
								miCurIndex = mlist.size() - 1;
							}	
							
							// With an empty list the probe is skipped and updateView takes its
							// empty-list branch.
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}    						    						    						
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			})
			.setCancelable(true).show();
    	}
    }
    
    /**
     * Used by the stop button and onPause: shows Play, clears the pause flag and stops the player
     * if it is running.
     */
    private void stopPlayControl()
    {
		mBtnPlay.setVisibility(View.VISIBLE);
        mBtnStop.setVisibility(View.INVISIBLE);
        mbPause = false;
        
        stopPlay();

    }

    /**
     * Only id 1 builds a dialog; any other id returns null.
     */
    @Override
    protected AlertDialog onCreateDialog(int id)
    {
        switch ( id )
        {
            case 1 :
                // Each new dialog starts on the first row, so confirming without touching the list
                // sets a ringtone.
                miSetType = 0;
                return new AlertDialog.Builder(RingPreviewerActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.ring_picker_title)
                        .setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	miSetType = which;
                            }
                        }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                        {
                        	public void onClick(DialogInterface dialog, int which)
                            {
                        		// Rows 0, 1 and 2 install the current file as default ringtone,
                        		// notification or alarm; row 3 goes to the contact flow.
                        		switch ( miSetType )
                        		{
                        			case 0:
                        			{
                        				String strFile = (String) mlist.get(miCurIndex).get("_dir");
                    					File file = new File(strFile);                       				             				                    					        
                    					// The file must exist as a regular file before it is
                    					// copied and registered; short-circuit evaluation skips
                    					// the copy otherwise.
                    					if (file.isFile() && file.exists() == true && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE))
                    					{                    						
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
                    						
                    						Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                    					}
                    					else
                    					{
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();    						
                    					}
                    					
                    					break;
                        			}
                        			case 1:
                        			{
                        				String strFile = (String) mlist.get(miCurIndex).get("_dir");
                    					File file = new File(strFile);                       				             				                    					        
                    					if (file.isFile() && file.exists() == true && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION))
                    					{                    						
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
                    						
                    						Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                    					}
                    					else
                    					{
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();    						
                    					}
                    					
                    					break;
                           			}
                        			case 2:
                        			{
                        				String strFile = (String) mlist.get(miCurIndex).get("_dir");
                    					File file = new File(strFile);                       				             				                    					        
                    					if (file.isFile() && file.exists() == true && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM))
                    					{                    						
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
                    						
                    						Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
                    					}
                    					else
                    					{
                    						Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();    						
                    					}
                    					
                    					break;
                           			}
                        			case 3:
                        			{
                        				assingToContact();                        				
                        				
                        				break;
                           			}
                        			default:
                        				break;
                        		}                        		                        	                            
                            }
                        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        }).create();
        }

        return null;
    }

    /**
     * Registers the file for the type and, only when MediaStore returned a Uri, makes it the
     * system default for that type; returns whether it did.
     */
    private boolean addAndSetRingtone(File file, int iType)
    {
        Uri uri = addRingtone(file, iType);
        boolean bRes = false;
        if (uri != null)
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, iType, uri);
            bRes = true;
        }

        return bRes;
    }

    /**
     * Copies the file into the per-type folder, then inserts a MediaStore row for the copy with
     * flags marking exactly one of alarm, notification or ringtone for the three known types.
     * Returns null when the copy's size differs from the source or any step throws.
     */
    private Uri addRingtone(File file, int iType)
    {
        Uri uri = null;

        try
        {
            String strDest = copyMP3(getApplicationContext(), file, iType);
            
            File destFile = new File(strDest);
            // A size mismatch, including a copy that does not exist and so reports length 0,
            // counts as a failed copy.
            if (destFile.length() != file.length())
            	return null;

            ContentValues values = new ContentValues();
            values.clear();
            values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, destFile.getName());            
            values.put(MediaStore.MediaColumns.SIZE, destFile.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            if ( iType == RingtoneManager.TYPE_ALARM )
            {
            	values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            }
            else if ( iType == RingtoneManager.TYPE_NOTIFICATION )
            {
            	values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            }
            else if ( iType ==  RingtoneManager.TYPE_RINGTONE)
            {
            	values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            }            

            // Chooses the audio content table that matches the copy's storage path.
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
            String absolutePath = destFile.getAbsolutePath();
            // drop any existing media entry for this path before inserting it again
            getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { absolutePath });

            uri = getContentResolver().insert(newUri, values);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return uri;
    }
    
    /**
     * Builds strRingPath, "version", the app version, a folder for the type and the source file
     * name, creates missing parent folders and copies the file there. Copy errors are only logged
     * and the path is returned either way, so callers verify the result, as addRingtone does by
     * comparing sizes.
     */
    public static String copyMP3(Context c, File f, int type)
    {
    	String strVersion = DefUtils.getAppVersion(c);
    	String strDest = DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
    	switch (type)
    	{
			case RingtoneManager.TYPE_ALARM:
			{
				strDest += "alarm/";
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				strDest += "ringtone/";
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				strDest += "notification/";
				break;
			}
			// Any other type adds no subfolder, so the copy lands directly in the version folder.
			default:
				break;
		}
    	
    	strDest += f.getName();
    	
    	try 
    	{
    		File file = new File(strDest);
    		if(!file.getParentFile().exists()){
    			file.getParentFile().mkdirs();
    		}
    		FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
		}
    	
    	return strDest;
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back stops and resets the player before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	mbPause = false;
        	previewPlayer.stop();
        	previewPlayer.reset();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Registers the current file as a ringtone without making it the default, then opens
     * ChooseContactActivity with the MediaStore Uri as its data; a null Uri or a failed start
     * shows an error toast.
     */
    public void assingToContact()
    {
    	stopPlay();
    	String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri uri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		
		try
		{
			if (uri != null)
			{
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(uri);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
			}
		}
		catch ( Exception e )
		{
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
    }
    
    @Override
	public void onPause() {
    	Log.i(TAG, "-------------- onPause called !");
    	// Playback stops whenever the activity leaves the foreground.
    	stopPlayControl();
		// Saved so the next onCreate continues the background rotation from this index.
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the activity lock waits out any playback thread using the player, then the
		// progress loop is interrupted and joined before the player is released.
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
     * Collects files in strDir whose names end in .jpg or .jpeg, ignoring case, as absolute paths;
     * a missing folder yields an empty list.
     */
    public ArrayList<String> getWalls(String strDir)
    {
    	ArrayList<String> lstWalls = new ArrayList<String>();
    	File fDir = new File(strDir);
    	if(fDir.exists())
    	{
    		File[] fSubs = fDir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					if(strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg"))
						return true;
					return false;
				}
			});
    		// listFiles returns null when the path is not a readable directory; the loop is then
    		// skipped.
    		if (fSubs != null)
    		for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
    	}
    	return lstWalls;
    }
    
    // advances to the next wallpaper and uses it as the background
    private void changeBackground(int pos)
    {
    	// Example: with pos 4 and 3 wallpapers, iWallPos becomes (4 + 1) % 3 = 2; with no
    	// wallpapers iWallPos is left unchanged.
    	int i = pos + 1;
    	// Frees the previous bitmap's pixels before the next one is decoded.
    	if(bmpBK != null && !bmpBK.isRecycled())
    	{
    		bmpBK.recycle();
    		bmpBK = null;
    	}
    	if(wallList.size()>0)
    	{
    		iWallPos = (i)%wallList.size();
    		String strBackFile = wallList.get(iWallPos);
    		int iWidth = bkLayout.getWidth();
    		// Before the first layout pass the view's width is 0, so the display width sizes the
    		// decode instead.
    		if(iWidth == 0)
    		{
    			Display display = getWindowManager().getDefaultDisplay(); 
    			DisplayMetrics dm = new DisplayMetrics(); 
    			display.getMetrics(dm);
    			iWidth = dm.widthPixels;
    		}
    		bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
    	}
    	if(bmpBK != null)
    	{
    		BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
    		bkLayout.setBackgroundDrawable(bmpDrawable);
    	}
    	else
    	{
    		// With no wallpaper decoded, the background is cleared.
    		bkLayout.setBackgroundDrawable(null);
    	}
    }
}
