package session;

import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import data.ModulePaths;

/**
 * A module is ready when the installed version is the one the payload lists and its files are on
 * disk.
 */
public class ModuleStatus {

    public static boolean isModuleReady(int moduleId) {
        MobileAppPayload payload = AppSession.getPayload();
        if (payload == null || payload.getPartnerClient() == null) {
            return false;
        }

        for (PartnerClientModule module : payload.getPartnerClient().getModules()) {
            if (module.getModuleID() == moduleId) {
                return AppState.getModuleVersion(moduleId) == module.getVersion()
                        && ModulePaths.getModuleFolder(moduleId).isDirectory();
            }
        }
        return false;
    }

    public static boolean areAllModulesRunnable() {
        MobileAppPayload payload = AppSession.getPayload();
        if (payload == null || payload.getPartnerClient() == null) {
            return false;
        }

        for (PartnerClientModule module : payload.getPartnerClient().getModules()) {
            if (!isModuleReady(module.getModuleID())) {
                return false;
            }
        }
        return true;
    }
}
