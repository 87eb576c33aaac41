package utils;

import android.app.Activity;

import app.utils.Logger;

/**
 * Records the screen and activity on show. No analytics service exists, so they are logged and
 * kept.
 */
public class ScreenTracker {
    private static final String TAG = "ScreenTracker";
    private static final ScreenTracker instance = new ScreenTracker();

    private String screenName;
    private String activityName;

    public static ScreenTracker getInstance() {
        return instance;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
        Logger.info(TAG, "Screen: " + screenName);
    }

    public synchronized void trackActivity(Activity activity) {
        activityName = activity != null ? activity.getClass().getName() : null;
        Logger.info(TAG, "Activity: " + activityName);
    }
}
