// Stands in for the PayPal SDK's proof of payment (PayPal's payment id and state).
package com.paypal.android.sdk.payments;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * No getters here; the SDK's class has getPaymentId() and getState().
 */
public class ProofOfPayment implements Serializable {
    private final String paymentId;
    private final String state;

    public ProofOfPayment(String paymentId, String state) {
        this.paymentId = paymentId;
        this.state = state;
    }

    public JSONObject toJSONObject() {
        Map<String, String> json = new HashMap<>();
        json.put("id", paymentId);
        json.put("state", state);
        return new JSONObject(json);
    }
}
