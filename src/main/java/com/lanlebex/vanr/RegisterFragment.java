/*
 * Runs a combined sign-up and sign-in screen: the user picks customer or driver, fills in a form,
 * and the fragment checks it locally before posting it to the backend through the shared Volley
 * queue. The account type picked by the two register tabs lives in user_type_id, which chooses
 * both the terms page opened from the agreement checkbox and what happens after a successful
 * sign-up. A local broadcast named "registrationComplete" carries an accept or decline answer that
 * sets the agreement checkbox. A successful email login or Facebook sign-up ends in loginSucess,
 * which fills SessionStorage, starts the push registration service, posts a welcome notification,
 * opens the home screen for the user's type and then fetches app settings into
 * Const.settingsModel.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.TermsModel;
import com.lanlebex.vanr.model.UserModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.FacebookCalback;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.Validation;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    /**
     * Register form fields; register() clears them after a driver sign-up, so they must stay bound
     * to the view that init found them in.
     */
    EditText fname, lname, email, phone, pwd, conpwd, referencecode;
    LinearLayout registerlayout, loginlayout;
    /**
     * Account type sent as user_type: "3" for the customer tab, which is the default, and "2" for
     * the driver tab. The tab listeners set it, and register() reads it both for the request body
     * and to choose what to do after a successful sign-up.
     */
    private String user_type_id = "3";
    CoordinatorLayout coordinatorLayout;
    private String tag_json_obj = "jobj_req";
    private CheckBox agreecheck;
    Progressdialog pd;
    /**
     * Guards registerReceiver so the receiver is added at most once; onDestroy sets it back to
     * false after unregistering.
     */
    private boolean isReceiverRegistered;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Facebook read permissions; permList wraps this same array and is applied to the login button
     * at the end of init.
     */
    private String[] permissions = {"email", "public_profile", "user_friends"};
    private List permList = Arrays.asList(permissions);

    /**
     * Terms page URL passed to TermsDialogActivity; it starts on the customer page and the
     * register tabs switch it between pages.
     */
    private String termslinks = Const.BASE_URL + "api/cms/view/1.json";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is set up here, before onCreateView inflates the layout that holds the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getActivity());

        // Reads the "type" extra: "accept" ticks the agreement box, "decline" clears it, and any
        // other value leaves it as it is. It writes to agreecheck, which is only assigned once
        // init has run.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("type").equals("accept")){
                    agreecheck.setChecked(true);
                }else if (intent.getStringExtra("type").equals("decline")){
                    agreecheck.setChecked(false);
                }
            }
        };

        // Registered in onCreate and removed in onDestroy, so it keeps listening while another
        // activity, such as the terms screen, is in front.
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; clearing the flag lets a later registerReceiver
        // call add the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        init(rootView);
        return rootView;
    }

    public void init(View v) {

        // Two pairs of tabs: customerlayout and driverlayout choose the account type for sign-up;
        // customerloginlayout and driverloginlayout sit on the login pane.
        RelativeLayout customerlayout = v.findViewById(R.id.customerlayout);
        RelativeLayout driverlayout = v.findViewById(R.id.driverlayout);
        RelativeLayout customerloginlayout = v.findViewById(R.id.customerloginlayout);
        RelativeLayout driverloginlayout = v.findViewById(R.id.driverloginlayout);
        loginlayout = v.findViewById(R.id.loginlayout);
        registerlayout = v.findViewById(R.id.registerlayout);
        RelativeLayout signupView = v.findViewById(R.id.signupview);

        // For register screen
        final TextView customertxt = v.findViewById(R.id.customertxt);
        final TextView forgotPwdText = v.findViewById(R.id.forgotpwd);
        final TextView drivertxt = v.findViewById(R.id.drivertxt);

        // For login screen
        final TextView customerlogintxt = v.findViewById(R.id.customerlogintxt);
        final TextView driverlogintxt = v.findViewById(R.id.driverlogintxt);
        final EditText emaillogin = v.findViewById(R.id.emaillogin);
        final EditText pwdlogin = v.findViewById(R.id.pwdlogin);

        fname = v.findViewById(R.id.fname);
        lname = v.findViewById(R.id.lname);
        email = v.findViewById(R.id.email);
        phone = v.findViewById(R.id.phone);
        pwd = v.findViewById(R.id.pwd);
        conpwd = v.findViewById(R.id.conpwd);
        referencecode = v.findViewById(R.id.referencecode);
        agreecheck = v.findViewById(R.id.agreecheck);

        pd = new Progressdialog(getActivity(), "Please Wait...", false);

        final LoginButton loginButton = v.findViewById(R.id.fb_login_button);
        // The same three permissions are set again from permList further down.
        loginButton.setReadPermissions("public_profile", "email", "user_friends");

        final ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        coordinatorLayout = v.findViewById(R.id.coordinatorLayout);

        final Button register = v.findViewById(R.id.register);
        final Button login = v.findViewById(R.id.login);

        // OR-ing in the underline flag keeps the paint flags the text view already has.
        forgotPwdText.setPaintFlags(forgotPwdText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the soft keyboard before any Snackbar or dialog appears.
                imm.hideSoftInputFromWindow(register.getWindowToken(), 0);
                // Checks run in order: connectivity first, then local validation, which shows the
                // first problem it finds and returns false. Only when both pass does register()
                // post, with fbcall false and an empty fbid to take the email sign-up path.
                if (connectionDetector.isConnectingToInternet()) {
                    if (register_validation(fname, lname, email, phone, pwd, conpwd, agreecheck, coordinatorLayout))
                        register(getActivity(), fname.getText().toString(), lname.getText().toString(), email.getText().toString(),
                                phone.getText().toString(), pwd.getText().toString(), conpwd.getText().toString(), referencecode.getText().toString(), false,"");
                } else
                    new AlertDialogManager().showAlertButton(getActivity(), getString(R.string.nointernetmsg));
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
                if (connectionDetector.isConnectingToInternet()) {
                    // Same order as registration: connectivity, then login_validation, then the
                    // network call.
                    if (login_validation(emaillogin, pwdlogin, coordinatorLayout))
                        login(emaillogin, pwdlogin);
                } else
                    new AlertDialogManager().showAlertButton(getActivity(), getString(R.string.nointernetmsg));
            }
        });

        // Switches from the login pane to the register pane.
        signupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showregisterview();
            }
        });

        // Picking the customer tab sets type "3", highlights this tab, greys out the driver tab
        // and points the terms link back at the customer page.
        customerlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_type_id = "3";
                customerlayout.setBackgroundResource(R.drawable.deepblueroundcorner);
                driverlayout.setBackgroundResource(R.drawable.whiteroundcorner);

                customertxt.setTextColor(Color.parseColor("#FFFFFF"));
                drivertxt.setTextColor(Color.parseColor("#767676"));
                termslinks = Const.BASE_URL + "api/cms/view/1.json";
            }
        });

        // Picking the driver tab sets type "2", swaps the highlight, and points the terms link at
        // the other CMS page.
        driverlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_type_id = "2";
                customerlayout.setBackgroundResource(R.drawable.whiteroundcorner);
                driverlayout.setBackgroundResource(R.drawable.deepblueroundcorner);

                customertxt.setTextColor(Color.parseColor("#767676"));
                drivertxt.setTextColor(Color.parseColor("#FFFFFF"));
                termslinks = Const.BASE_URL + "api/cms/view/18.json";
            }
        });

        // The login tabs only restyle themselves. login() sends no user type, so where the user
        // lands is decided by the type the server returns, inside loginSucess.
        customerloginlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerloginlayout.setBackgroundResource(R.drawable.deepblueroundcorner);
                driverloginlayout.setBackgroundResource(R.drawable.whiteroundcorner);

                customerlogintxt.setTextColor(Color.parseColor("#FFFFFF"));
                driverlogintxt.setTextColor(Color.parseColor("#767676"));
            }
        });

        driverloginlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerloginlayout.setBackgroundResource(R.drawable.whiteroundcorner);
                driverloginlayout.setBackgroundResource(R.drawable.deepblueroundcorner);

                customerlogintxt.setTextColor(Color.parseColor("#767676"));
                driverlogintxt.setTextColor(Color.parseColor("#FFFFFF"));
            }
        });

        forgotPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
            }
        });

        // A tap always unticks the box first and then opens the terms screen with the current
        // termslinks. The box only becomes ticked when an "accept" broadcast reaches the receiver
        // set up in onCreate, so the user cannot tick it directly.
        agreecheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreecheck.setChecked(false);

                startActivity(new Intent(getActivity(), TermsDialogActivity.class).putExtra("termslinks", termslinks));
            }
        });

        // Replaces the varargs permissions set earlier with the same list.
        loginButton.setReadPermissions(permList);

        FacebookCalback calback = new FacebookCalback(getActivity());

        // The callback is attached to the button only when a connection is present; the Facebook
        // SDK reports its login result through the callback manager it is registered with.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectionDetector.isConnectingToInternet()) {
                    loginButton.registerCallback(LoginDelivery.callbackManager, calback.mCallBack);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void contentshow(final WebView contentview) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                termslinks, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    TermsModel termsModel = JsonParse.ShowContent(response);
                    if (termsModel.getFlag().equalsIgnoreCase("s")) {
                        contentview.loadData(termsModel.getContent(), "text/html", "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Shows the register pane and hides the login pane, so only one of the two is visible at a
     * time.
     */
    public void showregisterview() {
        registerlayout.setVisibility(View.VISIBLE);
        loginlayout.setVisibility(View.GONE);
    }

    /**
     * Reverse of showregisterview.
     */
    public void showloginview() {
        registerlayout.setVisibility(View.GONE);
        loginlayout.setVisibility(View.VISIBLE);
    }

    /**
     * Posts a sign-up. With fbcall false it is an email sign-up that sends the reference code.
     * With fbcall true it is a Facebook sign-up that sends fb_id instead, and on success logs the
     * user straight in through loginSucess. act is used for dialogs and navigation, so callers
     * outside this screen can pass their own activity.
     */
    public void register(final Activity act, final String fnamevar, final String lnamevar, final String emailvar,
                         final String phonevar, final String pwdvar, final String conpwdvar, final String referencecodevar,
                         final Boolean fbcall, final String fbid) {

        // Only the dialog text differs between the email and Facebook paths.
        final Progressdialog pd = !fbcall?new Progressdialog(act, "Registering...", false):new Progressdialog(act, "Please Wait...", false);
        pd.showProgressDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/register.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!fbcall) {
                    pd.hideProgressDialog();
                }
                try {
                    // Expected shape: an object with "response", which holds "flag" and
                    // "documents". documents is an object when flag is S and an array of messages
                    // when flag is E.
                    JSONObject resobj = new JSONObject(response);
                    JSONObject reponseobj = resobj.getJSONObject("response");
                    if (reponseobj.getString("flag").equalsIgnoreCase("S")) {
                        // documents is read before the branch, so a success reply without a
                        // documents object throws JSONException and goes to the catch below, on
                        // both paths.
                        JSONObject docobj = reponseobj.getJSONObject("documents");
                        if (fbcall) {
                            // The Facebook path parses the whole reply a second time as a login
                            // and only goes on when that parse also reports flag S.
                            UserModel usermodel = JsonParse.login(response);
                            if (usermodel.getFlag().equalsIgnoreCase("S")) {
                                loginSucess(usermodel, act);
                            }
                        } else {
                            // Customer sign-up opens the congratulations screen, passing the
                            // server's UserId and the email the user typed.
                            if (user_type_id.equals("3")) {
                                Intent congointent = new Intent(act, CongratulationsActivity.class);
                                congointent.putExtra("id", docobj.getString("UserId"));
                                congointent.putExtra("email", emailvar);
                                startActivity(congointent);
                            } else if (user_type_id.equals("2")) {
                                fname.getText().clear();
                                lname.getText().clear();
                                email.getText().clear();
                                pwd.getText().clear();
                                conpwd.getText().clear();
                                phone.getText().clear();
                                referencecode.getText().clear();

                                new AlertDialogManager().showAlertButton(getActivity(), "Thank you for your enquiry about becoming a haulix driver, we will be in touch as soon as possible.");
                            }
                        }
                    } else if (reponseobj.getString("flag").equalsIgnoreCase("E")) {
                        // On E only the first message is shown; an empty array shows nothing.
                        // Flags other than S and E change nothing on screen.
                        JSONArray msgs = reponseobj.getJSONArray("documents");
                        if (msgs.length() > 0) {
                            Snackbar.make(coordinatorLayout, "" + msgs.get(0), Snackbar.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON hides the dialog and shows the generic
                    // error toast.
                    pd.hideProgressDialog();
                    new AlertDialogManager().showToast(act, getString(R.string.errormsg));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures hide the dialog and leave the message to
                // VolleyResponseError.
                pd.hideProgressDialog();
                new VolleyResponseError(getActivity(), error);
            }
        }) {
            // Volley calls this when it builds the request body. The form values are the strings
            // captured at call time, but user_type_id is read from the field at that moment.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to register url
                System.out.println("user_type_id=" + user_type_id);
                Map<String, String> params = new HashMap<String, String>();
                params.put("fname", fnamevar);
                params.put("lname", lnamevar);
                params.put("phone_number", phonevar);
                params.put("email", emailvar);
                params.put("password", pwdvar);
                params.put("conf_password", conpwdvar);
                params.put("user_type", user_type_id);
                // Exactly one of fb_id or reference is sent, depending on the path.
                if (fbcall) {
                    params.put("fb_id", fbid);
                } else {
                    params.put("reference", referencecodevar);
                }
                return params;

            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged "string_req" in the app-wide queue, the same tag the other requests here use.
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing a single message.
     * It returns true only when every check passes. The parameters shadow the fields of the same
     * names, except in the phone-format check, which posts to the field coordinatorLayout.
     */
    public Boolean register_validation(EditText firstname, EditText lastname, EditText email, EditText phone,
                                       EditText password, EditText conpwd, CheckBox agreecheck, CoordinatorLayout coordinatorLayout) {
        // chk is never changed, so each early return gives false.
        Boolean chk = false;
        if (firstname.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "First Name cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (lastname.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Last Name cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (phone.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Phone Number cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        // The format check runs only once the blank check has passed, and uses the trimmed text.
        if (!Validation.isValidMobile(phone.getText().toString().trim())) {
            new AlertDialogManager().showSnackLongToast(this.coordinatorLayout, "Invalid Phone Number");
            return chk;
        }

        if (email.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Email Address cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        // The blank check trims but this format check gets the raw text, so leading or trailing
        // spaces reach Validation.emailvalidation unchanged.
        if (!Validation.emailvalidation(email.getText().toString())) {
            Snackbar.make(coordinatorLayout, "Invalid Email Address", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (password.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Password cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        // Length counts the trimmed text: "  pass1234  " has 8 characters after trimming and
        // passes, while "pass123" has 7 and fails.
        if (password.getText().toString().trim().length() < 8) {
            Snackbar.make(coordinatorLayout, "Your password must be 8 characters or more", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (conpwd.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Confirm Password cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        // An exact comparison of the raw text, so a trailing space in only one of the two fields
        // fails here even though both passed the trimmed checks.
        if (!conpwd.getText().toString().equals(password.getText().toString())) {
            Snackbar.make(coordinatorLayout, "You entered your password incorrectly", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        // The box can only be ticked by an "accept" broadcast, so this step needs the user to have
        // gone through the terms screen.
        if (!agreecheck.isChecked()) {
            Snackbar.make(coordinatorLayout, "Please Agree with HAULIX T&C", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        return true;
    }

    /**
     * Posts a login. The EditTexts themselves are captured and read inside getParams, so the text
     * sent is whatever the fields hold when Volley builds the body.
     */
    private void login(final EditText emailvar, final EditText pwdvar) {
        final Progressdialog pd = new Progressdialog(getActivity(), "Please Wait...", false);
        pd.showProgressDialog();
        String tag_string_req = "string_req";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Const.BASE_URL + "api/users/login.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is hidden before parsing, so it closes whatever the flag turns out to
                // be.
                pd.hideProgressDialog();

                // Any flag other than S shows the server's message in a Snackbar and leaves the
                // user on this screen.
                UserModel userModel = JsonParse.login(response);
                if (userModel.getFlag().equalsIgnoreCase("S")) {
                    loginSucess(userModel, getActivity());
                } else {
                    Snackbar.make(coordinatorLayout, userModel.getMsg(), Snackbar.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
                new VolleyResponseError(getActivity(), error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", emailvar.getText().toString());
                params.put("password", pwdvar.getText().toString());
                // "target" is always "app" for logins from this screen.
                params.put("target", "app");
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Returns the small icon used by every welcome-notification builder below.
     */
    private static int getNotificationIcon() {
        int res = R.drawable.ic_notification_icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        return res;
    }

    /**
     * Called after an email login or a Facebook sign-up. It runs in a fixed order: store the
     * profile in the session, start push registration, post the welcome notification, move to the
     * home screen for the user's type, then fetch settings. Every step uses the given act, except
     * the large icon, which is decoded from this fragment's resources and so needs the fragment to
     * still be attached.
     */
    public void loginSucess(UserModel userModel, Activity act) {
        // session manager
        final SessionStorage session = new SessionStorage(act);
        session.setEmail(userModel.getEmail());
        session.setUserId(userModel.getUserid());
        session.setFirstName(userModel.getFname());
        session.setLastName(userModel.getLname());
        session.setUserTypeId(userModel.getUser_type_id());
        session.setProfileBlur(userModel.getProfileBlur());
        session.setProfileTumnb176(userModel.getProfileThumb176());
        session.setProfileTumnb72(userModel.getProfileThumb72());
        session.setPhone(userModel.getPhone());
        session.setRefCode(userModel.getRefcode());
        session.setRefreshToken(userModel.getRefreshToken());

        // The logged-in flag is set only after all profile fields have been stored.
        session.setLoggedIn(true);

        // Start the registration service only when Play Services is available
        if (checkPlayServices(act)) {
            Intent intent = new Intent(act, RegistrationIntentService.class);
            act.startService(intent);
        } else {
            new AlertDialogManager().showToast(act, "PlayServices Not Available");
        }

        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeicon = BitmapFactory.decodeResource(getResources(), R.drawable.vanrlogo);

        // Android 5.0 and later use the first builder, with priority, category, sound and
        // vibration.
        Notification notification;
        // The vibrate pattern starts with a 1000 ms wait, then alternates 1000 ms on and 1000 ms
        // off, giving two one-second buzzes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = new Notification.Builder(act)

                    .setSmallIcon(getNotificationIcon())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_PROMO)
                    .setContentTitle(act.getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setLargeIcon(largeicon)
                    .setSound(alarmSound)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentText("Welcome to haulix")
                    .build();


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = act.getPackageName();
            String channelId = "default";
            notification = new Notification.Builder(act, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(getNotificationIcon())
                    .setCategory(Notification.CATEGORY_PROMO)
                    .setContentTitle(act.getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setLargeIcon(largeicon)
                    .setChannelId(channelId)
                    .setContentText("Welcome to haulix")
                    .build();
        } else {
            // Older devices get the same content, sound and vibration, without priority or
            // category.
            notification = new Notification.Builder(act)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(act.getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLargeIcon(largeicon)
                    .setContentText("Welcome to haulix")
                    .build();
        }

        // Clears any notifications this app has showing, then posts the welcome message under id
        // 0.
        notificationManager.cancelAll();
        notificationManager.notify(0, notification);

        // Routing uses the type the server returned, not the tab the user picked: "2" is a driver,
        // "3" is a customer, and anything else gets an alert and stays put. The task flags clear
        // the back stack, so Back does not return to this screen, and finish closes the current
        // activity.
        if (userModel.getUser_type_id().equalsIgnoreCase("2")) {
            // A driver whom the session marks as assigned goes to the goods-onboard screen; any
            // other driver goes to the driver home screen.
            if (session.getDriverAssigned()) {
                Intent driverjobintent = new Intent(act, GoodsOnboardActivity.class);
                driverjobintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                driverjobintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                act.startActivity(driverjobintent);
                act.finish();
            } else {
                Intent driverintent = new Intent(act, DriverHomeActivity.class);
                driverintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                driverintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                act.startActivity(driverintent);
                act.finish();
            }
        } else if (userModel.getUser_type_id().equalsIgnoreCase("3")) {
            Intent customerintent = new Intent(act, CustomerHomeActivity.class);
            customerintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            customerintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(customerintent);
            act.finish();
        } else {
            new AlertDialogManager().showAlertButton(act, "Sorry you cannot Login!!!");
        }

        // Runs on every call, including when the user type was rejected above.
        settings();
    }

    /**
     * Uses the same rules and messages as the email and password checks in register_validation,
     * stopping at the first failure.
     */
    public Boolean login_validation(EditText email, EditText password, CoordinatorLayout coordinatorLayout) {
        Boolean chk = false;

        if (email.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Email Address cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (!Validation.emailvalidation(email.getText().toString())) {
            Snackbar.make(coordinatorLayout, "Invalid Email Address", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (password.getText().toString().trim().length() == 0) {
            Snackbar.make(coordinatorLayout, "Password cannot be blank", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        if (password.getText().toString().trim().length() < 8) {
            Snackbar.make(coordinatorLayout, "Your password must be 8 characters or more", Snackbar.LENGTH_LONG).show();
            return chk;
        }

        return true;
    }

    private void registerReceiver() {
        // The flag stops a second registration if this is called again before onDestroy.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A problem the user can resolve shows
     * Google's dialog with request code 9000; any other problem finishes act. Both of these return
     * false.
     */
    private boolean checkPlayServices(Activity act) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(act);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(act, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                act.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * A GET request that only acts on success: the parsed result replaces the app-wide
     * Const.settingsModel. Failures are ignored, so the earlier value stays in place.
     */
    private void settings(){
        StringRequest settingsrequest = new StringRequest(Request.Method.GET, Const.BASE_URL + "api/settings.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Const.settingsModel = JsonParse.getSettings(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(settingsrequest, "string_req");
    }
}
