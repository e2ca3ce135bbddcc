/*
 * Callback that LicenseFailureDialog calls after its accept button dismisses it.
 */
package rs.cc.license.device_license.listeners;

public interface OnLicenseFailureListener {
    void onAcceptFailure();
}
