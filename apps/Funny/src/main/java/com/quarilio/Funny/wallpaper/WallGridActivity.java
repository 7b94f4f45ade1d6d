/*
 * Shows the JPEG files of the local wallpaper directory (DefUtils.strWallLocal) as a grid of
 * downsampled thumbnails, newest first, with a banner ad below it. mList holds their absolute
 * paths and is shared by the adapter, the click handlers and the refresh logic. A tap opens
 * WallImgActivity with the whole list and the tapped position. A long press asks to delete that
 * file, then removes it from mList and posts message 0, which makes the grid redraw. Each later
 * onResume rescans the directory so the grid picks up changes made elsewhere.
 */
package com.quarilio.Funny.wallpaper;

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
import com.quarilio.Funny.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private static final String TAG = "WallGridActivity";

	private GridView     mGridView;
	private GridAdapter  mAdapter;
	/**
	 * Makes the first onResume skip the rescan, because onCreate has just loaded the list.
	 */
	private boolean      bFirst = true;

	/**
	 * Every assignment is an ArrayList, which the cast to ArrayList in the tap handler depends on.
	 */
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds the
	 * activity. Message 0 is the only one it handles, and it tells the adapter the list changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				mAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wp_grid);

		mGridView = (GridView)findViewById(R.id.grid);
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View v,
				final int iPos, final long lPos) {

				// A position outside mList shows an error toast instead of starting the viewer
				// with a bad index.
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					intent.putExtra("img_list", (ArrayList<String>)mList);

					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(),
						getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
					return ;
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int iPos, long lPos) {
				// The path is captured now and looked up again by value on confirm, so the right
				// entry is removed even if mList is replaced while the dialog is open. A null path
				// makes indexOf return -1, which gives the error toast.
				final String strSel = getElement(iPos);
				final AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.msg_del);
				builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							try {
								int iIdx = mList.indexOf(strSel);
								if (iIdx >= 0 && iIdx < mList.size()) {
									String strImgFile = mList.get(iIdx);
									File f = new File(strImgFile);
									// A file that is already gone still counts as deleted and
									// leaves the list. Only a failed delete stops before the
									// removal.
									if (f.exists() && !f.delete()) {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
										return;
									}
									mList.remove(iIdx);
									mHandler.sendEmptyMessage(0); 
								} else {
									Toast.makeText(getApplicationContext(),
										getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									return ;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).setCancelable(true).show();
				// Returning true consumes the long press, so the item-click handler does not fire
				// as well.
				return true;
			}
		});

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Kept so that onDestroy can release the ad view.
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		Animation animation = AnimationUtils.loadAnimation(WallGridActivity.this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		// Returns 0 before mList exists, so the adapter never sees a null list.
		return (mList != null) ? mList.size() : 0;
	}

	private String getElement(int index) {
		// Returns null for any index outside the list rather than throwing, and getView skips
		// decoding when it gets null.
		return (mList != null && index >=0 && index < mList.size()) ? mList.get(index) : null;
	}

	/**
	 * Returns an empty list when the directory is missing or listFiles returns null, for example
	 * when the path is not a directory.
	 */
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		final ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);

		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg");
				}
			});

			if (fSubFiles != null) {
				Arrays.sort(fSubFiles, new sortByTime());

				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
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
		// The ad is destroyed before super.onDestroy() and the field is cleared, so a second call
		// does nothing.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}



	/**
	 * Caches the thumbnail ImageView on each inflated item view through setTag.
	 */
	private final class ViewHolder {
		public ImageView     iv;
	}

	private class GridAdapter extends BaseAdapter {
		public GridAdapter() {
		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(final int index) {
			return getElement(index);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, so they change when an earlier file is deleted.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			ViewHolder holder = null;

			// A fresh view is inflated, filled and returned inside this branch. Only a recycled
			// view reaches the code after the if.
			if (null == convertView) {
				holder = new ViewHolder();

				View view = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView)view.findViewById(R.id.grid_img);
				view.setTag(holder);

				String strImgFile = getElement(position);
				if (strImgFile != null) {
					Log.i(TAG, "img=" + strImgFile);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This pass reads only the image size into outWidth and outHeight, without
					// allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(strImgFile, options);

					int imgWidth  = options.outWidth;
					Log.i(TAG, "imgw=" + options.outWidth);
					Log.i(TAG, "imgh=" + options.outHeight);

					// small images at full size, larger ones downsampled for the thumbnail
					if (imgWidth <= 200) {
						options.inSampleSize = 1;
					} else {
						// A sample size of 4, doubled until the decoded width is at most 200 pixels, so a
						// 1600x1200 image becomes 200x150.
						options.inSampleSize = 4;
						while (imgWidth / options.inSampleSize > 200)
							options.inSampleSize *= 2;
					}

					options.inJustDecodeBounds = false;
					Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);

					holder.iv.setImageBitmap(bmp);
				}

				return view;
			} else {
				// A recycled view already carries its holder, and only the bitmap is replaced for
				// the new position.
				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);

				int imgWidth  = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);

				// A 150-pixel-wide image decodes at full size. A 300-pixel-wide one gets sample
				// size 4 and decodes 75 pixels wide.
				if (imgWidth <= 200) {
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}

				// The second pass decodes real pixels at the chosen sample size.
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);

				holder.iv.setImageBitmap(bmp);
			}

			return convertView;
		}
	}

	// newest files first
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(final File f1, final File f2) {
			// Compares f2 with f1, so larger modification times sort first. Long comparison avoids
			// the overflow that subtracting the two times could cause.
			return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
		}
	}

}
