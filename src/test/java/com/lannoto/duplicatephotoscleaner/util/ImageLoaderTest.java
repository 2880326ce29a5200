/*
 * Checks ImageLoader on one generated photo. Loading waits while work is paused, the thumbnail
 * arrives sampled down toward the requested size, and a second load is served at once from cache.
 * Flushing and clearing then act on the cache folder.
 */
package com.lannoto.duplicatephotoscleaner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.lannoto.duplicatephotoscleaner.AppHost;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thumbnailsWaitWhilePausedThenComeSampledAndCached() throws Exception {
        AppHost.photo(tmp.getRoot(), "a.jpg", 0, 100, 1000);
        AppHost.mediaStore(tmp.getRoot());
        final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // 50 is the requested size; the sampled thumbnail is checked against it below.
        final ImageLoader loader = new ImageLoader(activity, 50);
        loader.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "thumbs"));

        final ImageView view = new ImageView(activity);
        loader.setPauseWork(true);
        loader.loadImage(1, view);
        // idleUntil returns false on timeout, so no drawable may appear within 500 ms while work
        // is paused.
        assertFalse(AppHost.idleUntil(() -> view.getDrawable() != null, 500));
        loader.setPauseWork(false);
        assertTrue(AppHost.idleUntil(() -> view.getDrawable() != null, 10000));
        // 320 x 240 sampled by 4 stays at least 50 x 50
        final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(80, bitmap.getWidth());
        assertEquals(60, bitmap.getHeight());

        final ImageView again = new ImageView(activity);
        loader.loadImage(1, again);
        // No wait here: the cached bitmap is set at once and is the same instance as before.
        assertEquals(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());
        loader.flushCache();
        // Flushing writes the disk cache, which leaves more than one entry in the folder.
        assertTrue(new File(activity.getCacheDir(), "thumbs").list().length > 1);
        loader.clearCache();
        // Clearing empties the folder.
        assertEquals(0, new File(activity.getCacheDir(), "thumbs").list().length);
    }
}
