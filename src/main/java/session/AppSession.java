/*
 * Static-only session state. init must run before any request, since it sets the context, the base
 * URL and the queue. initialize then restores the stored EUID and sandbox flag. Every payload load
 * goes through loadPayload, which numbers each request; an answer whose number is no longer
 * current is ignored. unload invalidates pending answers and cancels queued work. Device
 * refreshes, logout and role updates reuse the same queue and update the payload's device in
 * place.
 */
package session;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.cyretra.essenzaapp.data.models.core.Device;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.utils.Logger;
import app.utils.PreferenceStore;
import de.greenrobot.event.EventBus;
import edu.virginia.membership.R;
import events.AssetsEvent;
import events.DeviceRefreshedEvent;
import events.LogoutCompleteEvent;
import events.PayloadErrorEvent;
import events.SandboxAppLoginErrorEvent;
import events.ThemeChangedEvent;
import requests.ApiRequest;
import stateevents.MenuRefreshEvent;
import stateevents.PayloadUpdateEvent;

/**
 * The session with the API: holds the current payload and the device id (EUID). Requests go
 * through one Volley queue and answer on the main thread; results are announced on the EventBus.
 */
public class AppSession {
    private static final String TAG = "AppSession";
    /**
     * add sets this tag on every request, so unload's cancelAll(REQUEST_TAG) stops all of them.
     */
    private static final String REQUEST_TAG = "AppSession";
    private static final String EUID_KEY = "EUID";
    private static final String SANDBOX_ENDED_KEY = "Sandbox_Ended";
    /**
     * Used in add as the socket timeout, with no retries.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final Gson gson = new Gson();

    private static Context context;
    private static String baseUrl;
    private static RequestQueue requestQueue;

    // Read from background threads (ModuleStatus, EssenzaApplication), written on the main thread.
    private static volatile MobileAppPayload payload;
    private static volatile String euid;
    /**
     * sandboxEnded is persisted under SANDBOX_ENDED_KEY. loading is true while a payload request
     * is pending, and refreshingDevice is true while a device GET is pending.
     */
    private static boolean sandboxEnded;
    private static boolean loading;
    private static boolean refreshingDevice;
    // Only the answer to the latest payload request counts; older answers are dropped.
    private static int payloadRequestCount;

    public static void init(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        // Keeps the application context when there is one, so the static field holds no activity.
        // Otherwise it falls back to the given context.
        context = appContext != null ? appContext : ctx;
        baseUrl = context.getString(R.string.api_base_url);
        requestQueue = Volley.newRequestQueue(context);
    }

    public static Context getContext() {
        return context;
    }

    public static String getApiUrl(String path) {
        // Plain concatenation: no separator is inserted, so baseUrl must end where path begins.
        return baseUrl + path;
    }

    /**
     * Restores the stored device id and whether the sandbox was ended.
     */
    public static void initialize() {
        euid = PreferenceStore.getString(EUID_KEY);
        sandboxEnded = PreferenceStore.getBoolean(SANDBOX_ENDED_KEY, false);
    }

    public static void startSession() {
        // A session is already loaded or loading, so a second request is not started.
        if (payload != null || loading) {
            return;
        }
        // postUpdate is false, and payload is null at this point, so a first load posts no
        // PayloadUpdateEvent.
        loadPayload(false, null, null);
    }

    public static void refreshPayload() {
        // No loading check here. A new request number is taken, so the answer to any earlier
        // pending load is ignored.
        loadPayload(true, null, null);
    }

