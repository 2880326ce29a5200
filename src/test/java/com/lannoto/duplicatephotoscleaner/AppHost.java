package com.lannoto.duplicatephotoscleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as a phone does it: the media store over a folder, SearchService bound, the
 * main looper run, started activities launched from their parceled intents.
 */
public class AppHost {

    public static MediaStoreProvider mediaStore(File folder) {
        final MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.index(folder);
        return provider;
    }

    public static SearchService bindSearchService() {
        final Application app = RuntimeEnvironment.getApplication();
        final SearchService service = Robolectric.setupService(SearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SearchService.class),
                service.onBind(new Intent(app, SearchService.class)));
        return service;
    }

    /**
     * Runs the main looper until done answers true, at most timeoutMillis of real time.
     */
    public static boolean idleUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Starts the activity that from asked for last, with its intent parceled as the system
     * passes it.
     */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> activityClass) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        final Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        if (!activityClass.getName().equals(delivered.getComponent().getClassName())) {
            throw new AssertionError("Started " + delivered.getComponent());
        }
        return Robolectric.buildActivity(activityClass, delivered).setup();
    }

    /**
     * Writes a JPEG photo of a pattern: stripes at angle degrees over a background of shade,
     * taken (modified) at time, padded to about 1 MB.
     */
    public static File photo(File folder, String name, int angle, int shade, long time) throws IOException {
        folder.mkdirs();
        final Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(shade, shade, shade));
        final Paint paint = new Paint();
        paint.setColor(Color.rgb(255 - shade, 40, 255 - shade));
        canvas.rotate(angle, 160, 120);
        for (int x = -400; x < 800; x += 80) canvas.drawRect(x, -400, x + 40, 800, paint);
        final File file = new File(folder, name);
        final OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Decoders stop at the JPEG's end, so padding makes a photo of about 1 MB.
            out.write(new byte[1 << 20]);
        } finally {
            out.close();
        }
        file.setLastModified(time);
        return file;
    }

    /**
     * True once every cell of grid shows its thumbnail.
     */
    public static boolean thumbnailsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.imageView)).getDrawable() == null) return false;
        }
        return true;
    }

    /**
     * The view drawn into a bitmap, as the screen shows it.
     */
    public static Bitmap screenshot(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
