/*
 * Shows the JPEG files of the local wallpaper directory as a grid of downsampled thumbnails,
 * newest first. The path list mList is shared by the adapter, the click listeners and onResume. A
 * tap opens WallImgActivity with the tapped position and the whole path list. A long press asks
 * for confirmation, deletes the file and drops its entry. Both deletion and reloading on resume
 * redraw the grid by posting message 0 to mHandler.
 */
package com.quarilio.popular.wallpaper;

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
import com.quarilio.popular.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private static final String TAG = "WallGridActivity";
	private boolean bFirst = true;
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;
	private GridAdapter mAdapter;
	private GridView mGridView;

	/**
	 * Message 0 makes the adapter re-read mList; other codes are ignored. The handler is built
	 * during construction, so it handles messages on the thread that created the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
		// The list is filled before the adapter is attached, so the first getCount already sees
		// it.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size="+mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
					intent.putExtra("img_pos", position);
					// The cast holds because getAllImgs always returns an ArrayList, which lets
					// the list travel as a serializable extra.
					intent.putExtra("img_list", (ArrayList<String>)mList);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				// The path, not the position, is kept, and onClick looks it up again with indexOf.
				// If the list was reloaded while the dialog was open, the current index is used,
				// and a path no longer listed (-1) shows the error toast.
				final String strSel = getElement(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this).setTitle(R.string.title_warning)
						.setMessage(R.string.msg_del);

				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int iIdx = mList.indexOf(strSel);
							if (iIdx>=0 && iIdx < mList.size()) {
								String strImgFile = mList.get(iIdx);
								File f = new File(strImgFile);
								// A file that is already missing counts as deleted; only a failed
								// delete stops here and keeps the entry.
								if (f.exists() && !f.delete()) {
									Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									return;
								}
								// The entry is removed once its file is deleted or already gone.
								mList.remove(iIdx);
								mHandler.sendEmptyMessage(0);
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error),
										Toast.LENGTH_SHORT).show();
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
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		// Create an ad.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView = adView;
		// Add the adView to it
		adLayout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		Animation rotation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(rotation);
	}
	
	private int getSize() {
		return mList != null ? mList.size() : 0;
	}
	
	private String getElement(int index) {
		return (mList != null && index >= 0 && index < mList.size()) ? mList.get(index) : null;
	}
	
	
	/**
	 * Returns absolute paths, or an empty list when the directory is missing or listFiles returns
	 * null, for example when the path is not a directory.
	 */
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir="+strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"));
				}
			});
			if (fSubFiles == null) {
				return list;
			}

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
		if (bFirst) {
			bFirst = false;
		} else {
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed and cleared before the activity is torn down.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	
	// Newest files first
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The sign is taken from the long difference rather than casting it to int, which
			// could overflow. For example, f1 at 1000 and f2 at 3000 give 2000, so 1 is returned
			// and f2, the newer file, sorts first.
			long diff = f2.lastModified() - f1.lastModified();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	}

	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {
		}

		@Override
		public int getCount() {
			return WallGridActivity.this.getSize();
		}

		@Override
		public Object getItem(int index) {
			return WallGridActivity.this.getElement(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views reuse their holder, which avoids a findViewById on every bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(
						R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = WallGridActivity.this.getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img="+strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This pass reads only the dimensions, so bmp is null here and only outWidth and
				// outHeight are filled.
				options.inJustDecodeBounds = true;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				// Decodes at a quarter of each side or less when the source is wider than 200 px,
				// until the width is at most 200 px; narrower images are decoded at full size.
				if (imgWidth > 200) {
					options.inSampleSize = 4;
					// For example, a width of 1600 starts at 4 (400), doubles to 8 and gives 200,
					// which stops the loop. A width of 300 stays at 4 (75). Every value is a power
					// of two, which BitmapFactory applies as given.
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				} else {
					options.inSampleSize = 1;
				}
				options.inJustDecodeBounds = false;
				// The second pass decodes the pixels with the chosen sample size.
				bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}
			return convertView;
		}

	}

	/**
	 * Caches the item's ImageView on the recycled row view.
	 */
	private final class ViewHolder {
		public ImageView iv;
	}
}
