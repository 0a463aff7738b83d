/*
 * Helpers shared by the screens, the web-service tasks and the job-status service: logging,
 * toasts and alerts, the network check, the display language, US phone-number rules and the
 * job-status notification.
 */
package com.pritaria.hispanoamericantaxi.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.pritaria.hispanoamericantaxi.CurrentJobActivity;
import com.pritaria.hispanoamericantaxi.R;
import com.pritaria.hispanoamericantaxi.dialog.PopupDialog;
import com.pritaria.hispanoamericantaxi.model.CurrentJob;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Utility {

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 5000;
    /** Delay between two job-status polls of UpdateDriverGPS. */
    public static final long INTERVAL_SIX_SECONDS = 6000;
    private static final String CHANNEL_ID = "job_status";
    private static final int NOTIFICATION_ID = 1;

    public static void showLog(String tag, String msg) {
        // Log.d rejects a null message, and exception messages may be null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Switches the context's resources to the given language ("en" or "es"), so that strings read
     * afterwards come in that language.
     */
    public static void updateLanguage(Context ctx, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = ctx.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Formats a number with US rules, e.g. "5551234567" as "(555) 123-4567"; a number that can't
     * be formatted is returned as it is, and null gives an empty text.
     */
    public static String getFormattedMobileNumber(String number) {
        if (number == null) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(number, "US");
        return formatted != null ? formatted : number;
    }

    /** Whether the "mobile" saved by MainActivity is a US number of 10 digits. */
    public static boolean isMobileNumberAvailable(Context ctx) {
        String mobile = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("mobile", null);
        return mobile != null && mobile.matches("\\d{10}");
    }

    /** Shows the message with a single OK button, which runs the listener when one is given. */
    public static void showAlertDialog(Context ctx, String message, DialogInterface.OnClickListener okListener) {
        PopupDialog.showAlertDialog(ctx, message, ctx.getString(R.string.ok_txt), null, okListener, null);
    }

    /** Posts the job-status message; tapping it opens CurrentJobActivity with the jobs. */
    public static void sendNotification(Context ctx, String message, List<CurrentJob> jobs) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(ctx, CurrentJobActivity.class);
        intent.putExtra("current_job_info", (Serializable) jobs);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
