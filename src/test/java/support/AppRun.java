package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyretra.essenzaapp.MainActivity;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import edu.virginia.membership.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.api.ApiServer;

/**
 * Runs the app as the start does: the API stand-in at the port of the app's api_base_url setting,
 * then the launcher activity built from the manifest. Each test class runs in a JVM of its own
 * (pom), so the app's static state starts fresh in every class.
 */
public final class AppRun {
    private AppRun() {
    }

    public static ApiServer startServer() throws Exception {
        return startServer(Path.of("stubs/api/data"));
    }

    /** The stand-in serving the data in this folder (see copyData). */
    public static ApiServer startServer(Path data) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        // Only the port is taken from api_base_url; the server binds to localhost.
        ApiServer server = new ApiServer(URI.create(base).getPort(), data.toFile());
        server.start();
        return server;
    }

    /** A copy of the stand-in's data in a new folder, for a test that changes it. */
    public static Path copyData() throws IOException {
        Path from = Path.of("stubs/api/data");
        Path data = Files.createTempDirectory("api").resolve("data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk gives the start folder first: its relative path is empty, so this
                // first copy creates the data folder itself. Parents come before their children,
                // so every folder exists before its files are copied.
                Files.copy(file, data.resolve(from.relativize(file).toString()));
            }
        }
        return data;
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Lets the main looper run until the condition holds; false after timeoutMs, counted three
     * times over, since a loaded machine runs the app slower.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // For example, 20000 ms waits up to 60 s.
        return run(condition, 3 * timeoutMs);
    }

    /** Lets the main looper run for ms, for work that leaves nothing to wait on. */
    public static void settle(long ms) throws InterruptedException {
        // The condition is never true, so this always runs the full ms.
        run(() -> false, ms);
    }

    private static boolean run(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper so far; the sleep gives background threads
            // (server, pools) time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
