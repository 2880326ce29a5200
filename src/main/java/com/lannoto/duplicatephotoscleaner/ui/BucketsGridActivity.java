/*
 * Shows the bucket grid screen: it hosts BucketsGridFragment in R.id.container and marks the "by
 * buckets" drawer entry. When the fragment reports a tapped bucket, it opens
 * DuplicatesGridActivity for that bucket with a scale-up animation from the tapped view. A screen
 * view is sent to the application's analytics tracker on each create.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannoto.duplicatephotoscleaner.DPCApplication;
import com.lannoto.duplicatephotoscleaner.R;

public class BucketsGridActivity extends BaseActivity implements BucketsGridFragment.Callbacks {

    private static final String TAG = "BucketsGridActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // remove animation for smooth transition
        // from all images screen to buckets grid screen
        overridePendingTransition(0, 0);
        // Obtain the shared Tracker instance.
        DPCApplication application = (DPCApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(getLocalClassName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // The fragment is added only when none with this tag exists, so a recreated activity keeps
        // its restored fragment instead of stacking a second one.
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new BucketsGridFragment();
            ft.add(R.id.container, fragment, TAG);
            ft.commit();
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_BUCKETS;
    }

    @Override
    public void onBucketClick(View view, int id, String name) {
        Intent intent = new Intent(this, DuplicatesGridActivity.class);
        // The id goes under "bucket_id", the key DuplicatesGridActivity reads; any id other than
        // -1 makes that screen treat itself as a single bucket instead of all photos.
        intent.putExtra("bucket_id", id);
        intent.putExtra(DuplicatesGridActivity.EXTRA_BUCKET_NAME, name);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                view.getWidth(), view.getHeight());
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }
}
