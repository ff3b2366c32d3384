/*
 * Drives ActivateSettings, the setup screen, through its switches and Get Started button under
 * Robolectric. Permissions are faked with ShadowSettings.setCanDrawOverlays and the shared
 * accessibility() helper. Results come back through receiveResult with code 0, so a checked switch
 * proves the screen rereads the real permission state instead of trusting the result. A running
 * FloaterService is faked through the ActivityManager shadow. The last test checks that a fully
 * granted start skips straight to HomeActivity and writes default preferences only on the first
 * run.
 */
package com.lannetro.easybackbutton;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.lannetro.easybackbutton.AccessibilityUtilsTest.FLOATER;
import static com.lannetro.easybackbutton.AccessibilityUtilsTest.accessibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivateSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private ActivateSettings setup() {
        // setup() runs create, start and resume, so the views exist and their listeners are
        // attached before a test clicks them.
        return Robolectric.buildActivity(ActivateSettings.class).setup().get();
    }

    /** Taps the switch, then Continue in its dialog, and returns the settings screen asked for. */
    private ShadowActivity.IntentForResult askThrough(ActivateSettings activity, int switchId) {
        // The switch does not go to the settings screen at once; it opens a confirm dialog first.
        activity.findViewById(switchId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers a button click through a Handler message, so the looper must idle
        // before the started activity appears in the shadow.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void overlaySwitchOpensDrawOverAppsScreenAndShowsRealStateOnReturn() {
        ActivateSettings activity = setup();
        ShadowActivity.IntentForResult asked = askThrough(activity, R.id.overlaySwitch);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:com.lannetro.easybackbutton", asked.intent.getDataString());
        // 10101 is the code AccessibilityUtils.requestOverlayPermission uses, so this screen's
        // onActivityResult sees the overlay branch.
        assertEquals(10101, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is 0, which is RESULT_CANCELED. The switch still ends checked because
        // canDrawOverlays is now true.
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.overlaySwitch)).isChecked());
    }

    @Test
    public void accessibilitySwitchOpensAccessibilitySettingsAndShowsRealStateOnReturn() {
        ActivateSettings activity = setup();
        ShadowActivity.IntentForResult asked = askThrough(activity, R.id.accessibilitySwitch);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, asked.intent.getAction());
        // The accessibility screen is started for a result with its own code, 10221, unlike
        // AccessibilityUtils.requestAccessibilityPermission, which uses no code. This screen
        // therefore makes that call itself.
        assertEquals(10221, asked.requestCode);

        accessibility(true, FLOATER);
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.accessibilitySwitch)).isChecked());
    }

    @Test
    public void enableButtonsSwitchStartsServiceOrSaysItIsRunning() {
        ActivateSettings activity = setup();
        activity.findViewById(R.id.enablebuttons).performClick();
        assertEquals(FloaterService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloaterService.class);
        // The activity decides that the service is running from this list, so FloaterService is
        // put in it here.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Clears the start made by the first click, so the null check below concerns only the
        // second turn-on.
        shadowOf(activity).clearStartedServices();
        // The switch toggles: the first click above turned it on, so one click turns it off and
        // the next turns it on again, now with the service listed as running.
        activity.findViewById(R.id.enablebuttons).performClick(); // off
        activity.findViewById(R.id.enablebuttons).performClick(); // on again
        assertEquals("Service is already running", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }

    @Test
    public void getStartedNamesFirstMissingPermissionElseOpensHome() {
        ActivateSettings activity = setup();
        activity.findViewById(R.id.homeBtr).performClick();
        // Overlay is checked before accessibility, so with neither granted the message names
        // overlay.
        assertEquals("Please enable overlay settings first", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.homeBtr).performClick();
        assertEquals("Please enable Accessibility settings first", ShadowToast.getTextOfLatestToast());

        accessibility(true, FLOATER);
        activity.findViewById(R.id.homeBtr).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The setup screen finishes itself after starting HomeActivity, so Back does not return to
        // it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipsToHomeWhenBothGrantedAndSavesNotificationVibrationAnimationOnOnlyOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        accessibility(true, FLOATER);
        // Only create() runs, so the jump to HomeActivity happens in onCreate, before the screen
        // is ever resumed.
        ActivateSettings activity = Robolectric.buildActivity(ActivateSettings.class).create().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // On a first run with both permissions granted, notification, vibration and animation are
        // all saved as on.
        assertTrue(AppPreferences.getShowNotification(app));
        assertTrue(AppPreferences.getVibration(app));
        assertTrue(AppPreferences.getAnimation(app));

        // A choice changed after the first run must survive a second create, which shows the
        // defaults are not written again.
        AppPreferences.setVibration(app, false);
        Robolectric.buildActivity(ActivateSettings.class).create();
        assertFalse(AppPreferences.getVibration(app));
    }
}
