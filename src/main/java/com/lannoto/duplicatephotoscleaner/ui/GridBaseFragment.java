/*
 * Base for photo-grid fragments: it builds a thumbnail ImageLoader with a memory and disk cache,
 * sizes the grid columns from the grid's width after layout, and pauses image loading and service
 * work during flings. Subclasses supply the adapter through getGridAdapter, call setupViews on
 * their inflated view, and set mService and mBound when their service connects. The adapter must
 * exist by the first layout pass, because the layout listener reads it. Lifecycle overrides resume
 * the loader on onResume, stop and flush it on onPause, and clear and close its cache on
 * onDestroy.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;

import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.SearchService;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridAdapter;
import com.lannoto.duplicatephotoscleaner.util.ImageCache;
import com.lannoto.duplicatephotoscleaner.util.ImageLoader;
import com.lannoto.duplicatephotoscleaner.util.Utils;

public abstract class GridBaseFragment extends Fragment {
  protected static final String IMAGE_CACHE_DIR = "thumbs";

  protected ImageLoader mImageLoader;
  /**
   * Written by subclasses when their service binds or unbinds; the scroll listener checks both
   * fields before calling the service.
   */
  protected boolean mBound = false;
  protected GridView mGridView;
  protected SearchService mService;
  private int mImageThumbSize;
  private int mImageThumbSpacing;

  public abstract GridAdapter getGridAdapter();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
    mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

    ImageCache.ImageCacheParams cacheParams =
        new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);

    // Gives the memory cache a 0.25 share.
    cacheParams.setMemCacheSizePercent(0.25f);

    mImageLoader = new ImageLoader(getActivity(), mImageThumbSize);
    mImageLoader.addImageCache(getFragmentManager(), cacheParams);
  }

  protected void setupViews(View root) {
    mGridView = (GridView) root.findViewById(R.id.gridView);
    mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // During a fling the loader is paused only before Honeycomb, while a bound service is
        // paused on every version; any other scroll state resumes both.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
          if (!Utils.hasHoneycomb()) {
            mImageLoader.setPauseWork(true);
          }
          if (mService != null && mBound) {
            mService.pauseWork(true);
          }
        } else {
          mImageLoader.setPauseWork(false);
          if (mService != null && mBound) {
            mService.pauseWork(false);
          }
        }
      }

      @Override
      public void onScroll(
          AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });

    // Only registers a layout listener; the columns are computed on a later layout pass.
    calculateItemWidth(false);
  }

  /**
   * With newConfig false the listener acts only while the adapter has no columns; with true, only
   * once columns were already set, via the XOR below. It removes itself only after finding at
   * least one column, so a zero-width layout leaves it waiting for the next pass.
   */
  private void calculateItemWidth(final boolean newConfig) {
    mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      @Override
      public void onGlobalLayout() {
        // Calculate the number of columns by finding how many thumbnails (plus
        // spacing) can fit within the parent.
        if ((getGridAdapter().getNumColumns() == 0) ^ newConfig) {
          // Integer division happens before floor: width 1080, thumbnail 100 and spacing 8 give
          // 1080 / 108 = 10 columns.
          final int numColumns =
              (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
          if (numColumns > 0) {
            // Get the total column spacing and divide this from the total gridview
            // width, leaving the image column spacing intact. This will ensure that
            // each image is rendered square.
            final int columnWidth =
                ((mGridView.getWidth() / numColumns)) - mImageThumbSpacing;
            getGridAdapter().setNumColumns(numColumns);
            // The item height equals the column width, keeping the cells square.
            getGridAdapter().setItemHeight(columnWidth);

            mImageLoader.setImageSize(columnWidth);

            // Jelly Bean renamed the removal method, so the version picks which one to call.
            if (Utils.hasJellyBean()) {
              mGridView.getViewTreeObserver()
                  .removeOnGlobalLayoutListener(this);
            } else {
              mGridView.getViewTreeObserver()
                  .removeGlobalOnLayoutListener(this);
            }
          }
        }
      }
    });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recomputes with newConfig true so columns that were already set are sized again for the new
    // width.
    calculateItemWidth(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    mImageLoader.setExitTasksEarly(false);
    // Redraws the grid so images skipped while tasks were exiting early load again.
    getGridAdapter().notifyDataSetChanged();
  }

  @Override
  public void onPause() {
    super.onPause();
    mImageLoader.setPauseWork(false);
    // Pending loads stop early and the cache is flushed while the fragment is not visible.
    mImageLoader.setExitTasksEarly(true);
    mImageLoader.flushCache();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The cache is cleared before being closed.
    mImageLoader.clearCache();
    mImageLoader.closeCache();
  }
}
