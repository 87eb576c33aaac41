/*
 * The colours live in static fields, so init overwrites each fallback in place and every getter
 * called afterwards returns the resource value. The helpers never read these fields: callers pass
 * the colours in. The state-list helpers depend on entry order, because the first entry whose
 * states all match the view wins, so the empty default set must come last.
 */
package app.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

import edu.virginia.membership.R;

/**
 * The app's colours, read once from res/values/colors.xml by init, plus small helpers that build
 * state lists and drawables from them. Before init the getters answer plain fallbacks.
 */
public class ColorUtils {
    /**
     * These are fallbacks returned until init runs, and init replaces all eighteen of them.
     */
    private static int defaultTileBackground = Color.WHITE;
    private static int defaultTileReverseBackground = Color.LTGRAY;
    private static int defaultTileForeground = Color.DKGRAY;
    private static int defaultTileReverseForeground = Color.BLACK;
    private static int gradientStartColor = Color.RED;
    private static int gradientEndColor = Color.RED;
    private static int textColorPrimary = Color.WHITE;
    private static int textColorSecondary = Color.LTGRAY;
    private static int progressColor = Color.GRAY;
    private static int themeColor = Color.GRAY;
    private static int backgroundColor = Color.WHITE;
    private static int accentColor = Color.BLUE;
    private static int inactiveColor = Color.GRAY;
    private static int badgeBackgroundColor = Color.RED;
    private static int badgeTextColor = Color.WHITE;
    private static int iconColor = Color.WHITE;
    private static int primaryColor = Color.DKGRAY;
    private static int statusBarColor = Color.BLACK;

    /**
     * A state set matches when the view has every listed state, so the empty DEFAULT_STATE matches
     * any view and works only as the final entry.
     */
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] SELECTED_STATE = {android.R.attr.state_selected};
    private static final int[] DEFAULT_STATE = {};

    /**
     * Each colour is resolved against this context's resources, so values qualified by
     * configuration follow that context, and a second call overwrites every field again.
     */
    public static void init(Context context) {
        defaultTileBackground = ContextCompat.getColor(context, R.color.default_tile_background);
        defaultTileReverseBackground = ContextCompat.getColor(context, R.color.default_tile_reverse_background);
        defaultTileForeground = ContextCompat.getColor(context, R.color.default_tile_foreground);
        defaultTileReverseForeground = ContextCompat.getColor(context, R.color.default_tile_reverse_foreground);
        gradientStartColor = ContextCompat.getColor(context, R.color.gradient_start);
        gradientEndColor = ContextCompat.getColor(context, R.color.gradient_end);
        textColorPrimary = ContextCompat.getColor(context, R.color.text_primary);
        textColorSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        progressColor = ContextCompat.getColor(context, R.color.progress);
        themeColor = ContextCompat.getColor(context, R.color.theme);
        backgroundColor = ContextCompat.getColor(context, R.color.background);
        accentColor = ContextCompat.getColor(context, R.color.accent);
        inactiveColor = ContextCompat.getColor(context, R.color.inactive);
        badgeBackgroundColor = ContextCompat.getColor(context, R.color.badge_background);
        badgeTextColor = ContextCompat.getColor(context, R.color.badge_text);
        iconColor = ContextCompat.getColor(context, R.color.icon);
        primaryColor = ContextCompat.getColor(context, R.color.primary);
        statusBarColor = ContextCompat.getColor(context, R.color.status_bar);
    }

    /**
     * Each getter reads its field at call time, so a value a caller stores before init keeps the
     * fallback.
     */
    public static int getDefaultTileBackground() { return defaultTileBackground; }

    public static int getDefaultTileReverseBackground() { return defaultTileReverseBackground; }

    public static int getDefaultTileForeground() { return defaultTileForeground; }

    public static int getDefaultTileReverseForeground() { return defaultTileReverseForeground; }

    public static int getGradientStartColor() { return gradientStartColor; }

    public static int getGradientEndColor() { return gradientEndColor; }

    public static int getTextColorPrimary() { return textColorPrimary; }

    public static int getTextColorSecondary() { return textColorSecondary; }

    public static int getProgressColor() { return progressColor; }

    public static int getThemeColor() { return themeColor; }

    public static int getBackgroundColor() { return backgroundColor; }

    public static int getAccentColor() { return accentColor; }

    public static int getInactiveColor() { return inactiveColor; }

    public static int getBadgeBackgroundColor() { return badgeBackgroundColor; }

    public static int getBadgeTextColor() { return badgeTextColor; }

    public static int getIconColor() { return iconColor; }

    public static int getPrimaryColor() { return primaryColor; }

    public static int getStatusBarColor() { return statusBarColor; }

    /**
     * Text colours for a tile: normalColor normally, pressedColor while pressed (not while
     * selected: a tile's name is selected to run its marquee).
     */
    public static ColorStateList createTextColorList(int normalColor, int pressedColor) {
        // Pressed comes before the catch-all default so that it wins, and a tile that is selected
        // but not pressed keeps normalColor.
        return new ColorStateList(
                new int[][]{PRESSED_STATE, DEFAULT_STATE},
                new int[]{pressedColor, normalColor});
    }

    public static GradientDrawable createGradientDrawable(int startColor, int endColor) {
        // TOP_BOTTOM puts startColor at the top edge and endColor at the bottom edge.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{startColor, endColor});
    }

    /**
     * Tile background: normalColor normally, pressedColor while pressed or selected.
     */
    public static StateListDrawable createTileBackground(int normalColor, int pressedColor) {
        // Pressed and selected are separate single-state entries, so either one alone selects
        // pressedColor, and the default has to stay last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED_STATE, new ColorDrawable(pressedColor));
        drawable.addState(SELECTED_STATE, new ColorDrawable(pressedColor));
        drawable.addState(DEFAULT_STATE, new ColorDrawable(normalColor));
        return drawable;
    }

    public static int toOpaque(int color) {
        // Forces the alpha byte to 0xFF and keeps the RGB bytes, so 0x8033AA55 becomes 0xFF33AA55.
        return color | 0xFF000000;
    }

    /**
     * Scales the red, green and blue parts by factor (below 1 darkens), keeping alpha.
     */
    public static int darken(int color, float factor) {
        // For example, 0xFF804020 with a factor of 0.5 gives red 64, green 32 and blue 16, which
        // is 0xFF402010.
        return Color.argb(Color.alpha(color),
                scale(Color.red(color), factor),
                scale(Color.green(color), factor),
                scale(Color.blue(color), factor));
    }

    private static int scale(int component, float factor) {
        // Rounds and then clamps to 0..255, so a factor above 1 lightens without spilling into the
        // next channel: 200 * 1.5 = 300 becomes 255, and a negative factor gives 0.
        return Math.max(0, Math.min(255, Math.round(component * factor)));
    }
}
