package utils;

import android.content.Context;

import app.utils.ColorUtils;
import app.utils.Logger;
import app.utils.PreferenceStore;

/**
 * Makes sure the static helpers the activity uses are set up, whether or not the application has
 * done it already. Safe to call more than once.
 */
public class AppInitializer {
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (initialized || context == null) {
            return;
        }

        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Logger.init(appContext);
        PreferenceStore.init(appContext);
        ColorUtils.init(appContext);
        initialized = true;
    }
}
