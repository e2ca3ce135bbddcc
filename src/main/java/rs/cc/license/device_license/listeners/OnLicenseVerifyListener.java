/*
 * Single-method callback that receives a LicenseState value.
 */
package rs.cc.license.device_license.listeners;

import rs.cc.license.device_license.LicenseState;

public interface OnLicenseVerifyListener {
    void onVerified(final LicenseState licenseState);
}
