/*
 * Base Retrofit callback whose success handler does nothing, so subclasses must override
 * onResponse to handle results. Failures show a toast on the stored context.
 */
package com.lanlebex.vanr.dataprovider;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlebex.vanr.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitCallbacks<T> implements Callback<T> {

    final Context context;


    public RetrofitCallbacks(final Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        // When the failure message contains "Unable to resolve host", as when a DNS lookup fails
        // without a network, a styled long toast appears. Any other failure briefly shows the
        // throwable's toString.
        if (t != null && t.getMessage() != null && t.getMessage().contains("Unable to resolve host")) {

            Toast toast = Toast.makeText(context, "Please check your internet connection.",
                    Toast.LENGTH_LONG);
            // Centred horizontally, placing the toast 100px below the top.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

            // The default toast layout's message TextView is restyled with white text and padding,
            // and the layout gets a rounded background.
            View view = toast.getView();

            TextView messageView = (TextView) view.findViewById(android.R.id.message);
            messageView.setTextColor(context.getResources().getColor(R.color.whitecolor));
            messageView.setPadding(20, 2, 20, 2);

            view.setBackgroundResource(R.drawable.lightredroundcorner);

            // Outline clipping needs API 21; it makes the rounded background clip the toast's
            // content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setClipToOutline(true);
            }

            toast.show();
        } else {
            Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
