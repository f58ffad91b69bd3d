/*
 * Shows the signed-in user's bookings in a pull-to-refresh list and opens a route or onboard
 * screen when a row is tapped. mybooking fetches the list, and its response replaces historyModels
 * and the adapter. The tap listener, the local broadcast receiver and updateBookingStatus all read
 * that same list by position. A "sendpos" broadcast either toggles the sliding menu or, for a
 * swiped row, posts a status "3" update and removes the booking locally once the server answers.
 * The receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.HistoryAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ApiCall;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingActivity extends BaseActivity {

    HistoryAdapter historyAdapter;
    ListView historylv;
    SlidingMenu sm;
    Progressdialog pd;
    SessionStorage sessionStorage;
    /**
     * Starts empty and is replaced by the parsed list on each fetch that parses, so the list view,
     * click listener and receiver all index the latest response.
     */
    ArrayList<HistoryModel> historyModels = new ArrayList<>();

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Passes the slide title resource to BaseActivity; the other constructor lets a caller choose
     * the title.
     */
    public MyBookingActivity() {
        super(R.string.title_bar_slide);
    }

    public MyBookingActivity(int titleRes) {
        super(titleRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        CommonFunc commonFunc = new CommonFunc(MyBookingActivity.this);
        commonFunc.LollipopBackHandle();

        // One dialog instance is shared by every mybooking call; both the response and the error
        // path hide it.
        pd = new Progressdialog(MyBookingActivity.this, "Please Wait...", false);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        TextView headertxt = findViewById(R.id.headertxt);
        headertxt.setText("My Bookings");
        sessionStorage = new SessionStorage(MyBookingActivity.this);

        historylv = (ListView) findViewById(R.id.historylv);

        // When offline at start, an alert is shown and no fetch is made, so the list stays empty
        // until a refresh succeeds online.
        if (connectionDetector.isConnectingToInternet()) {
            // For user type "2" the settings call is made before every fetch, both here and on
            // refresh; other types only fetch bookings.
            if (sessionStorage.getUserTypeId().equals("2")) {
                ApiCall apiCall = new ApiCall(MyBookingActivity.this);
                apiCall.settings();
            }
            mybooking();
        } else {
            AlertDialogManager alertDialogManager = new AlertDialogManager();
            alertDialogManager.showAlertButton(MyBookingActivity.this, getString(R.string.nointernetmsg));
        }

        ImageView headerimg = (ImageView) findViewById(R.id.userthumbimg);
        //image loading from url
        if (!sessionStorage.getProfileTumnb72().isEmpty()) {
            BitmapBorderTransformation transformation = new BitmapBorderTransformation(0, 12, Color.WHITE);
            Picasso.with(MyBookingActivity.this).load(sessionStorage.getProfileTumnb72()).transform(transformation).into(headerimg);
        }
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // An offline refresh does nothing but stop the spinner.
                        if (connectionDetector.isConnectingToInternet()) {
                            if (sessionStorage.getUserTypeId().equals("2")) {
                                ApiCall apiCall = new ApiCall(MyBookingActivity.this);
                                apiCall.settings();
                            }
                            mybooking();
                        }
                        // The spinner stops right away rather than when the response arrives; the
                        // progress dialog covers the request instead.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        historylv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Builds three parallel lists in which index i describes the same stop, with
                // pickups first and drops after. For one pickup and two drops, index 0 is the
                // pickup and indices 1 and 2 are the drops.
                ArrayList<String> latitude = new ArrayList<>();
                ArrayList<String> longitude = new ArrayList<>();
                ArrayList<String> pin = new ArrayList<>();
                for (int i = 0; i < historyModels.get(position).getPicklist().size(); i++) {
                    latitude.add((String) historyModels.get(position).getPicklist().get(i).get("latitude"));
                    longitude.add((String) historyModels.get(position).getPicklist().get(i).get("longitude"));
                    pin.add((String) historyModels.get(position).getPicklist().get(i).get("location_type"));
                }
                for (int i = 0; i < historyModels.get(position).getDroplist().size(); i++) {
                    latitude.add((String) historyModels.get(position).getDroplist().get(i).get("latitude"));
                    longitude.add((String) historyModels.get(position).getDroplist().get(i).get("longitude"));
                    pin.add((String) historyModels.get(position).getDroplist().get(i).get("location_type"));
                }

                // User type "2" with booking status "2" or "4" goes to GoodsOnboardActivity, and
                // the booking id is handed over through the session rather than the intent. Every
                // other case opens DrawRouteActivity with the stop lists and the ids as extras.
                if (sessionStorage.getUserTypeId().equalsIgnoreCase("2") && (historyModels.get(position).getBookingstatus().equalsIgnoreCase("2") || historyModels.get(position).getBookingstatus().equalsIgnoreCase("4"))) {
                    sessionStorage.setBookingId(historyModels.get(position).getId());
                    startActivity(new Intent(MyBookingActivity.this, GoodsOnboardActivity.class));
                } else {
                    Intent i = new Intent(MyBookingActivity.this, DrawRouteActivity.class);
                    i.putExtra("home", true);
                    i.putExtra("latitudelist", latitude);
                    i.putExtra("longitudelist", longitude);
                    i.putExtra("pin", pin);
                    i.putExtra("booking_status", historyModels.get(position).getBookingstatus());
                    i.putExtra("bookingid", historyModels.get(position).getId());
                    i.putExtra("bookingviewid", historyModels.get(position).getBooking_id());
                    i.putExtra("driverid", historyModels.get(position).getDriver_id());

                    startActivity(i);
                }
            }
        });
        setSlidingActionBarEnabled(true);

        sm = getSlidingMenu();

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sm.showSecondaryMenu();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Listens for local "sendpos" broadcasts only while this activity exists, since onDestroy
        // removes the receiver.
        LocalBroadcastManager.getInstance(MyBookingActivity.this).registerReceiver(mMessageReceiver,
                new IntentFilter("sendpos"));
    }

    /**
     * Fetches the user's bookings by user id and type. A non-empty result gets a new adapter; an
     * empty result clears the list and shows an alert.
     */
    private void mybooking() {
        pd.showProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/bookings/mybookings.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("response=" + response);
                pd.hideProgressDialog();

                try {
                    // The parsed list replaces historyModels outright; if parsing throws, the
                    // previous list and adapter stay and only a toast is shown.
                    historyModels = JsonParse.getMyBooking(response);
                    if (historyModels.size() > 0) {
                        historyAdapter = new HistoryAdapter(MyBookingActivity.this, historyModels, 0);
                        historylv.setAdapter(historyAdapter);
                    } else {
                        historylv.setAdapter(null);
                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                        alertDialogManager.showAlertButton(MyBookingActivity.this,
                                "Currently you dont have any Booking");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                    alertDialogManager.showToast(MyBookingActivity.this,
                            getString(R.string.errormsg));

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pd.hideProgressDialog();
                // Error reporting is left to VolleyResponseError, which is built with this
                // activity and the error.
                new VolleyResponseError(MyBookingActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley assembles the request body, so the session's current user id
                // and type are sent.
                Map<String, String> params = new HashMap<String, String>();

                params.put("id", sessionStorage.getUserId());
                params.put("user_type", sessionStorage.getUserTypeId());

                return params;
            }
        };

        // The same "string_req" tag is used for the cancel request.
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    // Marks the booking as cancelled (status 3) on the server
    private void updateBookingStatus(final String bookingid, final int pos) {
        // If the dialog cannot be built or shown, progressdialog stays null. Every later hide is
        // wrapped in try/catch, so the response is still handled.
        Progressdialog progressdialog = null;
        try {
            progressdialog = new Progressdialog(MyBookingActivity.this, "Please Wait..", true);
            progressdialog.showProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Progressdialog pd = progressdialog;
        // For a bad pos, get throws before any request is queued, and the broadcast receiver's
        // catch handles that.
        final HistoryModel booking = historyModels.get(pos);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/bookings/updateBookingStatus.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("response=" + response);
                try {
                    pd.hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A reply without a "response" object, flag or msg throws JSONException; the
                    // dialog is hidden again and no toast is shown.
                    JSONObject respObj = new JSONObject(response);
                    JSONObject jsonObject = respObj.getJSONObject("response");
                    String flag = jsonObject.getString("flag");
                    String message = jsonObject.getString("msg");
                    // Only flag "s" counts as success. The booking captured when the request was
                    // sent is then removed; a list refetched in between no longer holds it.
                    if (flag.equalsIgnoreCase("s")) {
                        historyModels.remove(booking);
                        historyAdapter.notifyDataSetChanged();
                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                        alertDialogManager.showToast(MyBookingActivity.this, "Booking Cancelled");
                    } else {
                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                        alertDialogManager.showToast(MyBookingActivity.this, message);
                    }
                } catch (JSONException e) {
                    try {
                        pd.hideProgressDialog();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    try {
                        pd.hideProgressDialog();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    pd.hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new VolleyResponseError(MyBookingActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the booking id and the fixed status "3" are posted; the user id is not
                // sent.
                params.put("id", bookingid);
                params.put("booking_status", "3");

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // A missing "pos" extra gives -1, which makes historyModels.get throw, and the catch
            // then refreshes the adapter. The "from" extra picks the action, and values other than
            // "menu" and "mybooking" are ignored.
            int pos = intent.getIntExtra("pos", -1);
            // if user tap menu button
            if (intent.getStringExtra("from").equalsIgnoreCase("menu")) {
                sm.toggle(true);
            } // if user swipe to cancel a booking
            else if (intent.getStringExtra("from").equalsIgnoreCase("mybooking")) {
                System.out.println("pos=" + pos);
                try {
                    // With an empty list there is nothing to cancel, so no request is sent.
                    if (historyModels.size() > 0) {
                        updateBookingStatus(historyModels.get(pos).getId(), pos);
                    }

                } catch (Exception e) {
                    // Redraws the rows after a failed lookup, such as an out-of-range pos.
                    historyAdapter.notifyDataSetChanged();
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen's name in the shared static Const.CURRENTCLASS each time the
        // activity comes to the front.
        Const.CURRENTCLASS = "mybookings";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


}
