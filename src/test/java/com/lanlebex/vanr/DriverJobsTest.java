/*
 * Drives the driver-side screens under Robolectric against the HTTP backend the apps talk to. Each
 * test starts with a freshly registered driver signed in through the session, taps the screens'
 * views, and then checks the result both on screen and in server state. That state is read back
 * through the same API calls the apps make, wrapped in the status(), view(), register() and book()
 * helpers. Screen replies arrive asynchronously, so waitFor guards every such check, and
 * openHome() and open() return only after the first reply has rendered.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest extends AppTestBase {
    /**
     * Built on the application context; the values written in setup decide which user the screens
     * act as, and tests read it back to see what a screen stored, such as the driver-assigned
     * flag.
     */
    private SessionStorage session;
    /**
     * User id returned by register(); it keys every availability, booking and position lookup
     * below.
     */
    private String driver;

    /** A new driver (registered over HTTP as the driver app does) is signed in. */
    @Before
    public void signInNewDriver() throws Exception {
        // The static settings cache outlives a single test in the same process, so it is cleared
        // to keep an earlier test's settings from leaking in.
        Const.settingsModel = null;
        session = new SessionStorage(RuntimeEnvironment.getApplication());
        driver = register();
        session.setLoggedIn(true);
        // Type "2" is the driver type, the same value register() sends as user_type.
        session.setUserTypeId("2");
        session.setUserId(driver);
        // Granted by default so the home screen can receive fixes; the no-permission test denies
        // it again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void driverGoesOnlinePublishesPositionAndGoesOffline() throws Exception {
        DriverHomeActivity home = openHome();
        ToggleButton toggle = home.findViewById(R.id.switch_compat);
        // The first tap on an unchecked toggle asks the server to make the driver available, after
        // which status() reads "yes".
        toggle.performClick();
        waitFor(() -> status().equals("yes"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.9533);
        fix.setLongitude(-3.1883);
        // The simulated fix reaches the home screen's location listener, which should then write
        // lat and lng under drivers/<id> in the db store.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> db.get("drivers/" + driver + "/lat") != null);
        // Longitude is stored as a Double, so it is compared with a tolerance rather than as text.
        assertEquals(-3.1883, (Double) db.get("drivers/" + driver + "/lng"), 1e-9);
        String booking = book("1");
        // alertdrivers for a point beside the fix lists the drivers to notify; matching the id
        // inside quotes keeps a longer id that merely contains it from counting.
        waitFor(() -> post("api/bookings/alertdrivers/" + booking + ".json", "lat", "55.95", "lng", "-3.19")
                .optString("documents").contains("\"" + driver + "\""));
        toggle.performClick();
        // Going offline has three effects checked together: status "no", the drivers/<id> entry
        // removed, and the server position reset to "0.0,0.0".
        waitFor(() -> status().equals("no") && db.get("drivers/" + driver) == null && server.position(driver).equals("0.0,0.0"));

        // the screen opened again while offline: its next fix moves the driver but leaves them unavailable
        DriverHomeActivity again = openHome();
        // A new screen restores the toggle from stored availability, so it starts unchecked here.
        assertFalse(((ToggleButton) again.findViewById(R.id.switch_compat)).isChecked());
        shadowOf((LocationManager) again.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix still updates the server position while offline.
        waitFor(() -> server.position(driver).equals("55.9533,-3.1883"));
        assertEquals("no", status());
        // The driver is in position but unavailable, so a fresh booking near the fix does not
        // alert them.
        assertFalse(post("api/bookings/alertdrivers/" + book("1") + ".json", "lat", "55.95", "lng", "-3.19")
                .optString("documents").contains("\"" + driver + "\""));

        // This is the first home screen, still alive; its range label tracks the bar: progress 7
        // reads "7 miles" and progress 0 reads "1 mile", singular.
        SeekBar range = home.findViewById(R.id.range);
        range.setProgress(7);
        assertEquals("7 miles", ((TextView) home.findViewById(R.id.distancetxt)).getText().toString());
        range.setProgress(0);
        assertEquals("1 mile", ((TextView) home.findViewById(R.id.distancetxt)).getText().toString());
    }

    @Test
    public void onlineDriverWhoLeavesAndReturnsKeepsPublishingPosition() throws Exception {
        // The controller is kept so the same activity can be driven through pause, stop, restart
        // and resume.
        ActivityController<DriverHomeActivity> controller = Robolectric.buildActivity(DriverHomeActivity.class).setup();
        // Waits for the loading dialog opened at setup to close; getLatestDialog is assumed
        // non-null here.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((ToggleButton) controller.get().findViewById(R.id.switch_compat)).performClick();
        waitFor(() -> status().equals("yes"));
        // Leaving and returning while online; the fix simulated after resume must still be
        // published.
        controller.pause().stop().restart().resume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.9533);
        fix.setLongitude(-3.1883);
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> db.get("drivers/" + driver + "/lat") != null);
    }

    @Test
    public void driverWithoutLocationPermissionStillGoesOnline() throws Exception {
        // Revokes the permission granted in setup; going online must not depend on location
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ToggleButton toggle = openHome().findViewById(R.id.switch_compat);
        toggle.performClick();
        waitFor(() -> status().equals("yes"));
    }

    @Test
    public void storedOnlineStateIsShownAndFirstTapGoesOffline() throws Exception {
        // Availability is stored as "1" before the screen opens, so the toggle starts checked and
        // the first tap turns it off.
        post("api/users/availability.json", "id", driver, "available", "1");
        ToggleButton toggle = openHome().findViewById(R.id.switch_compat);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        waitFor(() -> status().equals("no"));
    }

    @Test
    public void driverWithCurrentBookingCannotGoOnline() throws Exception {
        // An assigned booking makes the driver busy, so the online tap is refused with the
        // endcurrentbooking alert.
        post("api/bookings/assigndriver.json", "booking_id", book("1"), "driver_id", driver, "booking_type", "1");
        DriverHomeActivity home = openHome();
        ToggleButton toggle = home.findViewById(R.id.switch_compat);
        toggle.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.getString(R.string.endcurrentbooking)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The refused tap leaves the toggle unchecked and the stored status at "no".
        assertFalse(toggle.isChecked());
        assertEquals("no", status());
    }

    @Test
    public void bookingRequestIsShownAndAccepted() throws Exception {
        String booking = book("1");
        // open() stores the booking id in the session and returns once the customer's name is
        // drawn.
        DriverConfirmBookingActivity request = open(DriverConfirmBookingActivity.class, booking);
        List<String> shown = texts(request.getWindow().getDecorView());
        // Values follow from book(): 16093 metres shows as 10 miles, 1500 seconds as 25 mins, type
        // "1" as IMMEDIATELY, and the price of 50 as £40.00; each address is followed by two
        // newlines.
        assertTrue(shown.toString(), shown.containsAll(List.of("NUMBER OF ITEMS: 3", "VAN TYPE: Medium Van", "\u00a340.00",
                "IMMEDIATELY", "Distance: 10 miles", "Duration: 25 mins", "1 High Street\n\n", "9 Low Road\n\n")));
        request.findViewById(R.id.accept).performClick();
        // The accept reply sets the driver-assigned flag in the session, which is polled here.
        waitFor(session::getDriverAssigned);
        // Acceptance moves on to GoodsOnboardActivity and closes the request screen.
        assertEquals(GoodsOnboardActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
        assertTrue(request.isFinishing());
        JSONObject held = view(booking);
        assertEquals(driver, held.getString("driver_id"));
        // Status "2" marks an accepted booking; a declined one stays at "1".
        assertEquals("2", held.getString("booking_status"));
    }

    @Test
    public void requestOpenedOfflineIgnoresAcceptBackOnline() throws Exception {
        // This test builds the activity itself instead of calling open(), because open() waits for
        // a customer name that never loads offline.
        session.setBookingId(book("1"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after setup.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the screen shows the nointernetmsg alert instead of fetching the
        // booking.
        shadowOf(cm).setActiveNetworkInfo(null);
        DriverConfirmBookingActivity request = Robolectric.buildActivity(DriverConfirmBookingActivity.class).setup().get();
        assertEquals(request.getString(R.string.nointernetmsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The network returns only after setup, and the booking was never loaded, so accept leaves
        // the flag false and the screen open.
        shadowOf(cm).setActiveNetworkInfo(online);
        request.findViewById(R.id.accept).performClick();
        assertFalse(session.getDriverAssigned());
        assertFalse(request.isFinishing());
    }

    @Test
    public void declinedRequestGoesBackHomeAndLeavesBookingOpen() throws Exception {
        String booking = book("1");
        DriverConfirmBookingActivity request = open(DriverConfirmBookingActivity.class, booking);
        request.findViewById(R.id.decline).performClick();
        assertEquals(DriverHomeActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
        assertTrue(request.isFinishing());
        // Declining does not touch the booking on the server; it stays open at status "1".
        assertEquals("1", view(booking).getString("booking_status"));
    }

    @Test
    public void requestTakenByAnotherDriverShowsServerReply() throws Exception {
        String booking = book("1");
        DriverConfirmBookingActivity request = open(DriverConfirmBookingActivity.class, booking);
        // A second driver is registered and takes the booking directly on the server, so this
        // screen's accept arrives second.
        String other = register();
        assertTrue(server.accept(booking, other));
        request.findViewById(R.id.accept).performClick();
        // The server's rejection text is shown verbatim in an alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Another driver has taken this booking"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(session.getDriverAssigned());
        assertFalse(request.isFinishing());
        assertEquals(other, view(booking).getString("driver_id"));
    }

    @Test
    public void cancelledBookingIsShownAndOkGoesHome() throws Exception {
        String booking = book("1");
        // Assigning and then setting status "3" should make the server push a cancel_booking alert
        // to the assigned driver.
        post("api/bookings/assigndriver.json", "booking_id", booking, "driver_id", driver, "booking_type", "1");
        post("api/bookings/updateBookingStatus.json", "booking_id", booking, "booking_status", "3");
        Map<String, String> push = server.pushes(driver).get(0);
        assertEquals("cancel_booking", push.get("alertType"));
        // The notice is opened with the booking id carried in the push payload.
        BookingCancelledActivity notice = open(BookingCancelledActivity.class, push.get("booking_id"));
        List<String> shown = texts(notice.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("This booking has been cancelled.", "NUMBER OF ITEMS: 3", "1 High Street\n\n", "OK")));
        // The notice reuses the accept button as OK and hides the decline button.
        assertFalse(shown.contains("DECLINE"));
        notice.findViewById(R.id.accept).performClick();
        assertEquals(DriverHomeActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notice.isFinishing());
    }

    @Test
    public void futureBookingShowsDriverShareAndIsAccepted() throws Exception {
        // Booking type "2" is an advance booking, listed under future bookings.
        String booking = book("2");
        DriverHomeActivity home = openHome();
        ListView menu = home.findViewById(R.id.menulv);
        // Menu row 1 is FUTURE BOOKINGS; getView with a null convertView builds a fresh row to
        // read.
        assertEquals("FUTURE BOOKINGS", texts(menu.getAdapter().getView(1, null, menu)).get(0));
        menu.performItemClick(null, 1, 1);
        // follow() gives the activity the home screen started.
        AdvanceBookingActivity future = (AdvanceBookingActivity) follow(home);
        ListView list = future.findViewById(R.id.advancelv);
        // The adapter is set only after the server reply, so both its presence and a row are
        // awaited.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        List<String> shown = texts(row);
        // The date and time shown are the scheduled_date and scheduled_time sent by book().
        assertTrue(shown.toString(), shown.containsAll(List.of("Carol Customer", "\u00a340.00", "01-Jan-2030", "10:00")));
        // While the session says a booking is assigned, accepting is refused with
        // endcurrentbooking; the flag is then cleared so the second tap succeeds.
        session.setDriverAssigned(true);
        row.findViewById(R.id.accept_button).performClick();
        assertEquals(future.getString(R.string.endcurrentbooking), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        session.setDriverAssigned(false);
        row.findViewById(R.id.accept_button).performClick();
        // A successful accept closes the screen and assigns the driver on the server.
        waitFor(future::isFinishing);
        assertEquals(driver, view(booking).getString("driver_id"));
    }

    @Test
    public void futureBookingParcelPhotoUsesTheAppsOnePictureLoader() throws Exception {
        book("2", PARCEL);
        // The loader count is sampled before and after; showing the parcel photo must leave it
        // unchanged.
        long loaders = picassos();
        ListView list = Robolectric.buildActivity(AdvanceBookingActivity.class).setup().get().findViewById(R.id.advancelv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // Waits until SideMenuTest.shown reports the package image in the row.
        waitFor(() -> SideMenuTest.shown(row.findViewById(R.id.imvPackage)));
        assertEquals(loaders, picassos());
    }

    /** Driver home, once its read of the stored availability is answered. */
    private static DriverHomeActivity openHome() throws Exception {
        // setup() runs create, start and resume.
        DriverHomeActivity home = Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
        // The screen opens a dialog while it reads stored availability; returning after it closes
        // means the toggle reflects the server.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }

    /** Opens a screen for the booking in the session, once it shows the booking's customer. */
    private <T extends Activity> T open(Class<T> screen, String booking) throws Exception {
        // Stored before the activity is built, so its first load fetches this booking.
        session.setBookingId(booking);
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The seed customer's name appears only once the booking reply has been drawn.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Carol Customer"));
        return activity;
    }

    private String status() throws Exception {
        // Posting only the id reads availability back; documents[0].status is "yes" or "no" in
        // these tests.
        return post("api/users/availability.json", "id", driver).getJSONArray("documents").getJSONObject(0).getString("status");
    }

    private JSONObject view(String booking) throws Exception {
        // The booking record sits under documents.
        return post("api/bookings/view/" + booking + ".json").getJSONObject("documents");
    }

    private static String register() throws Exception {
        // nanoTime makes each email unique, so several drivers can register in one run; user_type
        // "2" makes a driver.
        return post("api/users/register.json", "fname", "Dan", "lname", "Driver", "phone_number", "07000000000",
                "email", "d" + System.nanoTime() + "@vanr.example", "password", "pw", "conf_password", "pw", "user_type", "2")
                .getJSONObject("documents").getString("UserId");
    }

    private static String book(String type) throws Exception {
        // An empty parcel_image means no parcel photo.
        return book(type, "");
    }

    /** A booking made by the seed customer over HTTP, as the customer app sends it; price 50, type 1 now, 2 advance. */
    private static String book(String type, String parcel) throws Exception {
        // A pickup (location_type 1) whose leg is 16093 m and 1500 s, then a drop (type 2) with
        // zero leg; the totals sent equal the first leg.
        String stops = "[{\"address\":\"1 High Street\",\"latitude\":\"55.95\",\"longitude\":\"-3.19\",\"location_type\":\"1\","
                + "\"distance\":\"16093\",\"duration\":\"1500\"},{\"address\":\"9 Low Road\",\"latitude\":\"56.0\","
                + "\"longitude\":\"-3.3\",\"location_type\":\"2\",\"distance\":\"0\",\"duration\":\"0\"}]";
        // customer_id "1" is the seed customer; the scheduled fields are sent even for immediate
        // bookings.
        return post("api/bookings/book.json", "customer_id", "1", "van_type_id", "2", "booking_type", type, "location", stops,
                "price", "50", "numbers", "3", "type", "Boxes", "totalDistance", "16093", "totalDuration", "1500",
                "scheduled_date", "01-Jan-2030", "scheduled_time", "10:00", "specific_delivery_time", "", "parcel_image", parcel)
                .getJSONObject("documents").getString("bookingId");
    }

}
