/*
 * Builds a dialog-styled screen that fetches a page over Volley, using the URL in the "termslinks"
 * extra, and shows its HTML in a WebView. It lets the user answer with Accept or Decline. The
 * request is queued on AppController's shared queue, and its reply arrives later on the main
 * thread. Only a flag of "s" fills the WebView. Either button sends a local broadcast and closes
 * the screen, whether or not the page has loaded.
 */
package com.lanlebex.vanr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.TermsModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.VolleyResponseError;

/**
 * Terms and conditions (the page at the "termslinks" extra) in a dialog; the answer goes back to
 * RegisterFragment as "registrationComplete" with type "accept" or "decline".
 */
public class TermsDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is built with the dialog
        // style.
        setTheme(R.style.Theme_AppCompat_Light_Dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_dialog);
        setTitle(R.string.terms_title);
        final WebView wv = findViewById(R.id.wv);

        StringRequest strReq = new StringRequest(Request.Method.GET,
                getIntent().getStringExtra("termslinks"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    TermsModel termsModel = JsonParse.ShowContent(response);
                    // Any flag other than "s" leaves the WebView blank and shows no message.
                    if (termsModel.getFlag().equalsIgnoreCase("s")) {
                        wv.loadData(termsModel.getContent(), "text/html", "UTF-8");
                    }
                } catch (Exception e) {
                    // Any failure to parse the reply, or a null flag, ends up here as a short
                    // error toast.
                    new AlertDialogManager().showToast(TermsDialogActivity.this, getString(R.string.errormsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are passed to VolleyResponseError for reporting.
                new VolleyResponseError(TermsDialogActivity.this, error);
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "string_req");

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("accept");
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer("decline");
            }
        });
    }

    private void answer(String type) {
        Intent intent = new Intent("registrationComplete");
        intent.putExtra("type", type);
        // Only receivers in this process that are registered for "registrationComplete" get the
        // answer. The screen then closes, so each answer is sent once per tap.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
