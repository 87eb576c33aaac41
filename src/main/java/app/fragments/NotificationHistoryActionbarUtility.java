/*
 * Styles the notification-history action view in a menu and fills it from session state. While the
 * device is refreshing, only a spinner shows. Otherwise the icon shows, plus a badge with the
 * unread count. The spinner is tinted with the accent color once the payload is ready, and with
 * the inactive color before that.
 */
package app.fragments;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import edu.virginia.membership.R;

import app.utils.ColorUtils;
import app.utils.Logger;

import session.AppSession;

public class NotificationHistoryActionbarUtility
{
    public static void updateNotificationBadge(Menu menu) {
        boolean isRefreshingDevice = AppSession.isRefreshingDevice();

        Logger.debug("NotificationHistoryActionbarUtility", "In initView: isRefreshingDevice: " + isRefreshingDevice);

        // The menu must hold the action_notification_history item with an action view that
        // contains the four views looked up below. Without them, a lookup returns null and a later
        // call throws a NullPointerException.
        View actionView = menu.findItem(R.id.action_notification_history).getActionView();

        ProgressBar loadingIndicator = actionView.findViewById(R.id.actionbar_notification_history_loading);
        View icon = actionView.findViewById(R.id.actionbar_notification_history_icon);
        TextView badge = actionView.findViewById(R.id.actionbar_notification_history_badge);
        View badgeContainer = actionView.findViewById(R.id.actionbar_notification_history_badge_container);
        badgeContainer.setBackgroundColor(ColorUtils.getBadgeBackgroundColor());
        badge.setTextColor(ColorUtils.getBadgeTextColor());

        int color = AppSession.isPayloadReady() ? ColorUtils.getAccentColor() : ColorUtils.getInactiveColor();
        loadingIndicator.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // The refreshing branch hides the badge outright, so a stale count never shows next to the
        // spinner.
        if (isRefreshingDevice) {
            loadingIndicator.setVisibility(View.VISIBLE);
            badgeContainer.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            loadingIndicator.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            // Before the payload is ready the count is 0. With 3 unread, the text is "3" and the
            // container shows. With 0, the text still becomes "0" but the container is hidden.
            int notificationCount = AppSession.isPayloadReady() ? AppSession.getPayload().getDevice().getUnreadNotificationCount() : 0;
            boolean hasUnreadNotifications = notificationCount > 0;

            badge.setText(Integer.toString(notificationCount));
            badgeContainer.setVisibility(hasUnreadNotifications ? View.VISIBLE : View.GONE);
        }
    }
}
