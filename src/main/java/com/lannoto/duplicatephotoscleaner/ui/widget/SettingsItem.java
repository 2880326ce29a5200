/*
 * A settings row with a primary and a secondary line of text. Both lines come from XML attributes
 * on the element and are read once, when the view is built from a layout.
 */
package com.lannoto.duplicatephotoscleaner.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoto.duplicatephotoscleaner.R;

public class SettingsItem extends LinearLayout{
    private TextView mPrimary;
    private TextView mSecondary;

    public SettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.settings_item, this);

        // An attribute that is not set yields null text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItem, 0, 0);
        CharSequence primary = a.getText(R.styleable.SettingsItem_primaryText);
        CharSequence secondary = a.getText(R.styleable.SettingsItem_secondaryText);

        mPrimary = (TextView) findViewById(R.id.primaryText);
        mSecondary = (TextView) findViewById(R.id.secondaryText);

        // TextView shows null text as empty, so an unset attribute leaves its line blank.
        mPrimary.setText(primary);
        mSecondary.setText(secondary);

        // Returns the TypedArray to the shared pool once both texts are read; it must not be used
        // afterwards.
        a.recycle();
    }
}
