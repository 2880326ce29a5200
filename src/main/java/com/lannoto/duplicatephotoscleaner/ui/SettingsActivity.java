/*
 * Shows a settings screen whose accuracy row opens a single-choice dialog listing the
 * accuracy_levels array. The dialog marks the stored level, or 2 when none has been saved. A pick
 * stores the chosen item's index and closes the dialog.
 */
package com.lannoto.duplicatephotoscleaner.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.lannoto.duplicatephotoscleaner.R;

/**
 * The scan accuracy level, 0 to 5, stored as an int under DuplicatesGridFragment.ACC_PREFS.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        getLayoutInflater().inflate(R.layout.settings, (ViewGroup) findViewById(R.id.container));

        // The same preferences object serves both for reading the current level and for the edit
        // inside the dialog's listener.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.accuracy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.settings_accuracy)
                        .setSingleChoiceItems(R.array.accuracy_levels,
                                prefs.getInt(DuplicatesGridFragment.ACC_PREFS, 2),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the 0-based position of the tapped item in
                                        // accuracy_levels, stored as is. apply() writes in the
                                        // background, so the tap does not block.
                                        prefs.edit().putInt(DuplicatesGridFragment.ACC_PREFS, which).apply();
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_SETTINGS;
    }

    @Override
    protected boolean isDrawerIndicatorEnabled() {
        return false;
    }
}
