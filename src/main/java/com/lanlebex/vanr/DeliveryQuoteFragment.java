/*
 * Builds a delivery price from a pickup list and a drop list that the user fills through Places
 * autocomplete results and empties through local "sendpos" broadcasts. On Get Quote it turns the
 * lists into direction or waypoint URLs and fetches the route legs with Volley. It adds each leg's
 * distance into totaldist, then prices the trip from the settings, the selected van's rate per
 * unit and the chosen job's base fare. The settings and van-type requests must succeed before any
 * quote can be priced, and a van broadcast is what loads the job spinner that supplies base_fare.
 * The floor and job spinners later reprice the stored quote without fetching routes again.
 */
package com.lanlebex.vanr;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lanlebex.vanr.adapter.DropAdapter;
import com.lanlebex.vanr.adapter.PickAdapter;
import com.lanlebex.vanr.adapter.VanRecyclerAdapter;
import com.lanlebex.vanr.controller.AppController;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.model.JobModel;
import com.lanlebex.vanr.model.SettingsModel;
import com.lanlebex.vanr.utils.AlertDialogManager;
import com.lanlebex.vanr.utils.ConnectionDetector;
import com.lanlebex.vanr.utils.Const;
import com.lanlebex.vanr.utils.JsonParse;
import com.lanlebex.vanr.utils.Progressdialog;
import com.lanlebex.vanr.utils.VolleyResponseError;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// DeliveryQuoteFragment — the Delivery Quote screen where the customer picks a van, enters pickup and drop-off
// locations via Google Places Autocomplete and a floor count, then the route distance is fetched from
// direction URLs and a quote is calculated locally and shown in a dialog.
public class DeliveryQuoteFragment extends Fragment {
    RecyclerView recycler_view;
    public static String tag_json_obj = "jobj_req";
    /**
     * Records which list the next autocomplete result goes to: 1 is the pickup list and 2 is the
     * drop list. While it is still 0, a returned place is dropped.
     */
    int clicked = 0;
    /**
     * Van types parsed from vantypes.json. Const.selected_position indexes this list wherever a
     * van's id, rate or size is read.
     */
    ArrayList<HashMap> typeresponse = new ArrayList<>();
    Spinner spinner;
    JobModel jobModel;
    LinearLayout pickuplayout, dropofflayout;
    ListView pickuplistview, droplistview;
    /**
     * Each entry maps "latlng" to a "lat,lng" string and "address" to the place address. The lists
     * are kept in the order the user adds places, and the URL builders rely on that order for the
     * first and last stop.
     */
    ArrayList<HashMap> picklist = new ArrayList<>();
    ArrayList<HashMap> droplist = new ArrayList<>();
    PickAdapter pickAdapter;
    DropAdapter dropAdapter;
    /**
     * Passed as from_to to JsonParse.getDistance for the second leg of a two-request route.
     * Single-request routes pass 3 directly.
     */
    int apiType = 0;
    /**
     * distApi is the route across the pickups, and distApi1 is the leg from the last pickup to the
     * last drop. Both are rebuilt on each Get Quote press.
     */
    String distApi = "", distApi1 = "";
    /**
     * The floor value that the current quote was priced with. The floor listener compares against
     * it to decide between taking 10 off and a full recompute.
     */
    String itemval = "", prevfloorval = "0";
    Progressdialog progressdialog;
    /**
     * Sum in metres of every leg distance returned for the current quote. It is an int, so each
     * added distance is narrowed by the compound assignment.
     */
    int totaldist = 0, totalduration = 0;
    Spinner floorspinner;
    /**
     * Counts the getDistance requests started for the current quote. It is 1 after the pickup leg
     * and 2 after the drop leg, and the response handler branches on it.
     */
    int apicall = 0;
    static ArrayList<DeliveryQuoteModel> delievrymodellist = new ArrayList<>();
    ArrayList<DeliveryQuoteModel> locationarr = new ArrayList<>();
    /**
     * distance is the route in miles, and quote is the last price shown. The floor listener treats
     * distance > 0 as proof that a quote has already been computed.
     */
    float job_rate = 1, distance, quote;
    Boolean spinnerfirstcall = false, floorspinnerfirstcall = false;
    /**
     * Set from the selected job's rate list, not from the van type's own base_fare value.
     */
    public float base_fare = 0;
    /**
     * Captured in onAttach, which runs before onCreateView, so the floor adapter and the dialogs
     * can use it.
     */
    private Activity mActivity;
    /**
     * Stays null until the floor spinner reports a selection. getQuote parses it, so a selection
     * must arrive before any quote.
     */
    String floorval;
    SettingsModel settingsModel;
    /**
     * Two parallel lists: flooritems holds the labels shown, and flooritemsval holds the numbers
     * parsed at the same index.
     */
    ArrayList<String> flooritems = new ArrayList<>(), flooritemsval = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_delivery_quote, container, false);
        pickuplayout = (LinearLayout) view.findViewById(R.id.pickuplayout);
        dropofflayout = (LinearLayout) view.findViewById(R.id.dropofflayout);
        recycler_view = view.findViewById(R.id.recycler_view);
        pickuplistview = view.findViewById(R.id.pickuplistview);
        droplistview = view.findViewById(R.id.droplistview);

        pickAdapter = new PickAdapter(getActivity(), picklist);
        pickuplistview.setAdapter(pickAdapter);

        dropAdapter = new DropAdapter(getActivity(), droplist);
        droplistview.setAdapter(dropAdapter);

        spinner = view.findViewById(R.id.spinner);
        floorspinner = view.findViewById(R.id.floorspinner);

        // Positions 0 to 10 are shown, and the last position carries the label "10+".
        flooritems.add("0");
        flooritems.add("1");
        flooritems.add("2");
        flooritems.add("3");
        flooritems.add("4");
        flooritems.add("5");
        flooritems.add("6");
        flooritems.add("7");
        flooritems.add("8");
        flooritems.add("9");
        flooritems.add("10+");

        // Same index as flooritems, but the "10+" label maps to "10" so it can be parsed as a
        // number.
        flooritemsval.add("0");
        flooritemsval.add("1");
        flooritemsval.add("2");
        flooritemsval.add("3");
        flooritemsval.add("4");
        flooritemsval.add("5");
        flooritemsval.add("6");
        flooritemsval.add("7");
        flooritemsval.add("8");
        flooritemsval.add("9");
        flooritemsval.add("10");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, flooritems);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        floorspinner.setAdapter(spinnerArrayAdapter);

        // One dialog instance is shared by both distance paths. Each path hides it on success and
        // on error.
        progressdialog = new Progressdialog(getActivity(), "Calculating distance", false);

        view.findViewById(R.id.picklayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before the overlay opens, because onActivityResult reads it to
                // choose the list.
                clicked = 1;
                showAutocompletePopUp();
            }
        });

        view.findViewById(R.id.droplayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicked = 2;
                showAutocompletePopUp();
            }
        });

        // The same detector backs both the quote button and the initial data loads at the end of
        // this method.
        final ConnectionDetector connectionDetector = new ConnectionDetector(getActivity());

        view.findViewById(R.id.getquote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("picklist=" + picklist.size());
                System.out.println("droplist=" + droplist.size());


                // Holds the intermediate pickups only, indices 1 to size-2, because the first and
                // last pickups are the route's ends. For pickups A,B,C,D this gives "|B|C"; with
                // one or two pickups it stays empty.
                String pickstr = "";
                for (int i = 1; i < picklist.size() - 1; i++) {
                    System.out.println("address=" + picklist.get(i).get("address"));
                    pickstr = pickstr + "|" + picklist.get(i).get("latlng");
                }


                // Every drop except the last becomes a waypoint, because the last drop is the
                // destination. For drops D0,D1,D2 this gives "|D0|D1"; with one drop it stays
                // empty.
                String dropres = "";
                for (int i = 0; i < droplist.size() - 1; i++) {
                    System.out.println("address=" + droplist.get(i).get("address"));
                    dropres = dropres + "|" + droplist.get(i).get("latlng");
                }

                // A position of -1 means no van is selected. Checking it first keeps the
                // typeresponse lookups in the distance callbacks and getQuote within range.
                if (Const.selected_position == -1) {
                    new AlertDialogManager().showToast(getActivity(), "Select Any Van");
                } else if (picklist.size() == 0) {
                    new AlertDialogManager().showToast(getActivity(), "Select atleast one pick location");
                } else if (droplist.size() == 0) {
                    new AlertDialogManager().showToast(getActivity(), "Select atleast one drop location");
                } else {
                    if (connectionDetector.isConnectingToInternet()) {
                        // Resets the totals and the request counter so a repeated press does not
                        // add the new legs to the previous route.
                        totaldist = 0;
                        locationarr.clear();
                        apicall = 0;
                        // Starts at the first pickup, ends at the last pickup, and passes pickstr
                        // as the stops between them.
                        distApi = Const.waypointUrl(picklist.get(0).get("latlng").toString(), picklist.get(picklist.size() - 1).get("latlng").toString(), pickstr);


                        // A single drop needs no waypoints, so a plain direction URL from the last
                        // pickup is used.
                        if (droplist.size() == 1) {
                            distApi1 = Const.directionUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString());
                        } else {
                            distApi1 = Const.waypointUrl(picklist.get(picklist.size() - 1).get("latlng").toString(), droplist.get(droplist.size() - 1).get("latlng").toString(), dropres);
                        }


                        // One pickup and one drop need a single direct request. One pickup with
                        // several drops needs only the drop leg, distApi1. Two or more pickups
                        // need the two-request chain in getDistance. Example: 1 pickup and 3 drops
                        // takes the second branch.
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
                            // Three or more pickups use the waypoint URL built above for the
                            // pickup leg.
                            apiType = 3;
                            getDistance(distApi, 1);
                        }
                    } else {
                        new AlertDialogManager().showAlertButton(getActivity(), getString(R.string.nointernetmsg));
                    }
                    System.out.println("distApi=" + distApi);
                    System.out.println("distApi1=" + distApi1);
                }
            }
        });

        floorspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                System.out.println("floorspinner");
                // "10+" is read as 10 through the parallel value list.
                floorval = flooritemsval.get(i);

                    // Runs only once a quote exists and both lists are non-empty. Example: a quote
                    // of 39 priced at floor 2 becomes 29 when the floor goes to 0, while moving
                    // from 2 to 5 recomputes to the same 39 because the floor charge is flat.
                    if (picklist.size() > 0 && droplist.size() > 0 && distance> 0) {
                        // When the floor falls to zero from the floor the current quote charged
                        // (above zero), 10 is taken off that quote rather than recomputing, and
                        // Math.max keeps it from going below zero. Any other change recomputes
                        // through getQuote.
                        if (Float.parseFloat(floorval) < 1 && Float.parseFloat(prevfloorval) > 0) {
                            quote = Math.max(0, quote - 10);
                            prevfloorval = floorval;
                            showquote(quote);
                        } else {
                            getQuote();
                        }
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    if (jobModel != null) {
                        if (jobModel.getRatelist().size() > 0) {
                            // Assumes getRatelist is indexed like the title list shown in this
                            // spinner, so position i reads the rate for the chosen title.
                            base_fare = Float.parseFloat(jobModel.getRatelist().get(i));
                        }

                        // Reprices only after a route has been fetched, so choosing a job before
                        // Get Quote just stores the fare.
                        if (totaldist > 0) {
                            getQuote();
                        }
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Van types and settings load in parallel. getQuote shows an error toast instead of a
        // price until settingsModel has arrived.
        if (connectionDetector.isConnectingToInternet()) {
            vanType();
            specificTime();
        } else {
            new AlertDialogManager().showToast(getActivity(), getString(R.string.nointernetmsg));
        }

        // Unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("sendpos"));
        return view;

    }

    // mMessageReceiver — BroadcastReceiver listening on "sendpos":
    // "from=van" → load the job list for the selected van; "from=pickdelete"/"from=dropdelete" → remove the entry at "pos" from that list and update its adapter.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int pos = intent.getIntExtra("pos", -1);
            System.out.println("from===" + intent.getStringExtra("from"));

            // Every broadcast on this action must carry a "from" extra, because it is dereferenced
            // without a null check.
            if (intent.getStringExtra("from").equals("van")) {
                getJobs();
            }


            if (intent.getStringExtra("from").equalsIgnoreCase("pickdelete")) {

                // Only an empty list is guarded. pos itself must lie within the list's current
                // range.
                if (picklist.size() > 0)
                    picklist.remove(pos);

                pickAdapter.notifyDataSetChanged();

                // The list view is hidden when its list becomes empty, mirroring onActivityResult,
                // which shows it again when a place is added.
                if (picklist.size() == 0) {
                    pickuplistview.setVisibility(View.GONE);
                }

            } else if (intent.getStringExtra("from").equalsIgnoreCase("dropdelete")) {

                if (droplist.size() > 0)
                    droplist.remove(pos);

                dropAdapter.notifyDataSetChanged();

                if (droplist.size() == 0) {
                    droplistview.setVisibility(View.GONE);
                }
            }


        }
    };

    public void showAutocompletePopUp() {
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS);
        // The overlay returns the place through onActivityResult under
        // PLACE_AUTOCOMPLETE_REQUEST_CODE. The fields requested here include LAT_LNG and ADDRESS,
        // which that method reads.
        Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(getActivity());
        startActivityForResult(intent, Const.PLACE_AUTOCOMPLETE_REQUEST_CODE);
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    //Get Vantypes list
    private void vanType() {
        String url = Const.BASE_URL + "api/vantypes.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("vantype response=" + response);

                        // The old list is cleared and then replaced by the newly parsed one. Any
                        // position held in Const.selected_position is interpreted against the new
                        // list.
                        typeresponse.clear();
                        JsonParse jsonParse = new JsonParse();
                        typeresponse = jsonParse.vantype(response);
                        System.out.println("total size=" + typeresponse.size());

                        LinearLayoutManager horizontalLayoutManagaer
                                = new LinearLayoutManager(getActivity());
                        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
                        // The adapter is kept in the static Const.adapter so that code outside
                        // this fragment can reach the same instance.
                        Const.adapter = new VanRecyclerAdapter(getActivity(), typeresponse);
                        recycler_view.setLayoutManager(horizontalLayoutManagaer);
                        recycler_view.setAdapter(Const.adapter);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(getActivity(), error);
            }
        }) {
        };


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "string_req");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result matches neither branch, so nothing is added.
        if (requestCode == Const.PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // LatLng.toString has the form "lat/lng: (51.5,-0.12)". Splitting on ":" leaves "
                // (51.5,-0.12)" as the second token.
                String[] latlong = place.getLatLng().toString().split(":");
                String lat = latlong[1];
                lat = lat.trim();
                // The end index comes from the untrimmed token, which is one character longer than
                // the trimmed one. Subtracting 2 therefore removes only the closing parenthesis,
                // and starting at 1 removes the opening one, giving "51.5,-0.12".
                lat = lat.substring(1, latlong[1].length() - 2);


                // The two branches differ only in the target list, its adapter and its list view.
                if (clicked == 1) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("latlng", lat);
                    hashMap.put("address", place.getAddress().toString());
                    picklist.add(hashMap);

                    pickAdapter.notifyDataSetChanged();

                    if (pickuplistview.getVisibility() != View.VISIBLE) {
                        System.out.println("visible");
                        pickuplistview.setVisibility(View.VISIBLE);
                    } else {
                        System.out.println("not visible");
                    }
                } else if (clicked == 2) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("latlng", lat);
                    hashMap.put("address", place.getAddress().toString());
                    droplist.add(hashMap);

                    dropAdapter.notifyDataSetChanged();

                    if (droplistview.getVisibility() != View.VISIBLE) {
                        droplistview.setVisibility(View.VISIBLE);
                    }
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // The error status is fetched but not shown, so an autocomplete failure adds no
                // place and shows no message.
                Autocomplete.getStatusFromIntent(data);
            }
        }

    }

    // getSinglePickDistance() — used when there is a single pickup (one or more drops). Single request (type=3).
    private void getSinglePickDistance(String placesdetailurl, final int from_to) {
        // Showing progress dialog before making http request
        progressdialog.showProgressDialog();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                placesdetailurl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JsonParse jsonParse = new JsonParse();
                        // Each parsed leg is copied into a new model in locationarr, and its
                        // distance is added to totaldist.
                        ArrayList<DeliveryQuoteModel> arr = jsonParse.getDistance(response, from_to);
                        for (int i = 0; i < arr.size(); i++) {
                            DeliveryQuoteModel deliveryQuoteModel = new DeliveryQuoteModel();
                            deliveryQuoteModel.setLatitude(arr.get(i).getLatitude());
                            deliveryQuoteModel.setLongitude(arr.get(i).getLongitude());
                            deliveryQuoteModel.setPin(arr.get(i).getPin());
                            deliveryQuoteModel.setAddress(arr.get(i).getAddress());
                            deliveryQuoteModel.setDistance(arr.get(i).getDistance());
                            deliveryQuoteModel.setDuration(arr.get(i).getDuration());
                            deliveryQuoteModel.setCoordinates(arr.get(i).getCoordinates());
                            locationarr.add(deliveryQuoteModel);
                            totaldist += arr.get(i).getDistance();
                        }

                        progressdialog.hideProgressDialog();

                        // The intent is filled with the route, the distance and the selected van's
                        // details. The (int) casts succeed only if those map values are stored as
                        // Integer objects.
                        Intent intent = new Intent(getActivity(), CustomerConfirmBookActivity.class);
                        intent.putExtra("pickuplist", picklist);
                        intent.putExtra("droplist", droplist);
                        intent.putExtra("distance", totaldist);
                        intent.putExtra("home", true);
                        intent.putExtra("height", (int) typeresponse.get(Const.selected_position).get("height"));
                        intent.putExtra("width", (int) typeresponse.get(Const.selected_position).get("width"));
                        intent.putExtra("weight", (int) typeresponse.get(Const.selected_position).get("weight"));
                        intent.putExtra("length", (int) typeresponse.get(Const.selected_position).get("length"));
                        intent.putExtra("type", typeresponse.get(Const.selected_position).get("type").toString());
                        intent.putExtra("id", typeresponse.get(Const.selected_position).get("id").toString());
                        intent.putExtra("van_image", typeresponse.get(Const.selected_position).get("van_image").toString());
                        intent.putExtra("base_fare", Float.parseFloat(typeresponse.get(Const.selected_position).get("base_fare").toString()));
                        intent.putExtra("rate_per_unit", Float.parseFloat(typeresponse.get(Const.selected_position).get("rate_per_unit").toString()));
                        intent.putExtra("deliveryQuoteModelArrayList", locationarr);

                        // Only one request is made on this path, so the quote is computed as soon
                        // as its single response arrives.
                        getQuote();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();
                new VolleyResponseError(getActivity(), error);
            }
        }) {
        };

        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    // getDistance() — used for routes with several pickups. The pickup leg is fetched first (apicall==1),
    // then the leg to the drops (distApi1); after the second response (apicall==2) the quote is calculated.
    private void getDistance(String placesdetailurl, final int from_to) {

        // Showing progress dialog before making http request
        if (apicall == 0) {
            // The dialog is shown only for the first leg, so the second request does not open a
            // second one.
            progressdialog.showProgressDialog();
        }
        // The counter is incremented before the request is queued. The second call, made from
        // inside the first response, therefore raises it to 2 before that response handler reaches
        // its later check.
        apicall = apicall + 1;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                placesdetailurl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        JsonParse jsonParse = new JsonParse();
                        ArrayList<DeliveryQuoteModel> arr = jsonParse.getDistance(response, from_to);
                        for (int i = 0; i < arr.size(); i++) {
                            DeliveryQuoteModel deliveryQuoteModel = new DeliveryQuoteModel();
                            deliveryQuoteModel.setLatitude(arr.get(i).getLatitude());
                            deliveryQuoteModel.setLongitude(arr.get(i).getLongitude());
                            deliveryQuoteModel.setPin(arr.get(i).getPin());
                            deliveryQuoteModel.setAddress(arr.get(i).getAddress());
                            deliveryQuoteModel.setDistance(arr.get(i).getDistance());
                            deliveryQuoteModel.setDuration(arr.get(i).getDuration());
                            deliveryQuoteModel.setCoordinates(arr.get(i).getCoordinates());
                            locationarr.add(deliveryQuoteModel);
                            totaldist += arr.get(i).getDistance();
                        }


                        System.out.println("total=" + totaldist);
                        // This check must stay before the apicall == 1 check. The first response
                        // starts the second request, which synchronously sets apicall to 2, so a
                        // later check would price the route after only the pickup leg.
                        if (apicall == 2) {
                            progressdialog.hideProgressDialog();
                            getQuote();
                        }
                        if (apicall == 1) {
                            // The second leg passes apiType, which is 3 on this path, where the
                            // first leg passed 1.
                            getDistance(distApi1, apiType);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressdialog.hideProgressDialog();
                new VolleyResponseError(getActivity(), error);
            }
        }) {
        };


        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    //Get settings
    private void specificTime() {
        // Tag used to cancel the request
        String tag_json_arry = "string_req";
        String url = Const.BASE_URL + "api/settings.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Supplies distance_rad, pd_charge and exdl_charge to getQuote and
                        // showquote. It stays null if this request fails.
                        settingsModel = JsonParse.getSettings(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(getActivity(), error);

            }
        });

        AppController.getInstance().addToRequestQueue(stringRequest, tag_json_arry);

    }

    private void getJobs() {

        // Tag used to cancel the request
        String tag_json_arry = "string_req";
        String url = Const.BASE_URL + "api/jobs.json";
        // Sent as a POST, so Volley takes the body from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response=" + response);

                        // A new adapter is set on the job spinner only when the parsed model and
                        // its title list are non-null. Base fares are then read from getRatelist
                        // by the same position.
                        jobModel = JsonParse.getJobs(response);
                        System.out.println(jobModel.getTitlelist().size());

                        if (jobModel != null) {
                            if (jobModel.getTitlelist() != null) {


                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, jobModel.getTitlelist());
                                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(spinnerArrayAdapter);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new VolleyResponseError(getActivity(), error);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Reads the selected van's id when Volley builds the body. The van broadcast
                // therefore has to follow a valid selection.
                params.put("vantype", typeresponse.get(Const.selected_position).get("id").toString());
                System.out.println("params=" + params);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest, tag_json_arry);
    }

    private void getQuote() {
        // Without the settings (their request failed) there is no quote to give.
        if (settingsModel == null) {
            new AlertDialogManager().showToast(mActivity, getString(R.string.errormsg));
            return;
        }

        // The rate per unit is taken from the currently selected van type, while the base fare
        // comes from the job spinner.
        float ratepermile = Float.parseFloat(typeresponse.get(Const.selected_position).get("rate_per_unit").toString());

        // metres to miles
        distance = (float) (totaldist * 0.000621371);

        // The free distance from settings, in miles. It is subtracted from the route before the
        // rate is applied.
        float dist = Float.parseFloat(settingsModel.getDistance_rad());

        // Quote = base fare + pd_charge for every pickup after the first + pd_charge for every
        // drop after the first + rate per mile on the miles beyond the free distance, never
        // negative. Example: base 20, 2 pickups, 1 drop, pd_charge 5, 16093 m ≈ 10.0 miles, free
        // distance 3, rate 2 gives 20 + 5 + 0 + 7 × 2 = 39. Any floor above 0 adds 10.
        quote = base_fare + Math.max(0, picklist.size()-1) * Float.parseFloat(settingsModel.getPd_charge()) + Math.max(0, droplist.size()-1) * Float.parseFloat(settingsModel.getPd_charge()) + Math.max(0, (distance - dist))
                * ratepermile;
        // The floor charge is flat: any floor from 1 to 10 adds the same 10.
        if (Float.parseFloat(floorval) > 0)
            quote += 10;
        // Stored so that the floor listener knows whether the shown quote includes the floor
        // charge.
        prevfloorval = floorval;


        showquote(quote);

    }

    private void showquote(float quote) {

        // Rounds to two decimals, for example 39.456 gives 3945.6, which rounds to 3946 and prints
        // as 39.46. The floor listener reaches this method only after getQuote has passed its
        // settings check, so settingsModel is non-null here.
        String text = "Total Cost \u00a3" + Math.round(quote * 100.0) / 100d + "\nAdd Specific delivery time + \u00a3 " + settingsModel.getExdl_charge();

        new AlertDialogManager().showAlertButton(mActivity, text);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        System.out.println("onAttach");
        // Kept for use where getActivity may return null, namely Volley callbacks that run after
        // the fragment is detached.
        mActivity = activity;
    }
}
