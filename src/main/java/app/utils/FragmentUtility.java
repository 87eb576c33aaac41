/*
 * Answers which screen is shown by reading the fragment in content_frame of one activity kept in a
 * static field. Most checks reduce to comparing that fragment's tag with fixed names: exact but
 * case-insensitive, or a "Module_Fragment" prefix for module screens. setActivity must run before
 * any other method, since all of them reach the fragment manager through that activity.
 */
package app.utils;

import androidx.fragment.app.Fragment;

import edu.virginia.membership.R;

import activities.BaseActivity;
import app.fragments.BraintreeCommerceFragment;
import app.fragments.CordovaModuleFragment;
import app.fragments.HomeFragment;

public class FragmentUtility
{

    private static BaseActivity activity;

    public static void setActivity(BaseActivity _activity)
    {
        activity = _activity;
    }

    /**
     * Case-insensitive, so "home_fragment" matches "Home_Fragment".
     */
    public static boolean isFragmentTag(String fragmentTag)
    {
        return getCurrentFragmentTag().equalsIgnoreCase(fragmentTag);
    }

    public static void executePendingTransactions()
    {
        // Any failure is sent to CrashReporter and logged but not rethrown, so callers go on with
        // transactions possibly still pending.
        try
        {
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        catch (Exception ex)
        {
            CrashReporter.logException(ex);
            Logger.error("FragmentUtility", "Error calling executePendingTransactions!", ex);
        }
    }

    public static String getCurrentFragmentTag()
    {
        // Starts as "" so that with no fragment in content_frame every tag check returns false
        // instead of failing.
        String tag = "";

        Fragment fragment = getContentFragment();
        if (fragment != null)
            tag = fragment.getTag();

        return tag;
    }


    public static boolean isHomePageActive()
    {
        boolean active = false;
        CordovaModuleFragment cordovaModuleFragment = getModuleFragment();

        // True only for a module screen whose module is of the home page system type; a missing
        // fragment or module gives false.
        if (FragmentUtility.isModuleFragment() &&
                cordovaModuleFragment != null  &&
                cordovaModuleFragment.getPartnerModule() != null &&
                cordovaModuleFragment.getPartnerModule().isHomePageSystemType())
            active = true;

        return active;
    }

    public static boolean isModuleOrNotificationFragment()
    {
        return isModuleFragment() || isNotificationHistoryShown();
    }

    public static CordovaModuleFragment getModuleFragment()
    {
        if (!isModuleOrNotificationFragment())
            return null;

        // Reached only when the tag shows a module or notification history screen; the content
        // fragment is then cast to CordovaModuleFragment.
        return (CordovaModuleFragment)getContentFragment();
    }

    public static boolean isModuleFragment()
    {
        // A prefix match, so any tag that begins with "Module_Fragment", whatever follows, counts
        // as a module screen.
        return getCurrentFragmentTag().startsWith("Module_Fragment");
    }

    public static BraintreeCommerceFragment getCommerceTransactionFragment()
    {
        // Searches the whole fragment manager by tag, not just content_frame, so this can return a
        // fragment that is not the one on screen.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Commerce_Transaction_Fragment");

        if (fragment == null)
            return null;

        return (BraintreeCommerceFragment)fragment;
    }

    public static HomeFragment getHomeFragment()
    {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Home_Fragment");

        if (fragment == null)
            return null;

        return (HomeFragment)fragment;
    }

    public static boolean isHomeFragment()
    {
        return isFragmentTag("Home_Fragment");
    }

    public static boolean isCommerceTransactionFragment()
    {
        return isFragmentTag("Commerce_Transaction_Fragment");
    }

    public static boolean isNotificationHistoryFragment()
    {
        return isFragmentTag("Notification_History_Fragment");
    }

    public static boolean isSettingsFragment()
    {
        return isFragmentTag("Settings_Fragment");
    }

    //Any fragment that is a "main" fragment
    public static boolean isMainFragment()
    {
        // The home screen and module screens are not counted here.
        return isSettingsFragment() ||
                isNotificationHistoryShown() ||
                isCommerceTransactionFragment() ||
                isFragmentTag("Debug_Fragment");
    }

    public static boolean isNotificationHistoryShown()
    {
        return isNotificationHistoryFragment();
    }

    public static Fragment getContentFragment()
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
