/*
 * Fetches app settings, van types and the jobs for a van type from the server with Volley, and
 * hands the results back to the hosting context. The constructor casts that context to both
 * callback interfaces, so it must implement VanResponseInterface and JobsInterface or construction
 * throws ClassCastException. Van types reach the host as raw JSON and jobs as a parsed JobModel.
 * Settings have no callback and are parsed into the static Const.settingsModel. Callbacks arrive
 * on Volley's delivery thread, which is the main thread by default.
 */
package com.lanlebex.vanr.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.JobModel;

import java.util.HashMap;
import java.util.Map;

public class VanApiCall {
    Context context;
    VanResponseInterface vanResponseInterface;
    SessionStorage sessionStorage;
    JobsInterface jobsInterface;


    public VanApiCall(Context pcontext) {
        context = pcontext;
        sessionStorage = new SessionStorage(context);
        vanResponseInterface = (VanResponseInterface) context;
        jobsInterface = (JobsInterface) context;
    }

    public void VanCall() {
        vanType();
    }

    public void settings(){

        StringRequest strReq = new StringRequest(Request.Method.GET,
                Const.BASE_URL + "api/settings.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Each success overwrites the settings shared by the whole app. A failure leaves
                // the previous value in place.
                Const.settingsModel = JsonParse.getSettings(response);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // error in getting json
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }



    private void vanType() {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                Const.BASE_URL + "api/vantypes.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is handed over unparsed, so the host does its own JSON parsing and
                // handles malformed data itself.
                vanResponseInterface.vanresponse(response);




            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyResponseError shows a toast that matches the failure type. The host's
                // callback is not called on error, so the host gets no signal.
                new VolleyResponseError(context, error);
            }
        }) {
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");


    }

    public void getJobs(String vanid) {
        // getParams supplies the vantype form field. Responses are parsed into a JobModel before
        // the callback.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/jobs.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                jobsInterface.jobsresponse(JsonParse.getJobs(response));


            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(context, error);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // vanid is captured by the anonymous subclass and read only when Volley builds the
                // POST body.
                params.put("vantype", vanid);

                return params;
            }
        };
        // A different tag from the other requests here, so these can be cancelled on their own.
        AppController.getInstance().addToRequestQueue(strReq, "jobj_req");
    }

    /**
     * The context passed to the constructor implements this and receives the raw van type JSON.
     */
    public interface VanResponseInterface {
        public void vanresponse(String json);

    }

    public interface JobsInterface {
        public void jobsresponse(JobModel jobModel);

    }
}
