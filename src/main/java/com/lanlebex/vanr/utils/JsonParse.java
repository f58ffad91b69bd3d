/*
 * Turns JSON text from the app server, and Directions JSON objects, into the app's models. A
 * server reply goes through response and then documents (an array) or document (an object); each
 * falls back to an empty value, so every loop and lookup has something to run on. strings flattens
 * an object's fields to text, and stops splits a booking's locations into pick-ups and drop-offs.
 * Directions replies go through legs, which reads only the first route. getDistance turns each leg
 * into a stop, and RouteDraw decodes the first leg's step polylines into points.
 */
package com.lanlebex.vanr.utils;

import com.google.android.gms.maps.model.LatLng;
import com.lanlebex.vanr.model.CardListModel;
import com.lanlebex.vanr.model.ConfirmBookingModel;
import com.lanlebex.vanr.model.DeliveryQuoteModel;
import com.lanlebex.vanr.model.HistoryModel;
import com.lanlebex.vanr.model.JobModel;
import com.lanlebex.vanr.model.SettingsModel;
import com.lanlebex.vanr.model.TermsModel;
import com.lanlebex.vanr.model.UserModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the app server's replies ({"response":{"flag","msg","documents"}}) and Google Directions replies into
 * models. Never returns null: a reply without a part reads as empty.
 */
public class JsonParse {

    /**
     * Takes a reply that is already parsed; a reply without "response" gives "" as its flag.
     */
    public static String FlagCheck(JSONObject reply) {
        JSONObject response = reply.optJSONObject("response");
        return response == null ? "" : response.optString("flag");
    }

    public static JobModel getJobs(String json) {
        JobModel jobModel = new JobModel();
        JSONArray documents = documents(json);
        for (int i = 0; i < documents.length(); i++) {
            JSONObject job = documents.optJSONObject(i);
            // Titles and rates are appended side by side, so index i in both lists belongs to the
            // same job.
            jobModel.getTitlelist().add(job.optString("title"));
            jobModel.getRatelist().add(job.optString("rate"));
        }
        return jobModel;
    }

    public static SettingsModel getSettings(String json) {
        // Every field of the documents object is kept as text, so a number such as 5 arrives as
        // "5".
        return new SettingsModel(strings(document(json)));
    }

