/*
 * Shows the email a verification code was sent to and, when the verify button is pressed, opens a
 * dialog where the user types the code into four entry fields. Validating joins the four fields
 * into the code field and posts it, with the intent's "id" extra, to the verification endpoint. A
 * success flag leads to a confirmation dialog that opens LoginDelivery and closes this screen. A
 * link in the same dialog posts the id to the resend endpoint and clears the four fields when that
 * succeeds. Both requests check connectivity first, show a progress dialog until a response or
 * error arrives, and go through the application's shared request queue.
 */
package com.lanlebex.vanr;

import com.lanlebex.vanr.utils.Const;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.VolleyResponseError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CongratulationsActivity extends AppCompatActivity {

    /**
     * Assigned each time the verify dialog is built, so they refer to the most recently opened
     * dialog's fields; resendCode's success handler clears these same references.
     */
    EditText one,two,three,four;
    /**
     * Filled just before verifyEmail is called and read later, when Volley asks getParams for the
     * request body; fields holding 1, 2, 3 and 4 give "1234".
     */
    String code;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);
        // Captured by both click handlers inside the dialog, which check it before each network
        // call.
        final ConnectionDetector connectionDetector=new ConnectionDetector(CongratulationsActivity.this);
        ((TextView)findViewById(R.id.email)).setText(getIntent().getStringExtra("email"));
        ((TextView)findViewById(R.id.junk_check_id)).setText(Html.fromHtml("<font color='#808080'>" +
                "Please check your" + "</font>"
                + " " + "<font color='#545454'><b>email inbox and email junk mail box</b></font>"
                + " " + "<font color='#808080'>to get the security code" +
                "</font>"));
        // Each press builds and shows a fresh dialog and rebinds the entry fields and all
        // listeners to it.
        findViewById(R.id.verifybtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                final Dialog dialog = new Dialog(CongratulationsActivity.this);
                // The activity window's visible display frame is measured so the dialog layout can
                // be sized relative to the usable screen area.
                Rect displayRectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View alertLayout = inflater.inflate(R.layout.verifyemaildialog, null);

                // Must come before setContentView, because Android rejects window features
                // requested after content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Sets the minimum width to 90% and the minimum height to 70% of the visible
                // frame; a 1080×1920 frame gives a 972×1344 minimum.
                alertLayout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
                alertLayout.setMinimumHeight((int) (displayRectangle.height() * 0.7f));
                dialog.setContentView(alertLayout);
                dialog.show();

                one=dialog.findViewById(R.id.one);
                two=dialog.findViewById(R.id.two);
                three=dialog.findViewById(R.id.three);
                four=dialog.findViewById(R.id.four);

                ((TextView)dialog.findViewById(R.id.email)).setText(getIntent().getStringExtra("email"));

                Button validatebtn=dialog.findViewById(R.id.validatebtn);
                TextView clickhere=dialog.findViewById(R.id.clickhere);
                // OR-ing the underline flag into the current paint flags keeps any flags already
                // set on the text.
                clickhere.setPaintFlags(clickhere.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);



                validatebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // All four fields must be non-empty before anything is sent; only
                        // emptiness is checked, not the characters typed.
                        if (!one.getText().toString().isEmpty()&&!two.getText().toString().isEmpty()
                                &&!three.getText().toString().isEmpty()&&!four.getText().toString().isEmpty()) {
                            if (connectionDetector.isConnectingToInternet()) {

                                // Joined in field order, so the first field supplies the first
                                // character of the code.
                                code=one.getText().toString()+two.getText().toString()+three.getText().toString()+four.getText().toString();
                                verifyEmail();

                            } else {
                                // With no connection the request is skipped entirely and no
                                // progress dialog is shown.
                                AlertDialogManager alert = new AlertDialogManager();
                                alert.showAlertButton(CongratulationsActivity.this,
                                        getString(R.string.nointernetmsg));
                            }
                        }else{
                            AlertDialogManager alertDialogManager=new AlertDialogManager();
                            alertDialogManager.showToast(CongratulationsActivity.this,"Please enter all 4 digits code");
                        }
                    }
                });

                // The resend link needs only a connection, not filled fields, since the request
                // body carries just the id.
                clickhere.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (connectionDetector.isConnectingToInternet()) {
                            resendCode();
                        }else {
                            AlertDialogManager alert = new AlertDialogManager();
                            alert.showAlertButton(CongratulationsActivity.this,
                                    getString(R.string.nointernetmsg));

                        }
                    }
                });

                // Each watcher moves focus to the next field once its own field holds text, so
                // typing runs one → two → three → four. The fourth field has no watcher, and
                // deleting text never moves focus back because only a length above zero triggers
                // the move.
                one.addTextChangedListener(new TextWatcher() {
                    @Override public void afterTextChanged(Editable s)
                    {
                        if(s.length() > 0){
                            two.setFocusable(true);
                            two.requestFocus();
                        }
                    }
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                two.addTextChangedListener(new TextWatcher() {
                    @Override public void afterTextChanged(Editable s)
                    {
                        if(s.length() > 0){
                            three.setFocusable(true);
                            three.requestFocus();
                        }
                    }

                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

                three.addTextChangedListener(new TextWatcher() {
                    @Override public void afterTextChanged(Editable s)
                    {
                        if(s.length() > 0){
                            four.setFocusable(true);
                            four.requestFocus();
                        }
                    }
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });

            }
        });
    }



    /**
     * Posts the id and the joined code as form parameters. The reply must carry a nested
     * "response" object whose "flag" decides the outcome; any other flag shows that object's "msg"
     * as a toast.
     */
    private void verifyEmail() {
        final Progressdialog pd = new Progressdialog(CongratulationsActivity.this, "Verifying...", true);
        pd.showProgressDialog();
        StringRequest myReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/validateVerificationCode.json",

                new Response.Listener<String>() {
                    @SuppressLint("ShowToast")

                    @Override
                    public void onResponse(String result) {
                        pd.hideProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // The result fields sit inside a nested "response" object; if it is
                            // missing, a JSONException is thrown and the error message is shown.
                            jsonObject = jsonObject.getJSONObject("response");
                            // The flag is compared case-insensitively, so "s" and "S" both count
                            // as success.
                            if (jsonObject.getString("flag").equalsIgnoreCase("s")) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(CongratulationsActivity.this);
                                builder.setMessage("Your Email has been Validated Successfully");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // finish() follows startActivity so that Back from the
                                        // login screen does not return here.
                                        Intent i=new Intent(CongratulationsActivity.this,LoginDelivery.class);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                                builder.show();
                            }else{
                                AlertDialogManager alert = new AlertDialogManager();
                                alert.showToast(CongratulationsActivity.this,jsonObject.getString("msg"));
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            new AlertDialogManager().showToast(CongratulationsActivity.this,getString(R.string.errormsg));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both the success and the error callbacks hide the progress dialog, so it closes
                // whichever way the request ends.
                pd.hideProgressDialog();
                // The Volley error is handed to VolleyResponseError together with this activity.
                new VolleyResponseError(CongratulationsActivity.this,error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams is called when Volley builds the body, so it sends whatever code holds
                // at that moment.
                params.put("id",getIntent().getStringExtra("id"));
                params.put("code",code);
                return params;
            }
        };

        // Both requests in this class are queued under the same "string_req" tag.
        AppController.getInstance().addToRequestQueue(myReq, "string_req");
    }

    /**
     * Posts only the id to the resend endpoint. On a success flag it clears the four fields, ready
     * for the new code, and confirms with an alert; on any other flag it shows the server's "msg".
     */
    private void resendCode() {
        final Progressdialog pd = new Progressdialog(CongratulationsActivity.this, "Resending code...", true);
        pd.showProgressDialog();
        StringRequest myReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/resendcode.json",

                new Response.Listener<String>() {
                    @SuppressLint("ShowToast")

                    @Override
                    public void onResponse(String result) {
                        pd.hideProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            jsonObject = jsonObject.getJSONObject("response");
                            if (jsonObject.getString("flag").equalsIgnoreCase("s")) {
                                // These are the fields of the dialog whose link started the
                                // request, since that dialog assigned them when it was built.
                                one.getText().clear();
                                two.getText().clear();
                                three.getText().clear();
                                four.getText().clear();
                                new AlertDialogManager().showAlertButton(CongratulationsActivity.this,"Verification code sent successfully");
                            }else{
                                AlertDialogManager alert = new AlertDialogManager();
                                alert.showToast(CongratulationsActivity.this,jsonObject.getString("msg"));
                            }

                        } catch (JSONException e1) {
                            new AlertDialogManager().showToast(CongratulationsActivity.this,getString(R.string.errormsg));
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            new AlertDialogManager().showToast(CongratulationsActivity.this,getString(R.string.errormsg));
                            e1.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(CongratulationsActivity.this,error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id",getIntent().getStringExtra("id"));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(myReq, "string_req");
    }
}
