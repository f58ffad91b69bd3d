/*
 * Runs the customer's booking home screen. It hosts a map fragment and lets the user add, edit and
 * delete pick-up and drop-off addresses through the Places autocomplete overlay. It also shows van
 * types loaded by VanApiCall and, on Next or a live/advance choice, asks for route distances with
 * one or two HTTP requests before starting CustomerConfirmBookActivity. Stops are kept in picklist
 * and droplist as maps with "latlng" and "address" keys, while the chosen chip and van index sit
 * in static Const fields that this activity resets and reads. Other components drive the screen
 * through a local "sendpos" broadcast, and a pending rating dialog must be submitted before GPS
 * tracking starts.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.DropRecyclerAdapter;
import com.lanlebex.vanr.adapter.PickRecyclerAdapter;
import com.lanlebex.vanr.adapter.VanRecyclerAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.model.JobModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.BitmapBorderTransformation;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.FusedLocationListener;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.NetworkChangeReceiver;
import com.lanlebex.vanr.utils.PermissionUtility;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.TouchableWrapper;
import com.lanlebex.vanr.utils.VanApiCall;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking screen built on BaseActivity's sliding menu. It receives location readings from
 * FusedLocationListener, van type and job responses from VanApiCall, and map drag direction from
 * TouchableWrapper through Type.
 */
public class CustomerHomeActivity extends BaseActivity implements FusedLocationListener.LocationListener, VanApiCall.VanResponseInterface, VanApiCall.JobsInterface, TouchableWrapper.GetTouchInfo {

    /**
     * Request code handled in onRequestPermissionsResult. A grant reported under this code creates
     * the FusedLocationListener that startGps could not create without permission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    ImageView pickdel, dropdel, pinblue,back;
    VanApiCall vanApiCall;
    /**
     * Van types parsed from the VanApiCall response, indexed by Const.selected_position when the
     * confirm intent is built. Each map must hold Integer "height", "width", "weight" and "length"
     * values, because the distance callbacks cast them, and a numeric string under
     * "rate_per_unit". It starts empty, so footer warns while the types are still loading.
     */
    ArrayList<HashMap> typeresponse = new ArrayList<>();
    TextView pickaddress, dropaddress;
    CoordinatorLayout parentlayout;
    LinearLayout toplinearlayout, vanlinearlayout, bottomlayout, pickaddressshow, dropaddressshow;
    CardView picklayout, droplayout, drop1layout;
    RecyclerView pickupRecyclerView, dropRecyclerView, recycler_view;
    PickRecyclerAdapter pickRecyclerAdapter;
    DropRecyclerAdapter dropRecyclerAdapter;
    LinearLayoutManager layoutManager, layoutManager1, layoutManager2;
    /**
     * Ordered pick-up stops: the first entry is the route origin and the last is where the drop
     * leg starts. "latlng" holds a "lat,lng" string, for example "51.5,-0.1", which the distance
     * code splits on the comma.
     */
    ArrayList<HashMap> picklist = new ArrayList<>();
    /**
     * Ordered drop-off stops in the same map format as picklist; the last entry is the final
     * destination of the route.
     */
    ArrayList<HashMap> droplist = new ArrayList<>();
    /**
     * Built inside the distance callbacks and read by nextScreen, so nextScreen may only run after
     * one of those callbacks has assigned it.
     */
    Intent confirmIntent;
    Button next;
    /**
     * Which control opened the autocomplete overlay: 1 the pick bar, 2 the drop bar, 3 the shown
     * pick address, 4 the shown drop address. onActivityResult reads it to choose between adding
     * and replacing a stop.
     */
    public static int clicked;
    /**
     * Set to 1 by the blue pin and 2 by the green pin just before pinclick runs.
     */
    public static int pinclicked;
    /**
     * When autocompleteResult is true, onReceiveLocation keeps the location out of the fragment so
     * the map stays on the chosen place; pin taps clear it. marshmallow records whether the
     * runtime permission path (API 23 and up) is used by pinclick.
     */
    Boolean autocompleteResult = false, marshmallow = false;
    NetworkChangeReceiver networkChangeReceiver;
    /**
     * Null until startGps, pinclick or a permission grant creates it; methods that touch
     * mGoogleApiClient either check for null or catch the exception.
     */
    FusedLocationListener fusedlocation = null;
    /**
     * True until the first FusedLocationListener is created on API 23 and up; afterwards startGps
     * and pinclick call gpsTrack on the existing listener instead of creating another one.
     */
    Boolean fusedinstance = true;
    /**
     * Turned true by pinclick and never turned back to false in this class.
     */
    public static Boolean pinclickcheck = false;
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    CustomerHomeFragment customerHomeFragment;
    Marker marker = null;
    LocationManager manager;
    SlidingMenu slidingMenu;
    /**
     * distApi is the pick leg URL (or the whole route when only one pick exists) and distApi1 is
     * the leg from the last pick to the last drop. booktype is "live" or "advance" and is sent to
     * the confirm screen. base_fare stays "0" unless jobsresponse or getJobs supplies a rate.
     */
    String distApi = "", distApi1 = "", booktype = "live", base_fare = "0";
    /**
     * totaldist sums the distances of all legs returned for the current calculation. apicall
     * counts the getDistance requests sent in the chain: 1 after the pick leg, 2 after the drop
     * leg.
     */
    int totaldist = 0, totalduration = 0, apicall = 0;
    /**
     * Per-leg DeliveryQuoteModel copies from every distance response of the current calculation;
     * cleared before each new calculation so repeated taps do not stack legs.
     */
    ArrayList<DeliveryQuoteModel> locationarr = new ArrayList<>();
    /**
     * Parse type given to JsonParse.getDistance for the drop leg request sent from getDistance.
     * The two-request branches set it to 3, and the single-request branches pass 3 directly.
     */
    int apiType = 0;
    public boolean mMapIsTouched;
    public View mOriginalContentView;
    TouchableWrapper mTouchView;
    TouchableWrapper triangleiv;
    Progressdialog progressdialog;
    /**
     * Becomes true once any pick or drop stop lies within distance miles of the fixed point inside
     * Latlongdist. Only onResume sets it back to false, and the confirm intent carries its value.
     */
    public boolean checkcharge = false;
    SessionStorage sessionStorage;
    RelativeLayout bottomrelativelayout;
    RelativeLayout livelayout, advancelayout;
    TextView livetxt, advancetxt;
    /**
     * Threshold in miles, computed once in onCreate as the distance between the point passed there
     * and the fixed point inside Latlongdist. A stop counts as inside when its own distance is no
     * greater than this.
     */
    float distance;
    /**
     * Handles local "sendpos" broadcasts. The "from" extra chooses the action: "pick" or "drop"
     * shows the stop at "pos", "van" reveals the booking type row, "menu" toggles the sliding
     * menu, and "networkreceiver" reloads van types. Registered in onCreate and unregistered only
     * in onDestroy, so it also runs while the activity is stopped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "pos" extra gives -1, which makes pickAddressShow and dropAddressShow hide
            // their panels.
            int pos = intent.getIntExtra("pos", -1);
            // The instanceof test doubles as a null check on the fragment field, which onCreate
            // assigns before the receiver is registered.
            if (customerHomeFragment instanceof CustomerHomeFragment) {
                if (intent.getStringExtra("from").equalsIgnoreCase("pick"))
                    pickAddressShow(pos);
                else if (intent.getStringExtra("from").equalsIgnoreCase("drop"))
                    dropAddressShow(pos);
                else if (intent.getStringExtra("from").equalsIgnoreCase("van")) {
                    // Both live and advance buttons are reset to the unselected grey look only
                    // when the row first appears. Tapping another van while the row is already
                    // visible keeps the user's earlier booking type highlighted.
                    if (bottomlayout.getVisibility() != View.VISIBLE) {
                        advancelayout.setBackgroundResource(R.drawable.whiteroundcorner);
                        livelayout.setBackgroundResource(R.drawable.whiteroundcorner);
                        livetxt.setTextColor(getResources().getColor(R.color.graycolor));
                        advancetxt.setTextColor(getResources().getColor(R.color.graycolor));
                        bottomlayout.setVisibility(View.VISIBLE);
                    }
                } else if (intent.getStringExtra("from").equalsIgnoreCase("menu"))
                    slidingMenu.toggle(true);
                else if (intent.getStringExtra("from").equalsIgnoreCase("networkreceiver"))
                    vanApiCall.VanCall();
            }
        }
    };
    private GoogleMap googleMap;
    private MapView mapView;
    EditText commentedt;
    /**
     * Lets a caller supply the title resource that BaseActivity uses for its sliding menu.
     */
    public CustomerHomeActivity(int titleRes) {
        super(titleRes);
    }

