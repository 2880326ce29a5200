package com.lannoto.duplicatephotoscleaner;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class DPCApplication extends Application {
    /**
     * Set once the user closes the ad banner; it then stays hidden for the rest of the run.
     */
    public static boolean mAdClosed = false;
    private Tracker mTracker;

    /**
     * The app's one analytics tracker, made on the first call.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return mTracker;
    }
}
