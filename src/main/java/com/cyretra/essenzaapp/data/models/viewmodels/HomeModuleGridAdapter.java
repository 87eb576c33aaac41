/*
 * Binds NavigationItem entries to home screen grid tiles, each holding a progress spinner, an
 * icon, a name and a new badge. Every bind tints the spinner and, once AppSession reports the
 * payload ready, applies tile colors from the module. It then shows the spinner while ModuleStatus
 * says the module is still loading, or the icon and name when it is ready. Each item is read
 * through getPartnerClientModule, so only module entries belong in this adapter. It subscribes to
 * the default EventBus in its constructor and rebinds every tile when a ThemeChangedEvent arrives.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;

import session.ModuleStatus;
import session.AppSession;

import edu.virginia.membership.R;

import java.util.List;

import app.utils.ColorUtils;
import app.utils.IconFontHelper;

import de.greenrobot.event.EventBus;

import events.ThemeChangedEvent;

public class HomeModuleGridAdapter extends ArrayAdapter<NavigationItem> {
    public HomeModuleGridAdapter(Context context, int resource, List<NavigationItem> objects) {
        super(context, resource, objects);

        EventBus.getDefault().register(this);
    }

    /**
     * Each of the four tile colors starts from its ColorUtils default and is replaced only when
     * the module supplies a non-empty string. Color.parseColor accepts strings such as "#336699"
     * or "#80336699" and throws IllegalArgumentException on other text. Each color is passed on as
     * a normal and reverse pair, so a module that sets only a background still gets default
     * foreground colors. Returns at once if any argument is null.
     */
    private void setColorsFromPayload(final NavigationItem item, TextView name, TextView icon, TextView badge, RelativeLayout view) {
        if (item == null || name == null || icon == null || badge == null || view == null) { return; }

        int colorBackground = ColorUtils.getDefaultTileBackground();
        if (item.getPartnerClientModule().getHomeTileBackgroundColor() != null &&  !item.getPartnerClientModule().getHomeTileBackgroundColor().isEmpty()) {
            colorBackground = Color.parseColor(item.getPartnerClientModule().getHomeTileBackgroundColor());
        }

        int colorReverseBackground = ColorUtils.getDefaultTileReverseBackground();
        if (item.getPartnerClientModule().getHomeTileReverseBackgroundColor() != null &&  !item.getPartnerClientModule().getHomeTileReverseBackgroundColor().isEmpty()) {
            colorReverseBackground = Color.parseColor(item.getPartnerClientModule().getHomeTileReverseBackgroundColor());
        }

        int colorForeground = ColorUtils.getDefaultTileForeground();
        if (item.getPartnerClientModule().getHomeTileForegroundColor() != null &&  !item.getPartnerClientModule().getHomeTileForegroundColor().isEmpty()) {
            colorForeground = Color.parseColor(item.getPartnerClientModule().getHomeTileForegroundColor());
        }

        int colorReverseForeground = ColorUtils.getDefaultTileReverseForeground();
        if (item.getPartnerClientModule().getHomeTileReverseForegroundColor() != null &&  !item.getPartnerClientModule().getHomeTileReverseForegroundColor().isEmpty()) {
            colorReverseForeground = Color.parseColor(item.getPartnerClientModule().getHomeTileReverseForegroundColor());
        }

        name.setTextColor(ColorUtils.createTextColorList(colorForeground, colorReverseForeground));
        icon.setTextColor(ColorUtils.createTextColorList(colorForeground, colorReverseForeground));
        // The badge colors come only from ColorUtils and do not depend on the module.
        badge.setBackgroundDrawable(ColorUtils.createGradientDrawable(ColorUtils.getGradientStartColor(), ColorUtils.getGradientEndColor()));
        badge.setTextColor(ColorUtils.createTextColorList(ColorUtils.getTextColorPrimary(), ColorUtils.getTextColorSecondary()));
        view.setBackground(ColorUtils.createTileBackground(colorBackground, colorReverseBackground));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Grid views are recycled, so an already inflated tile is reused; the loading, icon and
        // name visibilities are therefore set in both branches below to clear the previous tile's
        // state.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.home_module_grid_item, null);
        }

        NavigationItem item = getItem(position);
        if (item == null) {
            return convertView;
        }

        ProgressBar loading = convertView.findViewById(R.id.home_module_grid_item_loading);
        TextView icon = convertView.findViewById(R.id.home_module_grid_item_icon);
        TextView name = convertView.findViewById(R.id.home_module_grid_item_name);
        TextView newBadge = convertView.findViewById(R.id.home_module_grid_item_new_badge);
        // The cast relies on the root of home_module_grid_item being a RelativeLayout.
        RelativeLayout childLayout = (RelativeLayout) convertView;

        // The tint is reapplied on every bind, so a theme change picks up the new progress color.
        loading.getIndeterminateDrawable().setColorFilter(ColorUtils.getProgressColor(), PorterDuff.Mode.SRC_IN);

        if (AppSession.isPayloadReady()) {
            setColorsFromPayload(item, name, icon, newBadge, childLayout);
        }

        // Readiness is keyed on getModuleID, while the visited check below uses getID.
        if (!ModuleStatus.isModuleReady(item.getPartnerClientModule().getModuleID())) {
            loading.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
        } else {
            loading.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            name.setVisibility(View.VISIBLE);

            IconFontHelper.setIcon(getContext(), icon, item.getIcon());

            // A ready module counts as new until its ID appears in the application's visited set.
            if (!(getApp().getVisitedPcmIds().contains(item.getPartnerClientModule().getID()))) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.GONE);
            }

            name.setText(String.format("%s", item.getName()));
            // Marquee scrolling needs the view selected, and it repeats five times.
            name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            name.setSingleLine(true);
            name.setMarqueeRepeatLimit(5);
            name.setSelected(true);
        }

        return convertView;
    }

    /**
     * Replaces all tiles and redraws the grid in one step.
     */
    public void updateList(List<NavigationItem> objects) {
        this.clear();
        this.addAll(objects);
        this.notifyDataSetChanged();
    }

    private EssenzaApplication getApp() {
        return (EssenzaApplication) getContext().getApplicationContext();
    }

    public void onEventMainThread(ThemeChangedEvent eventArgs) {
        notifyDataSetChanged();
    }
}
