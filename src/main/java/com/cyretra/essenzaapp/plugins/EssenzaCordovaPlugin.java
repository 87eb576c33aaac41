/*
 * Maps each action name to one call on the activity, on the application or on WebViewCache. The
 * arguments are read in execute before anything is queued, so a JSONException from a missing
 * required argument leaves execute before any call is made. Each call is wrapped in a Runnable and
 * posted to the UI thread, and it answers the JavaScript side once, with success or error.
 * updateUserRoles takes its own path because its answer has to wait for a completion. An unknown
 * action returns false, which Cordova handles as an action this plugin does not provide.
 */
package com.cyretra.essenzaapp.plugins;

import com.cyretra.essenzaapp.EssenzaApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.fragments.WebViewCache;
import app.utils.Logger;
import bridge.ActivityListener;

/**
 * The "Essenza" plugin: the bridge from a module's JavaScript to the app. Each action is named
 * after the method it calls on the activity (ActivityListener) or on EssenzaApplication. The
 * arguments are read on the bridge thread, the call itself runs on the UI thread and answers
 * through the callback context once it has run.
 */
public class EssenzaCordovaPlugin extends CordovaPlugin {

    private static final String TAG = "Essenza.EssenzaCordovaPlugin";

    /**
     * Passed to module-scoped calls as pcmid. It stays 0 until setPartnerClientModuleId is called.
     */
    private int partnerClientModuleId;

    public void setPartnerClientModuleId(int partnerClientModuleId) {
        this.partnerClientModuleId = partnerClientModuleId;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Logger.debug(TAG, String.format("execute action: %s, PCMID: %s, args: %s", action, partnerClientModuleId, args));

        // Copies the field now, so a later setPartnerClientModuleId cannot change the id that an
        // already queued UI call uses.
        final int pcmid = partnerClientModuleId;
        final EssenzaApplication app = (EssenzaApplication) cordova.getActivity().getApplication();
        Runnable call;

        switch (action) {
            case "onModuleReady": {
                // optBoolean falls back to false when index 0 is missing or cannot be read as a
                // boolean. For example, args [] gives false.
                final boolean clearHistory = args.optBoolean(0, false);
                call = () -> listener().onModuleReady(pcmid, clearHistory);
                break;
            }
            case "setModuleLoading": {
                final boolean loading = args.optBoolean(0, false);
                call = () -> listener().setModuleLoading(pcmid, loading);
                break;
            }
            case "exitModule": {
                // The getString helper turns a missing entry or JSON null into a Java null, so
                // title and message may be null.
                final String title = getString(args, 0);
                final String message = getString(args, 1);
                final boolean refresh = args.optBoolean(2, false);
                call = () -> listener().exitModule(pcmid, title, message, refresh);
                break;
            }
            case "navigateToModuleById": {
                // Required argument: getInt throws JSONException when index 0 is missing or not a
                // number, and nothing is queued.
                final int id = args.getInt(0);
                call = () -> listener().navigateToModuleById(id);
                break;
            }
            case "navigateToModuleByAlias": {
                // Required here, unlike the helper: a missing index throws JSONException.
                final String alias = args.getString(0);
                call = () -> listener().navigateToModuleByAlias(alias);
                break;
            }
            case "setActionBarTitle": {
                final String title = getString(args, 0);
                call = () -> listener().setActionBarTitle(title);
                break;
            }
            case "refreshMenu":
                call = () -> listener().refreshMenu();
                break;
            case "shareContent": {
                final String message = getString(args, 0);
                final String imageUri = getString(args, 1);
                call = () -> listener().shareContent(message, imageUri);
                break;
            }
            case "openSupport":
                call = () -> listener().openSupport();
                break;
            case "openCommerceTransaction": {
                // Throws JSONException unless index 0 holds a JSON object.
                final JSONObject transaction = args.getJSONObject(0);
                call = () -> listener().openCommerceTransaction(transaction);
                break;
            }
            case "setSsoParams": {
                final String redirectUrl = getString(args, 0);
                final String authType = getString(args, 1);
                call = () -> listener().setSsoParams(redirectUrl, authType);
                break;
            }
            case "navigateBack":
                call = () -> listener().navigateBack();
                break;
            case "onPayloadUpdated":
                call = () -> listener().onPayloadUpdated();
                break;
            case "setShareText": {
                final String text = getString(args, 0);
                // Stored against the module id and not sent to the activity.
                call = () -> WebViewCache.setShareText(pcmid, text);
                break;
            }
            case "addUserRole": {
                final String role = args.getString(0);
                // The application was cast once above, before the switch. The role calls use it
                // and not listener().
                call = () -> app.addUserRole(role);
                break;
            }
            case "removeUserRole": {
                final String role = args.getString(0);
                call = () -> app.removeUserRole(role);
                break;
            }
            case "setUserData": {
                final String key = args.getString(0);
                final String value = getString(args, 1);
                call = () -> app.setUserData(key, value);
                break;
            }
            case "setUserId": {
                final String id = getString(args, 0);
                call = () -> app.setUserId(id);
                break;
            }
            case "setUserName": {
                final String name = getString(args, 0);
                call = () -> app.setUserName(name);
                break;
            }
            case "updateUserRoles": {
                // Answered from the completion, once the roles are changed (locally or by the
                // server), not when the call returns.
                final List<String> addList = getStringList(args, 0);
                final List<String> removeList = getStringList(args, 1);
                final boolean skipServer = args.optBoolean(2, false);
                // Runs on the UI thread like the other calls. success is passed as the completion
                // and is not sent here, so only an exception thrown synchronously by
                // updateUserRoles reaches fail.
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        app.updateUserRoles(addList, removeList, skipServer, callbackContext::success);
                    } catch (RuntimeException e) {
                        fail(action, callbackContext, e);
                    }
                });
                // Returns before the shared post below, which would otherwise send success as soon
                // as the call returns.
                return true;
            }
            default:
                Logger.warn(TAG, "Unknown action: " + action);
                // Returning false tells Cordova the action is not handled. No callback is sent
                // from here.
                return false;
        }

        // success is sent only after call.run() returns without a RuntimeException. A thrown one
        // goes to fail, so the page gets exactly one answer.
        cordova.getActivity().runOnUiThread(() -> {
            try {
                call.run();
                callbackContext.success();
            } catch (RuntimeException e) {
                fail(action, callbackContext, e);
            }
        });
        return true;
    }

    private ActivityListener listener() {
        // The cast happens inside the queued call. If the activity is not an ActivityListener, the
        // ClassCastException is raised there and reported through fail.
        return (ActivityListener) cordova.getActivity();
    }

    private static void fail(String action, CallbackContext callbackContext, RuntimeException e) {
        Logger.error(TAG, "Error running action " + action, e);
        // Falls back to toString when the exception has no message. For example, a
        // NullPointerException without text is sent as "java.lang.NullPointerException".
        callbackContext.error(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /**
     * The string at index, or null when it is missing or JSON null.
     */
    private static String getString(JSONArray args, int index) throws JSONException {
        return args.isNull(index) ? null : args.getString(index);
    }

    /**
     * The strings of the array at index, or null when it is missing or JSON null.
     */
    private static List<String> getStringList(JSONArray args, int index) throws JSONException {
        // Each element is read with getString. A value at index that is not an array throws
        // JSONException.
        if (args.isNull(index)) {
            return null;
        }
        JSONArray array = args.getJSONArray(index);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }
}
