/*
 * The manifest's application class. It tracks whether one of the app's screens is in front:
 * the screens report from onResume and onPause, and UpdateDriverGPS notifies only while none is.
 */
package com.pritaria.hispanoamericantaxi;

import android.app.Application;

public class MyApplication extends Application {

    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
