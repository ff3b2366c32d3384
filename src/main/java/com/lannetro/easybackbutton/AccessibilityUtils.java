/*
 * Tells whether FloaterService is an enabled accessibility service by reading the system's secure
 * settings, and sends the user to the system screens that grant the overlay and accessibility
 * permissions. The overlay request uses startActivityForResult, so the caller's onActivityResult
 * can check the permission again on return. The accessibility request is a plain start with no
 * request code. The rating dialog passes its positive button on to
 * HomeActivity.SettingsFragment.rateApp.
 */
package com.lannetro.easybackbutton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Checks and requests the two permissions the floating button needs, and shows the periodic
 * rating prompt.
 */
class AccessibilityUtils {

    /**
     * True only when accessibility is on and FloaterService is in the system's list of enabled
     * accessibility services.
     */
    static public boolean isAccessibilityEnabled(Context context) {
        // The switch is read with a default of 0, so a device where the key is missing counts as
        // off and the service list is never consulted.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        // The value is a colon-separated list of flattened component names, such as
        // "com.other/.Reader:pkg/pkg.FloaterService". It is null when the key is unset.
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) {
            return false;
        }
        ComponentName floater = new ComponentName(context, FloaterService.class);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        // Each entry is parsed into a ComponentName rather than compared as text, so a short
        // ".FloaterService" entry also matches, since unflattenFromString expands a leading dot.
        // An entry that cannot be parsed gives null, which equals() rejects.
        for (String service : splitter) {
            if (floater.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 10101 must match the overlay branch of the caller's onActivityResult (HomeActivity and
     * ActivateSettings).
     */
    static public void requestOverlayPermission(Activity activity) {
        // The package: URI opens the overlay screen at this app's own entry instead of the list of
        // all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 10101);
    }

    /**
     * Opens the accessibility settings in a new task, so a service can call it too.
     */
    static public void requestAccessibilityPermission(Context context) {
        Toast.makeText(context, "Please find Easy Back Button and enable it to continue.", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // which is why the flag is set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * No count or date is checked here; the caller decides when the prompt is due. The
     * HomeActivity tests show it first on the eleventh open.
     */
    static public void showPeriodicPrompt(final Activity activity) {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle("Rate Easy Back Button")
                .setMessage("If you enjoy the app, please take a moment to rate it on the store.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new SettingsFragment is made only to reach rateApp, with the activity
                        // passed as the context; it is not attached to anything here.
                        new HomeActivity.SettingsFragment().rateApp(activity);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later only closes the dialog and records nothing, so the prompt may
                        // appear again the next time the caller shows it.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
