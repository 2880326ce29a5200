/*
 * Shows the found duplicate groups for all photos or for one bucket, chosen by the "bucket_id"
 * extra, where the default -1 means all photos. It hosts a DuplicatesGridFragment created for that
 * id, titles the toolbar with the bucket name or the all-photos label, and highlights the matching
 * drawer entry. A tapped group opens ImageGridActivity with the group, its position and whether
 * this view covers all photos.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannoto.duplicatephotoscleaner.DPCApplication;
import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

public class DuplicatesGridActivity extends BaseActivity
        implements DuplicatesGridFragment.Callbacks {

    public static final String EXTRA_BUCKET_NAME = "bucket_name";
    private static final String TAG = "DuplicatesGridActivity";

    /**
     * Set in onCreate, before super.onPostCreate calls getSelfNavDrawerItem, so the drawer check
     * uses the right entry.
     */
    private boolean isAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        int bucketId = getIntent().getIntExtra("bucket_id", -1);
        isAll = bucketId == -1;
        // remove animation for smooth transition
        // when the all images screen is opened from the navigation drawer
        if (isAll) {
            overridePendingTransition(0, 0);
        }
        // Obtain the shared Tracker instance.
        DPCApplication application = (DPCApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(getLocalClassName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // After recreation the restored fragment is kept, together with the bucket id it was
        // created with.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = DuplicatesGridFragment.newInstance(bucketId);
            ft.add(R.id.container, fragment, TAG);
            ft.commit();
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return isAll ? NAVDRAWER_ITEM_ALL : NAVDRAWER_ITEM_BUCKETS;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The base class installs the toolbar as the action bar here, so the title below must be
        // set after this call.
        super.onPostCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_BUCKET_NAME);
        ActionBar supportActionBar = getSupportActionBar();
        // No name extra, as when the screen is opened from the drawer, means all photos.
        supportActionBar.setTitle(title == null ? getString(R.string.label_all_photos) : title);
    }

    @Override
    public void onDuplicatesClick(View view, int position, Duplicates duplicates) {
        Intent intent = new Intent(this, ImageGridActivity.class);
        intent.putExtra("duplicate_id", position);
        intent.putExtra("duplicates", duplicates);
        // Tells the next screen whether this view covers all photos or a single bucket.
        intent.putExtra("all", isAll);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                view.getWidth(), view.getHeight());
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }
}
