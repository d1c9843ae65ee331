/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit, which
 * is not served by Maven Central. Here it is a kit that Fabric.with starts: it reports nothing to
 * any service; Fabric logs that it started.
 */
package com.crashlytics.android;

/**
 * Empty, unlike the real kit, which extends Fabric's Kit and offers static calls such as
 * logException.
 */
public class Crashlytics {
}
