/*
 * Hosts ImageGridFragment for one group of duplicates taken from the starting intent, and opens
 * ImageDetailActivity when an image in it is clicked. Creating the activity also records a screen
 * view with the application's analytics tracker. The fragment is added under TAG only when the
 * manager lacks it, so a recreated activity keeps the restored fragment instead of adding a
 * second.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannoto.duplicatephotoscleaner.DPCApplication;
import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

public class ImageGridActivity extends BaseActivity implements
    ImageGridFragment.Callbacks {
  public static final String EXTRA_ALL = "all";
  private static final String TAG = "ImageGridActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base);

    Tracker t = ((DPCApplication) getApplication()).getTracker();
    t.setScreenName(getLocalClassName());
    t.send(new HitBuilders.AppViewBuilder().build());

    if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      final Intent intent = getIntent();
      // Falls back to position 0 when the intent has no "duplicate_id".
      final int position = intent.getIntExtra("duplicate_id", 0);
      final Duplicates duplicates = intent.getParcelableExtra("duplicates");
      ft.add(R.id.container, ImageGridFragment.newInstance(position, duplicates), TAG);
      ft.commit();
    }
  }

  @Override
  protected int getSelfNavDrawerItem() {
    // Selects the All photos row when opened with EXTRA_ALL set, and the Buckets row otherwise.
    return getIntent().getBooleanExtra(EXTRA_ALL, false) ? NAVDRAWER_ITEM_ALL : NAVDRAWER_ITEM_BUCKETS;
  }

  @Override
  protected boolean isDrawerIndicatorEnabled() {
    // The toolbar shows no drawer indicator on this screen.
    return false;
  }


  @Override
  public void onImageClick(View view, int position, Duplicates duplicates, boolean[] checked) {
    final Intent i = new Intent(this, ImageDetailActivity.class);
    i.putExtra("extra_image", position);
    i.putStringArrayListExtra("extra_paths", duplicates.getPaths());
    i.putExtra("duplicates", duplicates.getImagesIds());
    i.putExtra("checked", checked);

    // Setup the transition to the detail activity
    ActivityOptionsCompat options = ActivityOptionsCompat.
        makeScaleUpAnimation(view, 0, 0,
            view.getWidth(), view.getHeight());
    ActivityCompat.startActivity(this, i, options.toBundle());
  }
}
