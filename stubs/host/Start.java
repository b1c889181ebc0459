// The start command: runs the program under Robolectric from MainActivity, as a launcher does,
// into each activity that it starts, with the main looper running in real time for -Dseconds
// (default 40). It prints the program's log and saves a PNG of each screen, and of each popup
// window open at the end, under target/screens/. Not part of the test run:
//   mvn -B test -Dtest=host.Start -Dseconds=40
package host;

import android.app.Activity;
import android.view.View;
import com.elrinia.trombone.GeoViewModel;
import com.elrinia.trombone.MainActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        long end = System.currentTimeMillis() + Long.getLong("seconds", 40) * 1000;
        Activity current = Launcher.start(MainActivity.class, null);
        int screen = 1;
        long shotAt = System.currentTimeMillis() + 2000;
        boolean atEnd = false;
        while (System.currentTimeMillis() < end) {
            Launcher.runFor(100);
            Activity next = Launcher.next(current);
            if (next != null) {
                current = next;
                System.out.println("[host] screen " + ++screen + ": " + current.getClass().getSimpleName());
                shotAt = System.currentTimeMillis() + 3000;
            }
            GeoViewModel model = GeoViewModel.Companion.created() ? GeoViewModel.get(current.getApplication()) : null;
            if (model != null && model.getAtEnd() != atEnd) {
                atEnd = !atEnd;
                System.out.println("[host] song " + model.getScore().getSongnum() + (atEnd ? " at its end" : " playing"));
            }
            if (shotAt != 0 && System.currentTimeMillis() >= shotAt) {
                shoot(current.getWindow().getDecorView(), screen + "-" + current.getClass().getSimpleName());
                shotAt = 0;
            }
        }
        List<View> windows = rootViews();
        for (int i = 0; i < windows.size(); i++) shoot(windows.get(i), "end-window" + i);
        Launcher.finishAll();
    }

    private static void shoot(View view, String name) throws Exception {
        File file = new File(SCREENS, name + ".png");
        Launcher.screenshot(view, file);
        System.out.println("[host] saved " + file);
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<View>) views.get(instance);
    }
}
