/*
 * Confirms that SplashActivity is the launcher entry and times its hand-off. The splash hides
 * imageView and shows Logo with a 1500 ms animation, then starts ActivateSettings and finishes.
 * The looper is moved on 1900 ms and then 100 ms, so the start must happen after 1900 ms and by
 * 2000 ms.
 */
package com.lannetro.easybackbutton;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherSplashShowsLogoThenOpensSetupAfterTwoSeconds() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lannetro.easybackbutton");
        // resolveActivity reads the MAIN/LAUNCHER filter from the merged manifest, so this fails
        // if another activity takes the launcher role.
        assertEquals(SplashActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Logo).getVisibility());
        assertEquals(1500, activity.findViewById(R.id.Logo).getAnimation().getDuration());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ActivateSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
