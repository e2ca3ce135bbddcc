/*
 * Runs the start screen's flow once the activity starts: an EXIT extra closes it, a stored
 * acceptance flag goes straight to the licence check, and otherwise the agreement dialog asks
 * first. Accepting stores the flag in private preferences and then checks, while rejecting
 * finishes. The check reads the stored licence value and, unless it is LICENSED, shows the failure
 * dialog and starts the demo timer.
 */
package rs.cc.ui;

import android.content.Intent;
import android.content.SharedPreferences;

import cs.ui.MainActivity;
import rs.cc.license.LicenseDBHelper;
import rs.cc.license.LicenseSettings;
import rs.cc.license.agreement.LicenseAgreementDialog;
import rs.cc.license.agreement.OnLicenseListener;
import rs.cc.license.device_licensing.LicenseFailureDialog;
import rs.cc.license.device_licensing.LicensingManager;

/**
 * The start screen: the licence agreement on first start, then the licence check. Started with
 * EXIT=true it closes.
 */
public class Main extends MainActivity implements OnLicenseListener {
    @Override
    protected void onNewInstance() {
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        if (settings().getBoolean(LicenseSettings.LICENSE_ACCEPTED, false))
            checkLicense();
        else
            new LicenseAgreementDialog(this, this).showDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("EXIT", false))
            finish();
    }

    @Override
    public void acceptLicense() {
        // The flag is written before the check so that later starts skip the agreement dialog at
        // the test above.
        settings().edit().putBoolean(LicenseSettings.LICENSE_ACCEPTED, true).apply();
        checkLicense();
    }

    @Override
    public void rejectLicense() {
        finish();
    }

    private SharedPreferences settings() {
        return getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, MODE_PRIVATE);
    }

    private void checkLicense() {
        LicensingManager licensingManager = new LicensingManager(getApplicationContext());
        // Equals is called on the constant, so a missing value (null) counts as unlicensed like
        // any other value that is not LICENSED.
        if (!LicenseDBHelper.LICENSED.equals(licensingManager.licenseDBHelper.getValueByName(LicenseDBHelper.LICENSE))) {
            new LicenseFailureDialog(this).showDialog();
            licensingManager.startDemoTimer();
        }
    }
}
