/*
 * Shows a booking's multi-stop route on a Google map and can follow the assigned driver live. The
 * route comes from parallel coordinate and pin lists in the launching Intent, fetched one
 * directions leg at a time. onCreate reads the extras and asks for the map, and onMapReady
 * configures it. Once tiles load, the first leg is requested, and each directions response
 * requests the next pair, using listcounter as the shared cursor. Route legs and Firebase driver
 * positions both widen one bounds builder that the camera fits. The end-booking button posts a
 * status update and, on success, restarts DriverHomeActivity in a fresh task.
 */
package com.lanlebex.vanr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.Call;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.PolylineDraw;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SnapshotReadyCallback with an empty body; captureScreen hands the map its own
 * anonymous callback instead of this one.
 */
public class DrawRouteActivity extends BaseActivity implements GoogleMap.SnapshotReadyCallback,OnMapReadyCallback {
    private GoogleMap googleMap;
    /**
     * Holds every point included so far, from route leg ends and from each driver position. It is
     * never reset, so the fitted area only grows.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Filled as responses arrive: leg starts whose pin is 1 go here, and so does the final stop if
     * its pin is 1. sendIntent hands the list to VanListActivity.
     */
    ArrayList pickuplist;
    /**
     * Receives leg starts whose pin is 2, plus the final stop when its pin is anything other than
     * 1.
     */
    ArrayList droplist;
    /**
     * latitudelist, longitudelist and pin are parallel: index i of each describes stop i.
     * getDirection reads index listcounter and listcounter+1, so all three must have the same
     * length.
     */
    ArrayList latitudelist;
    ArrayList longitudelist;
    ArrayList pin;
    Progressdialog pd ;

    SessionStorage sessionStorage;
    SlidingMenu sm;
    private com.google.android.gms.maps.MapFragment mapView;
    private String tag_json_obj = "jobj_req";
    /**
     * Index of the start stop of the leg being fetched. It rises by one per successful directions
     * response and is never reset.
     */
    private int listcounter=0;
    ArrayList<DeliveryQuoteModel> deliveryQuoteModelArrayList = new ArrayList<DeliveryQuoteModel>();
    /**
     * Running sum of PolylineDraw.getDistance over all drawn legs, passed on by sendIntent.
     */
    int distance =0 ;
    //firebase
    Firebase dbRef;
    /**
     * The single live driver marker; each Firebase update removes it and adds a new one.
     */
    Marker driverMarker=null;
    /**
     * Acts as the tracking on/off flag: it is non-null after showdriverlocation and nulled when
     * the toggle stops tracking.
     */
    ValueEventListener driverListener;
    /**
     * Navigation URI opened by the map button. It stays empty until the first leg request and is
     * then overwritten by each leg origin or by a marker's navigation action.
     */
    String q = "";
    View parentLayout=null;
    /**
     * Passes the title resource through to BaseActivity; the no-argument form below uses the
     * sliding-bar title.
     */
    public DrawRouteActivity(int titleRes) {
        super(titleRes);
    }
    public DrawRouteActivity() {
        super(R.string.title_bar_slide);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_route);

