/*
 * Callback with one method for each answer to the license agreement.
 */
package rs.cc.license.agreement;

public interface OnLicenseListener {
    void acceptLicense();
    void rejectLicense();
}
