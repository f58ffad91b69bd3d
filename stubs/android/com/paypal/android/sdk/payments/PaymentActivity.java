// Stands in for the PayPal SDK's payment screen (PayPal's servers are out of reach and billing is
// not done here): every payment ends unpaid, RESULT_CANCELED. Only a test can hand the caller a
// PaymentConfirmation.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