    /** type 1: every leg starts at a pick-up and the route's end is left to the next request; otherwise the first
     *  leg starts at a pick-up, the others at drop-offs, and the route's end is added as the last drop-off. */
    public ArrayList<DeliveryQuoteModel> getDistance(JSONObject directions, int type) {
        ArrayList<DeliveryQuoteModel> list = new ArrayList<>();
        JSONArray legs = legs(directions);
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.optJSONObject(i);
            // Pin 1 marks a pick-up and 2 a drop-off: type 2 with three legs gives pins 1, 2, 2,
            // then the end stop with 2. distance.value is in metres and duration.value in seconds,
            // for the leg that leaves this stop.
            list.add(stop(leg.optJSONObject("start_location"), leg.optString("start_address"), type == 1 || i == 0 ? 1 : 2,
                    leg.optJSONObject("distance").optInt("value"), leg.optJSONObject("duration").optInt("value")));
        }
        // The end stop gets distance and duration 0 because no leg leaves it. The length check
        // means an empty route adds no end stop.
        if (type != 1 && legs.length() > 0) {
            JSONObject last = legs.optJSONObject(legs.length() - 1);
            list.add(stop(last.optJSONObject("end_location"), last.optString("end_address"), 2, 0, 0));
        }
        return list;
    }

    public ArrayList<HashMap> vantype(String json) {
        ArrayList<HashMap> list = new ArrayList<>();
        JSONArray documents = documents(json);
        for (int i = 0; i < documents.length(); i++) {
            // Each element wraps its fields in a "VanType" object.
            JSONObject van = documents.optJSONObject(i).optJSONObject("VanType");
            HashMap<String, Object> map = new HashMap<>();
            // Text fields are stored as strings and the four dimensions as ints, so readers of the
            // map must cast each key to its own type. optInt gives 0 for a missing or non-numeric
            // dimension.
            for (String key : new String[]{"id", "type", "van_image", "base_fare", "rate_per_unit"}) {
                map.put(key, van.optString(key));
            }
            for (String key : new String[]{"height", "width", "weight", "length"}) {
                map.put(key, van.optInt(key));
            }
            list.add(map);
        }
        return list;
    }

    public static ArrayList<HistoryModel> getHistory(String json) {
        ArrayList<HistoryModel> list = new ArrayList<>();
        JSONArray documents = documents(json);
        for (int i = 0; i < documents.length(); i++) {
            JSONObject booking = documents.optJSONObject(i);
            // Each booking gives its top-level fields as text, plus separate pick-up and drop-off
            // lists. Nested values such as "locations" also stay in the text map as their JSON
            // text.
            list.add(new HistoryModel(strings(booking), stops(booking, true), stops(booking, false)));
        }
        return list;
    }

    public static ArrayList<HistoryModel> getMyBooking(String json) {
        // Bookings are read with the same shape as history, so parsing is handed over unchanged.
        return getHistory(json);
    }

    public static ArrayList<CardListModel> getCardList(String json) {
        ArrayList<CardListModel> list = new ArrayList<>();
        JSONArray documents = documents(json);
        for (int i = 0; i < documents.length(); i++) {
            JSONObject card = documents.optJSONObject(i);
            list.add(new CardListModel(card.optString("card_id"), card.optString("card_number"), card.optString("card_type")));
        }
        return list;
    }

    public static ConfirmBookingModel getConfirmBooking(String json) {
        JSONObject booking = document(json);
        // The same split as for a history entry, except that this reply's documents is a single
        // object.
        return new ConfirmBookingModel(strings(booking), stops(booking, true), stops(booking, false));
    }

    public static TermsModel ShowContent(String json) {
        return new TermsModel(response(json).optString("flag"), document(json).optString("content"));
    }

    public static UserModel login(String json) {
        HashMap<String, String> values = strings(document(json));
        // flag and msg are put after the document's fields, so they replace any document keys with
        // the same names.
        values.put("flag", response(json).optString("flag"));
        values.put("msg", response(json).optString("msg"));
        return new UserModel(values);
    }

    /** The first leg of the route. */
    public PolylineDraw RouteDraw(JSONObject directions) {
        // Only the first leg is read; on a route with waypoints the later legs are left out.
        JSONObject leg = legs(directions).optJSONObject(0);
        if (leg == null) {
            // An empty route gives blank addresses, zeros and no points instead of null.
            return new PolylineDraw("", "", 0, 0, 0, 0, 0, 0, new ArrayList<LatLng>());
        }
        JSONObject start = leg.optJSONObject("start_location");
        JSONObject end = leg.optJSONObject("end_location");
        List<LatLng> points = new ArrayList<>();
        JSONArray steps = leg.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            // The points of every step are joined in step order to form the leg's path.
            points.addAll(decode(steps.optJSONObject(i).optJSONObject("polyline").optString("points")));
        }
        return new PolylineDraw(leg.optString("start_address"), leg.optString("end_address"),
                leg.optJSONObject("distance").optInt("value"), leg.optJSONObject("duration").optInt("value"),
                start.optDouble("lat"), start.optDouble("lng"), end.optDouble("lat"), end.optDouble("lng"), points);
    }

    private static DeliveryQuoteModel stop(JSONObject location, String address, int pin, int distance, int duration) {
        DeliveryQuoteModel model = new DeliveryQuoteModel();
        // Coordinates are kept as text; a missing lat reads as NaN and becomes "NaN".
        String lat = String.valueOf(location.optDouble("lat"));
        String lng = String.valueOf(location.optDouble("lng"));
        model.setLatitude(lat);
        model.setLongitude(lng);
        // For example, lat 51.5 and lng -0.12 give "51.5,-0.12", the comma form Directions URLs
        // take for an origin or destination.
        model.setCoordinates(lat + "," + lng);
        model.setAddress(address);
        model.setPin(pin);
        model.setDistance(distance);
        model.setDuration(duration);
        return model;
    }

    private static JSONArray legs(JSONObject directions) {
        JSONArray routes = directions.optJSONArray("routes");
        // Only the first route is used; any alternatives Directions lists after it are ignored.
        JSONObject route = routes == null ? null : routes.optJSONObject(0);
        JSONArray legs = route == null ? null : route.optJSONArray("legs");
        return legs == null ? new JSONArray() : legs;
    }

    /** Google's encoded polyline: per point, lat and lng deltas in 1e-5 degrees, 5 bits a character. */
    private static List<LatLng> decode(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads one point: a lat delta, then a lng delta, each a variable-length run of
        // 5-bit chunks.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Characters are offset by 63 into the printable range; a chunk with bit 0x20
                    // set means more chunks follow.
                    b = encoded.charAt(index++) - 63;
                    // Chunks arrive least significant first, so each one is shifted 5 bits further
                    // left than the one before.
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit carries the sign. Result 3 gives ~(3 >> 1) = ~1 = -2, while result 4
                // gives 4 >> 1 = 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            // Deltas add up, so each point is relative to the previous one; dividing by 1e5 turns
            // 3850000 into 38.5 degrees.
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    private static JSONObject response(String json) {
        try {
            // Bad JSON or a missing "response" both end here with an empty object, so callers get
            // empty values instead of an exception.
            return new JSONObject(json).getJSONObject("response");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONArray documents(String json) {
        // optJSONArray gives null when documents is an object, and optJSONObject gives null when
        // it is an array, so documents and document each read only the shape they expect.
        JSONArray documents = response(json).optJSONArray("documents");
        return documents == null ? new JSONArray() : documents;
    }

    private static JSONObject document(String json) {
        JSONObject document = response(json).optJSONObject("documents");
        return document == null ? new JSONObject() : document;
    }

    private static HashMap<String, String> strings(JSONObject object) {
        HashMap<String, String> values = new HashMap<>();
        // Values are read with optString, so nested objects and arrays become their JSON text.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, object.optString(key));
        }
        return values;
    }

    /** A booking's stops, pick-ups (location_type 1) or drop-offs, in order. */
    private static ArrayList<HashMap<String, Object>> stops(JSONObject booking, boolean pick) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        JSONArray locations = booking.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            // location_type "1" is a pick-up; any other value, or a missing one, is a drop-off.
            // Comparing the test with pick keeps one side only.
            if (location.optString("location_type").equals("1") == pick) {
                list.add(new HashMap<String, Object>(strings(location)));
            }
        }
        return list;
    }
}
