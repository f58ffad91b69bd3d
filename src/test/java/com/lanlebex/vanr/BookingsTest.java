/*
 * Drives the booking list, history, history details and rating screens under Robolectric against
 * the test server. Users and bookings are created through the server's own endpoints. Each test
 * registers fresh users with user and books with booking. It then moves the booking on with
 * server.accept, deliver or a status post, and writes the signed-in user into the shared
 * SessionStorage before it builds the activity that reads it. A static counter and the
 * id-to-number map make names and phone numbers predictable, so the text checks can rebuild them.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** My bookings, history with details and ratings, and the customer's rating after delivery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BookingsTest extends AppTestBase {
    /**
     * Counts registrations across every test in the class; user pre-increments it, so the first
     * user of a run is number 1, named "P1 Test" with phone "077001".
     */
    private static int users;
    /**
     * Maps each registered user id to its number n, from which name gives "Pn Test" and the dial
     * check rebuilds the phone "07700n".
     */
    private static final Map<String, Integer> numbers = new HashMap<>();
    /**
     * Session store of the test application; signIn and pendingReview write through it, and
     * assertions read the booking id and the pending-rating flag back from it.
     */
    private final SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());

    @Test
    public void customerListsCallsTheDriverOpensTheRouteAndCancels() throws Exception {
        // The second booking is the one the driver accepts, and the list is expected to show it
        // first, above the one still only booked.
        String c = user("3"), d = user("2"), booked = booking(c), accepted = booking(c);
        server.accept(accepted, d);
        signIn(c, "3");
        MyBookingActivity a = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 2);
        // The customer sees the full £50.00 price, with a cancel button on the accepted booking.
        shows(lv.getChildAt(0), name(d), "Accepted", "£50.00", "CANCEL BOOKING");
        // With no driver assigned, the row shows "No Driver Name" in place of a name.
        shows(lv.getChildAt(1), "No Driver Name", "Booked", "Trafalgar Square");
        lv.getChildAt(0).findViewById(R.id.call_driver).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        // The dial number is rebuilt from the driver's stored number; for user 2 of a run it reads
        // tel:077002.
        assertEquals(Intent.ACTION_DIAL + " tel:07700" + numbers.get(d), dial.getAction() + " " + dial.getDataString());
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawRouteActivity.class.getName(), route.getComponent().getClassName());
        // A booking with no driver passes status "1" and the text "null" as driverid; the view id
        // is the booking id with a "VR" prefix.
        assertEquals(Arrays.asList(booked, "VR" + booked, "1", "null"), Arrays.asList(route.getStringExtra("bookingid"),
                route.getStringExtra("bookingviewid"), route.getStringExtra("booking_status"), route.getStringExtra("driverid")));
        // Latitudes and pin types come in stop order: pickup pin "1" at Trafalgar Square, then
        // drop pin "2", as stop() built them.
        assertEquals(Arrays.asList("51.508", "51.5308"), route.getSerializableExtra("latitudelist"));
        assertEquals(Arrays.asList("1", "2"), route.getSerializableExtra("pin"));
        lv.getChildAt(1).findViewById(R.id.cancel_button).performClick();
        waitFor(() -> "Booking Cancelled".equals(ShadowToast.getTextOfLatestToast()) && lv.getChildCount() == 1);
        // Cancelling from the list leaves the server's booking_status at "3".
        assertEquals("3", view(booked).getString("booking_status"));
    }

    @Test
    public void driverOpensGoodsOnBoardAndARefreshAfterTheCancelShowsNoBookings() throws Exception {
        String c = user("3"), d = user("2"), id = booking(c);
        server.accept(id, d);
        signIn(d, "2");
        MyBookingActivity a = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 1);
        // The driver's row shows £40.00 for the same booking the customer sees at £50.00.
        shows(lv.getChildAt(0), name(c), "Accepted", "£40.00");
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals(GoodsOnboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening the row stores the booking id in the session, where the goods-on-board screen
        // can find it.
        assertEquals(id, session.getBookingId());
        // The cancel is posted straight to the server, so the screen can only learn of it through
        // the refresh below.
        post("api/bookings/updateBookingStatus.json", "id", id, "booking_status", "3");
        pull(a.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> "Currently you dont have any Booking".equals(alert()));
        assertEquals(0, lv.getChildCount());
    }

    @Test
    public void customerHistoryShowsPastBookingsAndRatesTheDriver() throws Exception {
        // done is delivered and cancelled is set to status "3"; both then belong in history rather
        // than in the live list.
        String c = user("3"), d = user("2"), done = booking(c), cancelled = booking(c);
        deliver(done, d);
        post("api/bookings/updateBookingStatus.json", "id", cancelled, "booking_status", "3");
        signIn(c, "3");
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 2);
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM-yyyy");
        // The expected date for today is formatted in GMT-4, so that it equals the date the row is
        // expected to show.
        day.setTimeZone(TimeZone.getTimeZone("GMT-4"));
        // The cancelled booking, made second, is listed first and shows as "Rejected".
        shows(lv.getChildAt(0), "No Driver Name", "Rejected", day.format(new Date()));
        shows(lv.getChildAt(1), name(d), "Completed", "£50.00", "King's Cross");
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        HistoryDetailsActivity details = (HistoryDetailsActivity) follow(h);
        // The 16093 metres sent as totalDistance are shown as "10 miles" on the details screen.
        shows(details.getWindow().getDecorView(), name(d), "Completed", "£50.00", "10 miles");
        Dialog rating = openRating(details);
        rating.findViewById(R.id.addreviewbtn).performClick();
        // Submitting with no stars set gives this alert and sends nothing.
        assertEquals("Please give any rating", alert());
        rate(rating, 4, "On time");
        waitFor(() -> "Rating Sucessfully submitted".equals(ShadowToast.getTextOfLatestToast()));
        // The customer's rating is stored under customer_review on the booking.
        assertEquals(4, view(done).getJSONObject("customer_review").getInt("rate"));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The cancelled booking has no driver, so this 3-star rating with an empty comment is
        // refused by the alert checked next.
        rate(openRating((HistoryDetailsActivity) follow(h)), 3, "");
        assertEquals("No Driver assigned,can't give rating", alert());
    }

    @Test
    public void driverHistoryShowsTheDriversShareAndRatesTheCustomer() throws Exception {
        String c = user("3"), d = user("2"), done = booking(c);
        deliver(done, d);
        signIn(d, "2");
        // Clearing the shared settings lets the wait below tell when the history screen has loaded
        // them again, before the amounts are checked.
        Const.settingsModel = null;
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 1 && Const.settingsModel != null);
        // A driver's history row shows the £40.00 share, not the £50 price.
        shows(lv.getChildAt(0), name(c), "£40.00");
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        HistoryDetailsActivity details = (HistoryDetailsActivity) follow(h);
        shows(details.getWindow().getDecorView(), name(c), "£40.00");
        rate(openRating(details), 5, "Friendly");
        // A driver's rating of the customer is stored under driver_review, apart from the
        // customer's own review.
        waitFor(() -> view(done).has("driver_review"));
        assertEquals("Friendly", view(done).getJSONObject("driver_review").getString("comment"));
    }

    @Test
    public void historyRefreshThatFindsNoneShowsNone() throws Exception {
        String c = user("3"), cancelled = booking(c);
        post("api/bookings/updateBookingStatus.json", "id", cancelled, "booking_status", "3");
        signIn(c, "3");
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 1);
        signIn(user("3"), "3"); // the server now has no history for the signed-in user
        pull(h.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> "No History Found".equals(alert()));
        assertEquals(0, lv.getChildCount());
    }

    @Test
    public void parcelPhotosInHistoryAndDetailsUseTheAppsOnePictureLoader() throws Exception {
        // This booking carries the PARCEL photo, so both the history row and the details screen
        // have an image to load.
        String c = user("3"), d = user("2"), done = booking(c, PARCEL);
        deliver(done, d);
        signIn(c, "3");
        // The count from picassos() is taken before either screen loads, and must be unchanged
        // after both photos are shown.
        long loaders = picassos();
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.historylv);
        waitFor(() -> lv.getChildCount() == 1 && SideMenuTest.shown(lv.getChildAt(0).findViewById(R.id.imvPackage)));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        HistoryDetailsActivity details = (HistoryDetailsActivity) follow(h);
        waitFor(() -> SideMenuTest.shown(details.findViewById(R.id.imvPackage)));
        assertEquals(loaders, picassos());
    }

    @Test
    public void customerRatesTheDriverAfterDelivery() throws Exception {
        String c = user("3"), d = user("2"), done = booking(c);
        deliver(done, d);
        signIn(c, "3");
        // Must run after deliver, since it reads the last push the server sent the customer.
        pendingReview(c);
        CustomerReviewActivity r = Robolectric.buildActivity(CustomerReviewActivity.class).setup().get();
        r.findViewById(R.id.addreviewbtn).performClick();
        assertEquals("Please give any rating", alert());
        ((RatingBar) r.findViewById(R.id.ratingBar)).setRating(5);
        ((EditText) r.findViewById(R.id.commentedt)).setText("Great");
        r.findViewById(R.id.addreviewbtn).performClick();
        // Submitting finishes the screen once the server answers, and must also clear the
        // session's pending-rating flag.
        waitFor(r::isFinishing);
        assertFalse(session.showCustomerRatingDialog());
        assertEquals(5, view(done).getJSONObject("customer_review").getInt("rate"));
    }

    @Test
    public void customerHomeAsksForThePendingRating() throws Exception {
        String c = user("3"), d = user("2"), done = booking(c);
        deliver(done, d);
        signIn(c, "3");
        pendingReview(c);
        // The home screen is expected to read the pending flag and open the rating dialog during
        // setup.
        Robolectric.buildActivity(CustomerHomeActivity.class).setup();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rate(rating, 3, "Fine");
        waitFor(() -> !session.showCustomerRatingDialog());
        assertEquals(3, view(done).getJSONObject("customer_review").getInt("rate"));
    }

    /** What the delivery push leaves in the session (see MyFirebaseMessagingService). */
    private void pendingReview(String customer) {
        // The last push in the list must be the delivery notice that deliver caused.
        List<Map<String, String>> pushes = server.pushes(customer);
        Map<String, String> push = pushes.get(pushes.size() - 1);
        assertEquals("delivered", push.get("type"));
        // Copies the booking and driver ids from the push and sets the flag, which the review
        // screen and the home screen read.
        session.setReviewBookingid(push.get("booking_id"));
        session.setReviewDriverid(push.get("driver_id"));
        session.setshowCustomerRatingDialog(true);
    }

    private void signIn(String id, String type) {
        // All three values are set, so a screen sees a logged-in user of the given type: "3" for
        // customers and "2" for drivers in these tests.
        session.setLoggedIn(true);
        session.setUserId(id);
        session.setUserTypeId(type);
    }

    private static Dialog openRating(HistoryDetailsActivity details) {
        // The query button on the details screen opens the rating dialog, which is then taken as
        // the latest dialog shown.
        details.findViewById(R.id.querybtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the stars and comment in the dialog, then submits; an empty comment is passed as is.
     */
    private static void rate(Dialog dialog, int stars, String comment) {
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.commentedt)).setText(comment);
        dialog.findViewById(R.id.addreviewbtn).performClick();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet, so callers put the literal first in
        // equals.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Pull to refresh: Robolectric draws nothing, so the spinner's end (which calls the listener) never comes. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void shows(View view, String... wanted) {
        List<String> shown = texts(view);
        // On failure the message lists every text found under the view.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(wanted)));
    }

    /** A new user of the type, registered through the server's endpoint; see name(id) and phone(id). */
    private static String user(String type) throws Exception {
        // n is taken before registering, so the stored number matches the name, phone and email
        // sent.
        int n = ++users;
        String id = post("api/users/register.json", "fname", "P" + n, "lname", "Test", "phone_number", "07700" + n, "email",
                "bk" + n + "@vanr.example", "password", "pw", "conf_password", "pw", "user_type", type)
                .getJSONObject("documents").getString("UserId");
        // Registering the number lets name and the dial check work from the id alone.
        numbers.put(id, n);
        return id;
    }

    private static String name(String id) {
        return "P" + numbers.get(id) + " Test";
    }

    private static String booking(String customer) throws Exception {
        // Books with an empty parcel_image.
        return booking(customer, "");
    }

    /** A live booking, Trafalgar Square to King's Cross, £50, with the parcel photo, booked through the server's endpoint. */
    private static String booking(String customer, String parcel) throws Exception {
        // Two stops: pickup pin "1" at Trafalgar Square, then drop pin "2" at King's Cross, sent
        // as a JSON array string.
        String stops = new JSONArray().put(stop("Trafalgar Square", "51.508", "-0.1281", "1"))
                .put(stop("King's Cross", "51.5308", "-0.1238", "2")).toString();
        // The response's documents object carries the new bookingId.
        return post("api/bookings/book.json", "customer_id", customer, "van_type_id", "1", "booking_type", "1", "price", "50",
                "main_price", "50", "totalDistance", "16093", "totalDuration", "1500", "specific_delivery_time", "",
                "type", "Boxes", "location", stops, "parcel_image", parcel).getJSONObject("documents").getString("bookingId");
    }

    private static JSONObject stop(String address, String lat, String lng, String type) throws Exception {
        // Every stop gets the same 2600 m and 240 s leg values.
        return new JSONObject().put("address", address).put("latitude", lat).put("longitude", lng)
                .put("location_type", type).put("distance", "2600").put("duration", "240");
    }

    /** The driver takes the booking, starts the trip, completes every stop and ends it. */
    private static void deliver(String id, String driver) throws Exception {
        server.accept(id, driver);
        post("api/bookings/updateBookingStatus.json", "id", id, "booking_status", "4");
        // Stop ids are the server's own, so they are read back from the booking view before each
        // stop is marked done with pd_status "1".
        JSONArray stops = view(id).getJSONArray("locations");
        for (int i = 0; i < stops.length(); i++) {
            post("api/bookings/updateBookingLocationStatus.json", "booking_id", id, "id",
                    stops.getJSONObject(i).getString("id"), "pd_status", "1");
        }
        // The end status must answer flag "s", so the test stops here if the server refuses to end
        // the booking.
        assertEquals("s", post("api/bookings/updateBookingStatus.json", "id", id, "booking_status", "5").getString("flag"));
    }

    private static JSONObject view(String id) throws Exception {
        // Every booking check in the class reads through this view endpoint and takes its
        // documents object.
        return post("api/bookings/view/" + id + ".json").getJSONObject("documents");
    }

}
