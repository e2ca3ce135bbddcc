/*
 * Shows a modal Android alert dialog with a title and body text, and routes its two buttons to an
 * OnUserAgreementListener. showDialog builds a new vertical layout of two TextViews on each call,
 * links the negative button to rejectAgreement and the positive button to acceptAgreement, and
 * then shows a dialog that cannot be cancelled. The built dialog is kept in a field, so a second
 * showDialog call while it is visible is ignored and closeDialog can reach it.
 */
package rs.cc.license.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import rs.cc.Logger;

public class UserAgreementDialog {

    /**
     * These labels and texts are public, static and mutable, and they are read only when
     * showDialog builds the dialog, so a change affects every instance's next dialog but not one
     * already on screen.
     */
    public static String reject_agreement ="Отказаться";
    public static String accept_agreement ="Принять";
    public static String agreement_title ="Лицензионное соглашение на использование программы RSRDP3 для мобильных устройств";
    /**
     * The body ends with a line holding a web address, which Linkify later turns into a clickable
     * link.
     */
    public static String agreement_body = "Перед использованием программы, " +
            "пожалуйста, ознакомьтесь с условиями нижеследующего Лицензионного соглашения. " +
            "Любое использование специализированной программы ЭВМ для мобильных устройств " +
            "означает полное и безоговорочное принятие Вами условий настоящего Лицензионного " +
            "соглашения. Если Вы не принимаете условия настоящего Лицензионного соглашения в " +
            "полном объёме, Вы не имеете права использовать специализированную программу ЭВМ для " +
            "мобильных устройств в каких-либо целях. Настоящее Лицензионное соглашение вступает в " +
            "силу с момента выражения Вами согласия с его условиями путем регистрации в специализированной " +
            "программе ЭВМ для мобильных устройств и действует в течение неопределенного срока.\n"
            +"https://www.licensor.example/mobile-license/";
    private LinearLayout userAgreementDialogViewHolder;
    private Context context;
    private OnUserAgreementListener userAgreementListener;
    /**
     * Holds the most recently built dialog; it stays null until the first showDialog call.
     */
    private AlertDialog userAgreementDialog;
    private final String TAG ="RSRDP3AgreementD";

    /**
     * constructor for UserAgreementDialog
     * @param userAgreementListener listener
     */
    public UserAgreementDialog(Context cntx, OnUserAgreementListener userAgreementListener) {
        this.context = cntx;
        this.userAgreementListener = userAgreementListener;
    }

    /**
     * callwhen you need show agreement dialog
     */
    public void showDialog() {
        Logger.d(TAG, "showDialog: ");
        // Stops a second dialog from being stacked on a visible one; once the earlier dialog is
        // dismissed, a fresh dialog is built.
        if (userAgreementDialog!=null && userAgreementDialog.isShowing()) {
            Logger.d(TAG, "showDialog: dialog already showing");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setNegativeButton(reject_agreement, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "reject_agreement");
                // The listener is called without a null check, so the one given to the constructor
                // must be non-null by the time a button is pressed; it runs before the dialog is
                // dismissed.
                userAgreementListener.rejectAgreement();
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(accept_agreement, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "accept_agreement");
                userAgreementListener.acceptAgreement();
                dialog.dismiss();
            }
        });

        // The layout and its TextViews are created anew on each call, because an Android View can
        // have only one parent and the previous dialog may still hold the old layout.
        userAgreementDialogViewHolder = new LinearLayout(context);
        userAgreementDialogViewHolder.setOrientation(LinearLayout.VERTICAL);
        userAgreementDialogViewHolder.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView agrTitle = new TextView(context);
        agrTitle.setText(agreement_title);
        agrTitle.setTextSize(18);
        agrTitle.setTypeface(null, Typeface.BOLD);
        agrTitle.setTextColor(Color.parseColor("#000000"));
        agrTitle.setGravity(Gravity.START);
        agrTitle.setPadding(10, 10, 10, 10);
        userAgreementDialogViewHolder.addView(agrTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        TextView agrBody = new TextView(context);
        agrBody.setText(agreement_body);
        agrBody.setTextSize(16);
        agrBody.setGravity(Gravity.START);
        agrBody.setTextColor(Color.parseColor("#000000"));
        agrBody.setPadding(10, 5, 10, 5);
        // Linkify scans the text already set on the view, so it has to run after setText.
        Linkify.addLinks(agrBody, Linkify.WEB_URLS);
        userAgreementDialogViewHolder.addView(agrBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        builder.setView(userAgreementDialogViewHolder);
        userAgreementDialog = builder.create();
        // With back-press cancelling and outside-touch cancelling both turned off, the user can
        // close the dialog only through the two buttons, so each close by the user triggers
        // exactly one listener callback.
        userAgreementDialog.setCancelable(false);
        userAgreementDialog.setCanceledOnTouchOutside(false);
        userAgreementDialog.show();
    }

    /**
     * call when need close agreement dialog
     */
    public void closeDialog() {
        // Does nothing if the dialog was never built or is already hidden; the listener is not
        // called on this path.
        if (userAgreementDialog != null && userAgreementDialog.isShowing()) {
            userAgreementDialog.dismiss();
        }
    }
}
