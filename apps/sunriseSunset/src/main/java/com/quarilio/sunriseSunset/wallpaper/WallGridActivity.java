/*
 * Shows the JPEG files of one local folder as a grid of thumbnails, newest first, with a banner ad
 * below. getAllImgs builds the list of absolute paths that mList holds, and GridAdapter reads that
 * list through getSize and getElement, decoding each file at reduced size. A tap opens
 * WallImgActivity with the tapped index and the whole list. A long press asks before deleting the
 * file and its entry. Each change to mList, by a delete or by the reload in every onResume after
 * the first, is followed by a message to mHandler that refreshes the grid.
 */
package com.quarilio.sunriseSunset.wallpaper;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.quarilio.sunriseSunset.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity 
{
	private static final String    TAG = "WallGridActivity";
	
	private GridView               mGridView;
	private GridAdapter            mAdapter;
	/**
	 * True until the first onResume, which follows onCreate and would otherwise read the folder a
	 * second time.
	 */
	private boolean	               bFirst = true;
	
	/**
	 * Absolute paths in display order. The adapter reads it only through getSize and getElement,
	 * so a list replaced in onResume is picked up at the next refresh.
	 */
	private List<String>           mList = new ArrayList<String>();
	private com.google.ads.AdView mAdView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wp_grid);
		mGridView = (GridView)findViewById(R.id.grid);
		
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		
        mAdapter = new GridAdapter();
    	mGridView.setAdapter(mAdapter);
    	
    	mGridView.setOnItemClickListener(new OnItemClickListener() 
    	{
    		@Override
    		public void onItemClick(AdapterView<?> adapterView, View v, int iPos, long lPos) 
    		{
    			// A position outside the current list shows an error toast instead of starting the
    			// viewer.
    			if(iPos >= 0 && iPos < mList.size())
    			{
    				Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
    				intent.putExtra("img_pos", iPos);
    				// The full path list travels with the index, so the receiver gets the same
    				// order the grid shows.
    				intent.putExtra("img_list", (ArrayList<String>)mList);
    				WallGridActivity.this.startActivity(intent);
    			}
    			else
    			{
    				Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), 
			                Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    	
    	mGridView.setOnItemLongClickListener( new OnItemLongClickListener()
    	{
    	    public boolean onItemLongClick(AdapterView<?> adapterView, View v, 
    	    		final int iPos, long lPos) 
    	    {
    	    	// Kept as a path rather than an index. getElement returns null for an out-of-range
    	    	// position, indexOf(null) then gives -1, and that ends in the error toast.
    	    	final String strSel = getElement(iPos);
    	    	AlertDialog.Builder builder = 
    	    		new AlertDialog.Builder(WallGridActivity.this)
    	    		.setTitle(R.string.title_warning)
    	    		.setMessage(R.string.msg_del); 
    	    	builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
    			{ 
    				public void onClick(DialogInterface dialog, int which)
    				{
    					try 
                        { 
    						int iIdx = mList.indexOf(strSel);
    						// The pressed path is looked up again because mList can be reloaded
    						// in onResume while the dialog is open, moving the file to another
    						// index or dropping it.
    						if(iIdx >= 0 && iIdx < mList.size())
    						{
    							String strImgFile = mList.get(iIdx);
        						File f = new File(strImgFile);	
        						// The list entry is kept when delete() fails, so the grid still
        						// shows a file that remains on disk.
        						if (f.exists() && !f.delete()) {
        							Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
        							return;
        						}
        						// Also reached when the file was already gone: with exists() false
        						// no delete is tried, and the stale entry is dropped.
        						mList.remove(iIdx);
        						mHandler.sendEmptyMessage(0);
    						}
    						else
    						{
    							Toast.makeText(getApplicationContext(), 
    									getString(R.string.del_error), 
    					                Toast.LENGTH_SHORT).show();
    						}
                        } 
                    	catch(Exception e) 
                    	{ 
                            // Any exception is only printed, and no toast is shown for it.
                            e.printStackTrace(); 
                        } 
    				} 
    			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
    			{ 
    				@Override 
    				public void onClick(DialogInterface dialog, int which) 
    				{ 
    				} 
    			}).setCancelable(true).show(); 
    	    	// Returning true consumes the long press, so the tap listener does not also fire
    	    	// and open the viewer.
    	    	return true;
    	    }
    	});
    	
    	LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
		com.google.ads.AdView adView =
			new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());
        
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
    	mGridView.startAnimation(animation);
	}
	
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there.
	 * Message 0 makes the adapter redraw from the current mList.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
	        switch (msg.what) 
	        {
	            case 0:
	            {	
	            	mAdapter.notifyDataSetChanged();
	            }
	            default:
	                break;
	        }
		}
	};
	
	private int getSize() 
	{ 
		// Zero when mList is null, so the grid shows no cells.
		return (mList != null) ? mList.size() : 0; 
	} 

	private String getElement(int index) 
	{ 
		// Null for any index outside the list, and callers treat null as no entry.
		if(mList != null && index >= 0 && index < mList.size())
			return mList.get(index); 
		else
			return null;
	}
	
	private class GridAdapter extends BaseAdapter
	{
		public GridAdapter()
		{
			
		}
		
		/**
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() 
		{
			return getSize();
		}

		/**
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int index) 
		{
			return getElement(index);
		}

		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			// Positions double as ids, so ids shift when an entry before them is deleted.
			return position;
		}

		/**
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// A cell is inflated only when the grid has none to recycle. Recycled cells carry
			// their ImageView in the ViewHolder tag.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			String strImgFile = getElement(position);
			if(strImgFile != null)
			{
				Log.i(TAG, "img=" + strImgFile);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode only reads the header: it returns no bitmap but fills outWidth
				// and outHeight.
				options.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
		   	 
				// Only width drives the sample size: images up to 200 px wide load full size,
				// wider ones at a quarter of each side or less, until the width is at most 200, so
				// 1080x1920 decodes as 135x240. A file that fails to decode leaves outWidth at -1
				// and takes size 1.
				if(imgWidth <= 200)
					options.inSampleSize = 1;
				else
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				options.inJustDecodeBounds = false;
				// Decodes the pixels at the chosen sample size. The result is null for an
				// unreadable file, which clears the cell's image.
				bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}
			return convertView;
		}
	}
	
    /* Newest files first */
    private class sortByTime implements Comparator<File> 
	{
		public int compare(File f1, File f2) 
		{
			// The arguments are swapped to sort in descending order. For example, f1 at 100 and f2
			// at 200 gives a positive result, so f1 goes after f2.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}
    
	/**
	 * Lists only the top level of strDir. A missing folder, or a null from listFiles, gives an
	 * empty list rather than null.
	 */
	private ArrayList<String> getAllImgs(String strDir)
	{
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
 		if(fDir.exists())
 		{
 			File[] fSubFiles = fDir.listFiles(new FilenameFilter(){
 				  @Override
 				  public boolean accept(File dir, String filename) 
 				  { 
 					// Matches the .jpg or .jpeg suffix, ignoring case.
 					return filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"); 
 				  } 
 			});
 			if(fSubFiles == null)
 				return list;
 			Arrays.sort(fSubFiles, new sortByTime());	
			for(File file : fSubFiles)
            {
				list.add(file.getAbsolutePath());
            }
 		}
 		return list;
	}
	
    @Override
	protected synchronized void onResume() 
	{
		super.onResume();
		
		if(bFirst)
        {
        	// list was already loaded in onCreate
        	bFirst = false;
        }
		else
		{
			// Later resumes reread the folder, so files added or removed while this screen was
			// hidden show up, and then the grid refreshes.
			mList = getAllImgs(DefUtils.strWallLocal);
	    	mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is released before the activity's own teardown, and its reference is
		// dropped.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Holds the cell's ImageView, so getView looks it up once per inflated cell.
	 */
	private final class ViewHolder 
	{
		public ImageView iv;
	}
}
