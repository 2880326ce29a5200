/*
 * A grid cell view that inflates its layout into itself and exposes that layout's image view and
 * checkable overlay; setChecked forwards the checked state to the overlay.
 */
package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lannoto.duplicatephotoscleaner.R;

public class ImageGridItem extends FrameLayout {
    private ImageView mImageView;
    private CheckableFrameLayout mCheckView;

    public ImageGridItem(Context context) {
        super(context);
        // Inflating must come first, because the findViewById calls search the children added
        // here.
        inflate(context, R.layout.image_grid_item, this);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mCheckView = (CheckableFrameLayout) findViewById(R.id.check);
    }

    public CheckableFrameLayout getCheckView() {
        return mCheckView;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setChecked (boolean checked) {
        mCheckView.setChecked(checked);
    }
}
