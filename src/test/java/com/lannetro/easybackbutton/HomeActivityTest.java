/*
 * Tests HomeActivity, the main screen, whose three-page ViewPager is tied to a
 * BottomNavigationView. On start it asks for the overlay permission first and then accessibility,
 * and it starts FloaterService only when both are granted. granted() fakes both permissions and
 * takes that service start off the queue, so later checks see only what the test itself causes.
 * The tests also cover the open counter behind the rating prompt, the vibration and animation
 * switches on page 1, and the service, notification, share, rate and more-apps actions on page 2.
 */
package com.lannetro.easybackbutton;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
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

import static com.lannetro.easybackbutton.AccessibilityUtilsTest.FLOATER;
import static com.lannetro.easybackbutton.AccessibilityUtilsTest.accessibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private HomeActivity setup() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Home screen with both permissions granted; the service start it makes is taken off the queue. */
    private HomeActivity granted() {
        ShadowSettings.setCanDrawOverlays(true);
        accessibility(true, FLOATER);
        HomeActivity activity = setup();
        // Removing the service start here means later getNextStartedService calls see only starts
        // caused by clicks.
        assertEquals(FloaterService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        return activity;
    }

    private HomeActivity page(int position) {
        HomeActivity activity = granted();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position);
        // Idling runs any work posted by the page change, so the chosen page's views can be found
        // by id.
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void homeShowsTitledBarAndThreePagesTiedToNavigationAndCountsOpen() {
        HomeActivity activity = granted();
        ActionBar bar = activity.getSupportActionBar();
        // The title is compared with its three leading spaces. DISPLAY_SHOW_HOME puts the home
        // icon before it.
        assertEquals("   Easy Back Button", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        // Each opening of the screen adds one to the count, which starts empty in a fresh test, so
        // one open gives 1.
        assertEquals(1, AppPreferences.getOpenCount(app));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        BottomNavigationView navigation = (BottomNavigationView) activity.findViewById(R.id.navigation);
        assertEquals(3, pager.getAdapter().getCount());
        // Navigation items map to pages 0 to 2 in both directions: choosing an item moves the
        // pager, and moving the pager checks the item.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertTrue(navigation.getMenu().getItem(1).isChecked());
        navigation.setSelectedItemId(R.id.navigation_home);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void asksOverlayThenAccessibilityThenStartsService() {
        // With nothing granted, the first step is the overlay request for result code 10101.
        ShadowActivity.IntentForResult asked = shadowOf(setup()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(10101, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity activity = setup();
        // With overlay granted, accessibility is opened by a plain start, with no request code,
        // and the service stays unstarted until both are present.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened.getAction());
        assertNull(shadowOf(activity).getNextStartedService());

        granted();
    }

    @Test
    public void overlayResultStartsServiceOnlyWhenGranted() {
        HomeActivity activity = setup();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 0 is ignored. Whether the service starts depends only on canDrawOverlays
        // when the result arrives, so the same result later starts it.
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        // The toast is compared character for character with the text the activity shows.
        assertEquals("permisiion not granted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, 0, null);
        assertEquals(FloaterService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ratePromptOnEleventhOpenNotTenthAndItsButtonOpensStorePage() {
        // Starting the count at 9, the first open makes it 10 and shows no prompt, and the second
        // makes it 11 and shows it.
        AppPreferences.setOpenCount(app, 9);
        granted();
        assertNull(ShadowDialog.getLatestDialog());

        HomeActivity activity = granted();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click comes through a Handler message, so the looper must idle before the
        // store intent is recorded.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("market://details?id=com.lannetro.easybackbutton", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void stylePageRestoresAndSavesVibrationAndAnimation() {
        // Page 1 reads its switches from the preferences: vibration was set on, and animation is
        // still at its default of off.
        AppPreferences.setVibration(app, true);
        HomeActivity activity = page(1);
        SwitchCompat vibrate = (SwitchCompat) activity.findViewById(R.id.vibrateClick);
        SwitchCompat animation = (SwitchCompat) activity.findViewById(R.id.animationStyles);
        assertTrue(vibrate.isChecked());
        assertFalse(animation.isChecked());

        vibrate.performClick();
        // Each click flips the saved value and shows a toast naming the new state.
        assertEquals("Vibration disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getVibration(app));
        animation.performClick();
        assertEquals("Animation style enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.getAnimation(app));
    }

    @Test
    public void settingsPageSwitchesServiceAndOngoingNotification() {
        HomeActivity activity = page(2);
        activity.findViewById(R.id.enablebuttons).performClick();
        assertEquals(FloaterService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // A second click on the same switch stops the service that the first click started.
        activity.findViewById(R.id.enablebuttons).performClick();
        assertEquals(FloaterService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        activity.findViewById(R.id.shownotification).performClick();
        assertEquals("my_channel_01", shadowOf(notifications).getNotification(79).getChannelId());
        assertTrue(AppPreferences.getShowNotification(app));
        activity.findViewById(R.id.shownotification).performClick();
        // Turning the switch off cancels the notification as well as saving the preference.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(AppPreferences.getShowNotification(app));
    }

    @Test
    public void settingsPageSharesAndOpensStore() {
        HomeActivity activity = page(2);
        activity.findViewById(R.id.shareApp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and carried as EXTRA_INTENT. Only the text up
        // to the first newline is checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Download the Easy Back button app for free and enjoy https://play.google.com/store/apps/details?id=com.lannetro.easybackbutton\n"));

        activity.findViewById(R.id.rateApp).performClick();
        assertEquals("market://details?id=com.lannetro.easybackbutton", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.moreApps).performClick();
        // The more-apps link is a store search for the publisher name.
        assertEquals("market://search?q=pub:Example Studio", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
