/*
 * Walks the sign-up form on the login screen for customers and drivers, including the terms dialog
 * and the emailed verification code. open builds the login screen and can switch it to sign-up.
 * fill types a valid form, and terms ticks the box and answers the dialog it opens. alert and
 * snack read back the newest dialog message or snackbar text. The tests run a customer through
 * registration and code validation, check that a driver gets an enquiry reply, check the terms
 * page for each role, and check each form validation.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.lanlebex.vanr.utils.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AppTestBase {

    static LoginDelivery open(boolean signUp) {
        LoginDelivery act = Robolectric.buildActivity(LoginDelivery.class).setup().get();
        if (signUp) act.findViewById(R.id.signupview).performClick();
        return act;
    }

    static void type(Object in, int id, String text) {
        // Anything other than an Activity is cast to Dialog, so other types throw. The view must
        // be a TextView, which EditText is.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((Dialog) in).findViewById(id);
        ((TextView) v).setText(text);
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null before any alert has been shown, so callers can use equals on the result
        // inside a poll.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The text of the newest snackbar, a second on (a new one waits for the old one to slide out). */
    static String snack(Activity act) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup c = act.findViewById(R.id.coordinatorLayout);
        // Searches from the last child down, because the newest snackbar is added last.
        for (int i = c.getChildCount() - 1; i >= 0; i--) {
            if (c.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return ((TextView) c.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
            }
        }
        return null;
    }

    static void fill(Activity act, String email) {
        // Both passwords match and have eight or more characters, so every field passes. The
        // validation test then breaks one field at a time.
        String[] values = {"Nina", "New", "07700900123", email, "password9", "password9"};
        int[] ids = {R.id.fname, R.id.lname, R.id.phone, R.id.email, R.id.pwd, R.id.conpwd};
        for (int i = 0; i < ids.length; i++) type(act, ids[i], values[i]);
    }

    /** Ticks the terms box as a user does: the box opens the terms, which are answered. */
    static TermsDialogActivity terms(Activity act, boolean accept) throws Exception {
        act.findViewById(R.id.agreecheck).performClick();
        // The box click starts TermsDialogActivity, and follow builds it from that intent.
        TermsDialogActivity t = (TermsDialogActivity) follow(act);
        t.findViewById(accept ? R.id.accept : R.id.decline).performClick();
        // The box changes only when the answer comes back, so the poll waits until its state
        // equals accept.
        waitFor(() -> ((CheckBox) act.findViewById(R.id.agreecheck)).isChecked() == accept);
        assertTrue(t.isFinishing());
        return t;
    }

    @Test
    public void customerSignsUpAndValidatesTheMailedCode() throws Exception {
        LoginDelivery act = open(true);
        fill(act, "nina@vanr.example");
        terms(act, true);
        act.findViewById(R.id.register).performClick();
        // Registration completes asynchronously, so the test waits for both the mailed code and
        // the next screen.
        waitFor(() -> server.mailed("nina@vanr.example") != null && shadowOf(act).peekNextStartedActivity() != null);
        Activity congrats = follow(act);
        assertEquals(CongratulationsActivity.class, congrats.getClass());
        assertTrue(texts(congrats.getWindow().getDecorView()).contains("nina@vanr.example"));
        congrats.findViewById(R.id.verifybtn).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        code.findViewById(R.id.clickhere).performClick();
        waitFor(() -> "Verification code sent successfully".equals(alert()));
        String mailed = server.mailed("nina@vanr.example");
        // Only the fourth digit is changed: '9' becomes '0' and any other digit goes up by one.
        // For example, 4827 gives 4828 and 1239 gives 1230.
        String wrong = mailed.substring(0, 3) + (mailed.charAt(3) == '9' ? '0' : (char) (mailed.charAt(3) + 1));
        int[] boxes = {R.id.one, R.id.two, R.id.three, R.id.four};
        // Each box takes one character of the code.
        for (int i = 0; i < 4; i++) type(code, boxes[i], wrong.substring(i, i + 1));
        code.findViewById(R.id.validatebtn).performClick();
        waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        // Only the fourth box was wrong, and substring(3) is the correct last digit.
        type(code, R.id.four, mailed.substring(3));
        code.findViewById(R.id.validatebtn).performClick();
        waitFor(() -> "Your Email has been Validated Successfully".equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(congrats::isFinishing);
        // Accepting the success alert finishes the congratulations screen and returns to login.
        assertEquals(LoginDelivery.class.getName(), shadowOf(congrats).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driverSignUpGetsTheEnquiryMessage() throws Exception {
        LoginDelivery act = open(true);
        act.findViewById(R.id.driverlayout).performClick();
        fill(act, "dan@vanr.example");
        terms(act, true);
        act.findViewById(R.id.register).performClick();
        waitFor(() -> alert() != null && alert().startsWith("Thank you for your enquiry about becoming a haulix driver"));
        // A driver enquiry empties the form, starts no screen and mails no code.
        assertEquals("", ((TextView) act.findViewById(R.id.email)).getText().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertNull(server.mailed("dan@vanr.example"));
    }

    @Test
    public void termsShowThePageOfTheChosenRoleAndAnswerTheBox() throws Exception {
        LoginDelivery act = open(true);
        act.findViewById(R.id.driverlayout).performClick();
        TermsDialogActivity t = terms(act, true);
        // Choosing the driver role sends the CMS page 18 address to the terms screen.
        assertEquals(Const.BASE_URL + "api/cms/view/18.json", t.getIntent().getStringExtra("termslinks"));
        WebView wv = t.findViewById(R.id.wv);
        waitFor(() -> shadowOf(wv).getLastLoadData() != null);
        assertTrue(shadowOf(wv).getLastLoadData().data.contains("Terms and conditions for drivers"));
        // Declining afterwards unticks the box, testing the other answer.
        terms(act, false);
    }

    @Test
    public void registerChecksStopBadInputBeforeTheServer() throws Exception {
        LoginDelivery act = open(true);
        // Each case breaks one field of a valid form and names the expected snackbar. The last
        // case only clears the reference code and leaves the terms unticked, so the terms message
        // is the one reported.
        Object[][] cases = {
                {R.id.phone, "12345", "Invalid Phone Number"},
                {R.id.email, "nina@", "Invalid Email Address"},
                {R.id.pwd, "short", "Your password must be 8 characters or more"},
                {R.id.conpwd, "password8", "You entered your password incorrectly"},
                {R.id.referencecode, "", "Please Agree with HAULIX T&C"}};
        for (Object[] c : cases) {
            // fill resets all six fields, undoing the previous case's change.
            fill(act, "checks@vanr.example");
            type(act, (Integer) c[0], (String) c[1]);
            act.findViewById(R.id.register).performClick();
            waitFor(() -> c[2].equals(snack(act)));
            // the message times out before the next try: a snackbar queued behind a showing one is only weakly held
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        fill(act, "customer@vanr.example");
        terms(act, true);
        act.findViewById(R.id.register).performClick();
        waitFor(() -> "This email address is already registered".equals(snack(act)));
        assertNull(shadowOf(act).getNextStartedActivity());
        // Nothing was mailed to the address used in the failed cases.
        assertNull(server.mailed("checks@vanr.example"));
    }
}
