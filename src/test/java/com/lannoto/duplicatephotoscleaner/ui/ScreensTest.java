/*
 * Walks the app's screens on Robolectric over seven generated photos in three folders. It covers
 * the main grid of duplicate groups, the drawer with its buckets and settings rows, a group's
 * image grid with checks and two-tap deletes, the image detail pager, the accuracy dialog and the
 * ad panel. Every activity a test starts is tracked so tearDown can destroy it. Helpers wait on
 * the main looper for the scan counter, the grid layout and the thumbnails before asserting. At
 * the default accuracy the scan yields two groups, e, b and a in Camera and m2 with m1 in
 * Downloads, while c and x stay alone.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lannoto.duplicatephotoscleaner.AppHost;
import com.lannoto.duplicatephotoscleaner.DPCApplication;
import com.lannoto.duplicatephotoscleaner.HashDataBase;
import com.lannoto.duplicatephotoscleaner.R;
import com.lannoto.duplicatephotoscleaner.ui.widget.GridAdapter;
import com.lannoto.duplicatephotoscleaner.ui.widget.ImageGridItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs as a user meets them, from the launcher on. Photos, newest first: Camera c, then the
 * near-identical e, b, a 3 s apart; Downloads m2, m1, 3 s apart and 11 hash characters apart;
 * Screenshots x.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Base time in milliseconds; each photo's time is set as an offset from it.
     */
    private static final long T = 1700000000000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds every controller started here, in start order, so tearDown can pause, stop and destroy
     * each one.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private File mCamera;

    @Before
    public void setUp() throws Exception {
        // The ad-closed flag is static and would otherwise carry a closed banner over from an
        // earlier test in the same JVM.
        DPCApplication.mAdClosed = false;
        mCamera = new File(tmp.getRoot(), "Camera");
        AppHost.photo(mCamera, "a.jpg", 0, 100, T);
        AppHost.photo(mCamera, "b.jpg", 0, 120, T + 3000);
        // c is the newest photo by 4 s and stays out of the Camera group, which lists e, b and a
        // in that order.
        AppHost.photo(mCamera, "c.jpg", 5, 100, T + 10000);
        AppHost.photo(mCamera, "e.jpg", 0, 110, T + 6000);
        AppHost.photo(new File(tmp.getRoot(), "Downloads"), "m1.jpg", 10, 100, T - 100000);
        AppHost.photo(new File(tmp.getRoot(), "Downloads"), "m2.jpg", 20, 100, T - 97000);
        // x sits alone in Screenshots, so that bucket scans one photo and finds no group.
        AppHost.photo(new File(tmp.getRoot(), "Screenshots"), "x.jpg", 90, 100, T - 500000);
        AppHost.mediaStore(tmp.getRoot());
        AppHost.bindSearchService();
    }

    @After
    public void tearDown() {
        // Destroys newest first, so each activity goes down before the one that started it.
        for (int i = mControllers.size() - 1; i >= 0; i--) mControllers.get(i).pause().stop().destroy();
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        mControllers.add(controller);
        return controller;
    }

    /**
     * AppHost.startNext yields a controller for the activity that the given one started, and it is
     * tracked here like the rest.
     */
    private <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> activityClass) {
        return track(AppHost.startNext(from, activityClass));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only laid-out children, so callers first wait for the child count to reach the adapter
     * count.
     */
    private static List<String> cellTexts(GridView grid) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    /**
     * Waits for the scan of total photos and the grid's layout.
     */
    private static void awaitScan(Activity activity, int total) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Waits up to 60 s for the counter to read total of total and for the grid to hold one
        // child per adapter item, so cellTexts sees every group.
        assertTrue(AppHost.idleUntil(() -> text(activity, R.id.scanned_text_view).equals("Scanned " + total + " of " + total)
                && grid.getChildCount() == grid.getAdapter().getCount(), 60000));
    }

    private ActivityController<DuplicatesGridActivity> scanAll() throws Exception {
        final ActivityController<DuplicatesGridActivity> main = track(Robolectric.buildActivity(DuplicatesGridActivity.class).setup());
        awaitScan(main.get(), 7);
        return main;
    }

    private static void clickDrawerRow(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.lv_navigation_drawer)).performItemClick(null, row, row);
        // Idling the main looper for 300 ms lets the work the click posts run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private ActivityController<ImageGridActivity> openGroup(Activity main, int position) throws Exception {
        final GridView groups = (GridView) main.findViewById(R.id.gridView);
        groups.performItemClick(groups.getChildAt(position), position, position);
        // The click starts ImageGridActivity from main, and startNext picks that start up as a
        // controller.
        final ActivityController<ImageGridActivity> group = startNext(main, ImageGridActivity.class);
        final GridView grid = (GridView) group.get().findViewById(R.id.gridView);
        // Waits up to 30 s for the cells and their thumbnails.
        assertTrue(AppHost.idleUntil(() -> grid.getChildCount() > 0 && AppHost.thumbnailsShown(grid), 30000));
        return group;
    }

    private static ImageGridItem cell(Activity group, int position) {
        // The child index matches the position while the grid shows its first row, as these small
        // groups do.
        return (ImageGridItem) ((GridView) group.findViewById(R.id.gridView)).getChildAt(position);
    }

    @Test
    public void startShowsTheGroupsOfAllPhotos() throws Exception {
        final DuplicatesGridActivity main = scanAll().get();
        assertEquals("All photos", main.getSupportActionBar().getTitle());
        final ListView drawer = (ListView) main.findViewById(R.id.lv_navigation_drawer);
        // Three drawer rows: 0 is this screen, 1 opens the buckets and 2 opens the settings, as
        // the tests below use them.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals(0, drawer.getCheckedItemPosition());

        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        assertEquals(Arrays.asList("3 duplicates", "2 duplicates"), cellTexts(grid));
        // The savings drop by 1.0 MB with each photo deleted later on: 3.0, then 2.0, then 1.0.
        assertEquals("Deleting duplicates would save 3.0 MB", text(main, R.id.stat_text_view));
        assertEquals(View.GONE, main.findViewById(R.id.not_found).getVisibility());
        // 320 px wide, 100 dp thumbnails and 2 dp spacing at mdpi
        assertEquals(3, ((GridAdapter) grid.getAdapter()).getNumColumns());
        // Thumbnails can arrive after the counter and the cells, so they get their own wait.
        assertTrue(AppHost.idleUntil(() -> AppHost.thumbnailsShown(grid), 30000));
    }

    @Test
    public void drawerOpensBucketsAndABucketScansAlone() throws Exception {
        final DuplicatesGridActivity main = track(Robolectric.buildActivity(DuplicatesGridActivity.class).setup()).get();
        clickDrawerRow(main, 1);
        // Opening the buckets finishes the main screen, unlike the settings row.
        assertTrue(main.isFinishing());
        final BucketsGridActivity buckets = startNext(main, BucketsGridActivity.class).get();
        final GridView grid = (GridView) buckets.findViewById(R.id.gridView);
        assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 3 && AppHost.thumbnailsShown(grid), 30000));
        assertEquals(Arrays.asList("Camera", "Downloads", "Screenshots"), cellTexts(grid));

        // Position 2 is Screenshots in the order asserted above.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        final DuplicatesGridActivity bucket = startNext(buckets, DuplicatesGridActivity.class).get();
        assertEquals("Screenshots", bucket.getSupportActionBar().getTitle());
        awaitScan(bucket, 1);
        // One photo makes no group, so the not-found label shows.
        assertEquals(View.VISIBLE, bucket.findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void groupShowsItsImagesWithChecksAndUpGoesBack() throws Exception {
        final ImageGridActivity group = openGroup(scanAll().get(), 0).get();
        // The cells run e, b, a: cell 0 is e.jpg and cell 1 is b.jpg, as the delete and detail
        // tests confirm.
        assertEquals(3, ((GridView) group.findViewById(R.id.gridView)).getChildCount());
        final ImageGridItem item = cell(group, 1);
        assertFalse(item.getCheckView().isChecked());
        item.getCheckView().performClick();
        assertTrue(item.getCheckView().isChecked());
        item.getCheckView().performClick();
        assertFalse(item.getCheckView().isChecked());

        group.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(group.isFinishing());
    }

    @Test
    public void deleteAsksOnceThenDeletesAndTheGroupsFollow() throws Exception {
        final DuplicatesGridActivity main = scanAll().get();
        final ImageGridActivity group = openGroup(main, 0).get();
        final TextView selected = (TextView) group.findViewById(R.id.delete_selected);
        final TextView others = (TextView) group.findViewById(R.id.delete_others);
        cell(group, 0).getCheckView().performClick();
        selected.performClick();
        // The first tap only arms the delete: the button asks for a second tap and its neighbour
        // turns into Cancel.
        assertEquals("Sure? Tap again", selected.getText().toString());
        assertEquals("Cancel", others.getText().toString());
        // Cancel restores both labels and deletes nothing.
        others.performClick();
        assertEquals("Delete selected", selected.getText().toString());
        assertEquals("Delete others", others.getText().toString());
        assertTrue(new File(mCamera, "e.jpg").exists());

        selected.performClick();
        // The second tap confirms the delete of the checked e.jpg. The toast is waited for rather
        // than expected at once.
        selected.performClick();
        assertTrue(AppHost.idleUntil(() -> "1 photos deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(mCamera, "e.jpg").exists());
        final HashDataBase hashes = new HashDataBase(RuntimeEnvironment.getApplication());
        hashes.open();
        // The deleted photo's id, 4, loses its stored hash, while id 2 keeps its own.
        assertNull(hashes.getHash(4));
        assertNotNull(hashes.getHash(2));
        hashes.close();
        final GridView groups = (GridView) main.findViewById(R.id.gridView);
        // The main grid and the open group both follow the delete: Camera drops to two photos and
        // the group screen to two cells.
        assertTrue(AppHost.idleUntil(() -> cellTexts(groups).equals(Arrays.asList("2 duplicates", "2 duplicates"))
                && ((GridView) group.findViewById(R.id.gridView)).getChildCount() == 2, 10000));
        assertEquals("Deleting duplicates would save 2.0 MB", text(main, R.id.stat_text_view));

        // Cell 0 is now b.jpg. Tapping Delete others twice removes the unchecked a.jpg and leaves
        // Camera with one photo, so its group goes.
        cell(group, 0).getCheckView().performClick();
        others.performClick();
        others.performClick();
        assertTrue(AppHost.idleUntil(() -> cellTexts(groups).size() == 1, 10000));
        assertFalse(new File(mCamera, "a.jpg").exists());
        assertTrue(new File(mCamera, "b.jpg").exists());
        assertEquals("Deleting duplicates would save 1.0 MB", text(main, R.id.stat_text_view));
    }

    @Test
    public void aDeleteStillEndsWhenTheUserLeavesTheGroupFirst() throws Exception {
        final DuplicatesGridActivity main = scanAll().get();
        final ActivityController<ImageGridActivity> group = openGroup(main, 0);
        // Dropped from tracking because this test destroys the group itself below, and tearDown
        // would otherwise destroy it twice.
        mControllers.remove(group);
        cell(group.get(), 0).getCheckView().performClick();
        group.get().findViewById(R.id.delete_selected).performClick();
        group.get().findViewById(R.id.delete_selected).performClick();
        // Polls up to 10 s for e.jpg to go, then leaves the group while the rest of the delete may
        // still be running.
        for (int i = 0; i < 500 && new File(mCamera, "e.jpg").exists(); i++) Thread.sleep(20);
        group.pause().stop().destroy();
        final GridView groups = (GridView) main.findViewById(R.id.gridView);
        // The toast and the regrouped main grid must still arrive after the group screen is
        // destroyed.
        assertTrue(AppHost.idleUntil(() -> "1 photos deleted".equals(ShadowToast.getTextOfLatestToast())
                && cellTexts(groups).equals(Arrays.asList("2 duplicates", "2 duplicates")), 10000));
    }

    @Test
    public void detailShowsTheImageAndItsCheckReachesTheGroup() throws Exception {
        final ActivityController<ImageGridActivity> group = openGroup(scanAll().get(), 0);
        cell(group.get(), 1).performClick();
        // Tapping cell 1 opens the detail for b.jpg, titled with its absolute path.
        final ActivityController<ImageDetailActivity> detail = startNext(group.get(), ImageDetailActivity.class);
        assertEquals(new File(mCamera, "b.jpg").getAbsolutePath(), detail.get().getSupportActionBar().getTitle());
        final ViewGroup pager = (ViewGroup) detail.get().findViewById(R.id.pager);
        // The pager's first page gets its image only after some idling, so it is waited for.
        assertTrue(AppHost.idleUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null, 10000));
        final CheckBox check = (CheckBox) detail.get().findViewById(R.id.check);
        assertFalse(check.isChecked());
        check.performClick();

        detail.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(detail.get().isFinishing());
        // Pausing and resuming the group makes it pick up the check set in the detail screen.
        group.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(cell(group.get(), 1).getCheckView().isChecked());
        assertFalse(cell(group.get(), 0).getCheckView().isChecked());
        group.get().findViewById(R.id.delete_selected).performClick();
        group.get().findViewById(R.id.delete_selected).performClick();
        assertTrue(AppHost.idleUntil(() -> "1 photos deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(new File(mCamera, "b.jpg").exists());
        // Only the checked b.jpg goes; e.jpg in cell 0 and a.jpg stay.
        assertTrue(new File(mCamera, "a.jpg").exists() && new File(mCamera, "e.jpg").exists());
    }

    @Test
    public void accuracySettingRescansWithFewerGroups() throws Exception {
        final ActivityController<DuplicatesGridActivity> main = scanAll();
        clickDrawerRow(main.get(), 2);
        // Settings opens over the main screen instead of replacing it.
        assertFalse(main.get().isFinishing());
        final SettingsActivity settings = startNext(main.get(), SettingsActivity.class).get();
        settings.findViewById(R.id.accuracy).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog opens on item 2, matching the default of 2 read back below; item 5 is then
        // chosen and stored.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 5, 5);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(settings).getInt(DuplicatesGridFragment.ACC_PREFS, 2));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        main.pause();
        ((TextView) main.get().findViewById(R.id.scanned_text_view)).setText("");
        main.resume();
        awaitScan(main.get(), 7);
        // At accuracy 5 the Downloads pair no longer groups, which leaves the Camera group alone.
        assertEquals(Arrays.asList("3 duplicates"), cellTexts((GridView) main.get().findViewById(R.id.gridView)));
    }

    @Test
    public void aRescanThatFindsGroupsHidesTheNotFoundLabel() throws Exception {
        // Set before the buckets open, so the Downloads scan runs at accuracy 5 and finds nothing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(DuplicatesGridFragment.ACC_PREFS, 5).commit();
        final BucketsGridActivity buckets = track(Robolectric.buildActivity(BucketsGridActivity.class).setup()).get();
        final GridView grid = (GridView) buckets.findViewById(R.id.gridView);
        assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 3, 30000));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        final ActivityController<DuplicatesGridActivity> downloads = startNext(buckets, DuplicatesGridActivity.class);
        awaitScan(downloads.get(), 2);
        assertEquals(View.VISIBLE, downloads.get().findViewById(R.id.not_found).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(DuplicatesGridFragment.ACC_PREFS, 2).commit();
        downloads.pause();
        ((TextView) downloads.get().findViewById(R.id.scanned_text_view)).setText("");
        downloads.resume();
        awaitScan(downloads.get(), 2);
        assertEquals(Arrays.asList("2 duplicates"), cellTexts((GridView) downloads.get().findViewById(R.id.gridView)));
        // The label hides once groups appear.
        assertEquals(View.GONE, downloads.get().findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void comingBackContinuesTheScanInsteadOfRepeatingIt() throws Exception {
        final ActivityController<DuplicatesGridActivity> main = scanAll();
        main.pause().resume();
        // A condition that never holds turns idleUntil into a plain 1 s idle of the main looper.
        AppHost.idleUntil(() -> false, 1000);
        // Still two groups: resuming neither repeats the scan's rows nor adds their groups a
        // second time.
        assertEquals(2, ((GridView) main.get().findViewById(R.id.gridView)).getChildCount());
    }

    @Test
    public void adBannerClosesForTheRestOfTheRunAndHitsAreTracked() throws Exception {
        final DuplicatesGridActivity main = scanAll().get();
        final ImageGridActivity group = openGroup(main, 0).get();
        final ViewGroup panel = (ViewGroup) group.findViewById(R.id.adPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getChildAt(0) instanceof AdView);
        // Closing sets the panel to GONE here and for groups opened later in the run, through the
        // flag that setUp resets.
        group.findViewById(R.id.buttonClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        group.finish();

        assertEquals(View.GONE, openGroup(main, 1).get().findViewById(R.id.adPanel).getVisibility());
        final StringBuilder hits = new StringBuilder();
        // Hits are logged under the Tracker tag, and the joined text also serves as the failure
        // message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) hits.append(item.msg).append('\n');
        assertTrue(hits.toString(), hits.toString().contains("ui.DuplicatesGridActivity {&t=screenview}"));
        // Screen views are named by their class under ui, and the close is logged as an event
        // action.
        assertTrue(hits.toString(), hits.toString().contains("ui.ImageGridActivity"));
        assertTrue(hits.toString(), hits.toString().contains("&ea=Close Ad"));
    }
}
