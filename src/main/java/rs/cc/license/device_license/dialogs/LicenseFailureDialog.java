/*
 * Shows a license warning dialog that cannot be cancelled and whose accept button stays disabled
 * until a timer fires. showDialog builds and shows the dialog, makes its web URL clickable,
 * creates a main-looper Handler and then starts a java.util.Timer. After defaultTimerDelay the
 * timer's task posts a message to that handler, which re-enables the button on the UI thread.
 * Pressing the button dismisses the dialog and notifies the listener. mHandler is assigned only in
 * showDialog, so the timer methods need showDialog to have run first.
 */
package rs.cc.license.device_license.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import rs.cc.Logger;
import rs.cc.license.device_license.listeners.OnLicenseFailureListener;

public class LicenseFailureDialog {
    private final String TAG = "RSRDP3LicFailD";

    /**
     * These texts are public and static, so callers can replace the button label, title and body
     * for all instances before showDialog reads them.
     */
    public static String accept_license = "Принять";

    public static String license_failure_title = "Отсутствует лицензия";
    public static String license_failure_body = "На данном устройстве отсутствует лицензия программы RSRDP3. Программа работает с ограничениями.\n" +
            "https://www.licensing.example/mobile-license/";
    private AlertDialog licenseFailureDialog;
    private Context context;

    OnLicenseFailureListener onLicenseFailureListener;

    private Handler mHandler;
    /**
     * Delay in milliseconds before the button becomes usable: 10000 ms is 10 seconds.
     */
    private long defaultTimerDelay = 10000;
    private Timer timer;

    public LicenseFailureDialog(Context context, OnLicenseFailureListener onLicenseFailureListener) {
        this.context = context;
        this.onLicenseFailureListener = onLicenseFailureListener;
    }

    public void showDialog() {
        Logger.d(TAG, "showDialog: ");
        // Returns early while a dialog is on screen, so repeated calls neither stack dialogs nor
        // start another timer.
        if (licenseFailureDialog != null && licenseFailureDialog.isShowing()) {
            Logger.d(TAG, "showDialog: dialog already showing");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(license_failure_title)
                .setMessage(license_failure_body);
        builder.setPositiveButton(accept_license, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The listener may be null, and then pressing the button only dismisses the
                // dialog.
                if (onLicenseFailureListener != null) {
                    onLicenseFailureListener.onAcceptFailure();
                }
            }
        });
        licenseFailureDialog = builder.create();
        // Back press and outside touches cannot close the dialog, so the positive button is the
        // only way to close it.
        licenseFailureDialog.setCancelable(false);
        licenseFailureDialog.show();
        // AlertDialog creates its buttons during show(), so getButton must come after show().
        licenseFailureDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        Logger.d(TAG, "showDialog: closing disable");
        TextView textView = licenseFailureDialog.findViewById(android.R.id.message);
        // Linkify turns the URL at the end of the body into a tappable link inside the standard
        // message TextView.
        Linkify.addLinks(textView, Linkify.WEB_URLS);

        // TimerTask runs on the Timer's background thread, and views may only change on the UI
        // thread, so the message is routed through a main-looper handler; the message's what value
        // is ignored.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                Logger.d(TAG, "showDialog: closing enable");
                licenseFailureDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        };
        startDemoTimer();
    }

    public void closeDialog() {
        if (licenseFailureDialog.isShowing()) {
            licenseFailureDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return licenseFailureDialog != null && licenseFailureDialog.isShowing();
    }

    /**
     * Each call creates a new Timer and overwrites the field, so cancelDemoTimer reaches only the
     * most recently started one.
     */
    public void startDemoTimer(long delay)
    {
        timer = new Timer();
        timer.schedule(createTimerTask(), delay);
    }

    public void startDemoTimer()
    {
        Logger.d(TAG, "startDemoTimer: ");
        timer = new Timer();
        timer.schedule(createTimerTask(), defaultTimerDelay);
    }

    public void cancelDemoTimer()
    {
        // Cancelling drops the pending re-enable, so the button stays disabled.
        timer.cancel();
    }

    private TimerTask createTimerTask()
    {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and only posts to the handler, which does the view
                // change.
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        };
    }

}
