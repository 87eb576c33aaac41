package app.utils;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.core.User;

/**
 * No crash service exists: errors, exceptions and uncaught crashes are recorded through Logger at
 * error level, tagged with the current user's id.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    private static boolean initialized;
    /**
     * volatile because the handler can run on any thread. It is null before setUser, and then it
     * is logged as "null".
     */
    private static volatile String userId;

    /**
     * Installs an uncaught exception handler that records the crash and then hands it on to the
     * previous handler. Repeat calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.error(TAG, String.format("[user %s] Uncaught exception in thread %s", userId, thread.getName()), throwable);
                // Handing the crash on lets the previous handler, usually the platform's, end the
                // process. Without it the crash would only be logged.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void logError(String message) {
        Logger.error(TAG, String.format("[user %s] %s", userId, message));
    }

    public static void logException(Throwable throwable) {
        Logger.error(TAG, String.format("[user %s] %s", userId, throwable), throwable);
    }

    public static void setUser(User user) {
        // A null user clears the id.
        userId = user != null ? user.getId() : null;
    }
}
