/*
 * Lists the advance bookings a driver may take and lets the driver claim one. Loading is a chain:
 * settings are fetched into Const.settingsModel, and only their response starts the POST for the
 * bookings, so a single progress dialog spans both requests. Row buttons and the sliding menu talk
 * back through the local "sendpos" broadcast, which is registered in onCreate and unregistered in
 * onDestroy. An "advancebook" message stores the chosen booking's id in the session and starts the
 * assign-driver call. Activityfinish, the ApiCall.FinishInterface callback, closes the screen.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.AdvanceBookAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ApiCall;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * FUTURE BOOKINGS (driver): the advance bookings open to drivers; the row's accept button
 * ("sendpos" from "advancebook") assigns this driver to that booking.
 */
public class AdvanceBookingActivity extends BaseActivity implements ApiCall.FinishInterface {
    SessionStorage sessionStorage;
    /**
     * Null until the bookings reply arrives; it is the same list passed to the adapter, so row
     * positions from broadcasts index straight into it.
     */
    ArrayList<HistoryModel> historyModels;
    ListView advancelv;
    Progressdialog pd;

    /**
     * The title resource passed here becomes the window title in BaseActivity.onCreate.
     */
    public AdvanceBookingActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_booking);
        new CommonFunc(this).LollipopBackHandle();
        setSlidingActionBarEnabled(true);
        sessionStorage = new SessionStorage(this);
        pd = new Progressdialog(this, "Please Wait...", false);
        advancelv = (ListView) findViewById(R.id.advancelv);

        showHeader(R.string.advancebooking_title);

        // When offline at start nothing is loaded, but the receiver below is still registered, so
        // the menu still works.
        if (connectionDetector.isConnectingToInternet()) {
            settings();
        } else {
            new AlertDialogManager().showAlertButton(this, getString(R.string.nointernetmsg));
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sendpos"));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromcall = intent.getStringExtra("from");
            // A "menu" message toggles the sliding menu with animation.
            if ("menu".equalsIgnoreCase(fromcall)) {
                sm.toggle(true);
            } else if ("advancebook".equalsIgnoreCase(fromcall)) {
                if (connectionDetector.isConnectingToInternet()) {
                    // "pos" is the tapped row's position in historyModels, the list that backs the
                    // adapter.
                    HistoryModel booking = historyModels.get(intent.getIntExtra("pos", -1));
                    // The booking id goes into the session first; assigndriver itself is passed
                    // only the booking type.
                    sessionStorage.setBookingId(booking.getId());
                    new ApiCall(AdvanceBookingActivity.this).assigndriver(booking.getBookingtype());
                } else {
                    new AlertDialogManager().showAlertButton(AdvanceBookingActivity.this, getString(R.string.nointernetmsg));
                }
            }
        }
    };

    // The rows show the driver's share from Const.settingsModel, so the settings are loaded first.
    private void settings() {
        // Shown here and hidden only by the settings error listener or by advancebookings'
        // listeners, so it stays up across both requests.
        pd.showProgressDialog();
        StringRequest settingsrequest = new StringRequest(Request.Method.GET, Const.BASE_URL + "api/settings.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is not checked for a flag; whatever getSettings returns replaces the
                // shared model before the bookings request starts.
                Const.settingsModel = JsonParse.getSettings(response);
                advancebookings();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(AdvanceBookingActivity.this, error);
            }
        });
        AppController.getInstance().addToRequestQueue(settingsrequest, "string_req");
    }

    private void advancebookings() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/advancebookings.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.hideProgressDialog();
                try {
                    // Catching Exception covers parse errors as well as a null list (size() would
                    // throw); either way the generic error toast is shown.
                    historyModels = JsonParse.getHistory(response);
                    advancelv.setAdapter(new AdvanceBookAdapter(AdvanceBookingActivity.this, historyModels));
                    // An empty list still sets the adapter, which clears the rows, and then
                    // explains why with an alert.
                    if (historyModels.size() == 0) {
                        new AlertDialogManager().showAlertButton(AdvanceBookingActivity.this, getString(R.string.noadvancebooking));
                    }
                } catch (Exception e) {
                    new AlertDialogManager().showToast(AdvanceBookingActivity.this, getString(R.string.errormsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(AdvanceBookingActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The session's user id identifies the driver whose open bookings are listed.
                params.put("user_id", sessionStorage.getUserId());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    @Override
    public void Activityfinish() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the one in front each time it resumes.
        Const.CURRENTCLASS = "advancebook";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the receiver from acting on a destroyed activity and its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
