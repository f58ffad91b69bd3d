/*
 * A map fragment for choosing pick-up and drop locations: a pin image and an address bubble sit
 * over the map, the camera's target is reverse-geocoded off the main thread into text, and tapping
 * the bubble passes the "lat,lng" string and that address to CustomerHomeActivity to add or update
 * a pick or drop entry. The hosting activity drives it through onRecevieLocaion, which moves the
 * camera and applies blue pick or green drop styling based on that activity's static flags, and
 * through setAddress, which starts or cancels a lookup. Lookups share latlng and addressval
 * through a Handler-posted Runnable that starts an AsyncTask.
 */
package com.lanlebex.vanr;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.SessionStorage;
import com.lanlebex.vanr.utils.TouchableWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CustomerHomeFragment extends Fragment implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * defaulter starts true, meaning pick mode; only the drop branch of onRecevieLocaion sets it
     * to false. addresslayoutclicked is read by setAddress to decide whether to re-show the pin
     * and bubble.
     */
    Boolean defaulter=true,addresslayoutclicked=true;
    public TextView address,setTxt;
    SlidingMenu sm;
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    SessionStorage sessionStorage;
    View rootView;
    ImageView markerid;
    RelativeLayout addresslayout;
    /**
     * Held as "latitude,longitude", built by string concatenation of doubles, for example
     * "12.97,77.59"; the runnable splits it back at the comma.
     */
    String latlng;
    Progressdialog progressdialog;
    public View triangleiv;
    LinearLayout windowview;
    Handler handler = new Handler();
    /**
     * Each run splits latlng into its two parts and starts one new background geocoding task with
     * them.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            String[] split = latlng.split(",");
            System.out.println("address=" + addressval);
            new AsyncTaskRunner().execute(split[0], split[1]);
        }
    };
    /**
     * The most recent geocoding result; it is what the bubble tap hands to the activity.
     */
    String addressval;
    TouchableWrapper mTouchView;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_customer_home, container, false);
        mapView = (MapView) rootView.findViewById(R.id.mapview);
        address=(TextView)rootView.findViewById(R.id.address);
        setTxt=(TextView)rootView.findViewById(R.id.setTxt);
        markerid=rootView.findViewById(R.id.markerid);
        triangleiv=rootView.findViewById(R.id.triangleiv);
        addresslayout=(RelativeLayout)rootView.findViewById(R.id.addresslayout);
        windowview=(LinearLayout)rootView.findViewById(R.id.windowview);

        // MapView needs its lifecycle forwarded: onCreate with the saved state, then getMapAsync,
        // which later calls onMapReady. onResume is called here directly rather than in the
        // fragment's onResume.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        mapView.onResume();
        // The inflated layout is wrapped in a TouchableWrapper, and the wrapper, not rootView, is
        // what the fragment returns.
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(rootView);
        addresslayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addresslayoutclicked=true;
                addresslayout.setVisibility(View.GONE);
                markerid.setVisibility(View.GONE);
                // The tap counts as a pick location when pinclicked is 1 or the fragment is still
                // in default pick mode, and as a drop location when pinclicked is 2.
                if(CustomerHomeActivity.pinclicked==1||defaulter){
                    // A stored position of -1 calls the activity's add method; any other value
                    // calls its update method.
                    if(Const.getPickSelected_position==-1) {
                        ((CustomerHomeActivity) getActivity()).addpicklocation(latlng, addressval);
                    }else{
                        ((CustomerHomeActivity) getActivity()).updatepicklocation(latlng, addressval);
                    }
                }else if(CustomerHomeActivity.pinclicked==2){
                    if(Const.getDropSelected_position==-1) {
                        ((CustomerHomeActivity) getActivity()).adddroplocation(latlng, addressval);
                    }else{
                        ((CustomerHomeActivity) getActivity()).updatedroplocation(latlng, addressval);
                    }
                }
            }
        });
        return mTouchView;
    }

    /**
     * Runs from onMapReady once googleMap has been assigned. It sets a normal map, the my-location
     * layer and button, the compass, and rotate and zoom gestures, and hides the zoom buttons.
     * setMyLocationEnabled needs location permission to have been granted already.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initilizeMap(final View rootview) {
        if (googleMap == null) {
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (googleMap == null) {

                Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            }

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("CustomerMap");
    }

    /**
     * Animates to the place's coordinates at zoom 15, bearing 90 and tilt 30, then hides the pin
     * and the bubble.
     */
    public void FocusOnLocation(Place place) {
        com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                .target(place.getLatLng())
                .zoom(15)
                .bearing(90)
                .tilt(30)
                .build();

        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        System.out.println("FocusOnLocation");
        markerid.setVisibility(View.GONE);
        addresslayout.setVisibility(View.GONE);
    }

    /**
     * pinclickcheck acts as a one-shot flag: it is cleared on first use, so only the first
     * location after a pin tap applies pick or drop styling.
     */
    public void onRecevieLocaion(Location location) {
        System.out.println("fragment onRecevieLocaion");
        if (CustomerHomeActivity.pinclickcheck) {
            CustomerHomeActivity.pinclickcheck = false;
            if (CustomerHomeActivity.pinclicked == 1) {
                markerid.setVisibility(View.VISIBLE);
                addresslayout.setVisibility(View.VISIBLE);
                // post only queues the runnable on the handler's thread, so by the time it runs it
                // reads the latlng assigned a few lines below.
                handler.post(runnable);
                setTxt.setText("SET PICK LOCATION");
                latlng = location.getLatitude() + "," + location.getLongitude();

                windowview.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.deepblueroundcorner));
                markerid.setImageResource(R.drawable.location_pin_blue);
                triangleiv.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.triangle));
            } else if (CustomerHomeActivity.pinclicked == 2) {
                defaulter = false;
                markerid.setVisibility(View.VISIBLE);
                addresslayout.setVisibility(View.VISIBLE);
                handler.post(runnable);
                setTxt.setText("SET DROP LOCATION");
                latlng = location.getLatitude() + "," + location.getLongitude();

                windowview.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.lightgreenroundcorner));
                markerid.setImageResource(R.drawable.location_pin_green);
                triangleiv.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.triangle1));
            }
            // After a pin tap the camera zooms to 12; ordinary location updates use 13.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12));

        } else {
            // Without a pending pin tap, default mode re-applies pick styling and starts a lookup;
            // once drop mode has been entered, only the camera moves.
            if (defaulter) {
                markerid.setVisibility(View.VISIBLE);
                addresslayout.setVisibility(View.VISIBLE);
                handler.post(runnable);
                setTxt.setText("SET PICK LOCATION");
                latlng = location.getLatitude() + "," + location.getLongitude();

                windowview.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.deepblueroundcorner));
                markerid.setImageResource(R.drawable.location_pin_blue);
                triangleiv.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.triangle));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
            }
        }

    }


    /**
     * Called with "down", it takes the camera's current target as latlng and queues a lookup. Any
     * other string cancels a queued lookup (a task already running is unaffected) and, when
     * addresslayoutclicked is set, re-shows the pin and bubble with the address text cleared.
     */
    public void setAddress(String str) {
        if (str.equals("down")) {
            com.google.android.gms.maps.model.CameraPosition cameraPosition = googleMap.getCameraPosition();
            latlng = cameraPosition.target.latitude + "," + cameraPosition.target.longitude;
            handler.post(runnable);
        } else {
            handler.removeCallbacks(runnable);
            if (addresslayoutclicked) {
                markerid.setVisibility(View.VISIBLE);
                addresslayout.setVisibility(View.VISIBLE);
                address.setText("");
            }
        }
    }

    /**
     * Geocodes on the calling thread and joins the first result's address lines, each followed by
     * a space; lines "A" and "B" give "A B ". An empty result list gives "No Address Found", and
     * an IOException gives "Cannot get Address!".
     */
    public String getAddress(double latitude, double longitude) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                }
                strAdd = strReturnedAddress.toString();
            } else {
                strAdd = "No Address Found";
            }
        } catch (IOException e) {
            e.printStackTrace();
            strAdd = "Cannot get Address!";
        }
        return strAdd;
    }

    @Override
    public void onMapReady(GoogleMap googlemap) {
        // The map is stored before initilizeMap runs because that method configures googleMap
        // directly.
        googleMap = googlemap;
        initilizeMap(rootView);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A lookup still waiting to run would geocode for a fragment that has left its activity.
        handler.removeCallbacks(runnable);
        // MapView must receive onDestroy so it can release the map's resources.
        mapView.onDestroy();
    }

    /**
     * Geocodes in the background and delivers the text on the UI thread in onPostExecute. Several
     * tasks can overlap, and whichever finishes last sets addressval.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;


        @Override
        protected String doInBackground(String... strings) {
            String strAdd = "";
            // The view's context, since a task started before the fragment left its activity may
            // run after getActivity() has become null.
            Geocoder geocoder = new Geocoder(rootView.getContext(), Locale.ENGLISH);
            try {
                // The two strings are parsed back from the split latlng; English is used so
                // addresses come back in one language whatever the device locale.
                List<Address> addresses = geocoder.getFromLocation(Double.valueOf(strings[0]), Double.valueOf(strings[1]), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address returnedAddress = addresses.get(0);
                    StringBuilder strReturnedAddress = new StringBuilder("");

                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                    }
                    strAdd = strReturnedAddress.toString();
                } else {
                    strAdd = "No Address Found";
                }
            } catch (IOException e) {
                e.printStackTrace();
                strAdd = "Cannot get Address!";
            }

            return strAdd;
        }

        @Override
        protected void onPostExecute(String result) {

            System.out.println("result=" + result);
            // Stored as well as displayed, because the bubble tap passes addressval to the
            // activity.
            addressval=result;
            address.setText(addressval);


        }

    }
}
