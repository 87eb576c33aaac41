/*
 * Hosts the app's single content frame and decides which screen fills it: the home screen,
 * web-based module screens, and overlay screens such as settings, debug, notification history and
 * payment. Start-up runs from onCreate, which initializes the session and downloads, through
 * onResume, which registers for session callbacks and EventBus events. Every readiness signal
 * (payload, assets, module files) funnels into onStateChange, which enables the drawer, swaps in a
 * configured home page and opens a module requested by a notification. Overlays save the current
 * title in previousTitle and are undone by backFromOtherFragment. Module-to-module navigation uses
 * moduleBackStack, and two one-shot ids carry login redirects and notification requests across
 * asynchronous steps. Callbacks from module web content act only when their module id matches the
 * module fragment on screen.
 */
package com.cyretra.essenzaapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.core.PartnerClient;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;
import com.cyretra.essenzaapp.location.GeofenceManager;
import com.cyretra.essenzaapp.notifications.PushNotificationGcmListenerService;
import com.cyretra.essenzaapp.views.NavigationDrawerFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import edu.virginia.membership.R;

import java.util.ArrayList;

import base.AppCordovaInterface;
import activities.BaseActivity;
import bridge.ActivityListener;
import build.BuildInfo;
import config.DebugFlags;
import app.utils.CrashReporter;
import de.greenrobot.event.EventBus;
import events.LogoutCompleteEvent;
import events.PayloadErrorEvent;
import events.SandboxAppLoginErrorEvent;
import events.ThemeChangedEvent;
import app.fragments.BraintreeCommerceFragment;
import app.fragments.CordovaModuleFragment;
import app.fragments.DebugFragment;
import app.fragments.HomeFragment;
import app.fragments.NotificationHistoryActionbarUtility;
import app.fragments.RingtonePreferenceFragment;
import app.fragments.WalkthroughFragment;
import app.fragments.WebViewCache;
import listeners.CommerceTransactionListener;
import listeners.LoadListener;
import listeners.ModuleClickListener;
import session.AppSession;
import session.ModuleStatus;
import stateevents.MenuRefreshEvent;
import stateevents.PayloadUpdateEvent;
import support.SupportDialog;
import app.utils.ActionBarUtility;
import utils.AppInfo;
import utils.AppInitializer;
import app.utils.FragmentUtility;
import app.utils.KeyboardHelper;
import app.utils.Logger;
import utils.NotificationUtility;
import app.utils.PreferenceStore;
import utils.ScreenTracker;
import utils.ToolbarUtility;
import walkthrough.WalkthroughEvent;

import org.apache.cordova.Config;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from module web content through ActivityListener and drawer selections
 * through NavigationCallbacks, and turns both into fragment changes in the one content frame.
 */
