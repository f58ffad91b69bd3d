/*
 * Holds a Context and a SessionStorage built from it. Each method builds a Volley StringRequest
 * against Const.BASE_URL and queues it on AppController's shared queue, so replies arrive later on
 * the main thread. settings stores its parsed result in the static Const.settingsModel.
 * updatedriverlocation posts and ignores the outcome. assigndriver shows a progress dialog, posts
 * ids read from the session, and then branches on the reply's flag and the booking type.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.GoodsOnboardActivity;
import com.lanlebex.vanr.R;
import com.lanlebex.vanr.controller.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Driver-side server calls shared by several screens: settings, the driver's position, accepting a booking.
 */
public class ApiCall {
    private final Context ctx;
    private final SessionStorage sessionStorage;

    public ApiCall(Context ctx) {
        this.ctx = ctx;
        sessionStorage = new SessionStorage(ctx);
    }

    public void settings() {
        StringRequest strReq = new StringRequest(Request.Method.GET, Const.BASE_URL + "api/settings.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Const.settingsModel is replaced only when a reply arrives; on failure
                        // the earlier value, or null, stays in place.
                        Const.settingsModel = JsonParse.getSettings(response);
                    }
                }, new Response.ErrorListener() {
            // Failures are dropped silently, with no retry and no message.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /** The driver's position; live is false (with 0,0) when the driver goes offline. Availability is not changed. */
    public void updatedriverlocation(final double lat, final double lng, final boolean live) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/users/updatedriverlocation.json",
                new Response.Listener<String>() {
                    // The reply is ignored.
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", sessionStorage.getUserId());
                params.put("latitude", String.valueOf(lat));
                params.put("longitude", String.valueOf(lng));
                // The flag is sent as "1" or "0". For example, going offline posts latitude "0.0",
                // longitude "0.0" and live "0".
                params.put("live", live ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * The driver takes the booking in SessionStorage.getBookingId(). A live booking opens the goods-on-board screen;
     * an advance one ("2") is only confirmed. Either way the calling screen is finished when it asks for that.
     */
    public void assigndriver(final String bookingType) {
        final Progressdialog pd = new Progressdialog(ctx, "Please Wait...", false);
        // Shown before queueing and hidden first thing in both callbacks, so it closes on success
        // and on failure alike.
        pd.showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/assigndriver.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pd.hideProgressDialog();
                        try {
                            // Expects {"response":{"flag":..,"msg":..}}. Any missing key throws
                            // JSONException, which is caught below and shown as a generic toast.
                            JSONObject responseobj = new JSONObject(response).getJSONObject("response");
                            // Any flag other than "s", in any case, shows the server's msg, leaves
                            // the screen open and skips the finish step.
                            if (!responseobj.getString("flag").equalsIgnoreCase("s")) {
                                new AlertDialogManager().showAlertButton(ctx, responseobj.getString("msg"));
                                return;
                            }
                            if (bookingType.equals("2")) {
                                new AlertDialogManager().showToast(ctx, responseobj.getString("msg"));
                            } else {
                                sessionStorage.setDriverAssigned(true);
                                // The new screen is started from ctx with no extra flags, so ctx
                                // must be an Activity here.
                                ctx.startActivity(new Intent(ctx, GoodsOnboardActivity.class));
                            }
                            // Runs after the new screen has started. It closes the caller only if
                            // the caller implements FinishInterface; other contexts stay open.
                            if (ctx instanceof FinishInterface) {
                                ((FinishInterface) ctx).Activityfinish();
                            }
                        } catch (JSONException e) {
                            new AlertDialogManager().showToast(ctx, ctx.getString(R.string.errormsg));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is closed before the error is reported, so the report is not hidden
                // behind it.
                pd.hideProgressDialog();
                new VolleyResponseError(ctx, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The booking id is read from the session at send time, so it must be stored
                // before the request goes out.
                params.put("booking_id", sessionStorage.getBookingId());
                params.put("driver_id", sessionStorage.getUserId());
                params.put("booking_type", bookingType);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Implemented by screens that want to close themselves after a successful assignment.
     */
    public interface FinishInterface {
        void Activityfinish();
    }
}
