package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import app.utils.Logger;

public class AppInfo {
    private static final String TAG = "AppInfo";

    /** The app's version code, 0 when it cannot be read. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? (int) PackageInfoCompat.getLongVersionCode(info) : 0;
    }

    /** The app's version name, "" when it cannot be read. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Could not read the package info.", e);
            return null;
        }
    }
}
