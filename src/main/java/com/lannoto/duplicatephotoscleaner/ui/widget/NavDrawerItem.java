/*
 * A navigation drawer row with an icon and a title, inflated from its layout. Whenever its
 * drawable state changes, for example when pressed or selected, both the icon tint and the text
 * color are taken from one color state list.
 */
package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoto.duplicatephotoscleaner.R;

public class NavDrawerItem extends LinearLayout {
    private TextView mTextView;
    private ImageView mImageView;

    public NavDrawerItem(Context context) {
        super(context);
        inflate(context, R.layout.nav_drawer_item, this);
        mImageView = (ImageView) findViewById(R.id.icon);
        mTextView = (TextView) findViewById(R.id.title);
    }

    public void setIcon(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setTitle(int resId) {
        mTextView.setText(resId);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        ColorStateList cl = getResources().getColorStateList(R.color.tint);
        // When no state in the list matches, the icon falls back to color 0, which is fully
        // transparent, while the text falls back to the primary light text color.
        final int tintColor = cl.getColorForState(getDrawableState(), 0);
        final int textColor = cl.getColorForState(getDrawableState(), getResources().getColor(R.color.text_color_primary_light));
        // The int overload applies the color to the icon in SRC_ATOP mode.
        mImageView.setColorFilter(tintColor);
        mTextView.setTextColor(textColor);


    }
}
