package app.fragments;

import org.apache.cordova.CordovaWebViewImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.utils.Logger;

/**
 * Per partner client module (pcmid): the cached web view, its load state and the text the module
 * asked to share. Used from the main thread.
 */
public class WebViewCache {
    private static final String TAG = "WebViewCache";

    /**
     * The three maps are keyed by pcmid and kept apart, so a module can have a load state or share
     * text without a web view.
     */
    private static final Map<Integer, CordovaWebViewImpl> webViews = new HashMap<>();
    private static final Map<Integer, ModuleLoadState> loadStates = new HashMap<>();
    private static final Map<Integer, String> shareTexts = new HashMap<>();

    public static synchronized CordovaWebViewImpl get(int pcmid) {
        return webViews.get(pcmid);
    }

    public static synchronized void put(int pcmid, CordovaWebViewImpl webView) {
        webViews.put(pcmid, webView);
    }

    /**
     * Drops the cached web view only; the load state and share text stay.
     */
    public static synchronized void remove(int pcmid) {
        // Nothing is destroyed here, unlike evict and clear.
        webViews.remove(pcmid);
    }

    /**
     * Never null: a fresh, not loaded state is created for a module seen for the first time.
     */
    public static synchronized ModuleLoadState getLoadState(int pcmid) {
        ModuleLoadState state = loadStates.get(pcmid);
        if (state == null) {
            state = new ModuleLoadState();
            loadStates.put(pcmid, state);
        }
        return state;
    }

    public static synchronized String getShareText(int pcmid) {
        return shareTexts.get(pcmid);
    }

    public static synchronized void setShareText(int pcmid, String text) {
        shareTexts.put(pcmid, text);
    }

    /**
     * Forgets one module: its web view, load state and share text.
     */
    public static synchronized void evict(int pcmid) {
        Logger.debug(TAG, "Evicting pcmid: " + pcmid);
        destroyIfParked(webViews.remove(pcmid));
        loadStates.remove(pcmid);
        shareTexts.remove(pcmid);
    }

    /**
     * Forgets every module except pcmid.
     */
    public static synchronized void retain(int pcmid) {
        Logger.debug(TAG, "Retaining only pcmid: " + pcmid);
        // The keys of all three maps are joined, so a module that has only a state or share text
        // is evicted too. Iterating a copy avoids a ConcurrentModificationException while evict
        // removes keys.
        Set<Integer> others = new HashSet<>(webViews.keySet());
        others.addAll(loadStates.keySet());
        others.addAll(shareTexts.keySet());
        for (Integer other : others) {
            // other is unboxed here, so the values are compared, not the Integer objects.
            if (other != pcmid) {
                evict(other);
            }
        }
    }

    /**
     * Forgets every module.
     */
    public static synchronized void clear() {
        Logger.debug(TAG, "Clearing all cached web views.");
        // Destroy runs before the maps are cleared, because clearing empties the values view.
        for (CordovaWebViewImpl webView : webViews.values()) {
            destroyIfParked(webView);
        }
        webViews.clear();
        loadStates.clear();
        shareTexts.clear();
    }

    /**
     * A dropped web view is destroyed when it is only parked here (detached from any layout). One
     * still inside a fragment's layout is left to that fragment, which destroys it in onDestroy.
     */
    private static void destroyIfParked(CordovaWebViewImpl webView) {
        // A null parent means the view is in no layout.
        if (webView != null && webView.getView().getParent() == null) {
            webView.handleDestroy();
        }
    }
}
