/*
 * Collects a card's number, type and expiry and posts them, with the session's user id, to the
 * server's add-card endpoint; it closes when the reply's flag is "s". When started with the
 * "confirm" extra, the card id from the reply is stored in the shared Const fields and then
 * announced by the local "getcardid" broadcast. The PayPal button starts a payment through
 * CommonFunc, and its result comes back through onActivityResult, which announces it the same way
 * with a proof of payment. Const must be written before each broadcast goes out.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a card. With "confirm" the new card is handed back to the booking like a card chosen in
 * CardsActivity; with "paypalshow" PayPal is offered as well.
 */
public class AddCardActivity extends AppCompatActivity {
    /**
     * These fields are read inside getParams, which Volley calls when it builds the request body,
     * so the values sent are the text at that moment.
     */
    EditText cardnumber, expmonth, expyear;
    Spinner cardtype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        cardnumber = findViewById(R.id.cardnumber);
        cardtype = findViewById(R.id.cardtype);
        expmonth = findViewById(R.id.expmonth);
        expyear = findViewById(R.id.expyear);

        View paypalbtn = findViewById(R.id.paypalbtn);
        // Without a true "paypalshow" extra the button is GONE and takes no space, so PayPal
        // appears only when the starting screen asks for it.
        paypalbtn.setVisibility(getIntent().getBooleanExtra("paypalshow", false) ? View.VISIBLE : View.GONE);
        paypalbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome is handled in onActivityResult, which acts only on request code 1.
                new CommonFunc(AddCardActivity.this).PaypalPayment();
            }
        });
        findViewById(R.id.savecard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any request; when offline an alert is shown and
                // nothing is sent.
                if (new ConnectionDetector(AddCardActivity.this).isConnectingToInternet()) {
                    addcard();
                } else {
                    new AlertDialogManager().showAlertButton(AddCardActivity.this, getString(R.string.nointernetmsg));
                }
            }
        });
    }

    private void addcard() {
        final Progressdialog pd = new Progressdialog(this, "Please Wait...", false);
        // The dialog is hidden in both the response and the error listener, so every finished
        // request dismisses it.
        pd.showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/addcard.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.hideProgressDialog();
                try {
                    // The server's "msg" toast shows for any flag; a reply without a "response"
                    // object makes getJSONObject throw, and the generic error toast is shown
                    // instead.
                    JSONObject obj = new JSONObject(response);
                    JSONObject responseobj = obj.getJSONObject("response");
                    new AlertDialogManager().showToast(AddCardActivity.this, responseobj.optString("msg"));
                    // Only a flag of "s", in any case, closes the screen; any other flag leaves
                    // the form filled in so the user can correct it.
                    if (JsonParse.FlagCheck(obj).equalsIgnoreCase("s")) {
                        if (getIntent().getBooleanExtra("confirm", false)) {
                            // The payment kind and card id go into Const before sendCardId runs,
                            // because the broadcast's "cardid" extra is the constant 1, not the
                            // id.
                            Const.PAYMENT_REQUEST = "card";
                            // If "documents" or "card_id" is missing this throws, the error toast
                            // is shown, and no broadcast is sent.
                            Const.KEY_CARDID = responseobj.getJSONObject("documents").getString("card_id");
                            sendCardId(null);
                        }
                        finish();
                    }
                } catch (JSONException e) {
                    new AlertDialogManager().showToast(AddCardActivity.this, getString(R.string.errormsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(AddCardActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", new SessionStorage(AddCardActivity.this).getUserId());
                params.put("card_number", cardnumber.getText().toString().trim());
                // The spinner's selected entry is sent as its display text.
                params.put("card_type", cardtype.getSelectedItem().toString());
                params.put("exp_month", expmonth.getText().toString().trim());
                params.put("exp_year", expyear.getText().toString().trim());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    // Same "getcardid" answer as CardsActivity: the receiver reads Const.PAYMENT_REQUEST / KEY_CARDID.
    private void sendCardId(String proofOfPayment) {
        Intent intent = new Intent("getcardid");
        intent.putExtra("cardid", 1);
        // Only the PayPal path passes a proof; the card path passes null, so the extra is left
        // out.
        if (proofOfPayment != null) {
            intent.putExtra("getProofOfPayment", proofOfPayment);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are ignored and leave this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
            if (confirm != null) {
                // This path does not touch KEY_CARDID, so it keeps whatever value it already had.
                Const.PAYMENT_REQUEST = "paypal";
                // The proof of payment travels as a JSON string in the "getProofOfPayment" extra.
                sendCardId(confirm.getProofOfPayment().toJSONObject().toString());
                finish();
            }
        }
    }
}
