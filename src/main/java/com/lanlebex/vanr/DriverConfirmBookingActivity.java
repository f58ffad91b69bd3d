/*
 * Shows a delivery booking offered to a driver and lets the driver accept or decline it, while
 * feeding the driver's location to Firebase. onCreate fetches the booking whose id is held in
 * SessionStorage and fills the labels and images from the response. The response also sets
 * confirmBookingModel, which the accept and parcel-image handlers read afterwards. StartGps,
 * gpsTrack, onRequestPermissionsResult and onActivityResult share fusedlocation and fusedinstance
 * to start location updates. Each location received is written to Firebase only while the session
 * marks the driver as assigned.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.ConfirmBookingModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ApiCall;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.CommonFunc;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.FusedLocationListener;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.PermissionUtility;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.firebase.client.Firebase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives fixes through FusedLocationListener.LocationListener and finish callbacks through
 * ApiCall.FinishInterface, so an ApiCall built with this activity can close it through
 * Activityfinish.
 */
public class DriverConfirmBookingActivity extends BaseActivity implements FusedLocationListener.LocationListener, ApiCall.FinishInterface {
    /**
     * onRequestPermissionsResult acts only on this request code; results that arrive under any
     * other code are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    TextView van_name,distancetxt,created, price, advancetxt,picktxt,
            droptxt,itemnumtxt,itemtypetxt,vantypetxt,lenghttxt,widthtxt,
            heighttxt,weighttxt,commentstxt,usertxt,specifictimetxt,durationtxt;
    ImageView vanimg,mapimg,userimg,imvPackage;
    SessionStorage sessionStorage;
    LocationManager manager;
    ConfirmBookingModel confirmBookingModel;
    SlidingMenu sm;
    private LinearLayout llParcelImage;
    /**
     * fusedinstance starts true and turns false once a listener exists, which makes StartGps call
     * gpsTrack instead of building another listener.
     */
    Boolean marshmallow=false,fusedinstance=true;
    /**
     * Stays null until StartGps or a permission grant creates it; gpsTrack and onActivityResult
     * both dereference it.
     */
    FusedLocationListener fusedlocation;

