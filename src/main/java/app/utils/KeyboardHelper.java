/*
 * Hides the soft keyboard for an activity, using the window token of the focused view or, when
 * nothing has focus, the decor view's.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        if (view == null) {
            // Any view attached to the window carries the same token, so the decor view works when
            // nothing has focus.
            view = activity.getWindow().getDecorView();
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
