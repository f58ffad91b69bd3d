/*
 * A single e-mail field and submit button: after a connectivity check the trimmed address is
 * posted to the forgot-password endpoint. The server's message is shown as a toast, and the screen
 * closes only when the reply's flag is "s".
 */
package com.lanlebex.vanr;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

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
import com.lanlebex.vanr.utils.VolleyResponseError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Forgot password: posts the e-mail, shows the server's message and closes on success.
 */
public class ResetPasswordActivity extends AppCompatActivity {
    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        email = findViewById(R.id.email);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new ConnectionDetector(ResetPasswordActivity.this).isConnectingToInternet()) {
                    // Trimmed but not validated, so an empty string is still posted and the
                    // server's reply decides.
                    forgotPassword(email.getText().toString().trim());
                } else {
                    new AlertDialogManager().showAlertButton(ResetPasswordActivity.this, getString(R.string.nointernetmsg));
                }
            }
        });
    }

    private void forgotPassword(final String mail) {
        // A new dialog is made for each request and hidden by whichever listener runs.
        final Progressdialog pd = new Progressdialog(this, "Please Wait...", false);
        pd.showProgressDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/forgotpassword.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.hideProgressDialog();
                try {
                    // A reply without a "response" object makes getJSONObject throw, so the
                    // generic error toast replaces the server message.
                    JSONObject obj = new JSONObject(response);
                    new AlertDialogManager().showToast(ResetPasswordActivity.this,
                            obj.getJSONObject("response").optString("msg"));
                    // Any other flag keeps the screen open so the user can retry with a corrected
                    // address.
                    if (JsonParse.FlagCheck(obj).equalsIgnoreCase("s")) {
                        finish();
                    }
                } catch (JSONException e) {
                    new AlertDialogManager().showToast(ResetPasswordActivity.this, getString(R.string.errormsg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(ResetPasswordActivity.this, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Uses the final parameter captured at click time, not the field's current text.
                params.put("email", mail);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }
}
