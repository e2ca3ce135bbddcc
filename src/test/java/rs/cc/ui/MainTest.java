/*
 * Drives the Main activity under Robolectric through its licence flow: the agreement dialog, the
 * licence-failure dialog with its delayed button, connectivity broadcasts that start a server
 * check, the EXIT intent and the demo timer. One local HTTP server, started once for the class,
 * answers every request with 404, so a device that reaches it is stored as NOT_LICENSED and Main
 * is restarted with EXIT=true. Dialog clicks go through click, which idles the main looper so
 * queued callbacks run before the assertions. The other helpers read the latest dialog and the
 * stored licence, and build connectivity broadcasts.
 */
package rs.cc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import rs.cc.Core;
import rs.cc.R;
import rs.cc.license.LicenseDBHelper;
import rs.cc.license.LicenseSettings;
import rs.cc.license.device_licensing.LicensingManager;
import server.LicenseServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Shared by every test; disconnectClosesWithoutAsking stops it and assigns a new server on a
     * new port, so the field changes during the run.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // start() also sets the system property that gives the server address, so it runs before
        // any test builds Main.
        server = LicenseServerStub.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when no dialog has been shown, which licensedDeviceShowsNoFailure relies on.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * which is a DialogInterface button constant; idling afterwards lets the next dialog, or a
     * finish, appear before the caller checks.
     */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    private String license() {
        return new LicenseDBHelper(app).getValueByName(LicenseDBHelper.LICENSE);
    }

    /**
     * Builds a CONNECTIVITY_ACTION broadcast that carries an available Wi-Fi NetworkInfo in the
     * given state.
     */
    private static Intent connectivity(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    /** Waits, on the main looper, for the app to start Main with EXIT=true. */
    private Intent awaitExit() throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, because the answer arrives
        // off the main thread; on timeout it returns null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        return null;
    }

    private ActivityController<Main> acceptedStart() {
        // setup() runs create, start and resume, which shows the agreement; accepting it leaves
        // Main running behind the failure dialog.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    @Test
    public void firstStartAsksForAgreementThenShowsLicenceFailure() throws Exception {
        // The Robolectric application must be Core's singleton for the licence code to share the
        // test's context.
        assertSame(Core.getInstance(), app);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog agreement = dialog();
        assertEquals(app.getString(R.string.license_title), title(agreement));
        assertFalse(shadowOf(agreement).isCancelable());

        click(agreement, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, Context.MODE_PRIVATE).getBoolean(LicenseSettings.LICENSE_ACCEPTED, false));
        AlertDialog failure = dialog();
        assertEquals(app.getString(R.string.license_failure_title), title(failure));
        assertTrue(failure.isShowing());
        assertFalse(main.isFinishing());
        LicenseDBHelper db = new LicenseDBHelper(app);
        long begin = Long.parseLong(db.getValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER));
        // The demo window is end minus begin, and it must be 300000 ms, five minutes.
        assertEquals(300000L, Long.parseLong(db.getValueByName(LicenseDBHelper.DEMO_END_TIMER)) - begin);

        assertFalse(failure.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Waits up to 120 rounds of 100 ms, 12 s, for the button to be enabled, idling each round
        // so the enabling callback can run.
        for (int i = 0; i < 120 && !failure.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(failure.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(failure, DialogInterface.BUTTON_POSITIVE);
        assertFalse(failure.isShowing());
    }

    @Test
    public void agreementIsKeptAndNotAskedAgain() {
        acceptedStart();
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(app.getString(R.string.license_failure_title), title(dialog()));
    }

    @Test
    public void licensedDeviceShowsNoFailure() {
        // Accepting in advance and storing LICENSED skips both dialogs, so no dialog is expected.
        app.getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(LicenseSettings.LICENSE_ACCEPTED, true).commit();
        new LicenseDBHelper(app).updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.LICENSED);
        Robolectric.buildActivity(Main.class).setup();
        assertNull(dialog());
    }

    @Test
    public void rejectingTheAgreementClosesMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertFalse(app.getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, Context.MODE_PRIVATE).getBoolean(LicenseSettings.LICENSE_ACCEPTED, false));
    }

    @Test
    public void exitIntentClosesMain() {
        Intent exit = new Intent(app, Main.class).putExtra("EXIT", true);
        Main started = Robolectric.buildActivity(Main.class, exit).setup().get();
        assertTrue(started.isFinishing());
        assertNull(dialog());

        ActivityController<Main> running = acceptedStart();
        assertFalse(running.get().isFinishing());
        // Delivers EXIT to a Main that is already running, which covers the new-intent path as
        // well as creation.
        running.newIntent(exit);
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void connectedDeviceIsRefusedByServerAndAppCloses() throws Exception {
        ActivityController<Main> running = acceptedStart();
        // Connecting starts a check against the server, and its 404 marks the device NOT_LICENSED.
        app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
        Intent exit = awaitExit();
        assertEquals(Main.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals(LicenseDBHelper.NOT_LICENSED, license());
        // Returning the captured intent to Main completes the round trip and closes it.
        running.newIntent(exit);
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void disconnectClosesWithoutAsking() throws Exception {
        // With the server stopped, a disconnect must still close the app; finally restarts the
        // server so later tests and stopServer still have one.
        server.stop(0);
        try {
            acceptedStart();
            app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
            // Unlike the connected case, one idle is enough here, so the EXIT start is expected
            // straight away on the main thread.
            assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("EXIT", false));
            assertEquals(LicenseDBHelper.NOT_LICENSED, license());
        } finally {
            server = LicenseServerStub.start();
        }
    }

    @Test
    public void demoTimerExpiryClearsBoundsAndChecksAgain() throws Exception {
        LicensingManager manager = new LicensingManager(app);
        // A 50 ms demo; the loop waits up to 100 rounds of 20 ms for the timer to stop, then 100
        // ms more so the bounds are reset before they are read.
        manager.startDemoTimer(50);
        assertTrue(manager.isTimerRunning());
        assertNotEquals("0", manager.licenseDBHelper.getValueByName(LicenseDBHelper.DEMO_END_TIMER));
        for (int i = 0; i < 100 && manager.isTimerRunning(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals("0", manager.licenseDBHelper.getValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER));
        assertEquals("0", manager.licenseDBHelper.getValueByName(LicenseDBHelper.DEMO_END_TIMER));

        // A long timer cancelled at once must stop right away, without waiting for expiry.
        manager.startDemoTimer(60000);
        manager.cancelDemoTimer();
        assertFalse(manager.isTimerRunning());
    }
}
