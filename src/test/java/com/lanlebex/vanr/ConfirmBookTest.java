/*
 * Exercises the customer confirm-booking screen and the card and payment screens after it, with
 * real Robolectric activities against the test server. open registers a fresh customer and builds
 * the confirm screen with the extras the home screen passes. Price, promo, floor and time choices
 * are then checked through the shown price text. Booking goes from confirm to card choice to the
 * driver-search dialog, whose private dialog and bookingId fields are read by reflection, and
 * accepted ends the flow with a driver accepting. Replies arrive later, so checks run inside
 * until, which idles the main looper half a second before each look.
 */
package com.lanlebex.vanr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.utils.*;
import com.paypal.android.sdk.payments.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConfirmBookTest extends AppTestBase {
    /**
     * Pairs of address and "lat,lng"; index 2k holds an address and 2k+1 its coordinates.
     */
    static final String[] PLACES = {"Trafalgar Square", "51.5080,-0.1281", "Camden Market", "51.5415,-0.1466",
            "King's Cross", "51.5308,-0.1238", "Canary Wharf", "51.5054,-0.0235"};


    // A new user: "3" a customer, then logged in; "2" a driver, available at Trafalgar Square.
    static String user(String type) throws Exception {
        // The nanoTime email keeps each registration unique, while the other fields repeat.
        String id = post("api/users/register.json", "fname", "T", "lname", "T", "phone_number", "1", "email", System.nanoTime()
                + "@vanr.example", "password", "p", "conf_password", "p", "user_type", type).getJSONObject("documents").getString("UserId");
        var s = new SessionStorage(RuntimeEnvironment.getApplication());
        // Only a customer is signed into the session; a driver is instead reported available at
        // Trafalgar Square, the first place.
        if (type.equals("3")) { s.setLoggedIn(true); s.setUserTypeId("3"); s.setUserId(id); }
        else post("api/users/updatedriverlocation.json", "id", id, "latitude", "51.508", "longitude", "-0.1281", "available", "1");
        return id;
    }

    static void card(String userId) throws Exception {
        // Saves a card on the server for the user, so the card list has a row to pick.
        post("api/users/addcard.json", "user_id", userId, "card_number", "4242424242424242", "card_type", "visa", "exp_month", "12", "exp_year", "2099");
    }

    static JSONObject booking(String id) throws Exception {
        return post("api/bookings/view/" + id + ".json").getJSONObject("documents");
    }

    // The confirm screen for a new customer, with the extras CustomerHomeActivity puts: Small Van, picks then drops.
    static CustomerConfirmBookActivity open(String booktype, int picks, int drops, int distance, boolean congestion) throws Exception {
        user("3");
        // Clears the static payment and card values that an earlier test may have left, so each
        // screen starts from the same state.
        Const.PAYMENT_REQUEST = Const.KEY_CARDID = "";
        ArrayList<HashMap<String, String>> pl = new ArrayList<>(), dl = new ArrayList<>();
        ArrayList<DeliveryQuoteModel> legs = new ArrayList<>();
        for (int i = 0, n = picks + drops; i < n; i++) {
            // Picks take places 0 and 1 and drops take places 2 and 3, so picks and drops may each
            // be at most 2. Example with picks 1 and drops 2: i=0 gives k=0 (Trafalgar Square),
            // i=1 gives k=4 (King's Cross) and i=2 gives k=6 (Canary Wharf).
            int k = 2 * (i < picks ? i : 2 + i - picks);
            (i < picks ? pl : dl).add(new HashMap<>(Map.of("latlng", PLACES[k + 1], "address", PLACES[k])));
            var leg = new DeliveryQuoteModel();
            leg.setAddress(PLACES[k]);
            leg.setCoordinates(PLACES[k + 1]);
            leg.setPin(i < picks ? 1 : 2);
            // The distance is split evenly over the n-1 legs, and the last stop gets 0; integer
            // division drops the remainder, so 3000 over 3 stops gives 1500, 1500, 0.
            leg.setDistance(i < n - 1 ? distance / (n - 1) : 0);
            legs.add(leg);
        }
        // Small Van at 1.5 per unit with base fare "20"; checkcharge switches the congestion
        // charge on.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CustomerConfirmBookActivity.class)
                .putExtra("pickuplist", pl).putExtra("droplist", dl).putExtra("distance", distance).putExtra("home", true)
                .putExtra("height", 120).putExtra("width", 120).putExtra("weight", 500).putExtra("length", 170)
                .putExtra("type", "Small Van").putExtra("id", "1").putExtra("vantype", "1").putExtra("van_image", Const.BASE_URL
                + "img/vans/1.gif").putExtra("rate_per_unit", 1.5f).putExtra("deliveryQuoteModelArrayList", legs)
                .putExtra("booktype", booktype).putExtra("checkcharge", congestion).putExtra("base_fare", "20");
        return Robolectric.buildActivity(CustomerConfirmBookActivity.class, in).setup().get();
    }

    static void tick() {
        // Runs main-looper tasks due within the next 500 ms, so posted UI work and short delays
        // take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void until(Callable<Boolean> c) throws Exception {
        // Each check idles the looper first, so UI updates posted by server replies are applied
        // before the condition is read.
        waitFor(() -> { tick(); return c.call(); });
    }

    static void addCard(Activity add, String number) {
        type(add, R.id.cardnumber, number);
        type(add, R.id.expmonth, "12");
        type(add, R.id.expyear, "2099");
        click(add, R.id.savecard);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Ticks once, so work the click handler posts runs before the caller looks.
        tick();
    }

    static void waitPrice(Activity a, String price) throws Exception {
        // The price is split over two views, and joined they must read exactly like "44.50".
        until(() -> (text(a, R.id.delpricetxt) + text(a, R.id.decimaltxt)).equals(price));
    }

    static void promo(Activity a, String code) {
        type(a, R.id.promocode, code);
        click(a, R.id.codeapply);
    }

    /**
     * Spinner index 1 adds £10 in the tests below; index 0 adds nothing.
     */
    static void floor(Activity a, int floor) {
        ((Spinner) a.findViewById(R.id.floor)).setSelection(floor);
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null, so alert().equals(...) works before any alert has been
        // shown.
        return d == null ? "" : "" + shadowOf(d).getMessage();
    }

    // The screen a click starts: gallery and camera intents, started earlier and naming no component, stay listed.
    static Activity next(Activity a) throws Exception {
        until(() -> shadowOf(a).peekNextStartedActivity() != null && shadowOf(a).peekNextStartedActivity().getComponent() != null);
        return follow(a);
    }

    // Confirm, choose a card, wait for the driver search (the dialog with the fetched GIF); the booking id.
    static String book(Activity a) throws Exception {
        // The card is saved before confirming, so the card list shown next has a first row to
        // pick.
        card(new SessionStorage(a).getUserId());
        click(a, R.id.confirm);
        ListView lv = next(a).findViewById(R.id.cardlv);
        until(() -> lv.getAdapter() != null);
        // Clicks row 0 with no view, picking the first saved card.
        lv.performItemClick(null, 0, 0);
        return searching(a);
    }

    static String searching(Activity a) throws Exception {
        // Both values are private fields of the confirm screen and are read by reflection.
        Dialog d = ReflectionHelpers.getField(a, "dialog");
        // The search counts as started only once the dialog shows and its loader image has the
        // fetched GIF.
        until(() -> d.isShowing() && ((ImageView) d.findViewById(R.id.loader)).getDrawable() != null);
        return ReflectionHelpers.getField(a, "bookingId");
    }

    // A driver accepts; paid: the screen pays and goes on to My Bookings.
    static void accepted(Activity a, String id, boolean paid) throws Exception {
        // Marked paid before the accept, so the paid state already holds when acceptance reaches
        // the screen.
        if (paid) server.markPaid(id);
        server.accept(id, user("2"));
        // When unpaid it returns right after the accept and leaves the screen to react.
        if (!paid) return;
        until(a::isFinishing);
        assertEquals(MyBookingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void priceRulesAndPromoCodes() throws Exception {
        // 20 base + 2 extra stops * 5 + (5 miles - 3 free) * 1.5 + 11.50 congestion
        var a = open("advance", 2, 2, 8047, true);
        // 8047 m is 5 miles, leaving 2 charged miles at 1.5, or 3.00: 20 + 10 + 3 + 11.50 = 44.50.
        waitPrice(a, "44.50");
        assertEquals("congestion charge added £ 11.50", text(a, R.id.congestiontxt));
        // An empty code is refused with an alert.
        promo(a, "");
        assertEquals("Please enter your promo code", alert());
        promo(a, "NOSUCH");
        until(() -> alert().equals("Invalid promo code"));
        floor(a, 1);
        // Floor 1 adds £10: 44.50 + 10 = 54.50.
        waitPrice(a, "54.50");
        click(a, R.id.specifictime);
        // A specific delivery time adds £15: 54.50 + 15 = 69.50.
        waitPrice(a, "69.50");
        promo(a, "WELCOME10");
        // WELCOME10 takes 10%: 69.50 × 0.9 = 62.55, and the apply button turns to RESET.
        waitPrice(a, "62.55");
        assertEquals("RESET", text(a, R.id.codeapply));
        click(a, R.id.specifictime);
        // The discount follows later changes: without the specific time 54.50 × 0.9 = 49.05, and
        // at floor 0 44.50 × 0.9 = 40.05.
        waitPrice(a, "49.05");
        floor(a, 0);
        waitPrice(a, "40.05");
        click(a, R.id.codeapply);
        // RESET removes the code, so the full 44.50 comes back.
        waitPrice(a, "44.50");
        promo(a, "SAVE5");
        // SAVE5 takes a flat £5: 44.50 − 5 = 39.50.
        waitPrice(a, "39.50");
    }

    @Test
    public void itemTooBigForTheVanGetsTheNextBiggerOne() throws Exception {
        var a = open("live", 1, 1, 8047, false);
        // One pick and one drop mean no extra stops and no congestion: 20 + 2 × 1.5 = 23.00.
        waitPrice(a, "23.00");
        type(a, R.id.lengthedit, "200");
        click(a, R.id.confirm);
        // A length alone is not enough; all the item-size fields must be filled before confirming.
        assertEquals("Please Enter All Fields Of Item Size", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.widthedit, R.id.heightedit, R.id.weightedit}) type(a, id, "100");
        click(a, R.id.confirm);
        // With every size filled and length 200, confirming offers a larger van instead of going
        // on.
        until(() -> a.findViewById(R.id.sugestionlayout).getVisibility() == View.VISIBLE);
        assertEquals("WE SUGGEST TO CHOOSE Medium Van", text(a, R.id.vansuggestTxt));
        floor(a, 1); // priced at the Small Van's rate until the suggestion is taken
        waitPrice(a, "33.00");
        click(a, R.id.sugestionlayout);
        // 30 + 2 charged miles × 2.00 + 10 for floor 1 = 44.00.
        waitPrice(a, "44.00"); // Medium Van: first job 30, 2.00 a mile
        // The shown size limits switch to those of the chosen van.
        assertEquals("MAX LENGTH: 250", text(a, R.id.lengthtxt));
        click(a, R.id.confirm);
        assertEquals(AddCardActivity.class, next(a).getClass());
        type(a, R.id.lengthedit, "999");
        click(a, R.id.confirm);
        // With length 999 the confirm shows the adjust view instead.
        until(() -> a.findViewById(R.id.adjust).getVisibility() == View.VISIBLE);
    }

    @Test
    public void advanceBookingNeedsDateAndTimeFromThePickers() throws Exception {
        var a = open("advance", 1, 1, 0, false);
        click(a, R.id.confirm);
        assertEquals("Please select date", ShadowToast.getTextOfLatestToast());
        click(a, R.id.advancedatecv);
        // Tomorrow's date is picked, so it lies ahead of today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        // The date is shown as dd-MMM-yyyy with US month names.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(c.getTime()), text(a, R.id.advancedatetxt));
        click(a, R.id.confirm);
        assertEquals("Please select time", ShadowToast.getTextOfLatestToast());
        click(a, R.id.advancetimecv);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(14, 5);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick();
        // 14:05 is shown in 12-hour form as "2:05 PM".
        assertEquals("2:05 PM", text(a, R.id.advancetimetxt));
        click(a, R.id.confirm);
        assertEquals(AddCardActivity.class, next(a).getClass());
    }

    @Test
    public void parcelPhotoFromGalleryOrCameraIsShownAndSentWithTheBooking() throws Exception {
        var a = open("live", 1, 1, 0, false);
        // Camera and storage permissions are granted up front for the upload dialog's buttons.
        shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        ImageView imv = a.findViewById(R.id.imvPackage);
        File pic = new File(a.getCacheDir(), "parcel.png");
        // A 60×40 PNG in the cache dir is the gallery picture; its file URI is returned as the
        // pick result.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
        click(a, R.id.uploadPic);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenGallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        until(() -> imv.getDrawable() != null);

        var cam = new ResolveInfo();
        cam.activityInfo = new ActivityInfo();
        cam.activityInfo.applicationInfo = new ApplicationInfo();
        cam.activityInfo.name = cam.activityInfo.applicationInfo.packageName = "cam";
        // Registering an activity under the package "cam" gives the ACTION_IMAGE_CAPTURE intent
        // something to resolve to.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
        click(a, R.id.uploadPic);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenCamera).performClick();
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap thumb = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        // Width 30 proves the camera thumbnail replaced the 60-wide gallery image.
        assertEquals(30, ((BitmapDrawable) imv.getDrawable()).getBitmap().getWidth());

        // Tapping the photo opens the full-screen view, whose extra_path names the file compared
        // below.
        imv.performClick();
        Activity full = next(a);
        until(() -> ((ImageView) full.findViewById(R.id.fullimg)).getDrawable() != null);
        // The booked parcel_image URL must serve the same bytes as that file.
        URL sent = new URL(booking(book(a)).getString("parcel_image"));
        assertArrayEquals(Files.readAllBytes(new File(full.getIntent().getStringExtra("extra_path")).toPath()),
                sent.openStream().readAllBytes());
    }

    @Test
    public void bookingWithANewCardIsPaidOnceADriverAccepts() throws Exception {
        var a = open("live", 1, 1, 0, false);
        promo(a, "WELCOME10");
        // Distance 0 leaves the base 20, and WELCOME10 makes it 20 × 0.9 = 18.00.
        waitPrice(a, "18.00");
        click(a, R.id.codeapply); // reset: neither the discount nor the code is booked
        waitPrice(a, "20.00");
        click(a, R.id.confirm);
        Activity add = next(a);
        // Reached from the confirm flow, the add-card screen offers PayPal.
        assertEquals(View.VISIBLE, add.findViewById(R.id.paypalbtn).getVisibility());
        // Saving the new card goes on to the driver search without a card list.
        addCard(add, "4242424242424242");
        String id = searching(a);
        accepted(a, id, true);
        JSONObject b = booking(id);
        // A card payment is stored as method "1" with the saved card id, the undiscounted 20.0 and
        // an empty promo code.
        assertEquals("1 " + Const.KEY_CARDID + " 20.0 ", b.getString("payment_method") + " " + b.getString("card_id")
                + " " + b.getString("price") + " " + b.getString("promocode"));
    }

    @Test
    public void unpaidBookingIsCancelled() throws Exception {
        // One pick and two drops over 3000 m give legs of 1500, 1500 and 0.
        var a = open("live", 1, 2, 3000, false);
        String id = book(a);
        accepted(a, id, false);
        // Without payment the screen alerts first, then cancels the booking, leaving status "3".
        until(() -> alert().equals("Payment not completed"));
        until(() -> "Booking Cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", booking(id).getString("booking_status"));
    }

    @Test
    public void cancellingTheDriverSearchCancelsTheBooking() throws Exception {
        var a = open("live", 1, 2, 3000, false);
        String id = book(a);
        Dialog d = ReflectionHelpers.getField(a, "dialog");
        // The search dialog's cancel button ends the search and cancels the booking on the server.
        d.findViewById(R.id.canclbtn).performClick();
        until(() -> !d.isShowing());
        assertEquals("Booking Cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("3", booking(id).getString("booking_status"));
        String again = book(a); // a second confirm books the same route totals
        assertEquals(booking(id).getString("total_distance"), booking(again).getString("total_distance"));
    }

    @Test
    public void payPalStandInAnswersUnpaidAndOnlyAConfirmationPays() throws Exception {
        var a = open("live", 1, 1, 0, false);
        card(new SessionStorage(a).getUserId());
        click(a, R.id.confirm);
        Activity cards = next(a);
        // The PayPal button starts its activity for a result with request code 1.
        click(cards, R.id.paypalbtn);
        ShadowActivity.IntentForResult pp = shadowOf(cards).getNextStartedActivityForResult();
        assertEquals(1, pp.requestCode);
        // The PaymentActivity is run from that intent and its own result is passed back; the card
        // screen must stay open after it.
        Activity pay = Robolectric.buildActivity(PaymentActivity.class, pp.intent).setup().get();
        shadowOf(cards).receiveResult(pp.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertFalse(cards.isFinishing());
        // Only RESULT_OK carrying a PaymentConfirmation under the SDK's extra key makes the screen
        // go on to book.
        shadowOf(cards).receiveResult(pp.intent, Activity.RESULT_OK, new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation",
                new PaymentConfirmation(new PayPalPayment(BigDecimal.TEN, "GBP", "", "sale"), new ProofOfPayment("PAY-1", "approved"))));
        String id = searching(a);
        accepted(a, id, true);
        // A PayPal payment is stored as method "3".
        assertEquals("3", booking(id).getString("payment_method"));
    }

    @Test
    public void aCardAddedOnTheCardsScreenIsListedAndDeleted() throws Exception {
        String u = user("3");
        var cc = Robolectric.buildActivity(CardsActivity.class).setup();
        // With no saved cards the screen alerts "No card added".
        until(() -> alert().equals("No card added"));
        click(cc.get(), R.id.addcardbtn);
        Activity add = next(cc.get());
        // Opened from the cards screen, the add-card screen hides PayPal.
        assertEquals(View.GONE, add.findViewById(R.id.paypalbtn).getVisibility());
        addCard(add, "5555555555554444");
        until(add::isFinishing);
        // Pausing and resuming reloads the list from the server.
        cc.pause().resume();
        ListView lv = cc.get().findViewById(R.id.cardlv);
        until(() -> lv.getAdapter() != null);
        // The row is built from the adapter rather than read from the ListView.
        View row = lv.getAdapter().getView(0, null, lv);
        // Only the last four digits are shown.
        assertEquals("**** **** **** 4444", ((TextView) row.findViewById(R.id.cardnumber)).getText().toString());
        row.findViewById(R.id.delbtn).performClick();
        until(() -> lv.getAdapter().getCount() == 0);
        assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
        // The delete reached the server as well as the list.
        assertEquals(0, post("api/users/mycard.json", "id", u).getJSONArray("documents").length());
    }

    // Two rows deleted before the first reply each drop their own card; a reload with no cards empties the list.
    @Test
    public void cardsDeletedTogetherOrElsewhereLeaveNoRowShown() throws Exception {
        String u = user("3");
        card(u);
        card(u);
        // The confirm extra opens the cards screen as the booking flow would.
        var cc = Robolectric.buildActivity(CardsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CardsActivity.class).putExtra("confirm", true)).setup();
        ListView lv = cc.get().findViewById(R.id.cardlv);
        until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        // Both rows are built before either delete, so each button keeps its own card.
        View first = lv.getAdapter().getView(0, null, lv), second = lv.getAdapter().getView(1, null, lv);
        first.findViewById(R.id.delbtn).performClick();
        long end = System.currentTimeMillis() + 15000; // the first delete reaches the server, its reply not yet shown
        // Waits on the server rather than the screen, so the second delete is clicked while the
        // first reply may still be pending.
        while (post("api/users/mycard.json", "id", u).getJSONArray("documents").length() > 1) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        second.findViewById(R.id.delbtn).performClick();
        until(() -> lv.getAdapter().getCount() == 0);
        // A card added on the server appears only after the reload.
        card(u);
        cc.pause().resume();
        until(() -> lv.getAdapter().getCount() == 1);
        // Deletes the card on the server directly, using the card_id from the mycard list.
        post("api/users/deletecard/" + post("api/users/mycard.json", "id", u).getJSONArray("documents")
                .getJSONObject(0).getString("card_id") + ".json");
        cc.pause().resume();
        until(() -> lv.getAdapter().getCount() == 0);
        assertEquals("No card added", alert());
    }
}
