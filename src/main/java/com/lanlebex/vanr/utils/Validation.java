/*
 * Checks phone numbers and e-mail addresses by pattern alone.
 */
package com.lanlebex.vanr.utils;

import android.util.Patterns;

public class Validation {

    public static boolean isValidMobile(String phone) {
        // An optional + followed by 10 to 13 digits; spaces or dashes fail.
        return phone.matches("\\+?[0-9]{10,13}");
    }

    public static boolean emailvalidation(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
