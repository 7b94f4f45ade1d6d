/*
 * Shows alert dialogs with an icon, title and message, built and shown at once on the given
 * context.
 */
package com.quarilio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * Has one button and is not cancelable, so the back key cannot close it. The empty listener
     * still lets the button close the dialog, since AlertDialog closes itself on a button click.
     */
    public static void showFinalAlert(Context c, int ico, String strTitle,
                                      CharSequence csMsg, String strOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setIcon(ico)
                .setTitle(strTitle).setMessage(csMsg);

        builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();
    }

    /**
     * Cancelable, with OK dismissing and the neutral button cancelling, so only the neutral button
     * or the back key fires a cancel.
     */
    public static void showFinalAlert(Context c, int ico, String strTitle,
                                      CharSequence csMsg, String strOK, String strCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setIcon(ico)
                .setTitle(strTitle).setMessage(csMsg);

        builder.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true)
                .setNeutralButton(strCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }
}
