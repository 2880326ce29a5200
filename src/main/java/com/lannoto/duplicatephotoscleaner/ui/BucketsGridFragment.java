/*
 * Lists the device's photo folders in a grid. queryBuckets reads every external image row from the
 * media store, newest first, and keeps one Bucket per bucket id; that bucket's first row supplies
 * its name and cover image id. BucketsAdapter turns each Bucket into a GridItemWithText labelled
 * with the name, and mImageLoader fills it from the cover id. A tap hands the bucket's id and name
 * to the hosting activity through Callbacks. onAttach insists the activity implements Callbacks,
 * and onDetach swaps it back for a no-op.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridAdapter;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridItemWithText;

import java.util.ArrayList;

/**
 * Shows one cell per photo bucket (folder) of the media store, with its newest image as cover.
 */
public class BucketsGridFragment extends GridBaseFragment {
  /**
   * queryBuckets reads columns by index (0 for _ID, 1 for BUCKET_ID, 2 for BUCKET_DISPLAY_NAME),
   * so reordering this array breaks the ids, names and covers.
   */
  private static final String[] PROJECTION = {
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.BUCKET_ID,
      MediaStore.Images.Media.BUCKET_DISPLAY_NAME
  };
  /**
   * No-op callbacks used before onAttach and after onDetach.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override public void onBucketClick(View view, int id, String name) {}
  };
  /**
   * Starting with the no-op means a tap before attach or after detach does nothing instead of
   * throwing.
   */
  protected Callbacks mCallbacks = sDummyCallbacks;
  private BucketsAdapter mAdapter;

  @Override public GridAdapter getGridAdapter() {
    return mAdapter;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_buckets, container, false);
    setupViews(root);
    // Buckets are queried on the main thread each time the view is made, so photos added later
    // appear only when the view is created again.
    mAdapter = new BucketsAdapter(getActivity(), queryBuckets());
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Bucket bucket = mAdapter.getItem(position);
        mCallbacks.onBucketClick(view, bucket.id, bucket.name);
      }
    });
    return root;
  }

  /**
   * Rows come newest first, so the first row of each bucket gives its cover.
   */
  private ArrayList<Bucket> queryBuckets() {
    final ArrayList<Bucket> buckets = new ArrayList<Bucket>();
    // With no selection, every external image row is returned, sorted by DATE_TAKEN from newest to
    // oldest.
    final Cursor cursor = getActivity().getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
        MediaStore.Images.Media.DATE_TAKEN + " DESC");
    // A null cursor leaves the list empty, so the grid shows no cells.
    if (cursor != null) {
      try {
        // seen.get returns false for an unseen bucket id. For example, rows (id 7, bucket A), (id
        // 5, bucket B), (id 3, bucket A) yield A with cover 7, then B with cover 5. Buckets
        // therefore follow the order of their newest photo.
        final SparseBooleanArray seen = new SparseBooleanArray();
        while (cursor.moveToNext()) {
          final int bucketId = cursor.getInt(1);
          if (!seen.get(bucketId)) {
            seen.put(bucketId, true);
            buckets.add(new Bucket(bucketId, cursor.getString(2), cursor.getLong(0)));
          }
        }
      } finally {
        // Closing in finally releases the cursor even if reading a row throws.
        cursor.close();
      }
    }
    return buckets;
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Failing here, at attach, surfaces a host without Callbacks at once rather than at the first
    // tap.
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override public void onDetach() {
    super.onDetach();
    // Dropping the reference stops the fragment from calling into an activity it no longer belongs
    // to.
    mCallbacks = sDummyCallbacks;
  }

  public interface Callbacks {
    public void onBucketClick(View view, int id, String name);
  }

  private static class Bucket {
    final int id;
    final String name;
    /**
     * The media-store _ID of the bucket's newest image; it is the data handed to mImageLoader.
     */
    final long coverId;

    Bucket(int id, String name, long coverId) {
      this.id = id;
      this.name = name;
      this.coverId = coverId;
    }
  }

  private class BucketsAdapter extends GridAdapter {
    private final ArrayList<Bucket> mItems;

    public BucketsAdapter(Context context, ArrayList<Bucket> items) {
      super(context);
      mItems = items;
    }

    @Override public int getCount() {
      // If columns have yet to be determined, return no items
      if (getNumColumns() == 0) return 0;
      return mItems.size();
    }

    @Override public Bucket getItem(int position) {
      return mItems.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup container) {
      final GridItemWithText bucketItem;
      // Only a new cell gets the centre-crop scale type; a recycled convertView already has it.
      if (convertView == null) {
        bucketItem = new GridItemWithText(mContext);
        bucketItem.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        bucketItem.setLayoutParams(mViewLayoutParams);
      } else {
        bucketItem = (GridItemWithText) convertView;
      }
      // setItemHeight can change the height after a cell was made, so recycled cells take the
      // current params.
      if (bucketItem.getLayoutParams().height != mItemHeight) {
        bucketItem.setLayoutParams(mViewLayoutParams);
      }
      final Bucket bucket = getItem(position);
      bucketItem.setText(bucket.name);
      // The cell's image stays blank until the loader delivers the cover.
      mImageLoader.loadImage(bucket.coverId, bucketItem.getImageView());
      return bucketItem;
    }
  }
}
