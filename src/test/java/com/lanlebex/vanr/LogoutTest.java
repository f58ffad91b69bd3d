/*
 * Drives the logout flow of a signed-in screen under Robolectric against the backend at
 * Const.BASE_URL. availability posts a form query straight to the server, so the tests can set and
 * read a user's availability outside the app. signIn seeds the session, and tapLogout opens the
 * confirmation dialog that both tests accept. One test checks the success path end to end; the
 * other uses a user id the server refuses.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

    /**
     * Writing a body makes HttpURLConnection send a POST. The "\\A" delimiter matches only at the
     * start of input, so next() returns the whole response as one token. An error status makes
     * getInputStream throw.
     */
    static String availability(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Const.BASE_URL + "api/users/availability.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(query.getBytes("UTF-8")); }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Writes straight into the app's SessionStorage, so a screen built afterwards starts as a
     * logged-in user of type "3". The returned object is read again after logout.
     */
    static SessionStorage signIn(String userId) {
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setUserId(userId);
        session.setUserTypeId("3");
        return session;
    }

    /**
     * Fails at once if clicking the logout row shows no dialog. The caller chooses which button to
     * press.
     */
    static AlertDialog tapLogout(Activity screen) {
        screen.findViewById(R.id.lougoutLayout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        return ask;
    }

    @Test
    public void logoutAsksThenMarksUserUnavailableClearsSessionAndReturnsToLogin() throws Exception {
        // User 1 is made available first, so the final "no" can only come from the logout.
        assertTrue(availability("id=1&available=1").contains("Availability updated"));
        SessionStorage session = signIn("1");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        tapLogout(help).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout request completes asynchronously, so the started activity is polled for.
        waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        Intent next = shadowOf(help).peekNextStartedActivity();
        assertEquals(LoginDelivery.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK puts the login screen on an emptied back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.getLoggedIn());
        assertEquals("", session.getUserId());
        assertTrue(availability("id=1").contains("\"status\":\"no\""));
    }

    @Test
    public void serverRefusalShowsCouldntLogOutAndKeepsSession() throws Exception {
        SessionStorage session = signIn("999");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        tapLogout(help).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Couldn't Log Out".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(session.getLoggedIn());
        // Nothing was started, so the user stays on the help screen.
        assertNull(shadowOf(help).peekNextStartedActivity());
    }
}
