// Stands in for the PayPal SDK's payment request: amount, currency, description and intent.
package com.paypal.android.sdk.payments;

import org.json.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable here, while the SDK's PayPalPayment is Parcelable; PaymentConfirmation therefore
 * writes it into its parcel with writeSerializable.
 */
public class PayPalPayment implements Serializable {
    public static final String PAYMENT_INTENT_SALE = "sale";

    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    public JSONObject toJSONObject() {
        Map<String, String> json = new HashMap<>();
        json.put("amount", amount.toPlainString());
        json.put("currency_code", currencyCode);
        json.put("short_description", shortDescription);
        json.put("intent", paymentIntent);
        return new JSONObject(json);
    }
}
