package jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyretra.essenzaapp.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

@RunWith(RobolectricTestRunner.class)
public class ActionBarShareTest {
    /**
     * Both fields are set inside the test; the server is stopped after it.
     */
    private ApiServer server;
    private MainActivity activity;

    @After
    public void stop() {
        server.stop();
    }

    /** Chooser title, then the shared intent's type, text and stream. */
    private String shared() {
        // Each call takes the next started activity off the shadow queue, so it reads exactly one
        // share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A missing extra prints as "null" through string concatenation, which the expected
        // strings rely on for the stream.
        return chooser.getStringExtra(Intent.EXTRA_TITLE) + "|" + send.getType() + "|"
                + send.getStringExtra(Intent.EXTRA_TEXT) + "|" + send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sharesThePayloadTextOnHomeAndWhatTheModuleGave() throws Exception {
        server = AppRun.startServer();
        activity = AppRun.launch().get();
        // Waits for the share item to turn visible before the first click.
        AppRun.waitFor(() -> ModuleBridge.menu(activity).findItem(R.id.action_share).isVisible(), 20000);
        String home = "Share via|text/plain|Join us on the membership app!|null";
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(home, shared());

        ModuleBridge.openModule(activity, "News");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Opening a module by itself keeps the home share text.
        assertEquals(home, shared());
        ModuleBridge.exec("setShareText", "[\"News of the week\"]");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals("Share...|text/plain|News of the week|null", shared());

        // shareContent starts the chooser on its own, with no menu click between.
        ModuleBridge.exec("shareContent", "[\"Look\", null]");
        assertEquals("Share...|text/plain|Look|null", shared());
        ModuleBridge.exec("shareContent", "[\"Look\", \"content://club/photo.png\"]");
        assertEquals("Share photo with...|image/*|Look|content://club/photo.png", shared());
    }
}
