package rs.cc.license.agreement;

/**
 * You can implement this interface in ctivity of your app and define action for each from buttons
 * for implement this classs you shall:
 * 1) define actions for state AcceptAgreement
 * 2) define actions for state RejectAgreement
 */
public interface OnUserAgreementListener {
    /**
     * call this functioon when user accept agreement
     */
    void acceptAgreement();

    /**
     * call this functioon when user reject agreement
     */
    void rejectAgreement();

}
