package com.nordalio.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;

/**
 * User interface helpers: the screen that is showing (the delegate), view traversal, and the
 * alert shown while the reader is not connected.
 */
public class UgiUiUtil {

    /**
     * The screen that is showing: its colours, and how it shows a dialog.
     */
    public interface UiDelegate {
        @ColorInt int getUiThemeColor();
        @ColorInt int getUiTextColorOnThemeColor();
        void showDialog(Dialog dialog);
        Context getContext();
    }

    public interface TraverseSubviewsCallback {
        /**
         * @return non-null to stop the traversal with this result
         */
        View exec(View v);
    }

    /**
     * Null until setUiDelegate is called. Dialogs then fall back to a plain show.
     */
    private static UiDelegate uiDelegate;

    // the running disconnected alert, if any, and the core whose connection it follows
    private static Activity alertActivity;
    private static Runnable alertOnCancel;
    private static Dialog disconnectedDialog;
    private static Ugi alertUgi;

    public static void setUiDelegate(UiDelegate delegate) {
        uiDelegate = delegate;
    }

    public static UiDelegate getUiDelegate() {
        return uiDelegate;
    }

    /**
     * Calls the callback for the view and each of its descendants, stopping at the first non-null
     * result.
     *
     * @return the first non-null result, or null
     */
    public static View traverseSubviews(View v, TraverseSubviewsCallback callback) {
        View result = callback.exec(v);
        if (result == null && v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Depth first, the parent before its children, stopping at the first non-null result.
            for (int i = 0; result == null && i < group.getChildCount(); i++)
                result = traverseSubviews(group.getChildAt(i), callback);
        }
        return result;
    }

    /**
     * Until stopDisconnectedAlert, a dialog shows whenever the reader is not connected. Cancelling
     * the dialog runs onCancel.
     */
    public static void startDisconnectedAlert(Activity activity, Runnable onCancel) {
        // Dismisses any dialog left from an earlier activity before this one takes over.
        stopDisconnectedAlert();
        alertActivity = activity;
        alertOnCancel = onCancel;
        // The listener is added once per core and is never removed. It acts only while
        // alertActivity is set.
        if (alertUgi != Ugi.getSingleton()) {
            alertUgi = Ugi.getSingleton();
            alertUgi.addConnectionStateListener(new Ugi.ConnectionStateListener() {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                    if (alertActivity != null)
                        updateDisconnectedDialog();
                }
            });
        }
        updateDisconnectedDialog();
    }

    public static void stopDisconnectedAlert() {
        alertActivity = null;
        alertOnCancel = null;
        dismissDisconnectedDialog();
    }

    private static void updateDisconnectedDialog() {
        if (alertUgi.getConnectionState() == Ugi.ConnectionStates.CONNECTED) {
            dismissDisconnectedDialog();
        } else if (disconnectedDialog == null) {
            // Captured now, so the dialog runs the onCancel it was built with.
            final Runnable onCancel = alertOnCancel;
            disconnectedDialog = new AlertDialog.Builder(alertActivity)
                    .setTitle("Reader not connected")
                    .setMessage("Connect the RFID reader to continue.")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cleared so the next disconnect builds a new dialog.
                            disconnectedDialog = null;
                            onCancel.run();
                        }
                    })
                    .create();
            // A delegate shows the dialog its own way. Otherwise the dialog shows itself.
            if (uiDelegate != null)
                uiDelegate.showDialog(disconnectedDialog);
            else
                disconnectedDialog.show();
        }
    }

    private static void dismissDisconnectedDialog() {
        if (disconnectedDialog != null) {
            disconnectedDialog.dismiss();
            disconnectedDialog = null;
        }
    }
}