    public DriverConfirmBookingActivity(int titleRes) {
        super(titleRes);
    }
    public DriverConfirmBookingActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_confirm_booking);
        CommonFunc cf=new CommonFunc(DriverConfirmBookingActivity.this);
        cf.LollipopBackHandle();
        // Firebase's Android client needs this context before the Firebase references in
        // onReceiveLocation are created.
        Firebase.setAndroidContext(DriverConfirmBookingActivity.this);

        llParcelImage= findViewById(R.id.llParcelImage);
        price=(TextView)findViewById(R.id.price);
        advancetxt=(TextView)findViewById(R.id.advancetxt);
        distancetxt=(TextView)findViewById(R.id.distancetxt);
        durationtxt=(TextView)findViewById(R.id.durationtxt);
        itemnumtxt=(TextView)findViewById(R.id.itemnumtxt);
        itemtypetxt=(TextView)findViewById(R.id.itemtypetxt);
        vantypetxt=(TextView)findViewById(R.id.vantypetxt);
        lenghttxt=(TextView)findViewById(R.id.lenghttxt);
        widthtxt=(TextView)findViewById(R.id.widthtxt);
        heighttxt=(TextView)findViewById(R.id.heighttxt);
        weighttxt=(TextView)findViewById(R.id.weighttxt);
        commentstxt=(TextView)findViewById(R.id.commentstxt);
        usertxt=(TextView)findViewById(R.id.usertxt);
        picktxt=(TextView)findViewById(R.id.picktxt);
        droptxt=(TextView)findViewById(R.id.droptxt);
        van_name=(TextView)findViewById(R.id.van_name);
        created=(TextView)findViewById(R.id.created);
        specifictimetxt=(TextView)findViewById(R.id.specifictimetxt);
        vanimg=(ImageView)findViewById(R.id.vanimg);
        mapimg=(ImageView)findViewById(R.id.mapimg);
        imvPackage = findViewById(R.id.imvPackage);
        userimg=(ImageView)findViewById(R.id.userimg);


        // These must be set before bookingview and StartGps run below, since both read them.
        sessionStorage=new SessionStorage(DriverConfirmBookingActivity.this);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        setSlidingActionBarEnabled(true);
        sm=getSlidingMenu();


        // With no connection the booking is never requested, so the labels stay empty and
        // confirmBookingModel stays null.
        if(connectionDetector.isConnectingToInternet())
            bookingview(sessionStorage.getBookingId());
        else
            new AlertDialogManager().showAlertButton(DriverConfirmBookingActivity.this, getString(R.string.nointernetmsg));

        // Runs whether or not the booking request was sent.
        StartGps();

        ImageView thumnb=(ImageView)findViewById(R.id.userthumbimg);
        // The thumbnail is loaded only when a path is stored, because Picasso rejects an empty
        // path.
        if(!sessionStorage.getProfileTumnb72().isEmpty())
            Picasso.with(DriverConfirmBookingActivity.this)
                    .load(sessionStorage.getProfileTumnb72())
                    .transform(new BitmapBorderTransformation(0,12,Color.WHITE)).into(thumnb);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connectionDetector.isConnectingToInternet()) {

                    // With the GPS provider off, a tap reruns StartGps and assigns nothing, so the
                    // driver has to enable GPS before accepting takes effect.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        StartGps();
                    } else if (confirmBookingModel != null) {
                        ApiCall apiCall = new ApiCall(DriverConfirmBookingActivity.this);
                        // confirmBookingModel is set only by the booking response. A tap before
                        // that response arrives, or after it failed, does nothing.
                        apiCall.assigndriver(confirmBookingModel.getBooking_type());
                    }
                }
                else
                    new AlertDialogManager().showAlertButton(DriverConfirmBookingActivity.this,getString(R.string.nointernetmsg));
            }
        });
        // Decline and back behave the same way: onBackPressed replaces the driver home screen,
        // then this screen is finished.
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    onBackPressed();
                    finish();

            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                finish();
            }
        });
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sm.showSecondaryMenu();
            }
        });
        imvPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen viewer only when the booking has a parcel image, passing
                // its path under the "extra_path" key.
                if(!confirmBookingModel.getParcel_image().isEmpty()){
                    Intent intent=new Intent(DriverConfirmBookingActivity.this, ImageFullViewScreenActivity.class);
                    intent.putExtra("extra_path",confirmBookingModel.getParcel_image());
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * On API 23 and above nothing happens unless the location permission check passes. The first
     * passing call creates the listener, and later calls go to gpsTrack. Below API 23 every call
     * builds a new listener, for example on each accept tap while GPS is off.
     */
    private void StartGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            marshmallow=true;
            if (PermissionUtility.LocationCheckPermission(DriverConfirmBookingActivity.this)) {
                if(fusedinstance){
                    fusedlocation = new FusedLocationListener(DriverConfirmBookingActivity.this, 1);
                    fusedinstance=false;
                }
                else
                    gpsTrack();
            }
        }
        else{
            marshmallow=false;
            fusedlocation = new FusedLocationListener(DriverConfirmBookingActivity.this, 1);
        }
    }

    /**
     * Sends a GET for one booking id through the shared Volley queue. The progress dialog stays up
     * until either the success or the error listener hides it.
     */
    private void bookingview(String bid) {
        final Progressdialog pd=new Progressdialog(DriverConfirmBookingActivity.this,"Please Wait...",true);
        pd.showProgressDialog();
        StringRequest postRequest = new StringRequest(Request.Method.GET, Const.bookingsView(bid),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        pd.hideProgressDialog();
                        // This assignment is what enables the accept button and the parcel-image
                        // tap.
                        confirmBookingModel= JsonParse.getConfirmBooking(response);

                        // Each optional field shows N/A when its value is empty or is the text
                        // "null" in any letter case.
                        if (!confirmBookingModel.getNumbers().isEmpty()&&!confirmBookingModel.getNumbers().equalsIgnoreCase("null"))
                        itemnumtxt.setText("NUMBER OF ITEMS: " + confirmBookingModel.getNumbers());
                        else
                            itemnumtxt.setText("NUMBER OF ITEMS: N/A");

                        if (!confirmBookingModel.getType().isEmpty()&&!confirmBookingModel.getType().equalsIgnoreCase("null"))
                            itemtypetxt.setText("ITEM TYPE: " + confirmBookingModel.getType());
                        else
                            itemtypetxt.setText("ITEM TYPE: N/A");

                        if (!confirmBookingModel.getVantype().isEmpty()&&!confirmBookingModel.getVantype().equalsIgnoreCase("null"))
                            vantypetxt.setText("VAN TYPE: " + confirmBookingModel.getVantype());
                        else
                            vantypetxt.setText("VAN TYPE: N/A");

                        if (!confirmBookingModel.getLength().isEmpty()&&!confirmBookingModel.getLength().equalsIgnoreCase("null"))
                            lenghttxt.setText("LENGTH: " + confirmBookingModel.getLength());
                        else
                            lenghttxt.setText("LENGTH: N/A");

                        if (!confirmBookingModel.getWidth().isEmpty()&&!confirmBookingModel.getWidth().equalsIgnoreCase("null"))
                            widthtxt.setText("WIDTH: " + confirmBookingModel.getWidth());
                        else
                            widthtxt.setText("WIDTH: N/A");

                        if (!confirmBookingModel.getHeight().isEmpty()&&!confirmBookingModel.getHeight().equalsIgnoreCase("null"))
                            heighttxt.setText("HEIGHT: " + confirmBookingModel.getHeight());
                        else
                            heighttxt.setText("HEIGHT: N/A");

                        if (!confirmBookingModel.getWeight().isEmpty()&&!confirmBookingModel.getWeight().equalsIgnoreCase("null"))
                            weighttxt.setText("WEIGHT: " + confirmBookingModel.getWeight());
                        else
                            weighttxt.setText("WEIGHT: N/A");
                        if (!confirmBookingModel.getComments().isEmpty()&&!confirmBookingModel.getComments().equalsIgnoreCase("null"))
                            commentstxt.setText("COMMENTS: " + confirmBookingModel.getComments());
                        else
                            commentstxt.setText("COMMENTS: N/A");
                        van_name.setText(confirmBookingModel.getVantype());
                        usertxt.setText(confirmBookingModel.getCustomername());
                        // Shows the driver's commission after a pound sign, not the customer's
                        // price.
                        price.setText("\u00A3" + confirmBookingModel.getDrivers_comm());
                        // Booking type "2" is shown as an advance booking with its specific
                        // delivery time and scheduled date and time. Any other type is shown as
                        // immediate, with its date passed through
                        // HistoryDetailsActivity.ConvertSecondsToFormattedDate.
                        if(confirmBookingModel.getBooking_type().equals("2")){
                            specifictimetxt.setText("Specific Delivery Time: " + confirmBookingModel.getSpecific_time());
                            created.setText(confirmBookingModel.getScheduled_date()+" "+confirmBookingModel.getScheduled_time());
                            advancetxt.setText("(Advance Booking)");
                        }
                        else {
                            advancetxt.setText("IMMEDIATELY");
                            created.setText(HistoryDetailsActivity.ConvertSecondsToFormattedDate(confirmBookingModel.getDate()));
                        }

                        if(!confirmBookingModel.getCustomerimg().isEmpty()){
                            Picasso.with(DriverConfirmBookingActivity.this).load(confirmBookingModel.getCustomerimg())
                                    .transform(new BitmapBorderTransformation(0,12,Color.WHITE)).into(userimg);
                        }
                        if(!confirmBookingModel.getVanimg().isEmpty()){
                            Picasso.with(DriverConfirmBookingActivity.this).load(confirmBookingModel.getVanimg())
                                    .into(vanimg);
                        }
                        if(!confirmBookingModel.getMaplink().isEmpty())
                        {
                            Picasso.with(DriverConfirmBookingActivity.this).load(confirmBookingModel.getMaplink())
                                    .into(mapimg);
                        }

                        if (!confirmBookingModel.getParcel_image().isEmpty()) {
                            llParcelImage.setVisibility(View.VISIBLE);
                            // A parcel image that fails to load hides its whole container instead
                            // of leaving an empty frame.
                            Picasso.with(DriverConfirmBookingActivity.this)
                                    .load(confirmBookingModel.getParcel_image())
                                    .into(imvPackage, new Callback.EmptyCallback() {
                                @Override
                                public void onError() {
                                    llParcelImage.setVisibility(View.GONE);
                                }
                            });
                        } else llParcelImage.setVisibility(View.GONE);

                        // Joins every pickup address with a blank line after each one. For
                        // addresses A and B this gives "A\n\nB\n\n". An empty list leaves the
                        // label empty.
                        String temppick="";
                        for(int i=0;i<confirmBookingModel.getPicklist().size();i++)
                        {
                            temppick+=confirmBookingModel.getPicklist().get(i).get("address")+"\n\n";
                        }
                        picktxt.setText(temppick);

                        String tempdrop="";
                        for(int i=0;i<confirmBookingModel.getDroplist().size();i++)
                        {
                            tempdrop+=confirmBookingModel.getDroplist().get(i).get("address")+"\n\n";
                        }
                        droptxt.setText(tempdrop);

                        // DecimalFormat keeps at most two fraction digits, drops trailing zeros
                        // and uses the locale's grouping.
                        DecimalFormat df = new DecimalFormat();
                        df.setMaximumFractionDigits(2);
                        // Converts metres to miles by multiplying by 0.000621371. A distance of
                        // "5000" gives 3.106855, shown as "Distance: 3.11 miles".
                        distancetxt.setText("Distance: "+df.format((Float.parseFloat(confirmBookingModel.getTotalDistance())*0.000621371))+" miles");
                        // Integer division truncates seconds to whole minutes, so "150" shows
                        // "Duration: 2 mins".
                        durationtxt.setText("Duration: "+Integer.parseInt(confirmBookingModel.getTotalDuration())/60+" mins");

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.hideProgressDialog();
                        // On failure the error goes to VolleyResponseError and confirmBookingModel
                        // keeps its previous value.
                        new VolleyResponseError(DriverConfirmBookingActivity.this, error);

                    }
                })
        {

        };
        // The request is not cancelled if the activity closes first.
        AppController.getInstance().addToRequestQueue(postRequest, "string_req");
    }
    /**
     * With GPS off, the listener's settingsrequest is called. With GPS on, updates start only if
     * the Google API client is already connected, and nothing happens otherwise.
     */
    public void gpsTrack()
    {
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fusedlocation.settingsrequest();
        }
        else {
            System.out.println("isconnected="+fusedlocation.mGoogleApiClient.isConnected());
            if (fusedlocation.mGoogleApiClient.isConnected()) {
                fusedlocation.startLocationUpdates();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // On a denial only a toast is shown, so fusedinstance stays true and the next permitted
        // StartGps call creates the listener.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // On a grant a new listener is created, and later StartGps calls reuse it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    fusedlocation = new FusedLocationListener(DriverConfirmBookingActivity.this,1);
                    fusedinstance=false;


                } else {
                    // Permission Denied
                    Toast.makeText(DriverConfirmBookingActivity.this, "Permission Denied, You cannot access location data", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * new Handler() binds to the looper of the calling thread, so run executes later on that
     * thread. The try block covers only the post, not the body of run.
     */
    @Override
    public void onReceiveLocation(final Location location) {
        Handler uiHandler = new Handler();
        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    double lat = location.getLatitude();
                    double log = location.getLongitude();
                    // While the driver is not assigned, fixes are dropped and nothing is sent.
                    if(sessionStorage.getDriverAssigned())
                    {
                        Firebase firebase = new Firebase(Const.FIREBASE_URL);
                        Firebase driver = firebase.child("drivers/" + sessionStorage.getUserId());
                        Firebase ref = firebase.child("booking/" + sessionStorage.getBookingId());
                        // One map goes to two nodes, drivers/<userId> and booking/<bookingId>.
                        // setValue replaces whatever each node held, so only the latest fix
                        // remains.
                        Map<String, Double> map = new HashMap();
                        map.put("lat", lat);
                        map.put("lng", log);
                        // The map holds only Doubles, so the millisecond timestamp is stored as a
                        // double.
                        map.put("created", (double) Calendar.getInstance().getTimeInMillis());
                        driver.setValue(map);
                        ref.setValue(map);

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode alone, so any request code returning RESULT_OK starts updates. If
        // the client is connected, updates start; otherwise it reconnects.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The catch also absorbs a null fusedlocation when no listener has been created
                // yet.
                try {
                    if (fusedlocation.mGoogleApiClient.isConnected()) {
                        fusedlocation.startLocationUpdates();
                    } else {
                        fusedlocation.mGoogleApiClient.reconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case Activity.RESULT_CANCELED:
                System.out.println("cancel=");
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared Const.CURRENTCLASS value each time this screen resumes.
        Const.CURRENTCLASS ="";
    }
    /**
     * After the default back handling, finishes the DriverHomeActivity instance held in its static
     * field, if any, and starts DriverHomeActivity again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(DriverHomeActivity.driverHomeActivity!=null)
            DriverHomeActivity.driverHomeActivity.finish();
        Intent intent=new Intent(DriverConfirmBookingActivity.this,DriverHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }
    @Override
    public void Searching(Boolean searched) {

    }

    /**
     * Called through ApiCall.FinishInterface and closes this screen.
     */
    @Override
    public void Activityfinish() {
        finish();
    }
}
