/*
 * Shows the signed-in user's name, e-mail, phone and picture, all read from SessionStorage with
 * nothing fetched. The name is first and last name joined by one space. A "menu" message on the
 * local "sendpos" broadcast toggles the sliding menu; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;
import com.squareup.picasso.Picasso;

/**
 * PROFILE: the stored name, e-mail, phone and picture of the signed-in user.
 */
public class SettingsActivity extends BaseActivity {

    public SettingsActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        new CommonFunc(this).LollipopBackHandle();
        setSlidingActionBarEnabled(true);
        SessionStorage sessionStorage = new SessionStorage(this);

        showHeader(R.string.profile_title);
        ((TextView) findViewById(R.id.nametxt)).setText(sessionStorage.getFirstName() + " " + sessionStorage.getLastName());
        ((TextView) findViewById(R.id.emailtxt)).setText(sessionStorage.getEmail());
        ((TextView) findViewById(R.id.phonetxt)).setText(sessionStorage.getPhone());
        // An empty picture path skips loading and keeps the layout's default image.
        if (!sessionStorage.getProfileTumnb176().isEmpty()) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb176()).transform(new BitmapBorderTransformation(3, 12, Color.WHITE)).into((ImageView) findViewById(R.id.profileimg));
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sendpos"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("menu".equalsIgnoreCase(intent.getStringExtra("from"))) {
                // Only "menu" messages are handled here; other "from" values are ignored.
                sm.toggle(true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the one in front each time it resumes.
        Const.CURRENTCLASS = "settings";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
