/*
 * Runs SearchService scans over six generated photos and checks which ids it groups and the
 * progress it reports. It also checks that stored hashes spare a second pass over the files, and
 * that a stopped scan resumes from the row it reached. The scan helper registers a callback that
 * collects each group's ids and each progress value. It then blocks until progress equals total
 * or, when told to stop, until the worker thread that made the first report ends. Each test gets
 * fresh photos, a media store over them and a bound service from setUp.
 */
package com.lannoto.duplicatephotoscleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scan's grouping rules. Photos 1 to 6, newest first: 1 and 2 are different but 300 ms
 * apart; 3 is 2 again; 4 differs from 3; 5 is 4 a little brighter; 6 is 4 again without a date
 * taken.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    private static final long T = 1700000000000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SearchService mService;
    /**
     * Both are written from the callback's thread and read by the test thread, hence the
     * concurrent list and the volatile field.
     */
    private final List<Integer> mProgress = new CopyOnWriteArrayList<>();
    private volatile Thread mWorker;

    @Before
    public void setUp() throws Exception {
        AppHost.photo(tmp.getRoot(), "1.jpg", 0, 100, T + 60000);
        AppHost.photo(tmp.getRoot(), "2.jpg", 5, 100, T + 59700);
        AppHost.photo(tmp.getRoot(), "3.jpg", 5, 100, T + 50000);
        AppHost.photo(tmp.getRoot(), "4.jpg", 0, 100, T + 40000);
        AppHost.photo(tmp.getRoot(), "5.jpg", 0, 120, T + 37000);
        // A time of 0 is how photo 6 comes without a date taken. It ends up in no group even
        // though its image matches 4.
        AppHost.photo(tmp.getRoot(), "6.jpg", 0, 100, 0);
        AppHost.mediaStore(tmp.getRoot());
        mService = AppHost.bindSearchService();
    }

    /**
     * Runs a scan at the default accuracy to its end, or to its stop when stopAtFirstRow.
     */
    private List<List<Integer>> scan(boolean newSearch, final boolean stopAtFirstRow) throws InterruptedException {
        final List<List<Integer>> groups = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        mProgress.clear();
        mService.searchDuplicates(newSearch, 14, -1, new SearchService.SearchCallback() {
            @Override public void onDuplicatesFound(Duplicates duplicates) {
                groups.add(duplicates.getImagesIdsList());
            }

            @Override public void onProgressChanged(int progress, int total) {
                mProgress.add(progress);
                mWorker = Thread.currentThread();
                // Stopping inside the first report halts the worker right after row 0.
                if (stopAtFirstRow) mService.stopWork();
                if (progress == total) done.countDown();
            }
        });
        if (stopAtFirstRow) {
            // Polls for up to about 10 s until the first report records the worker, then joins it
            // so the stop has taken effect before the groups are read.
            for (int i = 0; mWorker == null && i < 1000; i++) Thread.sleep(10);
            mWorker.join(10000);
        } else {
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        return groups;
    }

    @Test
    public void groupsByDateThenByHashAndAMissClosesAGroup() throws Exception {
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4, 5)), scan(true, false));
        // Seven reports for six photos: 0 before the first row and one after each row.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), mProgress);
    }

    @Test
    public void cachedHashesAreNotComputedAgain() throws Exception {
        final List<List<Integer>> groups = scan(true, false);
        // With the files gone, equal groups on the second scan show that the hashes came from the
        // store.
        for (File photo : tmp.getRoot().listFiles()) assertTrue(photo.delete());
        assertEquals(groups, scan(true, false));
    }

    @Test
    public void aStoppedScanResumesFromItsSavedRow() throws Exception {
        assertEquals(Arrays.asList(), scan(true, true));
        assertEquals(Arrays.asList(0), mProgress);
        // Resuming at row 1 skips photo 1, so the first group is 2 and 3 alone.
        assertEquals(Arrays.asList(Arrays.asList(2, 3), Arrays.asList(4, 5)), scan(false, false));
        assertEquals(1, (int) mProgress.get(0));
    }

    @Test
    public void hammingDistanceCountsDifferingCharactersOfEqualLengths() {
        assertEquals(1, mService.getHammingDistance("0312", "0302"));
        assertEquals(-1, mService.getHammingDistance(null, "0302"));
        // Empty strings give -1 rather than 0, as do null and unequal lengths.
        assertEquals(-1, mService.getHammingDistance("", ""));
        assertEquals(-1, mService.getHammingDistance("031", "0302"));
    }
}
