/*
 * Decides whether the device is licensed by sending deviceLicense's id string to a verification
 * server; that license is created from the serial number, manufacturer and model. A connectivity
 * receiver drives the checks. Losing the network marks the device not licensed and launches Main
 * with an EXIT extra, while gaining it runs checkVerifyDevice on a worker thread. Results are kept
 * both in licenseState and in the license row of LicenseDBHelper, and a demo timer re-runs the
 * check when it fires.
 */
package rs.cc.license.device_licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.DeviceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import rs.cc.Core;
import rs.cc.license.LicenseDBHelper;
import rs.cc.ui.Main;

public class LicensingManager {

    private Context appContext;
    public LicenseDBHelper licenseDBHelper;
    DeviceLicense deviceLicense = new DeviceLicense();
    private LicenseStates licenseState = LicenseStates.LICENSE_UNKNOWN;

    private Timer timer;

    IntentFilter verifyFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Set by verifyReceiver; checkVerifyDevice does nothing while it is false.
     */
    public boolean connectionState = false;

    public LicensingManager(Context appContext) {
        this.appContext = appContext;

        ConnectionUtils.trustAll();
        appContext.registerReceiver(verifyReceiver, verifyFilter);
        String serial_number = "unknown";

        // Urovo devices: read the serial number from DeviceManager
        if (Core.getInstance().IS_UROVO) {
            // An empty device id falls back to getTIDSN, and any exception resets the value to
            // unknown so that the generic lookup below runs.
            try {
                serial_number = new DeviceManager().getDeviceId();
                if (serial_number == null || serial_number.isEmpty()){
                    serial_number = new DeviceManager().getTIDSN();
                }
            } catch (Exception e) {
                serial_number = "unknown";
            }
        }

        // On API 26 and newer, Build.getSerial() is tried, and if it throws, Build.SERIAL is used
        // instead. Below 26, the value stays as it is.
        if (serial_number == null || serial_number.isEmpty() || serial_number.equalsIgnoreCase("unknown")) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial_number = Build.getSerial();
                }
            } catch (Exception e) {
                e.printStackTrace();
                serial_number = Build.SERIAL;
            }
        }

        deviceLicense.createDeviceLicense(serial_number, Build.MANUFACTURER, Build.MODEL);

        licenseDBHelper = new LicenseDBHelper(appContext);
    }

    public void setLicenseState(LicenseStates state) {
        licenseState = state;
    }

    public LicenseStates getLicenseState() {
        return licenseState;
    }

    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Quariza devices skip licensing; checkVerifyDevice also returns early for them.
            if (Core.getInstance().IS_QUARIZA) return;

            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // connectionState is set before checkVerifyDevice because that method returns early
            // while it is false. Any other state, or an intent without network info, counts as
            // offline and marks the device not licensed right away.
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connectionState = true;
                checkVerifyDevice(); // check device on good connect
            } else {
                licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                setLicenseState(LicenseStates.NOT_LICENSED);
                connectionState = false;
                finishActivities();
            }
        }
    };

    public void checkVerifyDevice() {
        if (!connectionState) return;
        if (Core.getInstance().IS_QUARIZA) return;

        // Network calls cannot run on the main thread, where onReceive is called, so the request
        // runs on its own thread; the 3 s timeouts bound how long it waits.
        Thread thread = new Thread(() -> {
            try {
                // The base URL can be replaced through the rs.cc.license.server system property;
                // the device's id string is appended to it.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(System.getProperty("rs.cc.license.server", "https://check-device.example/verify/check?id=") + deviceLicense.getDeviceUuidString()).openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                int code = urlConnection.getResponseCode();
                // A 404 marks the device not licensed. A uuid header, unless it is empty or the
                // text null, is saved first, so a later 200 that carries the same uuid counts as
                // licensed.
                if (code == 404) {
                    String uuid = urlConnection.getHeaderField(LicenseDBHelper.LICENSE_UUID);
                    if (uuid != null && !uuid.isEmpty() && !uuid.equals("null")) {
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE_UUID, uuid);
                    }
                    licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                    setLicenseState(LicenseStates.NOT_LICENSED);
                    finishActivities();
                } else if (code == 200) {
                    String uuid = urlConnection.getHeaderField(LicenseDBHelper.LICENSE_UUID);
                    // A 200 licenses the device only when its uuid header equals the stored uuid
                    // row; a mismatch is handled like a 404. Responses with other codes change
                    // nothing.
                    if (uuid.equals(licenseDBHelper.getValueByName(LicenseDBHelper.LICENSE_UUID))) {
                        setLicenseState(LicenseStates.LICENSED);
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.LICENSED);
                        // Once licensed, the pending demo timer is stopped so that it does not
                        // trigger another check.
                        cancelDemoTimer();
                    } else {
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                        setLicenseState(LicenseStates.NOT_LICENSED);
                        finishActivities();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }

    private boolean timerRunning = false;

    /**
     * Starts a one-shot check after delay ms and stores the window in the database. For example,
     * at now = 1000 with delay 5000, the rows become about 1000 and 6000; the no-argument form
     * uses 300000 ms, which is five minutes.
     */
    public void startDemoTimer(long delay) {
        timer = new Timer();
        timer.schedule(createTimerTask(), delay);
        timerRunning = true;
        setTimerPref(System.currentTimeMillis(), System.currentTimeMillis() + delay);
    }

    public void startDemoTimer() {
        timer = new Timer();
        timer.schedule(createTimerTask(), 300000L);
        timerRunning = true;
        setTimerPref(System.currentTimeMillis(), System.currentTimeMillis() + 300000L);
    }

    public void cancelDemoTimer() {
        timerRunning = false;
        if (timer != null) timer.cancel();
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * When the timer fires, it marks the timer stopped, clears the stored window and re-runs the
     * server check, which still needs connectionState to be true.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                timerRunning = false;
                clearTimerPref();
                checkVerifyDevice();
            }
        };
    }

    /**
     * Launches Main with EXIT set to true; FLAG_ACTIVITY_NEW_TASK allows starting it from a
     * context that is not an Activity.
     */
    public void finishActivities () {
        Intent intent = new Intent(appContext, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        appContext.startActivity(intent);
    }

    /**
     * LICENSE_UNKNOWN is the starting state until a check or a connectivity change sets another.
     */
    public enum LicenseStates {
        LICENSED, NOT_LICENSED, LICENSE_UNKNOWN
    }

    /**
     * Brings the home screen to the front, which sends this app to the background without
     * finishing it.
     */
    public void exitApplication () {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public void clearTimerPref() {
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER, "0");
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_END_TIMER, "0");
    }

    public void setTimerPref(long beginMs, long endMs) {
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER, String.valueOf(beginMs));
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_END_TIMER, String.valueOf(endMs));
    }
}
