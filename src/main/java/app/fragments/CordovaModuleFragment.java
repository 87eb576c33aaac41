/*
 * Hosts a module's local web app in a Cordova web view inside a fragment, using the partner client
 * module ID stored in its arguments. The view is built once the app payload is ready, either in
 * onCreateView or later through onPayloadAndFilesReady, and it loads the module's main file from
 * the module's directory on disk. A spinner covers the web view until onModuleReady marks the
 * module loaded in WebViewCache's per-module load state, which onResume, onPageFinished,
 * releaseWebView and persistState also read. Page starts are checked for SSO callback URLs, whose
 * results are stored as user data before the activity is asked to exit the module. Lifecycle
 * methods pass pause, resume and destroy on to the Cordova view, and a released view is either
 * cached or dropped.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;

import config.DebugFlags;

import session.AppSession;
import data.ModulePaths;

import edu.virginia.membership.R;

import base.AppCordovaInterface;

import java.util.HashMap;

import java.util.Map;
import java.util.Set;

import utils.AppInfo;
import app.utils.ColorUtils;
import app.utils.KeyboardHelper;
import app.utils.Logger;

import sso.SsoCallback;
import sso.SsoHelper;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaModuleFragment extends Fragment {

    /**
     * Shared by all instances; it starts from DebugFlags.DEBUG and DebugFragment flips it through
     * setWebDebuggingEnabled. It takes effect only when a fragment is constructed, since
     * enableWebViewDebugging runs in the constructor.
     */
    private static boolean webDebugEnabled = DebugFlags.DEBUG;
    private CordovaWebViewImpl webView;
    private FrameLayout webViewContainer;
    private ProgressBar loadingSpinner;
    private PartnerClientModule partnerModule;
    /**
     * Both are set by setSsoParams and stay null until then. authType picks the "saml" or "oauth"
     * branch in onPageStarted, and redirectUrl is handed to exitModule after a successful SSO
     * callback.
     */
    private String authType;
    private String redirectUrl;

    public CordovaModuleFragment() {
        enableWebViewDebugging();
    }

    /**
     * The module ID goes into the arguments Bundle, and getPartnerModule later resolves it to the
     * module object through the session payload.
     */
    public static CordovaModuleFragment newInstance(int partnerClientModuleId, boolean cacheWebview) {
        CordovaModuleFragment fragment = new CordovaModuleFragment();

        Bundle args = new Bundle();
        args.putInt("PartnerClientModuleId", partnerClientModuleId);
        args.putBoolean("ShouldCacheWebView", false);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the engine and initialises it with AppCordovaInterface's plugins and preferences. It then
     * installs the clients below and starts loading the module's main file.
     */
    private CordovaWebViewImpl createWebView() {
        final SystemWebViewEngine cdvSysWebViewEngine = createEngine();
        final SystemWebView cdvSysWebView = (SystemWebView) cdvSysWebViewEngine.getView();
        final CordovaWebViewImpl result = new CordovaWebViewImpl(cdvSysWebViewEngine);
        // init must come before loadUrl. It wires in the Cordova interface, the plugin entries and
        // the preferences, including the plugin that initWebView later fetches from the plugin
        // manager.
        result.init(AppCordovaInterface.getInstance(),
                AppCordovaInterface.getInstance().getPluginEntries(),
                AppCordovaInterface.getInstance().getPreferences());
        // Runs on each new view, so the module's files are read from disk rather than from an
        // earlier cached load.
        result.clearCache();

        // Replaces Cordova's chrome client so page console output goes to Logger under a tag that
        // carries the module ID.
        cdvSysWebView.setWebChromeClient(new SystemWebChromeClient(cdvSysWebViewEngine) {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                String logTag = "Essenza.CordovaModuleFragment" + "CordovaWebView.onConsoleMessage"
                                        + " PCMID:" + getPartnerModule().getID();
                String logMessage = String.format("line %s, sourceID %s: %s",
                                                        lineNumber, sourceID, message);
                Logger.debug(logTag, logMessage);
            }

            // Logs the console message without calling the parent implementation
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String logTag = "Essenza.CordovaModuleFragment" + "CordovaWebView.onConsoleMessage"
                                        + " PCMID:" + getPartnerModule().getID();
                String logMessage = String.format("%s from %s line %s. LogLevel: %s",
                                                            consoleMessage.message(),
                                                            consoleMessage.sourceId(),
                                                            consoleMessage.lineNumber(),
                                                            consoleMessage.messageLevel().name());

                // Errors and warnings are logged at warn level and all other levels at debug;
                // returning true tells the WebView the message has been handled.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        || consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Logger.warn(logTag, logMessage);
                } else {
                    Logger.debug(logTag, logMessage);
                }

                return true;
            }
        });

        cdvSysWebView.setWebViewClient(new SystemWebViewClient(cdvSysWebViewEngine) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // WebViewCache must return a state object for any module ID, because the result is
                // used without a null check. delayHideSpinner is set by onModuleReady(true), so
                // the first page finish after the module has loaded clears it and reveals the
                // view, and later page loads don't trigger this again.
                ModuleLoadState moduleLoadState = WebViewCache.getLoadState(getPartnerModule().getID());
                // Hide the delayed spinner only if the module is loaded
                if (moduleLoadState.isDelayHideSpinner() && moduleLoadState.isLoaded()) {
                    Logger.info("Essenza.CordovaModuleFragment", "Finished delayed hiding spinner");
                    moduleLoadState.setDelayHideSpinner(false);
                    showWebView();
                }
            }

            // Each page start is checked for an SSO callback URL, and only then is the SsoCallback
            // built here passed to SsoHelper.
            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SsoCallback ssoCallback = new SsoCallback() {

                    // Filled by onAccessInfo and written under SSO.Access.Info only when onSuccess
                    // runs afterwards; if it is still null then, that key is left as it was.
                    private String accessInfo = null;

                    // Both outcomes end the module through MainActivity.exitModule. An error
                    // passes "Error" and the error text, and a success passes an empty title and
                    // the redirectUrl from setSsoParams.
                    @Override
                    public void onError(String error) {
                        ((MainActivity) AppCordovaInterface.getInstance().getActivity()).exitModule(getPartnerModule().getID(), "Error", error, true);
                    }

                    @Override
                    public void onSuccess(Object valueMap) {
                        // valueMap must be a HashMap with String keys and values, or these casts
                        // throw. Each pair is copied into the application's user data before the
                        // module exits.
                        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) valueMap).entrySet()) {
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            getEssenzaApplication().setUserData(key, value);
                        }
                        if (accessInfo != null) {
                            getEssenzaApplication().setUserData("SSO.Access.Info", accessInfo);
                        }
                        ((MainActivity) AppCordovaInterface.getInstance().getActivity()).exitModule(getPartnerModule().getID(), "", redirectUrl, true);
                    }

                    @Override
                    public void onAccessInfo(String oauthAccessInfo) {
                        accessInfo = oauthAccessInfo;
                    }
                };

                final String openIdFlag = AppSession.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.With.OpenId");
                // A missing setting counts as OpenId, and only an explicit value other than "true"
                // turns it off: null gives true, "true" gives true, "false" gives false and "TRUE"
                // gives false.
                boolean usesOpenId = (openIdFlag == null || "true".equals(openIdFlag));

                // SAML callbacks always use the fixed key name given here. OAuth uses the key
                // named by SSO.OAuth.key.name and is skipped entirely when that setting is null or
                // empty, so no spinner is shown in that case.
                if ("saml".equals(authType) && SsoHelper.isCallbackUrl(url, usesOpenId) ) {
                    showSpinner();
                    SsoHelper.handleCallback(url, "cognito:username", usesOpenId, AppSession.getPayload().getDevice().getEssenzaUniqueId(), ssoCallback);
                } else if ("oauth".equals(authType) && SsoHelper.isCallbackUrl(url, usesOpenId)) {
                    String keyName = AppSession.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.key.name");
                    if (keyName != null && !keyName.isEmpty()) {
                        showSpinner();
                        SsoHelper.handleCallback(url, keyName, usesOpenId, AppSession.getPayload().getDevice().getEssenzaUniqueId(), ssoCallback);
                    }
                }
            }
        });

        // Makes the Cordova view fill whatever container it is later added to.
        cdvSysWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Appends the app marker to the default agent, giving "<default agent>
        // CyreTraApp/<version name>".
        cdvSysWebView.getSettings().setUserAgentString(
                String.format("%s CyreTraApp/%s", cdvSysWebView.getSettings().getUserAgentString(), AppInfo.getVersionName(getActivity()))
        );

        String moduleDirectory = ModulePaths.getModuleDirectory(getPartnerModule().getModuleID());
        String cordovaIndexUrl = String.format(
                "file:///%s/%s",
                moduleDirectory,
                getPartnerModule().getManifestObject().getMain());
        // Loading starts here, while the spinner stays up until onModuleReady or onPageFinished
        // shows the view.
        result.loadUrl(cordovaIndexUrl);

        return result;
    }

    /**
     * showWebView and showSpinner switch which of the two views is visible, so only one of them
     * shows at a time.
     */
    private void showWebView() {
        loadingSpinner.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    private void showSpinner() {
        loadingSpinner.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);
    }

    // Initialize and setup the webview
    private void initWebView() {
        Logger.debug("Essenza.CordovaModuleFragment", "In initWebView: module manifest 'main file': " + getPartnerModule().getManifestObject().getMain() );

        // With caching on, a view cached earlier for the same module ID is reused. A reused view
        // whose module has already loaded is shown at once; otherwise the spinner stays until
        // onModuleReady.
        if (shouldCacheWebView()) {
            webView = WebViewCache.get(getPartnerModule().getID());
        }

        if (webView == null) {
            Logger.debug("Essenza.CordovaModuleFragment", "webView is null, getting a new one.");
            webView = createWebView();
        } else {
            Logger.debug("Essenza.CordovaModuleFragment", "webView found in RAM, using it");
            if (WebViewCache.getLoadState(getPartnerModule().getID()).isLoaded()) {
                showWebView();
            }
        }

        SystemWebView systemWebView = (SystemWebView) webView.getEngine().getView();

        // Remove previous webview if it exists
        if (systemWebView.getParent() != null) {
            // A view can have only one parent and addView below throws if it is still attached, so
            // the old parent is emptied completely, for example a cached view still sitting in an
            // earlier fragment's container.
            final ViewGroup parent = (ViewGroup) systemWebView.getParent();
            parent.removeAllViews();
        }

        // Add the webview to the main frame
        webViewContainer.addView(systemWebView);

        // enable pinch zoom in webview
        if (getPartnerModule() != null && getPartnerModule().isAllowPinchZoom()) {
            WebSettings settings = systemWebView.getSettings();
            settings.setBuiltInZoomControls(true);
            // Pinch gestures zoom while the on-screen zoom buttons stay hidden.
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(true);
        }

        systemWebView.requestFocus();

        // The plugin registered under this name must be an EssenzaCordovaPlugin for the cast to
        // work; it is given this module's ID each time initWebView runs, including for a reused
        // cached view.
        EssenzaCordovaPlugin plugin = (EssenzaCordovaPlugin)webView.getPluginManager().getPlugin("Essenza");
        plugin.setPartnerClientModuleId(getPartnerModule().getID());

        // Only key-up events count, so each back press is acted on once. Back goes to the activity
        // only when the web view has no history left; otherwise false lets the event carry on to
        // the view's own handling.
        systemWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (!CordovaModuleFragment.this.webView.canGoBack()) {
                            Logger.debug("Essenza.CordovaModuleFragment",
                                    "Back button pressed. Start of webView history, passing the back button event to the activity.");

                            getActivity().onBackPressed();

                            return true;
                        }
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Runs from the constructor. setWebContentsDebuggingEnabled applies to every WebView in the
     * process and needs API 19, and it is only ever called with true here.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableWebViewDebugging() {
        if (webDebugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Returns without doing anything when the view, its engine or the engine's view is missing;
     * otherwise it calls the Android WebView's own onPause or onResume.
     */
    private void setWebViewPaused(boolean setPaused) {
        if (webView == null) {
            return;
        }

        if (webView.getEngine() == null) {
            return;
        }

        if (webView.getEngine().getView() == null) {
            return;
        }

        if (setPaused) {
            ((SystemWebView) webView.getEngine().getView()).onPause();
        } else {
            ((SystemWebView) webView.getEngine().getView()).onResume();
        }
    }

    /**
     * The view is kept in WebViewCache only when it exists, its module has loaded and caching is
     * on; otherwise the cache entry is removed. The field is then cleared and the container
     * emptied, which detaches the view so a cached one can be added to a later fragment.
     */
    private void releaseWebView() {
        boolean isModuleLoaded = WebViewCache.getLoadState(getPartnerModule().getID()).isLoaded();

        // save the webview to the cache
        if (webView != null && isModuleLoaded && shouldCacheWebView()) {
            WebViewCache.put(getPartnerModule().getID(), webView);
        }
        else {
            WebViewCache.remove(getPartnerModule().getID());
        }

        webView = null;

        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
        }
    }

    /**
     * Uses the same cache condition as releaseWebView but neither removes nor detaches anything,
     * so this fragment keeps using the view.
     */
    public void persistState() {
        if (webView != null && WebViewCache.getLoadState(getPartnerModule().getID()).isLoaded() && shouldCacheWebView())
            WebViewCache.put(getPartnerModule().getID(), webView);
    }

    // Call the corresponding events for the webview
    @Override
    public void onPause() {
        // handlePause(true) sends Cordova's pause event while keeping the engine's timers running;
        // setWebViewPaused then pauses the Android WebView itself.
        super.onPause();

        if (webView != null) {
            webView.handlePause(true);
            setWebViewPaused(true);
        }
    }

    @Override
    public void onResume() {
        // The page is resumed only when the payload is ready and the module has loaded. Every
        // other case shows the spinner, so a view that is still loading stays hidden until
        // onModuleReady.
        super.onResume();

        if (!getEssenzaApplication().isReady()) {
            Logger.debug("Essenza.CordovaModuleFragment", "In onResume but payload is not ready yet. Only showing the spinner and waiting for the onReady.");
            showSpinner();
        } else {
            if (webView != null && WebViewCache.getLoadState(getPartnerModule().getID()).isLoaded()) {
                webView.handleResume(true);
                setWebViewPaused(false);
            } else {
                showSpinner();
            }
        }

    }

    /**
     * Destroys the current view and drops its cache entry. Since webView is already null,
     * releaseWebView takes its removal branch and only empties the container; the next
     * onCreateView or onPayloadAndFilesReady builds a new view.
     */
    public void resetWebView() {
        // Hide the keyboard in case it's showing
        KeyboardHelper.hideKeyboard(getActivity());

        if (webView != null) {
            webView.handleDestroy();
        }
        webView = null;
        WebViewCache.remove(getPartnerModule().getID());
        releaseWebView();
    }

    /**
     * Resolved once from the argument ID through the session payload, then reused.
     */
    public PartnerClientModule getPartnerModule() {
        if (partnerModule == null) {
            int partnerClientModuleId = getArguments().getInt("PartnerClientModuleId");
            partnerModule = AppSession.getPayload().getPartnerClient().getPartnerClientModuleById(partnerClientModuleId);
        }

        return partnerModule;
    }

    /**
     * Marks the module loaded and, with caching on, stores the view. When showWebviewAfterFinishes
     * is false the view is shown now; when true the spinner stays until the next onPageFinished
     * clears the delay flag.
     */
    public void onModuleReady(boolean showWebviewAfterFinishes) {
        int moduleId = getPartnerModule().getID();
        Logger.debug("Essenza.CordovaModuleFragment", String.format("in onModuleReady, hiding loading and showing the webview. PCMID: %s", moduleId));

        ModuleLoadState moduleState = WebViewCache.getLoadState(getPartnerModule().getID());
        moduleState.setLoaded(true);

        // Persist the webview into RAM cache
        if (shouldCacheWebView()) {
            WebViewCache.put(getPartnerModule().getID(), webView);
        }

        moduleState.setDelayHideSpinner(showWebviewAfterFinishes);

        if (!showWebviewAfterFinishes) {
            showWebView();
        } else {
            Logger.info("Essenza.CordovaModuleFragment", "Delaying hiding the spinner");
        }
    }

    /**
     * Builds the view when onCreateView ran before the payload was ready; a non-null webView means
     * a view already exists, so nothing new is built.
     */
    public void onPayloadAndFilesReady() {
        if (webView != null) {
            Logger.debug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, not calling initWebView because the webview is already initialized.");
        } else {
            Logger.debug("Essenza.CordovaModuleFragment", "in onPayloadAndFilesReady, about to call initWebView now that we have a payload.");
            initWebView();
        }
    }

    /**
     * The prefix check ignores case, so "alert(1)" becomes "javascript:alert(1)" while
     * "JavaScript:alert(1)" is sent unchanged. webView must already exist.
     */
    public void runJavascript(String js) {
        if (!js.toLowerCase().startsWith("javascript:")) {
            js = String.format("javascript:%s", js);
        }

        Logger.debug("Essenza.CordovaModuleFragment", String.format("Sending javascript to the webview: %s", js));

        webView.loadUrl(js);
    }

    /**
     * true shows the spinner and false shows the web view.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            showSpinner();
        } else {
            showWebView();
        }
    }

    /**
     * Must be called before the callback page starts loading, or onPageStarted sees null values
     * and skips SSO handling.
     */
    public void setSsoParams(String redirectUrl, String authType) {
        this.authType = authType;
        this.redirectUrl = redirectUrl;
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical fragments can
     * return null. This will be called between onCreate(Bundle) and onActivityCreated.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not
     *                           add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_cordova_module, container, false);

        webViewContainer = view.findViewById(R.id.moduleWebViewPlaceholder);

        loadingSpinner = view.findViewById(R.id.module_loading);
        // SRC_IN keeps the spinner drawable's shape and replaces its color with the theme color.
        loadingSpinner.getIndeterminateDrawable().setColorFilter(ColorUtils.getThemeColor(),
                PorterDuff.Mode.SRC_IN);

        // No web view is built until the payload is ready; onPayloadAndFilesReady builds it later
        // in that case.
        if (!getEssenzaApplication().isReady()) {
            Logger.debug("Essenza.CordovaModuleFragment",
                    "In onCreateView but payload is not ready yet. Only showing the spinner and waiting for the onReady.");

            showSpinner();
        } else {
            // Announce the plugin version to the JS
            // This value is written only when the payload is already ready at view creation.
            getEssenzaApplication().setUserData("ES.CDVPlugin.version", "6");

            initWebView();
        }

        return view;
    }

    /**
     * Called when the fragment is no longer in use. This is called after onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        Logger.debug("Essenza.CordovaModuleFragment", "onDestroy()");

        super.onDestroy();

        // The destroy event is sent as a javascript: URL wrapped in try/catch, so a page without
        // Cordova's channel module logs to the console instead of throwing.
        if (webView != null) {
            // Send destroy event to JavaScript
            webView.loadUrl(
                    "javascript:try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            // End lifecycle event
            webView.loadUrl("about:blank");
            webView.handleDestroy();
        }

        releaseWebView();
    }

    /**
     * Needs the fragment to be attached, because getActivity() returns null otherwise.
     */
    private EssenzaApplication getEssenzaApplication() {
        return (EssenzaApplication) getActivity().getApplication();
    }

    /**
     * Uses the same preferences that createWebView passes to init.
     */
    private SystemWebViewEngine createEngine() {
        return new SystemWebViewEngine(getActivity(), AppCordovaInterface.getInstance().getPreferences());
    }

    /**
     * Read and flipped by DebugFragment's webview debugging toggle.
     */
    public static boolean isWebDebuggingEnabled() {
        return webDebugEnabled;
    }

    public static void setWebDebuggingEnabled(boolean value) {
        webDebugEnabled = value;
    }

    /**
     * Every caching decision in this class depends on this flag stored by newInstance.
     */
    private boolean shouldCacheWebView() {
        return getArguments().getBoolean("ShouldCacheWebView");
    }
}
