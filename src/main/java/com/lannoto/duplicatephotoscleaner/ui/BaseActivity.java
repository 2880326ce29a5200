/*
 * Base class for the app's screens: it adds a toolbar and a left navigation drawer with three
 * entries, all photos, photos by bucket and settings. Drawer setup runs in onPostCreate, after a
 * subclass's onCreate has set the content view, so the layout must contain R.id.toolbar, and the
 * drawer is wired only when R.id.drawer_layout is also present. Subclasses report their own entry
 * through getSelfNavDrawerItem. That entry is checked in the list and decides whether a click only
 * closes the drawer. A subclass can hide the drawer indicator through isDrawerIndicatorEnabled, so
 * that Home finishes the screen instead. Choosing another entry posts selectItem through mHandler
 * while the drawer closes.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.NavDrawerItem;
import com.lannoto.duplicatephotoscleaner.util.Utils;

public class BaseActivity extends ActionBarActivity {

    /*
    Navigation drawer items
     */
    protected static final int NAVDRAWER_ITEM_INVALID = -1;
    /**
     * These values are list positions, in the same order as the adapter's icons and items arrays.
     */
    protected static final int NAVDRAWER_ITEM_ALL = 0;
    protected static final int NAVDRAWER_ITEM_BUCKETS = 1;
    protected static final int NAVDRAWER_ITEM_SETTINGS = 2;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mToggle;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so navigation posted from drawer clicks runs
        // there.
        mHandler = new Handler();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavDrawer();
    }

    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_INVALID;
    }

    protected boolean isDrawerIndicatorEnabled() {
        return true;
    }

    private void setupNavDrawer() {
        // All sub-classes must have a toolbar for the drawer.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The getSupportActionBar calls below act on this toolbar.
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            // Without a drawer layout the toolbar stays, but mToggle remains null, which
            // onOptionsItemSelected and onConfigurationChanged check.
            return;
        }

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mToggle.setDrawerIndicatorEnabled(isDrawerIndicatorEnabled());
        mDrawerLayout.setDrawerListener(mToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // populate the nav drawer with the correct items
        populateNavDrawer();

        // Runs after the listener and indicator are set, so the icon matches the drawer's open or
        // closed state.
        mToggle.syncState();
    }

    private void populateNavDrawer() {
        mDrawerList = (ListView) findViewById(R.id.lv_navigation_drawer);
        NavDrawerAdapter adapter = new NavDrawerAdapter(this);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // set the correct item selected
        int checkedItem = getSelfNavDrawerItem();
        if (checkedItem != NAVDRAWER_ITEM_INVALID) {
            mDrawerList.setItemChecked(checkedItem, true);
        }
    }

    private void selectItem(int position) {
        switch (position) {
            case NAVDRAWER_ITEM_ALL:
                Intent intentAll = new Intent(this, DuplicatesGridActivity.class);
                startActivity(intentAll);
                // The current screen is finished, so Back from the new top-level screen does not
                // return to it.
                finish();
                break;
            case NAVDRAWER_ITEM_BUCKETS:
                Intent intentBuckets = new Intent(this, BucketsGridActivity.class);
                startActivity(intentBuckets);
                finish();
                break;
            case NAVDRAWER_ITEM_SETTINGS:
                // Settings opens on top of this screen without finishing it, and the check is
                // moved back to this screen's own entry.
                mDrawerList.setItemChecked(getSelfNavDrawerItem(), true);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isDrawerIndicatorEnabled()) {
            // With the indicator shown, the toggle consumes Home to open or close the drawer. A
            // layout without a drawer has no toggle.
            if (mToggle != null && mToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            // Without the indicator, Home only finishes this screen; the item still reaches super
            // afterwards.
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so the drawer indicator follows it.
        if (mToggle != null) mToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Navigation drawer adapter class
     */
    private class NavDrawerAdapter extends BaseAdapter {
        /**
         * icons and items line up by index; items holds string resource ids, which getItem returns
         * boxed.
         */
        private final int[] icons = new int[]{
                R.drawable.ic_collections,
                R.drawable.ic_buckets,
                R.drawable.ic_settings
        };
        private final int[] items = new int[]{
                R.string.label_all_photos,
                R.string.label_by_buckets,
                R.string.title_settings
        };
        private Context mContext;

        public NavDrawerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavDrawerItem item;
            // A recycled row is reused as a NavDrawerItem, and only its icon and title are
            // changed.
            if (convertView == null) {
                item = new NavDrawerItem(mContext);
            } else {
                item = (NavDrawerItem) convertView;
            }
            item.setIcon(icons[position]);
            item.setTitle(items[position]);
            return item;
        }
    }

    /**
     * Navigation drawer click listener
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            int checkedItem = getSelfNavDrawerItem();
            // Tapping the current screen's own entry only closes the drawer.
            if (position == checkedItem) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                // launch the target Activity after a short delay, to allow the close animation to play
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectItem(position);
                    }
                }, 250);
                // Settings opens above this screen, so its content is not faded.
                if (position != NAVDRAWER_ITEM_SETTINGS) {
                    // fade out the main content, to provide a smoother transition when
                    // transitioning to the next activity
                    if (Utils.hasHoneycombMR1()) {
                        View mainContent = findViewById(R.id.container);
                        if (mainContent != null) {
                            // The 150 ms fade ends within the 250 ms delay before selectItem runs.
                            mainContent.animate().alpha(0.0f).setDuration(150);
                        }
                    }
                }
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }
}
