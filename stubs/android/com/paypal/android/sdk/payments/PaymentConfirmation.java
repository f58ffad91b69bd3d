// Stands in for the PayPal SDK's payment confirmation, the "paid" answer of the payment screen.
// PaymentActivity never makes one; only a test's own call does.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PaymentConfirmation implements Parcelable {
    private final PayPalPayment payment;
    private final ProofOfPayment proofOfPayment;

    public PaymentConfirmation(PayPalPayment payment, ProofOfPayment proofOfPayment) {
        this.payment = payment;
        this.proofOfPayment = proofOfPayment;
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    public ProofOfPayment getProofOfPayment() {
        return proofOfPayment;
    }

    /**
     * Gives payment and proof_of_payment keys; the SDK's confirmation JSON instead holds client,
     * response (payment id, state) and response_type.
     */
    public JSONObject toJSONObject() {
        Map<String, JSONObject> json = new HashMap<>();
        json.put("payment", payment.toJSONObject());
        json.put("proof_of_payment", proofOfPayment.toJSONObject());
        return new JSONObject(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(payment);
        dest.writeSerializable(proofOfPayment);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation((PayPalPayment) in.readSerializable(), (ProofOfPayment) in.readSerializable());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
