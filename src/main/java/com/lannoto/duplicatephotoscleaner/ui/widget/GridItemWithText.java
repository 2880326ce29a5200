/*
 * Inflates grid_item_with_text into this frame once, in the constructor, and keeps its image and
 * text views, so callers set the picture and caption without further lookups.
 */
package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoto.duplicatephotoscleaner.R;

/**
 * A grid cell: an image with a line of text over it.
 */
public class GridItemWithText extends FrameLayout {
    private ImageView mImageView;
    private TextView mTextView;

    public GridItemWithText(Context context) {
        super(context);
        inflate(context, R.layout.grid_item_with_text, this);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mTextView = (TextView) findViewById(R.id.text);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }
}
