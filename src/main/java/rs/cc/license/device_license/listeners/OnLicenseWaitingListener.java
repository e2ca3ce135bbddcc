/*
 * Callback that LicenseWaitingDialog calls on accept, before dismissing.
 */
package rs.cc.license.device_license.listeners;

public interface OnLicenseWaitingListener {
    void acceptWaiting();
}
