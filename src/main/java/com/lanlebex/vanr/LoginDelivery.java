/*
 * Hosts two platform fragments in one container and switches between them by hiding and showing
 * rather than replacing, so each keeps its state. The quote fragment is created only on its first
 * tab press. The Facebook CallbackManager is created here and kept in a static field, and activity
 * results are forwarded to it.
 */
package com.lanlebex.vanr;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;

/**
 * Login screen: RegisterFragment (log in / sign up) and DeliveryQuoteFragment, switched by two tabs.
 */
public class LoginDelivery extends AppCompatActivity {
    /**
     * Recreated in each onCreate, so it always belongs to the newest instance of this screen.
     */
    public static CallbackManager callbackManager;
    RegisterFragment registerFragment;
    DeliveryQuoteFragment deliveryQuoteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_delivery);
        callbackManager = CallbackManager.Factory.create();

        FragmentManager fm = getFragmentManager();
        // After recreation the fragment manager has already restored fragments under these tags;
        // looking them up first avoids adding duplicates.
        registerFragment = (RegisterFragment) fm.findFragmentByTag("register");
        deliveryQuoteFragment = (DeliveryQuoteFragment) fm.findFragmentByTag("quote");
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
            fm.beginTransaction().add(R.id.container, registerFragment, "register").commit();
        }

        findViewById(R.id.logintab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
                // Runs after showTab has executed its transaction, so the fragment is already
                // shown when it switches to the login view.
                registerFragment.showloginview();
            }
        });
        findViewById(R.id.quotetab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
    }

    private void showTab(boolean login) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (login) {
            if (deliveryQuoteFragment != null) ft.hide(deliveryQuoteFragment);
            ft.show(registerFragment);
        } else {
            ft.hide(registerFragment);
            if (deliveryQuoteFragment == null) {
                deliveryQuoteFragment = new DeliveryQuoteFragment();
                // Added with the "quote" tag so onCreate can find it again after recreation.
                ft.add(R.id.container, deliveryQuoteFragment, "quote");
            } else {
                ft.show(deliveryQuoteFragment);
            }
        }
        ft.commit();
        // Runs the committed transaction at once instead of waiting for the main loop.
        getFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so Facebook login results reach the callbacks registered with this manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
