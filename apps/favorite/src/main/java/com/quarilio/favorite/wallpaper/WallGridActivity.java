/*
 * Shows the JPEG files of the local wallpaper folder as a grid of thumbnails, newest first, with a
 * banner ad below when one is configured. onCreate scans the folder into mList, which the adapter,
 * both click handlers and onResume share; onResume rescans it on every return after the first. A
 * tap opens WallImgActivity with the tapped position and the whole path list. A long press asks
 * before deleting the file and dropping its path. Changes to mList reach the grid through message
 * 0 to mHandler, which tells the adapter to redraw.
 */
package com.quarilio.favorite.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.favorite.R;
import com.quarilio.favorite.SplashActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity
{
	private static final String TAG = "WallGridActivity";

	private GridView mGridView;
	private GridAdapter mAdapter;
	
	/**
	 * Lets the first onResume, which follows onCreate, skip a second scan of the folder.
	 */
	private boolean bFirst = true;
	
	/**
	 * Absolute paths in display order; the adapter reads positions straight from it, so every
	 * change must be followed by message 0 to mHandler.
	 */
	private List<String> mList = new ArrayList();
	private AdView mAdView;
	
	/**
	 * Message 0 is the only one acted on; the handler is bound to the thread that creates the
	 * activity, so the adapter refresh runs there.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 0:
			
				mAdapter.notifyDataSetChanged();
				
				break;
				
			default:
				break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.wp_grid);
        
        mGridView = (GridView)findViewById(R.id.grid);
        
        mList = getAllImgs(DefUtils.strWallLocal);
        
        Log.i(TAG, "size="+mList.size());
        
        mAdapter = new GridAdapter();
        
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int iPos, long lPos)
			{
				if(iPos >= 0 && iPos < mList.size())
				{
		        	Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
		        	
		        	intent.putExtra("img_pos", iPos);
		        	// The cast holds because mList is always an ArrayList, either the initial one
		        	// or one returned by getAllImgs.
		        	intent.putExtra("img_list", (ArrayList)mList);
		        	
		        	startActivity(intent);
				}
				
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int iPos, long lPos)
			{
				// The path is captured at press time and looked up again by value when Yes is
				// chosen. A rescan in onResume while the dialog is open still removes the right
				// entry. A null from an out-of-range position makes indexOf return -1, so the
				// error toast shows.
				final String strSel = getElement(iPos);
				new AlertDialog.Builder(WallGridActivity.this)
  			  .setTitle(R.string.title_warning)
  			  .setMessage(R.string.msg_del)
  			  .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
  			  {
  				  public void onClick(DialogInterface dialog, int whichButton)
  				  {
  					  try
  					  {
  						  int iIdx = mList.indexOf(strSel);
  						  if(iIdx >= 0 && iIdx < mList.size())
  		  					{
  							String strImgFile = mList.get(iIdx);
  		    				
  		    				File f = new File(strImgFile);
  		    				
  		    				// A file that no longer exists counts as deleted and its path is still
  		    				// dropped; only a failed delete keeps the entry and stops here.
  		    				if (f.exists() && !f.delete()) {
  		    					Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
  		    					return;
  		    				}
  		    				
  		    				//refresh
  		    				mList.remove(iIdx);
  		    				
  		    				mHandler.sendEmptyMessage(0);
  		  					}
  						  
  						  else
  						  {
  							  Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
  						  }
  					  }
  					  
  					  catch(Exception ex)
		  			  {
		  				  ex.printStackTrace();
		  			  }
  				  }
  			  })
  			  .setNegativeButton(R.string.btn_cancel,
  			    new DialogInterface.OnClickListener()
  			    {
  				    public void onClick(DialogInterface dialog, int whichButton)
  				    {
  					    return;
  				    }
  			    }).setCancelable(true).show();
				
				// Returning true consumes the long press so the tap listener does not also fire.
				return true;
			}
		});
          
        // Index 2 selects the third entry of the shared ad list; with two or fewer entries no
        // banner is added and mAdView stays null.
        int iIndex = 2;
        
        if(SplashActivity.mAdsList.size() > iIndex)
        {
	        String sAds = SplashActivity.mAdsList.get(iIndex);
	        
	        AdView adView = new AdView(this, AdSize.BANNER, sAds);
	        mAdView = adView;
	        
	        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
	        
	        layout.addView(adView);
	        
	        adView.loadAd(new AdRequest());
        }
        
        Animation a = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        
        mGridView.startAnimation(a); 
    }
    
    private int getSize()
	{
		if(mList != null)
		{
			return mList.size();
		}
		
		return 0;
	}
	
	/**
	 * Returns null instead of throwing for any index outside the list, which the adapter and the
	 * long-press handler both rely on.
	 */
	private String getElement(int index)
	{
		if(mList != null && index >= 0 && index < mList.size())
		{
			return mList.get(index);
		}
		
		return null;
	}
	
	/**
	 * Returns absolute paths of the matching files, sorted newest first. A missing folder, or
	 * listFiles returning null, gives an empty list rather than null.
	 */
	private ArrayList<String> getAllImgs(String strDir)
	  {
		  Log.i(TAG, "strDir="+strDir);
		  
		  ArrayList<String> list = new ArrayList<String>();
		  
		  File fDir = new File(strDir);
		  
		  if(fDir.exists())
		  {
			  File[] fSubFiles = fDir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename)
				{
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"));
				}});
			  
			  if(fSubFiles == null)
				  return list;
			  Arrays.sort(fSubFiles, new sortByTime());
			  
			  for(File fSub:fSubFiles)
			  {
				  list.add(fSub.getAbsolutePath());
			  }
		  }
		  
		  return list;
	  }
    
    @Override
    protected synchronized void onResume()
    {
    	super.onResume();
    	
    	// Later resumes rescan the folder, picking up files added or removed while the activity
    	// was hidden.
    	if(bFirst)
    	{
    		bFirst = false;
    	}
    	
    	else
    	{
    		//refresh data
    		mList = getAllImgs(DefUtils.strWallLocal);
    		
    		mHandler.sendEmptyMessage(0);
    	}
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity goes away; skipped when no ad was added.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }
    
    // newest files first
    private class sortByTime implements Comparator
  	{
  		public int compare(Object o1, Object o2)
  		{
  			File f1 = (File)o1;
  			File f2 = (File)o2;
  			
  			// Swapping the arguments reverses the order. For files modified at 100 and 200,
  			// compare(100-file, 200-file) returns a positive value, so the 200 file sorts first.
  			return Long.compare(f2.lastModified(), f1.lastModified());
  		}
  	}
	
	/**
	 * Reads mList through getSize and getElement on each call, so it follows the current list
	 * object even after onResume replaces it.
	 */
	private class GridAdapter extends BaseAdapter
  	{
      	public GridAdapter()
      	{
      	}
      	
  		@Override
  		public int getCount()
  		{
  			return getSize();
  		}
  	
  		@Override
  		public Object getItem(int index)
  		{
  			return getElement(index);
  		}
  	
  		@Override
  		public long getItemId(int position)
  		{
  			// The position doubles as the id, so ids shift when an entry is deleted.
  			return position;
  		}
  	
  		@Override
  		public View getView(int position, View convertView, ViewGroup parent)
  		{
  			// Recycled cells keep their ImageView in a ViewHolder tag, so findViewById runs only
  			// when a new cell is inflated.
  			ViewHolder holder = null;
        	
            if(convertView == null)
            {
          	  holder = new ViewHolder();
          	  
          	  convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
          	  
          	  holder.iv = (ImageView)convertView.findViewById(R.id.grid_img);
          	  
        	  convertView.setTag(holder);
            }
          
            else
          	  holder = (ViewHolder)convertView.getTag();
            
            String strImgFile = getElement(position);
            
            if(strImgFile != null)
            {
            	Log.i(TAG, "img="+strImgFile);
            	
            	BitmapFactory.Options options = new BitmapFactory.Options();
            	
            	// This first decode reads only width and height, without allocating pixels, to
            	// choose a sample size.
            	options.inJustDecodeBounds = true;
            	
            	BitmapFactory.decodeFile(strImgFile, options);
            	
            	int imgWidth = options.outWidth;
            	Log.i(TAG, "imgw="+options.outWidth);
            	Log.i(TAG, "imgh="+options.outHeight);
            	
            	// Images 200 pixels wide or less load at full size. Wider ones load at a quarter
            	// of each side or less, until the width is at most 200, e.g. 1080x1920 becomes
            	// 135x240.
            	if(imgWidth <= 200)
            	{
                	options.inSampleSize = 1;
            	}
            	
            	else
            		options.inSampleSize = 4;
            		// The loop lies outside the else and runs for every image; at a width of 200
            		// or less the size is 1 and the test is already false.
            		while (imgWidth / options.inSampleSize > 200)
            			options.inSampleSize *= 2;
            	
            	options.inJustDecodeBounds = false;
            	
            	// Decodes on every bind with no caching; a null result from an unreadable file
            	// leaves the cell without an image.
            	Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
                
          	  holder.iv.setImageBitmap(bmp);
            }
  	
  			return convertView;
		  }
      }
  
      private final class ViewHolder
      {
          public ImageView iv;
      }
}
