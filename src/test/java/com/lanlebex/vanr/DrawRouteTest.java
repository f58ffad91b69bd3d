/*
 * Robolectric tests for the booking route screen. Each test first makes a booking by posting to
 * the server's endpoints, then reaches the route screen as a customer would through My Bookings,
 * or as a driver would through the goods-onboard screen. The checks cover the stop markers and
 * their timed titles, the per-leg polylines and the camera fit, van tracking through the Firebase
 * node of driver 2, navigation and dial intents, and ending a booking. STOPS is shared by book(),
 * minutes() and assertAt(), so a marker's index lines up with its row there. Stop markers carry a
 * title and the van marker has none; this is how stops() and van() tell them apart.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawRouteTest extends AppTestBase {
    // two pick-ups, then one drop (seed places: Trafalgar Square, King's Cross, Canary Wharf)
    private static final String[][] STOPS = {{"51.5080", "-0.1281", "1"}, {"51.5308", "-0.1238", "1"}, {"51.5054", "-0.0235", "2"}};

    @Test
    public void myBookingShowsTheRouteLegByLegWithTimedMarkersAndFitsTheCamera() throws Exception {
        // Neither assigned nor on trip; this is a plain booking made by customer 1.
        String id = book(false, false);
        DrawRouteActivity route = fromMyBookings(id);
        GoogleMap map = map(route);
        waitFor(() -> stops(map).size() == 3);
        List<String> titles = new ArrayList<>();
        for (Marker m : stops(map)) titles.add(m.getTitle());
        // Each stop's title is the time of the leg starting at it, in whole minutes, and the last
        // stop has "0 mins". Three stops give two legs, and each line runs from stop i to stop
        // i+1.
        assertEquals(Arrays.asList(minutes(0) + " mins", minutes(1) + " mins", "0 mins"), titles);
        for (int i = 0; i < 3; i++) assertAt(stops(map).get(i).getPosition(), i);
        assertEquals(2, map.polylines.size());
        for (int i = 0; i < 2; i++) {
            List<LatLng> line = map.polylines.get(i).getPoints();
            assertAt(line.get(0), i);
            assertAt(line.get(line.size() - 1), i + 1);
        }
        assertEquals(Arrays.asList("Trafalgar Square, London WC2N 5DN", "King's Cross Station, London N1 9AL"), route.pickuplist);
        assertEquals(Arrays.asList("Canary Wharf, London E14 5AB"), route.droplist);
        LatLng target = map.getCameraPosition().target;
        // The camera centres on the bounds of all stops: latitude spans 51.5054 to 51.5308, and
        // longitude spans -0.1281 to -0.0235.
        assertEquals((51.5054 + 51.5308) / 2, target.latitude, 1e-4);
        assertEquals((-0.1281 - 0.0235) / 2, target.longitude, 1e-4);
        assertTrue(texts(route.getWindow().getDecorView()).contains("BOOKING:VR" + id));
        assertEquals(View.GONE, route.findViewById(R.id.secondtoplayout).getVisibility());
    }

    @Test
    public void routeWithoutInternetShowsTheAlert() throws Exception {
        String id = book(false, false);
        MyBookingActivity list = myBookings();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut after the list has loaded, so the route screen itself is the one that
        // finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        DrawRouteActivity route = open(list, id);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(route.getString(R.string.nointernetmsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An offline route adds no markers.
        assertTrue(map(route).markers.isEmpty());
    }

    @Test
    public void acceptedBookingFollowsTheVanAndTheButtonTurnsTrackingOffAndOn() throws Exception {
        DrawRouteActivity route = fromMyBookings(book(true, false));
        GoogleMap map = map(route);
        waitFor(() -> stops(map).size() == 3);
        List<Object> seen = new ArrayList<>();
        Firebase node = new Firebase(Const.FIREBASE_URL + "drivers/2");
        // The probe is a second client on the same node; drive() waits on what it has seen, so the
        // route screen's own listener has had the same update.
        ValueEventListener probe = node.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { seen.add(s.getValue()); }
            public void onCancelled(FirebaseError e) { }
        });
        drive(seen, 51.52, -0.10);
        waitFor(() -> van(map) != null && van(map).getPosition().latitude == 51.52);
        drive(seen, 51.515, -0.08);
        waitFor(() -> van(map).getPosition().longitude == -0.08);
        // Four markers are the three stops plus the one van marker, so moving the van reuses it
        // instead of adding another.
        assertEquals(4, map.markers.size());
        route.findViewById(R.id.driverlocationtoggle).performClick();
        // Toggling off removes the van at once, and positions sent while it is off are not drawn.
        assertNull(van(map));
        drive(seen, 51.51, -0.07);
        assertNull(van(map));
        route.findViewById(R.id.driverlocationtoggle).performClick();
        waitFor(() -> van(map) != null && van(map).getPosition().longitude == -0.07);
        node.removeEventListener(probe);
    }

    @Test
    public void driverLocationOnABookingNoDriverTookShowsNoVan() throws Exception {
        // The node of driver 2 already holds a position; had the screen used it, a van would show.
        db.set("drivers/2", Map.of("lat", 51.52, "lng", -0.10));
        DrawRouteActivity route = fromMyBookings(book(false, false));
        GoogleMap map = map(route);
        waitFor(() -> stops(map).size() == 3);
        route.findViewById(R.id.driverlocationtoggle).performClick();
        List<Object> seen = new ArrayList<>();
        // Reads the node for the driverid extra the screen was opened with, to show that the node
        // it would follow is empty.
        new Firebase(Const.FIREBASE_URL + "drivers/" + route.getIntent().getStringExtra("driverid")).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { seen.add(s.getValue()); }
            public void onCancelled(FirebaseError e) { }
        });
        waitFor(() -> !seen.isEmpty());
        assertNull(seen.get(0));
        assertNull(van(map));
    }

    @Test
    public void goodsOnboardMapNavigatesCallsOpensMenuAndGoesBack() throws Exception {
        DrawRouteActivity route = fromGoodsOnboard(book(true, false));
        GoogleMap map = map(route);
        waitFor(() -> stops(map).size() == 3);
        assertEquals(View.VISIBLE, route.findViewById(R.id.secondtoplayout).getVisibility());
        route.findViewById(R.id.xFbGoogleMap).performClick();
        // The navigate button targets stop 1's coordinates, not the last drop's.
        assertEquals("google.navigation:q=51.5308,-0.1238", next(route, Intent.ACTION_VIEW));
        // Tapping the marker of stop 2 offers a snackbar action that navigates to that stop.
        map.click(stops(map).get(2));
        waitFor(() -> route.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        route.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("google.navigation:q=51.5054,-0.0235", next(route, Intent.ACTION_VIEW));
        route.findViewById(R.id.call).performClick();
        assertEquals("tel:07700900001", next(route, Intent.ACTION_DIAL));
        route.findViewById(R.id.menu).performClick();
        assertTrue(route.getSlidingMenu().isMenuShowing());
        route.findViewById(R.id.back).performClick();
        assertTrue(route.isFinishing());
    }

    @Test
    public void endBookingIsRefusedUntilEveryStopIsDoneThenEndsIt() throws Exception {
        String id = book(true, true);
        DrawRouteActivity route = fromGoodsOnboard(id);
        route.findViewById(R.id.endbooking).performClick();
        // Ending is refused while any stop is still pending; this is the message for that case.
        assertEquals("Complete Goods Unload to end booking", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONArray stops = view(id).getJSONArray("locations");
        for (int i = 0; i < stops.length(); i++)
            post("api/bookings/updateBookingLocationStatus.json", "booking_id", id, "id", stops.getJSONObject(i).getString("id"), "pd_status", "1");
        route = fromGoodsOnboard(id);
        // The driver-assigned flag is set beforehand so the final assertion shows that ending the
        // booking cleared it.
        new SessionStorage(route).setDriverAssigned(true);
        route.findViewById(R.id.endbooking).performClick();
        DrawRouteActivity ended = route;
        waitFor(() -> ended.isFinishing());
        Intent home = shadowOf(route).getNextStartedActivity();
        assertEquals(DriverHomeActivity.class.getName(), home.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking with flags checks these three are set and ignores any others.
        assertEquals(flags, home.getFlags() & flags);
        // An ended booking reads back status "5".
        assertEquals("5", view(id).getString("booking_status"));
        assertTrue(!new SessionStorage(route).getDriverAssigned());
    }

    // --- the booking, made through the server's own endpoints
    private static String book(boolean accepted, boolean onTrip) throws Exception {
        JSONArray location = new JSONArray();
        for (String[] s : STOPS)
            location.put(new JSONObject().put("address", "").put("latitude", s[0]).put("longitude", s[1])
                    .put("location_type", s[2]).put("distance", "0").put("duration", "0"));
        // Distances and durations per stop are sent as "0"; the screen's leg times come from the
        // directions response, as minutes() reads them.
        String id = post("api/bookings/book.json", "customer_id", "1", "van_type_id", "1", "booking_type", "2", "price", "50",
                "totalDistance", "9500", "totalDuration", "860",
                "location", location.toString()).getJSONObject("documents").getString("bookingId");
        // Assigns driver 2, whose Firebase node the tracking tests write to.
        if (accepted) post("api/bookings/assigndriver.json", "booking_id", id, "driver_id", "2");
        if (onTrip) post("api/bookings/updateBookingStatus.json", "id", id, "booking_status", "4");
        return id;
    }

    private static JSONObject view(String id) throws Exception {
        return post("api/bookings/view/" + id + ".json").getJSONObject("documents");
    }


    /** Minutes of leg i as the Directions replacement answers it. */
    private static long minutes(int i) throws Exception {
        // Asks for the same stop-to-stop leg that the screen requests, so the expected title
        // matches the response it received.
        JSONObject leg = post(Const.DIRECTION_URL + "origin=" + STOPS[i][0] + "," + STOPS[i][1] + "&destination="
                + STOPS[i + 1][0] + "," + STOPS[i + 1][1]).getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        // The duration value is in seconds, and integer division floors it, so 179 s gives 2
        // minutes.
        return leg.getJSONObject("duration").getLong("value") / 60;
    }

    // --- the screens, as the user reaches them
    private static MyBookingActivity myBookings() throws Exception {
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setUserId("1");
        session.setUserTypeId("3");
        MyBookingActivity list = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        waitFor(() -> list.historylv.getAdapter() != null);
        return list;
    }

    private static DrawRouteActivity open(MyBookingActivity list, String id) {
        int row = 0;
        // Counts rows until the booking with this id; row is then its adapter position, which the
        // click needs.
        for (HistoryModel m : list.historyModels) if (!m.getId().equals(id)) row++; else break;
        // performItemClick needs a row view, so one is made through the adapter instead of relying
        // on the list's layout.
        list.historylv.performItemClick(list.historylv.getAdapter().getView(row, null, list.historylv), row, row);
        return (DrawRouteActivity) follow(list);
    }

    private static DrawRouteActivity fromMyBookings(String id) throws Exception {
        return open(myBookings(), id);
    }

    private static DrawRouteActivity fromGoodsOnboard(String id) throws Exception {
        SessionStorage session = new SessionStorage(RuntimeEnvironment.getApplication());
        session.setLoggedIn(true);
        session.setUserId("2");
        session.setUserTypeId("2");
        session.setBookingId(id);
        GoodsOnboardActivity goods = Robolectric.buildActivity(GoodsOnboardActivity.class).setup().get();
        // confirmBookingModel is static and filled once the booking loads; the map button needs it
        // before it can open the route.
        waitFor(() -> GoodsOnboardActivity.confirmBookingModel != null);
        goods.findViewById(R.id.mapimg).performClick();
        return (DrawRouteActivity) follow(goods);
    }

    private static GoogleMap map(Activity route) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) route.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static List<Marker> stops(GoogleMap map) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.markers) if (m.getTitle() != null) out.add(m);
        return out;
    }

    private static Marker van(GoogleMap map) {
        for (Marker m : map.markers) if (m.getTitle() == null) return m;
        return null;
    }

    /** The driver's screen writes its position; waits until a client listening on the node has it. */
    private static void drive(List<Object> seen, double lat, double lng) throws Exception {
        Map<String, Object> position = new HashMap<>();
        position.put("lat", lat);
        position.put("lng", lng);
        position.put("created", (double) System.currentTimeMillis());
        db.set("drivers/2", position);
        // Waits until the latest snapshot the probe saw has this lng. The numbers are compared as
        // text, so the check does not depend on which Number type comes back.
        waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1) instanceof Map
                && String.valueOf(lng).equals(String.valueOf(((Map<?, ?>) seen.get(seen.size() - 1)).get("lng"))));
    }

    private static void assertAt(LatLng p, int stop) {
        // A tolerance of 1e-5 allows for string-to-double rounding while still telling the
        // four-decimal stops apart.
        assertEquals(Double.parseDouble(STOPS[stop][0]), p.latitude, 1e-5);
        assertEquals(Double.parseDouble(STOPS[stop][1]), p.longitude, 1e-5);
    }

    private static String next(Activity from, String action) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(action, i.getAction());
        // Returns the intent's data URI as a string, such as the "google.navigation:q=..." target.
        return i.getDataString();
    }
}
