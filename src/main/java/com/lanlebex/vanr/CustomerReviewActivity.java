/*
 * Collects a star rating and an optional comment, then posts them as a review for the booking held
 * in session storage. Rating changes are cached in ratingval. The submit button only starts a
 * request once that value is nonzero and a connection is reported. giveReview shows a progress
 * dialog and sends a Volley form POST whose fields are read from the session and the screen as the
 * request builds its body. On a success flag it turns off the customer rating dialog setting and
 * closes the screen; Const.Review_Dialog is reset to 0 both when a response arrives and whenever
 * the screen pauses.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerReviewActivity extends Activity {

    SessionStorage sessionStorage;
    ConnectionDetector connectionDetector;
    EditText commentedt;
    /**
     * Whole-star rating last chosen; 0 means none yet and blocks submission.
     */
    int  ratingval = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_review);

        // Sizes the window to the full screen width and only as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        sessionStorage = new SessionStorage(CustomerReviewActivity.this);
        connectionDetector = new ConnectionDetector(CustomerReviewActivity.this);
        AppCompatRatingBar ratingBar = findViewById(R.id.ratingBar);
        Button reviewbtn = findViewById(R.id.addreviewbtn);
        commentedt = findViewById(R.id.commentedt);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The cast drops any fraction, so 3.5 stars is sent as 3, and a half star becomes
                // 0, which the click handler rejects as no rating.
                ratingval=(int)v;
            }
        });
        findViewById(R.id.addreviewbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before connectivity, so a missing rating is reported even when offline.
                if(ratingval==0){
                    AlertDialogManager alertDialogManager=new AlertDialogManager();

                    alertDialogManager.showAlertButton(CustomerReviewActivity.this,"Please give any rating");
                }else{
                    if (connectionDetector.isConnectingToInternet()) {
                        giveReview();

                    } else {
                        AlertDialogManager alertDialogManager=new AlertDialogManager();
                        alertDialogManager.showAlertButton(CustomerReviewActivity.this,getString(R.string.nointernetmsg));


                    }

                }

            }
        });



    }
    private void giveReview() {
        // Final so that both response listeners can hide this same dialog.
        final  Progressdialog progressdialog=new Progressdialog(CustomerReviewActivity.this,"Please Wait",true);
        progressdialog.showProgressDialog();
        StringRequest reviewRequest = new StringRequest(Request
                .Method.POST, Const.BASE_URL + "api/bookings/addReview.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden first so it closes on every server response, including ones whose
                        // body then fails to parse.
                        progressdialog.hideProgressDialog();
                        Const.Review_Dialog=0;

                        try {

                            // Reset before parsing, stars included, so even a parse failure
                            // leaves the screen needing a fresh rating before the next submit.
                            ratingval = 0;
                            ((RatingBar) findViewById(R.id.ratingBar)).setRating(0);
                            JSONObject jsonObject = new JSONObject(response);
                            // Compared case-insensitively, so "s" or "S" counts as success; any
                            // other flag shows the generic error toast and leaves the screen open
                            // for another try.
                            String Flag = JsonParse.FlagCheck(jsonObject);



                            if (Flag.equalsIgnoreCase("s")) {
                                // Turned off only on success, so a failed submission leaves this
                                // session setting as it was.
                                sessionStorage.setshowCustomerRatingDialog(false);

                                AlertDialogManager alertDialogManager = new AlertDialogManager();
                                alertDialogManager.showToast(CustomerReviewActivity.this, "Rating Sucessfully submitted");
                                finish();
                            } else {
                                AlertDialogManager alertDialogManager = new AlertDialogManager();
                                alertDialogManager.showToast(CustomerReviewActivity.this, getString(R.string.errormsg));

                            }
                        } catch (JSONException e) {
                            // A body that is not JSON shows the error message; the progress
                            // dialog is already hidden and the screen stays open.
                            e.printStackTrace();
                            new AlertDialogManager().showToast(CustomerReviewActivity.this, getString(R.string.errormsg));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors go to VolleyResponseError; ratingval is not reset on this path,
                        // so the same rating can be resubmitted.
                        progressdialog.hideProgressDialog();

                        new VolleyResponseError(CustomerReviewActivity.this,error);

                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Customer reviews also carry the customer and driver ids
                if(sessionStorage.getUserTypeId().equalsIgnoreCase("3")){

                    params.put("customer_id",sessionStorage.getUserId());
                    params.put("driver_id",sessionStorage.getReviewDriverid());
                }


                // These four fields go with every review whatever the user type, e.g. rate "4" for
                // four stars.
                params.put("booking_id", sessionStorage.getReviewBookingid());
                params.put("comment",commentedt.getText().toString());
                params.put("type", sessionStorage.getUserTypeId());
                params.put("rate",""+ratingval);
                return params;
            }


        };
        // Queued on the app-wide queue under the tag "string_req"; the outcome arrives later
        // through the listeners above.
        AppController.getInstance().addToRequestQueue(reviewRequest, "string_req");

    }

    // Back press is ignored on this screen
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on every pause, not only after a response, so leaving the screen without
        // submitting resets it too.
        Const.Review_Dialog=0;
    }
}
