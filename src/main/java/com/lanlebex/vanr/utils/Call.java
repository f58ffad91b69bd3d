package com.lanlebex.vanr.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the phone dialer with the given number.
 */
public class Call {

    /**
     * ACTION_DIAL only fills in the dialer, so the CALL_PHONE permission isn't needed.
     */
    public Call(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
