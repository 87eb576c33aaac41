package utils;

import androidx.appcompat.widget.Toolbar;

import app.utils.ColorUtils;

public class ToolbarUtility {
    /**
     * Colours the toolbar like the action bar: primary background, and the title in the icon
     * colour, which is the colour made to stand on the primary one.
     */
    public static void applyStyle(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }

        toolbar.setBackgroundColor(ColorUtils.toOpaque(ColorUtils.getPrimaryColor()));
        toolbar.setTitleTextColor(ColorUtils.getIconColor());
        toolbar.setSubtitleTextColor(ColorUtils.getIconColor());
    }
}
