package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.teldanex.mysymptoms.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (README): starts the cloud server stand-in, launches the launcher
 * activity as Android would, follows
 * each activity it starts in turn and writes a PNG of every screen it reaches to target/screens/.
 * Run only by the start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the first activity so that the server address property is already set
        // when any app code runs.
        server.CloudServer.start();
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop ends when settle sees no new activity started, so the last screen written is
        // the one the app stays on. The counter prefixes the file name so the files sort in
        // visiting order, for example "01-SplashActivity.png".
        for (int screen = 1; activity != null; screen++) {
            // Settling comes before drawing, so the picture shows the screen after its pending
            // work and timers have run.
            Intent next = settle(activity);
            String name = String.format("%02d-%s.png", screen, activity.getClass().getSimpleName());
            View view = activity.getWindow().getDecorView();
            // A view that was never laid out has width or height 0, and createBitmap rejects a
            // zero size, so 1×1 is the minimum.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screens/" + name);
            activity = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Lets the activity's work and timers run for up to ten seconds; returns the activity it
     * starts, if any.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        // 100 rounds of 100 ms give ten seconds of main-looper time. The real 20 ms sleep lets
        // other threads, such as the HTTP server, make progress in between.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity consumes the intent, so each started activity is seen only
            // once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
