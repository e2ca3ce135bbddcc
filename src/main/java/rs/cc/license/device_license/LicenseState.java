/*
 * The three outcomes a license check reports to listeners and keeps as state.
 */
package rs.cc.license.device_license;

public enum LicenseState
{
    LICENSED,
    NOT_LICENSED,
    LICENSE_UNKNOWN
}
