package session;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.utils.PreferenceStore;

/**
 * The installed version of each downloaded module, kept in PreferenceStore. Written from
 * background threads, so the map is concurrent.
 */
public class AppState {
    private static final String MODULE_VERSIONS_KEY = "Module_Versions_Key";

    private static final Map<Integer, Integer> moduleVersions = new ConcurrentHashMap<>();

    public static void init(Context context) {
        Map<Integer, Integer> stored = PreferenceStore.load(MODULE_VERSIONS_KEY, new TypeToken<HashMap<Integer, Integer>>() {});
        moduleVersions.clear();
        if (stored != null) {
            moduleVersions.putAll(stored);
        }
    }

    public static void save() {
        PreferenceStore.putString(MODULE_VERSIONS_KEY, new Gson().toJson(moduleVersions));
    }

    public static void setModuleVersion(int moduleId, int version) {
        moduleVersions.put(moduleId, version);
    }

    /**
     * Returns -1 when no version of the module is installed.
     */
    public static int getModuleVersion(int moduleId) {
        Integer version = moduleVersions.get(moduleId);
        return version != null ? version : -1;
    }

    public static boolean areModulesReady() {
        return ModuleStatus.areAllModulesRunnable();
    }
}
