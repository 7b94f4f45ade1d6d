/*
 * Shows the JPEG files of a local wallpaper directory as a grid of downsampled thumbnails, newest
 * first, under a banner ad. onCreate scans the directory into mList, and the adapter reads it
 * through getSize and getElement. A tap opens WallImgActivity with the whole list and the tapped
 * position, and a long press asks before deleting the file. Deletions, and rescans on later
 * resumes, change mList and then post message 0 to mHandler, which tells the adapter to redraw.
 */
package com.quarilio.mostdownloaded.wallpaper;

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
import com.quarilio.mostdownloaded.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {

	private static final String TAG = "WallGridActivity";

	private GridView mGridView = null;
	private GridAdapter mAdapter = null;
	/**
	 * Skips the rescan on the first onResume, because onCreate has just scanned the directory
	 * itself.
	 */
	private boolean bFirst = true;

	/**
	 * Paths of the shown images in grid order; each rescan replaces the whole list, and each
	 * deletion removes one entry.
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
				// Guards against a position the list no longer holds by showing an error toast
				// instead of starting the viewer.
				if (iPos < 0 || iPos >= mList.size()) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(WallGridActivity.this,
						WallImgActivity.class);
				intent.putExtra("img_pos", iPos);
				// The cast holds because mList is only ever assigned an ArrayList, either from its
				// initializer or from getAllImgs.
				intent.putExtra("img_list", (ArrayList<String>) mList);
				startActivity(intent);

			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					final int iPos, long lPos) {
				// The path is captured here and looked up again on confirm, so the deletion goes
				// by file rather than by a position that may have shifted.
				final String strSel = getElement(iPos);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						WallGridActivity.this)
						.setTitle(R.string.title_warning)
						.setMessage(R.string.msg_del);
				builder.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								try {
									int iIdx = mList.indexOf(strSel);
									if (iIdx < 0 || iIdx >= mList.size()) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.del_error),
												Toast.LENGTH_SHORT).show();
										return;
									}

									String strImgFile = mList.get(iIdx);
									File f = new File(strImgFile);
									// A file that is already gone is still dropped from the list;
									// only a failed delete of an existing file stops here with a
									// toast.
									if (f.exists() && !f.delete()) {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
										return;
									}

									mList.remove(iIdx);
									// Message 0 makes mHandler call notifyDataSetChanged, so the
									// grid loses the removed cell.
									mHandler.sendEmptyMessage(0);

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});

				builder.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.setCancelable(true).show();
				// Returning true consumes the long press, so the tap listener does not also open
				// the viewer.
				return true;
			}
		});

		/**
		 * ADs
		 */
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER,
				"YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView); // Initiate a generic request to load it with
									// an ad
		adView.loadAd(new AdRequest());

		/**
		 * Animation
		 */
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	/**
	 * Message 0 is the only case handled; it refreshes the adapter after mList has changed.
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

	/**
	 * Serves mList to the grid and recycles item views through a ViewHolder, so findViewById runs
	 * once per inflated cell.
	 */
	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int index) {
			return getElement(index);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View convert = convertView;
			ViewHolder viewHolder = null;

			if (convert == null) {
				viewHolder = new ViewHolder();
				convert = LayoutInflater.from(WallGridActivity.this).inflate(
						R.layout.wp_grid_item, null);

				viewHolder.iv = (ImageView) convert.findViewById(R.id.grid_img);
				convert.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convert.getTag();

			String strImgFile = getElement(position);
			if (strImgFile != null) {

				Log.i(TAG, "img=" + strImgFile);

				/* Set Grid Size */
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the dimensions, without allocating pixels, so the
				// sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);

				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				// Images wider than 200 px are decoded at a quarter of each side or less, until the
				// width is at most 200. For example, a 1920x1080 file becomes 120 pixels wide.
				if (imgWidth <= 200) {
					options.inSampleSize = 1;
				} else
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;

				options.inJustDecodeBounds = false;
				// If the file cannot be decoded, decodeFile returns null and the cell shows no
				// image.
				Bitmap iBitmap = BitmapFactory.decodeFile(strImgFile, options);
				viewHolder.iv.setImageBitmap(iBitmap);
			}

			return convert;
		}
	}

	private int getSize() {
		return (mList != null) ? mList.size() : 0;
	}

	/**
	 * Returns null for a null list or an out-of-range position, and getView skips decoding in that
	 * case.
	 */
	private String getElement(int iPos) {
		return (mList != null && iPos >= 0 && iPos < mList.size()) ? mList
				.get(iPos) : null;
	}

	/**
	 * Lists the JPEG files in a directory, newest first.
	 * 
	 * @param strDir
	 *            directory to scan
	 * @return absolute paths of the images found
	 */
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// The filter works on names only; listFiles returns null when the path cannot be
			// listed as a directory, which leaves the result empty.
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg")
							|| filename.toLowerCase().endsWith(".jpeg");
				}
			});

			if (fSubFiles != null) {
				// Sorted with sortByTime, so the most recently modified image comes first.
				Arrays.sort(fSubFiles, new sortByTime());
				for (File f : fSubFiles) {
					list.add(f.getAbsolutePath());
				}
			}
		}
		return list;
	}

	private final class ViewHolder {
		public ImageView iv;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();

		// Later resumes rescan the directory, so files added or removed while the activity was
		// away show up in the grid.
		if (bFirst) {
			bFirst = false;
		} else {
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before teardown; setting the field to null keeps a repeated call
		// from destroying it twice.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			// The arguments are swapped so that larger lastModified values sort first;
			// Long.compare avoids the overflow that subtracting the two times could cause.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}

}
