/*
 * Boots the app's shared services and runs the module and asset download pipeline. onCreate sets
 * up logging, preferences, the session, the event bus, a Volley queue and the notification
 * channel. startDownloads then loads the saved user, asset versions and visited ids off the main
 * thread. tryStartDownloads, rerun on every AssetsEvent, waits until that state and the session
 * payload are both ready, then syncs roles and creates a ModuleManager with this class's
 * listeners. Each download result passes through checkDownloadsThen, which recomputes the loading
 * flag before calling the callbacks given to setCallbacks. User setters persist the whole state
 * each time.
 */
package com.cyretra.essenzaapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import com.google.gson.reflect.TypeToken;

import session.AppSession;
import session.AppState;

import edu.virginia.membership.R;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import events.AssetsEvent;

import events.DeviceRefreshedEvent;

import config.ModuleResult;

import listeners.LoadListener;

import app.notifications.NotificationHelper;

import app.utils.ColorUtils;
import app.utils.CrashReporter;
import app.utils.JsonUtils;
import app.utils.Logger;
import app.utils.ModuleManager;
import app.utils.ModuleManagerParams;
import app.utils.PreferenceStore;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The flags loading and modulesStarted are written both on the main thread and inside the
 * background step of checkDownloadsThen.
 */
public class EssenzaApplication extends Application {
    private static final String TAG = "EssenzaApplication";

    /**
     * Given to ModuleManager as the module-ready listener. onReady reruns the readiness check
     * before forwarding to moduleReadyCallback. onError only logs and reports: it does not reach
     * the callback or cancel the queue.
     */
    private class ModuleReadyListener implements LoadListener {
        @Override
        public void onError(final String message, final Throwable tr) {
            Logger.error("ModuleReadyListener", String.format("Error in onReady. Message: %s", message), tr);
            CrashReporter.logError("Error in ModuleReadyListener");
        }

        @Override
        public void onReady() {
            checkDownloadsThen(new Runnable() {
                @Override
                public void run() {
                    notifyModuleReady();
                }
            });
        }
    }

    /**
     * Unlike AssetFileDownloadListener, onReady here forwards to assetsReadyCallback without
     * checking that every asset is present.
     */
    private class AssetsReadyListener implements LoadListener {
        @Override
        public void onError(final String message, final Throwable tr) {
            Logger.error("AssetsReadyListener", String.format("Error in onReady. Message: %s", message), tr);
            CrashReporter.logError("Error in AssetsReadyListener");
        }

        @Override
        public void onReady() {
            checkDownloadsThen(new Runnable() {
                @Override
                public void run() {
                    notifyAssetsReady();
                }
            });
        }
    }

