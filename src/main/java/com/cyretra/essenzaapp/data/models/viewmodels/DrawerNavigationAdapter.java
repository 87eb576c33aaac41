/*
 * Feeds the navigation drawer list from a list of NavigationItem entries, drawing each one as a
 * divider, bottom padding or a labelled icon row according to its item type. A module row shows a
 * loading label until ModuleStatus reports the module ready. After that it shows the name, plus a
 * new badge if the module is not yet among the application's visited IDs. The adapter keeps its
 * own reference to the list for module position lookups, and updateList keeps that reference in
 * step when the contents change. It registers with the default EventBus and redraws all rows on
 * ThemeChangedEvent.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;

import session.ModuleStatus;

import edu.virginia.membership.R;

import java.util.ArrayList;

import app.utils.IconFontHelper;

import de.greenrobot.event.EventBus;

import events.ThemeChangedEvent;

public class DrawerNavigationAdapter extends ArrayAdapter<NavigationItem> {

    /**
     * Same list the rows are drawn from; getPositionOfModuleInList searches it and updateList
     * reassigns it.
     */
    ArrayList<NavigationItem> items;

    public DrawerNavigationAdapter(Context context, int resource, ArrayList<NavigationItem> objects) {
        super(context, resource, objects);

        items = objects;
        EventBus.getDefault().register(this);
    }

    private View getViewForNavigationDivider() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.drawer_list_item_divider, null);
    }

    private View getViewForNavigationItem(NavigationItem navigationItem) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.drawer_list_item, null);

        TextView textView = view.findViewById(R.id.drawer_list_item_text);
        TextView iconTextView = view.findViewById(R.id.drawer_list_item_icon);
        TextView newBadgeTextView = view.findViewById(R.id.drawer_list_item_new_badge);

        if (textView == null || iconTextView == null) {
            return view;
        }

        // Both flags are false for entries without a module, such as Home or Settings, so those
        // rows show their plain name and never the badge; for a module entry exactly one flag is
        // true.
        boolean isLoadingModule = navigationItem.getPartnerClientModule() != null && !ModuleStatus.isModuleReady(navigationItem.getPartnerClientModule().getModuleID());
        boolean isModuleDownloaded = navigationItem.getPartnerClientModule() != null && ModuleStatus.isModuleReady(navigationItem.getPartnerClientModule().getModuleID());

        textView.setText(isLoadingModule ? getContext().getString(R.string.drawer_item_loading_text) : String.format("%s", navigationItem.getName()));
        IconFontHelper.setIcon(getContext(), iconTextView, navigationItem.getIcon());

        // Readiness is checked by getModuleID while the visited set is checked by getID, so the
        // two IDs must not be swapped.
        if (isModuleDownloaded && !(getApp().getVisitedPcmIds().contains(navigationItem.getPartnerClientModule().getID()))) {
            newBadgeTextView.setVisibility(View.VISIBLE);
        } else {
            newBadgeTextView.setVisibility(View.GONE);
        }

        // The marquee only scrolls while the view is selected, hence setSelected(true); it repeats
        // five times for names too long for one line.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSingleLine(true);
        textView.setMarqueeRepeatLimit(5);
        textView.setSelected(true);

        return view;
    }

    private View getViewForNavigationPadding() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.drawer_list_item_padding, null);
    }

    /**
     * Returning false makes the list ask isEnabled for each position, which is how dividers and
     * padding rows become non-clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public int getPositionOfHomeInList() {
        // Home is the first entry after the list header
        return 1;
    }


    /**
     * Only NORMAL entries are checked because they are the ones built with a module. The result is
     * the index in items plus one, the same offset getPositionOfHomeInList uses for Home at index
     * 0, so a module at index 3 yields 4. Returns -1 when no entry has that ID.
     */
    public int getPositionOfModuleInList(int moduleId) {
        for (NavigationItem item: items) {
            if (item.getItemType() != NavigationItemType.NORMAL) { continue; }
            if (item.getPartnerClientModule().getID() == moduleId) {
                return items.indexOf(item)+1;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem navigationItem = getItem(position);

        if (navigationItem == null) {
            return convertView;
        }

        if (navigationItem.getItemType() == NavigationItemType.DIVIDER) {
            return getViewForNavigationDivider();
        }

        if (navigationItem.getItemType() == NavigationItemType.PADDING) {
            return getViewForNavigationPadding();
        }

        return getViewForNavigationItem(navigationItem);
    }

    @Override
    public boolean isEnabled(int position) {
        NavigationItem navigationItem = getItem(position);

        return !(navigationItem == null || navigationItem.getItemType() == NavigationItemType.DIVIDER || navigationItem.getItemType() == NavigationItemType.PADDING);
    }

    /**
     * items is reassigned after the adapter contents change so module lookups search the new list.
     */
    public void updateList(ArrayList<NavigationItem> objects) {
        this.clear();
        this.addAll(objects);
        this.notifyDataSetChanged();

        items = objects;
    }

    private EssenzaApplication getApp() {
        return (EssenzaApplication) getContext().getApplicationContext();
    }

    /**
     * EventBus calls this on the main thread for each posted ThemeChangedEvent; redrawing
     * reapplies icons and text so the new theme takes effect.
     */
    public void onEventMainThread(ThemeChangedEvent eventArgs) {
        notifyDataSetChanged();
    }
}