public class MainActivity extends BaseActivity implements
        ActivityListener,
        NavigationDrawerFragment.NavigationCallbacks {

    private static final String LOG_TAG = "Essenza.MainActivity";
    /**
     * Key under which onSaveInstanceState stores the title and restoreState reads it back.
     */
    private static final String STATE_TITLE = "Essenza.MainActivity.Title";
    private static final String STATE_PREVIOUS_TITLE = "Essenza.MainActivity.Previous.Title";
    /**
     * Key in this activity's private preferences; a stored value of -1 or no entry means the
     * walkthrough has never been shown.
     */
    private static final String SAVED_WALKTHROUGH_VERSION_CODE = "Saved_Walkthrough_Version_Code";

    /**
     * Request code for the location permission; onRequestPermissionsResult matches it and forwards
     * every other code to the Cordova interface.
     */
    private static final int ASK_LOCATION_PERMISSION = 7329;

    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment navigationDrawerFragment;
    private View navigationDrawerContainer;
    /**
     * Title of the screen on display; it is saved across recreation and swapped with previousTitle
     * when an overlay opens or closes.
     */
    private CharSequence title;
    /**
     * Holds the title to restore when an overlay is popped, so only one level is kept;
     * backFromOtherFragment sets it back to null.
     */
    private CharSequence previousTitle;
    private Toolbar toolbar;
    /**
     * Gates the share and notification-history menu items in onPrepareOptionsMenu; the commerce
     * handler clears it while a payment is processing and backFromOtherFragment sets it again.
     */
    private boolean mainMenuEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateNotificationHistoryMenuItem returns
     * early when it is missing.
     */
    private Menu optionsMenu;
    /**
     * Set in onCreate and cleared by the first onResume, so the walkthrough check runs once per
     * created activity rather than on every resume.
     */
    private boolean firstResume = false;
    /**
     * Shared by the payload error dialog and the sandbox login error dialog, so at most one of
     * them is open at a time; their buttons clear it.
     */
    private boolean payloadErrorDialogShown = false;
    /**
     * Keeps ensureAssetsReady from registering listeners twice between a resume and the next
     * pause; releaseSession clears it.
     */
    private boolean assetsRequested = false;
    /**
     * Module id requested by a notification; -1 means none, and any value of 0 or below is ignored
     * by loadModuleFromNotificationIntentIfValid.
     */
    private int pendingNotificationModuleId = -1;
    /**
     * Module the user tried to open before being sent to login; -1 means none, and it is consumed
     * the first time any module exits.
     */
    private int loginRedirectModuleId = -1;
    /**
     * Previously shown modules, most recent at index 0; navigateToModule inserts at the front,
     * onBackPressed removes from the front, and exitModule empties it.
     */
    private ArrayList<PartnerClientModule> moduleBackStack = new ArrayList<>();

    /**
     * Locks the drawer and stores the current title before showing settings, and adds the fragment
     * to the back stack so backFromOtherFragment can pop it and restore both.
     */
    private void openSettings() {
        navigationDrawerFragment.lockDrawer();
        previousTitle = title;
        title = getString(R.string.titleSettings);
        setTitle(title);
        showFragment(new RingtonePreferenceFragment(), "Settings_Fragment", true);
    }

    /**
     * Obtained in onCreate once AppCordovaInterface is initialized; activity results, permission
     * results and saved state are passed through it.
     */
    private AppCordovaInterface cordova;

    /**
     * Saves the outgoing module's view state before the replace, then executes pending
     * transactions at once, so FragmentUtility queries made right after this call already see the
     * new fragment. Only overlays pass addToBackStack true; module fragments are replaced without
     * an entry, so going back between modules relies on moduleBackStack instead.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        saveModuleViewState();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        FragmentUtility.executePendingTransactions();
        invalidateOptionsMenu();
        updateToolbarAndDrawer();
    }

    /**
     * Asks about push first and then always moves on to the location prompt, so the two questions
     * come in a fixed order. Once the prompted flag is stored, later calls silently reapply the
     * saved choice. Nothing happens before the payload is ready.
     */
    private void askToAllowPushNotifications() {
        if (!AppSession.isPayloadReady()) return;
        if (PreferenceStore.getBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), false)) {
            Logger.info(LOG_TAG, "in askToAllowPushNotifications, already prompted, calling ensurePushNotificationAndSetupGcmListenerService and returning.");
            ensurePushNotificationAndSetupGcmListenerService();
            askToSendLocationToApi();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.pushNotifications_prompt_title)
                .setMessage(R.string.pushNotifications_prompt_text)
                .setPositiveButton(R.string.pushNotifications_allow_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores both the choice and the prompted flag, so this dialog never
                        // appears again on later calls.
                        PreferenceStore.putBoolean(getString(R.string.pref_allowPushNotifications), true);
                        PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), true);
                        dialog.dismiss();

                        //Continue with what the user selected
                        ensurePushNotificationAndSetupGcmListenerService();
                        askToSendLocationToApi();
                    }
                })
                .setNegativeButton(R.string.pushNotifications_block_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining push still leads to the location question, but
                        // ensurePushNotificationAndSetupGcmListenerService is skipped because its
                        // preference is false.
                        PreferenceStore.putBoolean(getString(R.string.pref_allowPushNotifications), false);
                        PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), true);
                        dialog.dismiss();
                        //Continue with the location prompt
                        askToSendLocationToApi();
                    }
                })
                .setCancelable(false);
        //Show the dialog
        AlertDialog dialog = builder.show();
        //Center align the messagetext
        TextView messageText = dialog.findViewById(android.R.id.message);
        // The dialog's message view is looked up only after show(), because an AlertDialog creates
        // its content views when it is shown.
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Shown only when the payload's app settings allow offline GPS. When they don't, nothing is
     * asked and no location provider is started here, even if the user agreed earlier.
     */
    private void askToSendLocationToApi() {
        if (!AppSession.isPayloadReady()) return;
        if (!AppSession.getPayload().getAppSettings().isAllowOfflineGPS()) {
            //Offline GPS location not allowed, not asking
            Logger.info(LOG_TAG,
                    "in askToSendLocationToApi, payload appSettings allowOfflineGPS==false, " +
                            "returning.");
            return;
        }

        if (PreferenceStore.getBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), false)) {
            Logger.info(LOG_TAG, "in askToSendLocationToApi, already prompted, calling ensureLocationPermissionAndSetupLocationProvider and returning.");
            ensureLocationPermissionAndSetupLocationProvider();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.sendLocationToApi_prompt_title)
                .setMessage(R.string.sendLocationToApi_prompt_text)
                .setPositiveButton(R.string.sendLocationToApi_allow_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the opt-in and the prompted flag before requesting the OS
                        // permission, so a later pass through this method goes straight to the
                        // permission check.
                        PreferenceStore.putBoolean(getString(R.string.pref_sendLocationToApi), true);
                        PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), true);
                        dialog.dismiss();

                        //Continue with what the user selected
                        ensureLocationPermissionAndSetupLocationProvider();
                    }
                })
                .setNegativeButton(R.string.sendLocationToApi_block_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores false, so
                        // ensureLocationPermissionAndSetupLocationProvider returns at its first
                        // check on every later call.
                        PreferenceStore.putBoolean(getString(R.string.pref_sendLocationToApi), false);
                        PreferenceStore.putBoolean(getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), true);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        //Show the dialog
        AlertDialog dialog = builder.show();
        //Center align the messagetext
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Undoes an overlay. It pops the back-stack entry that showFragment added, restores the drawer
     * and its selection, puts back the saved title, and turns the main menu back on after the
     * commerce handler's onProcessing turned it off. Calling it with no overlay on screen still
     * overwrites the title with previousTitle.
     */
    private void backFromOtherFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
        FragmentUtility.executePendingTransactions();
        navigationDrawerFragment.unlockDrawer();
        navigationDrawerFragment.syncSelection();
        title = previousTitle;
        previousTitle = null;
        setTitle(title);
        setMainMenuEnabled(true);
        invalidateOptionsMenu();
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * Play services error dialog with request code 9000, except on an emulator, where it only
     * logs. Any other problem finishes the activity.
     */
    private boolean checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int googleInternalResultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (googleInternalResultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(googleInternalResultCode)) {
                if(DebugFlags.isEmulator){
                    Logger.error(LOG_TAG, "Google play services are not there but they are not required (emulator) so exiting before showing the google error dialog!");
                    return false;
                }
                googleAPI.getErrorDialog(this, googleInternalResultCode, 9000).show();
            } else {
                Logger.error(LOG_TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void setMainMenuEnabled(boolean enabled) {
        mainMenuEnabled = enabled;
        invalidateOptionsMenu();
    }

    /**
     * Registers the module and asset listeners with the session manager once per resume; both
     * listeners lead to onStateChange.
     */
    private void ensureAssetsReady() {
        if (assetsRequested) return;
        assetsRequested = true;
        getSessionManager().setCallbacks(new ModuleReadyListener(), new AssetsReadyListener());
    }

    /**
     * Starts geofencing only when the user opted in and the OS permission is held. Without the
     * permission it asks the OS only when no rationale is expected, and returns either way. A
     * grant comes back through onRequestPermissionsResult, which calls this method again; that
     * second pass finds the permission and reaches GeofenceManager.start().
     */
    private void ensureLocationPermissionAndSetupLocationProvider() {

        if (!PreferenceStore.getBoolean(getString(R.string.pref_sendLocationToApi), false)) {
            return;
        }

        // Request Android OS permission
        if (GeofenceManager.lacksLocationPermission(this)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        ASK_LOCATION_PERMISSION);
            }
            return;
        }

        GeofenceManager.start();
    }

    /**
     * Requests POST_NOTIFICATIONS with request code 8000 only when the user opted in, push is
     * available and no rationale is expected. That code has no case of its own in
     * onRequestPermissionsResult, so its result goes to the Cordova interface.
     */
    private void ensurePushNotificationAndSetupGcmListenerService() {
        if (!PreferenceStore.getBoolean(getString(R.string.pref_allowPushNotifications), false)) return;

        if (PushNotificationGcmListenerService.isPushAvailable(this)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 8000);
        }
    }

    /**
     * Returns null when no payload exists; most callers check AppSession.isPayloadReady() first so
     * the chained calls on the result are reached only with a payload.
     */
    private PartnerClient getPartnerClient() {
        MobileAppPayload payload = AppSession.getPayload();
        if (payload == null) {
            return null;
        }
        return payload.getPartnerClient();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBarUtility.setStatusBarColor(drawerLayout);
    }

    /**
     * Activity-scoped private preferences, kept apart from the PreferenceStore values; they hold
     * only the walkthrough marker.
     */
    private SharedPreferences getPreferences() {
        return getPreferences(Context.MODE_PRIVATE);
    }

    private void setupDrawer() {
        // Needs the drawer views that onCreate looks up just before it is called.
        navigationDrawerFragment.setupNavigation(navigationDrawerContainer, drawerLayout, toolbar);
    }

    /**
     * Runs only on a fresh start; a recreated activity goes through restoreState and keeps the
     * fragments the system restored.
     */
    private void initializeSession() {
        AppSession.startSession();
        loadHome();
    }

    /**
     * Brings back the titles and Cordova state, then executes pending transactions so the restored
     * fragments can be found. The restored home and commerce fragments get new listener objects
     * tied to this activity instance.
     */
    private void restoreState(Bundle savedInstanceState) {
        cordova.restoreInstanceState(savedInstanceState);
        title = savedInstanceState.getCharSequence(STATE_TITLE);
        previousTitle = savedInstanceState.getCharSequence(STATE_PREVIOUS_TITLE);
        setTitle(title);
        FragmentUtility.executePendingTransactions();

        HomeFragment home = FragmentUtility.getHomeFragment();
        if (home != null) {
            home.setModuleClickListener(new NavigationItemListener());
        }

        BraintreeCommerceFragment commerce = FragmentUtility.getCommerceTransactionFragment();
        if (commerce != null) {
            commerce.setListener(new CommerceTransactionHandler());
        }
    }

    /**
     * Updates the badge only when the menu exists and the partner client includes a notification
     * history module.
     */
    private void updateNotificationHistoryMenuItem() {
        if (optionsMenu == null) return;

        if (!AppSession.isPayloadReady() || getPartnerClient() == null || !getPartnerClient().hasNotificationHistoryPartnerClientModule()) {
            return;
        }
        NotificationHistoryActionbarUtility.updateNotificationBadge(optionsMenu);
    }

    /**
     * Non-cancelable. Retry refetches the payload and returns to home through refresh(); Exit
     * finishes the activity. Both buttons clear the shared flag so a later error can show a dialog
     * again.
     */
    private void showPayloadErrorDialog() {
        if (payloadErrorDialogShown) return;
        payloadErrorDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_dialog_message));
        builder.setTitle(getString(R.string.error_dialog_title));
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.error_dialog_retry_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payloadErrorDialogShown = false;
                        dialog.dismiss();
                        refresh();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.error_dialog_exit_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payloadErrorDialogShown = false;
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void loadHome() {
        loadHomePage(false);
    }

    /**
     * Chooses between the local HomeFragment and a configured HomePage module. For example, with
     * the payload ready, a HomePage module ready and already on screen, and returningFromModule
     * false, it only closes the drawer. If the same user is returning from a module with a cached
     * payload, the local HomeFragment loads even though a HomePage module exists.
     */
    private void loadHomePage(boolean returningFromModule) {
        title = getResources().getString(R.string.title_home);
        setTitle(title);
        if (AppSession.isPayloadReady()) {
            navigationDrawerFragment.highlightHome();
        }

        //Returning from a module with a cached payload, load the local home fragment
        if (AppSession.isPayloadReady() && returningFromModule && AppSession.hasCachedPayload()) {
            loadHomeFragment();
            return;
        }

        //No HomePage module configured for this user, load the local home fragment
        if (!AppSession.isPayloadReady() || !getPartnerClient().hasHomePagePartnerClientModule(getSessionManager().getUser())) {
            loadHomeFragment();
            return;
        }
        //At this point we know HomePage is set in config
        if (getPartnerClient().getHomePagePartnerClientModule(getSessionManager().getUser()) == null || !ModuleStatus.isModuleReady(getPartnerClient().getHomePagePartnerClientModule(getSessionManager().getUser()).getModuleID())) {
            //HomePage is set in config but its not ready, show our localHome
            loadHomeFragment();
            return;
        }
        //At this point HomePage is set in config and is ready!
        //HomePage is set and is selected then close the drawer and stay on it
        if (FragmentUtility.isHomePageActive() && !returningFromModule) {
            // The HomePage module is already on screen, so closing the drawer is enough.
            drawerLayout.closeDrawer(navigationDrawerContainer);
        } else {
            //Not on HomePage but homePage exists and is ready, so load it
            loadModuleFragment(getPartnerClient().getHomePagePartnerClientModule(getSessionManager().getUser()), false);
        }

    }

    /**
     * Reuses the home fragment when it is already on screen. Otherwise a new one goes on the back
     * stack and the tracked screen name becomes "-2".
     */
    private void loadHomeFragment() {
        if (FragmentUtility.isHomeFragment()) {
            drawerLayout.closeDrawer(navigationDrawerContainer);
            return;
        }

        HomeFragment homeFragment = HomeFragment.newInstance(new NavigationItemListener());
        showFragment(homeFragment, "Home_Fragment", true);
        setCurrentModuleId(-2);
    }

    /**
     * Every module opened by the user or by a redirect goes through here with the back transition
     * enabled; only the HomePage module is loaded without it.
     */
    private void loadModule(PartnerClientModule partnerClientModule) {
        loadModuleFragment(partnerClientModule, true);
    }

    //Returns true if a module was loaded, false if not
    private boolean loadLoginRedirectModuleIfValid(int exitedPartnerClientModuleId) {
        if (loginRedirectModuleId <= 0) {
            //No redirect requested
            return false;
        }

        int loginRedirectPartnerClientModuleIdToOpen = loginRedirectModuleId;
        //Clear the redirect regardless of whether we actually redirect
        loginRedirectModuleId = -1;

        PartnerClientModule exitedPartnerModule = getPartnerClient().getPartnerClientModuleById(exitedPartnerClientModuleId);
        if (exitedPartnerModule == null) {
            Logger.warn(LOG_TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but moduleExited is null!");
            return false;
        }
        if (!"login".equalsIgnoreCase(exitedPartnerModule.getSystemType())) {
            //The module that was exited was NOT of system type login, so don't redirect
            Logger.debug(LOG_TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but login module isn't the one that exited");
            return false;
        }
        Logger.debug(LOG_TAG, String.format("In loadLoginRedirectModuleIfValid, loginRedirectPartnerClientModuleIdToOpen: %d, exitedPartnerClientModuleId: %d", loginRedirectPartnerClientModuleIdToOpen, exitedPartnerClientModuleId));
        //Does the module to redirect to exist, and does the user have access to it?
        PartnerClientModule partnerModuleToBeLoaded = getPartnerClient().getPartnerClientModuleById(loginRedirectPartnerClientModuleIdToOpen);
        if (partnerModuleToBeLoaded == null) {
            Logger.warn(LOG_TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but that module can't be found!");
            return false;
        }
        // Uses the same grant and deny check as loadModuleFragment, so a redirect never opens a
        // module that a direct tap would refuse.
        if (!getSessionManager().getUser().isInRoles(partnerModuleToBeLoaded.getRoleObject().getGrant(), partnerModuleToBeLoaded.getRoleObject().getDeny(), null)) {
            Logger.warn(LOG_TAG, "in loadLoginRedirectModuleIfValid with a pcmid, but they still don't have access to the module to redirect to!! (misconfig)");
            return false;
        }

        loadModule(partnerModuleToBeLoaded);
        return true;
    }

    /**
     * Does nothing for a null module. Shows a toast while the module's files are still loading. A
     * user without grant access but with view access is sent to login first; one with neither
     * stays where they are.
     */
    private void loadModuleFragment(PartnerClientModule partnerClientModule, boolean hasBackTransition) {
        if (partnerClientModule == null) {
            Logger.warn(LOG_TAG, "In loadModuleFragment, partnerClientModule passed is null!");
            return;
        }

        if (!ModuleStatus.isModuleReady(partnerClientModule.getModuleID())) {
            Toast.makeText(this, getString(R.string.toast_still_loading_module), Toast.LENGTH_LONG).show();
            return;
        }

        //No access but allowed to view it, so send the user to login first
        if (!getSessionManager().getUser().isInRoles(
                partnerClientModule.getRoleObject().getGrant(),
                partnerClientModule.getRoleObject().getDeny(), null)) {
            if (getSessionManager().getUser().isInRoles(partnerClientModule.getRoleObject().getView(), null, null)) {
                redirectToLogin(partnerClientModule);
            }
            return;
        }

        // The screen name is recorded even for the HomePage module, which otherwise skips the
        // title, visited-list and highlight steps below.
        setCurrentModuleId(partnerClientModule.getID());

        // The HomePage module keeps the home title set by loadHomePage and is not marked as
        // visited or highlighted in the drawer.
        if (!partnerClientModule.isHomePageSystemType()) {
            title = partnerClientModule.getName();
            setTitle(title);
            getSessionManager().addVisitedPcmid(partnerClientModule.getID());
            refreshDrawerState();
            navigationDrawerFragment.highlightModule(partnerClientModule.getID());
        }

        // The tag carries the module id, for example "Module_Fragment42", and the fragment is
        // replaced without a back-stack entry.
        String tag = "Module_Fragment" + Integer.toString(partnerClientModule.getID());
        CordovaModuleFragment fragment = CordovaModuleFragment.newInstance(partnerClientModule.getID(), hasBackTransition);
        showFragment(fragment, tag, false);
    }

    private void setCurrentModuleId(int id) {
        // The screen name is the module id as a string, or "-2" for the local home fragment.
        ScreenTracker.getInstance().setScreenName(Integer.toString(id));
    }

    /**
     * Consumes the id stored by processIntent. It is cleared before the payload check, so a
     * request that finds no payload is dropped, not retried. Its only caller, onStateChange,
     * reaches it after the payload, assets and modules are all ready. An id from onNewIntent is
     * picked up at the next onStateChange, such as the one onResume triggers.
     */
    private void loadModuleFromNotificationIntentIfValid() {
        int pcmid = pendingNotificationModuleId;
        if (pcmid <= 0) {
            //No pcmid was extracted from a notification intent, do nothing
            return;
        }
        //Clear so we don't try to load again
        pendingNotificationModuleId = -1;
        Logger.debug(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, pcmid: " + pcmid);
        if (!AppSession.isPayloadReady()) {
            Logger.warn(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, payload is not ready, can't load the module yet. Exiting.");
            return;
        }
        //Ready for the given partnerClientModuleId?
        PartnerClientModule partnerModuleToBeLoaded = AppSession.getPayload().getPartnerClient().getPartnerClientModuleById(pcmid);
        if (partnerModuleToBeLoaded == null) {
            Logger.warn(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, module not found for pcmid. Exiting.");
            return;
        }
        //Already on the given partnerClientModuleId?
        CordovaModuleFragment cordovaModuleFragment = FragmentUtility.getModuleFragment();
        // Does nothing when the requested module is already the one on screen, which avoids
        // reloading its web view.
        if (FragmentUtility.isModuleOrNotificationFragment() && cordovaModuleFragment != null && cordovaModuleFragment.getPartnerModule() != null && cordovaModuleFragment.getPartnerModule().getID() == pcmid) {
            Logger.info(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, already on pcmid from notification, so we won't do anything.");
            return;
        }

        //We need to load a module from notification, do we need to close any overlays?
        if (FragmentUtility.isMainFragment()) {
            Logger.info(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, on another fragment, calling backFromOtherFragment().");
            backFromOtherFragment();
        }

        Logger.info(LOG_TAG, "In loadModuleFromNotificationIntentIfValid, everything is ready, about to load pcmid: " + pcmid);
        loadModule(partnerModuleToBeLoaded);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Uses the same flag as the payload error dialog. Its only button returns to home, reloads the
     * home fragment's modules and turns the drawer back on.
     */
    private void showSandboxAppLoginError() {
        if (payloadErrorDialogShown) return;
        payloadErrorDialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sandbox_app_login_error_dialog_message));
        builder.setTitle(getString(R.string.error_dialog_title));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.sandbox_app_login_error_dialog_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                payloadErrorDialogShown = false;
                dialog.dismiss();
                loadHome();
                if (FragmentUtility.getHomeFragment() != null) {
                    FragmentUtility.getHomeFragment().loadModules();
                }
                navigationDrawerFragment.setDrawerEnabled(true);
                invalidateOptionsMenu();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Disables the drawer while the session manager logs out and re-enables it in the completion
     * runnable. The home fragment's updateVisibility is called with true before the logout and
     * with false when it completes.
     */
    private void logout() {
        if (!FragmentUtility.isHomeFragment()) {
            loadHome();
        }
        // loadHome shows the HomePage module instead of the home fragment when one is ready.
        HomeFragment home = FragmentUtility.getHomeFragment();
        if (home != null) {
            home.updateVisibility(true, getSessionManager().getUser());
        }
        navigationDrawerFragment.setDrawerEnabled(false);
        invalidateOptionsMenu();

        getSessionManager().logout(new Runnable() {
            @Override
            public void run() {
                // This will be run after the logout process is complete
                HomeFragment home = FragmentUtility.getHomeFragment();
                if (home != null) {
                    home.updateVisibility(false, getSessionManager().getUser());
                }
                navigationDrawerFragment.setDrawerEnabled(true);
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Refused while a payment form is shown. With addBackEntry true the current module fragment
     * must exist, since its module goes to the front of moduleBackStack. The cached web view of
     * the module being left is evicted, and the notification history overlay is closed before the
     * new module loads.
     */
    private void navigateToModule(PartnerClientModule partnerClientModule, boolean addBackEntry) {
        if (FragmentUtility.isCommerceTransactionFragment()) {
            Logger.warn(LOG_TAG, "In navigateToModule but we are on the commerce transaction fragment! Cannot navigateToModule while entering commerce data.");
            return;
        }
        if (addBackEntry) {
            moduleBackStack.add(0, FragmentUtility.getModuleFragment().getPartnerModule());
        }
        if (FragmentUtility.isModuleOrNotificationFragment()) {
            WebViewCache.evict(FragmentUtility.getModuleFragment().getPartnerModule().getID());
        }
        KeyboardHelper.hideKeyboard(this);
        //Back out of the notification history before loading the module
        if (FragmentUtility.isNotificationHistoryShown()) {
            backFromOtherFragment();
        }
        loadModule(partnerClientModule);
    }

    /**
     * Only the first call ever returns true: it stores the current version code and every later
     * call finds a saved value. Example: after a fresh install the saved value is -1, so code 57
     * is stored and the walkthrough shows; on later launches 57 is found and it does not. The
     * commit() is synchronous, so the marker is written before the walkthrough opens.
     */
    private boolean needsWalkthrough() {
        if (!WalkthroughEvent.enabled) return false;
        SharedPreferences preferences = getPreferences();
        int currentVersionCode = -1;
        int savedVersionCode = preferences.getInt(SAVED_WALKTHROUGH_VERSION_CODE, -1);
        if (savedVersionCode == -1) {
            //Need to show the walkthrough for the first time and save the current version code so we won't show again for future versions
            currentVersionCode = AppInfo.getVersionCode(this);
            Logger.info(LOG_TAG, String.format("In needsWalkthrough, code not found, saving in preferences and showing walkthroughs! Current version code: %d", currentVersionCode));
            preferences.edit().putInt(SAVED_WALKTHROUGH_VERSION_CODE, currentVersionCode).commit();
            return true;
        }
        //If the code was previously saved, don't show the walkthrough again
        Logger.info(LOG_TAG, String.format("In needsWalkthrough, found a previous code, not showing walkthroughs. Code found: %s", savedVersionCode));
        return false;
    }

    /**
     * Disables the drawer before the prompts. onStateChange re-enables it only when assets and
     * module files are also ready, so a payload alone never unlocks navigation. onPayloadUpdated
     * already calls onStateChange once, and the second call at the end runs after the action bar
     * has been styled and shown.
     */
    private void onPayloadReady() {
        Logger.debug(LOG_TAG, "In onPayloadReady...");
        onPayloadUpdated();
        updateToolbarAndDrawer();
        getSupportActionBar().show();
        navigationDrawerFragment.setDrawerEnabled(false);
        askToAllowPushNotifications();
        onStateChange();
    }

    private void showHelp() {
        new WalkthroughFragment().show(getSupportFragmentManager(), "Walkthrough_Fragment");
    }

    /**
     * Common target of payload, asset and module readiness callbacks, so it must tolerate being
     * called in any order and many times. Each missing condition returns early. Drawer items are
     * rebuilt as soon as assets exist, even if modules are not yet runnable. Overlays keep the
     * drawer locked, a local home is replaced by a configured HomePage module, and a pending
     * notification module opens last.
     */
    private void onStateChange() {
        if (!AppSession.isPayloadReady()) {
            Logger.debug(LOG_TAG, "onStateChange: payload not ready");
            return;
        }
        if (!getSessionManager().allAssetsDownloaded()) {
            Logger.debug(LOG_TAG, "onStateChange: assets not ready");
            return;
        }
        refreshDrawerState();
        if (!ModuleStatus.areAllModulesRunnable()) {
            Logger.debug(LOG_TAG, "onStateChange: modules not all runnable");
            return;
        }

        Logger.debug(LOG_TAG, "in onStateChange: everything is ready, enabling the drawer stuff");
        if (FragmentUtility.isHomeFragment() || FragmentUtility.isHomePageActive()) {
            navigationDrawerFragment.highlightHome();
        }
        navigationDrawerFragment.setDrawerEnabled(true);
        if(FragmentUtility.isMainFragment()){
            navigationDrawerFragment.lockDrawer();
        }

        MainActivity.this.invalidateOptionsMenu();

        if (getPartnerClient().hasHomePagePartnerClientModule(getSessionManager().getUser()) && FragmentUtility.isHomeFragment()) {
            Logger.debug(LOG_TAG, "onStateChange: loading system home module");
            loadHome();
        }

        // reload the webview
        if (FragmentUtility.isModuleOrNotificationFragment()) {
            // The module on screen was loaded before its files or payload were final, so it is
            // told to reload now.
            FragmentUtility.getModuleFragment().onPayloadAndFilesReady();
        }
        //Open a module requested by a notification intent, if any
        loadModuleFromNotificationIntentIfValid();
    }

    /**
     * Undoes the resume-time registrations, so session callbacks and EventBus handlers run only
     * while the activity is resumed, and the next onResume can register again.
     */
    private void releaseSession() {
        getSessionManager().clearCallbacks();
        EventBus.getDefault().unregister(this);
        assetsRequested = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the titles are saved here; the fragments and Cordova state are restored by the
        // framework and restoreState.
        outState.putCharSequence(STATE_TITLE, title);
        outState.putCharSequence(STATE_PREVIOUS_TITLE, previousTitle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies only when a module or notification history fragment is on screen; other fragments
     * have no state to persist.
     */
    private void saveModuleViewState() {
        if (!FragmentUtility.isModuleOrNotificationFragment()) return;

        CordovaModuleFragment fragment = FragmentUtility.getModuleFragment();
        if (fragment == null) return;
        fragment.persistState();
    }

    /**
     * Always ends on home: the home fragment, or the HomePage module when one is configured and
     * ready. The whole web view cache is dropped, so no module content survives a logout or
     * refresh.
     */
    private void refreshAfterLogout() {
        if (!FragmentUtility.isHomeFragment()) {
            loadHome();
        }
        HomeFragment home = FragmentUtility.getHomeFragment();
        if (home != null) {
            home.updateVisibility(true, getSessionManager().getUser());
        }

        // Only onStateChange, the logout completion runnable and the sandbox error dialog turn the
        // drawer back on.
        navigationDrawerFragment.setDrawerEnabled(false);
        invalidateOptionsMenu();

        WebViewCache.clear();
    }

    /**
     * Acts only on the action "NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", compared without case.
     * Bundle.getInt returns 0 for a missing key, and 0 counts as "no module" later. The
     * notification is dismissed by its id straight away; the module opens later, in onStateChange.
     */
    private void processIntent(Intent intent) {
        if (intent == null) {
            Logger.debug(LOG_TAG, "processIntent: intent null, exiting processIntent");
            return;
        }

        Logger.debug(LOG_TAG, "processIntent: action: " + intent.getAction());

        if (intent.getAction() == null ||
                !intent.getAction().equalsIgnoreCase("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY")) {
            Logger.debug(LOG_TAG, "processIntent: intent action is not one we care about, exiting processIntent.");
            return;
        }

        if(intent.getExtras()==null){
            Logger.debug(LOG_TAG, "processIntent: extras are null, exiting processIntent");
            return;
        }

        //A notification asks to open a module right away
        pendingNotificationModuleId = intent.getExtras().getInt("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");
        Logger.info(LOG_TAG, "processIntent: intent is from notification, pcmid to open: " + pendingNotificationModuleId);

        int notificationId = intent.getExtras().getInt("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY");
        Logger.info(LOG_TAG, "processIntent: notificationId: " + notificationId);
        NotificationUtility.dismissNotification(notificationId, MainActivity.this);
    }

    /**
     * With no login module configured, an error dialog is shown. If a login module exists but the
     * user lacks access to it, nothing happens beyond a log line. Otherwise the target is
     * remembered, and exitModule opens it once the login module exits.
     */
    private void redirectToLogin(PartnerClientModule partnerClientModuleToLoad) {
        PartnerClientModule loginModule = getPartnerClient().getPartnerClientModuleBySystemType("login", getSessionManager().getUser());
        if (loginModule == null) {
            showAlertDialog("Error", "There is a configuration error preventing you from accessing this feature.");
            return;
        } else if (!getSessionManager().getUser().isInRoles(loginModule.getRoleObject().getGrant(), loginModule.getRoleObject().getDeny(), null)) {
            Logger.warn(LOG_TAG, "In redirectToLogin and login module is not null, BUT they don't have access to it for some reason. Most likely bad config.");
            return;
        }

        //The login module is accessible, so set the redirect and load the login
        //When the login module is exited the app will open the PCM the user tried to open
        loginRedirectModuleId = partnerClientModuleToLoad.getID();
        showAlertDialog("Login Required", "To access this feature, you must first login.");
        loadModule(loginModule);
    }

    /**
     * Requests a new payload and returns to home with the web view cache cleared; the rest follows
     * when the payload update event arrives.
     */
    private void refresh() {
        AppSession.refreshPayload();
        refreshAfterLogout();
    }

    private void resumeSession() {
        AppSession.resumePayload();

        invalidateOptionsMenu();
    }

    /**
     * Handles a payload that is already available right away, which covers a payload that loaded
     * while the activity was paused and a recreated activity. The walkthrough check runs only on
     * the first resume after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkGooglePlayServices();

        ensureAssetsReady();

        if(AppSession.isPayloadReady()) {
            onPayloadReady();
        }

        EventBus.getDefault().register(this);

        resumeSession();
        if (firstResume) {

            if (needsWalkthrough()) {
                showHelp();
            }
            firstResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every resume registers its listeners and EventBus subscription again, so they must be
        // released here to keep them from piling up.
        releaseSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so later badge updates and colour changes can reach the menu outside the menu
        // callbacks.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        updateToolbarAndDrawer();
        return super.onCreateOptionsMenu(menu);
    }

    private void updateToolbarAndDrawer() {
        ActionBarUtility.applyActionbarColors(optionsMenu, drawerLayout);
        ToolbarUtility.applyStyle(toolbar);
    }

    /**
     * The image is passed as a content URI string and the text rides along as EXTRA_TEXT.
     */
    private void shareImage(String uri, String message) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        sharingIntent.setType("image/*");
        startActivity(Intent.createChooser(sharingIntent, "Share photo with..."));
    }

    /**
     * Starts from the payload's default share text. The shown module's own share text replaces it
     * when it is non-empty, and the chooser title then becomes "Share...". The share item is
     * visible only when the payload is ready, so the payload read here exists.
     */
    private void share() {
        String title = getString(R.string.share_title);
        String message = AppSession.getPayload().getAppSettings().getDefaultShareText();

        if (FragmentUtility.isModuleOrNotificationFragment()) {
            int moduleID = FragmentUtility.getModuleFragment().getPartnerModule().getID();
            String returnedMessage = WebViewCache.getShareText(moduleID);

            if ((returnedMessage != null) && !returnedMessage.isEmpty()) {
                message = returnedMessage;
                title = "Share...";
            }
        }

        shareText(title, message);
    }

    private void shareText(String title, String message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any menu action so it does not stay over a dialog, chooser
        // or overlay.
        KeyboardHelper.hideKeyboard(this);
        switch (item.getItemId()) {
            case R.id.action_notification_history:
                showNotificationHistory();
                break;
            case R.id.action_share:
                share();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the shown dialog so callers such as showAboutDialog can restyle its message view
     * after it is shown.
     */
    private AlertDialog showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.alert_dialog_default_ok_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        //Show the dialog
        AlertDialog dialog = builder.show();

        //Center align the messagetext
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        return dialog;
    }

    /**
     * Builds the about text from the build number, the version name with "r" appended, the
     * device's unique id when a payload exists, a sandbox marker and the user's roles, one per
     * line, by turning ", " into line breaks.
     */
    private void showAboutDialog() {
        String version = Integer.toString(BuildInfo.getInstance().getBuildNumber());
        String versionName = AppInfo.getVersionName(this);

        String verString = getString(R.string.about_dialog_message, version, versionName+"r");

        if (AppSession.isPayloadReady()) {
            verString += "\n" + AppSession.getPayload().getDevice().getEssenzaUniqueId().toString();
        }

        if (AppSession.isSandbox()) {
            verString += "\nSandbox Mode";
        }

        String roleString = getSessionManager().getUser().getRolesString().replace(", ", "\n");
        verString += "\n" + roleString;

        // Left align the message text, and allow long click to enable the debug fragment
        TextView text = showAlertDialog(getString(R.string.about_dialog_title), verString).findViewById(android.R.id.message);
        text.setTextSize(14);
        text.setGravity(Gravity.LEFT);
        // Long-pressing the text toggles the debug view flag and rebuilds the drawer items so they
        // match it. Returning false leaves the long press unconsumed.
        text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NavigationItem.setEnableDebugView(!NavigationItem.isEnableDebugView());
                Logger.info(LOG_TAG, String.format("Long press on the about text - debug view enabled: %s", NavigationItem.isEnableDebugView()));
                Toast.makeText(MainActivity.this, NavigationItem.isEnableDebugView() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                refreshDrawerState();
                return false;
            }
        });
    }

    /**
     * Ends the sandbox and resets the user before the shared home-and-clear-cache path runs.
     */
    private void sandboxLogout() {
        AppSession.endSandbox();
        getSessionManager().resetUser();
        refreshAfterLogout();
    }

    /**
     * Reloads the home fragment's module list only when it is on screen; the drawer items are
     * always rebuilt.
     */
    private void refreshDrawerState() {
        if(FragmentUtility.isHomeFragment()) {
            FragmentUtility.getHomeFragment().loadModules();
        }
        navigationDrawerFragment.loadNavigationItems();
    }

    /**
     * Checks run in priority order: an open drawer, a payment form, an overlay, then a module.
     * Example: module A navigates to B by id, which pushes A; back removes A and opens it with
     * addBackEntry false, so A is not pushed again. On the HomePage module or the local home
     * fragment, back finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationDrawerContainer)) {
            //If drawer is open, just close it regardless and return
            drawerLayout.closeDrawer(navigationDrawerContainer);
            return;
        }
        if (FragmentUtility.isCommerceTransactionFragment()) {
            ((BraintreeCommerceFragment) FragmentUtility.getContentFragment()).cancelPayment();
            return;
        }
        if (FragmentUtility.isMainFragment()) {
            backFromOtherFragment();
            return;
        }
        if (FragmentUtility.isModuleFragment() && !FragmentUtility.isHomePageActive()) {
            //So it's a module, if there is stuff in the backstack, go back
            if (!moduleBackStack.isEmpty()) {
                PartnerClientModule nextModule = moduleBackStack.get(0);
                moduleBackStack.remove(0);
                navigateToModule(nextModule, false);
                return;
            }
            //At this point a module is loaded with an empty backstack so back goes to home
            loadHome();
            return;
        }
        finish();
    }

    @Override
    public void onModuleSelected(PartnerClientModule partnerClientModule) {
        // Drawer selections use the same path as home fragment taps, so the role and readiness
        // checks apply equally.
        loadModule(partnerClientModule);
    }

    @Override
    public void onNavigationIconClicked() {
        navigateBack();
    }

    @Override
    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    @Override
    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void openSupport() {
        new SupportDialog(this).show();
    }

    /**
     * A payment form is cancelled rather than popped; any other screen is treated as an overlay
     * and popped.
     */
    @Override
    public void navigateBack() {
        if (FragmentUtility.isCommerceTransactionFragment()) {
            ((BraintreeCommerceFragment) FragmentUtility.getContentFragment()).cancelPayment();
            return;
        }
        backFromOtherFragment();
    }

    @Override
    public void onNavigationItemSelected(NavigationItemType navigationItemType) {
        // Selecting HOME while the local home fragment is shown returns before syncSelection;
        // every other case resyncs the drawer selection afterwards.
        switch (navigationItemType) {
            case HOME:
                if (FragmentUtility.isHomeFragment()) {
                    return;
                }
                loadHome();
                break;
            case SETTINGS:
                openSettings();
                break;
            case HELP:
                showHelp();
                break;
            case REFRESH:
                refresh();
                break;
            case LOGOUT:
                logout();
                break;
            case ABOUT:
                showAboutDialog();
                break;
            case SANDBOX_LOGOUT:
                sandboxLogout();
                break;
            case DEBUG:
                showDebugFragment();
                break;
        }
        navigationDrawerFragment.syncSelection();
    }

    private void showDebugFragment() {
        // Does nothing unless the debug view was enabled by long-pressing the about text.
        if (!NavigationItem.isEnableDebugView()) return;
        navigationDrawerFragment.lockDrawer();
        previousTitle = title;
        title = "Debug";
        setTitle(title);
        showFragment(new DebugFragment(), "Debug_Fragment", true);
    }

    /**
     * Opens the notification history module as an overlay with a back-stack entry, unlike normal
     * modules. The menu item is visible only when that module exists and is ready, which the
     * lookup on the partner client depends on.
     */
    private void showNotificationHistory() {
        navigationDrawerFragment.lockDrawer();
        previousTitle = title;
        title = getString(R.string.title_notification_history);
        setTitle(title);
        CordovaModuleFragment fragment = CordovaModuleFragment.newInstance(getPartnerClient().getNotificationHistoryPartnerClientModule().getID(), false);
        showFragment(fragment, "Notification_History_Fragment", true);
    }

    @Override
    public void openCommerceTransaction(JSONObject transaction) {
        // The payment overlay gets its own handler so its result can be sent back to the module
        // that asked for it.
        navigationDrawerFragment.lockDrawer();
        previousTitle = title;
        title = "Make a payment";
        setTitle(title);
        showFragment(BraintreeCommerceFragment.newInstance(transaction, new CommerceTransactionHandler()), "Commerce_Transaction_Fragment", true);
    }

    @Override
    public void navigateToModuleByAlias(final String alias) {
        Logger.info(LOG_TAG, "In navigateToModule, about to navigate to module with this alias: " + alias);
        // The lookup may return null; navigateToModule still records the current module on the
        // back stack, and loadModuleFragment then ignores the null module.
        PartnerClientModule pcmToBeLoaded = getPartnerClient().getPartnerClientModuleByAlias(alias);
        navigateToModule(pcmToBeLoaded, true);
    }

    @Override
    public void navigateToModuleById(final int id) {
        Logger.info(LOG_TAG, "In navigateToModule, about to navigate to module with this pcmid: " + id);
        PartnerClientModule pcmToBeLoaded = getPartnerClient().getPartnerClientModuleById(id);
        navigateToModule(pcmToBeLoaded, true);
    }

    public void onEventMainThread(ThemeChangedEvent event) {
        // A theme change reruns the whole payload-ready path so the toolbar and drawer colours are
        // applied again; the stored prompt flags keep the dialogs from reappearing.
        onPayloadReady();
    }

    public void onEventMainThread(final PayloadErrorEvent event) {
        showPayloadErrorDialog();
        // The dialog flag prevents duplicates when several errors arrive, but each error is still
        // logged.
        Logger.error(LOG_TAG, "PayloadErrorEvent. Message: " + event.getMessage(), event.getThrowable());
    }

    public void onEventMainThread(SandboxAppLoginErrorEvent event) {
        showSandboxAppLoginError();
        Logger.error(LOG_TAG, "SandboxAppLoginPayloadErrorEvent. Message: " + event.getMessage(), event.getThrowable());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is recorded with the Cordova interface before launching, so the result
        // delivered to onActivityResult can be routed to whoever started it.
        cordova.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded after the framework's own handling so Cordova plugins receive results for the
        // codes they requested.
        cordova.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        cordova.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Components are set up in a fixed order: singletons and session first, then the layout,
        // then views and drawer, then session start or restore. FragmentUtility, ActionBarUtility
        // and the Cordova interface must be initialized before any fragment work. The drawer
        // fragment must be found before setupDrawer and before anything that loads home.
        super.onCreate(savedInstanceState);
        checkGooglePlayServices();

        //Finish this instance when it was launched from the launcher but is not the task root
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Logger.verbose(LOG_TAG, "Main Activity is not the root. Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        ScreenTracker.getInstance().trackActivity(this);
        GeofenceManager.setContext(this);
        CrashReporter.init(this);
        AppCordovaInterface.init(this);
        cordova = AppCordovaInterface.getInstance();
        firstResume = true;

        AppInitializer.initialize(this);

        AppSession.initialize();
        getSessionManager().startDownloads();
        ActionBarUtility.init(this);
        FragmentUtility.setActivity(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        navigationDrawerContainer = findViewById(R.id.navigation_drawer_container);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        setupToolbar();
        setupDrawer();
        Config.init(this);
        if (savedInstanceState == null) {
            initializeSession();
        } else {
            restoreState(savedInstanceState);
        }

        // Runs last, so a notification id from the launching intent is waiting by the time
        // onStateChange runs. A recreated activity keeps its launching intent, which was already
        // handled on the fresh start, so it is not opened again.
        if (savedInstanceState == null) {
            processIntent(getIntent());
        }
    }

    /**
     * An asset download error is only logged and leaves the drawer disabled, whereas a module
     * error below also shows the retry dialog.
     */
    private class AssetsReadyListener implements LoadListener {
        @Override
        public void onReady() {
            Logger.info("AssetsReadyListener", "In AssetsReadyListener onReady...");
            onStateChange();
        }

        @Override
        public void onError(String message, Throwable exception) {
            Logger.error("AssetsReadyListener", "Error getting assets. Message: " + message, exception);
        }
    }

    /**
     * Module readiness also leads to onStateChange, which re-checks all three readiness conditions
     * itself.
     */
    private class ModuleReadyListener implements LoadListener {
        @Override
        public void onReady() {
            Logger.info("ModuleReadyListener", "In ModuleReadyListener onReady...");
            onStateChange();
        }

        @Override
        public void onError(String message, Throwable exception) {
            // A failed module download is treated like a payload error, so the user gets the retry
            // or exit dialog.
            showPayloadErrorDialog();
            Logger.error("ModuleReadyListener", "Error downloading module files. Message: " + message, exception);
        }
    }

    @Override
    public void onPayloadUpdated() {
        //Keep the cached web view of the module currently shown, otherwise clear the cache
        if (FragmentUtility.isModuleOrNotificationFragment()) {
            WebViewCache.retain(FragmentUtility.getModuleFragment().getPartnerModule().getID());
        } else {
            WebViewCache.clear();
        }

        onStateChange();

        invalidateOptionsMenu();
    }

    @Override
    public void exitModule(int pcmid, String title, String message, boolean refresh) {
        Logger.info(LOG_TAG, String.format("In exitModule, loading the home fragment and optionally showing a dialog and/or refreshing. PCMID: %s Title: %s Message: %s UserNeedsRefresh: %s", pcmid, title, message, refresh));
        // The back stack is cleared even when the exit comes from a module not on screen, so no
        // path back to an exited module remains.
        moduleBackStack.clear();
        if (FragmentUtility.isModuleOrNotificationFragment() && FragmentUtility.getModuleFragment().getPartnerModule().getID() == pcmid) {
            if (FragmentUtility.isCommerceTransactionFragment()) {
                Logger.warn(LOG_TAG, "In exitModule but we are on the commerce transaction fragment! Cannot exit module while entering commerce data.");
                return;
            }

            //Reset the module web view before leaving it
            FragmentUtility.getModuleFragment().resetWebView();
            if (FragmentUtility.isNotificationHistoryShown()) {
                //Just back out of the notification history
                backFromOtherFragment();
            } else {
                //We are on a module from a user click (or login redirect)
                if (!loadLoginRedirectModuleIfValid(pcmid)) {
                    //Not a login redirect, load home
                    loadHomePage(true);
                }
            }
            //Show the message BEFORE any refresh occurs.
            if (message != null && !message.isEmpty()) {
                showAlertDialog(title, message);
            }
            //If the user needs to be refreshed due to the module exit
            if (refresh) {
                // refresh() goes back through refreshAfterLogout, which moves to home and clears
                // the web view cache after the navigation chosen above.
                refresh();
            }
        } else {
            Logger.info(LOG_TAG,
                    String.format("In exitModule but not on module fragment or the module fragment we ARE on isn't the one that " +
                            "triggered this exit! Clearing module view model but that's all we can do. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s",
                            pcmid, FragmentUtility.isModuleOrNotificationFragment(), FragmentUtility.getCurrentFragmentTag()));
            // The exiting module is not on screen, so only its cached web view is dropped.
            WebViewCache.evict(pcmid);
        }
    }

    @Override
    public void onModuleReady(int pcmid, boolean clearHistory) {
        if (FragmentUtility.isModuleOrNotificationFragment() && FragmentUtility.getModuleFragment().getPartnerModule().getID() == pcmid) {
            FragmentUtility.getModuleFragment().onModuleReady(clearHistory);
        } else {
            Logger.info(LOG_TAG,
                    String.format("In onModuleReady but not on module fragment or the module fragment we ARE on isn't the one that " +
                            "triggered this onready! Clearing module view model but that's all we can do. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s",
                            pcmid, FragmentUtility.isModuleOrNotificationFragment(), FragmentUtility.getCurrentFragmentTag()));
            WebViewCache.evict(pcmid);
        }
    }

    @Override
    public void setModuleLoading(int pcmid, boolean loading) {
        if (FragmentUtility.isModuleOrNotificationFragment() && FragmentUtility.getModuleFragment().getPartnerModule().getID() == pcmid) {
            FragmentUtility.getModuleFragment().setLoading(loading);
        } else {
            Logger.info(LOG_TAG, String.format("In showHideLoadingIndicator but not on module fragment or the module fragment we ARE on isn't the one that triggered this call! Simply returning. PCMID: %s, isOnCordovaModuleFragment: %s, currentFragmentTag: %s", pcmid, FragmentUtility.isModuleOrNotificationFragment(), FragmentUtility.getCurrentFragmentTag()));
        }
    }

    @Override
    public void setSsoParams(String redirectUrl, String authType) {
        if (FragmentUtility.isModuleOrNotificationFragment()) {
            FragmentUtility.getModuleFragment().setSsoParams(redirectUrl, authType);
        }
    }

    @Override
    public void shareContent(String message, String imageUri) {
        if ((imageUri == null) || imageUri.isEmpty()) {
            shareText("Share...", message);
        } else {
            shareImage(imageUri, message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location code is handled here: on a grant the location setup is re-entered and
        // now starts geofencing, and a denial leaves it off. Every other code, including the
        // notification permission's 8000, goes to Cordova, where a JSONException is logged.
        switch (requestCode) {
            case ASK_LOCATION_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureLocationPermissionAndSetupLocationProvider();
                }
                break;
            default:
                try {
                    cordova.onRequestPermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "onRequestPermissionsResult JSONException: Parameters fed into the method are not valid", e);
                    e.printStackTrace();
                }
        }
    }

    /**
     * Payment outcomes first pop the payment overlay and then call the JavaScript callback, so
     * getModuleFragment finds the module that started the payment again. Example: a success runs
     * Essenza.onCommerceSuccess with the result's JSON as its argument.
     */
    private class CommerceTransactionHandler implements CommerceTransactionListener {
        @Override
        public void onProcessing() {
            // While a payment is processing, the up button and the main menu are turned off so the
            // user cannot leave mid-payment; backFromOtherFragment turns the menu back on.
            navigationDrawerFragment.setHomeAsUpEnabled(false);
            setMainMenuEnabled(false);
        }

        @Override
        public void onFailure(CommerceTransactionResult result) {
            navigationDrawerFragment.setHomeAsUpEnabled(true);
            backFromOtherFragment();

            FragmentUtility.getModuleFragment().runJavascript(String.format("Essenza.onCommerceFailure(%s);", result.toJsonString()));
        }

        @Override
        public void onSuccess(CommerceTransactionResult result) {
            navigationDrawerFragment.setHomeAsUpEnabled(true);
            backFromOtherFragment();

            FragmentUtility.getModuleFragment().runJavascript(String.format("Essenza.onCommerceSuccess(%s);", result.toJsonString()));
        }

        @Override
        public void onCancel() {
            // Cancel pops the overlay and notifies the module without passing a result.
            backFromOtherFragment();

            FragmentUtility.getModuleFragment().runJavascript("Essenza.onCommerceCancel();");
        }
    }

    private class NavigationItemListener implements ModuleClickListener {
        @Override
        public void onModuleClick(NavigationItem item, int pos) {
            // Home fragment taps go through loadModule, so readiness and role checks apply as they
            // do for drawer selections.
            loadModule(item.getPartnerClientModule());
        }
    }

    public void onEventMainThread(PayloadUpdateEvent event) {
        onPayloadUpdated();
    }

    public void onEventMainThread(MenuRefreshEvent event) {
        invalidateOptionsMenu();
    }

    public void onEventMainThread(WalkthroughEvent event) {
        // Turns walkthroughs on for the app, then applies the same run-once check as the first
        // resume.
        WalkthroughEvent.enabled = true;
        invalidateOptionsMenu();

        if (needsWalkthrough()) {
            showHelp();
        }
    }

    public void onEventMainThread(LogoutCompleteEvent event) {
        //Forcefully hide keyboard
        KeyboardHelper.hideKeyboard(this);
        refreshAfterLogout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only records the requested module; it opens at the next onStateChange, which follows in
        // onResume once everything is ready.
        processIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share and notification-history items are hidden while the drawer is open, while an
        // overlay is shown, while the main menu is disabled, or before payload and assets exist.
        boolean drawerOpen = (drawerLayout != null) && drawerLayout.isDrawerOpen(navigationDrawerContainer);
        boolean isMainFragment = FragmentUtility.isMainFragment();
        // The payload must exist before getPartnerClient is called below. The short-circuit &&
        // makes sure of that.
        boolean shouldEnableShare = AppSession.isPayloadReady() && getSessionManager().allAssetsDownloaded();

        Logger.info(LOG_TAG, String.format("In onPrepareOptionsMenu, drawerOpen: %s, current fragment: %s, mainMenuEnabled: %s", drawerOpen, FragmentUtility.getCurrentFragmentTag(), mainMenuEnabled));

        boolean enableShare = mainMenuEnabled && !drawerOpen && !isMainFragment && shouldEnableShare;
        menu.findItem(R.id.action_share).setVisible(enableShare);
        // The notification history item also needs that module to exist and its files to be ready;
        // the && chain reaches getPartnerClient only after the payload check has passed.
        menu.findItem(R.id.action_notification_history).setVisible(mainMenuEnabled && !drawerOpen && !isMainFragment && shouldEnableShare && getPartnerClient().hasNotificationHistoryPartnerClientModule() && ModuleStatus.isModuleReady(getPartnerClient().getNotificationHistoryPartnerClientModule().getModuleID()));
        updateNotificationHistoryMenuItem();

        return super.onPrepareOptionsMenu(menu);
    }

}
