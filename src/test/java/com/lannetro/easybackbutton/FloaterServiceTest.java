package com.lannetro.easybackbutton;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloaterServiceTest {

    private FloaterService service;

    private void start() {
        service = Robolectric.buildService(FloaterService.class).create().get();
    }

    private List<View> window() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void touch(int action, float x, float y) {
        window().get(0).findViewById(R.id.mainButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses at (100, 500) and lets go dx, dy away. */
    private void release(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 500 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx, 500 + dy);
    }

    private View openMenu() {
        release(4, 3);
        return window().get(0);
    }

    @Test
    public void dragUpOrLeftMovesButtonWithoutOpeningMenu() {
        start();
        View button = window().get(0);
        release(-200, -200);
        assertEquals(1, window().size());
        assertTrue(window().get(0) == button);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(-200, params.x);
        assertEquals(100, params.y);
    }

    @Test
    public void flashlightFirstPressLightsTorchAndNextTurnsItOff() {
        start();
        CameraManager cameras = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        View menu = openMenu();
        ImageView image = (ImageView) menu.findViewById(R.id.startFlashlightImage);

        menu.findViewById(R.id.startFlashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.flashlight_on, shadowOf(image.getDrawable()).getCreatedFromResId());

        menu.findViewById(R.id.startFlashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.flashlight_off, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
