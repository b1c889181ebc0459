// The host's part of starting the program under Robolectric: it starts activities as the system
// would (created, resumed and focused), follows the activity that one starts, runs the main
// looper in real time and takes screenshots.
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    // Started activities that another has covered: stopped, as in a back stack, until finished.
    private static final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    private Launcher() {}

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        controllers.put(c.get(), c);
        return c.get();
    }

    /** Runs the main looper for ms of real time. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The activity that from has started, now started in its place, or null. from is paused and
     * stopped, and destroyed when its manifest entry keeps no history, else by finishAll.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> old = controllers.get(from);
            if (old != null) {
                old.pause().stop();
                stopped.add(from);
                ActivityInfo info = from.getPackageManager().getActivityInfo(from.getComponentName(), 0);
                if ((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) finish(from);
            }
            return start(cls, intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses, stops and destroys every activity still running. */
    public static void finishAll() {
        for (Activity a : new java.util.ArrayList<>(controllers.keySet())) finish(a);
    }

    /** Pauses, stops and destroys activity a, as Back does. */
    public static void finish(Activity a) {
        ActivityController<? extends Activity> c = controllers.remove(a);
        if (c != null) (stopped.remove(a) ? c : c.pause().stop()).destroy();
    }

    /** Draws view into a PNG file. */
    public static void screenshot(View view, File file) throws IOException {
        int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
