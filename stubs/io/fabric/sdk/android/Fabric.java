/*
 * Stand-in for Fabric's kit starter (crash reporting is a remote service, not served here).
 * with() starts no reporting and connects to nothing; it only lets the app's call run.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Both arguments are ignored, and each call returns a new Fabric, while the real with() keeps
     * one shared instance set up with the given kits.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
