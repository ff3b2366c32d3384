/*
 * Runs the app start end to end on Robolectric and prints which screen ends up in front, with its
 * visible text. It finds the launcher activity in the manifest and builds it. It then runs the
 * looper for two seconds so the splash's delayed start fires. Next it follows each started
 * activity in turn until one starts nothing further. print then walks the view tree of that last
 * screen.
 */
package com.lannetro.easybackbutton;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: starts the manifest's launcher activity, lets the
 * splash run out and prints the screen in front. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no launcher activity is declared; if several match, the first is
        // used.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        // Two seconds reaches the splash's 2000 ms delay, which LaunchTest pins between 1900 and
        // 2000 ms.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next;
        // Each activity is built with setup(), which may start another, as ActivateSettings does
        // when both permissions are granted. The loop stops at the first activity that starts
        // nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("In front: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown needs every ancestor to be visible, so text inside hidden or GONE containers is
        // skipped. Buttons and switches are TextView subclasses, so their labels print too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Children are visited depth first in child order, so lines print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