    /**
     * With a payload, the device is fetched again (unread count, roles). Without one, a session is
     * started unless a load is already running.
     */
    public static void resumePayload() {
        if (payload == null) {
            startSession();
            return;
        }
        // Skips the refresh while one is already running, or before any EUID is known.
        if (refreshingDevice || euid == null) {
            return;
        }

        refreshingDevice = true;
        // MenuRefreshEvent is posted at both ends, with isRefreshingDevice true at the first and
        // false at the second.
        EventBus.getDefault().post(new MenuRefreshEvent());
        add(new ApiRequest<>(Request.Method.GET, "devices/" + Uri.encode(euid), payload, null, Device.class,
                new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        refreshingDevice = false;
                        // payload may have been cleared by unload. The device is then dropped, but
                        // the menu is still refreshed.
                        if (payload != null) {
                            payload.setDevice(device);
                            EventBus.getDefault().post(new DeviceRefreshedEvent());
                        }
                        EventBus.getDefault().post(new MenuRefreshEvent());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshingDevice = false;
                        Logger.warn(TAG, "Could not refresh the device: " + describe(error));
                        EventBus.getDefault().post(new MenuRefreshEvent());
                    }
                }));
    }

    public static void unload() {
        // Bumping the counter makes any pending payload answer stale. For example, a request
        // numbered 3 is ignored once the counter reads 4.
        payloadRequestCount++;
        payload = null;
        loading = false;
        // Cancelled Volley requests call neither listener, so both flags must be reset here or
        // they would stay true.
        refreshingDevice = false;
        if (requestQueue != null) {
            requestQueue.cancelAll(REQUEST_TAG);
        }
    }

    /**
     * Resets the device's roles on the server, then loads the payload again. The callback runs
     * whether or not this succeeds.
     */
    public static void logout(final Runnable callback) {
        // With no EUID there is nothing to reset on the server, so the payload is reloaded
        // directly.
        if (euid == null) {
            reloadAfterLogout(callback);
            return;
        }

        // The returned Device is not used; only success or failure matters.
        add(new ApiRequest<>(Request.Method.POST, "devices/" + Uri.encode(euid) + "/logout", payload, "{}", Device.class,
                new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        reloadAfterLogout(callback);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(TAG, "Logout failed: " + describe(error), error);
                        // On failure the payload is not reloaded and LogoutCompleteEvent is not
                        // posted, but the callback still runs.
                        EventBus.getDefault().post(new PayloadErrorEvent("Logout failed: " + describe(error), error));
                        run(callback);
                    }
                }));
    }

    private static void reloadAfterLogout(final Runnable callback) {
        // On success, LogoutCompleteEvent is posted and then the callback runs; on failure, only
        // the callback runs. If another load starts before this one answers, neither runs, because
        // stale answers return early.
        loadPayload(true, new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new LogoutCompleteEvent());
                AppSession.run(callback);
            }
        }, callback);
    }

    /**
     * Leaves the sandbox for good: from now on the payload is always the live one.
     */
    public static void endSandbox() {
        // Set before loadPayload, so this load already asks with sandbox=false.
        sandboxEnded = true;
        PreferenceStore.putBoolean(SANDBOX_ENDED_KEY, true);
        loadPayload(true, null, null);
    }

    /**
     * Changes the device's roles on the server. The completion runs whether or not this succeeds.
     */
    public static void updateUserRoles(List<String> add, List<String> remove, final Runnable completion) {
        if (euid == null) {
            Logger.warn(TAG, "No device id yet, cannot update the user roles.");
            run(completion);
            return;
        }

        JsonObject body = new JsonObject();
        // Null lists are sent as empty arrays. For example, add ["a"] with remove null gives
        // {"add":["a"],"remove":[]}.
        body.add("add", gson.toJsonTree(add != null ? add : new ArrayList<String>()));
        body.add("remove", gson.toJsonTree(remove != null ? remove : new ArrayList<String>()));

        add(new ApiRequest<>(Request.Method.POST, "devices/" + Uri.encode(euid) + "/roles", payload, body.toString(), Device.class,
                new Response.Listener<Device>() {
                    @Override
                    public void onResponse(Device device) {
                        if (payload != null) {
                            // The server's answer replaces the device in the current payload.
                            payload.setDevice(device);
                            EventBus.getDefault().post(new DeviceRefreshedEvent());
                        }
                        run(completion);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is only logged; no event is posted.
                        Logger.error(TAG, "Updating the user roles failed: " + describe(error), error);
                        run(completion);
                    }
                }));
    }

    public static boolean isPayloadReady() {
        return payload != null;
    }

    public static boolean hasCachedPayload() {
        return payload != null;
    }

    public static boolean isSandbox() {
        // The volatile field is read once, so the null check and the call use the same object.
        MobileAppPayload current = payload;
        return current != null && current.isSandbox();
    }

    public static boolean isRefreshingDevice() {
        return refreshingDevice;
    }

    public static boolean isDownloadDisabled() {
        MobileAppPayload current = payload;
        return current != null && current.getAppSettings() != null && current.getAppSettings().isDisableDownloads();
    }

    public static MobileAppPayload getPayload() {
        return payload;
    }

    public static String getEuid() {
        return euid;
    }

    /**
     * GET payload. A success stores the EUID and posts ThemeChangedEvent and AssetsEvent, plus
     * PayloadUpdateEvent when a payload was already loaded or postUpdate is set.
     */
    private static void loadPayload(final boolean postUpdate, final Runnable onSuccess, final Runnable onFailure) {
        // Pre-increment, so the first load is request 1 and unload's increments also count.
        final int requestNumber = ++payloadRequestCount;
        // The sandbox mode is captured when the request starts, so failure handling judges the
        // mode that was actually requested.
        final boolean sandboxRequest = !sandboxEnded;
        loading = true;

        // With no EUID the query has an empty euid=. The device's id is then taken from the answer
        // in onPayloadLoaded.
        String path = "payload?euid=" + Uri.encode(euid != null ? euid : "") + "&sandbox=" + sandboxRequest;
        // The current payload, which may be null, only supplies the X-Partner-Client header.
        add(new ApiRequest<>(Request.Method.GET, path, payload, null, MobileAppPayload.class,
                new Response.Listener<MobileAppPayload>() {
                    @Override
                    public void onResponse(MobileAppPayload response) {
                        // Example: two calls to refreshPayload take numbers 1 and 2. The answer to
                        // 1 arrives while the counter is 2 and is ignored, and loading stays true
                        // until request 2 answers.
                        if (requestNumber != payloadRequestCount) {
                            return;
                        }
                        onPayloadLoaded(response, postUpdate);
                        run(onSuccess);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (requestNumber != payloadRequestCount) {
                            return;
                        }
                        // loading is reset here only for the current request. On success,
                        // onPayloadLoaded resets it.
                        loading = false;
                        onPayloadFailed(error, sandboxRequest);
                        run(onFailure);
                    }
                }));
    }

    private static void onPayloadLoaded(MobileAppPayload response, boolean postUpdate) {
        // Checked before payload is overwritten: a non-null old payload means this load replaces
        // one.
        boolean reload = payload != null;
        payload = response;
        loading = false;

        // The stored EUID changes only when the answer carries a device with an id; otherwise the
        // previous one is kept.
        if (response.getDevice() != null && response.getDevice().getEssenzaUniqueId() != null) {
            euid = response.getDevice().getEssenzaUniqueId();
            PreferenceStore.putString(EUID_KEY, euid);
        }
        Logger.info(TAG, "Payload loaded. EUID: " + euid + ", sandbox: " + response.isSandbox());

        EventBus bus = EventBus.getDefault();
        bus.post(new ThemeChangedEvent());
        bus.post(new AssetsEvent());
        if (reload || postUpdate) {
            bus.post(new PayloadUpdateEvent());
        }
    }

    private static void onPayloadFailed(VolleyError error, boolean sandboxRequest) {
        String message = "Error loading the payload: " + describe(error);
        Logger.error(TAG, message, error);

        // Status is 0 when there was no HTTP answer, such as a timeout or no connection.
        int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
        // Only 401 or 403 on a sandbox request is reported as a sandbox login error. The same
        // codes on a live request, and every other failure, post PayloadErrorEvent.
        if (sandboxRequest && (status == 401 || status == 403)) {
            EventBus.getDefault().post(new SandboxAppLoginErrorEvent(message, error));
        } else {
            EventBus.getDefault().post(new PayloadErrorEvent(message, error));
        }
    }

    private static String describe(VolleyError error) {
        if (error.networkResponse != null) {
            // Gives "HTTP 404"-style text when the server answered. Otherwise it uses the error's
            // message, or its class name, such as "TimeoutError".
            return "HTTP " + error.networkResponse.statusCode;
        }
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    private static void add(Request<?> request) {
        request.setTag(REQUEST_TAG);
        // 15000 ms timeout and 0 retries; the backoff multiplier then has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        requestQueue.add(request);
    }

    private static void run(Runnable runnable) {
        // Lets callers pass null callbacks.
        if (runnable != null) {
            runnable.run();
        }
    }
}
