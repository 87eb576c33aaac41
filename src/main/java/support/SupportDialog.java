package support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import edu.virginia.membership.R;

import session.AppSession;
import utils.AppInfo;

/**
 * Shows what support needs to identify this install: app name, version and device id.
 */
public class SupportDialog extends AlertDialog {
    public SupportDialog(Context context) {
        super(context);

        String euid = AppSession.getEuid();
        setTitle("Support");
        setMessage(String.format("%s\nVersion %s (%d)\nDevice ID: %s",
                context.getString(R.string.app_name),
                AppInfo.getVersionName(context),
                AppInfo.getVersionCode(context),
                euid != null && !euid.isEmpty() ? euid : "unknown"));
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
