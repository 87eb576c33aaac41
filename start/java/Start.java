import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyretra.essenzaapp.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stub.api.ApiServer;
import support.AppRun;

/**
 * The app's start (README): starts the API stand-in, launches the app from its manifest under
 * Robolectric as a device would (the Application, then the launcher activity), lets start-up
 * finish and writes a picture of the window to target/start.png. It asserts nothing.
 * -Dstart.seconds=N sets how long start-up may run (default 20).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Native graphics mode makes draw paint real pixels, and the paused looper mode is what lets
     * idleFor move the clock on.
     */
    @Test
    public void start() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            // start.seconds is a system property; the default of 20 runs the looper for 20000 ms.
            AppRun.settle(1000L * Integer.getInteger("start.seconds", 20));
            View window = activity.getWindow().getDecorView().getRootView();
            // The qualifiers fix the screen at 360x640 dp at xhdpi (2x), i.e. 720x1280 px.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The first frame starts the window's animations (the hero's cross-fade); a paused
            // looper's clock stands still, so it is moved on for them to finish before the picture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The second draw paints the finished animation state over the first frame in the same
            // bitmap.
            window.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Title: " + activity.getTitle() + "; picture: target/start.png");
        } finally {
            server.stop();
        }
    }
}
