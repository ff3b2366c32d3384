/*
 * Stand-in for the Crashlytics crash-reporting kit, a remote service that is not served here.
 * It reports nothing; it only lets Fabric.with(context, new Crashlytics()) run.
 */
package com.crashlytics.android;

/**
 * No members here, unlike the real Crashlytics kit, which offers static logging calls such as
 * logException.
 */
public class Crashlytics {
}
