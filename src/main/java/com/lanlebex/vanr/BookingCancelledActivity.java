/*
 * Shows the details of a cancelled booking by reusing the driver booking-confirmation layout, with
 * its buttons changed into a single OK button and a visible cancel label. onCreate wires the views
 * and, when online, starts bookingview for the booking id held in SessionStorage. The Volley
 * response is parsed into a ConfirmBookingModel, which fills the text and image views. The OK
 * button and back navigation both end in onBackPressed, which returns the driver to
 * DriverHomeActivity. onResume clears the shared Const.CURRENTCLASS marker.
 */
package com.lanlebex.vanr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.ConfirmBookingModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.FusedLocationListener;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.firebase.client.Firebase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class BookingCancelledActivity extends BaseActivity {

    /**
     * Label views filled only inside the bookingview response handler; until that response arrives
     * they keep their layout text.
     */
    TextView price, itemnumtxt, itemtypetxt, vantypetxt, lenghttxt, widthtxt, heighttxt, weighttxt, commentstxt, usertxt, picktxt, droptxt, specifictimetxt,van_name;
    TextView distancetxt, durationtxt;
    /**
     * Null until the booking request succeeds, and replaced by each later response.
     */
    ConfirmBookingModel confirmBookingModel;
    ImageView vanimg, mapimg, userimg;
    SessionStorage sessionStorage;
    SlidingMenu sm;
    LocationManager manager;
    Boolean marshmallow = false, fusedinstance = true;
    FusedLocationListener fusedlocation;

    /**
     * Passes the title resource through to BaseActivity.
     */
    public BookingCancelledActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * Android creates activities through the no-argument constructor, so this is the one used at
     * runtime, with the slide-menu title.
     */
    public BookingCancelledActivity() {
        super(R.string.title_bar_slide);
    }



    @Override
  public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_confirm_booking);
        new CommonFunc(this).LollipopBackHandle();
        // The Firebase client library needs an Android context set before any Firebase reference
        // is used.
        Firebase.setAndroidContext(this);



        price = (TextView) findViewById(R.id.price);
        itemnumtxt = (TextView) findViewById(R.id.itemnumtxt);
        itemtypetxt = (TextView) findViewById(R.id.itemtypetxt);
        vantypetxt = (TextView) findViewById(R.id.vantypetxt);
        lenghttxt = (TextView) findViewById(R.id.lenghttxt);
        widthtxt = (TextView) findViewById(R.id.widthtxt);
        heighttxt = (TextView) findViewById(R.id.heighttxt);
        weighttxt = (TextView) findViewById(R.id.weighttxt);
        commentstxt = (TextView) findViewById(R.id.commentstxt);
        usertxt = (TextView) findViewById(R.id.usertxt);
        picktxt = (TextView) findViewById(R.id.picktxt);
        droptxt = (TextView) findViewById(R.id.droptxt);
        van_name = (TextView) findViewById(R.id.van_name);
        distancetxt = (TextView) findViewById(R.id.distancetxt);
        durationtxt = (TextView) findViewById(R.id.durationtxt);
        specifictimetxt = (TextView) findViewById(R.id.specifictimetxt);
        TextView cancel = (TextView) findViewById(R.id.canceltxt);

        vanimg = (ImageView) findViewById(R.id.vanimg);
        mapimg = (ImageView) findViewById(R.id.mapimg);
        userimg = (ImageView) findViewById(R.id.userimg);
        Button accept = (Button) findViewById(R.id.accept);
        Button decline = (Button) findViewById(R.id.decline);

        // The shared layout is meant for accepting or declining a booking, so it is adapted here:
        // accept becomes OK, decline is removed and the cancel label is shown.
        accept.setText("OK");
        decline.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);

        sessionStorage = new SessionStorage(BookingCancelledActivity.this);


        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

