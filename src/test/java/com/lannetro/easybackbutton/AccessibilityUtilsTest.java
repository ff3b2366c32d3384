/*
 * Checks isAccessibilityEnabled in the three cases that matter. With accessibility on and
 * FloaterService listed among others, it is true. With accessibility on and FloaterService absent,
 * it is false, and with FloaterService listed but accessibility off, it is false. The
 * accessibility() helper writes the same two secure settings the method reads, and the other test
 * classes reuse it with FLOATER to fake a granted permission.
 */
package com.lannetro.easybackbutton;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityUtilsTest {

    /** Sets accessibility on or off and the enabled services, as the system's settings screen does. */
    static void accessibility(boolean on, String services) {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    /**
     * Package and full class name must both match the real FloaterService, or the ComponentName
     * comparison fails and every test using it sees the permission as missing.
     */
    static final String FLOATER = "com.lannetro.easybackbutton/com.lannetro.easybackbutton.FloaterService";

    @Test
    public void enabledOnlyWithAccessibilityOnAndFloaterServiceListed() {
        Context context = RuntimeEnvironment.getApplication();
        accessibility(true, "com.other/.Reader:" + FLOATER);
        assertTrue(AccessibilityUtils.isAccessibilityEnabled(context));
        accessibility(true, "com.other/.Reader");
        assertFalse(AccessibilityUtils.isAccessibilityEnabled(context));
        // The master switch is checked before the list, so a listed service with the switch off
        // must still give false.
        accessibility(false, FLOATER);
        assertFalse(AccessibilityUtils.isAccessibilityEnabled(context));
    }
}
