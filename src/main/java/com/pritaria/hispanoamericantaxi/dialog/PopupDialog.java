/*
 * Two-button confirmation popup: the yes and no buttons carry the given texts and listeners; a
 * null text leaves that button out.
 */
package com.pritaria.hispanoamericantaxi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PopupDialog {

    public static void showAlertDialog(Context ctx, String message, String yesText, String noText,
                                       DialogInterface.OnClickListener yesListener,
                                       DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesText, yesListener)
                .setNegativeButton(noText, noListener)
                .show();
    }
}
