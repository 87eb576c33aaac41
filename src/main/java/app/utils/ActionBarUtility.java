/*
 * Styles the action bar, status bar, recent-apps entry and custom menu icons from ColorUtils
 * colors, on one activity held in a static field. init must store that activity first;
 * initMenuItems and applyActionbarColors log and return early if it is missing, if the menu or
 * drawer is null, or if AppSession reports the payload not ready. applyActionbarColors colors the
 * bars and task description and then calls initMenuItems, so one call restyles the whole bar.
 * setStatusBarColor stands apart and does not use the stored activity.
 */
package app.utils;

import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.apache.cordova.R;

import activities.BaseActivity;
import session.AppSession;

public class ActionBarUtility
{

    /**
     * Set only by init and read by every method except setStatusBarColor; a later init call
     * replaces it for all callers.
     */
    private static BaseActivity activity;

    /*
     * Initializes custom actionbar menu items.
     *
     * @param mainMenu
     *      pass the Activitys main Menu object
     */
    public static void initMenuItems(Menu mainMenu)
    {
        if (activity == null)
        {
            Logger.warn("ActionbarUtility", "initCustomMenuItems called with activity null! Call init first!");
            return;
        }

        if (mainMenu == null)
        {
            Logger.error("ActionbarUtility", "initCustomMenuItems called with mainMenu null! Must pass this in!");
            return;
        }

        if (!AppSession.isPayloadReady())
        {
            Logger.warn("ActionbarUtility", "initCustomMenuItems called with payload not ready!");
            return;
        }

        // The drawable is wrapped before tinting so DrawableCompat.setTint can apply the icon
        // color on all API levels the compat library supports.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(activity, R.drawable.abc_ic_menu_share_mtrl_alpha));
        DrawableCompat.setTint(drawable, ColorUtils.getIconColor());
        // The menu must contain action_share; findItem returns null otherwise and setIcon would
        // throw.
        final MenuItem shareMenuItem = mainMenu.findItem(edu.virginia.membership.R.id.action_share);
        shareMenuItem.setIcon(drawable);

        // The notification history item is drawn through its own action view rather than setIcon,
        // so setupMenuIcon also has to wire its click.
        setupMenuIcon(mainMenu.findItem(edu.virginia.membership.R.id.action_notification_history),
                com.joanzapata.android.iconify.Iconify.IconValue.fa_bell_o, edu.virginia.membership.R.id.actionbar_notification_history_icon);
    }

    /**
     * The menu item must have an action layout that holds imageViewId; otherwise actionView or
     * iconView is null and the next call throws.
     */
    private static void setupMenuIcon(final MenuItem menuItem, com.joanzapata.android.iconify.Iconify.IconValue icon, int imageViewId) {
        final View actionView = MenuItemCompat.getActionView(menuItem);
        ImageView iconView = actionView.findViewById(imageViewId);
        iconView.setImageDrawable(createIconDrawable(icon));
        iconView.setColorFilter(ColorUtils.getIconColor());
        // A custom action view takes the tap itself, so the click is forwarded to
        // onOptionsItemSelected to reach the same handler as a plain menu item.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(menuItem);
            }
        });
    }

    /*
     * Colors application actionbars based on ColorUtils retrieved data.
     *
     * @param mainMenu
     *      pass the Activitys main Menu object
     */
    public static void applyActionbarColors(Menu mainMenu, DrawerLayout drawerLayout)
    {
        if (activity == null)
        {
            Logger.warn("ActionbarUtility", "setActionbarColors called with activity null! Call init first!");
            return;
        }

        if (mainMenu == null)
        {
            Logger.error("ActionbarUtility", "setActionbarColors called with mainMenu null! Must pass this in!");
            return;
        }
        if (drawerLayout == null)
        {
            Logger.error("ActionbarUtility", "setActionbarColors called with drawerLayout null! Must pass this in!");
            return;
        }

        if (!AppSession.isPayloadReady())
        {
            Logger.warn("ActionbarUtility", "setActionbarColors called with payload not ready!");
            return;
        }

        // One opaque color feeds the action bar, the status bar (after darken with factor 0.8f)
        // and the recent-apps entry, so all three follow a single primary color.
        final int color = ColorUtils.toOpaque(ColorUtils.getPrimaryColor());

        //set actionbar background color
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        //darken the color to use for statusbar
        drawerLayout.setStatusBarBackgroundColor(ColorUtils.darken(color, 0.8f));

        //set app name, icon and color in RecentApps area
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                activity.getResources().getString(edu.virginia.membership.R.string.app_name),
                BitmapFactory.decodeResource(activity.getResources(), edu.virginia.membership.R.drawable.ic_actionbar_icon),
                color
        ));

        //set custom color for the menu items
        initMenuItems(mainMenu);
    }

    private static Drawable createIconDrawable(com.joanzapata.android.iconify.Iconify.IconValue icon){
        return new com.joanzapata.android.iconify.IconDrawable(activity, icon)
                .color(ColorUtils.getIconColor()) //custom color
                .actionBarSize();
    }

    /**
     * Must run before initMenuItems or applyActionbarColors, or both return without doing
     * anything.
     */
    public static void init(BaseActivity _activity)
    {
        activity = _activity;
    }

    /**
     * Uses the separate status bar color with the same 0.8f darken factor, and needs no prior
     * init.
     */
    public static void setStatusBarColor(DrawerLayout drawerLayout) {
        drawerLayout.setStatusBarBackgroundColor(ColorUtils.darken(ColorUtils.getStatusBarColor(), 0.8f));
    }
}
