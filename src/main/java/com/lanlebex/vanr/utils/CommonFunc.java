package com.lanlebex.vanr.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.lanlebex.vanr.R;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;
import java.util.List;

/**
 * Small helpers shared by the screens and the push services.
 */
public class CommonFunc {
    /**
     * LollipopBackHandle and PaypalPayment cast this to Activity, so another context type throws
     * there.
     */
    private final Context context;

    public CommonFunc(Context context) {
        this.context = context;
    }

    /** Colours the status bar background (Lollipop and later) with the app's dark primary colour. */
    public void LollipopBackHandle() {
        // setStatusBarColor needs API 21. Without this flag the colour is not drawn.
        Window window = ((Activity) context).getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /** Whether this app's process is the one in the foreground. */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only IMPORTANCE_FOREGROUND counts; a process that is visible but not in front reads
            // as not in the foreground.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the PayPal payment of the current quote; the calling Activity gets the answer with request code 1. */
    public void PaypalPayment() {
        // Going through the text keeps the decimal as shown: 12.1 stays 12.1, where new
        // BigDecimal(12.1) gives a long binary expansion. The currency is always GBP, and a sale
        // is captured at once.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(String.valueOf(Const.quote)), "GBP",
                context.getString(R.string.app_name), PayPalPayment.PAYMENT_INTENT_SALE);
        // Request code 1 must match what the calling Activity checks in onActivityResult.
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        ((Activity) context).startActivityForResult(intent, 1);
    }
}
