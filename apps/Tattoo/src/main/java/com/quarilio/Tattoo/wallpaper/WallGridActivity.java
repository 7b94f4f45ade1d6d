/*
 * Shows the .jpg and .jpeg files of a local wallpaper directory as a grid of thumbnails, newest
 * first, with a banner ad below. getAllImgs scans the directory into mList, and the adapter reads
 * mList through getSize and getElement. A tap opens WallImgActivity with the whole list and the
 * tapped position, and a long press offers to delete that file. After a deletion, or on every
 * resume except the first, mList changes and an empty message 0 to mHandler makes the adapter
 * redraw.
 */
package com.quarilio.Tattoo.wallpaper;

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
import com.quarilio.Tattoo.R;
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
	 * Lets onResume skip the rescan on the first resume, because onCreate has just built the list.
	 */
	private boolean bFirst = true;
	/**
	 * Holds the absolute paths of the images in grid order. It is replaced wholesale on rescans
	 * and shrunk in place on deletion.
	 */
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int iPos, long lPos) {
				
				// The position is checked against the current list before it is passed on with the
				// list, so the next screen can open at that image.
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					intent.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(intent);
					
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					final int iPos, long lPos) {
				// The path is captured now and looked up again by value when the user confirms, so
				// the index used is the one in the list at that moment. A null path gives index -1
				// and the error toast.
				final String strSel = getElement(iPos);
				
				new AlertDialog.Builder(WallGridActivity.this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								try {
									int iIdx = mList.indexOf(strSel);
									if (iIdx >= 0 && iIdx < mList.size()) {
										String strImgFile = mList.get(iIdx);
										File f = new File(strImgFile);
										// A file that is already gone is not treated as an error,
										// and its entry is still removed. Only an existing file
										// that fails to delete stops here.
										if (f.exists() && !f.delete()) {
											Toast.makeText(getApplicationContext(),
													getString(R.string.del_error), Toast.LENGTH_SHORT).show();
											return;
										}
										
										// The entry is dropped from the list once the file is
										// gone, and the handler then refreshes the grid from the
										// shortened list.
										mList.remove(iIdx);
										mHandler.sendEmptyMessage(0);
										
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setCancelable(true).show();
				
				return true;
			}
		});
		

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_ADMOB_PUBLISHER_ID");
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	/**
	 * Treats a null list as empty, so the adapter reports zero items instead of failing.
	 */
	private int getSize() {
		return mList != null ? mList.size() : 0;
	}

	/**
	 * Returns null for a null list or an out-of-range position, which both the long-press handler
	 * and getView check for.
	 */
	private String getElement(int pos) {
		return mList != null && pos >= 0 && pos < mList.size() ? mList
				.get(pos) : null;
	}

	/**
	 * Returns only .jpg and .jpeg paths. A missing directory or a failed listing yields an empty
	 * list.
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

			if (fSubFiles == null) {
				return list;
			}

			// The sort runs before the paths are copied, so the list order is newest modification
			// time first.
			Arrays.sort(fSubFiles, new sortByTime());
			
			for (File file : fSubFiles) {
				list.add(file.getAbsolutePath());
			}
		}
		
		return list;
	}

	@Override
	protected synchronized void onResume() {

		super.onResume();
		
		// Later resumes, such as returning from WallImgActivity, rescan the directory in case
		// files changed there.
		if(bFirst){
			bFirst = false;
		}else{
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
			
			// A recycled item view already carries its holder in its tag, so inflation and the
			// view lookup happen only for new views.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);

				holder.iv = (ImageView) convertView
						.findViewById(R.id.grid_img);
				
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);
			if(strImgFile != null) {
				
				Log.i(TAG, "img=" + strImgFile);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true; // the bitmap is null, but outWidth and outHeight are set now.

				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				
				// downsample wide images for the thumbnail
				if(imgWidth <= 200){
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}
				// Must be reset so that the second decode returns pixels, using the sample size
				// chosen above.
				options.inJustDecodeBounds = false;

				bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}
			
			return convertView;
		}
	}

	private final class ViewHolder {
		public ImageView iv;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Only what 0 is handled, and any other message is ignored.
			case 0:

				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	// newest first
	private class sortByTime implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// For f1 modified at 100 and f2 at 200 this returns 1, which places f1 after f2.
			return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
		}
	}
}
