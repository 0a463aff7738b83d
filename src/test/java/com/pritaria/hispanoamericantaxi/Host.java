package com.pritaria.hispanoamericantaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that the tests and the start example share: the app's web-service tasks answer
 * on the main looper, so it runs that looper, and the app's clock with it, until the awaited
 * result is there (ten seconds at most).
 */
final class Host {

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * Goes through the launch screen as a rider does: waits for the company info, enters the
     * number, presses continue and returns the screen that MainActivity then opens.
     */
    static Intent login(String number) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("webservice_url"));
        ShadowApplication app = shadowOf(activity.getApplication());
        app.clearNextStartedActivities(); // the phone-permission prompt
        ((EditText) activity.findViewById(R.id.etMobile)).setText(number);
        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Whether an alert with the message is showing, as the latest one. */
    static boolean alertShown(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
    }

    /** Whether Picasso has put a fetched image in place of the layout's placeholder. */
    static boolean logoLoaded(ImageView logo) {
        return logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }
}
