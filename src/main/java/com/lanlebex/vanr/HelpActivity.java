/*
 * Shows a help page whose content comes from the server's cms/view/17.json. JsonParse.ShowContent
 * parses the reply into a TermsModel, and the content is loaded as HTML into a WebView when the
 * reply flag is "s". The screen also shows the user's thumbnail when the session has one and wires
 * the menu and back buttons. It listens for the local "sendpos" broadcast, which toggles the
 * sliding menu until onDestroy unregisters the receiver.
 */
package com.lanlebex.vanr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.TermsModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
    SessionStorage sessionStorage;
    SlidingMenu sm;
    public HelpActivity(int titleRes){
        super(titleRes);
    }
    /**
     * The no-arg constructor, which Android uses to create the activity, passes
     * R.string.title_bar_slide to the superclass.
     */
    public HelpActivity(){
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        CommonFunc commonFunc=new CommonFunc(this);
        commonFunc.LollipopBackHandle();
        setSlidingActionBarEnabled(true);
        sm = getSlidingMenu();
        sessionStorage=new SessionStorage(this);

        TextView headertxt = (TextView) findViewById(R.id.headertxt);
        headertxt.setText("Help");
        ImageView userthumb = (ImageView) findViewById(R.id.userthumbimg);

        // Skipped when the stored thumbnail URL is empty, which leaves the layout's own image in
        // place.
        if(!sessionStorage.getProfileTumnb72().isEmpty()) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userthumb);


        }

        WebView coverage = (WebView) findViewById(R.id.wv);
        coverage.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript is enabled so that scripts in the returned HTML can run.
        coverage.getSettings().setJavaScriptEnabled(true);
        coverage.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Offline, only a toast is shown and the WebView stays empty. Nothing in this screen
        // retries the load later.
        if (connectionDetector.isConnectingToInternet()) {
            contentshow(coverage);
        } else {
            AlertDialogManager alert = new AlertDialogManager();
            alert.showToast(this, getString(R.string.nointernetmsg));
        }

            findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sm.showSecondaryMenu();
            }
        });

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("sendpos"));


    }

    /**
     * Acts only on the "from" extra: the value "menu", matched case-insensitively, toggles the
     * sliding menu.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            intent.getIntExtra("pos", -1);
            String fromcall = intent.getStringExtra("from");

            if(fromcall.equalsIgnoreCase("menu")) {
                sm.toggle(true);

            }
        }
    };

    /**
     * No progress dialog is shown while this request runs. A flag other than "s" leaves the
     * WebView unchanged.
     */
    private void contentshow(final WebView coverage){
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
               Const.BASE_URL + "api/cms/view/17.json",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {


                            TermsModel termsModel = JsonParse.ShowContent(response);
                            // This parse throws JSONException when the reply has no response
                            // object, and that leads to the error toast.
                            JSONObject response_obj = new JSONObject(response).getJSONObject("response");

                            if (termsModel.getFlag().equalsIgnoreCase("s")) {

                                // The HTML string goes straight into the WebView; the page itself
                                // is not fetched by URL.
                                coverage.loadDataWithBaseURL("", termsModel.getContent(), "text/html", "UTF-8", "");
                            }
                        } catch (JSONException e) {
                            AlertDialogManager alert=new AlertDialogManager();
                            alert.showToast(HelpActivity.this,getString(R.string.errormsg));
                            e.printStackTrace();
                        } catch (Exception e) {
                            AlertDialogManager alert=new AlertDialogManager();
                            alert.showToast(HelpActivity.this,getString(R.string.errormsg));
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(HelpActivity.this, error);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest,"string_req");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Const.CURRENTCLASS="help";

    }

    @Override
    protected void onDestroy() {
        // Unregistered only here and not in onPause, so menu broadcasts still reach this screen
        // while it is in the background.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
