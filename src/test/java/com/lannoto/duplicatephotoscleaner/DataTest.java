/*
 * Checks two data holders under Robolectric: the hash store, which is opened, filled, queried and
 * closed on the test application, and a Duplicates group that is written to a Parcel and read back
 * through its CREATOR.
 */
package com.lannoto.duplicatephotoscleaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void hashDataBaseKeepsOneHashAnIdAndDeletesOnlyTheListedIdsAndClosesItsCursors() {
        final HashDataBase db = new HashDataBase(RuntimeEnvironment.getApplication());
        db.open();
        db.addHash(1, "0123");
        // A second hash for id 1 replaces the first rather than adding a row, so the look-up below
        // returns "3210".
        db.addHash(1, "3210");
        db.addHash(2, "1111");
        db.addHash(3, "2222");
        assertEquals("3210", db.getHash(1));
        // Ids are passed as a parenthesised list in a string. Ids 1 and 3 hold one row each, so
        // two rows go.
        assertEquals(2, db.deleteHashes("(1, 3)"));
        assertNull(db.getHash(1));
        assertEquals("1111", db.getHash(2));
        assertNull(db.getHash(3));
        db.close();
        // A cursor left open, as by a look-up that finds no row, still holds its guard.
        assertTrue(ShadowCloseGuard.getErrors().toString(), ShadowCloseGuard.getErrors().isEmpty());
    }

    @Test
    public void duplicatesKeepTheirListsInStepThroughAParcel() {
        final Duplicates duplicates = new Duplicates();
        duplicates.add(7, "/a.jpg", 3);
        duplicates.add(8, "/b.jpg", 5);
        duplicates.add(9, "/c.jpg", 2);
        // The sizes total 10, and 8 is that total less the 2 of /c.jpg. After id 8 leaves the
        // copy, 5 less the same 2 gives the 3 asserted last.
        assertEquals(8, duplicates.getSaveSize());

        final Parcel parcel = Parcel.obtain();
        duplicates.writeToParcel(parcel, 0);
        // Reading starts where writing stopped unless the position is rewound to 0.
        parcel.setDataPosition(0);
        final Duplicates copy = Duplicates.CREATOR.createFromParcel(parcel);
        copy.remove(8);
        assertArrayEquals(new int[]{7, 9}, copy.getImagesIds());
        assertEquals(Arrays.asList("/a.jpg", "/c.jpg"), copy.getPaths());
        assertEquals(5, copy.getTotalSize());
        assertEquals(3, copy.getSaveSize());
    }
}
