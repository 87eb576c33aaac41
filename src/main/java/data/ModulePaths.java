package data;

import java.io.File;

import session.AppSession;

/**
 * Where the files of each downloaded module live: &lt;filesDir&gt;/modules/&lt;moduleId&gt;.
 */
public class ModulePaths {

    /**
     * Only builds the path; the folder is not created. Needs AppSession.init first, since
     * getContext is null before it.
     */
    public static File getModuleFolder(int moduleId) {
        File modulesFolder = new File(AppSession.getContext().getFilesDir(), "modules");
        return new File(modulesFolder, String.valueOf(moduleId));
    }

    /**
     * The absolute path without its leading '/', ready for "file:///%s/%s".
     */
    public static String getModuleDirectory(int moduleId) {
        String path = getModuleFolder(moduleId).getAbsolutePath();
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
