/*
 * Drives the login screen using open() and type() from SignUpTest: login() enters the credentials
 * and clicks, and next() reads which activity the screen started. Tests cover tab and fragment
 * switching, and forwarding activity results to the callback manager. They also cover seed
 * customer and driver logins, with session, settings and push-token checks. Further tests cover a
 * wrong password, a reset password mailed and then used, and Facebook sign-in ending cancelled or
 * registering a new user. Server replies are asynchronous, so outcomes are awaited with waitFor.
 */
package com.lanlebex.vanr;

import static com.lanlebex.vanr.SignUpTest.open;
import static com.lanlebex.vanr.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    static LoginDelivery login(String email, String password) {
        // Credentials go into the email and password fields of the login layout before the click.
        LoginDelivery act = open(false);
        type(act, R.id.emaillogin, email);
        type(act, R.id.pwdlogin, password);
        act.findViewById(R.id.login).performClick();
        return act;
    }

    static String next(Activity act) {
        // Throws if the activity started nothing.
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }


    @Test
    public void loginScreenHostsSignUpAndQuoteAndHandsOnResults() {
        LoginDelivery act = open(true);
        // The register fragment is found by tag and is shown at start.
        Fragment register = act.getFragmentManager().findFragmentByTag("register");
        assertTrue(register instanceof RegisterFragment && register.isVisible());
        // The quote tab shows the quote fragment and hides register; the login tab reverses that
        // and shows the login layout.
        act.findViewById(R.id.quotetab).performClick();
        Fragment quote = act.getFragmentManager().findFragmentByTag("quote");
        assertTrue(quote instanceof DeliveryQuoteFragment && quote.isVisible() && register.isHidden());
        act.findViewById(R.id.logintab).performClick();
        assertTrue(register.isVisible() && quote.isHidden());
        assertEquals(View.VISIBLE, act.findViewById(R.id.loginlayout).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.registerlayout).getVisibility());
        int[] got = {0};
        // The static callback manager is swapped for a lambda that records the request code it
        // receives.
        LoginDelivery.callbackManager = (requestCode, resultCode, data) -> (got[0] = requestCode) > 0;
        Intent facebook = new Intent(Intent.ACTION_VIEW);
        act.startActivityForResult(facebook, 64206);
        // receiveResult routes the result through onActivityResult, which must pass it on to the
        // callback manager.
        shadowOf(act).receiveResult(facebook, Activity.RESULT_OK, new Intent());
        assertEquals(64206, got[0]);
    }

    @Test
    public void customerLogsInIsRememberedAndSentHomeThenSettingsLoad() throws Exception {
        // Cleared so that loaded settings can be seen to come from this login.
        Const.settingsModel = null;
        LoginDelivery act = login("customer@vanr.example", "password1");
        waitFor(act::isFinishing);
        assertEquals(CustomerHomeActivity.class.getName(), next(act));
        SessionStorage session = new SessionStorage(act);
        assertTrue(session.getLoggedIn());
        assertEquals("1", session.getUserId());
        // Type "3" is a customer, against "2" for drivers.
        assertEquals("3", session.getUserTypeId());
        assertEquals("Carol", session.getFirstName());
        waitFor(() -> Const.settingsModel != null);
        // drivers_percent comes from the server settings loaded after login.
        assertEquals("80", Const.settingsModel.getDrivers_percent());
    }

    @Test
    public void driverLogInRegistersThePushToken() throws Exception {
        LoginDelivery act = login("driver@vanr.example", "password1");
        waitFor(act::isFinishing);
        assertEquals(DriverHomeActivity.class.getName(), next(act));
        // Login only records the service start, so the service is built here with that intent and
        // run by hand.
        Intent service = shadowOf(act).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        // The token the server holds for "2" must equal the Firebase token.
        waitFor(() -> FirebaseMessaging.getInstance().getToken().equals(server.deviceToken("2")));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginDelivery act = login("customer@vanr.example", "password2");
        // The server's error text appears in a snackbar; the session stays signed out and nothing
        // is started.
        waitFor(() -> "Invalid email or password".equals(SignUpTest.snack(act)));
        assertFalse(new SessionStorage(act).getLoggedIn());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsANewOneThatLogsIn() throws Exception {
        // A customer (type "3") is registered and verified with the code the server mailed.
        String id = post("api/users/register.json", "fname", "Rita", "lname", "Reset", "phone_number", "07700900321",
                "email", "rita@vanr.example", "password", "password3", "conf_password", "password3", "user_type", "3")
                .getJSONObject("documents").getString("UserId");
        post("api/users/validateVerificationCode.json", "id", id, "code", server.mailed("rita@vanr.example"));
        LoginDelivery act = open(false);
        act.findViewById(R.id.forgotpwd).performClick();
        // Forgot password opens the reset screen.
        Activity reset = follow(act);
        type(reset, R.id.email, "nobody@vanr.example");
        reset.findViewById(R.id.submit).performClick();
        // An unknown email gets a toast and keeps the reset screen open.
        waitFor(() -> "This email address is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        type(reset, R.id.email, "rita@vanr.example");
        reset.findViewById(R.id.submit).performClick();
        waitFor(reset::isFinishing);
        assertEquals("A new password has been sent to your email address", ShadowToast.getTextOfLatestToast());
        // The password the server mailed after the reset must log in.
        LoginDelivery again = login("rita@vanr.example", server.mailed("rita@vanr.example"));
        waitFor(again::isFinishing);
        assertEquals(CustomerHomeActivity.class.getName(), next(again));
    }

    @Test
    public void facebookSignInEndsNotSignedIn() {
        LoginDelivery act = open(false);
        // In this environment the Facebook button ends with the cancelled toast and no sign-in.
        act.findViewById(R.id.fb_login_button).performClick();
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionStorage(act).getLoggedIn());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void facebookSignInOfANewEmailRegistersThatUserAndOpensCustomerHome() throws Exception {
        LoginDelivery act = open(false);
        act.findViewById(R.id.fb_login_button).performClick();
        // The button's registered callback is read by reflection so a successful result can be fed
        // to it directly.
        FacebookCallback<LoginResult> registered = ReflectionHelpers.getField(act.findViewById(R.id.fb_login_button), "callback");
        // A unique email makes this the account's first sign-in, so a new user is registered.
        String email = "fay" + System.nanoTime() + "@vanr.example";
        registered.onSuccess(new LoginResult(new AccessToken(new JSONObject().put("id", "10452").put("first_name", "Fay")
                .put("last_name", "Book").put("email", email).put("birthday", "01/01/1990"))));
        waitFor(act::isFinishing);
        assertEquals(CustomerHomeActivity.class.getName(), next(act));
        SessionStorage session = new SessionStorage(act);
        assertEquals(email + " Fay Book", session.getEmail() + " " + session.getFirstName() + " " + session.getLastName());
        // The server records the Facebook id against the new user.
        assertEquals("10452", server.facebookId(session.getUserId()));
    }
}