        // The map arrives asynchronously in onMapReady, so googleMap is null until then and
        // nothing may draw on it earlier.
        mapView = (com.google.android.gms.maps.MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapView.getMapAsync(this);
        setSlidingActionBarEnabled(true);
        sm = getSlidingMenu();
        // With TOUCHMODE_NONE, swiping cannot open the sliding menu, leaving the menu button as
        // the way to show the secondary menu.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        parentLayout =  findViewById(R.id.xCLMain);

        //firebase start
        Firebase.setAndroidContext(this);

        // Listens on the drivers/<driverid> node. Java string concatenation turns a missing extra
        // into the literal path segment null.
        dbRef = new Firebase(Const.FIREBASE_URL + "drivers/"+getIntent().getStringExtra("driverid"));

        System.out.println("bookid="+getIntent().getStringExtra("bookingid"));
        System.out.println("driverid="+getIntent().getStringExtra("driverid"));
        System.out.println("driverid="+getIntent().getStringExtra("driverid"));
        //firebase end


        sessionStorage = new SessionStorage(this);
        pickuplist = new ArrayList();
        droplist = new ArrayList();
        // The three lists need at least two entries, or the first getDirection call in onMapLoaded
        // fails on index listcounter+1.
        latitudelist =getIntent().getParcelableArrayListExtra("latitudelist");
        longitudelist = getIntent().getParcelableArrayListExtra("longitudelist");
        pin = getIntent().getParcelableArrayListExtra("pin");
        // A single dialog instance, shown and hidden only by updateBookingStatus.
        pd = new Progressdialog(DrawRouteActivity.this, "Please Wait...", true);

        RelativeLayout secondtoplayout=   (RelativeLayout) findViewById(R.id.secondtoplayout);
        TextView headertxt = (TextView) findViewById(R.id.headertxt);
        // The home extra defaults to false, so the second top bar is visible unless the caller
        // sets it.
        if(getIntent().getBooleanExtra("home",false)==true){
            secondtoplayout.setVisibility(View.GONE);
        }else{
            secondtoplayout.setVisibility(View.VISIBLE);
        }


        // A missing bookingviewid extra renders as BOOKING:null through string concatenation.
        headertxt.setText("BOOKING:"+getIntent().getStringExtra("bookingviewid"));

        ImageView userthumbimg = (ImageView) findViewById(R.id.userthumbimg);
        // Loads the profile thumbnail only when a non-empty URL is stored; otherwise the layout's
        // own image stays.
        if(!sessionStorage.getProfileTumnb72().isEmpty()) {
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userthumbimg);
        }
        findViewById(R.id.endbooking).setOnClickListener(new  View.OnClickListener(){

            @Override
            public void onClick(View view)
            {
                // Ending is allowed only when the caller passed endbookingcheck=true. It also
                // needs a connection, or only an alert is shown and nothing is sent.
                if( getIntent().getBooleanExtra("endbookingcheck",false)==true){
                    if(connectionDetector.isConnectingToInternet()) {
                        updateBookingStatus();
                    }else{
                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                        alertDialogManager.showAlertButton(DrawRouteActivity.this,getString(R.string.nointernetmsg));
                    }
                }else{
                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                    alertDialogManager.showAlertButton(DrawRouteActivity.this,"Complete Goods Unload to end booking");

                }
            }
        });

