/*
 * Loads images into views. loadImage tags the view with the data's key and shows a memory-cache
 * hit at once; otherwise it blanks the view and starts a BitmapWorkerTask. The task waits while
 * work is paused, then tries the disk cache and falls back to the subclass's processBitmap,
 * storing any new bitmap in both caches. Back on the main thread, it sets the bitmap only if the
 * view still carries the same tag. Without addImageCache, every load goes through processBitmap
 * with no caching.
 */
package com.lannoto.duplicatephotoscleaner.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews: from the memory cache at once, else from the disk cache or
 * processBitmap in the background. The cache key is String.valueOf(data).
 */
public abstract class ImageWorker {
    private final Object mPauseWorkLock = new Object();
    private ImageCache mImageCache;
    private boolean mPauseWork = false;
    /**
     * Volatile, because background tasks read it while the main thread sets it.
     */
    private volatile boolean mExitTasksEarly = false;

    public void loadImage(Object data, ImageView imageView) {
        final String key = String.valueOf(data);
        // Grid cells are recycled: the tag tells which data the view wants now.
        imageView.setTag(key);
        final Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Clearing the drawable keeps a recycled view from showing its previous picture while
            // the new one loads.
            imageView.setImageDrawable(null);
            // THREAD_POOL_EXECUTOR runs several loads in parallel instead of one after another.
            new BitmapWorkerTask(data, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * While paused, tasks block at the start of doInBackground. notifyAll wakes every waiting task
     * when work resumes.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        if (mImageCache != null) mImageCache.flush();
    }

    public void clearCache() {
        if (mImageCache != null) mImageCache.clearCache();
    }

    public void closeCache() {
        if (mImageCache != null) mImageCache.close();
    }

    /**
     * Makes the bitmap for data; runs in the background.
     */
    protected abstract Bitmap processBitmap(Object data);

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final String mKey;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(Object data, ImageView imageView) {
            mData = data;
            mKey = String.valueOf(data);
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // The loop re-checks after each wake-up, so a task woken while still paused waits
                // again.
                while (mPauseWork) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait returns null, so nothing is set on the view.
                        return null;
                    }
                }
            }
            // This is checked after any pause, so tasks released by a resume still stop early if
            // asked.
            if (mExitTasksEarly) return null;
            Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(mKey);
            if (bitmap == null) {
                bitmap = processBitmap(mData);
                if (bitmap != null && mImageCache != null) mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = mImageViewReference.get();
            // A recycled view may now want other data, and the weak reference may be cleared, so
            // the bitmap is set only on a live view that still carries this task's key.
            if (bitmap != null && imageView != null && mKey.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
