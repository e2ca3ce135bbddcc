/*
 * Shows a license agreement dialog and passes the user's choice to an OnLicenseListener through
 * acceptLicense or rejectLicense. closeDialog dismisses it from code.
 */
package rs.cc.license.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import rs.cc.R;

public class LicenseAgreementDialog {
    private Context context;
    private OnLicenseListener licenseListener;

    private AlertDialog licenseDialog;

    public LicenseAgreementDialog(Context context, OnLicenseListener licenseListener) {
        this.context = context;
        this.licenseListener = licenseListener;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.license_title)
                .setMessage(R.string.license_body);

        builder.setNegativeButton(R.string.reject_license, ((dialog, which) -> { licenseListener.rejectLicense();
        }));
        builder.setPositiveButton(R.string.accept_license, ((dialog, which) -> {
            licenseListener.acceptLicense();
        }));

        licenseDialog = builder.create();
        // Back presses and outside taps do not dismiss it, so the user has to press one of the two
        // buttons.
        licenseDialog.setCancelable(false);
        licenseDialog.show();

        // support links
        TextView textView = (TextView) licenseDialog.findViewById(android.R.id.message);
        // The message view exists only after show(), which is why this lookup follows it; the
        // movement method makes links in license_body clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void closeDialog() {
        if (licenseDialog.isShowing()) {
            licenseDialog.dismiss();
        }
    }
}
