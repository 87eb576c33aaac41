/*
 * Debug screen that shows Logger's log text and lets the user refresh, clear and share it, toggle
 * three debug switches and clear stored SSO access info. Each toggle flips a static flag held by
 * Logger or CordovaModuleFragment, then updateToggleLabels rewrites every label from the current
 * flags. A separate button shows or hides the container of debug controls.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.EssenzaApplication;

import edu.virginia.membership.R;

import app.utils.Logger;

public class DebugFragment extends Fragment {
    private TextView debugOutput;
    private Button consoleLogsButton;
    private Button webViewDebugButton;
    private Button saveLogsButton;

    /**
     * Empties Logger's text and redraws the view; the clear button calls refreshLog once more
     * afterwards, which draws the same empty text again.
     */
    private void clearLogs() {
        Logger.clear();
        refreshLog();
    }

    /**
     * Each label names the opposite of the current state, so with console logging on the button
     * reads "Disable Console Logs".
     */
    private void updateToggleLabels() {
        consoleLogsButton.setText(String.format("%s Console Logs",
                Logger.isConsoleLoggingEnabled() ? "Disable" : "Enable"));

        webViewDebugButton.setText(String.format("%s Webview Debugging",
                CordovaModuleFragment.isWebDebuggingEnabled() ? "Disable" : "Enable"));

        saveLogsButton.setText(String.format("%s Save Logs For Debug",
                Logger.isSaveLogsEnabled() ? "Disable" : "Enable"));
    }

    /**
     * Does nothing before onCreateView has bound the TextView.
     */
    private void refreshLog() {
        if (debugOutput == null) {
            return;
        }

        debugOutput.setText(Logger.getLogText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);
        debugOutput = view.findViewById(R.id.debug_output);

        Button refreshButton = view.findViewById(R.id.refresh_debug_log_button);
        Button clearButton = view.findViewById(R.id.clear_debug_log_button);
        Button shareButton = view.findViewById(R.id.share_debug_log_button);
        consoleLogsButton = view.findViewById(R.id.toggle_console_logs_button);
        webViewDebugButton = view.findViewById(R.id.toggle_webview_debugging_button);
        Button controlsButton = view.findViewById(R.id.toggle_controls_button);
        saveLogsButton = view.findViewById(R.id.toggle_save_logs_button);
        final View controlsContainer = view.findViewById(R.id.debug_controls_container);
        Button clearUserAuthButton = view.findViewById(R.id.clear_user_auth_button);

        // Log text and labels are filled before any listener is set, so the screen opens showing
        // the current state.
        refreshLog();
        updateToggleLabels();

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLog();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLogs();
                refreshLog();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // A file:// link may not leave the app, so the log goes out through the app's
                // FileProvider (AndroidManifest.xml, res/xml/shared_files.xml) with a read grant.
                Uri logUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", Logger.getLogFile());
                // The read grant lets whichever app is chosen open the content URI, and
                // createChooser shows the picker even when a default share app exists.
                shareIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("text/plain");

                startActivity(Intent.createChooser(shareIntent, "Share log..."));
            }
        });

        consoleLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before logging, so the debug line and the toast both report
                // the new state.
                Logger.setConsoleLoggingEnabled(!Logger.isConsoleLoggingEnabled());
                Logger.debug("DebugFragment", "toggling console logging enabled: " + Logger.isConsoleLoggingEnabled());
                Toast.makeText(getActivity(), Logger.isConsoleLoggingEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        webViewDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the static flag changes here; CordovaModuleFragment applies it when a new
                // instance is constructed, and it can only switch debugging on.
                CordovaModuleFragment.setWebDebuggingEnabled(!CordovaModuleFragment.isWebDebuggingEnabled());
                Logger.debug("DebugFragment", "toggling webview debugging enabled: " + CordovaModuleFragment.isWebDebuggingEnabled());
                Toast.makeText(getActivity(), CordovaModuleFragment.isWebDebuggingEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
            }
        });

        saveLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two toggles, this one also redraws the log text after logging
                // the change.
                Logger.setSaveLogsEnabled(!Logger.isSaveLogsEnabled());
                Logger.debug("DebugFragment", "toggling save logs for debug enabled: " + Logger.isSaveLogsEnabled());
                Toast.makeText(getActivity(), Logger.isSaveLogsEnabled() ? "Enabled" : "Disabled", Toast.LENGTH_SHORT).show();
                updateToggleLabels();
                refreshLog();
            }
        });

        controlsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between VISIBLE and GONE; a container that is INVISIBLE counts as shown
                // and becomes GONE.
                int visibility = controlsContainer.getVisibility() == View.GONE
                                                    ? View.VISIBLE
                                                    : View.GONE;

                controlsContainer.setVisibility(visibility);
            }
        });

        clearUserAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EssenzaApplication application = (EssenzaApplication) getActivity().getApplication();
                // Clears the same SSO.Access.Info key that CordovaModuleFragment writes after a
                // successful SSO callback; other user data copied from the SSO value map is left
                // as it is.
                application.setUserData("SSO.Access.Info", null);
            }
        });

        return view;
    }
}
