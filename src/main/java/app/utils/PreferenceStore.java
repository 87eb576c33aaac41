/*
 * Wraps one lazily bound SharedPreferences behind static getters and setters. init must run before
 * any read or write has an effect, and every call checks the shared field and logs a warning while
 * it is still null. Writes use apply, so they take effect in memory at once and reach disk
 * asynchronously. load adds Gson parsing on top of getString for typed values.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Static access to the app's default SharedPreferences, the same store EssenzaApplication writes
 * its Gson state into. Before init every read answers its default and writes are dropped.
 */
public class PreferenceStore {
    private static final String TAG = "PreferenceStore";

    private static SharedPreferences preferences;

    /**
     * Synchronized and guarded by the null check, so only the first call with a non-null context
     * binds the store; later calls, even with another context, change nothing. The application
     * context keeps the store from holding an activity.
     */
    public static synchronized void init(Context context) {
        if (preferences == null && context != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (preferences == null) {
            Logger.warn(TAG, "getBoolean before init, key: " + key);
            return defaultValue;
        }
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        if (preferences == null) {
            Logger.warn(TAG, "putBoolean before init, key: " + key);
            return;
        }
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        if (preferences == null) {
            Logger.warn(TAG, "getString before init, key: " + key);
            return null;
        }
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        if (preferences == null) {
            Logger.warn(TAG, "putString before init, key: " + key);
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Reads the Gson JSON stored under key; null when absent or unreadable.
     */
    public static <T> T load(String key, TypeToken<T> type) {
        String json = getString(key);
        // An empty string is treated like an absent key, so it never reaches Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            return new Gson().fromJson(json, type.getType());
        } catch (JsonParseException e) {
            Logger.error(TAG, "Could not read the value stored under " + key, e);
            return null;
        }
    }
}
