/*
 * Robolectric tests for the licensing classes. They cover verification against the local licence
 * server triggered by connectivity broadcasts, the device identity encoded as Base64 properties,
 * the two settings databases with their seeded rows, and the agreement, failure and waiting
 * dialogs. Answers that arrive on other threads are collected in a blocking queue and read with a
 * timeout, while dialog clicks are followed by a looper idle so their handlers have run. The
 * device identity test sets system properties and always clears them afterwards.
 */
package rs.cc.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rs.cc.license.agreement.OnUserAgreementListener;
import rs.cc.license.agreement.UserAgreementDialog;
import rs.cc.license.database.DBHelper;
import rs.cc.license.device_license.DeviceLicenseInfo;
import rs.cc.license.device_license.LicenseState;
import rs.cc.license.device_license.LicenseVerify;
import rs.cc.license.device_license.dialogs.LicenseFailureDialog;
import rs.cc.license.device_license.dialogs.LicenseWaitingDialog;
import rs.cc.license.device_licensing.DeviceLicense;
import server.LicenseServerStub;

@RunWith(RobolectricTestRunner.class)
public class LicenseClassesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Parses Base64-decoded bytes as UTF-8 text in Properties format, giving access to the encoded
     * key=value pairs.
     */
    private static Properties decode(byte[] text) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(new String(text, "UTF-8")));
        return p;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Builds a connectivity-change broadcast carrying a Wi-Fi NetworkInfo in the given state.
     */
    private static Intent connectivity(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void verifyAsksTheServerOnConnect() throws Exception {
        HttpServer server = LicenseServerStub.start();
        try {
            LinkedBlockingQueue<LicenseState> verified = new LinkedBlockingQueue<>();
            LicenseVerify verify = new LicenseVerify(app, verified::add);
            DBHelper db = new DBHelper(app);
            // With no connection yet, the check reports LICENSE_UNKNOWN right away, so poll needs
            // no wait. It also stores the unknown value in the database.
            verify.checkVerifyDevice();
            assertEquals(LicenseState.LICENSE_UNKNOWN, verified.poll());
            assertEquals(DBHelper.UNKNOWN_LICENSED_VAL, db.getValueByName(DBHelper.LICENSE_STATE_KEY));

            // The connected broadcast makes verification ask the server on another thread. The
            // answer is therefore awaited for up to 5 seconds, then checked in both the database
            // and the object.
            app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
            idle();
            assertEquals(LicenseState.NOT_LICENSED, verified.poll(5, TimeUnit.SECONDS));
            assertEquals(DBHelper.NOT_LICENSED_VAL, db.getValueByName(DBHelper.LICENSE_STATE_KEY));
            assertEquals(LicenseState.NOT_LICENSED, verify.getLicenseState());

            app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
            idle();
            assertFalse(verify.connectionState);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceInfoTakesFirstRealSerial() throws Exception {
        // Serial sources are tried in order. "null" and "unknown" are skipped as not real, so
        // "SN42" wins and the later "LATER" is never used.
        System.setProperty("device.id", "null");
        System.setProperty("device.tidsn", "unknown");
        System.setProperty("ro.serialno", "SN42");
        System.setProperty("persist.sys.device.sn", "LATER");
        try {
            DeviceLicenseInfo info = new DeviceLicenseInfo();
            assertEquals("SN42", info.serialNumber);
            // The UUID is Base64 without line breaks over properties holding serial, vendor from
            // Build.MANUFACTURER, product "rsrdp3" and model from Build.MODEL.
            Properties p = decode(Base64.decode(info.createDeviceUUID(), Base64.NO_WRAP));
            assertEquals("SN42", p.getProperty("serial"));
            assertEquals(Build.MANUFACTURER, p.getProperty("vendor"));
            assertEquals("rsrdp3", p.getProperty("product"));
            assertEquals(Build.MODEL, p.getProperty("model"));
        } finally {
            for (String key : new String[]{"device.id", "device.tidsn", "ro.serialno", "persist.sys.device.sn"})
                System.clearProperty(key);
        }
        // Once the properties are cleared, a new instance must not keep the earlier serial.
        assertNotEquals("SN42", new DeviceLicenseInfo().serialNumber);

        DeviceLicense license = new DeviceLicense();
        // The returned UUID is also stored by the license, and the standard Java Base64 decoder
        // reads it.
        String uuid = license.createDeviceLicense("S1", "Vendor", "M1");
        assertEquals(uuid, license.getDeviceUuidString());
        Properties p = decode(java.util.Base64.getDecoder().decode(uuid));
        assertEquals("S1", p.getProperty("serial"));
        assertEquals("Vendor", p.getProperty("vendor"));
        assertEquals("M1", p.getProperty("model"));
    }

    @Test
    public void databasesHoldSeededRowsAndUpdateOnlyThose() {
        DBHelper db = new DBHelper(app);
        // A fresh database is seeded with the agreement rejected and the device not licensed.
        assertEquals(DBHelper.AGREEMENT_REJECTED_VAL, db.getValueByName(DBHelper.USER_AGREEMENT_KEY));
        assertEquals(DBHelper.NOT_LICENSED_VAL, db.getValueByName(DBHelper.LICENSE_STATE_KEY));
        assertTrue(db.updateValueByName(DBHelper.USER_AGREEMENT_KEY, DBHelper.AGREEMENT_ACCEPTED_VAL));
        assertEquals(DBHelper.AGREEMENT_ACCEPTED_VAL, db.getValueByName(DBHelper.USER_AGREEMENT_KEY));
        // Updating a name with no seeded row returns false and creates nothing, so reading it
        // gives "".
        assertFalse(db.updateValueByName("other", "x"));
        assertEquals("", db.getValueByName("other"));

        LicenseDBHelper lic = new LicenseDBHelper(app);
        // The license database is seeded with an empty license and a demo end timer of "0".
        assertEquals("", lic.getValueByName(LicenseDBHelper.LICENSE));
        assertEquals("0", lic.getValueByName(LicenseDBHelper.DEMO_END_TIMER));
        assertTrue(lic.updateValueByName(LicenseDBHelper.LICENSE_UUID, "u-1"));
        assertEquals("u-1", lic.getValueByName(LicenseDBHelper.LICENSE_UUID));
        assertFalse(lic.updateValueByName("other", "x"));
    }

    @Test
    public void userAgreementReachesTheListenerOnce() {
        List<String> said = new ArrayList<>();
        UserAgreementDialog dialog = new UserAgreementDialog(activity, new OnUserAgreementListener() {
            @Override public void acceptAgreement() { said.add("accept"); }
            @Override public void rejectAgreement() { said.add("reject"); }
        });
        dialog.showDialog();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A second showDialog while the dialog is up reuses it instead of opening another. Because
        // it cannot be cancelled, only its buttons answer.
        dialog.showDialog();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(shadowOf(shown).isCancelable());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown.isShowing());

        // After the positive answer closed it, showing again and pressing negative must give
        // exactly one accept followed by one reject.
        dialog.showDialog();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("accept", "reject"), said);
    }

    /**
     * Polls for up to 100 rounds of 20 ms, about 2 seconds, idling each time so the dialog's timer
     * can enable the positive button.
     */
    private static void awaitEnabled(AlertDialog d) throws InterruptedException {
        for (int i = 0; i < 100 && !d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void failureAndWaitingDialogsUnlockTheirButton() throws Exception {
        List<String> said = new ArrayList<>();
        LicenseFailureDialog failure = new LicenseFailureDialog(activity, () -> said.add("failure"));
        failure.showDialog();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure.isShowing());
        // The positive button starts disabled. The running timer is cancelled and restarted with
        // 1, so the wait below ends quickly.
        assertFalse(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        failure.cancelDemoTimer();
        failure.startDemoTimer(1);
        awaitEnabled(shown);
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertFalse(failure.isShowing());

        LicenseWaitingDialog waiting = new LicenseWaitingDialog(activity, () -> said.add("waiting"));
        waiting.showDialog("Печать");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(wait).getMessage().toString();
        // The message combines the passed text with an initial count of 20 seconds. The button
        // stays locked until the restarted timer unlocks it.
        assertTrue(message.contains("Печать: 20 секунд"));
        assertFalse(wait.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        waiting.cancelDemoTimer();
        waiting.startDemoTimer(1);
        awaitEnabled(wait);
        click(wait, DialogInterface.BUTTON_POSITIVE);
        // Each dialog's callback runs once, after its positive button is clicked.
        assertEquals(List.of("failure", "waiting"), said);
    }
}
