/*
 * Shows a license failure dialog that cannot be cancelled and whose only button starts disabled. A
 * Timer fires after a delay, 10 s by default, and posts a message to a Handler on the main looper.
 * That Handler then enables the button and makes the dialog cancelable, so the user must wait
 * before closing it.
 */
package rs.cc.license.device_licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import rs.cc.R;

public class LicenseFailureDialog {
    private AlertDialog licenseFailureDialog;
    private Timer timer;
    private Handler mHandler;

    /**
     * Delay in milliseconds used by the no-argument startDemoTimer.
     */
    private long defaultTimerDelay = 10000; // 10 seconds

    Context context;

    public LicenseFailureDialog(Context context) {
        this.context = context;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.license_failure_title)
                .setMessage(R.string.license_failure_body);

        builder.setPositiveButton(R.string.accept_license, ((dialog, which) -> {
            licenseFailureDialog.dismiss();
        }));

        licenseFailureDialog = builder.create();
        licenseFailureDialog.setCancelable(false);
        licenseFailureDialog.show();
        // getButton returns the button only after show(), so this call must follow it.
        licenseFailureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // support links
        TextView textView = (TextView)licenseFailureDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Built on the main looper because the TimerTask runs on the Timer's own thread, and view
        // changes must happen on the UI thread. It must exist before the timer starts, since the
        // task reads mHandler.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                licenseFailureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                licenseFailureDialog.setCancelable(true);
            }
        };

        startDemoTimer();
    }

    public void closeDialog() {
        if (licenseFailureDialog.isShowing()) {
            licenseFailureDialog.dismiss();
        }
    }

    /**
     * Needs showDialog to have set mHandler first; the delay is in milliseconds.
     */
    public void startDemoTimer(long delay) {
        timer = new Timer();
        timer.schedule(createTimerTask(), delay);
    }

    public void startDemoTimer() {
        timer = new Timer();
        timer.schedule(createTimerTask(), defaultTimerDelay);
    }

    public void cancelDemoTimer() { timer.cancel(); }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        };
    }
}
