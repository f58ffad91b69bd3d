/*
 * Keeps the app's service addresses in mutable statics, builds request URLs from them, and holds
 * state that screens share in public static fields. Every URL builder joins its parts at call
 * time, so a later reassignment of BASE_URL or DIRECTION_URL applies to every URL built after it.
 */
package com.lanlebex.vanr.utils;

import com.lanlebex.vanr.adapter.VanRecyclerAdapter;
import com.lanlebex.vanr.model.SettingsModel;

/**
 * Addresses of the app's services and the state the screens share.
 */
public class Const {

    /** The app server; every api/... and img/... path is relative to it. */
    public static String BASE_URL = "https://cp.movingapp.example/";
    /** The realtime database (driver positions). */
    public static String FIREBASE_URL = "https://placeholder-project.firebaseio.com/";
    /** Google's Directions service, up to the query string. */
    public static String DIRECTION_URL = "https://maps.googleapis.com/maps/api/directions/json?";
    public static final String DIRECTION_KEY = "YOUR_GOOGLE_API_KEY";

    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1001;

    public static float quote;
    public static String KEY_CARDID = "";
    public static String PAYMENT_REQUEST = "";
    public static String CURRENTCLASS = "";
    public static SettingsModel settingsModel;
    public static VanRecyclerAdapter adapter;
    /**
     * -1 means nothing is selected; the pick and drop positions below start at the same value.
     */
    public static int selected_position = -1;
    public static int getPickSelected_position = -1;
    public static int getDropSelected_position = -1;
    public static int getPickPrevSelected_position = -1;
    public static int getDropPrevSelected_position = -1;
    public static int Review_Dialog;
    public static int Call_Gooldsunload;

    /**
     * Origin and destination are inserted as given, without URL encoding: origin "1,2" and
     * destination "3,4" give DIRECTION_URL +
     * "origin=1,2&destination=3,4&mode=driving&sensor=true&key=" followed by the key.
     */
    public static String directionUrl(String origin, String destination) {
        return DIRECTION_URL + "origin=" + origin + "&destination=" + destination
                + "&mode=driving&sensor=true&key=" + DIRECTION_KEY;
    }

    /** waypoints comes as "|lat,lng|lat,lng"; the stops keep their order. */
    public static String waypointUrl(String origin, String destination, String waypoints) {
        // Only the pipes are percent-encoded, so "|1,2|3,4" becomes
        // "&waypoints=optimize:false%7C1,2%7C3,4". optimize:false stops Directions from reordering
        // the stops.
        return DIRECTION_URL + "origin=" + origin + "&destination=" + destination
                + "&waypoints=optimize:false" + waypoints.replace("|", "%7C") + "&mode=driving&sensor=true&key=" + DIRECTION_KEY;
    }

    /**
     * Each server URL below is BASE_URL plus an api path that ends in the id and ".json"; the id
     * is not encoded.
     */
    public static String checkforcard(String userId) {
        return BASE_URL + "api/users/checkforcard/" + userId + ".json";
    }

    public static String getDeleteUrl(String cardId) {
        return BASE_URL + "api/users/deletecard/" + cardId + ".json";
    }

    public static String bookingsView(String bookingId) {
        return BASE_URL + "api/bookings/view/" + bookingId + ".json";
    }

    public static String bookingaccepted(String bookingId) {
        return BASE_URL + "api/bookings/bookingaccepted/" + bookingId + ".json";
    }

    public static String alertdrivers(String bookingId) {
        return BASE_URL + "api/bookings/alertdrivers/" + bookingId + ".json";
    }
}
