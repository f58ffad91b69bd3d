/*
 * Checks where the launcher sends a user from session state alone: a signed-out user goes to login
 * with the notiredirect flag set, and a driver with a pending accept request goes to the request
 * screen.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanlebex.vanr.utils.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void loggedOutUserIsSentToLogin() {
        // No session values are set, so the user counts as signed out.
        NotiRedirectActivity launcher = Robolectric.buildActivity(NotiRedirectActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginDelivery.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("notiredirect", false));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void driverWithAcceptRequestGoesToTheRequestOnce() {
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setUserTypeId("2");
        // A driver with a pending accept request.
        session.setAcceptBooking(true);
        NotiRedirectActivity launcher = Robolectric.buildActivity(NotiRedirectActivity.class).setup().get();
        assertEquals(DriverConfirmBookingActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher clears the flag, so a second launch would not open the request again.
        assertTrue(!session.getAcceptBooking());
    }
}
