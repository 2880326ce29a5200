/*
 * Shows one group of duplicate photos as a checkable grid and deletes either the checked or the
 * unchecked photos from the media store and from the hash database. The group comes in the
 * fragment arguments, and ImageAdapter keeps a map from photo id to checked state; check changes
 * can also arrive as a CheckEvent over the default EventBus. Both delete buttons share one
 * listener that needs two clicks on the same button. The delete runs on a worker thread, then the
 * adapter drops the removed ids on the UI thread and posts a DeleteEvent carrying a copy of the
 * shrunk group. A banner ad panel is shown unless an app-wide closed flag is set.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannoto.duplicatephotoscleaner.DPCApplication;
import com.lannoto.duplicatephotoscleaner.HashDataBase;
import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.CheckableFrameLayout;
import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridAdapter;
import com.lannoto.duplicatephotoscleaner.ui.widget.ImageGridItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Needs arguments built by newInstance and a host activity that implements Callbacks, which
 * onAttach checks; mGridView comes from the base class.
 */
public class ImageGridFragment extends GridBaseFragment {
    public static final String EXTRA_DUPLICATES = "duplicates";
    public static final String EXTRA_DUPLICATE_ID = "duplicate_id";
    public static final String EXTRA_CHECKED = "checked";
    private ImageAdapter mAdapter;
    /**
     * Values of state: NONE means no delete button is waiting for confirmation, while SELECTED or
     * UNSELECTED means that button's first click has been taken.
     */
    public static final int NONE = 0;
    public static final int SELECTED = 1;
    public static final int UNSELECTED = 2;
    private int state = NONE;
    private Button mDeleteSelected;
    private Button mDeleteOthers;
    private HashDataBase mDB;