    /**
     * One instance serves as both the success and the error listener for module zip requests, so
     * it is passed twice in ModuleManagerParams.
     */
    private class ModuleFileDownloadListener implements Response.Listener<PartnerClientModule>, Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError exception) {
            Logger.error("ModuleFileDownloadRequestListener", "Error downloading module files. Message: " + exception.getMessage(), exception.getCause());
            CrashReporter.logError("Error downloading module files.");

            // Failures go through handleDownloadError, which tells moduleReadyCallback and cancels
            // every queued request.
            handleAssetDownloadFailure(exception);
        }

        @Override
        public void onResponse(final PartnerClientModule module) {
            // Processes the downloaded module and commits preferences in doInBackground.
            // onPostExecute brings the outcome back to the main thread for the callbacks.
            new AsyncTask<Void, Void, ModuleResult>() {
                @Override
                protected ModuleResult doInBackground(Void... voids) {
                    Logger.debug(TAG, String.format("Finished downloading module zip file: %s for module id: %s", module.getPackageName(), module.getModuleID()));

                    final ModuleResult result = moduleManager.processModuleFileDownloadComplete(module);
                    if (result.isSuccess()) {
                        Logger.debug("ModuleFileDownloadRequestListener", String.format("Module is runnable, saving state and calling onModuleReady(). Name: %s, PCMID: %s, MID: %s", module.getName(), module.getID(), module.getModuleID()));
                        // The version is recorded only on success, so a failed module keeps
                        // whatever version was stored before.
                        AppState.setModuleVersion(module.getModuleID(), module.getVersion());
                        saveState();
                    } else {
                        final String error = String.format("Error in processModuleFileDownloadComplete. Message: %s", result.getMessage());
                        Logger.error(TAG, error, result.getError());
                        CrashReporter.logError(error);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final ModuleResult result) {
                    // Both success and failure go through checkDownloadsThen, so loading is
                    // current when the callback or the error handler runs.
                    checkDownloadsThen(new Runnable() {
                        @Override
                        public void run() {
                            if (result.isSuccess()) {
                                notifyModuleReady();
                            } else {
                                handleDownloadError(result.getMessage(), result.getError());
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    private class AssetFileDownloadListener implements Response.Listener<Asset>, Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError exception) {
            Logger.error("AssetFileDownloadRequestListener", "Error downloading asset file. Message: " + exception.getMessage(), exception.getCause());
            CrashReporter.logError("Error downloading asset file");

            handleAssetDownloadFailure(exception);
        }

        @Override
        public void onResponse(final Asset asset) {
            // This map is what areAllAssetsDownloaded compares against, so it must be updated
            // before the check below.
            assetVersions.put(asset.getID(), asset.getVersion());
            saveState();

            checkDownloadsThen(new Runnable() {
                @Override
                public void run() {
                    // Each finished asset triggers this check, but the assetsReadyCallback fires only
                    // when the last outstanding asset lands.
                    if (AppSession.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {
                        notifyAssetsReady();
                    }
                }
            });
        }
    }

    /**
     * Set true only at the end of loadState. It gates tryStartDownloads, checkDownloadsThen,
     * allAssetsDownloaded and the role sync on DeviceRefreshedEvent.
     */
    private boolean initialized;
    /**
     * True from startDownloads until checkDownloadsThen finds work finished or disabled, or a
     * download fails. isReady reports its inverse.
     */
    private boolean loading;
    /**
     * Stops startModuleLoading from building a second ModuleManager. It is cleared on error and
     * when everything is ready.
     */
    private boolean modulesStarted;
    /**
     * One-shot guard for startDownloads. Nothing in this class sets it back to false.
     */
    private boolean started;
    private ModuleManager moduleManager;

    /**
     * Set by setCallbacks and cleared by clearCallbacks. While null, ready and error notifications
     * are dropped.
     */
    private LoadListener assetsReadyCallback;
    private LoadListener moduleReadyCallback;


    private RequestQueue downloadManager;

    /**
     * Maps asset ID to downloaded version. It is written on the main thread and read inside
     * background tasks, hence the concurrent map.
     */
    private ConcurrentHashMap<Integer, Integer> assetVersions;
    private User user;
    private Set<Integer> visitedPcmIds;

    private void notifyAssetsReady() {
        if (assetsReadyCallback != null) {
            assetsReadyCallback.onReady();
        }
    }

    /**
     * Called both after the saved state loads and on each AssetsEvent. It returns quietly until
     * both conditions hold, so whichever of the two arrives last starts the work.
     */
    private void tryStartDownloads() {
        if (!initialized) {
            return;
        }

        if (!AppSession.isPayloadReady()) {
            return;
        }

        // Roles are synced before module loading, so the device's roles are in place by the time
        // the ModuleManager is created.
        syncRolesFromDevice();
        startModuleLoading();
    }

    private void handleAssetDownloadFailure(final VolleyError exception) {
        handleDownloadError(exception.getMessage(), exception.getCause());
    }

    /**
     * Only moduleReadyCallback is told, even when an asset download failed.
     */
    private void handleDownloadError(final String message, final Throwable tr) {

        Logger.error(TAG, String.format("Error downloading file! Cancelling queue! Error: %s", message), tr);

        //notify delegate
        if (moduleReadyCallback != null) {
            moduleReadyCallback.onError(message, tr);
        }

        //cancel all requests tagged with this application
        downloadManager.cancelAll(this);

        // With loading false, isReady no longer reports work in progress after a failure.
        loading = false;
        // The cancelled downloads start again with a new ModuleManager on the next AssetsEvent,
        // such as the one a Retry's refresh brings.
        modulesStarted = false;
    }

    private void notifyModuleReady() {
        if (moduleReadyCallback != null) {
            moduleReadyCallback.onReady();
        }
    }

    /**
     * Replaces the user's roles with the device's roles. getPayload is used unguarded, so callers
     * first check isPayloadReady.
     */
    private void syncRolesFromDevice() {
        getUser().setRoleList(AppSession.getPayload().getDevice().getRolesArray());

        saveState();
        persistUser();
    }

    /**
     * Writes the three JSON entries that loadState reads back through PreferenceStore. getUser
     * never returns null, so a user is always written. commit writes synchronously, unlike apply.
     */
    private void saveState() {
        //create / retrieve shared preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        //serialize object and write to preferences
        editor.putString("User_Key", JsonUtils.toJson(getUser()));
        editor.putString("Asset_Versions_Key", JsonUtils.toJson(assetVersions));
        editor.putString("Visited_PCMIDS_Key", JsonUtils.toJson(visitedPcmIds));

        //save
        editor.commit();

        AppState.save();
    }

    /**
     * State is saved before the session is unloaded and the callbacks are dropped, so nothing
     * recorded so far is lost.
     */
    private void cleanUp() {
        //persist state before terminating
        saveState();

        //clear callbacks and listeners
        clearCallbacks();

        //unload session
        AppSession.unload();
        com.cyretra.essenzaapp.location.LocationTracker.stop();
        NotificationHelper.unregister();

        // Stopping the queue first keeps it from dispatching further requests while the remaining
        // ones are cancelled.
        downloadManager.stop();
        downloadManager.cancelAll(this);

        loading = false;
    }

    /**
     * Three outcomes. Downloads disabled: loading is cleared regardless of assets. Modules ready
     * and every asset version present: loading and modulesStarted are both cleared, so a later
     * tryStartDownloads builds a fresh ModuleManager. Otherwise loading is set to true. The
     * runnable then runs on the main thread in every case.
     */
    private void checkDownloadsThen(final Runnable runnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (AppSession.isDownloadDisabled()) {
                    loading = false;
                } else if (initialized && AppSession.isPayloadReady()
                        && AppSession.getPayload().getPartnerClient() != null
                        && AppState.areModulesReady()
                        && AppSession.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions)) {
                    loading = false;
                    modulesStarted = false;
                } else {
                    loading = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }.execute();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On API 26+ a channel's sound is fixed once the channel exists, so a later ringtone
            // choice takes effect only for a channel id that has not been created yet.
            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_ID", "Default", importance);
            notificationChannel.setDescription("All notifications for this app come in through this channel");

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            //now check for setting and set sound, if setting found
            final String SOUND_KEY = getString(R.string.pref_notificationRingtone);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String soundUri = prefs.getString(SOUND_KEY, null);
            // A missing or empty ringtone preference leaves the channel with the default sound.
            if(soundUri != null && !soundUri.isEmpty()) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(Uri.parse(soundUri), audioAttributes);
            }

            // Add the channel once it is fully configured
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void startModuleLoading() {
        //start module loading
        if (modulesStarted) {
            // modules already started.
            return;
        }

        // Set before ModuleManager.create, so a reentrant call returns early instead of creating a
        // second manager.
        modulesStarted = true;
        final ModuleFileDownloadListener listener = new ModuleFileDownloadListener();
        final AssetFileDownloadListener assetListener = new AssetFileDownloadListener();
        // The same assetVersions instance is passed on, so versions recorded by
        // AssetFileDownloadListener are held in the map given to the manager.
        moduleManager = ModuleManager.create(new ModuleManagerParams(downloadManager, this, listener, listener, assetListener, assetListener, new ModuleReadyListener(), assetVersions, new AssetsReadyListener()));
    }

    /**
     * Runs on a background thread from loadStateAsync. initialized is set last, so the gates that
     * check it open only after every field is assigned.
     */
    private void loadState() {
        //load user
        user = PreferenceStore.load("User_Key", new TypeToken<User>() {});
        // With no stored user, getUser supplies the default user later.
        if (user != null) {
            user.ensureRoleListPopulated();
        }

        //load versions
        assetVersions = PreferenceStore.load("Asset_Versions_Key", new TypeToken<ConcurrentHashMap<Integer, Integer>>() {});

        //load set of visited pcmids.
        final Set<Integer> preLoadedSet = PreferenceStore.load("Visited_PCMIDS_Key", new TypeToken<HashSet<Integer>>() {});
        // The JSON yields a plain HashSet, which is copied into a concurrent set. A null or empty
        // stored set leaves it empty.
        visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        //add each item from the preLoadedSet
        if (preLoadedSet != null && preLoadedSet.size() > 0) {
            visitedPcmIds.addAll(preLoadedSet);
        }

        if (assetVersions == null) {
            assetVersions = new ConcurrentHashMap<>();
        }

        if (visitedPcmIds == null) {
            visitedPcmIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        }

        initialized = true;
    }

    /**
     * loadState runs off the main thread. tryStartDownloads then runs on the main thread, the same
     * thread as the AssetsEvent handler.
     */
    private void loadStateAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                loadState();
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                tryStartDownloads();
            }
        }.execute();
    }

    /**
     * Passes the current user to CrashReporter so that crash reports carry it. Preference storage
     * is handled by saveState.
     */
    private void persistUser() {
        CrashReporter.setUser(user);
    }

    /**
     * Every addition rewrites the whole saved state, not just this set.
     */
    public void addVisitedPcmid(Integer pcmid){
        visitedPcmIds.add(pcmid);
        saveState();
    }

    /**
     * Uses the server path, so the local role list is not changed here. AppSession handles the
     * request.
     */
    public void removeUserRole(final String roleName) {
        updateUserRoles(null, Arrays.asList(roleName), false, null);
    }

    /**
     * Like setUserId and setUserName, saves all state and refreshes the crash reporter's user
     * after each change.
     */
    public void setUserData(String key, String value) {
        getUser().setData(key, value);
        saveState();
        persistUser();
    }

    public void setUserId(String userId) {
        getUser().setId(userId);
        saveState();
        persistUser();
    }

    public void setUserName(String userName) {
        getUser().setName(userName);
        saveState();
        persistUser();
    }

    /**
     * Either list may be null, as addUserRole and removeUserRole pass. On the local path the
     * completion runs synchronously after saving. Otherwise the completion goes to AppSession.
     */
    public void updateUserRoles(final List<String> addList, final List<String> removeList, final boolean skipUpdatingServerRoles, final Runnable completion) {
        if (skipUpdatingServerRoles) {
            Logger.debug(TAG, "skipUpdatingServerRoles is true, setting roles locally but not contacting the server.");
            //set user roles directly
            getUser().addRemoveUserRoles(addList, removeList);
            saveState();

            if (completion != null) {
                completion.run();
            }
        }
        else {
            //pass message on to AppSession for processing
            AppSession.updateUserRoles(addList, removeList, completion);
        }
    }

    public void addUserRole(final String roleName) {
        updateUserRoles(Arrays.asList(roleName), null, false, null);
    }

    /**
     * Same test as in checkDownloadsThen, without the modules-ready and download-disabled checks.
     * It is false until loadState has finished.
     */
    public boolean allAssetsDownloaded() {
        return initialized && AppSession.isPayloadReady()
                && AppSession.getPayload().getPartnerClient() != null
                && AppSession.getPayload().getPartnerClient().areAllAssetsDownloaded(assetVersions);
    }

    /**
     * Order matters. The crash reporter comes first, PreferenceStore is set up before loadState
     * uses it, and the queue exists before any download. No download starts here: that waits for
     * startDownloads.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //setup crash handling first
        CrashReporter.init(this);

        Logger.init(this);

        PreferenceStore.init(this);

        Logger.info(TAG, "STARTING EssenzaApplication.");

        ColorUtils.init(this);

        //register with the event bus
        de.greenrobot.event.EventBus.getDefault().register(this);

        //initialize the session
        AppSession.init(this);

        downloadManager = com.android.volley.toolbox.Volley.newRequestQueue(this);

        //then start up app state
        AppState.init(this);

        //register notification receiver
        NotificationHelper.register(this);

        createNotificationChannel();
    }

    /**
     * Each AssetsEvent retries the start. It does nothing until the saved state and the payload
     * are ready, and does not rebuild the manager while modulesStarted is set.
     */
    public void onEventMainThread(final AssetsEvent event) {
        tryStartDownloads();
    }

    @Override
    public void onTerminate() {
        Logger.info(TAG, "TERMINATING EssenzaApplication.");

        cleanUp();

        super.onTerminate();
    }

    /**
     * Replaces both callbacks at once. Passing null silences that notification.
     */
    public void setCallbacks(LoadListener moduleReadyCallback, LoadListener assetsReadyCallback) {
        this.moduleReadyCallback = moduleReadyCallback;
        this.assetsReadyCallback = assetsReadyCallback;
    }

    public void startDownloads() {
        // Already started.
        if (started) {
            return;
        }

        // Currently doing work already.
        if (loading) {
            return;
        }

        // loading is set before the async load, so isReady stays false while state is still
        // loading.
        loading = true;
        started = true;

        loadStateAsync();
    }

    /**
     * The user is replaced first, so setUserData below saves the default user with the access info
     * cleared. Cookie removal finishes asynchronously, and its result is only logged.
     */
    public void logout(final Runnable callback) {
        // Clear the local user object.
        user = User.getDefaultUser();

        // Clear web view cookies
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                Logger.debug(TAG, "Cookie removed: " + value);
            }
        });

        // Clear access info
        setUserData("SSO.Access.Info", null);

        AppSession.logout(callback);
    }

    public void clearCallbacks() {
        moduleReadyCallback = null;
        assetsReadyCallback = null;
    }

    /**
     * Lazily supplies the default user, so callers and saveState never see null.
     */
    public User getUser() {
        if (user == null) {
            user = User.getDefaultUser();
        }

        return user;
    }

    /**
     * Handle a DeviceRefreshedEvent.
     */
    public void onEventMainThread(final DeviceRefreshedEvent event) {
        if (!AppSession.isPayloadReady()) {
            Logger.warn(TAG, "Payload is not ready in DeviceRefreshedEvent, can not set roles from device.");
            return;
        }

        // Saving before the saved state has loaded would overwrite it with empty values.
        // tryStartDownloads syncs the roles once it has loaded.
        if (!initialized) {
            return;
        }

        syncRolesFromDevice();
    }

    /**
     * False while the payload is missing or a download cycle is still running.
     */
    public boolean isReady() {
        return AppSession.isPayloadReady() && !loading;
    }

    /**
     * Only the in-memory user is reset. The stored user stays until the next saveState.
     */
    public void resetUser() {
        user = User.getDefaultUser();
    }

    /**
     * Returns the live concurrent set, not a copy. It is null until loadState has run.
     */
    public final Set<Integer> getVisitedPcmIds() {
        return visitedPcmIds;
    }
}
