/*
 * A bound service that scans photos from the MediaStore, newest first, and groups neighbouring
 * shots that look like duplicates. A client binds through LocalBinder, which opens the hash cache,
 * then calls searchDuplicates; a background WorkThread walks the cursor and reports each finished
 * group and its progress through SearchCallback. Two neighbours join a group when their dates are
 * under 500 ms apart, or when they are under 20 seconds apart and the Hamming distance of their
 * perceptual hashes, taken from HashDataBase or computed by pHash and applyDCT, is at most the
 * accuracy. pauseWork and stopWork set the worker's volatile flags; a stopped scan saves its
 * cursor position so a later call with newSearch false resumes there.
 */
package com.lannoto.duplicatephotoscleaner;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;
import com.lannoto.duplicatephotoscleaner.util.FastCos;
import com.lannoto.duplicatephotoscleaner.util.ImageResizer;

public class SearchService extends Service {

    /*
     * Coefficients to normalize vector
     */
    static float[] coef = new float[32];

    static {
        for (int i = 1; i < 32; i++) {
            coef[i] = 1.0f;
        }
        // Only index 0 is scaled down, so every DCT output in row 0 or column 0 gets a factor of
        // 0.25, and [0][0] gets 0.0625, before the shared division by 4 in applyDCT.
        coef[0] = 0.25f;
    }

