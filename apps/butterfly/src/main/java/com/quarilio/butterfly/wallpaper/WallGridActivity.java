/*
 * Shows the JPEG files of the local wallpaper folder as a thumbnail grid, newest first, with a
 * banner ad below it. onCreate scans the folder into mList, and the adapter reads that list
 * through getSize and getElement. A tap opens WallImgActivity with the position and the whole
 * list. A long press asks before deleting the file and its entry. After a deletion, or on every
 * resume after the first, mList changes and message 0 to mHandler makes the adapter redraw the
 * grid.
 */
package com.quarilio.butterfly.wallpaper;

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
import com.quarilio.butterfly.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private static final String TAG = "WallGridActivity";
	
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Set only until the first onResume, which skips the rescan because onCreate has just loaded
	 * the list.
	 */
	private boolean bFirst = true;
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Message 0 is the only handled code; it tells the grid to re-read mList after the
			// list has been changed or replaced.
			switch(msg.what){
				case 0:
					mAdapter.notifyDataSetChanged();
					break;
					
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);
		
		mGridView = (GridView) findViewById(R.id.grid);
		
		// The adapter never holds the list itself, so later code can swap in a new list without
		// creating a new adapter.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int iPos, long lPos) {
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					// The cast succeeds because mList always holds the ArrayList built by
					// getAllImgs.
					intent.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(intent);
				} else
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();
			}
		});
		
		// delete
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					final int iPos, long lPos) {
				// The path is captured now, and the confirm handler looks it up again, because the
				// list may be reloaded or shrink before the user answers.
				final String strSel = getElement(iPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.msg_del);
					
    			builder.setPositiveButton(R.string.btn_yes,
    				new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						try{
    							int iIdx = mList.indexOf(strSel);
    							if (iIdx >= 0 && iIdx < mList.size()) {
									String strImgFile = mList.get(iIdx);
									File f = new File(strImgFile);
									// A file that is already gone is not an error; only a failed
									// delete of an existing file keeps the entry and shows a
									// toast.
									if (f.exists() && !f.delete()) {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
										return;
									}
									
									// The entry is removed once its file is deleted or already gone.
									mList.remove(iIdx);
									// The message is handled by the Handler created with the
									// activity, so the grid refreshes there.
									mHandler.sendEmptyMessage(0);
    							}else
    								Toast.makeText(getApplicationContext(),
    										getString(R.string.del_error),
    										Toast.LENGTH_SHORT).show();
								
							}catch (Exception e) {
								e.printStackTrace();
							}
    					}
    				});
    			
        		builder.setNegativeButton(R.string.btn_cancel,
	    				new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						
	    					}
	    				});

    			builder.setCancelable(true).show();
				
				// Returning true consumes the long press, so the item's click handler does not
				// also open the viewer.
				return true;
			}});
		

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		AdView adView = new AdView(this,AdSize.BANNER,"YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());
    
		// set animation after setAdapter
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		// A null list counts as empty, so the grid shows zero cells instead of failing.
		return (mList != null) ? mList.size() : 0;
	}
	
	private String getElement(int index) {
		if(mList != null && index >= 0 && index < mList.size())
			return mList.get(index);
		else
			return null;
			
	}
	
	/**
	 * A missing folder gives an empty list. listFiles returns null when the folder cannot be read,
	 * and that also yields an empty list.
	 */
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {			
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg")
							|| filename.toLowerCase().endsWith(".jpeg");
				}
			});
			
			if (fSubFiles == null)
				return list;
			// The files are sorted before their paths are collected, so grid positions follow
			// modification time.
			Arrays.sort(fSubFiles, new sortByTime() );
			for (File file : fSubFiles)
				list.add(file.getAbsolutePath());
		}
		
		return list;
	}
	
	@Override
	protected synchronized void onResume() {
		super.onResume();
		
		if(bFirst)
			bFirst = false;
		else{
			// Rescans on return, for example after the viewer, so files added or removed meanwhile
			// show up.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	
    /**
     * Stored as the row view's tag, so a recycled row finds its ImageView without another
     * findViewById.
     */
    private final class ViewHolder {
    	public ImageView iv;
	}  
	
    // newest first
    private class sortByTime  implements Comparator<File>{
    	@Override
    	public int compare(File f1, File f2) {			
    		long t1 = f1.lastModified();
    		long t2 = f2.lastModified();
    		// Compares rather than subtracts, so the sign is right for any long times. For times
    		// 200 and 100, f1 (200) gets -1 and sorts first.
    		return (t2 < t1) ? -1 : ((t2 == t1) ? 0 : 1);
    	}		
    }
    
	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {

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

				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String strImgFile = getElement(position);
			// When the position is out of range, a recycled row keeps whatever bitmap it showed
			// before.
			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image size and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);

				// Widths up to 200 decode at full size. Wider images start at 4 and double while
				// the scaled width stays above 200. For example, 1920 wide goes 480, then 240,
				// then 120 at size 16, and 300 wide stays at 4 (75).
				if (imgWidth <= 200)
					options.inSampleSize = 1;
				else
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				// Cleared so that the second decode returns real pixels at the chosen sample size.
				options.inJustDecodeBounds = false;

				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}

			return convertView;
		}
	}
}
