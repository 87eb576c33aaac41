/*
 * Eagerly created singleton whose getBuildNumber asks AppInfo with the session's context on each
 * call instead of caching the value.
 */
package build;

import session.AppSession;
import utils.AppInfo;

public class BuildInfo {
    private static final BuildInfo instance = new BuildInfo();

    public static BuildInfo getInstance() {
        return instance;
    }

    /** The app's version code, 0 before AppSession.init. */
    public int getBuildNumber() {
        return AppInfo.getVersionCode(AppSession.getContext());
    }
}
