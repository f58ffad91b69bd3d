/*
 * Shows one booking to a driver and takes it through start of trip, pick-ups, drop-offs and
 * completion by calling a booking REST backend with Volley. onCreate binds the views and click
 * handlers, then bookingview fetches the booking into the static confirmBookingModel and fills the
 * screen and two GoodsOnboardAdapter lists, while settings loads Const.settingsModel for the later
 * commission sum. Tapping a row sets selectedlocation, pickselected or dropselected and
 * booking_locationid. The main button, the "goodsunload" broadcast or the flag checked in onStart
 * then feed these into updateBookingLocationStatus, which marks that row done locally on success.
 * Once every drop-off is done, updateBookingStatus("5") closes the booking and opens a rating
 * dialog, and giveReview posts the rating before going back to the driver home screen.
 */
package com.lanlebex.vanr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.GoodsOnboardAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.ConfirmBookingModel;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.Call;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsOnboardActivity extends BaseActivity {
    /**
     * Set to the running instance in onCreate, so it points at the most recently created screen of
     * this kind.
     */
    public static GoodsOnboardActivity goodsOnboardActivity;
    /**
     * Static and reset to null in onCreate, so it stays null until the bookingview response has
     * been parsed. Handlers such as the call button and the map image return early or do nothing
     * while it is null.
     */
    static ConfirmBookingModel confirmBookingModel;
    TextView usertxt, distancetxt, durationtxt, itemnumtxt, itemtypetxt, vantypetxt, commisiontxt, lenghttxt, advancetxt,
            widthtxt, heighttxt, weighttxt, commentstxt, price, created, specifictimetxt;
    Button goodsonboardbtn, endbooking, start_trip;
    ImageView userimg, mapimg, imvPackage;
    EditText commentedt;
    Progressdialog pd;
    SessionStorage sessionStorage;
    /**
     * Id of the pick-up or drop-off row the driver last chose. updateBookingLocationStatus sends
     * it as the "id" parameter, so it must be set by a row tap before that request goes out.
     */
    String booking_locationid = "";
    /**
     * selectedlocation is 0 when no row is chosen, 1 after a pending pick-up tap and 2 after a
     * pending drop-off tap. It picks the branch in the main button handler and in the success path
     * of updateBookingLocationStatus. That success path sets it back to 0.
     */
    int pickselected, dropselected, selectedlocation = 0, ratingval = 0;
    ListView picklv, droplv;
    SlidingMenu sm;
    GoodsOnboardAdapter pickAdapter, dropAdapter;
    ArrayList latitudelist, longitudelist, pin;
    ArrayList<DeliveryQuoteModel> deliveryQuoteModelArrayList;
    private LinearLayout llParcelImage;
    /**
     * Registered in onCreate for the local action "goodsunload" and unregistered in onDestroy. It
     * only acts when the "goodsdone" extra is 1, and -1 stands for a missing extra.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("goodsone=" + intent.getIntExtra("goodsdone", -1));
            System.out.println("dropselected=" + intent.getIntExtra("dropselected", -1));
            if (intent.getIntExtra("goodsdone", -1) == 1) {

                // The drop-off index comes from the broadcast and replaces the tapped one.
                // selectedlocation is left unchanged, so the success branch for 2 only updates the
                // drop list if a drop-off tap set it earlier.
                dropselected = intent.getIntExtra("dropselected", -1);
                if (connectionDetector.isConnectingToInternet()) {
                    // The request sends the booking_locationid saved by the last drop-off tap.
                    // Only dropselected comes from the broadcast.
                    updateBookingLocationStatus();
                } else {
                    new AlertDialogManager().showAlertButton(GoodsOnboardActivity.this, getString(R.string.nointernetmsg));
                }
            }
        }
    };

    /**
     * Passes the title resource to BaseActivity. The no-argument form below uses
     * R.string.title_bar_slide.
     */
    public GoodsOnboardActivity(int titleRes) {
        super(titleRes);

    }


    public GoodsOnboardActivity() {
        super(R.string.title_bar_slide);

    }

    /**
     * The order matters: the layout must be set before any findViewById, and pd and sessionStorage
     * must exist before bookingview runs, because bookingview shows pd and reads the booking id
     * from the session.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);


        setContentView(R.layout.activity_goods_onboard);

        CommonFunc commonFunc = new CommonFunc(this);
        commonFunc.LollipopBackHandle();

        goodsOnboardActivity = this;
        // Clears the model left over from an earlier instance, because the field is static and
        // shared.
        confirmBookingModel = null;

        llParcelImage = (LinearLayout) findViewById(R.id.llParcelImage);
        advancetxt = (TextView) findViewById(R.id.advancetxt);
        usertxt = (TextView) findViewById(R.id.usertxt);
        userimg = (ImageView) findViewById(R.id.userimg);
        mapimg = (ImageView) findViewById(R.id.mapimg);
        imvPackage = (ImageView) findViewById(R.id.imvPackage);
        distancetxt = (TextView) findViewById(R.id.distancetxt);
        durationtxt = (TextView) findViewById(R.id.durationtxt);
        itemnumtxt = (TextView) findViewById(R.id.itemnumtxt);
        itemtypetxt = (TextView) findViewById(R.id.itemtypetxt);
        vantypetxt = (TextView) findViewById(R.id.vantypetxt);
        lenghttxt = (TextView) findViewById(R.id.lenghttxt);
        widthtxt = (TextView) findViewById(R.id.widthtxt);
        heighttxt = (TextView) findViewById(R.id.heighttxt);
        weighttxt = (TextView) findViewById(R.id.weighttxt);
        commentstxt = (TextView) findViewById(R.id.commentstxt);
        price = (TextView) findViewById(R.id.price);
        created = (TextView) findViewById(R.id.created);
        specifictimetxt = (TextView) findViewById(R.id.specifictimetxt);
        picklv = (ListView) findViewById(R.id.picklv);
        droplv = (ListView) findViewById(R.id.droplv);

        goodsonboardbtn = (Button) findViewById(R.id.goodsonboardbtn);
        endbooking = (Button) findViewById(R.id.endbooking);
        start_trip = (Button) findViewById(R.id.start_trip);
        // The field-level dialog is used only by bookingview. The update methods each create their
        // own local Progressdialog.
        pd = new Progressdialog(this, "Please Wait...", true);
        sessionStorage = new SessionStorage(this);

        setSlidingActionBarEnabled(true);

        sm = getSlidingMenu();

        // Without a connection neither the booking nor the settings are fetched. The model then
        // stays null and the lists get no adapters, and the listeners below are still attached.
        if (connectionDetector.isConnectingToInternet()) {
            bookingview(sessionStorage.getBookingId());
            // Loads Const.settingsModel, which updateBookingStatus needs later to compute the
            // driver's commission when the booking ends.
            settings();
        } else {
            new AlertDialogManager().showAlertButton(this,
                    getString(R.string.nointernetmsg));
        }
        findViewById(R.id.menu).setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                sm.showSecondaryMenu();
            }
        });

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.call).setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                if (confirmBookingModel != null)
                    new Call(GoodsOnboardActivity.this,
                        confirmBookingModel.getCustomernumber());
            }
        });

        ImageView userthumbimg = (ImageView) findViewById(R.id.userthumbimg);

        // The profile thumbnail is only loaded when the session holds a non-empty path. Otherwise
        // the view keeps its layout image.
        if (!sessionStorage.getProfileTumnb72().isEmpty()) {
            Picasso.with(this)
                    .load(sessionStorage.getProfileTumnb72())
                    .transform(
                            new BitmapBorderTransformation(0, 12, Color.WHITE))
                    .into(userthumbimg);
        }

        endbooking.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // Sends booking status "5". On success, updateBookingStatus clears the session
                // booking and opens the rating dialog.
                updateBookingStatus("5");
            }
        });

        start_trip.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // Sends booking status "4". On success, updateBookingStatus hides this button and
                // shows the goods onboard button.
                updateBookingStatus("4");
            }
        });

        findViewById(R.id.goodsonboardbtn).setOnClickListener(
                new OnClickListener() {

                    public void onClick(View arg0) {
                        // With no row chosen, the button only hints at the next step. If any
                        // pick-up still has a pd_status other than 1, the driver is asked for a
                        // pick-up, and if not, for a drop-off.
                        if (selectedlocation == 0) {
                            Boolean drop_data_flag = true;

                            for (int i = 0; i < confirmBookingModel.getPicklist()
                                    .size(); i++) {

                                if (Integer.parseInt(confirmBookingModel
                                        .getPicklist().get(i).get("pd_status")
                                        .toString()) != 1) {

                                    drop_data_flag = false;
                                    break;

                                }
                            }
                            if (!drop_data_flag) {
                                new AlertDialogManager().showToast(GoodsOnboardActivity.this,"Please select any Pick Up");
                            } else {
                                new AlertDialogManager().showToast(GoodsOnboardActivity.this,"Please select any Drop Off");
                            }

                        } else if (selectedlocation == 1) {
                            if (connectionDetector.isConnectingToInternet()) {
                                updateBookingLocationStatus();

                            } else {
                                new AlertDialogManager().showAlertButton(
                                        GoodsOnboardActivity.this,
                                        getString(R.string.nointernetmsg));
                            }

                        } else if (selectedlocation == 2) {
                            if (Integer.parseInt(confirmBookingModel
                                    .getDroplist().get(dropselected)
                                    .get("pd_status")
                                    .toString()) != 1) {
                                if (connectionDetector.isConnectingToInternet()) {

                                    Intent signatureintent = new Intent(GoodsOnboardActivity.this,
                                            SignatureActivity.class);
                                    signatureintent.putExtra("dropselected", dropselected);
                                    signatureintent.putExtra("location_id",
                                            confirmBookingModel.getDroplist()
                                                    .get(dropselected).get("id").toString());
                                    signatureintent.putExtra("booking_id",
                                            confirmBookingModel.getId());
                                    startActivity(signatureintent);
                                } else {
                                    new AlertDialogManager().showAlertButton(GoodsOnboardActivity.this,
                                            getString(R.string.nointernetmsg));
                                }

                            }

                        }
                    }
                });

        // Sends the route to DrawRouteActivity as three parallel lists, pick-ups first and then
        // drop-offs, so index i of latitudes, longitudes and pins always describes the same stop.
        // With 2 pick-ups and 1 drop-off, index 2 is the drop-off.
        findViewById(R.id.mapimg)
                .setOnClickListener(new OnClickListener() {

                    public void onClick(View arg0) {
                        if (confirmBookingModel == null) return;
                        ArrayList latitudes = new ArrayList<String>();
                        ArrayList longitudes = new ArrayList<String>();
                        ArrayList pins = new ArrayList<String>();
                        // Stays true only if every pick-up and every drop-off has pd_status 1. It
                        // is passed on as "endbookingcheck".
                        Boolean checkForCompleted = true;

                        for (int i = 0; i < confirmBookingModel.getPicklist().size(); i++) {

                            latitudes.add(confirmBookingModel.getPicklist()
                                    .get(i).get("latitude"));
                            longitudes.add(confirmBookingModel.getPicklist()
                                    .get(i).get("longitude"));
                            pins.add(confirmBookingModel.getPicklist().get(i).get("location_type"));
                            // pd_status is parsed through toString(), so this works whether the
                            // row holds a String from parsing or the Integer 1 written by
                            // updateBookingLocationStatus.
                            if (Integer.parseInt(confirmBookingModel.getPicklist().get(i)
                                    .get("pd_status").toString()) != 1) {
                                checkForCompleted = false;
                            }

                        }

                        for (int j = 0; j < confirmBookingModel.getDroplist()
                                .size(); j++) {
                            latitudes.add(confirmBookingModel.getDroplist()
                                    .get(j).get("latitude"));
                            longitudes.add(confirmBookingModel.getDroplist()
                                    .get(j).get("longitude"));
                            pins.add(confirmBookingModel.getDroplist().get(j)
                                    .get("location_type"));
                            if (Integer.parseInt(confirmBookingModel.getDroplist().get(j)
                                    .get("pd_status").toString()) != 1) {
                                checkForCompleted = false;
                            }
                        }

                        Intent i = new Intent(GoodsOnboardActivity.this,
                                DrawRouteActivity.class);
                        i.putExtra("home", false);
                        i.putExtra("latitudelist", latitudes);
                        i.putExtra("longitudelist", longitudes);
                        i.putExtra("pin", pins);
                        i.putExtra("bookingviewid", confirmBookingModel.getBookingid());
                        i.putExtra("booking_status", confirmBookingModel.getBookingstatus());
                        i.putExtra("bookingid", confirmBookingModel.getId());
                        i.putExtra("phone", confirmBookingModel.getCustomernumber());
                        i.putExtra("endbookingcheck", checkForCompleted);
                        i.putExtra("driverid", sessionStorage.getUserId());
                        startActivity(i);
                    }
                });

        picklv.setOnItemClickListener(new OnItemClickListener() {

            // Only a pick-up whose pd_status is not 1 can be chosen. Tapping one that is already
            // done changes nothing, and the earlier selection stays.
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                pickselected = pos;

                if (!(Integer.parseInt(confirmBookingModel
                        .getPicklist().get(pickselected)
                        .get("pd_status")
                        .toString()) == 1)) {
                    selectedlocation = 1;
                    goodsonboardbtn.setText("GOODS ONBOARD");
                    goodsonboardbtn.setBackgroundResource(R.drawable.deepblueroundcorner);
                    System.out.println(" drop pos=" + pos);
                    System.out.println("drop getChildCount=" + droplv.getChildCount());
                    // Makes the tapped row's droptxt bold and every other row normal. The rows
                    // come from picklv.getChildAt, which indexes the child views the list
                    // currently holds.
                    for (int i = 0; i < picklv.getCount(); i++) {
                        View view = picklv.getChildAt(i);

                        if (i == pos) {
                            ((TextView) view.findViewById(R.id.droptxt)).setTypeface(null, Typeface.BOLD);
                        } else {
                            ((TextView) view.findViewById(R.id.droptxt)).setTypeface(null, Typeface.NORMAL);
                        }
                    }
                    // Refreshes the drop-off list's rows after switching from a drop-off choice to
                    // a pick-up choice.
                    dropAdapter.notifyDataSetChanged();

                    // Saves the chosen pick-up's id for the "id" parameter of
                    // updateBookingLocationStatus.
                    booking_locationid = confirmBookingModel
                            .getPicklist().get(pickselected)
                            .get("id").toString();
                }
            }
        });

        droplv.setOnItemClickListener(new OnItemClickListener() {

            // Drop-offs are locked until every pick-up has pd_status 1. For example, with pick-ups
            // at 1 and 0 the loop stops at the second one and the alert is shown instead.
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Boolean drop_data_flag = true;

                for (int i = 0; i < confirmBookingModel.getPicklist()
                        .size(); i++) {
                    if (Integer.parseInt(confirmBookingModel.getPicklist()
                            .get(i).get("pd_status").toString()) != 1) {
                        drop_data_flag = false;
                        break;

                    }
                }
                // dropselected is stored even when the tap is refused, while selectedlocation and
                // booking_locationid only change when the tap is accepted.
                dropselected = pos;

                if (drop_data_flag) {
                    if (!(Integer.parseInt(confirmBookingModel
                            .getDroplist().get(dropselected)
                            .get("pd_status")
                            .toString()) == 1)) {
                        selectedlocation = 2;
                        System.out.println("pos=" + pos);
                        System.out.println("getCount=" + picklv.getCount());
                        for (int i = 0; i < droplv.getCount(); i++) {
                            View view = droplv.getChildAt(i);

                            if (i == pos) {
                                ((TextView) view.findViewById(R.id.droptxt)).setTypeface(null, Typeface.BOLD);
                            } else {
                                ((TextView) view.findViewById(R.id.droptxt)).setTypeface(null, Typeface.NORMAL);
                            }
                        }
                        // Refreshes the pick-up list's rows after a drop-off becomes the active
                        // choice.
                        pickAdapter.notifyDataSetChanged();

                        goodsonboardbtn.setText("GOODS UNLOAD");
                        goodsonboardbtn.setBackgroundResource(R.drawable.lightgreenroundcorner);

                        // Uses pos, which equals dropselected here, to save the drop-off's id for
                        // the location update.
                        booking_locationid = confirmBookingModel
                                .getDroplist().get(pos)
                                .get("id").toString();
                    }
                } else {
                    new AlertDialogManager().showAlertButton(
                            GoodsOnboardActivity.this,
                            "After all Pick Up's is Onboard you can continue");
                }
            }
        });

        imvPackage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size parcel image only when the model has a non-empty image path.
                // The same check decides in bookingview whether the image block is shown.
                if(!confirmBookingModel.getParcel_image().isEmpty()) {
                    Intent intentFullView = new Intent(GoodsOnboardActivity.this, ImageFullViewScreenActivity.class);

                    intentFullView.putExtra("extra_path", confirmBookingModel.getParcel_image());
                    startActivity(intentFullView);
                }
            }
        });

        // Registered last, after all views and fields are ready, so the receiver can use them when
        // a broadcast arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("goodsunload"));
    }

    /**
     * Posts the chosen location as done (pd_status 1) for the session's booking. On a response
     * whose flag is "s", the button returns to its gray prompt, and the chosen pick-up or drop-off
     * row is replaced by a copy with pd_status 1 so its adapter redraws it as done. After a
     * drop-off, endbooking checks whether every drop-off is now done. selectedlocation is reset
     * only on success, so a failure keeps the choice for a retry.
     */
    private void updateBookingLocationStatus() {
        // A local dialog that hides the field pd inside the callbacks. Each request shows and
        // hides its own instance.
        final Progressdialog pd = new Progressdialog(this, "Please Wait...",
                false);
        pd.showProgressDialog();
        StringRequest dr = new StringRequest(Method.POST,
                Const.BASE_URL + "api/bookings/updateBookingLocationStatus.json",
                new Listener<String>() {

                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        pd.hideProgressDialog();
                        try {
                            JSONObject responseobj = new JSONObject(response);
                            // Only the flag inside the nested "response" object is checked. A
                            // missing key throws a JSONException, which is handled by the catch
                            // below.
                            if (responseobj.getJSONObject("response")
                                    .getString("flag")
                                    .equalsIgnoreCase("s")) {

                                goodsonboardbtn.setText("Select any Pick Up/Drop Off");
                                goodsonboardbtn.setBackgroundResource(R.drawable.grayroundcorner);

                                if (selectedlocation == 1) {
                                    // Builds a new row with the same seven fields as the old one
                                    // and replaces it in the list, because only these keys are
                                    // copied. Any other key of the old row is dropped.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("address",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("address"));
                                    map.put("latitude",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("latitude"));
                                    map.put("longitude",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("longitude"));
                                    map.put("location_type",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("location_type"));
                                    map.put("distance",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("distance"));
                                    map.put("duration",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("duration"));
                                    map.put("id",
                                            confirmBookingModel
                                                    .getPicklist()
                                                    .get(pickselected).get("id"));
                                    // Stored as the Integer 1, not a String. The code that reads
                                    // pd_status uses toString() before parseInt, so both forms
                                    // work.
                                    map.put("pd_status", 1);

                                    confirmBookingModel.getPicklist().set(
                                            pickselected, map);
                                    pickAdapter.notifyDataSetChanged();
                                }

                                if (selectedlocation == 2) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("address",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("address"));
                                    map.put("latitude",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("latitude"));
                                    map.put("longitude",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("longitude"));
                                    map.put("location_type",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("location_type"));
                                    map.put("distance",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("distance"));
                                    map.put("duration",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("duration"));
                                    map.put("id",
                                            confirmBookingModel
                                                    .getDroplist()
                                                    .get(dropselected).get("id"));
                                    map.put("pd_status", 1);

                                    // The adapter was built in bookingview on this same list
                                    // object, so set() followed by notifyDataSetChanged updates
                                    // the visible row.
                                    confirmBookingModel.getDroplist().set(
                                            dropselected, map);
                                    dropAdapter.notifyDataSetChanged();

                                    // Only the drop-off branch can end the booking. If every
                                    // drop-off is now at pd_status 1, endbooking sends status "5".
                                    endbooking();

                                }
                                selectedlocation = 0;
                            }
                        } catch (JSONException e) {
                            pd.hideProgressDialog();
                            new AlertDialogManager().showToast(
                                    GoodsOnboardActivity.this,
                                    getString(R.string.errormsg));
                            e.printStackTrace();
                        } catch (Exception e) {
                            pd.hideProgressDialog();
                            new AlertDialogManager().showToast(GoodsOnboardActivity.this, getString(R.string.errormsg));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(GoodsOnboardActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", booking_locationid);
                params.put("pd_status", "1");
                params.put("booking_id", sessionStorage.getBookingId());

                System.out.println("url=https://api.backend.example/api/bookings/updateBookingLocationStatus.json");
                System.out.println("params=" + params.toString());

                return params;
            }
        };
        // Waits up to 15000 ms per attempt, which is longer than Volley's default timeout, and
        // keeps the default retry count and backoff multiplier.
        dr.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(dr, "string_req");

    }

    /**
     * Fetches the booking with a GET request and fills the whole screen from the parsed model. The
     * adapters are created here, so the list taps, endbooking and updateBookingLocationStatus all
     * depend on this response having arrived.
     */
    private void bookingview(final String bookingid) {
        pd.showProgressDialog();
        StringRequest dr = new StringRequest(Method.GET, Const
                .bookingsView(bookingid),
                new Listener<String>() {
                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        pd.hideProgressDialog();
                        // Replaces the static model. Every handler in this class reads booking
                        // data through it from now on.
                        confirmBookingModel = JsonParse
                                .getConfirmBooking(response);

                        if (!confirmBookingModel.getCustomerimg().isEmpty()) {
                            Picasso.with(GoodsOnboardActivity.this)
                                    .load(confirmBookingModel.getCustomerimg())
                                    .transform(
                                            new BitmapBorderTransformation(0,
                                                    12, Color.WHITE))
                                    .into(userimg);
                        }

                        if (!confirmBookingModel.getMaplink().isEmpty()) {
                            Picasso.with(GoodsOnboardActivity.this)
                                    .load(confirmBookingModel.getMaplink())
                                    .into(mapimg);
                        }

                        usertxt.setText(confirmBookingModel.getCustomername());



                        // A booking_type of "2" is shown as an advance booking with its scheduled
                        // date and time. Any other type is shown as immediate, using the formatted
                        // date field only when it is neither empty nor the text "null".
                        if (confirmBookingModel.getBooking_type().equals("2")) {
                            specifictimetxt.setText("Specific Delivery Time: "
                                    + confirmBookingModel.getSpecific_time());
                            advancetxt.setText("(Advance Booking)");
                          created.setText(confirmBookingModel.getScheduled_date()+" "+confirmBookingModel.getScheduled_time());
                        } else {
                            advancetxt.setText("IMMEDIATELY");
                            if(!confirmBookingModel.getDate().equals("null") && !confirmBookingModel.getDate().equals(""))
                            created.setText(HistoryDetailsActivity.ConvertSecondsToFormattedDate(confirmBookingModel.getDate()));
                        }
                        // Each detail field falls back to "N/A" when it is empty or holds the text
                        // "null", the form a JSON null can take once it is read as a string.
                        if (!confirmBookingModel.getNumbers().isEmpty() && !confirmBookingModel.getNumbers().equalsIgnoreCase("null"))
                            itemnumtxt.setText("NUMBER OF ITEMS: "
                                    + confirmBookingModel.getNumbers());
                        else
                            itemnumtxt.setText("NUMBER OF ITEMS: N/A");


                        if (!confirmBookingModel.getType().isEmpty() && !confirmBookingModel.getType().equalsIgnoreCase("null"))
                            itemtypetxt.setText("ITEM TYPE: "
                                    + confirmBookingModel.getType());
                        else
                            itemtypetxt.setText("ITEM TYPE: N/A");

                        if (!confirmBookingModel.getVantype().isEmpty() && !confirmBookingModel.getVantype().equalsIgnoreCase("null"))
                            vantypetxt.setText("VAN TYPE: "
                                    + confirmBookingModel.getVantype());
                        else
                            vantypetxt.setText("VAN TYPE: N/A");


                        if (!confirmBookingModel.getLength().isEmpty() && !confirmBookingModel.getLength().equalsIgnoreCase("null"))
                            lenghttxt.setText("LENGTH: "
                                    + confirmBookingModel.getLength());
                        else
                            lenghttxt.setText("LENGTH: N/A");


                        if (!confirmBookingModel.getWidth().isEmpty() && !confirmBookingModel.getWidth().equalsIgnoreCase("null"))
                            widthtxt.setText("WIDTH: "
                                    + confirmBookingModel.getWidth());
                        else
                            widthtxt.setText("WIDTH: N/A");

                        if (!confirmBookingModel.getHeight().isEmpty() && !confirmBookingModel.getHeight().equalsIgnoreCase("null"))
                            heighttxt.setText("HEIGHT: "
                                    + confirmBookingModel.getHeight());
                        else
                            heighttxt.setText("HEIGHT: N/A");

                        if (!confirmBookingModel.getWeight().isEmpty() && !confirmBookingModel.getWeight().equalsIgnoreCase("null"))
                            weighttxt.setText("WEIGHT: "
                                    + confirmBookingModel.getWeight());
                        else
                            weighttxt.setText("WEIGHT: N/A");

                        if (!confirmBookingModel.getComments().isEmpty() && !confirmBookingModel.getComments().equalsIgnoreCase("null"))
                            commentstxt.setText("COMMENTS: "
                                    + confirmBookingModel.getComments());
                        else
                            commentstxt.setText("COMMENTS: N/A");

                        // Shows the driver's commission value from the booking with a pound sign
                        // in front. This is separate from the figure computed in
                        // updateBookingStatus.
                        price.setText("\u00A3" + confirmBookingModel.getDrivers_comm());


                        // Allows at most two decimals. For example, 16093 metres times 0.000621371
                        // is about 9.99997, which formats as "10".
                        DecimalFormat precision = new DecimalFormat();
                        precision.setMaximumFractionDigits(2);

                        // metres to miles
                        distancetxt.setText("Distance: "
                                + precision.format((Float.parseFloat(confirmBookingModel.getTotalDistance()) * 0.000621371)) + " miles");

                        // Integer division drops the remainder, so a total duration of 1830 gives
                        // "30 mins". A value that does not parse as an int throws inside this
                        // listener.
                        durationtxt.setText("Duration: "
                                + Integer
                                .parseInt(confirmBookingModel.getTotalDuration())
                                / 60 + " mins");

                        // The last argument (1 for pick-ups, 2 for drop-offs) tells the shared
                        // adapter class which list it draws. Both adapters hold the model's own
                        // lists, so later set() calls show up in them.
                        pickAdapter = new GoodsOnboardAdapter(
                                GoodsOnboardActivity.this,
                                confirmBookingModel.getPicklist(), 1);

                        dropAdapter = new GoodsOnboardAdapter(
                                GoodsOnboardActivity.this,
                                confirmBookingModel.getDroplist(), 2);

                        picklv.setAdapter(pickAdapter);
                        droplv.setAdapter(dropAdapter);



                        // The parcel block is shown at once and hidden again if Picasso fails to
                        // load the image.
                        if (!confirmBookingModel.getParcel_image().isEmpty()) {
                            llParcelImage.setVisibility(View.VISIBLE);
                            Picasso.with(GoodsOnboardActivity.this)
                                    .load(confirmBookingModel.getParcel_image())
                                    .into(imvPackage, new Callback.EmptyCallback() {
                                @Override
                                public void onError() {
                                    llParcelImage.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            llParcelImage.setVisibility(View.GONE);
                        }

                        // A booking already in status "4" goes straight to the goods onboard
                        // button. Any other status shows the start-trip button first.
                        if(confirmBookingModel.getBookingstatus().equals("4")) {
                            goodsonboardbtn.setVisibility(View.VISIBLE);
                        } else {
                            start_trip.setVisibility(View.VISIBLE);
                        }
                        // With an empty drop-off list the loop never runs and the flag stays true,
                        // so the end-booking button appears straight away.
                        Boolean drop_data_flag = true;
                            for (int i = 0; i < confirmBookingModel.getDroplist()
                                    .size(); i++) {

                                if (Integer.parseInt(confirmBookingModel
                                        .getDroplist().get(i).get("pd_status")
                                        .toString()) != 1) {
                                    drop_data_flag = false;

                                }
                            }
                            // When every drop-off has pd_status 1, only the end-booking button is
                            // offered and the goods onboard button is hidden.
                            if(drop_data_flag) {
                                goodsonboardbtn.setVisibility(View.GONE);
                                endbooking.setVisibility(View.VISIBLE);
                            }

                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(GoodsOnboardActivity.this, error);
            }
        }) {
        };
        AppController.getInstance().addToRequestQueue(dr, "string_req");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The shared flag is cleared before the request is posted, so a later onStart does not
        // repeat the same location update.
        if (Const.Call_Gooldsunload == 1) {
            Const.Call_Gooldsunload = 0;
            if (connectionDetector.isConnectingToInternet()) {
                updateBookingLocationStatus();
            } else {
                new AlertDialogManager().showAlertButton(GoodsOnboardActivity.this,
                        getString(R.string.nointernetmsg));
            }
        }
    }


    /**
     * Sends status "5" only when the model exists, has at least one drop-off, and every drop-off
     * has pd_status 1. The loop stops at the first pending one. With an empty drop-off list
     * nothing is sent, unlike the check in bookingview.
     */
    private void endbooking() {

        Boolean drop_data_flag = true;
        if (confirmBookingModel != null) {
            if (confirmBookingModel.getDroplist().size() > 0) {
                for (int i = 0; i < confirmBookingModel.getDroplist()
                        .size(); i++) {
                    System.out.println("pd_status="
                            + Integer.parseInt(confirmBookingModel
                            .getDroplist().get(i).get("pd_status")
                            .toString()));
                    if (Integer.parseInt(confirmBookingModel.getDroplist()
                            .get(i).get("pd_status").toString()) != 1) {
                        drop_data_flag = false;
                        break;

                    }

                }
                if (drop_data_flag) {
                    updateBookingStatus("5");
                }
            }
        }
    }

    /**
     * Loads the settings once per screen creation into Const.settingsModel, which the commission
     * sum in updateBookingStatus reads. A failed request is ignored, so that value stays as it
     * was.
     */
    private void settings() {
        StringRequest dr = new StringRequest(Method.GET, Const.BASE_URL + "api/settings.json",
                new Listener<String>() {

                    public void onResponse(String response) {
                        Const.settingsModel = JsonParse.getSettings(response);
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(dr, "string_req");
    }

    /**
     * Posts the booking's new status. On a "s" flag, "4" swaps the start-trip button for the goods
     * onboard button. "5" clears the driver's assignment and booking id from the session and then
     * opens the rating dialog that leads on to giveReview.
     */
    private void updateBookingStatus(final String bookingstatus) {

        final Progressdialog pd = new Progressdialog(this, "Please Wait...",
                false);
        pd.showProgressDialog();
        StringRequest dr = new StringRequest(Method.POST,
                Const.BASE_URL + "api/bookings/updateBookingStatus.json",
                new Listener<String>() {

                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        pd.hideProgressDialog();
                        try {
                            JSONObject responseobj = new JSONObject(response);
                            if (responseobj.getJSONObject("response")
                                    .getString("flag")
                                    .equalsIgnoreCase("s")) {

                                if (bookingstatus.equals("5")) {
                                    // The session is cleared before the dialog is built, so an
                                    // error while building the dialog still leaves the booking
                                    // closed in the session.
                                    sessionStorage.setDriverAssigned(false);
                                    sessionStorage.setBookingId("");
                                    try {

                                        // The commission is the price times the settings
                                        // percentage over 100. For example, a price of 40 and a
                                        // percent of 20 give 40 * 20 / 100 = 8.0.
                                        float driver_commission = (Float.parseFloat(confirmBookingModel.getPrice())
                                                * Float.parseFloat(Const.settingsModel.getDrivers_percent())
                                                / 100.0f);
                                        // "#.##" keeps up to two decimals and drops trailing
                                        // zeros. Double.valueOf then turns the text back into a
                                        // number, so 8.0 is formatted as "8" and shown as "8.0"
                                        // after the pound sign.
                                        DecimalFormat decimalFormat = new DecimalFormat("#.##");
                                        final Dialog dialog = new Dialog(GoodsOnboardActivity.this);
                                        Rect displayRectangle = new Rect();
                                        Window window = getWindow();
                                        window.getDecorView().getWindowVisibleDisplayFrame(
                                                displayRectangle);
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                        View layout = inflater.inflate(R.layout.bookingcompletedialog,
                                                null);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                        // Makes the dialog at least 90% as wide and 50% as tall as
                                        // the visible display frame of this window.
                                        layout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
                                        layout.setMinimumHeight((int) (displayRectangle.height() * 0.50f));
                                        dialog.setContentView(layout);
                                        // Not cancellable, so the driver can only leave through
                                        // the OK button, which requires a rating.
                                        dialog.setCancelable(false);

                                        AppCompatRatingBar ratingBar = (AppCompatRatingBar) dialog
                                                .findViewById(R.id.ratingBar);
                                        Button okbtn = (Button) dialog.findViewById(R.id.okbtn);
                                        commisiontxt = (TextView) dialog.findViewById(R.id.commisiontxt);
                                        commisiontxt.setText("Your total commission amount for this trip is: \u00A3" + Double.valueOf(decimalFormat.format(driver_commission)));
                                        commentedt = (EditText) dialog.findViewById(R.id.commentedt);

                                        ratingBar
                                                .setOnRatingBarChangeListener(new AppCompatRatingBar.OnRatingBarChangeListener() {

                                                    public void onRatingChanged(RatingBar ratingBar,
                                                                                float rating, boolean fromUser) {
                                                        // The float rating is cut down to an int, so 3.5
                                                        // stars gives 3 and a half star gives 0. A value of
                                                        // 0 makes the OK button ask for a rating again.
                                                        ratingval = (int) rating;
                                                    }
                                                });

                                        dialog.show();

                                        okbtn.setOnClickListener(new OnClickListener() {

                                            public void onClick(View v) {

                                                if (ratingval == 0) {
                                                    new AlertDialogManager().showAlertButton(GoodsOnboardActivity.this,
                                                            "Please give any rating");
                                                } else {
                                                    if (connectionDetector.isConnectingToInternet()) {
                                                        // The dialog is closed before the review is posted.
                                                        // giveReview reads commentedt, which still refers to
                                                        // this dialog's EditText.
                                                        dialog.dismiss();
                                                        giveReview();
                                                    } else {
                                                        new AlertDialogManager().showAlertButton(
                                                                GoodsOnboardActivity.this,
                                                                getString(R.string.nointernetmsg));
                                                    }
                                                }
                                            }
                                        });

                                    } catch (Exception e) {
                                        // Any failure while building the dialog, such as a price
                                        // or percent that does not parse, is reported with an
                                        // alert. By then the status change has already been
                                        // accepted.
                                        new AlertDialogManager().showAlert(
                                                GoodsOnboardActivity.this,
                                                getString(R.string.errormsg));
                                        e.printStackTrace();
                                    }

                                }
                                if(bookingstatus.equals("4")) {
                                    start_trip.setVisibility(View.GONE);
                                    goodsonboardbtn.setVisibility(View.VISIBLE);
                                }

                            }
                        } catch (JSONException e) {
                            pd.hideProgressDialog();
                            new AlertDialogManager().showAlert(
                                    GoodsOnboardActivity.this,
                                    getString(R.string.errormsg));
                            e.printStackTrace();
                        } catch (Exception e) {
                            pd.hideProgressDialog();
                            new AlertDialogManager().showAlert(
                                    GoodsOnboardActivity.this,
                                    getString(R.string.errormsg));
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(GoodsOnboardActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the booking's own id from the model, not the session booking id that
                // updateBookingLocationStatus uses.
                params.put("id", confirmBookingModel.getId());
                params.put("booking_status", bookingstatus);
                System.out.println("url=https://api.backend.example/api/bookings/updateBookingStatus.json");
                System.out.println("params=" + params.toString());
                return params;
            }
        };

        dr.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(dr, "string_req");

    }

    /**
     * Posts the rating and comment from the completion dialog. On a "s" flag it starts
     * DriverHomeActivity in a cleared task with "from_endbooking" set to true, then finishes this
     * screen.
     */
    private void giveReview() {

        final Progressdialog progressdialog = new Progressdialog(this, "Please Wait", true);
        progressdialog.showProgressDialog();

        StringRequest dr = new StringRequest(Method.POST,
                Const.BASE_URL + "api/bookings/addReview.json",
                new Response.Listener<String>() {

                    public void onResponse(String response) {
                        progressdialog.hideProgressDialog();
                        try {
                            // Resets the rating as soon as any response arrives, so a retry needs
                            // a new star choice before OK passes its check.
                            ratingval = 0;
                            JSONObject responseobj = new JSONObject(response);
                            // Unlike the other requests, this one reads the flag through
                            // JsonParse.FlagCheck.
                            if (JsonParse.FlagCheck(responseobj).equalsIgnoreCase(
                                    "s")) {
                                Intent intent = new Intent(
                                        GoodsOnboardActivity.this,
                                        DriverHomeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes the back stack, so
                                // Back from the home screen cannot return to this finished
                                // booking.
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("from_endbooking", true);
                                startActivity(intent);
                                finish();

                            } else {
                                new AlertDialogManager().showToast(
                                        GoodsOnboardActivity.this,
                                        getString(R.string.errormsg));
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();

                new VolleyResponseError(GoodsOnboardActivity.this,error);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // The comment and rate come from the dialog fields. The type is the session's user
                // type id, and the driver id is the session user.
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id",
                        confirmBookingModel.getCustomerid());
                params.put("driver_id", sessionStorage.getUserId());
                params.put("booking_id", confirmBookingModel.getId());
                params.put("comment", commentedt.getText().toString());
                params.put("type", sessionStorage.getUserTypeId());
                // Sent as text. For example, a 4-star choice is sent as "4".
                params.put("rate", "" + ratingval);

                System.out.println("url=https://api.backend.example/api/bookings/addReview.json");
                System.out.println("params=" + params.toString());
                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(dr, "string_req");

    }

    /**
     * Every return to the foreground puts the visible goods onboard button back to its gray
     * prompt, including after coming back from SignatureActivity.
     */
    @Override
    protected void onResume() {

        super.onResume();
        Const.CURRENTCLASS = "";

        if (goodsonboardbtn.getVisibility() == View.VISIBLE) {
            goodsonboardbtn
                    .setText("Select any Pick Up/Drop Off");
            goodsonboardbtn.setBackgroundResource(R.drawable.grayroundcorner);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration at the end of onCreate, so the receiver does not stay attached
        // after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Only logs the request code, result code and data. No result changes the state of this
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("requestCode=" + requestCode);
        System.out.println("resultCode=" + resultCode);
        System.out.println("data=" + data);
    }
}
