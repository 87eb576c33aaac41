package base;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

import java.util.List;

/**
 * The one CordovaInterface of the app, shared by every module web view. init is called from the
 * activity's onCreate, so a recreated activity gets a fresh instance bound to it.
 */
public class AppCordovaInterface extends CordovaInterfaceImpl {

    /**
     * Null until init runs, so getInstance returns null before then.
     */
    private static AppCordovaInterface instance;

    private AppCordovaInterface(AppCompatActivity activity) {
        super(activity);
    }

    public static void init(Activity activity) {
        // Throws ClassCastException unless the activity is an AppCompatActivity. Each call
        // replaces the shared instance.
        instance = new AppCordovaInterface((AppCompatActivity) activity);
    }

    public static AppCordovaInterface getInstance() {
        return instance;
    }

    /**
     * The plugins declared in res/xml/config.xml.
     */
    public List<PluginEntry> getPluginEntries() {
        return Config.getPluginEntries();
    }

    /**
     * The preferences declared in res/xml/config.xml.
     */
    public CordovaPreferences getPreferences() {
        return Config.getPreferences();
    }
}
