package bridge;

import org.json.JSONObject;

/**
 * What a module can ask of the activity through the Essenza Cordova plugin. pcmid is the id of the
 * partner client module that made the call.
 */
public interface ActivityListener {

    void setActionBarTitle(String title);

    void refreshMenu();

    void openSupport();

    void navigateBack();

    void openCommerceTransaction(JSONObject transaction);

    void navigateToModuleByAlias(String alias);

    void navigateToModuleById(int id);

    void onPayloadUpdated();

    void exitModule(int pcmid, String title, String message, boolean refresh);

    /**
     * clearHistory and refresh are plain flags from the module. The interface gives them no
     * meaning, so each implementation defines it.
     */
    void onModuleReady(int pcmid, boolean clearHistory);

    void setModuleLoading(int pcmid, boolean loading);

    void setSsoParams(String redirectUrl, String authType);

    void shareContent(String message, String imageUri);
}
