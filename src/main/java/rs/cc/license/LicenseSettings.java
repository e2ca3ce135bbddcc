/*
 * Defines the string constants license_settings and license_agreement_accepted, and a
 * package-private SharedPreferences field.
 */
package rs.cc.license;

import android.content.SharedPreferences;

public class LicenseSettings {
    public static final String LICENSE_SETTINGS = "license_settings";
    public static final String LICENSE_ACCEPTED = "license_agreement_accepted";

    SharedPreferences licenseSettings;

}
