package app.utils;

import android.content.Context;

import java.io.File;

public class FileStorage {
    /**
     * The root under which assets (images/, tutorial/) and modules are stored.
     */
    public static File getAppDirectory(Context context) {
        // This is private internal storage. It needs no permission and is removed with the app.
        return context.getFilesDir();
    }
}
