package com.lannoto.duplicatephotoscleaner.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by key, in memory (an LruCache) and on disk (a DiskLruCache in the app's cache folder).
 * The disk cache opens on first use, so it can be used again after clearCache or close.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;
    private DiskLruCache mDiskCache;

    private ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes, like memCacheSize.
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    /**
     * Returns the cache kept by a retained fragment of fragmentManager, so it outlives a
     * configuration change, or makes one from cacheParams.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(cacheParams);
        }
        return retainFragment.mImageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        synchronized (this) {
            try {
                final DiskLruCache.Editor editor = getDiskCache().edit(key(key));
                if (editor != null) {
                    final OutputStream out = editor.newOutputStream(0);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    } finally {
                        out.close();
                    }
                    editor.commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * A bitmap found on disk is also kept in memory.
     */
    public synchronized Bitmap getBitmapFromDiskCache(String key) {
        try {
            final DiskLruCache.Snapshot snapshot = getDiskCache().get(key(key));
            if (snapshot != null) {
                final InputStream in = snapshot.getInputStream(0);
                try {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) mMemoryCache.put(key, bitmap);
                    return bitmap;
                } finally {
                    snapshot.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void flush() {
        try {
            if (mDiskCache != null) mDiskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void clearCache() {
        mMemoryCache.evictAll();
        try {
            // delete() also closes the cache; it is opened again on next use.
            if (mDiskCache != null) mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDiskCache = null;
    }

    public synchronized void close() {
        try {
            if (mDiskCache != null) mDiskCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDiskCache = null;
    }

    private DiskLruCache getDiskCache() throws IOException {
        if (mDiskCache == null) {
            mDiskCache = DiskLruCache.open(mDiskCacheDir, 1, 1, DISK_CACHE_SIZE);
        }
        return mDiskCache;
    }

    /**
     * DiskLruCache keys allow only [a-z0-9_-] and 64 characters, so each key is stored by its MD5
     * digest in hex.
     */
    private static String key(String key) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes())).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class ImageCacheParams {
        private final File diskCacheDir;
        private int memCacheSize = 4 * 1024;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sets the memory cache to this share of the VM's memory, in kilobytes.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Keeps the cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
