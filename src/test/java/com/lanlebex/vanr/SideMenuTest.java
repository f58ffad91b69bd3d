/*
 * Exercises the slide-in side menu that BaseActivity screens carry, for customers and drivers.
 * login signs in through the real login screen and follows to the home screen. openMenu taps MENU
 * and waits for the slide, rows reads each adapter row as title and icon name, and tap clicks a
 * row and follows whatever it starts. The tests check row lists, header text, the screen each row
 * opens, and whether the screen under the menu finishes. They also check that stopped or destroyed
 * screens do not act in place of the one shown.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends AppTestBase {

    /**
     * The email picks the account, and the account's type picks the home screen. Every account
     * uses the same password.
     */
    static Activity login(String email) throws Exception {
        LoginDelivery login = Robolectric.buildActivity(LoginDelivery.class).setup().get();
        ((EditText) login.findViewById(R.id.emaillogin)).setText(email);
        ((EditText) login.findViewById(R.id.pwdlogin)).setText("password1");
        login.findViewById(R.id.login).performClick();
        // A successful sign-in finishes the login screen, and the poll waits for that before
        // following the intent it started.
        waitFor(login::isFinishing);
        return follow(login);
    }

    /** Taps the screen's MENU button; the menu slides in over the content. */
    static ListView openMenu(Activity screen) throws Exception {
        View button = screen.findViewById(R.id.menu);
        // Two arrays keep the starting position while the poll refreshes the other.
        int[] before = new int[2], after = new int[2];
        button.getLocationOnScreen(before);
        button.performClick();
        // The button's screen x drops as the slide runs. The poll passes once it is left of where
        // it started.
        waitFor(() -> { button.getLocationOnScreen(after); return after[0] < before[0]; });
        assertTrue(((BaseActivity) screen).getSlidingMenu().isMenuShowing());
        assertTrue(screen.findViewById(R.id.menu_frame).isShown());
        return screen.findViewById(R.id.menulv);
    }

    /** Each row as "title/icon". */
    static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows can be read
            // without laying out the list.
            View row = lv.getAdapter().getView(i, null, lv);
            // The shadow remembers which resource the drawable came from. getResourceEntryName
            // turns that id into its name, for example "history".
            int icon = shadowOf(((ImageView) row.findViewById(R.id.menu_row_icon)).getDrawable()).getCreatedFromResId();
            // Only the first text of each row is taken. The driver's first row title is itself
            // "OFFLINE/ONLINE", which gives "OFFLINE/ONLINE/checkout".
            rows.add(texts(row).get(0) + "/" + lv.getResources().getResourceEntryName(icon));
        }
        return rows;
    }

    /**
     * First drains any intents already queued for the screen, so the peek sees only what this
     * click starts. Returns null when the row starts nothing.
     */
    static Activity tap(Activity screen, ListView lv, int row) {
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        shadowOf(lv).performItemClick(row);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        return next == null ? null : follow(screen);
    }

    @Test
    public void customerMenuShowsRowsAndHeaderAndOpensPromoCode() throws Exception {
        Activity home = login("customer@vanr.example");
        assertTrue(home instanceof CustomerHomeActivity);
        ListView lv = openMenu(home);
        // Rows are compared in order. tap counts from zero, so row 4 here is PROMO CODE.
        assertEquals(Arrays.asList("Book Now/booknow", "MY BOOKINGS/my_bookings", "HISTORY/history", "PAYMENTS/payments",
                "PROMO CODE/promocode", "PROFILE/profilemenu", "HELP/help"), rows(lv));
        assertEquals("Carol Customer", texts(home.findViewById(R.id.username)).get(0));
        Activity promo = tap(home, lv, 4);
        assertTrue(texts(promo.getWindow().getDecorView()).contains("VR1"));
        // The promo screen opens over home, which stays alive.
        assertFalse(home.isFinishing());
    }

    @Test
    public void driverMenuOpensProfileWhereOwnRowClosesMenuAndOtherRowFinishesIt() throws Exception {
        Activity home = login("driver@vanr.example");
        assertTrue(home instanceof DriverHomeActivity);
        ListView lv = openMenu(home);
        assertEquals(Arrays.asList("OFFLINE/ONLINE/checkout", "FUTURE BOOKINGS/advance_booking", "MY BOOKINGS/my_bookings",
                "HISTORY/history", "PROFILE/profilemenu", "HELP/help"), rows(lv));
        Activity profile = tap(home, lv, 4);
        assertTrue(texts(profile.getWindow().getDecorView()).containsAll(
                Arrays.asList("Dave Driver", "driver@vanr.example", "07700900002")));
        assertFalse(home.isFinishing());

        ListView menu = openMenu(profile);
        // On the profile screen, row 4 is PROFILE itself: it starts nothing and only closes the
        // menu.
        assertNull(tap(profile, menu, 4));
        waitFor(() -> !profile.findViewById(R.id.menu_frame).isShown());
        assertFalse(profile.isFinishing());
        // Row 5 is HELP. Leaving the profile this way finishes it, unlike leaving home.
        assertTrue(tap(profile, menu, 5) instanceof HelpActivity);
        assertTrue(profile.isFinishing());
    }

    /** Picasso hands its results over after a delay: let the clock run until the view shows a loaded picture. */
    static boolean shown(ImageView view) {
        // Advances Robolectric's paused main-looper clock by 250 ms and runs whatever falls due.
        // Each poll moves time on again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return view.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void menuActsForTheScreenTheUserIsBackOn() throws Exception {
        new SessionStorage(RuntimeEnvironment.getApplication()).setUserTypeId("3");
        ActivityController<SettingsActivity> below = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Settings is paused and stopped as if covered. Help is then opened and destroyed on top,
        // and restarting settings brings the user back to it.
        below.pause().stop();
        Robolectric.buildActivity(HelpActivity.class).setup().pause().stop().destroy();
        Activity profile = below.restart().resume().get();
        profile.findViewById(R.id.lougoutLayout).performClick();
        // The dialog's context wraps an activity. Unwrapping it shows that the dialog belongs to
        // settings, not to the destroyed help screen.
        assertSame(profile, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        // Row 6 of the customer menu is HELP.
        assertTrue(tap(profile, (ListView) profile.findViewById(R.id.menulv), 6) instanceof HelpActivity);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void closedScreensNoLongerAnswerTheMenu() throws Exception {
        new SessionStorage(RuntimeEnvironment.getApplication()).setUserTypeId("3");
        List<BaseActivity> closed = new ArrayList<>();
        for (Class<? extends BaseActivity> screen : Arrays.asList(HelpActivity.class, HistoryActivity.class, MyBookingActivity.class)) {
            // Each screen goes through its full lifecycle up to destroy.
            closed.add(Robolectric.buildActivity(screen).setup().pause().stop().destroy().get());
        }
        // The broadcast is sent synchronously, so any receiver still registered has run before the
        // loop checks.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("sendpos").putExtra("pos", -2).putExtra("from", "menu"));
        for (BaseActivity screen : closed) {
            // The class name labels the assertion, so a failure names the screen that still
            // answered.
            assertFalse(screen.getLocalClassName(), screen.getSlidingMenu().isMenuShowing());
        }
    }

    @Test
    public void headerShowsEachStoredPictureOnItsOwnView() throws Exception {
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setUserTypeId("3");
        // Only the blurred picture is stored at first.
        session.setProfileBlur(Const.BASE_URL + "img/blur.gif");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ImageView blur = help.findViewById(R.id.blurimg), thumb = help.findViewById(R.id.thumbimg);
        waitFor(() -> shown(blur));
        // With no thumbnail stored, the thumb view keeps the built-in userprofimg.
        assertEquals(R.drawable.userprofimg, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        session.setProfileBlur("");
        // The second half swaps the pictures: blur is emptied and a thumbnail is set. Settings
        // then shows the thumbnail both in its header and in its profile image.
        session.setProfileTumnb176(Const.BASE_URL + "img/thumb.gif");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView thumb2 = settings.findViewById(R.id.thumbimg), big = settings.findViewById(R.id.profileimg);
        waitFor(() -> shown(thumb2) && shown(big));
        // An empty blur address leaves that view with no drawable at all.
        assertNull(((ImageView) settings.findViewById(R.id.blurimg)).getDrawable());
    }
}
