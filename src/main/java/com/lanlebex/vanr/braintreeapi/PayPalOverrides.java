/*
 * Offers a static future-payments toggle whose body does nothing.
 */
package com.lanlebex.vanr.braintreeapi;

public class PayPalOverrides {

    public static void setFuturePaymentsOverride(boolean enabled) {
    }
}
