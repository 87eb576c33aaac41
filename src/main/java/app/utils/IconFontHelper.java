package app.utils;

import android.content.Context;
import android.widget.TextView;

import com.joanzapata.android.iconify.Iconify;

import java.util.Locale;

/**
 * Shows a FontAwesome icon, named as in CSS ("fa-home"), in a TextView through Iconify.
 */
public class IconFontHelper {
    private static final String TAG = "IconFontHelper";

    public static void setIcon(Context context, TextView textView, String faName) {
        // A null view is ignored.
        if (textView == null) {
            return;
        }
        Iconify.setIcon(textView, toIconValue(faName));
    }

    /**
     * "fa-home" -> IconValue.fa_home; an unknown or empty name gives fa_question_circle.
     */
    private static Iconify.IconValue toIconValue(String faName) {
        if (faName != null) {
            try {
                // " fa-Home" is trimmed, lowercased and its dashes become underscores, giving
                // fa_home. Locale.US keeps "i" from becoming a dotless i in a Turkish locale.
                return Iconify.IconValue.valueOf(faName.trim().toLowerCase(Locale.US).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                // valueOf throws for unknown and empty names.
                Logger.warn(TAG, "Unknown icon name: " + faName);
            }
        }
        return Iconify.IconValue.fa_question_circle;
    }
}
