/*
 * Shows the .jpg and .jpeg files of the local wallpaper folder as a grid of thumbnails, with a
 * banner ad below. GridAdapter reads the path list mList only through getSize and getElement, so
 * when the list is replaced or shrunk, the grid changes once mHandler handles message 0 and calls
 * notifyDataSetChanged. A tap opens WallImgActivity with the whole path list and the tapped
 * position. A long press asks for confirmation, then deletes the file and its entry. Every resume
 * after the first rescans the folder so that changes made elsewhere appear.
 */
package com.quarilio.love.wallpaper;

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
import com.quarilio.love.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private final static String TAG = "WallGridActivity";
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Stays true until the first onResume, which comes right after onCreate's own scan, so that
	 * resume skips a second scan.
	 */
	private boolean bFirst = true;
	private List<String>   mList= new ArrayList<String>();
	private AdView mAdView;
	// Newest files first
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// Compares the long timestamps instead of subtracting them, so the result is only -1,
			// 0 or 1; when f2 is newer the result is 1, which places f2 ahead of f1.
			return f2.lastModified() > f1.lastModified() ? 1 : (f2.lastModified() < f1.lastModified() ? -1 : 0);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);		
		mGridView = (GridView) findViewById(R.id.grid);
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG,"size="+mList.size());
		mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);

       
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
        public void onItemClick(AdapterView<?> adapterView, View v, int iPos, long lPos) {       		
			// A position outside the list shows an error toast instead of opening the viewer.
			if (iPos >= 0 && iPos < mList.size()) {
				Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
				intent.putExtra("img_pos", iPos);
				// The cast holds because getAllImgs always returns an ArrayList, which is
				// Serializable and can go into the extra.
				intent.putExtra("img_list", (ArrayList)mList);
                startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
			}				
		}
	 });
         mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int iPos, long lPos) {
			// The entry is captured by path, not by position, so the confirm handler still finds
			// the right entry if the list was reloaded meanwhile; a null from a bad position gives
			// indexOf -1 and takes the error branch.
			final String strSel = getElement(iPos);
			AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
			.setTitle(R.string.title_warning)
			.setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						int iIdx = mList.indexOf(strSel);
						if (iIdx >= 0 && iIdx < mList.size()) {
							String strImgFile = mList.get(iIdx);	
							File  f = new File(strImgFile);
							// The delete is attempted only if the file exists; a failed delete
							// keeps the entry and returns early.
							if (f.exists() && !f.delete()) {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
								return;
							}
							// The entry is removed once its file is deleted or already gone, so
							// the grid never shows a path that is gone.
							mList.remove(iIdx);
							mHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})       
			.setCancelable(true)
			.show();
				      
			// Returning true consumes the long press, so no item click fires after it.
			return true;
		}
	 });
 
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        // The banner is built in code and added to the adlayout container; onDestroy releases it.
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        mAdView = adView;
        adLayout.addView(adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);
        
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top); 
        mGridView.startAnimation(animation);		
	}

	private int	getSize() {
		// Returns 0 when the list is null, so the adapter reports an empty grid rather than
		// throwing.
		return ((mList != null) ? mList.size() : 0);
	}
	private String getElement(int index) {
		if (mList != null && index >= 0 && index < mList.size()) 
			return mList.get(index);
		return null;
	}	
	
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir="+strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// listFiles returns null when the path is not a readable directory; the check below
			// then leaves the list empty.
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {            		
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"));
		        }});  
			if (fSubFiles != null) {
				Arrays.sort(fSubFiles, new sortByTime());
				for (File file : fSubFiles) {
					// Absolute paths let the viewer and the delete handler open each file without
					// knowing the folder.
					list.add(file.getAbsolutePath());
				}
			}
		}
		return list;
	}

	/**
	 * Caches the ImageView in the row's tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder { 
		public ImageView iv;   

}
	private class GridAdapter extends BaseAdapter {
        public GridAdapter(){
          
        }
        @Override
        public int getCount() {
            return getSize();
        }

        @Override
        public Object getItem(int index) {
            return getElement(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
            	holder = new ViewHolder();
            	convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item,null);
            	holder.iv =(ImageView) convertView.findViewById(R.id.grid_img);
            	convertView.setTag(holder);

                 
                       }else{
                       
                       	holder = (ViewHolder)convertView.getTag(); 
                       }
            
            String strImgFile = getElement(position);
            if (strImgFile != null) {
            	Log.i(TAG, "img="+strImgFile); 
            	BitmapFactory.Options options = new BitmapFactory.Options();
        		// This first pass reads only the width and height into options and does not
        		// allocate pixels.
        		options.inJustDecodeBounds = true;
        		BitmapFactory.decodeFile(strImgFile, options);
        		
        		int imgWidth = options.outWidth;
        		Log.i("WallGridActivity","imgw="+options.outWidth);
        		Log.i("WallGridActivity","imgh="+options.outHeight);
        		// Downsample wider images for the thumbnail
        		options.inSampleSize = (imgWidth <= 200) ? 1 : 4;
        		while (imgWidth / options.inSampleSize > 200)
        			options.inSampleSize *= 2;
        		
        		// The second pass decodes the real pixels at the chosen sample size.
        		options.inJustDecodeBounds = false;
        		Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
        		holder.iv.setImageBitmap(bmp);
            }
            
            return convertView;
        }
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		if (bFirst) {
			bFirst = false;
			return;
		}
	    // Replaces the whole list; the adapter sees the new one because it reads mList on each
	    // call.
	    mList = getAllImgs(DefUtils.strWallLocal);	 	
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy and the field is cleared so it is not
		// used again.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	/**
	 * Created during field initialization on the activity's thread, so notifyDataSetChanged runs
	 * on the UI thread; only what 0 does anything.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		     	switch (msg.what)
		     	{
		     	    case 0:
		     	        mAdapter.notifyDataSetChanged();
		     	        break;
		     	    default:
		     	        break;
		        } 
		}
	};
}
