/*
 * Shows groups of duplicate photos from one bucket in a grid, filling it as a bound search service
 * reports results. onCreate binds to SearchService, and once it connects a search runs with the
 * bucket id from the arguments and an accuracy derived from shared preferences. Service callbacks
 * post messages to mHandler, which updates the adapter and labels on the handler's thread. The
 * adapter keeps a running savable-size total shown in the stat label, DeleteEvents from the
 * EventBus shrink or drop groups, and clicks go to the host activity through Callbacks. onPause
 * stops the service work and onResume searches again, from scratch only if the accuracy preference
 * changed.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.SearchService;
import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridAdapter;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridItemWithText;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DuplicatesGridFragment extends GridBaseFragment {
  public static final String EXTRA_BUCKET_ID = "bucket_id";
  public static final String ACC_PREFS = "accuracy";

  /**
   * Accuracy currently searched with; onResume compares it with the preference to decide whether
   * the grid must be rebuilt.
   */
  private int mAccuracy;

  private static final int MESSAGE_PROGRESS_UPDATE = 0;
  private static final int MESSAGE_LIST_UPDATE = 1;
  private static final int MESSAGE_NOT_FOUND = 2;
  /**
   * No-op callbacks used while detached, so a grid click never calls through a null reference.
   */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override public void onDuplicatesClick(View view, int position, Duplicates duplicates) {}
  };
  protected Callbacks mCallbacks = sDummyCallbacks;
  private DuplicatesAdapter mAdapter;
  private Activity mActivity;
  private int mBucketId;
  private SharedPreferences mPrefs;
  private TextView mNotFound;
  private TextView mScanned;
  private TextView mStat;

  /**
   * Set in onPause so onResume only searches after a real pause; the first search starts from
   * onServiceConnected instead.
   */
  private boolean mPaused = false;

  /**
   * The bucket id travels in the arguments because onCreate reads it with getArguments(), which
   * has nothing to read if the fragment is built another way.
   */
  public static DuplicatesGridFragment newInstance(int bucketId) {
    final DuplicatesGridFragment f = new DuplicatesGridFragment();

    final Bundle args = new Bundle();
    args.putInt(EXTRA_BUCKET_ID, bucketId);
    f.setArguments(args);

    return f;
  }

  @Override public GridAdapter getGridAdapter() {
    return mAdapter;
  }

  public DuplicatesGridFragment() { }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration lets EventBus deliver DeleteEvent to onEvent; it is undone in onDestroy.
    EventBus.getDefault().register(this);

    mActivity = getActivity();
    mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    mBucketId = getArguments().getInt(EXTRA_BUCKET_ID);
    // With the default preference value 2 this gives 18 - 4 = 14.
    mAccuracy = getAccuracyFromValue(mPrefs.getInt(ACC_PREFS, 2));

    Intent intent = new Intent(mActivity, SearchService.class);
    // Binding completes asynchronously, so the search is started from mConnection rather than
    // here.
    mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_duplicates, container, false);
    setupViews(root);
    mNotFound = (TextView) root.findViewById(R.id.not_found);
    mStat = (TextView) root.findViewById(R.id.stat_text_view);
    mStat.setText(getString(R.string.label_save, 0.f));
    mScanned = (TextView) root.findViewById(R.id.scanned_text_view);

    // The adapter gets the stat label so every add, change or remove can refresh the savable-size
    // text.
    mAdapter = new DuplicatesAdapter(mActivity, new ArrayList<Duplicates>(), mStat);
    mGridView.setAdapter(mAdapter);
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCallbacks.onDuplicatesClick(view, position, mAdapter.getItem(position));
      }
    });
    return root;
  }

  /**
   * Maps the stored preference to an accuracy by 18 - 2 * value, so 0 gives 18, 2 gives 14 and 5
   * gives 8; a higher preference yields a smaller number.
   */
  private int getAccuracyFromValue(int value) {
    return 18 - value * 2;
  }

  /**
   * The event position is used as an index into the adapter. Nothing changes when the group sizes
   * match; a group left with fewer than two images is removed, any other size replaces the old
   * group.
   */
  public void onEvent(DeleteEvent event) {
    final int position = event.position;
    final Duplicates changedDuplicates = event.duplicates;

    // getCount also returns 0 before columns are known, so events arriving then are dropped too.
    if (mAdapter.getCount() == 0) return;

    final Duplicates currentDuplicates = mAdapter.getItem(position);

    if (currentDuplicates.getSize() != changedDuplicates.getSize()) {
      if (changedDuplicates.getSize() < 2) mAdapter.removeDuplicate(position);
      else mAdapter.changeDuplicate(position, changedDuplicates);
    }
  }

  @Override public void onResume() {
    super.onResume();

    if (mPaused) {
      final int accuracy = getAccuracyFromValue(mPrefs.getInt(ACC_PREFS, 2));
      if (mAccuracy != accuracy) {
        // Groups found at the old accuracy are dropped and the not-found label hidden before the
        // new full search.
        mAdapter.clear();
        mNotFound.setVisibility(View.GONE);
        mAccuracy = accuracy;
        searchDuplicates(true, mBucketId, mAccuracy);
      } else {
        searchDuplicates(false, mBucketId, mAccuracy);
      }
    }
    mPaused = false;
  }

  @Override public void onPause() {
    super.onPause();
    mPaused = true;
    // mPaused is set even when unbound, so the next onResume still runs searchDuplicates, which
    // does nothing until bound.
    if (mBound) mService.stopWork();
  }

  @Override public void onDestroy() {
    EventBus.getDefault().unregister(this);
    // Clears queued progress and result messages so none reach the views after destruction.
    mHandler.removeCallbacksAndMessages(null);
    // Bound in onCreate, so unbound here even if the service never connected or disconnected.
    mActivity.unbindService(mConnection);
    mBound = false;
    super.onDestroy();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (! (activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override public void onDetach() {
    super.onDetach();
    mCallbacks = sDummyCallbacks;
  }

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className,
                                             IBinder service) {
      SearchService.LocalBinder binder = (SearchService.LocalBinder) service;
      mService = binder.getService();
      mBound = true;
      // Every connection starts a new search, with newSearch true.
      searchDuplicates(true, mBucketId, mAccuracy);
    }

    @Override public void onServiceDisconnected(ComponentName className) {
      mBound = false;
    }
  };

  /**
   * Silently does nothing when the service is not bound.
   */
  private void searchDuplicates(boolean newSearch, int bucketId, int accuracy) {
    if (mBound) {
      mService.searchDuplicates(newSearch, accuracy, bucketId, new SearchService.SearchCallback() {

        @Override public void onDuplicatesFound(Duplicates duplicates) {
          // A null group is the service's signal that nothing was found; both cases go through
          // mHandler so views change only on the handler's thread.
          if (duplicates != null) mHandler.obtainMessage(MESSAGE_LIST_UPDATE, duplicates).sendToTarget();
          else mHandler.obtainMessage(MESSAGE_NOT_FOUND).sendToTarget();
        }
        @Override public void onProgressChanged(int step, int max) {
          // arg1 carries the current step and arg2 the maximum.
          mHandler.obtainMessage(MESSAGE_PROGRESS_UPDATE, step, max).sendToTarget();
        }
      });
    }
  }

  private Handler mHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      // Messages that arrive after the fragment is detached are ignored, since getString and the
      // views need it attached.
      if (!isAdded()) return;
      switch (msg.what) {
        case MESSAGE_LIST_UPDATE:
          final Duplicates duplicates = (Duplicates) msg.obj;
          mAdapter.addDuplicate(duplicates);
          break;
        case MESSAGE_PROGRESS_UPDATE:
          mScanned.setText(getString(R.string.label_scanned, msg.arg1, msg.arg2));
          // Finishing with an empty grid, e.g. progress 40 of 40 and no groups, also shows the
          // not-found label.
          if (msg.arg1 == msg.arg2)
            if (mAdapter.getCount() == 0)
              mNotFound.setVisibility(View.VISIBLE);
          break;
        case MESSAGE_NOT_FOUND:
          mNotFound.setVisibility(View.VISIBLE);
          break;
      }
    }
  };

  /**
   * Hosting activities must implement this; onAttach throws otherwise.
   */
  public interface Callbacks {
    public void onDuplicatesClick(View view, int position, Duplicates duplicates);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static class DeleteEvent {
    public final int position;
    public final Duplicates duplicates;

    public DeleteEvent(int position, Duplicates duplicates) {
      this.position = position;
      this.duplicates = duplicates;
    }
  }

  /**
   * Holds the groups and keeps mTotalSize equal to the sum of their getSaveSize values.
   */
  private class DuplicatesAdapter extends GridAdapter {
    private ArrayList<Duplicates> mItems;
    private TextView mStat;
    private long mTotalSize;

    public DuplicatesAdapter(Context context, ArrayList<Duplicates> items, TextView stat) {
      super(context);
      mItems = items;
      mStat = stat;
      mTotalSize = 0;
    }

    public void clear() {
      mTotalSize = 0;
      updateStat();
      mItems.clear();
      notifyDataSetChanged();
    }

    public void addDuplicate(Duplicates duplicates) {
      mTotalSize += duplicates.getSaveSize();
      updateStat();
      mItems.add(duplicates);
      notifyDataSetChanged();
    }

    public void changeDuplicate(int position, Duplicates duplicates) {
      // Subtracts only the difference: old 5,000,000 and new 3,000,000 lower the total by
      // 2,000,000.
      mTotalSize -= getItem(position).getSaveSize() - duplicates.getSaveSize();
      updateStat();
      mItems.set(position, duplicates);
      notifyDataSetChanged();
    }

    public void removeDuplicate(int position) {
      mTotalSize -= getItem(position).getSaveSize();
      // Clamped so the stat label never shows a negative amount.
      if (mTotalSize < 0) mTotalSize = 0;
      updateStat();
      mItems.remove(position);
      // Removing the last group shows the not-found label.
      if (mItems.size() == 0) mNotFound.setVisibility(View.VISIBLE);
      notifyDataSetChanged();
    }

    private void updateStat() {
      // The total is divided by 1024 twice, so 3,145,728 is shown as 3.0.
      mStat.setText(getString(R.string.label_save, mTotalSize / 1024f / 1024f));
    }

    @Override public int getCount() {
      // If columns have yet to be determined, return no items
      if (getNumColumns() == 0) return 0;
      return mItems.size();
    }

    @Override public Duplicates getItem(int position) {
      return mItems.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    @Override public View getView(int position, View convertView, ViewGroup container) {
      final GridItemWithText duplicatesItem;
      final Duplicates duplicates = getItem(position);

      // A recycled cell is reused; a new one is center-cropped and given the adapter's layout
      // params.
      if (convertView == null) {
        duplicatesItem = new GridItemWithText(mContext);
        duplicatesItem.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        duplicatesItem.setLayoutParams(mViewLayoutParams);
      } else {
        duplicatesItem = (GridItemWithText) convertView;
      }

      // Check for height match
      if (duplicatesItem.getLayoutParams().height != mItemHeight) {
        duplicatesItem.setLayoutParams(mViewLayoutParams);
      }
      duplicatesItem.setText(getString(R.string.label_duplicates, duplicates.getSize()));
      // The loader fetches the group's thumbnail asynchronously into the cell's image view.
      mImageLoader.loadImage(duplicates, duplicatesItem.getImageView());
      return duplicatesItem;
    }
  }
}
