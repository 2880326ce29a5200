/*
 * Launches the main screen over a real photo folder and waits for the scan to finish. It prints
 * the title, the counter, the savings line, each grid cell's label and the not-found text when
 * shown, then saves a PNG of the window.
 */
package com.lannoto.duplicatephotoscleaner;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lannoto.duplicatephotoscleaner.ui.DuplicatesGridActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric over the photos under -Dphotos=folder, prints the "All photos"
 * screen once the scan is done and saves target/screenshot.png. Not run by a plain mvn test:
 * mvn -q test -Dtest=StartApp -Dphotos=folder
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The folder comes from the photos system property and falls back to a relative folder of
        // that name.
        AppHost.mediaStore(new File(System.getProperty("photos", "photos")));
        AppHost.bindSearchService();
        final DuplicatesGridActivity activity = Robolectric.buildActivity(DuplicatesGridActivity.class).setup().get();
        final TextView scanned = (TextView) activity.findViewById(R.id.scanned_text_view);
        // The \1 back-reference matches only when the scanned count equals the total, e.g.
        // "Scanned 12 of 12" but not "Scanned 5 of 12". The wait lasts up to 120 s.
        AppHost.idleUntil(() -> scanned.getText().toString().matches("Scanned (\\d+) of \\1"), 120000);

        System.out.println(activity.getSupportActionBar().getTitle());
        System.out.println(scanned.getText());
        System.out.println(((TextView) activity.findViewById(R.id.stat_text_view)).getText());
        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Waiting for thumbnails keeps blank cells out of the printout and the screenshot.
        AppHost.idleUntil(() -> AppHost.thumbnailsShown(grid), 20000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText());
        }
        final View notFound = activity.findViewById(R.id.not_found);
        if (notFound.getVisibility() == View.VISIBLE) System.out.println(((TextView) notFound).getText());

        final Bitmap screenshot = AppHost.screenshot(activity.getWindow().getDecorView());
        // The target folder must already exist. The finally block closes the stream even if
        // compress throws.
        final OutputStream out = new FileOutputStream("target/screenshot.png");
        try {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        activity.finish();
    }
}