    private FrameLayout mAdPanel;
    private AdView mAdView;
    private ImageButton mClose;
    /**
     * The checked array is indexed by position in the group's id order, so checked[i] belongs to
     * the image at position i.
     */
    public interface Callbacks {
        public void onImageClick(View view, int position, Duplicates d, boolean[] checked);
    }
    /**
     * Used while the fragment is detached, so image taps in that window do nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onImageClick(View view, int position, Duplicates d, boolean[] checked) {
        }
    };
    protected Callbacks mCallbacks = sDummyCallbacks;
    @Override
    public GridAdapter getGridAdapter() {
        return mAdapter;
    }
    /**
     * The id is not read by the grid itself; it is only sent back unchanged in the DeleteEvent so
     * the receiver knows which group shrank.
     */
    public static ImageGridFragment newInstance(int id, Duplicates d) {
        ImageGridFragment f = new ImageGridFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_DUPLICATE_ID, id);
        args.putParcelable(EXTRA_DUPLICATES, d);
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_grid, container, false);
        setupViews(v);
        mAdPanel = (FrameLayout) v.findViewById(R.id.adPanel);
        // The flag is static and shared by every instance, so once the ad is closed, later
        // fragments start with the panel hidden.
        mAdPanel.setVisibility(DPCApplication.mAdClosed ? View.GONE : View.VISIBLE);
        if (!DPCApplication.mAdClosed)
            addAndLoadAd();
        mClose = (ImageButton) v.findViewById(R.id.buttonClose);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((DPCApplication)getActivity().getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("Close Ad")
                        .build());
                // Set before hiding the panel so that fragments created afterwards skip loading an
                // ad.
                DPCApplication.mAdClosed = true;
                if (mAdView != null)
                    mAdView.destroy();
                mAdPanel.setVisibility(View.GONE);
            }
        });
        // The adapter works on this group object itself, so later removals change it in place.
        Duplicates dup = getArguments().getParcelable(EXTRA_DUPLICATES);
        mAdapter = new ImageAdapter(getActivity(), dup);
        mGridView.setAdapter(mAdapter);

        mDeleteSelected = (Button)v.findViewById(R.id.delete_selected);
        mDeleteOthers = (Button)v.findViewById(R.id.delete_others);
        mDeleteSelected.setOnClickListener(onDeleteClickListener);
        mDeleteOthers.setOnClickListener(onDeleteClickListener);
        return v;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent is reachable for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
        // Opened here and closed in onDestroy; the delete worker thread uses it.
        mDB = new HashDataBase(getActivity());
        mDB.open();
    }
    /**
     * EventBus calls this by its name for each CheckEvent posted; event.position is the index in
     * the group's id order.
     */
    public void onEvent(CheckEvent event) {
        mAdapter.setChecked(event.position, event.checked);
    }

    /**
     * mIds gives the display order, while mChecked is keyed by photo id; SparseArrayCompat keeps
     * its keys sorted, so its index order follows the ids, not the grid positions.
     */
    private class ImageAdapter extends GridAdapter {
        private Duplicates mDuplicates;
        private ArrayList<Integer> mIds;
        private SparseArrayCompat<Boolean> mChecked;
        public ImageAdapter(Context context, Duplicates duplicates) {
            super(context);
            mDuplicates = duplicates;
            mIds = duplicates.getImagesIdsList();
            // Every id starts unchecked, and the map holds one entry per distinct id.
            mChecked = new SparseArrayCompat<Boolean>(mIds.size());
            for (int i = 0; i < mIds.size(); i++)
                mChecked.put(mIds.get(i), false);
        }
        @Override
        public int getCount() {
            // While getNumColumns() reports zero, the grid shows no items.
            return (getNumColumns() == 0) ? 0 : mChecked.size();
        }
        public SparseArrayCompat<Boolean> getChecked() {
            return mChecked;
        }
        @Override
        public Object getItem(int position) {
            // The id shown at that position, in the group's order.
            return mIds.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position serves as the id, which hasStableIds then reports as stable.
            return position;
        }
        public void setChecked(int position, boolean value) {
            mChecked.put(mIds.get(position), value);
        }
        /**
         * Walks backwards because removeAt shifts later indices down. For example, keys {5, 9, 12}
         * with values {true, false, true} and selected true: i=2 removes 12, i=1 keeps 9, i=0
         * removes 5, leaving {9}.
         */
        public void remove(boolean selected) {
            for (int i = mChecked.size() - 1; i >= 0; i--)
                if (mChecked.valueAt(i) == selected) {
                    mDuplicates.remove(mChecked.keyAt(i));
                    mChecked.removeAt(i);
                }
            notifyDataSetChanged();
            // Sends back the id this fragment was created with, plus a copy of the shrunk
            // Duplicates, so the owner can update or drop that group. A copy, because the owner
            // keeps it and compares it with the next one.
            final Parcel copy = Parcel.obtain();
            mDuplicates.writeToParcel(copy, 0);
            // Rewinds the parcel so createFromParcel reads from the start of what was just
            // written.
            copy.setDataPosition(0);
            EventBus.getDefault().post(new DuplicatesGridFragment.DeleteEvent(
                    getArguments().getInt(ImageGridFragment.EXTRA_DUPLICATE_ID), Duplicates.CREATOR.createFromParcel(copy)));
            // The copy has already been built, so the parcel can go back to the pool.
            copy.recycle();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            final ImageGridItem item;
            if (convertView == null) {
                item = new ImageGridItem(mContext);
                item.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                item.setLayoutParams(mViewLayoutParams);
            } else {
                item = (ImageGridItem) convertView;
            }
            // A recycled cell may still carry an older height, so it gets the current layout
            // params.
            if (item.getLayoutParams().height != mItemHeight)
                item.setLayoutParams(mViewLayoutParams);
            // Looks the state up through the id at this position, because the map is keyed by id.
            item.setChecked(mChecked.get(mIds.get(position)).booleanValue());
            item.getCheckView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckableFrameLayout check = (CheckableFrameLayout) v;
                    check.toggle();
                    int photoId = mIds.get(position);
                    // The view and the map are toggled together so they stay in step; the listener
                    // is rebound on every getView call, so it always uses the cell's current
                    // position.
                    mChecked.put(photoId, !mChecked.get(photoId));
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onClick(View v) {
                    // Builds a snapshot in position order, so the callee gets plain values rather
                    // than the live map.
                    boolean[] checked = new boolean[mIds.size()];
                    for (int i = 0; i < mIds.size(); i++)
                        checked[i] = mChecked.get(mIds.get(i));
                    mCallbacks.onImageClick(v, position, mDuplicates, checked);
                }
            });
            mImageLoader.loadImage(mIds.get(position), item.getImageView());
            return item;
        }
    }

    /**
     * Carries a position in the group's id order and the new checked value for it; onEvent applies
     * it.
     */
    public static class CheckEvent {
        public final int position;
        public final boolean checked;
        public CheckEvent(int pos, boolean checked) {
            position = pos;
            this.checked = checked;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Builds a fresh ad view for the new configuration; addAndLoadAd destroys the previous one
        // first.
        addAndLoadAd();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }
    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        mDB.close();
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        mCallbacks = (Callbacks) activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }
    /**
     * Destroys and removes any previous view first, so the panel holds at most one ad view; adding
     * at index 0 draws it beneath the panel's other children.
     */
    private void addAndLoadAd() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdPanel.removeView(mAdView);
        }
        mAdView = new AdView(getActivity());
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);
        mAdPanel.addView(mAdView, 0);
    }
    private void delete(final boolean selected) {
        // This is the adapter's live map, which the worker thread reads.
        final SparseArrayCompat<Boolean> checked = mAdapter.getChecked();
        // Held here, because the user may leave the screen before the thread is done.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds an SQL list such as "(5, 12)" for keys {5, 9, 12} with values {true,
                // false, true} and selected true; the length check puts a comma only after the
                // first id, since "(" alone has length 1.
                StringBuilder ids = new StringBuilder();
                ids.append("(");
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i).booleanValue() == selected) {
                        if (ids.length() > 1)
                            ids.append(", ");
                        ids.append(checked.keyAt(i));
                    }
                }
                ids.append(")");
                String sIds = ids.toString();
                // Hash rows are removed before the media rows, using the same id list.
                mDB.deleteHashes(sIds);
                // The resolver's row count is shown in the toast and sent as the tracker value.
                final int deleted = activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " IN " + sIds, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.toast_deleted, deleted), Toast.LENGTH_LONG).show();
                        // Runs on the UI thread because it changes the adapter and calls
                        // notifyDataSetChanged.
                        mAdapter.remove(selected);
                    }
                });
                Tracker t = ((DPCApplication)activity.getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("Delete")
                        .setLabel(selected ? "Selected" : "Unselected")
                        .setValue(deleted)
                        .build());
            }
        }).start();
    }
    // The first click asks for confirmation; clicking the same button again deletes.
    private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // true for the "delete selected" button, false for "delete others".
            final boolean isSelected = v.getId() == R.id.delete_selected;
            switch (state) {
                // First click: the clicked button asks for confirmation, the other offers to
                // cancel, and state records which button was clicked.
                case NONE:
                    mDeleteSelected.setText(isSelected ? R.string.button_sure : R.string.button_not_sure );
                    mDeleteOthers.setText(!isSelected ? R.string.button_sure : R.string.button_not_sure);
                    state = isSelected ? SELECTED : UNSELECTED;
                    break;

                // Second click: only the same button deletes, and the other one cancels; either
                // way both labels and state go back to their defaults.
                case SELECTED:
                    if (isSelected)
                        delete(isSelected);
                    mDeleteSelected.setText(R.string.button_delete_selected);
                    mDeleteOthers.setText(R.string.button_delete_others);
                    state = NONE;
                    break;

                case UNSELECTED:
                    if (!isSelected)
                        delete(isSelected);
                    mDeleteSelected.setText(R.string.button_delete_selected);
                    mDeleteOthers.setText(R.string.button_delete_others);
                    state = NONE;
                    break;
            }
        }
    };
}
