/*
 * Shows the JPEG files in the DefUtils.strWallLocal directory as a grid of thumbnails, newest
 * first, with a banner ad below. Tapping a cell opens WallImgActivity with the full path list and
 * the tapped index, and a long press asks before deleting that file. mList is the shared state:
 * the adapter reads it, the listeners read and shrink it, and onResume replaces it. Each change is
 * followed by an empty message 0 to mHandler, which tells the adapter to redraw.
 */
package com.quarilio.SMS.wallpaper;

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
import com.quarilio.SMS.R;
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
     * Set so the first onResume, which runs right after onCreate has filled mList, skips a second
     * directory scan.
     */
    private boolean bFirst = true;
    /**
     * Absolute image paths in display order, so grid position n is index n here; getAllImgs
     * replaces the whole list in onCreate and onResume.
     */
    private List<String> mList = new ArrayList<String>();
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_grid);

        mGridView = (GridView)findViewById(R.id.grid);
        // A missing or unreadable directory gives an empty list, and the grid then shows no cells.
        mList = getAllImgs(DefUtils.strWallLocal);
        Log.i(TAG, "size=" + mList.size());

        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView,
                    View v, int pos, long id)
            {
                if ((pos >= 0) && (pos < mList.size()))
                {
                    Intent intent = new Intent(WallGridActivity.this,
                            WallImgActivity.class);
                    // The viewer gets every path plus the index, so it can move between images;
                    // the cast holds because mList is always the ArrayList built by getAllImgs.
                    intent.putExtra("img_pos", pos);
                    intent.putExtra("img_list", (ArrayList<String>)mList);
                    WallGridActivity.this.startActivity(intent);
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.grid_pos_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView,
                    View v, final int pos, long id)
            {
                // The path is captured at press time and looked up again by value on confirm,
                // because the list may be rebuilt while the dialog is open. Position 3 could then
                // hold another file, or the path could be at a new index.
                final String strSel = getElement(pos);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        WallGridActivity.this)
                        .setTitle(R.string.title_warning)
                        .setMessage(R.string.msg_del);
                builder.setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                try
                                {
                                    int iIdx = mList.indexOf(strSel);
                                    if ((iIdx >= 0) && (iIdx < mList.size()))
                                    {
                                        String strImgFile = mList.get(iIdx);
                                        File f = new File(strImgFile);
                                        // A file that no longer exists counts as deleted and its
                                        // entry is still removed; only an existing file that fails
                                        // to delete keeps its entry and shows the error.
                                        if (f.exists() && !f.delete()) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The entry is dropped from the list once the file is gone.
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
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                        }).setNegativeButton(R.string.btn_cancel,
                        new DialogInterface.OnClickListener()
                        {

                            // Cancel only closes the dialog, and setCancelable lets the back key
                            // do the same.
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {

                            }
                        }).setCancelable(true).show();

                // Returning true consumes the long press, so the click listener does not also open
                // the viewer.
                return true;
            }

        });

        // google admobel
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        // Kept in a field so onDestroy can release the ad view.
        mAdView = adView;
        adLayout.addView(adView);
        adView.loadAd(new AdRequest())
                ;
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.grow_from_top);
        mGridView.startAnimation(animation);
    }

    private int getSize()
    {
        // Null-safe size used by the adapter; an absent list reads as zero items.
        return mList != null ? mList.size() : 0;
    }

    private String getElement(int index)
    {
        // Returns null for any index outside the list instead of throwing; getView and the
        // long-press handler both rely on this.
        return ((mList != null) && ((index >= 0)) && (index < mList.size())) ? mList.get(index) : null;
    }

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

        public Object getItem(int index)
        {
            return getElement(index);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, so ids shift down by one for every cell after a deleted
            // image.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Recycled views carry a ViewHolder in their tag, so findViewById runs only once per
            // inflated cell.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(WallGridActivity.this)
                        .inflate(R.layout.wp_grid_item, null);
                holder.iv = (ImageView)convertView.findViewById(R.id.grid_img);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            String strImgFile = getElement(position);
            if (strImgFile != null)
            {
                Log.i(TAG, "img=" + strImgFile);
                int imgWidth;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // read only the image dimensions first
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call returns no pixels and only fills outWidth
                // and outHeight; bmp is overwritten by the second decode.
                Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
                imgWidth = options.outWidth;
                Log.i(TAG, "imgw=" + options.outWidth);
                Log.i(TAG, "imgh=" + options.outHeight);
                // Images wider than 200 px are decoded at a quarter of their width and height or
                // less, until the width is at most 200, so a 1600x1200 file becomes 200x150 in
                // memory; narrower ones, or files whose bounds could not be read, load at full
                // size.
                if (imgWidth <= 200)
                {
                    options.inSampleSize = 1;
                }
                else
                {
                    options.inSampleSize = 4;
                    while (imgWidth / options.inSampleSize > 200)
                        options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                // Second pass decodes the pixels at the chosen sample size; every getView call
                // decodes from disk again, with no cache.
                bmp = BitmapFactory.decodeFile(strImgFile, options);
                holder.iv.setImageBitmap(bmp);
            }
            return convertView;
        }
    }

    private final class ViewHolder
    {
        public ImageView iv;
    }

    private ArrayList<String> getAllImgs(String strDir)
    {
        Log.i(TAG, "strDir=" + strDir);
        ArrayList<String> list = new ArrayList<String>();
        File fDir = new File(strDir);
        // A path that does not exist yields an empty list.
        if (fDir.exists())
        {
            // The filter matches the .jpg or .jpeg suffix, ignoring case.
            File[] fSubFiles = fDir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"));
                }
            });
            // listFiles returns null if the path is not a directory or cannot be read, and that
            // case also ends with an empty list.
            if (fSubFiles != null)
            {
                // Sorting happens on the File objects so lastModified is available; only the paths
                // are kept afterwards.
                Arrays.sort(fSubFiles, new sortByTime());
                for (File file : fSubFiles)
                {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        return list;
    }

    // newest files first
    private class sortByTime implements Comparator<File>
    {

        @Override
        public int compare(File f1, File f2)
        {
            // The arguments are swapped to give descending order: if f1 was modified at 100 and f2
            // at 200, the result is positive, so f2 sorts first.
            return Long.compare(f2.lastModified(), f1.lastModified());
        }

    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();
        if (bFirst)
        {
            bFirst = false;
        }
        else
        {
            // Each later resume rescans the directory, so files added or removed while another
            // screen was in front appear here, and the grid redraws through the handler.
            mList = getAllImgs(DefUtils.strWallLocal);
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a repeated call skip the destroy.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }

    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Only message 0 is handled, and it just refreshes the grid from mList; any other code
            // is ignored.
            switch (msg.what)
            {
                case 0:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
