/*
 * Offers a static switch taking a boolean that performs no action.
 */
package com.lanlebex.vanr.braintreeapi.internal;

public class SignatureVerificationOverrides {

    public static void disableAppSwitchSignatureVerification(boolean disableAppSwitchSignatureVerification) {
    }
}