    private final IBinder mBinder = new LocalBinder();
    private WorkThread mWorkThread;
    private HashDataBase mDB;
    /**
     * Cursor row where the last stopped or finished scan ended; it is read only when
     * searchDuplicates is called with newSearch false.
     */
    private int mCurrentPosition = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // The hash cache is opened here and closed in onDestroy, after the worker has been
        // signalled to stop.
        mDB = new HashDataBase(this);
        mDB.open();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWork();
        mDB.close();
    }

    public void searchDuplicates(final boolean newSearch, final int accuracy, final int bucketId,
                                 final SearchCallback callback) {
        // Only one worker runs at a time; any earlier one is told to stop first, and the new one
        // waits for it, so a resume reads the position it saves.
        final Thread previous = mWorkThread;
        stopWork();
        mWorkThread = new WorkThread() {

            @Override
            public void run() {
                try {
                    if (previous != null) previous.join();
                } catch (InterruptedException e) {
                    return;
                }
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Projection array. Creating indices for this array instead of
                // doing dynamic lookups improves performance.
                final String[] STORE_IMAGES = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.SIZE,
                        MediaStore.Images.Media.BUCKET_ID
                };
                // Make the query.

                ContentResolver cr = getContentResolver();
                Cursor imageCursor;
                // If bucket id is -1 then select all photos
                if (bucketId == -1) {
                    imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            STORE_IMAGES,
                            null,       /* Return all rows */
                            null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                } else {
                    imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            STORE_IMAGES,
                            MediaStore.Images.Media.BUCKET_ID + "=?", /* Rows of the given bucket */
                            new String[]{String.valueOf(bucketId)},
                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                }
                if (imageCursor != null) {
                    try {
                        // A new search starts at row 0; a resume jumps to the saved row, and if
                        // that row is past the end (a finished scan saves the row count) the block
                        // is skipped and nothing is reported.
                        if (newSearch ? imageCursor.moveToFirst() : imageCursor.moveToPosition(mCurrentPosition)) {
                            // Get the column index of the image ID, date taken,
                            // path and size
                            int imageIdColumn = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int dateIdColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                            int pathIdColumn = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            int sizeIdColumn = imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                            // loop over all images and add duplicates to list
                            Duplicates duplicates = null;
                            // The previous values describe the row before the current one;
                            // previousId 0 means there is none, so the first row read, including
                            // the first row after a resume, is never compared.
                            int previousId = 0;
                            long previousDateTaken = 0;
                            String previousPath = null;
                            int previousSize = 0;
                            // cachedId names the row whose hash is already held in previousHash,
                            // so a chain of hash comparisons loads each hash only once.
                            int cachedId = 0;
                            String previousHash = null, hash;
                            // foundNew stays true while the open group has no members yet;
                            // makeNewGroup asks the next pass to start a fresh group.
                            boolean foundNew = false, makeNewGroup = true;
                            while (true) {
                                // hibernate
                                if (pause && !stop) {
                                    // While paused, the loop re-checks the flags without reading
                                    // or moving the cursor, so a stop request still ends it.
                                    continue;
                                }
                                if (stop) { // stop this thread
                                    // The current row has not been processed yet, so a resume
                                    // starts with it.
                                    mCurrentPosition = imageCursor.getPosition();
                                    return;
                                }
                                // Get the field values
                                int currentId = imageCursor.getInt(imageIdColumn);
                                long currentDateTaken = imageCursor.getLong(dateIdColumn);
                                String currentPath = imageCursor.getString(pathIdColumn);
                                int currentSize = imageCursor.getInt(sizeIdColumn);

                                if (makeNewGroup) {
                                    foundNew = true;
                                    makeNewGroup = false;
                                    duplicates = new Duplicates();
                                }

                                // Rows with no date (0 or less) are never compared, but they still
                                // become the previous row below.
                                if (previousId != 0 && currentDateTaken > 0) {
                                    boolean foundEqual = false;
                                    /* If dateTaken differs less than 500 millis then add image to group. */
                                    long dateDiff = previousDateTaken - currentDateTaken;
                                    // The cursor is sorted newest first, so dateDiff is normally
                                    // zero or positive; for example, previous 10,000 ms and
                                    // current 9,700 ms give 300, which groups the pair without
                                    // hashing.
                                    if (dateDiff > 0 && dateDiff < 500) {
                                        foundEqual = true;

                                        /* If dateTaken differs in 20 seconds the compare them hash */
                                    } else if (dateDiff == 0 || dateDiff < 20 * 1000) {
                                        // If the last comparison already loaded the previous row's
                                        // hash, cachedId equals previousId and no lookup is
                                        // needed; after a pair matched by date alone they differ
                                        // and the hash is fetched.
                                        if (cachedId != previousId) {
                                            previousHash = getHash(previousId);
                                        }
                                        hash = getHash(currentId);

                                        int distance = getHammingDistance(previousHash, hash);
                                        // A distance of -1 means a hash is missing or the lengths
                                        // differ, and it never counts as a match; with accuracy 5,
                                        // a distance of 3 matches and 6 does not.
                                        foundEqual = (distance != -1 && distance <= accuracy);

                                        cachedId = currentId;
                                        previousHash = hash;
                                    }

                                    if (foundEqual) {
                                        // The first match of a group adds both rows; later matches
                                        // add only the current row, because the previous one is
                                        // already in.
                                        if (foundNew) {
                                            foundNew = false;
                                            // add previous id
                                            duplicates.add(previousId, previousPath, previousSize);
                                        }
                                        // add current id
                                        duplicates.add(currentId, currentPath, currentSize);
                                    } else {
                                        // A mismatch closes the group only if it has members; an
                                        // empty group is kept and reused for the next row.
                                        if (!foundNew) { // end current group
                                            makeNewGroup = true;
                                        }
                                    }
                                }
                                // save previous values
                                previousId = currentId;
                                previousDateTaken = currentDateTaken;
                                previousPath = currentPath;
                                previousSize = currentSize;
                                // send new
                                if (makeNewGroup) {
                                    // makeNewGroup is true here only when the row just read closed
                                    // a non-empty group, so each finished group is sent once,
                                    // before the next pass replaces it.
                                    callback.onDuplicatesFound(duplicates);
                                }

                                // send progress to callback
                                callback.onProgressChanged(imageCursor.getPosition(), imageCursor.getCount());

                                // Progress during the scan is the zero-based row, so it peaks at
                                // count - 1; after the last row the cursor sits at position count,
                                // which is saved, so a later resume finds nothing left, and is
                                // sent as progress equal to the total.
                                if (!imageCursor.moveToNext()) {
                                    mCurrentPosition = imageCursor.getPosition();
                                    // A group still open at the last row is delivered too.
                                    if (!foundNew && !makeNewGroup) callback.onDuplicatesFound(duplicates);
                                    callback.onProgressChanged(imageCursor.getPosition(), imageCursor.getCount()); // send finished
                                    break;
                                }
                            }
                        }
                    } finally {
                        imageCursor.close();
                    }
                } else {
                    // A null cursor is reported as a single null group, with no progress calls.
                    callback.onDuplicatesFound(null);
                }
            }
        };

        mWorkThread.start();
    }

    public void pauseWork(boolean value) {
        // Calls made while no worker is alive are ignored.
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.pauseThread(value);
        }
    }

    /**
     * Only signals the thread; it does not wait for it to exit. The thread stays in mWorkThread,
     * so the next search can wait for it.
     */
    public void stopWork() {
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.stopThread();
        }
    }

    /**
     * Get Hash from cache or compute if doesn't exists
     */
    private String getHash(int rowId) {
        // A cache miss computes the hash and stores it; when the image can't be decoded, pHash
        // returns null, that null is stored, and the next lookup computes it again.
        String result = mDB.getHash(rowId);
        if (result == null) {
            // pHash algorithm
            result = pHash(rowId);
            mDB.addHash(rowId, result);
        }
        return result;
    }

    /**
     * Algorithm pHash - Perceptual Hash algorithm.
     *
     * @return hash string, using sampled bitmap
     */
    private String pHash(int rowId) {
        String hex = null;
        final int size = 32;
        final int smallerSize = 8;

        // The image is decoded to a 32 by 32 bitmap; if that fails the whole hash is null.
        Bitmap smallImage = ImageResizer.decodeSampledCenteredBitmapByImageId(this, rowId, size, size, null);
        if (smallImage != null) {

            int[][] pixels = new int[size][size];

            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    int pixel = smallImage.getPixel(i, j);
                    // Alpha is masked off; only the 8-bit red, green and blue channels feed the
                    // luma weights below.
                    int red = (pixel & 0x00ff0000) >> 16;
                    int green = (pixel & 0x0000ff00) >> 8;
                    int blue = (pixel & 0x000000ff) >> 0;
                    //Convert RGB to grayscale
                    pixels[i][j] = (int) (0.299 * red + 0.587 * green + 0.114 * blue);
                }
            }

            float[][] dctTransform = applyDCT(pixels);
            float total = 0;

            // Only the top-left 8 by 8 block, the lowest frequencies, is summed.
            for (int i = 0; i < smallerSize; i++) {
                for (int j = 0; j < smallerSize; j++) {
                    total += dctTransform[i][j];
                }
            }

            /* Remove first value from average */
            float average = (total - dctTransform[0][0]) / (smallerSize * smallerSize - 1);
            // The average covers the other 63 cells; for example, a total of 630 with [0][0] = 126
            // gives 504 / 63 = 8.
            final StringBuilder sb = new StringBuilder(size);
            int bitCount = 0;
            for (int i = 0; i < smallerSize; i++) {
                for (int j = 0; j < smallerSize; j++) {
                    // Each cell's above-average flag is ORed in at bit 1 when i + j is even and at
                    // bit 0 when it is odd; a digit from 0 to 3 is appended at each of the 32
                    // odd-sum cells. Every hash therefore has 32 characters, and the Hamming
                    // distance counts differing digits, from 0 to 32.
                    bitCount |= (dctTransform[i][j] > average ? 1 : 0) << (63 - i - j) % 2;
                    if ((i + j + 1) % 2 == 0) {
                        sb.append(bitCount);
                        bitCount = 0;
                    }
                }
            }
            hex = sb.toString();
        }
        return hex;
    }

    /**
     * Discrete cosine transform implementation
     */
    private float[][] applyDCT(int[][] input) {
        // A direct 2-D DCT with no separable pass: each of the 32 x 32 outputs sums 32 x 32 terms,
        // about a million products of two FastCos values per image, with 3.1415f used for pi.
        final int N = 32;
        float[][] output = new float[N][N];

        for (int u = 0; u < N; u++) {
            for (int v = 0; v < N; v++) {
                float sum = 0.0f;
                for (int i = 0; i < N; i++) {
                    for (int j = 0; j < N; j++) {
                        sum += FastCos.cos(((2 * i + 1) / (float) (2 * N)) * u * 3.1415f) *
                                FastCos.cos(((2 * j + 1) / (float) (2 * N)) * v * 3.1415f) *
                                (input[i][j]);
                    }
                }
                sum *= ((coef[u] * coef[v]) / 4);
                output[u][v] = sum;
            }
        }
        return output;
    }

    public int getHammingDistance(String s1, String s2) {
        int dist = 0;
        // Null or empty strings, or strings of different lengths, give -1 instead of a distance.
        if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2) || s1.length() != s2.length()) {
            return -1;
        }

        char[] s1chars = s1.toCharArray();
        char[] s2chars = s2.toCharArray();
        for (int i = 0; i < s1.length(); i++) {
            if (s1chars[i] != s2chars[i]) {
                dist++;
            }
        }
        return dist;
    }

    /**
     * WorkThread holds only the two flags; its run body is supplied by searchDuplicates.
     */
    private class WorkThread extends Thread {
        // read by the worker while set from other threads
        public volatile boolean pause, stop;

        public void pauseThread(boolean flag) {
            pause = flag;
        }

        public void stopThread() {
            stop = true;
        }
    }

    /**
     * Both methods are called on the worker thread, not on the main thread.
     */
    public interface SearchCallback {
        public void onDuplicatesFound(Duplicates images);

        public void onProgressChanged(int progress, int total);
    }

    /* inner class local binder */
    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process call the service's methods directly.
         */
        public SearchService getService() {
            return SearchService.this;
        }
    }
}
