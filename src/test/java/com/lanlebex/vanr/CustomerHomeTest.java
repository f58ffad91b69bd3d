/*
 * Robolectric tests for the customer's home screen, the login screen's quote tab and the van list,
 * driven through real views and started intents. A place search is answered by handing the screen
 * an autocomplete result built from an "address;lat;lng" string. The Geo shadow replaces the
 * platform geocoder, so any reverse lookup names a point by its rounded coordinates. Before each
 * test a customer session is stored and a static selection is reset. The helpers build on each
 * other: home() starts the screen, waits for the four van types and then searches the picks
 * followed by the drops, and confirmIntent() checks that the confirm screen was the next one
 * started.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.SessionStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Config swaps Geo in for Geocoder in every test here, so the screens never reach a real geocoding
 * service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomerHomeTest.Geo.class)
public class CustomerHomeTest extends AppTestBase {
    /**
     * Each place packs "address;lat;lng" for search() and name() to split on ';', with coordinates
     * at four decimals to match what Geo prints.
     */
    static final String T = "Trafalgar Square, London WC2N 5DN;51.5080;-0.1281", K = "King's Cross Station, London N1 9AL;51.5308;-0.1238",
            W = "Canary Wharf, London E14 5AB;51.5054;-0.0235", C = "Camden Market, London NW1 8AH;51.5415;-0.1466",
            H = "Heathrow Airport, Hounslow TW6 1QG;51.4700;-0.4543";

    /** The device's geocoding backend: names a point by its coordinates. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Ignores max and returns exactly one address. Its first line is the coordinates with four
         * decimals, so (51.5034, -0.1276) gives "Near 51.5034,-0.1276".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.ENGLISH);
            // Locale.US keeps '.' as the decimal mark whatever the default locale is, so the
            // expected strings in the tests stay fixed.
            address.setAddressLine(0, String.format(Locale.US, "Near %.4f,%.4f", lat, lng));
            return Collections.singletonList(address);
        }
    }

    @Before
    public void customer() {
        Application app = RuntimeEnvironment.getApplication();
        // The map pin and the simulated GPS fix in the tests depend on fine location already being
        // granted when the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SessionStorage session = new SessionStorage(app);
        session.setLoggedIn(true);
        // The type id "3" is the same customer session that DrawRouteTest.myBookings() sets up, so
        // the home screen opens as a customer.
        session.setUserTypeId("3");
        session.setUserId("1");
        // Const.selected_position is static and outlives each activity, so it is reset here to
        // stop a chip chosen in one test from carrying into the next.
        Const.selected_position = -1;
    }

    /** Taps the view and answers the place search it opens with the place "address;lat;lng". */
    static void search(Activity activity, View tap, String place) {
        tap.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Fails the test unless the tap opened the Places autocomplete screen, rather than handing
        // a result to some other request.
        assertEquals(AutocompleteActivity.class.getName(), request.getComponent().getClassName());
        String[] p = place.split(";");
        // receiveResult hands the extras to the activity's result handler under the same request,
        // just as a finished autocomplete screen would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_ADDRESS, p[0])
                .putExtra(Autocomplete.EXTRA_LAT, Double.parseDouble(p[1])).putExtra(Autocomplete.EXTRA_LNG, Double.parseDouble(p[2])));
    }

    static String name(String place) {
        return place.split(";")[0];
    }

    static View item(RecyclerView list, int position, int id) throws Exception {
        // The holder only exists once the RecyclerView has laid out that row, so the lookup is
        // repeated through waitFor until it is non-null.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(View view) {
        view.performClick();
        // Idling the main looper runs the work the click posted, so the asserts that follow see
        // its effects.
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    /** The home screen with its van types loaded and the given picks and drops searched. */
    static CustomerHomeActivity home(String[] picks, String... drops) throws Exception {
        CustomerHomeActivity home = Robolectric.buildActivity(CustomerHomeActivity.class).setup().get();
        // Four van types arrive asynchronously, and picks are searched only once they are in,
        // because the van list shown after a route needs them.
        waitFor(() -> home.typeresponse.size() == 4);
        for (String pick : picks) search(home, home.findViewById(R.id.pickrellayout), pick);
        for (String drop : drops) search(home, home.findViewById(R.id.droprellayout), drop);
        return home;
    }

    static Intent confirmIntent(Activity from) throws Exception {
        // Peeks first so the intent is left in the queue until it exists, then takes it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(from).getNextStartedActivity();
        assertEquals(CustomerConfirmBookActivity.class.getName(), confirm.getComponent().getClassName());
        return confirm;
    }

    static String alert() {
        // Reads the message of the newest dialog only; earlier dialogs are not checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void placeSearchAddsReplacesAndDeletesStopsThroughTheirChips() throws Exception {
        CustomerHomeActivity home = home(new String[]{T}, K, C);
        RecyclerView drops = home.findViewById(R.id.dropRecyclerView);
        assertEquals(View.VISIBLE, home.findViewById(R.id.vanlinearlayout).getVisibility());
        // Drops are K at 0 and C at 1. Tapping chip 1 selects C, and the search on dropaddress
        // then replaces that entry in place instead of adding a third.
        tap(item(drops, 1, R.id.parentview));
        assertEquals(name(C), text(home, R.id.dropaddress));
        search(home, home.findViewById(R.id.dropaddress), W);
        assertEquals(name(W), text(home, R.id.dropaddress));
        assertEquals("51.5054,-0.0235", home.droplist.get(1).get("latlng"));
        // dropdel removes the selected drop (W, at index 1), which leaves K alone at index 0.
        tap(home.findViewById(R.id.dropdel));
        assertEquals(name(K), home.droplist.get(0).get("address"));
        home.findViewById(R.id.droprellayout).performClick();
        // An autocomplete error result adds no stop: H, searched next, lands at index 1 right
        // after K.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), AutocompleteActivity.RESULT_ERROR,
                new Intent().putExtra(Autocomplete.EXTRA_STATUS, "OVER_QUERY_LIMIT"));
        search(home, home.findViewById(R.id.droprellayout), H);
        tap(item(drops, 1, R.id.parentview));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dropaddressshow).getVisibility());
        assertEquals(name(H), text(home, R.id.dropaddress));
        tap(item(home.findViewById(R.id.pickupRecyclerView), 0, R.id.parentview));
        // Deleting the only pick hides the van panel, which was visible while the route had both a
        // pick and a drop.
        tap(home.findViewById(R.id.pickdel));
        assertEquals(View.GONE, home.findViewById(R.id.vanlinearlayout).getVisibility());
    }

    @Test
    public void mapPinShowsTheAddressUnderThePinAndItsBarAddsTheStop() throws Exception {
        CustomerHomeActivity home = home(new String[0]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5034);
        fix.setLongitude(-0.1276);
        // Feeding a GPS fix lets the pin button centre the map on it. The expected address then
        // carries a space after Geo's line, which comes from the screen's text.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        home.findViewById(R.id.pingreen1).performClick();
        waitFor(() -> text(home, R.id.address).equals("Near 51.5034,-0.1276 "));
        assertEquals("SET DROP LOCATION", text(home, R.id.setTxt));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        shadowOf(home.getMainLooper()).idle();
        // LatLng is compared through toString, so the camera target has to match the fix exactly,
        // not just fall near it.
        assertEquals(new LatLng(51.5034, -0.1276).toString(), map[0].getCameraPosition().target.toString());
        View wrapper = home.customerHomeFragment.getView();
        // A touch down on the fragment's view hides the top bar, as it would at the start of a
        // drag.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, home.findViewById(R.id.toplinearlayout).getVisibility());
        map[0].animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5054, -0.0235), 12)); // the drag moves the map
        // The lift ends the drag, and the address is looked up again for the camera's new target,
        // here Canary Wharf.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> text(home, R.id.address).equals("Near 51.5054,-0.0235 "));
        tap(home.findViewById(R.id.addresslayout));
        // Tapping the address bar adds the pin's point as the first drop, since droplist was empty
        // and the pin was in drop mode.
        assertEquals("51.5054,-0.0235", home.droplist.get(0).get("latlng"));
        assertEquals("Near 51.5054,-0.0235 ", text(home, R.id.dropaddress));
    }

    @Test
    public void chosenVanBookedInAdvanceOpensConfirmWithTheRoute() throws Exception {
        CustomerHomeActivity home = home(new String[]{T}, K);
        RecyclerView vans = home.findViewById(R.id.recycler_view);
        // Waits until row 3 exists, so that all four van names are laid out before texts() reads
        // them.
        item(vans, 3, R.id.vanimg);
        assertEquals(List.of("Small Van", "Medium Van", "Large Van", "Luton Van"), texts(vans));
        tap(item(vans, 1, R.id.vanimg));
        tap(home.findViewById(R.id.advancelayout));
        Intent confirm = confirmIntent(home);
        assertEquals("advance", confirm.getStringExtra("booktype"));
        assertEquals("Medium Van", confirm.getStringExtra("type"));
        // Picking row 1 (Medium Van) sends vantype "2", one more than the row index.
        assertEquals("2", confirm.getStringExtra("vantype"));
        assertEquals("0", confirm.getStringExtra("base_fare"));
        // Only one leg: the distance is the pick-to-drop leg, with no other stops to add.
        assertEquals(2553, confirm.getIntExtra("distance", 0)); // great-circle metres Trafalgar Square - King's Cross
    }

    @Test
    public void severalPicksAndDropsAreRoutedInTheirOrder() throws Exception {
        CustomerHomeActivity home = home(new String[]{T, H, K}, C, W);
        tap(item(home.findViewById(R.id.recycler_view), 0, R.id.vanimg));
        tap(home.findViewById(R.id.next));
        Intent confirm = confirmIntent(home);
        assertEquals("live", confirm.getStringExtra("booktype"));
        // Each leg is pin type (1 pick, 2 drop), address and metres to the next stop, with picks
        // first in search order. The last drop has 0. 22977 + 23855 + 1975 + 9415 + 0 = 58222.
        assertEquals(List.of("1 " + name(T) + " 22977", "1 " + name(H) + " 23855", "1 " + name(K) + " 1975", "2 " + name(C) + " 9415",
                "2 " + name(W) + " 0"), legs(confirm));
        assertEquals(58222, confirm.getIntExtra("distance", 0));
        tap(item(home.findViewById(R.id.pickupRecyclerView), 1, R.id.parentview));
        // Removing the middle pick (H) reroutes T straight to K, so its first leg falls from 22977
        // to 2553, while the later legs keep their lengths.
        tap(home.findViewById(R.id.pickdel));
        tap(home.findViewById(R.id.next));
        confirm = confirmIntent(home);
        assertEquals(List.of("1 " + name(T) + " 2553", "1 " + name(K) + " 1975", "2 " + name(C) + " 9415", "2 " + name(W) + " 0"), legs(confirm));
        // 2553 + 1975 + 9415 + 0 = 13943, the total of the remaining legs.
        assertEquals(13943, confirm.getIntExtra("distance", 0));
    }

    static List<String> legs(Intent confirm) {
        List<String> legs = new ArrayList<>();
        // The extra is read back as a raw List and each entry is cast, because
        // getSerializableExtra only returns a Serializable.
        for (Object leg : (List<?>) confirm.getSerializableExtra("deliveryQuoteModelArrayList")) {
            DeliveryQuoteModel stop = (DeliveryQuoteModel) leg;
            legs.add(stop.getPin() + " " + stop.getAddress() + " " + (int) stop.getDistance());
        }
        return legs;
    }

    @Test
    public void offlineRoutingShowsTheNoInternetAlert() throws Exception {
        CustomerHomeActivity home = home(new String[]{T}, K);
        tap(item(home.findViewById(R.id.recycler_view), 0, R.id.vanimg));
        // A null active network makes the screen treat the device as offline.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(home.findViewById(R.id.livelayout));
        assertEquals(home.getString(R.string.nointernetmsg), alert());
        // The offline alert stops the booking, so no confirm screen is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void restoredConnectionLoadsTheVanTypes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The saved NetworkInfo is put back later; with it null at start-up the van types cannot
        // load.
        shadowOf(cm).setActiveNetworkInfo(null);
        CustomerHomeActivity home = Robolectric.buildActivity(CustomerHomeActivity.class).setup().get();
        search(home, home.findViewById(R.id.pickrellayout), T);
        search(home, home.findViewById(R.id.droprellayout), K);
        // With no van types loaded, searching a pick and a drop shows this waiting message instead
        // of the van panel.
        assertEquals("Connecting to get Van types,Please wait...", alert());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast is what makes the screen retry; restoring the network info on
        // its own would not reload anything.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RecyclerView vans = home.findViewById(R.id.recycler_view);
        item(vans, 3, R.id.vanimg);
        assertEquals("Luton Van", texts(vans).get(3));
    }

    @Test
    public void deliveryQuoteTotalsJobStopsAndFloors() throws Exception {
        LoginDelivery login = Robolectric.buildActivity(LoginDelivery.class).setup().get();
        tap(login.findViewById(R.id.quotetab));
        View quote = login.getFragmentManager().findFragmentByTag("quote").getView();
        tap(quote.findViewById(R.id.getquote));
        // Asking for a quote before any van is chosen shows only a toast.
        assertEquals("Select Any Van", ShadowToast.getTextOfLatestToast());
        tap(item(quote.findViewById(R.id.recycler_view), 1, R.id.vanimg));
        Spinner jobs = quote.findViewById(R.id.spinner);
        // The job list fills asynchronously; three entries are expected once it has loaded.
        waitFor(() -> jobs.getAdapter() != null && jobs.getAdapter().getCount() == 3);
        jobs.setSelection(1); // Studio flat move, 45
        search(login, quote.findViewById(R.id.picklayout), T);
        for (String drop : new String[]{K, W, H}) search(login, quote.findViewById(R.id.droplayout), drop);
        ViewGroup drops = quote.findViewById(R.id.droplistview);
        waitFor(() -> drops.getChildCount() == 3);
        // Deleting row 1 (W) out of K, W, H leaves K then H, and the rows shift up.
        tap(drops.getChildAt(1).findViewById(R.id.delete));
        assertEquals(List.of(name(K), name(H)), texts(drops));
        ((Spinner) quote.findViewById(R.id.floorspinner)).setSelection(2);
        shadowOf(login.getMainLooper()).idle();
        tap(quote.findViewById(R.id.getquote));
        // 45 + one more drop 5 + (26408 m = 16.41 miles - 3 free) x 2.00 + floor 10
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().startsWith("Total Cost"));
        // 45 + 5 + 13.41 × 2.00 + 10 = 45 + 5 + 26.82 + 10 = 86.82; the 16.41 miles comes from
        // 26408 m.
        assertEquals("Total Cost \u00a386.82\nAdd Specific delivery time + \u00a3 15", alert());
        ((Spinner) quote.findViewById(R.id.floorspinner)).setSelection(0);
        shadowOf(login.getMainLooper()).idle();
        // Moving the floor back to index 0 updates the open quote with no further tap, taking the
        // 10 off, so 86.82 becomes 76.82.
        assertEquals("Total Cost \u00a376.82\nAdd Specific delivery time + \u00a3 15", alert());
        // a floor chosen while no drop is listed is not in the quote, so going back to 0 takes nothing off
        // (setSelection(i, false): Robolectric's setSelection(i) tells the listener twice)
        tap(drops.getChildAt(1).findViewById(R.id.delete));
        // Row 1 is deleted before row 0 because the rows shift up after each delete; this empties
        // the drop list.
        tap(drops.getChildAt(0).findViewById(R.id.delete));
        ((Spinner) quote.findViewById(R.id.floorspinner)).setSelection(2, false);
        shadowOf(login.getMainLooper()).idle();
        for (String drop : new String[]{K, H}) search(login, quote.findViewById(R.id.droplayout), drop);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) quote.findViewById(R.id.floorspinner)).setSelection(0, false);
        shadowOf(login.getMainLooper()).idle();
        // A new dialog is shown when the floor changes, so the check is on its identity and not
        // only on its text.
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Total Cost \u00a376.82\nAdd Specific delivery time + \u00a3 15", alert());
    }

    @Test
    public void recreatedQuoteScreenAloneTakesItsDeletes() throws Exception {
        // The controller is kept so that recreate() can rebuild the same activity later in the
        // test.
        var lc = Robolectric.buildActivity(LoginDelivery.class).setup();
        tap(lc.get().findViewById(R.id.quotetab));
        search(lc.get(), lc.get().getFragmentManager().findFragmentByTag("quote").getView().findViewById(R.id.droplayout), K);
        // recreate builds a new activity and quote fragment; K, searched before it, is not among
        // the rows counted afterwards.
        LoginDelivery login = lc.recreate().get();
        View quote = login.getFragmentManager().findFragmentByTag("quote").getView();
        for (String drop : new String[]{W, H}) search(login, quote.findViewById(R.id.droplayout), drop);
        ViewGroup drops = quote.findViewById(R.id.droplistview);
        waitFor(() -> drops.getChildCount() == 2);
        tap(drops.getChildAt(1).findViewById(R.id.delete));
        // With W and H as the only rows, deleting row 1 leaves just W, which shows the delete
        // acted on the new screen's list.
        assertEquals(List.of(name(W)), texts(drops));
    }

    @Test
    public void leavingWhileAnAddressLookupWaitsStartsNoLookup() throws Exception {
        var hc = Robolectric.buildActivity(CustomerHomeActivity.class).setup();
        View wrapper = hc.get().customerHomeFragment.getView();
        // reset() in the finally block undoes the executor override even when the test fails, so
        // later tests still get the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a lookup runs on the thread that starts it, so a failure shows here
        try {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)); // the map stops: a lookup waits
            // The activity is torn down while the lookup is still pending; idling the looper
            // afterwards runs whatever work was left waiting.
            hc.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void vanListOpensConfirmWithExtrasItReads() throws Exception {
        // Map.of is copied into a HashMap and wrapped in an ArrayList, so the extras are those
        // concrete Serializable types. The same list is passed as both picks and drops.
        ArrayList<HashMap<String, String>> picks = new ArrayList<>(List.of(new HashMap<>(java.util.Map.of("latlng", "51.508,-0.1281", "address", name(T)))));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VanListActivity.class).putExtra("pickuplist", picks)
                .putExtra("droplist", picks).putExtra("deliveryQuoteModelArrayList", new ArrayList<DeliveryQuoteModel>()).putExtra("distance", 2553);
        VanListActivity list = Robolectric.buildActivity(VanListActivity.class, start).setup().get();
        ViewGroup vans = list.findViewById(R.id.vanlv);
        // More than two rows means row 2 (Large Van) exists and its texts can be read.
        waitFor(() -> vans.getChildCount() > 2);
        assertEquals(List.of("Large Van", "Weight: ", "1200", "  Length: ", "340", "Width: ", "170", "  Height: ", "180", "SELECT"),
                texts(vans.getChildAt(2)));
        tap(vans.getChildAt(2).findViewById(R.id.selectbtn));
        Intent confirm = confirmIntent(list);
        // base_fare is parsed as a float so the check holds whether the string is written as "40"
        // or "40.0".
        assertEquals(40f, Float.parseFloat(confirm.getStringExtra("base_fare")), 0);
        assertEquals("live", confirm.getStringExtra("booktype"));
        // Row 2 gives vantype "3", as on the home screen, where row 1 gave "2".
        assertEquals("3", confirm.getStringExtra("vantype"));
        assertEquals(2553, confirm.getIntExtra("distance", 0));
    }
}
