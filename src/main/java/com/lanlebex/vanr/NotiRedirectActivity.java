/*
 * Chooses the screen to open after a notification from the login state, the user type and the
 * flags the push service saved, then closes itself. For user type "2" the flags are checked in a
 * fixed order: driver assigned, then cancelled, then accepted, so a set driver-assigned flag hides
 * the other two. Cancelled and accepted are reset before use, so each triggers only once. A
 * logged-out user goes to login with a notiredirect extra, and REORDER_TO_FRONT brings an existing
 * instance of the target forward.
 */
package com.lanlebex.vanr;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlebex.vanr.utils.SessionStorage;

public class NotiRedirectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_redirect);
        SessionStorage sessionStorage = new SessionStorage(this);
        Intent intent;
        if(sessionStorage.getLoggedIn()){
            if (sessionStorage.getUserTypeId().equalsIgnoreCase("2")) {
                if (sessionStorage.getDriverAssigned()) {
                    intent = new Intent(NotiRedirectActivity.this, GoodsOnboardActivity.class);
                } else if (sessionStorage.getBookCancelled()) {
                    sessionStorage.setBookCancelled(false);
                    intent  = new Intent(NotiRedirectActivity.this, BookingCancelledActivity.class);
                    // Finishes the static onboard instance so it does not stay behind the
                    // cancelled screen.
                    if(GoodsOnboardActivity.goodsOnboardActivity!=null)
                        GoodsOnboardActivity.goodsOnboardActivity.finish();

                } else if (sessionStorage.getAcceptBooking()) {
                    sessionStorage.setAcceptBooking(false);
                    intent = new Intent(NotiRedirectActivity.this, DriverConfirmBookingActivity.class);
                } else {
                    intent = new Intent(NotiRedirectActivity.this, DriverHomeActivity.class);
                }
            } else {
                intent = new Intent(NotiRedirectActivity.this, CustomerHomeActivity.class);
            }
        }else{
            intent = new Intent(NotiRedirectActivity.this, LoginDelivery.class);
            intent.putExtra("notiredirect",true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
