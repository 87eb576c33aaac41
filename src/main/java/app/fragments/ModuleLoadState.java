package app.fragments;

/**
 * Per-module web view state kept by WebViewCache: whether the module reported ready, and whether
 * the spinner waits for the next page finish before the web view is shown.
 */
public class ModuleLoadState {
    /**
     * Both flags start false, which is the state WebViewCache.getLoadState hands out for a module
     * seen for the first time.
     */
    private boolean loaded;
    private boolean delayHideSpinner;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isDelayHideSpinner() {
        return delayHideSpinner;
    }

    public void setDelayHideSpinner(boolean delayHideSpinner) {
        this.delayHideSpinner = delayHideSpinner;
    }
}