    /**
     * Star count from the rating dialog, truncated to int. Zero means no rating yet, which blocks
     * submission; giveReview sets it back to 0 whenever a response arrives.
     */
    int ratingval = 0;
    /**
     * No-argument constructor that Android uses to create the activity; it passes the fixed
     * title_bar_slide resource to BaseActivity.
     */
    public CustomerHomeActivity() {
        super(R.string.title_bar_slide);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_home);
        // Clears any pick or drop selection (and last chip tap) left over from an earlier screen,
        // so the first result adds a new entry and the first chip tap selects.
        Const.getPickSelected_position = Const.getPickPrevSelected_position = -1;
        Const.getDropSelected_position = Const.getDropPrevSelected_position = -1;
        networkChangeReceiver = new NetworkChangeReceiver();
        setSlidingActionBarEnabled(false);
        slidingMenu = getSlidingMenu();
        // Sliding the content does not open the menu; it opens only through the menu button below
        // or a "menu" broadcast.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.showSecondaryMenu();
            }
        });
        Const.Review_Dialog = 0;
        // Local copy used only inside onCreate; the field of the same name is assigned later in
        // init and is the one used by giveReview.
        SessionStorage sessionStorage = new SessionStorage(this);
        ImageView userimg = findViewById(R.id.userthumbimg);
        ImageView searchicon1 = findViewById(R.id.searchicon1);
        ImageView searchicon2 = findViewById(R.id.searchicon2);
        // Loads the profile thumbnail only when a URL is stored, so Picasso never receives an
        // empty path.
        if (!sessionStorage.getProfileTumnb72().isEmpty())
            Picasso.with(this).load(sessionStorage.getProfileTumnb72()).transform(new BitmapBorderTransformation(0, 12, Color.WHITE)).into(userimg);
        customerHomeFragment = new CustomerHomeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (customerHomeFragment != null) {
            // The fragment goes into fragment_place, the container that onActivityResult and
            // onReceiveLocation later search with findFragmentById.
            fragmentTransaction.replace(R.id.fragment_place, customerHomeFragment);
            fragmentTransaction.commit();
        }
        // Kept so gpsTrack can check whether the GPS provider is switched on before asking for
        // location updates.
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // While a rating is pending, location tracking is postponed until giveReview reports a
        // successful submission, which then calls startGps.
        if (sessionStorage.showCustomerRatingDialog())
            showRatingDialog();
        else
            startGps();
        // init must run first because the adapter setup below uses the views and layout managers
        // it assigns. vanAdapter also creates Const.adapter, which disablefooter refreshes later.
        init();
        pickupAdapter();
        dropAdapter();
        vanAdapter();
        // Computed once here and compared against every stop in the distance code.
        distance = Latlongdist(51.5152612, -0.0744126);// in miles
        ConnectionDetector connectionDetector = new ConnectionDetector(this);
        // Van types are requested only when online. Otherwise the list stays empty until a
        // "networkreceiver" broadcast calls VanCall again.
        if (connectionDetector.isConnectingToInternet()) {
            vanApiCall.VanCall();
        }
        // Next button: it marks checkcharge when any stop is near the fixed point, validates the
        // selection, then picks a request plan. Example: picks A, B, C and drops D, E give
        // wayPoints "|B", waypoints "|D", distApi from A to C via B and distApi1 from C to E via
        // D. getDistance then sends both URLs in turn.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("picksize=" + picklist.size());
                System.out.println("dropsize=" + droplist.size());
                // The first pick is split into latitude and longitude at the comma; "51.5,-0.1"
                // becomes 51.5 and -0.1.
                String coordinates = picklist.get(0).get("latlng").toString();
                String[] latLongArr = coordinates.split(",");
                if (Latlongdist(Double.valueOf(latLongArr[0]), Double.valueOf(latLongArr[1])) <= distance) {
                    if (!checkcharge)
                        checkcharge = true;
                }
                // The last pick is checked separately only when there is more than one pick, since
                // with one pick it is the same entry as the first.
                if (picklist.size() > 1) {
                    String coordinates2 = picklist.get(picklist.size() - 1).get("latlng").toString();
                    String[] latLongArr2 = coordinates2.split(",");
                    if (Latlongdist(Double.valueOf(latLongArr2[0]), Double.valueOf(latLongArr2[1])) <= distance) {
                        if (!checkcharge)
                            checkcharge = true;
                    }
                }
                // Collects every pick except the first and last as "|lat,lng" segments. Four picks
                // give two segments, for the second and third stops, while two picks give an empty
                // string.
                String wayPoints = "";
                for (int i = 1; i < picklist.size() - 1; i++) {
                    System.out.println("address=" + picklist.get(i).get("address"));
                    wayPoints += "|" + picklist.get(i).get("latlng");
                    String coordinates3 = picklist.get(i).get("latlng").toString();
                    String[] latLongArr3 = coordinates3.split(",");
                    if (Latlongdist(Double.valueOf(latLongArr3[0]), Double.valueOf(latLongArr3[1])) <= distance) {
                        if (!checkcharge)
                            checkcharge = true;
                    }
                }
                // Collects every drop except the last, including the first drop, because the drop
                // leg starts at the last pick and ends at the last drop.
                String waypoints = "";
                for (int i = 0; i < droplist.size() - 1; i++) {
                    System.out.println("address=" + droplist.get(i).get("address"));
                    waypoints += "|" + droplist.get(i).get("latlng");
                    String coordinates3 = droplist.get(i).get("latlng").toString();
                    String[] latLongArr3 = coordinates3.split(",");
                    if (Latlongdist(Double.valueOf(latLongArr3[0]), Double.valueOf(latLongArr3[1])) <= distance) {
                        if (!checkcharge)
                            checkcharge = true;
                    }
                }
                String coordinates4 = droplist.get(droplist.size() - 1).get("latlng").toString();
                String[] latLongArr4 = coordinates4.split(",");
                if (Latlongdist(Double.valueOf(latLongArr4[0]), Double.valueOf(latLongArr4[1])) <= distance) {
                    if (!checkcharge)
                        checkcharge = true;
                }
                // Checks run in this order: a van must be chosen, then at least one pick, then at
                // least one drop; only the first failing check shows a toast.
                if (Const.selected_position == -1)
                    new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select Any Van");
                else if (picklist.size() == 0)
                    new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select atleast one pick location");
                else if (droplist.size() == 0)
                    new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select atleast one drop location");
                else {
                    if (connectionDetector.isConnectingToInternet()) {
                        // Resets the accumulators so a repeated tap does not add distances or legs
                        // from the previous calculation.
                        totaldist = 0;
                        locationarr.clear();
                        apicall = 0;
                        distApi = Const.waypointUrl(picklist.get(0).get("latlng").toString(), picklist.get(picklist.size() - 1).get("latlng").toString(), wayPoints);
                        // With one drop the leg from the last pick to that drop needs no
                        // waypoints, so a plain direction URL is used.
                        if (droplist.size() == 1)
                            distApi1 = Const.directionUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString());
                        else
                            distApi1 = Const.waypointUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString(), waypoints);
                        // One pick and one drop need a single request from pick to drop. One pick
                        // with several drops needs only the drop leg, because the last pick is
                        // also the origin. Two picks use a direct URL for the pick leg. Three or
                        // more use the waypoint URL; those last two cases chain a second request
                        // for distApi1.
                        if (picklist.size() == 1 && droplist.size() == 1) {
                            apiType = 2;
                            distApi = Const.directionUrl(picklist.get(0).get("latlng").toString(), droplist.get(0).get("latlng").toString());
                            getSinglePickDistance(distApi, 3);
                        } else if (picklist.size() == 1 && droplist.size() > 1) {
                            apiType = 2;
                            getSinglePickDistance(distApi1, 3);
                        } else if (picklist.size() == 2) {
                            apiType = 3;
                            distApi = Const.directionUrl(picklist.get(0).get("latlng").toString(), picklist.get(1).get("latlng").toString());
                            getDistance(distApi, 1);
                        } else {
                            apiType = 3;
                            getDistance(distApi, 1);
                        }
                    }
                    else
                        new AlertDialogManager().showAlertButton(CustomerHomeActivity.this, getString(R.string.nointernetmsg));
                    System.out.println("checkcharge=" + checkcharge);
                    System.out.println("distApi=" + distApi);
                    System.out.println("distApi1=" + distApi1);
                }
            }
        });

        // The pick bar sets clicked to 1, so the autocomplete result is added as a new pick, or
        // replaces the selected one if a pick chip is chosen.
        findViewById(R.id.pickrellayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = 1;
                showAutocompletePopUp();
            }
        });
        // The drop bar sets clicked to 2, so the result is added to, or replaces an entry in,
        // droplist.
        findViewById(R.id.droprellayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = 2;
                showAutocompletePopUp();
            }
        });
        // Clearing autocompleteResult before pinclick lets the next location reading reach the
        // fragment and move the map.
        findViewById(R.id.pinblue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autocompleteResult = false;
                pinclicked = 1;
                pinclick();
            }
        });
        findViewById(R.id.pingreen1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autocompleteResult = false;
                pinclicked = 2;
                pinclick();
            }
        });
        // Choosing live stores the booking type first, so the confirm intent built by the distance
        // callbacks carries "live". It then recalculates at once through startcalculation.
        livelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booktype = "live";
                livelayout.setBackgroundResource(R.drawable.deepblueroundcorner);
                advancelayout.setBackgroundResource(R.drawable.whiteroundcorner);
                livetxt.setTextColor(getResources().getColor(R.color.yellowcolor));
                advancetxt.setTextColor(Color.parseColor("#767676"));
                startcalculation();
            }
        });

        // Same as live but stores "advance" and swaps which button looks selected before
        // recalculating.
        advancelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booktype = "advance";
                livelayout.setBackgroundResource(R.drawable.whiteroundcorner);
                advancelayout.setBackgroundResource(R.drawable.deepblueroundcorner);
                livetxt.setTextColor(Color.parseColor("#767676"));
                advancetxt.setTextColor(getResources().getColor(R.color.yellowcolor));
                startcalculation();
            }
        });
        // Listens for "sendpos" broadcasts for the whole life of the activity; onDestroy removes
        // the registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("sendpos"));

    }

    /**
     * Looks up the views and helpers used by the rest of the activity. Each RecyclerView gets its
     * own horizontal LinearLayoutManager, because one layout manager can be attached to only one
     * RecyclerView. The shared progressdialog is the one getDistance keeps open across both
     * chained requests.
     */
    public void init() {
        pickupRecyclerView = (RecyclerView) findViewById(R.id.pickupRecyclerView);
        dropRecyclerView = (RecyclerView) findViewById(R.id.dropRecyclerView);
        recycler_view = (RecyclerView) findViewById(R.id.recycler_view);
        picklayout = (CardView) findViewById(R.id.picklayout);
        droplayout = (CardView) findViewById(R.id.droplayout);
        drop1layout = (CardView) findViewById(R.id.drop1layout);
        parentlayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        pickaddressshow = (LinearLayout) findViewById(R.id.pickaddressshow);
        dropaddressshow = (LinearLayout) findViewById(R.id.dropaddressshow);
        toplinearlayout = (LinearLayout) findViewById(R.id.toplinearlayout);
        vanlinearlayout = (LinearLayout) findViewById(R.id.vanlinearlayout);
        bottomlayout = (LinearLayout) findViewById(R.id.bottomlayout);
        bottomrelativelayout = (RelativeLayout) findViewById(R.id.bottomrelativelayout);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        pickaddress = (TextView) findViewById(R.id.pickaddress);
        dropaddress = (TextView) findViewById(R.id.dropaddress);
        pickdel = (ImageView) findViewById(R.id.pickdel);
        dropdel = (ImageView) findViewById(R.id.dropdel);
        pinblue = (ImageView) findViewById(R.id.pinblue);
        back = (ImageView)findViewById(R.id.back);
        next = findViewById(R.id.next);
        sessionStorage = new SessionStorage(this);
        networkChangeReceiver = new NetworkChangeReceiver();
        vanApiCall = new VanApiCall(this);
        livelayout = (RelativeLayout) findViewById(R.id.livelayout);
        advancelayout = (RelativeLayout) findViewById(R.id.advancelayout);
        livetxt = (TextView) findViewById(R.id.livetxt);
        advancetxt = (TextView) findViewById(R.id.advancetxt);
        progressdialog = new Progressdialog(this, "Calculating distance", false);
        back.setVisibility(View.GONE);
    }


    /**
     * On API 23 and up, the listener is created only when PermissionUtility reports location
     * permission. The first time it is created, and later calls reuse it through gpsTrack. If the
     * check fails nothing starts here; a grant reported under PERMISSION_REQUEST_CODE creates the
     * listener instead. Older versions create a new listener on every call.
     */
    private void startGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            marshmallow = true;
            if (PermissionUtility.LocationCheckPermission(this)) {
                if (fusedinstance) {
                    fusedlocation = new FusedLocationListener(this);
                    fusedinstance = false;
                } else
                    gpsTrack();
            }
        } else {
            marshmallow = false;
            fusedlocation = new FusedLocationListener(this);
        }
    }

    /**
     * Runs the same stop checks, validation and request plan as the Next button, but is started
     * when the user picks live or advance. booktype has already been updated at that point.
     */
    private void startcalculation() {
        System.out.println("picksize=" + picklist.size());
        System.out.println("dropsize=" + droplist.size());
        // As in the Next handler, the first pick and the last drop are always read, and picks
        // beyond the first, plus every drop, are read through the loops and index checks below.
        String coordinates = picklist.get(0).get("latlng").toString();
        String[] latLongArr = coordinates.split(",");
        if (Latlongdist(Double.valueOf(latLongArr[0]), Double.valueOf(latLongArr[1])) <= distance) {
            if (!checkcharge)
                checkcharge = true;
        }
        if (picklist.size() > 1) {
            String coordinates2 = picklist.get(picklist.size() - 1).get("latlng").toString();
            String[] latLongArr2 = coordinates2.split(",");
            if (Latlongdist(Double.valueOf(latLongArr2[0]), Double.valueOf(latLongArr2[1])) <= distance) {
                if (!checkcharge)
                    checkcharge = true;
            }
        }
        String wayPoints = "";
        for (int i = 1; i < picklist.size() - 1; i++) {
            System.out.println("address=" + picklist.get(i).get("address"));
            wayPoints += "|" + picklist.get(i).get("latlng");
            String coordinates3 = picklist.get(i).get("latlng").toString();
            String[] latLongArr3 = coordinates3.split(",");
            if (Latlongdist(Double.valueOf(latLongArr3[0]), Double.valueOf(latLongArr3[1])) <= distance) {
                if (!checkcharge)
                    checkcharge = true;
            }
        }
        String waypoints = "";
        for (int i = 0; i < droplist.size() - 1; i++) {
            System.out.println("address=" + droplist.get(i).get("address"));
            waypoints += "|" + droplist.get(i).get("latlng");
            String coordinates3 = droplist.get(i).get("latlng").toString();
            String[] latLongArr3 = coordinates3.split(",");
            if (Latlongdist(Double.valueOf(latLongArr3[0]), Double.valueOf(latLongArr3[1])) <= distance) {
                if (!checkcharge)
                    checkcharge = true;
            }
        }
        String coordinates4 = droplist.get(droplist.size() - 1).get("latlng").toString();
        String[] latLongArr4 = coordinates4.split(",");
        if (Latlongdist(Double.valueOf(latLongArr4[0]), Double.valueOf(latLongArr4[1])) <= distance) {
            if (!checkcharge)
                checkcharge = true;
        }
        if (Const.selected_position == -1)
            new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select Any Van");
        else if (picklist.size() == 0)
            new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select atleast one pick location");
        else if (droplist.size() == 0)
            new AlertDialogManager().showToast(CustomerHomeActivity.this, "Select atleast one drop location");
        else {
            // Resets totaldist, locationarr and apicall, then builds the two leg URLs and chooses
            // the single or chained request exactly as the Next handler does.
            if (connectionDetector.isConnectingToInternet()) {
                totaldist = 0;
                locationarr.clear();
                apicall = 0;
                distApi = Const.waypointUrl(picklist.get(0).get("latlng").toString(), picklist.get(picklist.size() - 1).get("latlng").toString(), wayPoints);
                if (droplist.size() == 1)
                    distApi1 = Const.directionUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString());
                else
                    distApi1 = Const.waypointUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString(), waypoints);
                if (picklist.size() == 1 && droplist.size() == 1) {
                    apiType = 2;
                    distApi = Const.directionUrl(picklist.get(0).get("latlng").toString(), droplist.get(0).get("latlng").toString());
                    getSinglePickDistance(distApi, 3);
                } else if (picklist.size() == 1 && droplist.size() > 1) {
                    apiType = 2;
                    getSinglePickDistance(distApi1, 3);
                } else if (picklist.size() == 2) {
                    apiType = 3;
                    distApi = Const.directionUrl(picklist.get(0).get("latlng").toString(), picklist.get(1).get("latlng").toString());
                    getDistance(distApi, 1);
                } else {
                    apiType = 3;
                    getDistance(distApi, 1);
                }
            }
            else
                new AlertDialogManager().showAlertButton(CustomerHomeActivity.this, getString(R.string.nointernetmsg));
            System.out.println("checkcharge=" + checkcharge);
            System.out.println("distApi=" + distApi);
            System.out.println("distApi1=" + distApi1);
        }
    }

    /**
     * The switch looks only at resultCode, so any RESULT_OK restarts location updates, or
     * reconnects the client when it is not connected; this includes autocomplete results. A
     * missing listener ends in the catch block.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    // Cleared here so a non-autocomplete OK result lets the next location reading
                    // reach the fragment. The block below sets it to true again for autocomplete
                    // results.
                    autocompleteResult = false;
                    if (fusedlocation.mGoogleApiClient.isConnected())
                        fusedlocation.startLocationUpdates();
                    else
                        fusedlocation.mGoogleApiClient.reconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case Activity.RESULT_CANCELED:
                // The user canceled the operation.
                System.out.println("cancel=");
                break;
        }
        // Only successful autocomplete results reach this block. Setting
        // autocompleteResult stops the next location fix from moving the map away from the chosen
        // place.
        if (requestCode == Const.PLACE_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            autocompleteResult = true;
            Place place = Autocomplete.getPlaceFromIntent(data);
            String latlng = "";
            if (place.getLatLng() != null) {
                // LatLng.toString() looks like "lat/lng: (51.5,-0.1)". Splitting on ":" leaves "
                // (51.5,-0.1)", 12 characters long, and trimming gives "(51.5,-0.1)". substring(1,
                // 12 - 2) then keeps "51.5,-0.1", because the -2 covers both the space removed by
                // trim and the closing bracket. A place without coordinates leaves latlng as "".
                String[] latLongArr = place.getLatLng().toString().split(":");
                String fulladdress = latLongArr[1].trim();
                latlng = fulladdress.substring(1, latLongArr[1].length() - 2);
            }

            // The fragment moves the map to the chosen place before the lists are updated.
            Fragment retrivedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (retrivedFragment instanceof CustomerHomeFragment) {
                ((CustomerHomeFragment) retrivedFragment).FocusOnLocation(place);
            }
            System.out.println("onActivityResult=");
            // For the pick bar, the result is added when the list is empty or no pick chip is
            // selected; otherwise it replaces the selected pick. Edits from the shown address
            // (clicked 3 or 4) always replace the selected entry, which must exist, and refresh
            // the panel text.
            if (clicked == 1) {
                if (picklist.size() == 0)
                    addpicklocation(latlng, place.getAddress().toString());
                else {
                    if (Const.getPickSelected_position == -1)
                        addpicklocation(latlng, place.getAddress().toString());
                    else
                        updatepicklocation(latlng, place.getAddress().toString());
                }
            } else if (clicked == 2) {
                if (droplist.size() == 0)
                    adddroplocation(latlng, place.getAddress().toString());
                else {
                    if (Const.getDropSelected_position == -1)
                        adddroplocation(latlng, place.getAddress().toString());
                    else
                        updatedroplocation(latlng, place.getAddress().toString());
                }
            } else if (clicked == 3) {
                updatepicklocation(latlng, place.getAddress().toString());
                pickaddress.setText(place.getAddress());
            } else if (clicked == 4) {
                updatedroplocation(latlng, place.getAddress().toString());
                dropaddress.setText(place.getAddress());
            }
            // After any accepted result, the drop card is swapped for the drop1 card.
            droplayoutVisibility();
        }

    }

    /**
     * Single-request distance for routes with one pick: shows its own progress dialog, adds every
     * returned leg to locationarr and totaldist, then builds the confirm intent and starts it
     * through nextScreen. Errors close the dialog and pass the error to VolleyResponseError.
     */
    private void getSinglePickDistance(String url, final int type) {
        System.out.println("getSinglePickDistance");
        final Progressdialog progressdialog = new Progressdialog(this, "Calculating distance", false);
        progressdialog.showProgressDialog();
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response=" + response);
                JsonParse jsonParse = new JsonParse();
                ArrayList<DeliveryQuoteModel> deliverqtlist = jsonParse.getDistance(response, type);
                for (int k = 0; k < deliverqtlist.size(); k++) {
                    DeliveryQuoteModel deliveryQuoteModel = new DeliveryQuoteModel();
                    deliveryQuoteModel.setLatitude(deliverqtlist.get(k).getLatitude());
                    deliveryQuoteModel.setLongitude(deliverqtlist.get(k).getLongitude());
                    deliveryQuoteModel.setPin(deliverqtlist.get(k).getPin());
                    deliveryQuoteModel.setAddress(deliverqtlist.get(k).getAddress());
                    deliveryQuoteModel.setDistance(deliverqtlist.get(k).getDistance());
                    deliveryQuoteModel.setDuration(deliverqtlist.get(k).getDuration());
                    deliveryQuoteModel.setCoordinates(deliverqtlist.get(k).getCoordinates());
                    locationarr.add(deliveryQuoteModel);
                    // Each addition is truncated to an int. Legs of 2.7 and 3.6 give (int) 2.7 =
                    // 2, then (int) 5.6 = 5, not 6.
                    totaldist = (int) (totaldist + deliverqtlist.get(k).getDistance());
                }
                progressdialog.hideProgressDialog();

                // Any confirm screen still open, found through its static reference, is finished
                // so only the new one remains.
                if (CustomerConfirmBookActivity.customerConfirmBookActivity != null)
                    CustomerConfirmBookActivity.customerConfirmBookActivity.finish();
                confirmIntent = new Intent(CustomerHomeActivity.this, CustomerConfirmBookActivity.class);
                confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                confirmIntent.putExtra("pickuplist", picklist);
                confirmIntent.putExtra("droplist", droplist);
                confirmIntent.putExtra("distance", totaldist);
                confirmIntent.putExtra("home", true);
                // Van attributes come from the van selected in typeresponse. The Integer casts
                // throw if the parsed values are of another type, and rate_per_unit must parse as
                // a float.
                confirmIntent.putExtra("height", (Integer) typeresponse.get(Const.selected_position).get("height"));
                confirmIntent.putExtra("width", (Integer) typeresponse.get(Const.selected_position).get("width"));
                confirmIntent.putExtra("weight", (Integer) typeresponse.get(Const.selected_position).get("weight"));
                confirmIntent.putExtra("length", (Integer) typeresponse.get(Const.selected_position).get("length"));
                confirmIntent.putExtra("type", typeresponse.get(Const.selected_position).get("type").toString());
                confirmIntent.putExtra("id", typeresponse.get(Const.selected_position).get("id").toString());
                confirmIntent.putExtra("vantype", typeresponse.get(Const.selected_position).get("id").toString());
                confirmIntent.putExtra("van_image", typeresponse.get(Const.selected_position).get("van_image").toString());
                confirmIntent.putExtra("rate_per_unit", Float.parseFloat(typeresponse.get(Const.selected_position).get("rate_per_unit").toString()));
                confirmIntent.putExtra("deliveryQuoteModelArrayList", locationarr);
                confirmIntent.putExtra("booktype", booktype);
                confirmIntent.putExtra("checkcharge", checkcharge);
                nextScreen();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();
                new VolleyResponseError(CustomerHomeActivity.this, error);
            }
        }) {

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "jobj_req");
    }


    /**
     * Chained distance request. The first call (apicall 0 to 1) shows the shared dialog and
     * fetches distApi; its response calls this method again with distApi1 (apicall 1 to 2), and
     * the second response closes the dialog and opens the confirm screen. onStop and each new
     * calculation set apicall back to 0, but a failed request leaves it at its current count.
     */
    private void getDistance(String url, final int type) {
        System.out.println("getDistance");
        if (apicall == 0)
            progressdialog.showProgressDialog();
        apicall = apicall + 1;
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("response=" + response);
                JsonParse jsonParse = new JsonParse();
                ArrayList<DeliveryQuoteModel> deliverqtlist = jsonParse.getDistance(response, type);
                for (int k = 0; k < deliverqtlist.size(); k++) {
                    DeliveryQuoteModel deliveryQuoteModel = new DeliveryQuoteModel();
                    deliveryQuoteModel.setLatitude(deliverqtlist.get(k).getLatitude());
                    deliveryQuoteModel.setLongitude(deliverqtlist.get(k).getLongitude());
                    deliveryQuoteModel.setPin(deliverqtlist.get(k).getPin());
                    deliveryQuoteModel.setAddress(deliverqtlist.get(k).getAddress());
                    deliveryQuoteModel.setDistance(deliverqtlist.get(k).getDistance());
                    deliveryQuoteModel.setDuration(deliverqtlist.get(k).getDuration());
                    deliveryQuoteModel.setCoordinates(deliverqtlist.get(k).getCoordinates());
                    locationarr.add(deliveryQuoteModel);
                    totaldist = (int) (totaldist + deliverqtlist.get(k).getDistance());
                }
                System.out.println("total=" + totaldist);
                // The check for 2 must come before the check for 1. On the first response apicall
                // is 1, and the recursive call below raises it to 2 straight away; if the order
                // were swapped, the same response would open the confirm screen before the drop
                // leg arrived.
                if (apicall == 2) {
                    progressdialog.hideProgressDialog();
                    if (CustomerConfirmBookActivity.customerConfirmBookActivity != null)
                        CustomerConfirmBookActivity.customerConfirmBookActivity.finish();
                    confirmIntent = new Intent(CustomerHomeActivity.this, CustomerConfirmBookActivity.class);
                    confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirmIntent.putExtra("pickuplist", picklist);
                    confirmIntent.putExtra("droplist", droplist);
                    confirmIntent.putExtra("distance", totaldist);
                    confirmIntent.putExtra("home", true);
                    confirmIntent.putExtra("height", (Integer) typeresponse.get(Const.selected_position).get("height"));
                    confirmIntent.putExtra("width", (Integer) typeresponse.get(Const.selected_position).get("width"));
                    confirmIntent.putExtra("weight", (Integer) typeresponse.get(Const.selected_position).get("weight"));
                    confirmIntent.putExtra("length", (Integer) typeresponse.get(Const.selected_position).get("length"));
                    confirmIntent.putExtra("type", typeresponse.get(Const.selected_position).get("type").toString());
                    confirmIntent.putExtra("id", typeresponse.get(Const.selected_position).get("id").toString());
                    confirmIntent.putExtra("van_image", typeresponse.get(Const.selected_position).get("van_image").toString());
                    confirmIntent.putExtra("vantype", typeresponse.get(Const.selected_position).get("id").toString());
                    confirmIntent.putExtra("rate_per_unit", Float.parseFloat(typeresponse.get(Const.selected_position).get("rate_per_unit").toString()));
                    confirmIntent.putExtra("deliveryQuoteModelArrayList", locationarr);
                    confirmIntent.putExtra("booktype", booktype);
                    confirmIntent.putExtra("checkcharge", checkcharge);
                    nextScreen();
                }
                // After the pick leg, the drop leg is requested with the parse type stored in
                // apiType.
                if (apicall == 1) {
                    getDistance(distApi1, apiType);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();
                new VolleyResponseError(CustomerHomeActivity.this, error);
            }
        }) {

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq, "jobj_req");
    }

    /**
     * Marks pinclickcheck, then asks for a single location update. On API 23 and up the permission
     * check and the one-time listener creation match startGps. Older versions go straight to
     * gpsTrack, which needs a listener that startGps already created; exceptions are printed and
     * the tap does nothing more.
     */
    private void pinclick() {
        try {
            pinclickcheck = true;
            if (marshmallow) {
                if (PermissionUtility.LocationCheckPermission(CustomerHomeActivity.this)) {
                    if (fusedinstance) {
                        fusedlocation = new FusedLocationListener(CustomerHomeActivity.this);
                        fusedinstance = false;
                    } else
                        gpsTrack();
                }
            } else
                gpsTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When GPS is off, the listener's settingsrequest runs and no updates start. When GPS is on,
     * updates start only if the Google API client is already connected.
     */
    public void gpsTrack() {
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fusedlocation.settingsrequest();
        } else {
            System.out.println("isconnected=" + fusedlocation.mGoogleApiClient.isConnected());
            if (fusedlocation.mGoogleApiClient.isConnected())
                fusedlocation.startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only a grant of the first listed permission creates the listener; a denial shows
                // a toast and location stays off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fusedlocation = new FusedLocationListener(CustomerHomeActivity.this);
                } else {
                    Toast.makeText(CustomerHomeActivity.this, "Permission Denied, You cannot access location data", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void pickupAdapter() {
        // The pick chips are laid out horizontally with the first layout manager and filled from
        // picklist.
        pickupRecyclerView.setLayoutManager(layoutManager);
        pickRecyclerAdapter = new PickRecyclerAdapter(this, picklist);
        pickupRecyclerView.setAdapter(pickRecyclerAdapter);
    }

    /**
     * Hides the initial drop card and shows drop1layout once at least one address has been chosen.
     */
    public void droplayoutVisibility() {
        droplayout.setVisibility(View.GONE);
        drop1layout.setVisibility(View.VISIBLE);
    }

    private void dropAdapter() {
        // The drop chips use the third layout manager; layoutManager1 is kept for the van row in
        // vanAdapter.
        dropRecyclerView.setLayoutManager(layoutManager2);
        dropRecyclerAdapter = new DropRecyclerAdapter(this, droplist);
        dropRecyclerView.setAdapter(dropRecyclerAdapter);

    }

    /**
     * Each reading stops updates right away, so a pin tap or startup yields one position rather
     * than a stream. The reading goes to the fragment only when no autocomplete place is being
     * shown, and the cast requires fragment_place to hold a CustomerHomeFragment.
     */
    @Override
    public void onReceiveLocation(Location location) {
        System.out.println("onReceiveLocation");
        System.out.println("autocompleteResult=" + autocompleteResult);
        if (fusedlocation != null) {
            if (fusedlocation.mGoogleApiClient.isConnected())
                fusedlocation.stopLocationUpdates();
        }
        if (!autocompleteResult) {
            Fragment retrivedFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            ((CustomerHomeFragment) retrivedFragment).onRecevieLocaion(location);
        }
    }

    /**
     * Reverse-geocodes one result in English and joins all its address lines with spaces. Lines "1
     * High St" and "Town" give "1 High St Town " with a trailing space. No match returns "No
     * Address Found" and an IOException returns "Cannot get Address!". Geocoder lookups block the
     * calling thread.
     */
    public String getAddress(double latitude, double longitude) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address returnedAddress = addresses.get(0);

                StringBuilder strReturnedAddress = new StringBuilder();
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                }
                strAdd = strReturnedAddress.toString();
            } else
                strAdd = "No Address Found";
        } catch (IOException e) {
            e.printStackTrace();
            strAdd = "Cannot get Address!";
        }
        return strAdd;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while the screen is paused and restart only on the next pin tap,
        // settings result or startGps.
        if (fusedlocation != null)
            if (fusedlocation.mGoogleApiClient.isConnected())
                fusedlocation.stopLocationUpdates();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The connectivity receiver is removed on stop. apicall is cleared so a chain cut short by
        // leaving the screen does not skip the progress dialog next time.
        unregisterBroadcastReceiver();
        apicall = 0;
    }

    /**
     * Each return to the screen resets checkcharge, so the next calculation decides it again from
     * the current stops. It also records "booknow" as the current screen and registers the
     * connectivity receiver that onStop removes.
     */
    protected void onResume() {
        super.onResume();
        Const.CURRENTCLASS = "booknow";
        checkcharge = false;
        System.out.println("HomeActivity");
        registerBroadcastReceiver();

    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the whole task is also moved to the background.
        super.onBackPressed();
        moveTaskToBack(true);
    }

    /**
     * Shows the pick panel for the chip at pos, or hides it for -1. Its listeners are set again on
     * every call. Tapping the address opens autocomplete in edit mode (clicked 3), and delete
     * removes the entry at Const.getPickSelected_position rather than pos.
     */
    public void pickAddressShow(int pos) {
        System.out.println("pickAddressShow" + picklist.size());
        if (pos == -1)
            pickaddressshow.setVisibility(View.GONE);
        else {
            pickaddressshow.setVisibility(View.VISIBLE);
            // With an empty list the panel stays visible without new text and only a toast
            // appears.
            if (picklist.size() > 0) {
                pickaddress.setText(picklist.get(pos).get("address").toString());
            } else {
                new AlertDialogManager().showToast(CustomerHomeActivity.this, "Please try again later.");
            }
        }
        pickaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = 3;
                showAutocompletePopUp();

            }
        });
        pickdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickaddressshow.setVisibility(View.GONE);
                // Removes the entry at the selected index, then resets the selection (and last chip
                // tap) to -1 so the next autocomplete result adds and the next chip tap selects.
                picklist.remove(Const.getPickSelected_position);
                // Removing the last pick hides the van row and booking buttons through
                // disablefooter.
                if (picklist.size() == 0) {
                    disablefooter();
                }
                Const.getPickSelected_position = Const.getPickPrevSelected_position = -1;
                pickRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Drop version of pickAddressShow: tapping the address edits the selected drop (clicked 4),
     * and delete removes the entry at Const.getDropSelected_position.
     */
    public void dropAddressShow(int pos) {
        if (pos == -1)
            dropaddressshow.setVisibility(View.GONE);
        else {
            dropaddressshow.setVisibility(View.VISIBLE);
            if (droplist.size() > 0) {
                dropaddress.setText(droplist.get(pos).get("address").toString());
            } else {
                new AlertDialogManager().showToast(CustomerHomeActivity.this, "Please try again Later.");
            }
        }
        dropaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = 4;
                showAutocompletePopUp();

            }
        });
        dropdel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropaddressshow.setVisibility(View.GONE);
                droplist.remove(Const.getDropSelected_position);
                if (droplist.size() == 0) {
                    // When both lists end up empty, the stored map marker is removed as well, if
                    // there is one, before the footer is hidden.
                    if (picklist.size() == 0) {
                        if (marker != null)
                            marker.remove();
                    }
                    disablefooter();
                }
                Const.getDropSelected_position = Const.getDropPrevSelected_position = -1;
                dropRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears the van choice and hides the booking row, the Next button and the van list. It then
     * refreshes Const.adapter, which vanAdapter must already have created, so the list stops
     * showing a selected van.
     */
    public void disablefooter() {
        Const.selected_position = -1;
        bottomlayout.setVisibility(View.GONE);
        next.setVisibility(View.INVISIBLE);
        vanlinearlayout.setVisibility(View.GONE);

        Const.adapter.notifyDataSetChanged();
    }

    /**
     * Requests LAT_LNG and ADDRESS among the fields because onActivityResult reads both. The
     * result returns with PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    public void showAutocompletePopUp() {
        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS);
        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields).build(this);
        startActivityForResult(intent, Const.PLACE_AUTOCOMPLETE_REQUEST_CODE);
    }

    /**
     * Appends a new pick, re-evaluates the footer, shows the address in the panel and swaps the
     * drop cards, as droplayoutVisibility does.
     */
    public void addpicklocation(String latlng, String place) {
        System.out.println("addpicklocation");
        HashMap<String, String> map = new HashMap<>();
        map.put("latlng", latlng);
        map.put("address", place);
        picklist.add(map);
        footer();
        pickaddress.setText(place);
        pickRecyclerAdapter.notifyDataSetChanged();
        droplayout.setVisibility(View.GONE);
        drop1layout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the pick at Const.getPickSelected_position, which must index an existing entry. The
     * list size stays the same, so the footer is not re-evaluated.
     */
    public void updatepicklocation(String latlng, String place) {
        System.out.println("updatepicklocation" + Const.getPickSelected_position);
        HashMap<String, String> map = new HashMap<>();
        map.put("latlng", latlng);
        map.put("address", place);
        picklist.set(Const.getPickSelected_position, map);
        pickaddress.setText(place);
        pickRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Appends a new drop, re-evaluates the footer and shows the address in the drop panel.
     */
    public void adddroplocation(String latlng, String place) {
        HashMap<String, String> map = new HashMap<>();
        map.put("latlng", latlng);
        map.put("address", place);
        droplist.add(map);
        footer();
        dropaddress.setText(place);
        dropRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The van list is shown only once there is at least one pick and one drop. If the van types
     * have not arrived yet, an alert asks the user to wait; otherwise disablefooter hides
     * everything.
     */
    public void footer() {
        if (picklist.size() > 0 && droplist.size() > 0) {
            if(typeresponse.size()==0)
            new AlertDialogManager().showAlertButton(CustomerHomeActivity.this, "Connecting to get Van types,Please wait...");
            vanlinearlayout.setVisibility(View.VISIBLE);
        } else {
            disablefooter();
        }
    }

    /**
     * Replaces the drop at Const.getDropSelected_position, which must index an existing entry; the
     * list size is unchanged.
     */
    public void updatedroplocation(String latlng, String place) {
        HashMap<String, String> map = new HashMap<>();
        map.put("latlng", latlng);
        map.put("address", place);
        droplist.set(Const.getDropSelected_position, map);
        dropaddress.setText(place);
        dropRecyclerAdapter.notifyDataSetChanged();

    }



    @Override
    protected void onDestroy() {
        // The local receiver is removed here rather than in onStop, so "sendpos" broadcasts are
        // still handled while the screen is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void registerBroadcastReceiver() {
        // Listens for the system connectivity change action through NetworkChangeReceiver while
        // the screen is visible.
        registerReceiver(networkChangeReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }

    public void unregisterBroadcastReceiver() {
        try {
            // The IllegalArgumentException thrown for a receiver that is not registered is
            // swallowed, so an extra call does nothing.
            unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void vanresponse(String response) {
        // typeresponse is then pointed at a newly parsed list, so vanAdapter builds a new
        // Const.adapter around it.
        typeresponse.clear();
        JsonParse jsonParse = new JsonParse();
        typeresponse = jsonParse.vantype(response);
        vanAdapter();

    }

    /**
     * Receives the map drag direction. "up" hides the top and bottom overlays so the map is clear,
     * and any other value shows them again. The value is also passed to the fragment's setAddress.
     */
    @Override
    public void Type(String type) {
        if (customerHomeFragment instanceof CustomerHomeFragment) {
            customerHomeFragment.setAddress(type);
        }
        if (type.equals("up")) {
            bottomrelativelayout.setVisibility(View.GONE);
            toplinearlayout.setVisibility(View.GONE);
        } else {
            bottomrelativelayout.setVisibility(View.VISIBLE);
            toplinearlayout.setVisibility(View.VISIBLE);
        }
    }

    public void vanAdapter() {
        // Kept in Const so disablefooter and other classes can refresh the van list without
        // holding this activity.
        Const.adapter = new VanRecyclerAdapter(this, typeresponse);
        recycler_view.setLayoutManager(layoutManager1);
        recycler_view.setAdapter(Const.adapter);
    }

    // Haversine distance in miles from the given point to a fixed reference point.
    private float Latlongdist(double lat1, double long1) {
        // Fixed point that every stop, and the threshold set in onCreate, is measured against.
        double lat2 = 51.5102332;
        double long2 = -0.1183585;

        double earthRadius = 3958.75;// in miles
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(long2 - long1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // Haversine formula: va1 combines the squared half-angle sines of the latitude and
        // longitude differences. va2 is the central angle in radians, which times the radius in
        // miles gives the distance. Two points one degree of latitude apart on one meridian give
        // va2 = 0.017453 and 3958.75 × 0.017453 ≈ 69.1 miles.
        double va1 = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double va2 = 2 * Math.atan2(Math.sqrt(va1), Math.sqrt(1 - va1));
        float dist = (float) (earthRadius * va2);

        System.out.println("lat1=" + lat2);
        System.out.println("lat2=" + lat1);
        System.out.println("long1=" + long2);
        System.out.println("long2=" + long1);
        System.out.println("dist=" + dist);
        return dist;
    }
    /**
     * Posts the van type id as "vantype" to api/jobs.json. When the parsed JobModel has rates, the
     * first one becomes base_fare, and the stored confirm intent is then started through
     * nextScreen, so confirmIntent must already be set.
     */
    private void getJobs(final String id) {
        String tag_string_req = "string_req";

        StringRequest strReq = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/jobs.json", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                System.out.println("resp=" + response);
                System.out.println("resp=" + response);
                final JobModel jobModel = JsonParse.getJobs(response);
                if (jobModel.getRatelist().size() > 0)
                    base_fare = jobModel.getRatelist().get(0);
                nextScreen();

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("vantype", id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void jobsresponse(JobModel jobModel) {
        System.out.println("jobsresponse=" + jobModel.getRatelist().size());
        System.out.println("base_fare=" + jobModel.getRatelist().get(0));
        base_fare = jobModel.getRatelist().get(0);
    }

    /**
     * Adds the current base_fare to the confirm intent built by a distance callback and starts the
     * confirm screen.
     */
    public void nextScreen() {
        confirmIntent.putExtra("base_fare", base_fare);
        startActivity(confirmIntent);
    }

    @Override
    public void Searching(Boolean b) {

    }


    /*setting review rating dialog*/
    public void showRatingDialog() {
        final Dialog dialog = new Dialog(this);
        final Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.submitquerydialog, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        alertLayout.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        alertLayout.setMinimumHeight((int) (displayRectangle.height() * 0.5f));
        dialog.setContentView(alertLayout);
        AppCompatRatingBar ratingBar = (AppCompatRatingBar) dialog.findViewById(R.id.ratingBar);
        Button addreviewbtn = (Button) dialog.findViewById(R.id.addreviewbtn);
        commentedt = (EditText) dialog.findViewById(R.id.commentedt);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingval = (int) rating;
            }
        });
        dialog.show();
        addreviewbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ratingval == 0)
                    new AlertDialogManager().showAlertButton(CustomerHomeActivity.this, "Please give any rating");
                else {
                    if (connectionDetector.isConnectingToInternet()) {
                        dialog.dismiss();
                        giveReview();
                    } else
                        new AlertDialogManager().showAlertButton(CustomerHomeActivity.this, getString(R.string.nointernetmsg));
                }

            }
        });
    }

    /**
     * Posts the rating to api/bookings/addReview.json behind a progress dialog. A response flagged
     * "s" clears the pending-rating flag in SessionStorage and starts GPS. Any other flag shows
     * the error message, and the dialog is not shown again in this session. customer_id and
     * driver_id are sent only when the stored user type id is "3"; the booking id, comment, type
     * and rate are always sent.
     */
    private void giveReview() {
        final Progressdialog progressdialog = new Progressdialog(CustomerHomeActivity.this, "Please Wait", true);
        progressdialog.showProgressDialog();
        StringRequest postRequest = new StringRequest(Request.Method.POST, Const.BASE_URL + "api/bookings/addReview.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressdialog.hideProgressDialog();
                        try {
                            ratingval = 0;
                            JSONObject obj = new JSONObject(response);
                            if (JsonParse.FlagCheck(obj).equalsIgnoreCase("s")) {
                                sessionStorage.setshowCustomerRatingDialog(false);
                                new AlertDialogManager().showToast(CustomerHomeActivity.this, "Rating Sucessfully submitted");
                                startGps();
                            } else
                                new AlertDialogManager().showToast(CustomerHomeActivity.this, getString(R.string.errormsg));

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressdialog.hideProgressDialog();
                        new VolleyResponseError(CustomerHomeActivity.this, error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (sessionStorage.getUserTypeId().equalsIgnoreCase("3")) {
                    params.put("customer_id", sessionStorage.getUserId());
                    params.put("driver_id", sessionStorage.getReviewDriverid());
                }
                params.put("booking_id", sessionStorage.getReviewBookingid());
                params.put("comment", commentedt.getText().toString());
                params.put("type", sessionStorage.getUserTypeId());
                params.put("rate", ratingval + "");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(postRequest, "string_req");
    }
}
