/*
 * Pages through the full-size images of one group, using three arrays from the launching intent:
 * display paths, media-store image ids and check states. All three are indexed by page position.
 * The pager adapter builds one ImageView per page and asks ImageLoader to fill it from that page's
 * id. Each page change sets the title to the page's path and the check box to its stored state. A
 * tap on the box updates mChecked and posts a CheckEvent with the position and new state on the
 * default EventBus.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.util.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The images of one group full size, a page each, with a check box for the current one. A change
 * of the check is posted as ImageGridFragment.CheckEvent.
 */
public class ImageDetailActivity extends BaseActivity {
    public static final String EXTRA_IMAGE = "extra_image";
    public static final String EXTRA_PATHS = "extra_paths";

    private ViewPager mPager;
    private CheckBox mCheck;
    private ArrayList<String> mPaths;
    private int[] mIds;
    private boolean[] mChecked;
    private ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(R.layout.image_detail, (ViewGroup) findViewById(R.id.container));

        // The page count comes from mIds, while mPaths and mChecked are read by the same position,
        // so both must be at least as long as mIds.
        mPaths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        mIds = getIntent().getIntArrayExtra(ImageGridFragment.EXTRA_DUPLICATES);
        mChecked = getIntent().getBooleanArrayExtra(ImageGridFragment.EXTRA_CHECKED);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mImageLoader = new ImageLoader(this, metrics.widthPixels, metrics.heightPixels);

        mCheck = (CheckBox) findViewById(R.id.check);
        // This is an OnClickListener rather than a change listener, so the setChecked calls in
        // showPage never post an event; only user taps do.
        mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPager is assigned further down, but a click can only arrive after onCreate has
                // returned.
                final int position = mPager.getCurrentItem();
                mChecked[position] = mCheck.isChecked();
                EventBus.getDefault().post(new ImageGridFragment.CheckEvent(position, mChecked[position]));
            }
        });
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new ImagePagerAdapter());
        // EXTRA_IMAGE picks the first page, 0 when absent. The page listener is added only after
        // this jump, so the jump does not call showPage; onPostCreate shows the first page
        // instead.
        mPager.setCurrentItem(getIntent().getIntExtra(EXTRA_IMAGE, 0));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toolbar becomes the action bar in super.onPostCreate, so the title is set after it.
        super.onPostCreate(savedInstanceState);
        showPage(mPager.getCurrentItem());
    }

    @Override
    protected boolean isDrawerIndicatorEnabled() {
        return false;
    }

    private void showPage(int position) {
        getSupportActionBar().setTitle(mPaths.get(position));
        mCheck.setChecked(mChecked[position]);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page's key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(ImageDetailActivity.this);
            mImageLoader.loadImage(mIds[position], imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The removed page's ImageView is not reused; instantiateItem builds a fresh one each
            // time.
            container.removeView((View) object);
        }
    }
}
