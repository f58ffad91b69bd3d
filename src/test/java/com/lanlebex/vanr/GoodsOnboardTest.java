/*
 * Tests the goods-on-board screen, where an assigned driver starts the trip, marks pickups on
 * board, unloads drops with a signature and ends the booking. open() builds the booking over HTTP
 * with a chosen number of pickups and drops, assigns a new driver, applies the requested booking
 * and stop statuses, and then calls show() to sign that driver in and open the screen. The id,
 * driver, screen and controller fields carry this state to the view helpers and to booking() and
 * stop(), which re-read the server record. The @After method closes whichever controller is
 * current, so each test must have opened a screen.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

/** The driver works through a booking on the goods-on-board screen. */
@RunWith(RobolectricTestRunner.class)
public class GoodsOnboardTest extends AppTestBase {

    /**
     * Booking id and driver user id, replaced by each open().
     */
    String id, driver;
    GoodsOnboardActivity screen;
    ActivityController<GoodsOnboardActivity> controller;

    @After
    public void close() {
        // Destroys the last screen opened; throws if controller was never set.
        controller.pause().stop().destroy();
    }

    @Test
    public void startTripThenPickUpsOnBoardBeforeDrops() throws Exception {
        // Two pickups (stops 0 and 1) and one drop (stop 2), with no status changes after
        // assignment.
        open(2, 1);
        assertEquals("Carol Customer", text(R.id.usertxt));
        // The 40.0 booked price shows as £32.00, which is 80 percent of it, the same 80 LoginTest
        // reads as drivers_percent.
        assertEquals("£32.00", text(R.id.price));
        // Starting the trip sets booking status "4", hides start_trip and reveals the goods
        // button.
        click(R.id.start_trip);
        waitFor(() -> button(R.id.goodsonboardbtn).getVisibility() == View.VISIBLE);
        assertEquals("4", booking().getString("booking_status"));
        assertEquals(View.GONE, button(R.id.start_trip).getVisibility());

        // With no row selected the button only toasts.
        click(R.id.goodsonboardbtn);
        assertEquals("Please select any Pick Up", ShadowToast.getTextOfLatestToast());
        // Selecting a pickup relabels the button GOODS ONBOARD.
        tap(R.id.picklv, 0);
        assertEquals("GOODS ONBOARD", text(R.id.goodsonboardbtn));
        click(R.id.goodsonboardbtn);
        // Stop 0 goes on board (pd_status "1") and the button returns to its prompt.
        waitFor(() -> stop(0).getString("pd_status").equals("1"));
        waitFor(() -> text(R.id.goodsonboardbtn).equals("Select any Pick Up/Drop Off"));
        assertTrue(struck(R.id.picklv, 0));
        // The drop is refused while stop 1 is still off board, and stop 2 stays at "0".
        tap(R.id.droplv, 0);
        assertEquals("After all Pick Up's is Onboard you can continue", alert());
        assertEquals("0", stop(2).getString("pd_status"));

        // Once both pickups are on board, a click with nothing selected asks for a drop off.
        tap(R.id.picklv, 1);
        click(R.id.goodsonboardbtn);
        waitFor(() -> stop(1).getString("pd_status").equals("1"));
        waitFor(() -> text(R.id.goodsonboardbtn).equals("Select any Pick Up/Drop Off"));
        click(R.id.goodsonboardbtn);
        assertEquals("Please select any Drop Off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unloadWithSignatureMarksTheDropDoneAndEndsTheBooking() throws Exception {
        // Status "4" with stop 0, the only pickup, on board, so the drop at stop 1 can be
        // unloaded.
        open(1, 1, "4", "1");
        tap(R.id.droplv, 0);
        assertEquals("GOODS UNLOAD", text(R.id.goodsonboardbtn));
        click(R.id.goodsonboardbtn);
        // Unloading opens the signature screen, given the drop stop's id as location_id.
        SignatureActivity sign = (SignatureActivity) follow(screen);
        assertEquals(stop(1).getString("id"), sign.getIntent().getStringExtra("location_id"));
        // Saving without a stroke is refused with signature_needed.
        sign.findViewById(R.id.save).performClick();
        assertEquals(sign.getString(R.string.signature_needed), ShadowToast.getTextOfLatestToast());
        sign(sign);
        assertEquals("Left with reception", stop(1).getString("notes"));
        // The signature image is uploaded and served at img/unload/<stop id>-signature_image.png.
        assertTrue(get("img/unload/" + stop(1).getString("id") + "-signature_image.png").length() > 0);
        waitFor(() -> stop(1).getString("pd_status").equals("1"));
        // Unloading the last drop ends the booking with status "5" and shows the completion
        // dialog.
        waitFor(() -> booking().getString("booking_status").equals("5"));
        waitFor(() -> done() != null);
        assertTrue(struck(R.id.droplv, 0));
    }

    @Test
    public void aScreenLeftWithADropChosenDoesNotMarkItWhenAnotherIsUnloaded() throws Exception {
        // One pickup on board and two drops, at stops 1 and 2.
        open(1, 2, "4", "1");
        // The second drop is chosen on a screen that is then left and destroyed.
        tap(R.id.droplv, 1);
        click(R.id.back);
        controller.pause().stop().destroy();
        // A fresh screen for the same booking, waiting for both drop rows.
        show(2);
        tap(R.id.droplv, 0);
        click(R.id.goodsonboardbtn);
        sign((SignatureActivity) follow(screen));
        waitFor(() -> stop(1).getString("pd_status").equals("1"));
        waitFor(() -> text(R.id.goodsonboardbtn).equals("Select any Pick Up/Drop Off"));
        // Lets delayed work run; stop 2 must still be "0" and the booking still "4", so the old
        // screen's choice is not applied.
        tick();
        assertEquals("0", stop(2).getString("pd_status"));
        assertEquals("4", booking().getString("booking_status"));
    }

    @Test
    public void endBookingShowsCommissionRatesCustomerAndGoesOnline() throws Exception {
        // The extra "1" also puts stop 1, the drop, on board, so the end-booking button is shown.
        open(1, 1, "4", "1", "1");
        // The driver is made unavailable first so that ending the booking can be seen to set them
        // online.
        post("api/users/availability.json", "id", driver, "available", "0");
        assertEquals(View.VISIBLE, button(R.id.endbooking).getVisibility());
        click(R.id.endbooking);
        waitFor(() -> booking().getString("booking_status").equals("5"));
        waitFor(() -> done() != null);
        Dialog dialog = done();
        // The commission text formats 32 with one decimal, unlike the two on the price label.
        assertEquals("Your total commission amount for this trip is: £32.0",
                ((TextView) dialog.findViewById(R.id.commisiontxt)).getText().toString());
        // OK with no rating is refused with an alert.
        dialog.findViewById(R.id.okbtn).performClick();
        assertEquals("Please give any rating", alert());
        ((android.widget.RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) dialog.findViewById(R.id.commentedt)).setText("Friendly");
        dialog.findViewById(R.id.okbtn).performClick();
        // The review is saved on the booking with the chosen rate of 4.
        waitFor(() -> booking().has("driver_review"));
        assertEquals(4, booking().getJSONObject("driver_review").getInt("rate"));
        waitFor(screen::isFinishing);
        // Ending the booking clears the stored booking id to an empty string.
        assertEquals("", new SessionStorage(screen).getBookingId());
        Activity home = follow(screen);
        assertTrue(home instanceof DriverHomeActivity);
        // The mask compares only these three flags, so any other flags on the home intent do not
        // matter.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, home.getIntent().getFlags() & flags);
        // Availability goes back to "yes" after the booking ends.
        waitFor(() -> post("api/users/availability.json", "id", driver).toString().contains("yes"));
    }

    @Test
    public void callMapAndParcelPicture() throws Exception {
        open(1, 1, "4", "1");
        // The dial intent carries the customer's phone number from the booking.
        click(R.id.call);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:07700900001", dial.getDataString());
        click(R.id.mapimg);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(DrawRouteActivity.class.getName(), map.getComponent().getClassName());
        // open() writes each latitude as ""+double, so 51.5080 becomes "51.508"; pin holds the
        // stops' location types, 1 then 2.
        assertEquals("[51.508, 51.5308]", map.getSerializableExtra("latitudelist").toString());
        assertEquals("[1, 2]", map.getSerializableExtra("pin").toString());
        assertEquals(id, map.getStringExtra("bookingid"));
        assertEquals(driver, map.getStringExtra("driverid"));
        // The default passed is true, so this passes only if the extra is present and false.
        assertFalse(map.getBooleanExtra("endbookingcheck", true));
        // tick() returns true so it can lead the condition and advance time on each poll while the
        // photo loads.
        waitFor(() -> tick() && ((ImageView) screen.findViewById(R.id.imvPackage)).getDrawable() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llParcelImage).getVisibility());
        click(R.id.imvPackage);
        Activity full = follow(screen);
        // The full-screen viewer gets the parcel image URL built from the booking id.
        assertEquals(Const.BASE_URL + "img/parcels/" + id + ".png", full.getIntent().getStringExtra("extra_path"));
        waitFor(() -> tick() && ((ImageView) full.findViewById(R.id.fullimg)).getDrawable() != null);
    }

