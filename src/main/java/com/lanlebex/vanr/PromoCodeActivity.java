/*
 * Shows the reference code from SessionStorage under the shared BaseActivity header; nothing is
 * fetched. The only broadcast it handles is the "menu" message on "sendpos", which toggles the
 * sliding menu; the receiver is registered in onCreate and removed in onDestroy.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

/**
 * PROMO CODE: the user's own reference code, stored at log-in.
 */
public class PromoCodeActivity extends BaseActivity {

    public PromoCodeActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);
        new CommonFunc(this).LollipopBackHandle();
        setSlidingActionBarEnabled(true);
        SessionStorage sessionStorage = new SessionStorage(this);

        showHeader(R.string.promocode_title);
        ((TextView) findViewById(R.id.promocodetxt)).setText(sessionStorage.getRefCode());

        // The sliding menu sends its toggle request through this "sendpos" channel.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sendpos"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("menu".equalsIgnoreCase(intent.getStringExtra("from"))) {
                sm.toggle(true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the one in front each time it resumes.
        Const.CURRENTCLASS = "promocode";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
