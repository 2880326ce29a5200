/*
 * Gives subclasses a target size and three static helpers for media-store images. The first is a
 * two-pass sampled decode by image id, the second a centre-cropped version of it, and the third a
 * side-by-side thumbnail of a Duplicates group. mImageWidth and mImageHeight hold the target size,
 * and setImageSize makes it square.
 */
package com.lannoto.duplicatephotoscleaner.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageWorker for thumbnails of a given size, decoded from the media store by image id.
 */
public abstract class ImageResizer extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Width and height both take size, so later thumbnails are square.
     */
    public void setImageSize(int size) {
        mImageWidth = size;
        mImageHeight = size;
    }

    /**
     * Decodes the media-store image of imageId with the largest power-of-two sample size that
     * keeps it at least reqWidth x reqHeight. Null when it can't be read.
     */
    public static Bitmap decodeSampledBitmapByImageId(Context context, long imageId, int reqWidth,
                                                      int reqHeight, ImageCache cache) {
        final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // A failed or unreadable decode leaves the dimensions at or below zero, which ends the
        // method with null.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        options.inSampleSize = 1;
        // The sample size doubles while halving again still meets both requested sizes. For a
        // 4000x3000 image with a request of 500x500, it goes 1, 2, 4 and stops before 8, because
        // 3000/8 = 375 is under 500. The decode is then about 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, options);
    }

    /**
     * As decodeSampledBitmapByImageId, then centre-cropped and scaled to exactly
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledCenteredBitmapByImageId(Context context, long imageId, int reqWidth,
                                                              int reqHeight, ImageCache cache) {
        final Bitmap bitmap = decodeSampledBitmapByImageId(context, imageId, reqWidth, reqHeight, cache);
        if (bitmap == null) return null;
        // OPTIONS_RECYCLE_INPUT recycles the sampled bitmap once the cropped copy is made.
        return ThumbnailUtils.extractThumbnail(bitmap, reqWidth, reqHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * One reqWidth x reqHeight thumbnail of a group: its first two images side by side.
     */
    public static Bitmap createDuplicatesBitmap(Context context, Duplicates duplicates, int reqWidth,
                                                int reqHeight, ImageCache cache) {
        // At most two images are drawn, and an empty group yields null.
        final int count = Math.min(duplicates.getSize(), 2);
        if (count == 0) return null;
        // Each image gets an equal slice. For 300x200 with two images, each part is 150x200, drawn
        // at x = 0 and x = 150.
        final int partWidth = reqWidth / count;
        final Bitmap result = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        for (int i = 0; i < count; i++) {
            final Bitmap part = decodeSampledCenteredBitmapByImageId(context,
                    duplicates.getImagesIdsList().get(i), partWidth, reqHeight, cache);
            // An image that fails to decode leaves its slice of the new ARGB_8888 bitmap
            // transparent.
            if (part != null) canvas.drawBitmap(part, i * partWidth, 0, null);
        }
        return result;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try {
            final InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any IOException, including a missing image, becomes null, which the callers treat as
            // unreadable.
            return null;
        }
    }
}
