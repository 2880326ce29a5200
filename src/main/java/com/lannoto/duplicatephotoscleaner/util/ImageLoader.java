/*
 * Produces bitmaps at the width and height held by ImageResizer, using the image cache that
 * ImageResizer provides. Each request is either a Duplicates group, which is handed to
 * createDuplicatesBitmap, or a single image id, which is decoded as a sampled bitmap.
 */
package com.lannoto.duplicatephotoscleaner.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.lannoto.duplicatephotoscleaner.ui.widget.Duplicates;

public class ImageLoader extends ImageResizer {
    private final Context mContext;

    public ImageLoader(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        mContext = context;
    }
    public ImageLoader(Context context, int imageSize) {
        super(context, imageSize);
        mContext = context;
    }

    private Bitmap processBitmap(long imageId){
        return decodeSampledBitmapByImageId(mContext, imageId, mImageWidth, mImageHeight, getImageCache());
    }
    private Bitmap processBitmap(Duplicates duplicates){
        return createDuplicatesBitmap(mContext, duplicates, mImageWidth, mImageHeight, getImageCache());
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return data instanceof Duplicates?
                processBitmap((Duplicates)data):
                processBitmap(Long.parseLong(String.valueOf(data)));
    }
}
