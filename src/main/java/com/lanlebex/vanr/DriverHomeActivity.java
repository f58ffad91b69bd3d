/*
 * Runs the driver's online/offline screen. A toggle posts the driver's availability to the server,
 * and while the driver is online each location fix is written both to a Firebase drivers/<user id>
 * node and to the server. On start the activity takes one of two paths. It either reads the
 * current status by posting only the id and sets the toggle to match, or, when opened with
 * from_endbooking, posts available=1 at once. The firstcheckcall flag stops the toggle change that
 * code makes to show the starting state from posting a second time. Location updates stop in
 * onPause and restart in onResume while online.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ApiCall;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.FusedLocationListener;
import com.lanlebex.vanr.utils.PermissionUtility;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.firebase.client.Firebase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own toggle, the distance SeekBar and FusedLocationListener callbacks.
 * connectionDetector and the sliding-menu calls come from the superclass chain.
 */
public class DriverHomeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, FusedLocationListener.LocationListener {

    ToggleButton switchCompat;
    SessionStorage sessionStorage;
    ImageView back;
    private Progressdialog pDialog;
    /**
     * Value sent as the available parameter: "1" for online and "0" for offline. It is set just
     * before each driveravailable(true) call.
     */
    String avail="0";
    FusedLocationListener fusedlocation = null;
    /**
     * True until StartGps first creates the listener on API 23 and above. After that, StartGps
     * calls gpsTrack instead.
     */
    Boolean fusedinstance = true;
    SlidingMenu sm;
    private static final int PERMISSION_REQUEST_CODE = 1;
    LocationManager manager;
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy only when
     * it still points at this instance, so destroying an older instance does not clear a newer
     * one.
     */
    public static DriverHomeActivity driverHomeActivity;
    /**
     * firstcheckcall starts false, so the first onCheckedChanged does not post. It turns true
     * after that call, or when the server reports a status other than yes.
     */
    Boolean marshmallow=false,firstcheckcall=false;
    TextView distancetxt;
    /**
     * Passes the title resource to the superclass. The no-arg constructor below, which Android
     * uses to create the activity, supplies R.string.title_bar_slide.
     */
    public DriverHomeActivity(int titleRes) {
        super(titleRes);
    }


    public DriverHomeActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context must be set before any Firebase reference is made, here or in the location
        // callback.
        Firebase.setAndroidContext(this);
        setContentView(R.layout.activity_driver_home);
        driverHomeActivity = this;
        sessionStorage=new SessionStorage(this);

        switchCompat = (ToggleButton) findViewById(R.id.switch_compat);
        switchCompat.setOnCheckedChangeListener(this);
        TextView headertxt=(TextView)findViewById(R.id.headertxt);
        distancetxt=(TextView)findViewById(R.id.distancetxt);
        headertxt.setText("Offline/Online");
        back= (ImageView) findViewById(R.id.back);
        back.setVisibility(View.GONE);

        pDialog = new Progressdialog(this,"Please Wait...",false);
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        if(connectionDetector.isConnectingToInternet()) {

            // Coming from an ended booking, the driver is put online straight away. avail is set
            // first because getParams reads it when the request is sent. setChecked(true) then
            // fires onCheckedChanged, which only sets firstcheckcall because it is still false.
            if(getIntent().getBooleanExtra("from_endbooking",false))
            {
                avail="1";
                driveravailable(true);
                switchCompat.setChecked(true);
            }
            else
            {
                // Only the id is posted (bval false), and the status in the reply's documents
                // array decides the toggle's starting state.
                driveravailable(false);
            }
        }
        else {
            AlertDialogManager alert=new AlertDialogManager();
            alert.showAlertButton(this,getString(R.string.nointernetmsg));
        }

        // StartGps runs whether or not the device is online.
        StartGps();
        setSlidingActionBarEnabled(false);
        sm = getSlidingMenu();
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sm.showSecondaryMenu();
            }
        });
        ((SeekBar) findViewById(R.id.range)).setOnSeekBarChangeListener(this);

        // The receiver stays registered until onDestroy.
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
     * On API 23 and above nothing happens unless PermissionUtility reports location permission.
     * The first pass creates the listener; later passes call gpsTrack, which needs that listener
     * to exist. Below API 23 the two-argument constructor is used on each call.
     */
    private void StartGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtility.LocationCheckPermission(this)) {

                if(fusedinstance)
                {
                    fusedlocation = new FusedLocationListener(this);
                    fusedinstance=false;
                }
                else
                {
                    gpsTrack();
                }

            }
        } else {
            fusedlocation = new FusedLocationListener(this,1);
        }
    }



/**
 * Posts the driver id to availability.json, adding available=avail only when bval is true; with
 * bval false the call works as a status read. A progress dialog covers the request and is hidden
 * on both success and error. Reply flags: "s" with bval false sets the toggle from
 * documents[0].status, "a" and "e" force the toggle off and show a message, and any other flag
 * changes nothing.
 */