        findViewById(R.id.xFbGoogleMap).setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Before the first leg request q is empty, so tapping does nothing; afterwards it
                // opens the stored navigation URI.
                if(!q.isEmpty()) {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(q));
                    startActivity(i);
                }
            }
        });

        findViewById(R.id.backicon).setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // A tap starts tracking when it is off (also after it started by itself), otherwise stops
        // it and removes the marker.


        findViewById(R.id.driverlocationtoggle).setOnClickListener(new  View.OnClickListener(){

            @Override
            public void onClick(View view)
            {

                if(driverListener == null) {
                    showdriverlocation();
                }else{
                    // Detaching the listener first means no later update redraws a marker after
                    // tracking is switched off. The driverMarker reference is kept, and the next
                    // update removes it before drawing.
                    dbRef.removeEventListener(driverListener);
                    driverListener = null;
                    if(driverMarker!=null){
                        driverMarker.remove();
                    }
                }
            }
        });
        findViewById(R.id.back).setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
               finish();

            }
        });

        findViewById(R.id.menu).setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
                sm.showSecondaryMenu();
            }
        });

        findViewById(R.id.call).setOnClickListener(new  View.OnClickListener(){
            @Override
            public void onClick(View view)
            {
               // Hands the phone extra to the Call helper; the call happens inside that class.
               new Call(DrawRouteActivity.this,getIntent().getStringExtra("phone"));
            }
        });
        System.out.println("booking_status="+getIntent().getStringExtra("booking_status"));

    }

    /**
     * Registers a Firebase value listener and stores it in driverListener so the toggle can detach
     * it. Firebase delivers the current value first and then every change, and each delivery
     * replaces the marker and refits the camera.
     */
    private void showdriverlocation() {
        System.out.println("showdriverlocation=");
        driverListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The old marker goes before the null check, so a node that disappears leaves no
                // driver marker on the map.
                if(driverMarker!=null){
                    driverMarker.remove();
                }
                System.out.println("dataSnapshot="+dataSnapshot);
                System.out.println("dataSnapshot="+"");
                if(dataSnapshot.getValue()!=null){
                    System.out.println("data="+dataSnapshot);

                    System.out.println("getChildren="+dataSnapshot.getChildren());

                    System.out.println("lat="+dataSnapshot.child("lat").getValue().toString());
                    System.out.println("lng="+dataSnapshot.child("lng").getValue().toString());
                    // Both lat and lng children must be present. Parsing their string form accepts
                    // either numeric or numeric-string values; for example "51.5" becomes 51.5.
                    double lat = Double.valueOf(dataSnapshot.child("lat").getValue().toString());
                    double lng = Double.valueOf(dataSnapshot.child("lng").getValue().toString());

                    driverMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(lat,lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_arrow_pointer)));

                    // Each position is added to the shared builder, so the camera keeps the whole
                    // route and every past driver position in view, not just the latest.
                    builder.include(new LatLng(lat,lng));
                    // The 100 is padding in pixels around the fitted bounds.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                    googleMap.animateCamera(cu);

                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * Writes a JPEG of the map to VANR/<epoch millis>.jpg under external storage. This method does
     * not create the folder; if it is absent, FileOutputStream throws and the exception is only
     * printed.
     */
    public void captureScreen() {
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                String path = Environment.getExternalStorageDirectory().toString()+"/VANR/"+System.currentTimeMillis()+".jpg";

                File imageFile = new File(path);

                FileOutputStream fout;
                try {

                    fout = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                    fout.flush();
                    fout.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        googleMap.snapshot(callback);
    }

    /**
     * Draws the view at its current laid-out size into an ARGB_8888 bitmap. A view with zero width
     * or height makes Bitmap.createBitmap throw.
     */
    public Bitmap screenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Captures the whole window through the decor view's drawing cache and stores it as a JPEG in
     * the VANR folder, creating that folder first when it is missing.
     */
    private void takeScreenshot() {
        Date now = new Date();
        android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            // image path on external storage
            File folder = new File(Environment.getExternalStorageDirectory(), "VANR");

            if (!folder.exists()) {
                // have the object build the directory structure, if needed.
                folder.mkdirs();
            }
            // The file name uses Date.toString, so it depends on the device locale and time zone.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/VANR/" + now + ".jpg";

            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // The cache bitmap is copied before the cache is disabled, because disabling it
            // releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    /**
     * Posts the booking id with booking_status 5. The progress dialog is hidden on both success
     * and error. On a case-insensitive "s" flag it clears the driver-assigned session flag and
     * leaves for DriverHomeActivity. Any other flag or a parse failure keeps the user here.
     */
    private void updateBookingStatus() {
        pd.showProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/updateBookingStatus.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response=" + response);
                        pd.hideProgressDialog();
                        try {
                            JSONObject jresult = new JSONObject(response);
                            JSONObject jresponse = jresult.getJSONObject("response");

                            if (jresponse.getString("flag").equalsIgnoreCase("s")) {
                                final Intent i;
                                sessionStorage.setDriverAssigned(false);
                                i = new Intent(DrawRouteActivity.this, DriverHomeActivity.class);
                                // NEW_TASK with CLEAR_TASK makes DriverHomeActivity the only
                                // activity in a new task, so Back cannot return to this finished
                                // route screen.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);

                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.hideProgressDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Volley calls getParams when it builds the body, so the extras are read at send
                // time.
                params.put("id",getIntent().getStringExtra("bookingid"));
                params.put("booking_status", "5");

                return params;
            }

        };
        // Tagged string_req in the app-wide queue, unlike directions requests, which use
        // tag_json_obj.
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");
    }

    /**
     * Packs everything gathered from the directions responses for VanListActivity. The lists fill
     * only as responses arrive, so calling this before the chain finishes passes partial data.
     */
    public void sendIntent(Boolean schedule){
        Intent i = new Intent(DrawRouteActivity.this,VanListActivity.class);
        i.putParcelableArrayListExtra("pickuplist",pickuplist);
        i.putParcelableArrayListExtra("droplist",droplist);
        i.putExtra("deliveryQuoteModelArrayList",deliveryQuoteModelArrayList);
        i.putExtra("latitudelist", latitudelist);
        i.putExtra("longitudelist", longitudelist);
        i.putExtra("pin",pin);
        i.putExtra("distance",distance);
        i.putExtra("schedule",schedule);
        startActivity(i);
    }

    /**
     * Fetches one driving leg from point A to point B and processes it as leg listcounter. On
     * success it calls itself for the next pair, which chains the whole route sequentially. q is
     * set to this leg's origin, so after the chain it points at the last leg's start.
     */
    public void getDirection(Object latitudeA, Object longtideA, Object latitudeB,
                             Object longtideB) {
        // A fresh style object per call, so each leg becomes its own polyline of width 8.
        PolylineOptions rectLine = new PolylineOptions().width(8.0F).color(
                Color.parseColor("#5D31CE")).geodesic(true);

        String url = Const.DIRECTION_URL + "origin="
                + latitudeA + "," + longtideA + "&destination=" + latitudeB + ","
                + longtideB + "&mode=driving&sensor=true&key="+"YOUR_GOOGLE_API_KEY";

        q = "google.navigation:q="+latitudeA+","+longtideA;

        System.out.println("api="+url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // JsonParse turns the directions JSON into the leg's points, addresses, end
                // coordinates, distance and duration.
                PolylineDraw polylineDraw =   new JsonParse().RouteDraw(response);

                // One entry per leg, describing its start stop; its pin comes from the same index
                // in the pin list.
                DeliveryQuoteModel deliveryQuoteModel = new DeliveryQuoteModel();
                deliveryQuoteModel.setAddress(polylineDraw.getStartaddress());
                deliveryQuoteModel.setDistance(polylineDraw.getDistance());
                deliveryQuoteModel.setDuration(polylineDraw.getDuration());
                deliveryQuoteModel.setLatitude(polylineDraw.getStarlat()+"");
                deliveryQuoteModel.setLongitude(polylineDraw.getStartlong()+"");
                deliveryQuoteModel.setPin(Integer.parseInt(pin.get(listcounter).toString()));

                deliveryQuoteModelArrayList.add(deliveryQuoteModel);

                System.out.println("listcounter"+listcounter);
                System.out.println("pin"+pin.get(listcounter));
                distance += polylineDraw.getDistance();
                builder.include(new LatLng(polylineDraw.getStarlat(), polylineDraw.getStartlong()));
                builder.include(new LatLng(polylineDraw.getEndlat(), polylineDraw.getEndlong()));

                googleMap.addPolyline(rectLine.addAll(polylineDraw.getPolyline()));
                BitmapDescriptor icon = null;
                // Pin 1 gives a blue marker and a pickup entry, and pin 2 a green marker and a
                // drop entry. Any other value leaves icon null, which Maps draws as the default
                // marker, and adds to neither list.
                if(Integer.parseInt(pin.get(listcounter).toString())==1){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_blue);
                    pickuplist.add(polylineDraw.getStartaddress());
                }else if(Integer.parseInt(pin.get(listcounter).toString())==2){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
                    droplist.add(polylineDraw.getStartaddress());
                }
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(polylineDraw.getStarlat(), polylineDraw.getStartlong())).icon(icon).title(polylineDraw.getDuration() / 60 + " mins"));
                // Worked example with three stops: the first response makes listcounter 1, the end
                // check fails, and leg 1→2 is requested. The second response makes it 2, equal to
                // size-1, so the final stop is marked and no further request is made.
                listcounter++;

                System.out.println("listcounter"+listcounter);
                System.out.println("latitudelist.size()"+latitudelist.size());
                System.out.println("pin.size()"+ pin.get(pin.size() - 1));

                // last leg: also mark the final destination
                if(listcounter==latitudelist.size()-1) {
                    System.out.println("ifff");
                    BitmapDescriptor icon1 = null;
                    // Unlike leg starts, the final stop treats every pin value other than 1 as a
                    // drop.
                    if(Integer.parseInt(pin.get(pin.size() - 1).toString())==1) {
                        pickuplist.add(polylineDraw.getEndaddress());
                        icon1 = BitmapDescriptorFactory.fromResource(R.drawable.pin_blue);
                    }else{
                        droplist.add(polylineDraw.getEndaddress());
                        icon1 = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
                    }
                    DeliveryQuoteModel deliveryQuoteModel1 = new DeliveryQuoteModel();
                    deliveryQuoteModel1.setAddress(polylineDraw.getEndaddress());
                    // The final stop starts no leg, so it carries zero distance and duration, and
                    // its marker title is always 0 mins.
                    deliveryQuoteModel1.setDistance(0);
                    deliveryQuoteModel1.setDuration(0);
                    deliveryQuoteModel1.setLatitude(polylineDraw.getEndlat()+"");
                    deliveryQuoteModel1.setLongitude(polylineDraw.getEndlong()+"");
                    deliveryQuoteModel1.setPin(Integer.parseInt(pin.get(pin.size() - 1).toString()));

                    deliveryQuoteModelArrayList.add(deliveryQuoteModel1);

                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(polylineDraw.getEndlat(), polylineDraw.getEndlong())).icon(icon1).title(0 / 60 + " mins"));


                }
                // Refits after every leg, so the camera widens progressively as the route draws.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                googleMap.animateCamera(cu);

                // request the next leg until all points are connected
                if((latitudelist.size()-1)!=listcounter)
                getDirection(latitudelist.get(listcounter),
                        longitudelist.get(listcounter),
                        latitudelist.get(listcounter+1),
                        longitudelist.get(listcounter+1)
                );

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed leg stops the chain: later legs are never requested and listcounter
                // stays on the failed leg.
                new AlertDialogManager().showAlertButton(DrawRouteActivity.this,getString(R.string.errormsg));
            }
        }) {

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }
    @Override
    protected void onResume() {
        super.onResume();


        // Clears the app-wide CURRENTCLASS marker whenever this screen comes to the front.
        Const.CURRENTCLASS="";

    }

    /**
     * Stores the map and configures it. Route drawing waits for the loaded callback, because a
     * newLatLngBounds camera update needs a map that has finished layout.
     */
    @Override
    public void onMapReady(GoogleMap googleMap_) {
        googleMap = googleMap_;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Enabling the my-location layer requires a granted location permission; without one, Maps
        // throws a SecurityException.
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // When offline, no leg is fetched and nothing retries later, so the map stays
                // without a route.
                if(connectionDetector.isConnectingToInternet()) {
                    getDirection(latitudelist.get(listcounter),
                            longitudelist.get(listcounter),
                            latitudelist.get(listcounter+1),
                            longitudelist.get(listcounter+1)
                    );

                }else{
                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                    alertDialogManager.showAlertButton(DrawRouteActivity.this,getString(R.string.nointernetmsg));
                }

                System.out.println("booking_status="+getIntent().getStringExtra("booking_status"));
                // Live driver tracking starts by itself only for booking_status "2" or "4", unless
                // a tap already started it. The extra is read without a null check.
                if(driverListener == null && (getIntent().getStringExtra("booking_status").equalsIgnoreCase("2") ||
                        getIntent().getStringExtra("booking_status").equalsIgnoreCase("4"))){
                    showdriverlocation();
                }
            }
        });

        // Tapping any marker, whether route stop or driver, offers navigation to it. Returning
        // false keeps Maps' default behaviour of showing the info window and centring the marker.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                Snackbar snackbar  = Snackbar.make(parentLayout, "Go to navigation", Snackbar.LENGTH_LONG)
                        .setAction("navigation", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Overwrites q, so the map button afterwards also navigates to the
                                // last tapped marker.
                                q = "google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude;

                                if(!q.isEmpty()) {
                                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(q));
                                    startActivity(i);
                                }
                            }
                        });
                snackbar.show();


                return false;
            }
        });

    }



    @Override
    public void onSnapshotReady(Bitmap bitmap) {

    }
}
