/*
 * Tests FloaterService, which adds a floating button to a WindowManager window and swaps it for a
 * full-screen menu of actions. Each test builds the service with create() only and reads the added
 * views through ShadowWindowManagerImpl. It drives the button with raw MotionEvents on
 * R.id.mainButton: a small press-and-release opens the menu, and a large drag moves the button.
 * Menu actions are checked through shadow records of global actions, started activities, torch
 * mode, vibration length, notifications and the open count in AppPreferences.
 */
package com.lannetro.easybackbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lannetro.easybackbutton.AccessibilityUtilsTest.FLOATER;
import static com.lannetro.easybackbutton.AccessibilityUtilsTest.accessibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloaterServiceTest {

    private ServiceController<FloaterService> controller;
    private FloaterService service;

    private void start() {
        // create() alone runs onCreate, where the button window is added. No connection of the
        // accessibility service is simulated.
        controller = Robolectric.buildService(FloaterService.class).create();
        service = controller.get();
    }

    private List<View> window() {
        // Index 0 is whichever window is showing, because the button and the menu replace each
        // other instead of stacking.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(int action, float x, float y) {
        // Down and event times and meta state are all 0; only the action and position change
        // between calls.
        window().get(0).findViewById(R.id.mainButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses at (100, 500) and lets go dx, dy away. */
    private void release(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 500 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx, 500 + dy);
    }

    private View openMenu() {
        // A move of (4, 3), 5 px, still counts as a tap and opens the menu, while the (-200, -200)
        // move in the first test counts as a drag.
        release(4, 3);
        return window().get(0);
    }

    @Test
    public void addsButtonAt0x300AndDragUpOrLeftMovesItWithoutOpeningMenu() {
        start();
        View button = window().get(0);
        assertEquals(0, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertEquals(300, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
        release(-200, -200);
        assertEquals(1, window().size());
        // The very same view is still the only window, so a drag moves it in place.
        assertTrue(window().get(0) == button);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // From the start of (0, 300), a drag of (-200, -200) gives (-200, 100). The params shift
        // by the full finger offset, and x is not held at 0.
        assertEquals(-200, params.x);
        assertEquals(100, params.y);
    }

    @Test
    public void flashlightFirstPressLightsTorchAndNextTurnsItOff() {
        start();
        CameraManager cameras = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        // Without a registered camera "0", the service would have no camera to put in torch mode.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        View menu = openMenu();
        ImageView image = (ImageView) menu.findViewById(R.id.startFlashlightImage);

        menu.findViewById(R.id.startFlashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // getCreatedFromResId links the shown drawable to its resource, so the icon change is
        // checked by id.
        assertEquals(R.drawable.flashlight_on, shadowOf(image.getDrawable()).getCreatedFromResId());

        menu.findViewById(R.id.startFlashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.flashlight_off, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapSwapsButtonForFullScreenMenuAndBackgroundClosesIt() {
        start();
        View button = window().get(0);
        View menu = openMenu();
        assertEquals(1, window().size());
        // MATCH_PARENT both ways makes the menu cover the screen, so any tap outside the action
        // items lands on actionslayout.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, menu.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, menu.getLayoutParams().height);

        menu.findViewById(R.id.actionslayout).performClick();
        // Closing brings back the original button instance, so the service keeps it while the menu
        // is open.
        assertEquals(Collections.singletonList(button), window());
    }

    @Test
    public void postsNotificationWhenPreferenceOnAndOnDestroyRemovesButtonAndNotification() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        start();
        // With the notification preference at its default, no notification is posted.
        assertEquals(0, shadowOf(notifications).size());
        controller.destroy();

        AppPreferences.setShowNotification(RuntimeEnvironment.getApplication(), true);
        start();
        // The service posts with id 79 on channel my_channel_01, the same pair HomeActivityTest
        // checks from the settings page.
        assertEquals("my_channel_01", shadowOf(notifications).getNotification(79).getChannelId());
        controller.destroy();
        // onDestroy removes every window it added and cancels the notification.
        assertTrue(window().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void menuActionsPerformGlobalActionsVibrateAndCountEachPress() {
        // Vibration is switched on and accessibility granted; without accessibility, the global
        // actions are not performed, as the last test shows.
        AppPreferences.setVibration(RuntimeEnvironment.getApplication(), true);
        accessibility(true, FLOATER);
        start();
        View menu = openMenu();
        menu.findViewById(R.id.startBack).performClick();
        menu.findViewById(R.id.startMainScreen).performClick();
        menu.findViewById(R.id.startVolumeUp).performClick();
        menu.findViewById(R.id.startVolumeDown).performClick();
        menu.findViewById(R.id.startRecents).performClick();
        assertFalse(window().contains(menu));
        // A new menu is needed because the earlier presses left the old one out of the window.
        openMenu().findViewById(R.id.startNotificationBar).performClick();
        // Only four global actions are recorded for six presses: volume up and down add none.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());
        // The shadow keeps the length of the last vibration, which is 100 ms.
        assertEquals(100, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // 6 is the five presses on the first menu plus one on the second, so every menu action
        // adds one to the open count.
        assertEquals(6, AppPreferences.getOpenCount(service));
    }

    @Test
    public void menuOpensAppAndSystemSettingsAndCloses() {
        start();
        View menu = openMenu();
        menu.findViewById(R.id.openAppCv).performClick();
        Intent app = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivateSettings.class.getName(), app.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK ends any older task
        // of the app, so ActivateSettings starts on its own.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, app.getFlags());
        assertFalse(window().contains(menu));

        menu = openMenu();
        menu.findViewById(R.id.startSetting).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        menu.findViewById(R.id.startClose).performClick();
        assertFalse(window().contains(menu));
    }

    @Test
    public void actionNeedingAccessibilityClosesMenuAndOpensAccessibilitySettingsWhenServiceOff() {
        start();
        View menu = openMenu();
        // Accessibility was never enabled in this test, so Back closes the menu, opens the
        // accessibility settings and performs no global action.
        menu.findViewById(R.id.startBack).performClick();
        assertFalse(window().contains(menu));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }
}