private void driveravailable(final Boolean bval)
{
        pDialog.showProgressDialog();
    StringRequest stringRequest=new StringRequest(Request.Method.POST, Const.BASE_URL + "api/users/availability.json", new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            System.out.println("response="+response);
            System.out.println("bval="+String.valueOf(bval));
            pDialog.hideProgressDialog();
            try
            {
                // A reply that is not JSON or lacks a needed key throws JSONException and ends in
                // the error toast.
                JSONObject jobjres=new JSONObject(response).getJSONObject("response");
                if(jobjres.getString("flag").equalsIgnoreCase("s"))
                {

                    // Only a status read updates the toggle. A successful write leaves the toggle
                    // as it was set.
                    if(!bval)
                    {
                        JSONArray jarr=jobjres.getJSONArray("documents");
                        if(jarr.length()>0)
                        {
                            // setChecked(true) from an unchecked toggle fires onCheckedChanged,
                            // which then skips the write because firstcheckcall is false, and
                            // afterwards sets it true so later user taps are posted.
                            if(jarr.getJSONObject(0).getString("status").equalsIgnoreCase("yes"))
                            {
                                switchCompat.setChecked(true);
                            }
                            else
                            {
                                // When the toggle is already unchecked, setChecked(false) fires no
                                // change event. firstcheckcall is therefore set here so the user's
                                // next tap is posted.
                                firstcheckcall=true;
                                switchCompat.setChecked(false);
                            }

                        }

                    }

                }
                else if(jobjres.getString("flag").equalsIgnoreCase("a")){

                    // Unchecking a checked toggle here runs onCheckedChanged just as a user tap
                    // would.
                    switchCompat.setChecked(false);
                    AlertDialogManager alert=new AlertDialogManager();
                    alert.showAlertButton(DriverHomeActivity.this,getString(R.string.endcurrentbooking));

                }
                else if(jobjres.getString("flag").equalsIgnoreCase("e")){
                    switchCompat.setChecked(false);
                    AlertDialogManager alert=new AlertDialogManager();
                    alert.showToast(DriverHomeActivity.this,getString(R.string.errormsg));
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                AlertDialogManager alert=new AlertDialogManager();
                alert.showToast(DriverHomeActivity.this,getString(R.string.errormsg));
            }
            catch (Exception e){
                e.printStackTrace();
                AlertDialogManager alert=new AlertDialogManager();
                alert.showToast(DriverHomeActivity.this,getString(R.string.errormsg));

            }
        }
    },new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            pDialog.hideProgressDialog();
            new VolleyResponseError(DriverHomeActivity.this,error);
        }
    }){
        @Override
        protected Map<String, String>getParams(){
            // Volley calls this when it builds the request body, so avail is read at send time,
            // not at the moment driveravailable was called.
            System.out.println("paramss");
            Map<String, String> params = new HashMap<>();
            System.out.println("id="+sessionStorage.getUserId());
            System.out.println("avail="+avail);
            System.out.println("bval="+String.valueOf(bval));
            params.put("id", sessionStorage.getUserId());
            if(bval)
            {
                params.put("available", avail);
            }

            System.out.println("params="+params.toString());

            return params;
        };

    };
    // Never cached, so a status read is never served from a cached earlier reply.
    stringRequest.setShouldCache(false);
    AppController.getInstance().addToRequestQueue(stringRequest, "availability");
}

    /**
     * Fires for user taps and for every setChecked that changes the state. With a driver assigned
     * in the session, the toggle is forced off and an alert is shown. If the toggle was on, that
     * setChecked(false) re-enters this method once with isChecked false and takes the same branch.
     * The nested setChecked(false) then changes nothing, so the chain stops.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


        if (sessionStorage.getDriverAssigned()) {
            switchCompat.setChecked(false);
            AlertDialogManager alert=new AlertDialogManager();
            alert.showAlertButton(DriverHomeActivity.this,getString(R.string.endcurrentbooking));
        }
        else
        {
            System.out.println("firstcheckcall="+String.valueOf(firstcheckcall));
            // Gated so that the change code makes to show the starting state is not posted again;
            // see driveravailable.
            if(firstcheckcall)
            {
                System.out.println("isChecked="+isChecked);
                if (isChecked) {

                    // avail must be set before driveravailable, because its getParams reads it.
                    avail="1";
                    driveravailable(true);
                    // No listener exists while location permission is denied.
                    if (fusedlocation != null)
                        gpsTrack();
                } else {
                    avail="0";
                    driveravailable(true);
                    stopLocationUpdate();
                    if(connectionDetector.isConnectingToInternet())
                    {
                        ApiCall api=new ApiCall(this);
                        api.updatedriverlocation(0.0,0.0,false);
                    }
                    Firebase ref=new Firebase(Const.FIREBASE_URL);
                    ref.child("drivers/" + sessionStorage.getUserId()).removeValue();
                }
            }
            // Set after every pass, so from the second change onward each toggle change is posted.
            firstcheckcall=true;
            System.out.println("firstcheckcall1="+String.valueOf(firstcheckcall));


        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Const.CURRENTCLASS="home";
        // An online driver's updates, stopped in onPause, start again.
        if (switchCompat.isChecked() && fusedlocation != null && fusedlocation.mGoogleApiClient.isConnected())
            fusedlocation.startLocationUpdates();
    }

    /**
     * After the default back handling, moveTaskToBack(true) sends the whole task to the
     * background.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        moveTaskToBack(true);
    }

    /**
     * Shows the progress value as miles: progress 0 and 1 both show "1 mile", while 5 shows "5
     * miles". Here the value is only written to distancetxt.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // updated continuously as the user slides the thumb
        System.out.println("progress="+progress);
        if(progress>1)
            distancetxt.setText(progress+" miles");
        else
            distancetxt.setText("1 mile");


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // called when the user first touches the SeekBar
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Requires fusedlocation to be non-null. With the GPS provider off it calls settingsrequest.
     * With GPS on, updates start only if the Google API client is already connected; otherwise
     * this method does nothing.
     */
    public void gpsTrack() {
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            fusedlocation.settingsrequest();

        } else {
            if (fusedlocation.mGoogleApiClient.isConnected()) {
                fusedlocation.startLocationUpdates();
            }

        }
    }


    /**
     * Required by FusedLocationListener.LocationListener; this screen takes no action on it.
     */
    @Override
    public void Searching(Boolean bool) {

    }
    /**
     * Handles only request code 1. A grant in the first result creates the listener. A denial or
     * an empty result shows a toast and leaves fusedlocation as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fusedlocation = new FusedLocationListener(this);

                } else {
                    Toast.makeText(this, "Permission Denied, You cannot access location data", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop whenever the screen leaves the foreground, and onResume starts them again
        // while the driver is online.
        stopLocationUpdate();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (driverHomeActivity == this)
            driverHomeActivity = null;
        super.onDestroy();
    }

    /**
     * Null-guarded, so it can run before permission is granted or when no listener exists.
     */
    private void stopLocationUpdate() {
        if (fusedlocation!=null&&fusedlocation.mGoogleApiClient.isConnected()) {
            fusedlocation.stopLocationUpdates();
        }
    }


    /**
     * Acts on resultCode alone, whatever requestCode started the other activity. RESULT_OK puts
     * the driver online and RESULT_CANCELED puts the driver offline; each posts the new state and
     * sets the toggle. Any other result code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The first exception skips everything after it in this block, including the post
                // and the toggle change. A null fusedlocation ends the block at its first line.
                try {

                    if (fusedlocation.mGoogleApiClient.isConnected()) {
                        fusedlocation.startLocationUpdates();
                    } else {
                        // A client that is not connected is reconnected, and updates are not
                        // started here in that case.
                        fusedlocation.mGoogleApiClient.reconnect();
                    }
                    avail="1";
                    driveravailable(true);
                    switchCompat.setChecked(true);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case Activity.RESULT_CANCELED:
                avail="0";
                driveravailable(true);
                switchCompat.setChecked(false);
                break;
        }
    }

    /**
     * new Handler() binds to the looper of the thread that delivers this callback, and the
     * Runnable runs later on that thread. The catch covers only the posting, not the Runnable's
     * work. When online, each fix is also sent to the server as lat, lng and true.
     */
    @Override
    public void onReceiveLocation(Location location) {
        final Location finalLocation = location;
        Handler mainHandler = new Handler();
        try {
            System.out.println("onReceiveLocation");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    double lat = finalLocation.getLatitude();
                    double lng = finalLocation.getLongitude();
                    Firebase ref=new Firebase(Const.FIREBASE_URL);
                    Firebase createref=ref.child("drivers/" + sessionStorage.getUserId());
                    Map<String, Object> mapfirebase = new HashMap<String, Object>();
                    mapfirebase.put("lat", lat);
                    mapfirebase.put("lng", lng);
                    // created is the current epoch time in milliseconds, stored as a Double.
                    mapfirebase.put("created", Double.valueOf(Calendar.getInstance().getTimeInMillis()));

                    // setValue replaces the whole node, so only the latest fix is kept there.
                    // onCheckedChanged deletes the node when the driver goes offline.
                    createref.setValue(mapfirebase);
                    System.out.println("lat="+lat);
                    System.out.println("lng="+lng);



                    if(connectionDetector.isConnectingToInternet())
                    {
                        ApiCall api= new ApiCall(DriverHomeActivity.this);
                        api.updatedriverlocation(lat,lng,true);
                    }



                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
