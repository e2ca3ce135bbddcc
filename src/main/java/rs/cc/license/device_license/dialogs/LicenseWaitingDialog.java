/*
 * Shows a license dialog before an action, with a disabled accept button that a timer enables
 * after defaultTimerDelay. showDialog puts the action name and the wait in seconds into the
 * message and disables the button after show(). It creates a main-looper Handler, then starts a
 * java.util.Timer whose task posts to that handler to enable the button on the UI thread.
 * Accepting calls the listener and then dismisses the dialog. The timer methods use mHandler,
 * which only showDialog assigns.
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
import rs.cc.license.device_license.listeners.OnLicenseWaitingListener;

public class LicenseWaitingDialog {
    private final String TAG = "RSRDP3LicWaitD";

    /**
     * These texts are public and static, so changing them affects every instance's next
     * showDialog.
     */
    public static String accept_license = "Принять";

    public static String license_failure_title = "Отсутствует лицензия";
    public static String license_failure_body = "На данном устройстве отсутствует лицензия драйвера RSRDP3. Драйвер работает с ограничениями.\n" +
            "https://www.licensing.example/mobile-license/";
    private AlertDialog licenseFailureDialog;
    private Context context;

    private OnLicenseWaitingListener onLicenseWaitingListener;

    private Handler mHandler;
    /**
     * Wait in milliseconds. The message shows it divided by 1000 with integer division, so 20000
     * appears as 20 seconds.
     */
    private long defaultTimerDelay = 20000;
    private Timer timer;

    public LicenseWaitingDialog(Context context, OnLicenseWaitingListener onLicenseWaitingListener) {
        this.context = context;
        this.onLicenseWaitingListener = onLicenseWaitingListener;
    }

    public void showDialog(String actionName) {
        Logger.d(TAG, "showDialog: ");
        // Returns early while a dialog is visible, so a second call neither rebuilds it nor
        // restarts the timer.
        if (licenseFailureDialog != null && licenseFailureDialog.isShowing()) {
            Logger.d(TAG, "showDialog: dialog already showing");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(license_failure_title)
                .setMessage("Время ожидания перед выполнением действия " + actionName + ": " + defaultTimerDelay / 1000 + " секунд.\n" +
                        license_failure_body);
        builder.setPositiveButton(accept_license, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener is notified before the dialog is dismissed. The constructor does
                // not check it for null.
                onLicenseWaitingListener.acceptWaiting();
                dialog.dismiss();
            }
        });
        licenseFailureDialog = builder.create();
        // Not cancelable, so the dialog stays until the enabled button is pressed.
        licenseFailureDialog.setCancelable(false);
        licenseFailureDialog.show();
        // Buttons exist only after show(), so the button is disabled after that call.
        licenseFailureDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        Logger.d(TAG, "showDialog: closing disable");
        TextView textView = licenseFailureDialog.findViewById(android.R.id.message);
        // Makes the URL in the body tappable.
        Linkify.addLinks(textView, Linkify.WEB_URLS);

        // A main-looper handler lets the background TimerTask enable the button on the UI thread.
        // Any message it receives has the same effect.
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

    public void startDemoTimer(long delay)
    {
        // A new Timer replaces the field on each call, so only the latest one can be cancelled.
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
        // After cancel the button is never enabled by this timer.
        timer.cancel();
    }

    private TimerTask createTimerTask()
    {
        return new TimerTask() {
            @Override
            public void run() {
                // Executes on the Timer thread and only forwards message 1 to the handler.
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        };
    }

}