// The sliding menu must be enabled before getSlidingMenu is read, because the menu button listener
// below uses sm.
setSlidingActionBarEnabled(true);
        sm = getSlidingMenu();


        // The booking is fetched only when a connection exists; offline, the screen stays at its
        // layout defaults and an alert is shown instead.
        if (connectionDetector.isConnectingToInternet()) {
            bookingview(sessionStorage.getBookingId());

        } else {
            new AlertDialogManager().showAlertButton(BookingCancelledActivity.this, getString(R.string.nointernetmsg));
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

        ImageView userthumbimg = (ImageView) findViewById(R.id.userthumbimg);
        // Picasso rejects an empty path, so the header thumbnail is loaded only when a stored URL
        // exists.
        if (!(sessionStorage.getProfileTumnb72().isEmpty())) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userthumbimg);
        }

        // OK takes the same route as the back arrow, so both return to the driver home screen.
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sm.showSecondaryMenu();
            }
        });
    }

    /**
     * Fetches one booking with a GET request and, on success, fills every detail view; a progress
     * dialog covers the request and is hidden on both success and error.
     */
    private void bookingview(final String bookingId) {
        final Progressdialog pd = new Progressdialog(BookingCancelledActivity.this, "Please Wait...", true);
        pd.showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.GET, Const.bookingsView(bookingId), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                pd.hideProgressDialog();

                confirmBookingModel = JsonParse.getConfirmBooking(response);

                // Only booking type "2" shows a specific delivery time; other types leave that
                // view as laid out.
                if (confirmBookingModel.getBooking_type().equals("2")) {
                    specifictimetxt.setText("Specific Delivery Time: " + confirmBookingModel.getSpecific_time());
                }

                // Empty values and the literal string "null" both fall back to N/A, e.g. a numbers
                // value of "null" shows "NUMBER OF ITEMS: N/A"; the same rule repeats for each
                // field below.
                if (!confirmBookingModel.getNumbers().isEmpty() && !confirmBookingModel.getNumbers().equalsIgnoreCase("null")) {
                    itemnumtxt.setText("NUMBER OF ITEMS: " + confirmBookingModel.getNumbers());
                } else {
                    itemnumtxt.setText("NUMBER OF ITEMS: N/A");
                }

                if (!confirmBookingModel.getType().isEmpty() && !confirmBookingModel.getType().equalsIgnoreCase("null")) {
                    itemtypetxt.setText("ITEM TYPE: " + confirmBookingModel.getType());
                } else {
                    itemtypetxt.setText("ITEM TYPE: N/A");
                }

                if (!confirmBookingModel.getVantype().isEmpty() && !confirmBookingModel.getVantype().equalsIgnoreCase("null")) {
                    vantypetxt.setText("VAN TYPE: " + confirmBookingModel.getVantype());
                } else {
                    vantypetxt.setText("VAN TYPE: N/A");
                }

                if (!confirmBookingModel.getLength().isEmpty() && !confirmBookingModel.getLength().equalsIgnoreCase("null")) {
                    lenghttxt.setText("LENGTH: " + confirmBookingModel.getLength());
                } else {
                    lenghttxt.setText("LENGTH: N/A");
                }

                if (!confirmBookingModel.getWidth().isEmpty() && !confirmBookingModel.getWidth().equalsIgnoreCase("null")) {
                    widthtxt.setText("WIDTH: " + confirmBookingModel.getWidth());
                } else {
                    widthtxt.setText("WIDTH: N/A");
                }

                if (!confirmBookingModel.getHeight().isEmpty() && !confirmBookingModel.getHeight().equalsIgnoreCase("null")) {
                    heighttxt.setText("HEIGHT: " + confirmBookingModel.getHeight());
                } else {
                    heighttxt.setText("HEIGHT: N/A");
                }

                if (!confirmBookingModel.getWeight().isEmpty() && !confirmBookingModel.getWeight().equalsIgnoreCase("null")) {
                    weighttxt.setText("WEIGHT: " + confirmBookingModel.getWeight());
                } else {
                    weighttxt.setText("WEIGHT: N/A");
                }

                if (!confirmBookingModel.getComments().isEmpty() && !confirmBookingModel.getComments().equalsIgnoreCase("null")) {
                    commentstxt.setText("COMMENTS: " + confirmBookingModel.getComments());
                } else {
                    commentstxt.setText("COMMENTS: N/A");
                }

                // Unlike the labelled fields above, these two views take the raw values with no
                // N/A fallback.
                van_name.setText(confirmBookingModel.getVantype());
                usertxt.setText(confirmBookingModel.getCustomername());

                // Each image is loaded only when its URL is non-empty, because Picasso rejects an
                // empty path.
                if (!confirmBookingModel.getCustomerimg().isEmpty()) {
                    Picasso.with(BookingCancelledActivity.this).load(confirmBookingModel.getCustomerimg()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userimg);
                }

                if (!confirmBookingModel.getVanimg().isEmpty()) {
                    Picasso.with(BookingCancelledActivity.this).load(confirmBookingModel.getVanimg()).into(vanimg);
                }

                if (!confirmBookingModel.getMaplink().isEmpty()) {
                    Picasso.with(BookingCancelledActivity.this).load(confirmBookingModel.getMaplink()).into(mapimg);
                }

                // Joins the "address" entry of each pickup stop, each followed by a blank line,
                // e.g. stops "A" and "B" give "A\n\nB\n\n"; an empty list leaves the view blank.
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < confirmBookingModel.getPicklist().size(); i++) {
                    builder.append(confirmBookingModel.getPicklist().get(i).get("address"));
                    builder.append("\n\n");
                }

                picktxt.setText(builder);

                StringBuilder droplist = new StringBuilder();

                // Drop-off addresses are joined the same way as the pickup addresses.
                for (int i = 0; i < confirmBookingModel.getDroplist().size(); i++) {
                    droplist.append(confirmBookingModel.getDroplist().get(i).get("address"));
                    droplist.append("\n\n");
                }

                droptxt.setText(droplist);

                // Formats with at most two fraction digits and the default locale's grouping, e.g.
                // 1609 metres times 0.000621371 is about 0.99977, which prints as "1".
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);

                // metres to miles
                double distnce = Float.parseFloat(confirmBookingModel.getTotalDistance()) * 0.000621371;

                distancetxt.setText("Distance: " + decimalFormat.format(distnce) + " miles");
                // Integer division drops the remainder, e.g. a total duration of 125 shows "2
                // mins".
                durationtxt.setText("Duration: " + Integer.parseInt(confirmBookingModel.getTotalDuration()) / 60 + " mins");


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pd.hideProgressDialog();

                // Error display is left to VolleyResponseError after the dialog is closed.
                new VolleyResponseError(BookingCancelledActivity.this, error);

            }
        }) {
        };


        // Requests go through the app-wide queue under the "string_req" tag.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Closes this screen and any existing DriverHomeActivity held in its static field, then starts
     * DriverHomeActivity with REORDER_TO_FRONT, so the driver always lands on the home screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(DriverHomeActivity.driverHomeActivity!=null) {
            DriverHomeActivity.driverHomeActivity.finish();
        }

        Intent i=new Intent(BookingCancelledActivity.this,DriverHomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();



    }

    @Override
   protected void onResume() {
        super.onResume();
        // Const.CURRENTCLASS is a shared static value (CardsActivity sets it to "payments"); this
        // screen resets it to empty.
        Const.CURRENTCLASS = "";



    }





}