    @Test
    public void callAndMapWaitForTheBooking() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the booking never loads, so call and map must start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(GoodsOnboardActivity.class).setup();
        screen = controller.get();
        assertEquals(screen.getString(R.string.nointernetmsg), alert());
        click(R.id.call);
        click(R.id.mapimg);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** A customer books picks + drops with a parcel photo, a new driver accepts it; status[0] is the booking status
     *  the driver then sets, status[i] "1" puts stop i-1 on board; then the driver opens the goods-on-board screen. */
    void open(int picks, int drops, String... status) throws Exception {
        // A new driver per open(); nanoTime keeps the email unique.
        driver = post("api/users/register.json", "fname", "Dan", "lname", "Driver", "phone_number", "07700900009",
                "email", "d" + System.nanoTime() + "@vanr.example", "password", "pw", "conf_password", "pw",
                "user_type", "2").getJSONObject("documents").getString("UserId");
        // Only three coordinates exist, so picks plus drops must not exceed three or places[i]
        // overruns.
        double[][] places = {{51.5080, -0.1281}, {51.5308, -0.1238}, {51.5054, -0.0235}};
        JSONArray stops = new JSONArray();
        // The first picks stops get location_type "1", the rest "2"; every leg is 3000 m and 300
        // s.
        for (int i = 0; i < picks + drops; i++) {
            stops.put(new JSONObject().put("address", "Stop " + (i + 1)).put("latitude", "" + places[i][0])
                    .put("longitude", "" + places[i][1]).put("location_type", i < picks ? "1" : "2")
                    .put("distance", "3000").put("duration", "300"));
        }
        // The totals sent are fixed at 6000 and 600 whatever the stop count; a fixed inline image
        // string is sent as the parcel photo.
        id = post("api/bookings/book.json", "customer_id", "1", "van_type_id", "1", "booking_type", "1",
                "price", "40.0", "totalDistance", "6000", "totalDuration", "600", "location", stops.toString(),
                "parcel_image", "image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
                .getJSONObject("documents").getString("bookingId");
        post("api/bookings/assigndriver.json", "booking_id", id, "driver_id", driver, "booking_type", "1");
        // status[0] sets the booking status; each later "1" puts stop i-1 on board, and any other
        // value is skipped.
        for (int i = 0; i < status.length; i++) {
            if (i == 0) post("api/bookings/updateBookingStatus.json", "id", id, "booking_status", status[0]);
            else if (status[i].equals("1")) post("api/bookings/updateBookingLocationStatus.json", "id",
                    stop(i - 1).getString("id"), "pd_status", "1", "booking_id", id);
        }
        show(drops);
    }

    /** The logged-in driver, assigned to the booking, opens the goods-on-board screen. */
    void show(int drops) throws Exception {
        // Written as the driver app would after login and acceptance, so the screen loads this
        // booking for this driver.
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setUserTypeId("2");
        session.setUserId(driver);
        session.setBookingId(id);
        session.setDriverAssigned(true);
        // Cleared so the wait below can see this screen load the settings again.
        Const.settingsModel = null;
        controller = Robolectric.buildActivity(GoodsOnboardActivity.class).setup();
        screen = controller.get();
        // Ready once the drop list has one child per drop and the settings are loaded.
        waitFor(() -> ((ListView) screen.findViewById(R.id.droplv)).getChildCount() == drops && Const.settingsModel != null);
    }

    /** The receiver signs with a stroke, writes a note and saves. */
    static void sign(SignatureActivity sign) throws Exception {
        // A down at (10,10) and a move to (80,40) 50 ms later leave a non-empty stroke on the pad.
        long t = SystemClock.uptimeMillis();
        sign.pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        ((TextView) sign.findViewById(R.id.notes)).setText("Left with reception");
        sign.findViewById(R.id.save).performClick();
        // The screen finishes once the save has completed.
        waitFor(sign::isFinishing);
    }

    JSONObject booking() throws Exception {
        return post("api/bookings/view/" + id + ".json").getJSONObject("documents");
    }

    JSONObject stop(int i) throws Exception {
        // Locations come back in booking order: pickups first, then drops, as open() built them.
        return booking().getJSONArray("locations").getJSONObject(i);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    Button button(int id) {
        return screen.findViewById(id);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Runs work the click posted to the main looper before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    void tap(int list, int row) {
        // The shadow fires the list's item listener for that row without a touch event.
        shadowOf((ListView) screen.findViewById(list)).performItemClick(row);
    }

    boolean struck(int list, int row) {
        // Both lists use the droptxt id in their rows; getChildAt counts only the rows laid out.
        TextView address = ((ListView) screen.findViewById(list)).getChildAt(row).findViewById(R.id.droptxt);
        return (address.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /** Lets time pass (Picasso hands its results over after a delay). */
    static boolean tick() {
        // Advances the main looper clock by 300 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        return true;
    }

    /** The booking-completed dialog, once shown. */
    static Dialog done() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the completion dialog, recognised by its commisiontxt view, counts, and only while
        // it is showing.
        return d != null && d.isShowing() && d.findViewById(R.id.commisiontxt) != null ? d : null;
    }

    static String alert() {
        // Throws if no alert has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String get(String path) throws Exception {
        // The \A delimiter makes the whole body a single token; next() throws on an empty body.
        return new Scanner(new URL(Const.BASE_URL + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

}
