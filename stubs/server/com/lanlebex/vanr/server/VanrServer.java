// Stands in for the app's server (every api/...json endpoint the app calls, and its img/ files) and for Google's
// Directions service (maps/api/directions/json), in memory on loopback. Seed data: seed.json beside this file.
package com.lanlebex.vanr.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class VanrServer {
    /** Const.DIRECTION_URL = start() + DIRECTIONS. */
    public static final String DIRECTIONS = "maps/api/directions/json?";
    private static final double SPEED = 40 / 3.6;
    private static final double DRIVER_RADIUS = 50000;

    private final Random random = new Random();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final Map<String, String> mailed = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private JSONObject seed;
    private int nextId = 100;
    private HttpServer http;
    private String base;

    /** Starts on 127.0.0.1, a free port; returns the base URL (ends with "/") for Const.BASE_URL. */
    public String start() throws IOException, JSONException {
        InputStream in = VanrServer.class.getResourceAsStream("seed.json");
        byte[] data = in != null ? in.readAllBytes()
                : Files.readAllBytes(Paths.get("stubs/server/com/lanlebex/vanr/server/seed.json"));
        seed = new JSONObject(new String(data, UTF_8));
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            users.put(seedUsers.getJSONObject(i).getString("id"), seedUsers.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code or new password "mailed" to this address. */
    public synchronized String mailed(String email) {
        return mailed.get(email);
    }

    /** Billing: only a test's own call makes a booking's payment go through. */
    public synchronized void markPaid(String bookingId) {
        paid.add(bookingId);
    }

    /** A driver accepts a booking, as api/bookings/assigndriver.json does; true when it was taken. */
    public synchronized boolean accept(String bookingId, String driverId) {
        try {
            return assign(bookingId, driverId).getJSONObject("response").getString("flag").equals("s");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push token a user's device registered (api/users/registerDeviceToken.json), or null. */
    public synchronized String deviceToken(String userId) {
        return users.get(userId).optString("device_token", null);
    }

    /** The Facebook id a user signed up with (api/users/register.json with fb_id), or null. */
    public synchronized String facebookId(String userId) {
        return users.get(userId).optString("fb_id", null);
    }

    /** A driver's last posted position, "latitude,longitude" (api/users/updatedriverlocation.json). */
    public synchronized String position(String userId) {
        return users.get(userId).opt("latitude") + "," + users.get(userId).opt("longitude");
    }

    /** The push messages (FCM data payloads) sent to a user so far, oldest first. */
    public synchronized List<Map<String, String>> pushes(String userId) {
        return new ArrayList<>(pushes.getOrDefault(userId, new ArrayList<Map<String, String>>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String type = "application/json; charset=utf-8";
        byte[] out;
        int status = 200;
        try {
            Map<String, String> q = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(exchange.getRequestURI().getRawQuery(), q);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                multipart(body, contentType, q, files);
            } else {
                form(new String(body, UTF_8), q);
            }
            JSONObject reply = null;
            if (path.startsWith("img/")) {
                out = image(path);
                type = path.endsWith(".png") ? "image/png" : "image/gif";
            } else {
                reply = path.startsWith("maps/") ? directions(q) : api(path, q, files);
                out = reply == null ? null : reply.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"response\":{\"flag\":\"f\",\"msg\":" + JSONObject.quote("Invalid request: " + e) + "}}").getBytes(UTF_8);
        }
        if (out == null) {
            status = 404;
            out = "{}".getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JSONObject api(String path, Map<String, String> q, Map<String, byte[]> files) throws JSONException {
        if (!path.startsWith("api/") || !path.endsWith(".json")) {
            return null;
        }
        String name = path.substring(4, path.length() - 5);
        String[] parts = name.split("/");
        String id = parts.length == 3 ? parts[2] : "";
        String key = parts.length == 3 ? parts[0] + "/" + parts[1] : name;
        JSONObject user = users.get(q.containsKey("id") ? q.get("id") : q.get("user_id"));
        JSONObject booking = bookings.get(q.containsKey("booking_id") ? q.get("booking_id") : q.get("id"));
        switch (key) {
            case "users/register":
                return register(q);
            case "users/validateVerificationCode":
                if (user == null || !user.has("code") || !user.getString("code").equals(q.get("code"))) {
                    return reply("f", "Invalid verification code", null);
                }
                user.remove("code");
                return reply("s", "Your email address has been verified", null);
            case "users/resendcode":
                if (user == null || !user.has("code")) {
                    return reply("f", "No verification is pending for this account", null);
                }
                mail(user, "code", String.format("%04d", random.nextInt(10000)));
                return reply("s", "Verification code sent", null);
            case "users/login":
                user = byEmail(q.get("email"));
                if (user == null || !user.getString("password").equals(q.get("password"))) {
                    return reply("f", "Invalid email or password", null);
                }
                if (user.has("code")) {
                    return reply("f", "Please verify your email address first", null);
                }
                if (!user.optBoolean("active", true)) {
                    return reply("f", "Your account is waiting for approval", null);
                }
                return reply("s", "Logged in", userDoc(user));
            case "users/forgotpassword":
                user = byEmail(q.get("email"));
                if (user == null) {
                    return reply("f", "This email address is not registered", null);
                }
                mail(user, "password", String.format("%08d", random.nextInt(100000000)));
                return reply("s", "A new password has been sent to your email address", null);
            case "users/availability":
                if (user == null) {
                    return reply("e", "User not found", null);
                }
                if (!q.containsKey("available")) {
                    return reply("s", "", new JSONArray().put(new JSONObject()
                            .put("status", "1".equals(user.optString("available")) ? "yes" : "no")));
                }
                if (q.get("available").equals("1") && onJob(user.getString("id"))) {
                    return reply("a", "Please end your current booking first", null);
                }
                user.put("available", q.get("available"));
                return reply("s", "Availability updated", null);
            case "users/registerDeviceToken":
                if (user == null) {
                    return reply("f", "User not found", null);
                }
                user.put("device_token", q.get("token"));
                return reply("s", "Token saved", null);
            case "users/updatedriverlocation":
                if (user == null) {
                    return reply("f", "User not found", null);
                }
                user.put("latitude", Double.parseDouble(q.get("latitude")))
                        .put("longitude", Double.parseDouble(q.get("longitude"))).put("live", q.get("live"));
                return reply("s", "Location updated", null);
            case "users/mycard": {
                JSONArray list = new JSONArray();
                for (JSONObject card : cards.values()) {
                    if (card.getString("user_id").equals(q.get("id"))) {
                        list.put(card);
                    }
                }
                return reply("s", "", list);
            }
            case "users/addcard":
                return addCard(user, q);
            case "users/deletecard":
                return cards.remove(id) != null ? reply("s", "Card deleted", null) : reply("f", "Card not found", null);
            case "users/checkforcard":
                for (JSONObject card : cards.values()) {
                    if (card.getString("user_id").equals(id)) {
                        return reply("s", "Card found", null);
                    }
                }
                return reply("f", "No card added", null);
            case "settings":
                return reply("s", "", seed.getJSONObject("settings"));
            case "vantypes":
                return reply("s", "", vans(0, 0, 0, 0));
            case "vantypes/getNextVan":
                return reply("s", "", vans(num(q, "height"), num(q, "width"), num(q, "length"), num(q, "weight")));
            case "jobs": {
                JSONArray list = new JSONArray();
                JSONArray jobs = seed.getJSONArray("jobs");
                for (int i = 0; i < jobs.length(); i++) {
                    if (jobs.getJSONObject(i).getString("van_type_id").equals(q.get("vantype"))) {
                        list.put(jobs.getJSONObject(i));
                    }
                }
                return reply("s", "", list);
            }
            case "promotionals/checkCode": {
                JSONObject code = find(seed.getJSONArray("promocodes"), "code", String.valueOf(q.get("code")).toUpperCase(Locale.ROOT));
                if (code == null || !code.getBoolean("active")) {
                    return reply("f", "Invalid promo code", null);
                }
                return reply("s", "Promo code applied", new JSONObject().put("PromotionalCode", code));
            }
            case "cms/view": {
                JSONObject page = seed.getJSONObject("cms").optJSONObject(id);
                return page == null ? reply("f", "Page not found", null) : reply("s", "", page);
            }
            case "bookings/book":
                return book(q);
            case "bookings/alertdrivers":
                return alertDrivers(bookings.get(id), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
            case "bookings/bookingaccepted":
                booking = bookings.get(id);
                return booking != null && "2456".contains(booking.getString("booking_status"))
                        ? reply("s", "A driver accepted the booking", null) : reply("f", "Waiting for a driver", null);
            case "bookings/assigndriver":
                return assign(q.get("booking_id"), q.get("driver_id"));
            case "bookings/view":
                booking = bookings.get(id);
                return booking == null ? reply("f", "Booking not found", null) : reply("s", "", bookingDoc(booking));
            case "bookings/updateBookingStatus":
                return updateStatus(booking, q.get("booking_status"));
            case "bookings/updateBookingLocationStatus": {
                JSONObject stop = booking == null ? null : find(booking.getJSONArray("locations"), "id", q.get("id"));
                if (stop == null) {
                    return reply("f", "Stop not found", null);
                }
                if (!booking.getString("booking_status").equals("4")) {
                    return reply("f", "Start the trip first", null);
                }
                stop.put("pd_status", q.get("pd_status"));
                return reply("s", "Stop updated", null);
            }
            case "bookings/mybookings":
                return reply("s", "", list(q.get("id"), q.get("user_type"), "124", "12"));
            case "bookings/mybookinghistory":
                return reply("s", "", list(q.get("id"), q.get("user_type"), "356", "12"));
            case "bookings/advancebookings":
                return reply("s", "", list(null, null, "1", "2"));
            case "bookings/addReview": {
                int rate = Integer.parseInt(q.get("rate"));
                if (booking == null || rate < 1 || rate > 5) {
                    return reply("f", "Please rate the booking from 1 to 5", null);
                }
                booking.put("3".equals(q.get("type")) ? "customer_review" : "driver_review",
                        new JSONObject().put("rate", rate).put("comment", q.get("comment")));
                return reply("s", "Thank you for your review", null);
            }
            case "bookings/unload":
                for (JSONObject b : bookings.values()) {
                    JSONObject stop = find(b.getJSONArray("locations"), "id", q.get("id"));
                    if (stop != null) {
                        for (Map.Entry<String, byte[]> file : files.entrySet()) {
                            images.put("img/unload/" + stop.getString("id") + "-" + file.getKey() + ".png", file.getValue());
                        }
                        stop.put("notes", q.get("notes"));
                        return reply("s", "Goods unloaded", null);
                    }
                }
                return reply("f", "Stop not found", null);
            case "payments/makeBookingPayment":
                if (booking == null || !cards.containsKey(q.get("id"))) {
                    return reply("f", "Card not found", null);
                }
                return pay(booking, "1");
            case "payments/authpayment":
            case "bookings/savePaypalDetails":
                return booking == null ? reply("f", "Booking not found", null) : pay(booking, "3");
            default:
                return null;
        }
    }

    private JSONObject register(Map<String, String> q) throws JSONException {
        boolean facebook = q.containsKey("fb_id");
        JSONObject user = byEmail(q.get("email"));
        if (facebook && user != null) {
            return reply("s", "Logged in", userDoc(user));
        }
        JSONArray errors = new JSONArray();
        for (String field : facebook ? new String[]{"fname", "lname", "email"}
                : new String[]{"fname", "lname", "phone_number", "email", "password"}) {
            if (q.getOrDefault(field, "").trim().isEmpty()) {
                errors.put(field + " is required");
            }
        }
        if (user != null) {
            errors.put("This email address is already registered");
        }
        if (!facebook && !q.getOrDefault("password", "").equals(q.get("conf_password"))) {
            errors.put("The passwords do not match");
        }
        if (errors.length() > 0) {
            return reply("e", "Registration failed", errors);
        }
        user = new JSONObject().put("id", next()).put("user_type_id", q.get("user_type"))
                .put("active", !"2".equals(q.get("user_type"))).put("reference", q.getOrDefault("reference", ""))
                .put("fb_id", q.get("fb_id"));
        for (String field : new String[]{"fname", "lname", "phone_number", "email", "password"}) {
            user.put(field, q.get(field));
        }
        users.put(user.getString("id"), user);
        if (!facebook && !"2".equals(q.get("user_type"))) {
            mail(user, "code", String.format("%04d", random.nextInt(10000)));
        }
        return reply("s", "Registered", userDoc(user));
    }

    private JSONObject addCard(JSONObject user, Map<String, String> q) throws JSONException {
        String number = q.getOrDefault("card_number", "").replaceAll("[ -]", "");
        if (user == null) {
            return reply("f", "User not found", null);
        }
        if (!luhn(number)) {
            return reply("f", "Invalid card number", null);
        }
        int month = Integer.parseInt(q.get("exp_month"));
        int year = Integer.parseInt(q.get("exp_year"));
        if (month < 1 || month > 12 || YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now())) {
            return reply("f", "The card has expired", null);
        }
        JSONObject card = new JSONObject().put("card_id", next()).put("user_id", user.getString("id"))
                .put("card_number", "**** **** **** " + number.substring(number.length() - 4)).put("card_type", q.get("card_type"));
        cards.put(card.getString("card_id"), card);
        return reply("s", "Card added", new JSONObject().put("card_id", card.getString("card_id")));
    }

    private JSONObject book(Map<String, String> q) throws JSONException {
        JSONObject customer = users.get(q.get("customer_id"));
        JSONObject van = find(seed.getJSONArray("vantypes"), "id", q.get("van_type_id"));
        JSONArray stops = new JSONArray(q.get("location"));
        if (customer == null || van == null || stops.length() < 2) {
            return reply("f", "Invalid booking", null);
        }
        String id = next();
        JSONObject booking = new JSONObject().put("id", id).put("booking_id", "VR" + id).put("booking_status", "1")
                .put("booking_type", q.get("booking_type")).put("customer_id", customer.getString("id")).put("driver_id", JSONObject.NULL)
                .put("van_type_id", van.getString("id")).put("specific_time", q.get("specific_delivery_time"))
                .put("total_distance", q.get("totalDistance")).put("total_duration", q.get("totalDuration"))
                .put("created", String.valueOf(System.currentTimeMillis() / 1000)).put("payment_method", "")
                .put("drivers_comm", String.format(Locale.US, "%.2f", Double.parseDouble(q.get("price"))
                        * seed.getJSONObject("settings").getDouble("drivers_percent") / 100));
        for (String field : new String[]{"numbers", "type", "length", "width", "height", "weight", "comments", "details",
                "floor", "price", "main_price", "scheduled_date", "scheduled_time", "card_id", "promocode"}) {
            booking.put(field, q.getOrDefault(field, ""));
        }
        String image = q.getOrDefault("parcel_image", "");
        image = image.contains("base64,") ? image.substring(image.indexOf("base64,") + 7) : "";
        if (!image.isEmpty()) {
            images.put("img/parcels/" + id + ".png", Base64.getMimeDecoder().decode(image));
        }
        booking.put("parcel_image", image.isEmpty() ? "" : "img/parcels/" + id + ".png");
        JSONArray locations = new JSONArray();
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.getJSONObject(i);
            JSONObject location = new JSONObject().put("id", next()).put("pd_status", "0");
            for (String field : new String[]{"address", "latitude", "longitude", "location_type", "distance", "duration"}) {
                location.put(field, stop.getString(field));
            }
            locations.put(location);
        }
        bookings.put(id, booking.put("locations", locations));
        return reply("s", "Booking saved", new JSONObject().put("bookingId", id));
    }

    private JSONObject alertDrivers(JSONObject booking, double lat, double lng) throws JSONException {
        if (booking == null || !booking.getString("booking_status").equals("1")) {
            return reply("f", "Booking not open", null);
        }
        JSONArray alerted = new JSONArray();
        for (JSONObject user : users.values()) {
            if (user.getString("user_type_id").equals("2") && "1".equals(user.optString("available")) && user.has("latitude")
                    && metres(lat, lng, user.getDouble("latitude"), user.getDouble("longitude")) <= DRIVER_RADIUS) {
                push(user.getString("id"), "usertype", "2", "booking_id", booking.getString("id"),
                        "title", "New booking", "message", "A customer near you needs a van");
                alerted.put(user.getString("id"));
            }
        }
        return alerted.length() > 0 ? reply("s", "Drivers alerted", alerted) : reply("f", "No Driver Available Now!!", null);
    }

    private JSONObject assign(String bookingId, String driverId) throws JSONException {
        JSONObject booking = bookings.get(bookingId);
        JSONObject driver = users.get(driverId);
        if (booking == null || driver == null || !driver.getString("user_type_id").equals("2")) {
            return reply("f", "Booking not found", null);
        }
        String status = booking.getString("booking_status");
        if (!status.equals("1")) {
            return reply("f", status.equals("3") ? "The booking was cancelled" : "Another driver has taken this booking", null);
        }
        if (booking.getString("booking_type").equals("1") && onJob(driverId)) {
            return reply("f", "Please end your current booking first", null);
        }
        booking.put("driver_id", driverId).put("booking_status", "2");
        return reply("s", "Booking accepted", null);
    }

    /** 3 cancels a booked or accepted booking, 4 starts an accepted one, 5 ends a trip whose stops are all done. */
    private JSONObject updateStatus(JSONObject booking, String status) throws JSONException {
        if (booking == null) {
            return reply("f", "Booking not found", null);
        }
        String from = booking.getString("booking_status");
        String allowedFrom = status.equals("3") ? "12" : status.equals("4") ? "2" : status.equals("5") ? "4" : "";
        if (!allowedFrom.contains(from)) {
            return reply("f", from.equals("3") ? "The booking was cancelled" : "The booking cannot change to this status now", null);
        }
        JSONArray locations = booking.getJSONArray("locations");
        for (int i = 0; status.equals("5") && i < locations.length(); i++) {
            if (!locations.getJSONObject(i).getString("pd_status").equals("1")) {
                return reply("f", "Complete every pick up and drop off first", null);
            }
        }
        booking.put("booking_status", status);
        String driver = booking.getString("driver_id");
        if (status.equals("3") && !booking.isNull("driver_id")) {
            push(driver, "usertype", "2", "booking_id", booking.getString("id"), "alertType", "cancel_booking",
                    "title", "Booking cancelled", "message", "The customer cancelled the booking");
        }
        if (status.equals("5")) {
            push(booking.getString("customer_id"), "usertype", "3", "type", "delivered", "booking_id", booking.getString("id"),
                    "driver_id", driver, "title", "Delivered", "message", "Your goods have been delivered");
        }
        return reply("s", "Booking updated", null);
    }

    private JSONObject pay(JSONObject booking, String method) throws JSONException {
        if (!paid.contains(booking.getString("id"))) {
            return reply("f", "Payment not completed", null);
        }
        booking.put("payment_method", method);
        return reply("s", "Payment successful", null);
    }

    /** Newest first. userId null: anyone's; userType "2" matches the driver, else the customer; statuses and
     *  booking types as lists of digits. */
    private JSONArray list(String userId, String userType, String statuses, String types) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject booking : bookings.values()) {
            String owner = booking.getString("2".equals(userType) ? "driver_id" : "customer_id");
            if ((userId == null || owner.equals(userId)) && statuses.contains(booking.getString("booking_status"))
                    && types.contains(booking.getString("booking_type"))) {
                found.add(0, bookingDoc(booking));
            }
        }
        return new JSONArray(found);
    }

    private JSONObject bookingDoc(JSONObject booking) throws JSONException {
        JSONObject doc = new JSONObject(booking.toString());
        JSONObject customer = users.get(booking.getString("customer_id"));
        JSONObject driver = users.get(booking.getString("driver_id"));
        JSONObject van = find(seed.getJSONArray("vantypes"), "id", booking.getString("van_type_id"));
        doc.put("customer_name", customer.getString("fname") + " " + customer.getString("lname"))
                .put("customer_phone", customer.getString("phone_number")).put("customer_image", "")
                .put("driver_name", driver == null ? "" : driver.getString("fname") + " " + driver.getString("lname"))
                .put("driver_phone", driver == null ? "" : driver.getString("phone_number"))
                .put("driver_image", "").put("vehicle_model", driver == null ? "" : driver.optString("vehicle_model"))
                .put("vehicle_number", driver == null ? "" : driver.optString("vehicle_number"))
                .put("van_type", van.getString("type")).put("van_image", base + "img/vans/" + van.getString("id") + ".gif")
                .put("parcel_image", booking.getString("parcel_image").isEmpty() ? "" : base + booking.getString("parcel_image"))
                .put("map_link", "");
        return doc;
    }

    private JSONObject userDoc(JSONObject user) throws JSONException {
        JSONObject doc = new JSONObject().put("UserId", user.getString("id")).put("refcode", "VR" + user.getString("id"))
                .put("refresh_token", user.optString("refresh_token")).put("profile_blur", "")
                .put("profile_thumb176", "").put("profile_thumb72", "");
        for (String field : new String[]{"email", "fname", "lname", "user_type_id", "phone_number"}) {
            doc.put(field, user.getString(field));
        }
        return doc;
    }

    /** Van types, smallest first, that hold goods of these sizes ("VanType" objects as the app reads them). */
    private JSONArray vans(double height, double width, double length, double weight) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray vans = seed.getJSONArray("vantypes");
        for (int i = 0; i < vans.length(); i++) {
            JSONObject van = new JSONObject(vans.getJSONObject(i).toString());
            if (van.getDouble("height") >= height && van.getDouble("width") >= width && van.getDouble("length") >= length
                    && van.getDouble("weight") >= weight) {
                list.put(new JSONObject().put("VanType", van.put("van_image", base + "img/vans/" + van.getString("id") + ".gif")));
            }
        }
        return list;
    }

    private boolean onJob(String driverId) throws JSONException {
        for (JSONObject booking : bookings.values()) {
            String status = booking.getString("booking_status");
            if (booking.getString("driver_id").equals(driverId)
                    && (status.equals("4") || status.equals("2") && booking.getString("booking_type").equals("1"))) {
                return true;
            }
        }
        return false;
    }

    private void mail(JSONObject user, String field, String secret) throws JSONException {
        user.put(field, secret);
        mailed.put(user.getString("email"), secret);
    }

    private void push(String userId, String... keyValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        data.put("pushdata", new JSONObject(data).toString());
        data.put("notificationId", String.valueOf(pushes.values().stream().mapToInt(List::size).sum() + 1));
        pushes.computeIfAbsent(userId, k -> new ArrayList<Map<String, String>>()).add(data);
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private String next() {
        return String.valueOf(nextId++);
    }

    private static JSONObject reply(String flag, String msg, Object documents) throws JSONException {
        JSONObject response = new JSONObject().put("flag", flag).put("msg", msg);
        if (documents != null) {
            response.put("documents", documents);
        }
        return new JSONObject().put("response", response);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static double num(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
        }
        return sum % 10 == 0;
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Directions: one leg per pair of consecutive stops (origin, waypoints, destination), in the given order. */
    private JSONObject directions(Map<String, String> q) throws JSONException {
        List<double[]> stops = new ArrayList<>();
        try {
            // Stops must be "lat,lng" text; a place name ends in INVALID_REQUEST here, where
            // Google's Directions service geocodes it.
            stops.add(point(q.get("origin")));
            for (String waypoint : q.getOrDefault("waypoints", "").split("\\|")) {
                // An optimize: flag is dropped and the stops keep the given order; Google's
                // service, given optimize:true, may reorder the waypoints and reports
                // waypoint_order, which this reply lacks.
                if (!waypoint.isEmpty() && !waypoint.startsWith("optimize:")) {
                    stops.add(point(waypoint));
                }
            }
            stops.add(point(q.get("destination")));
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
        List<double[]> route = new ArrayList<>();
        JSONArray legs = new JSONArray();
        for (int i = 1; i < stops.size(); i++) {
            double[] a = stops.get(i - 1);
            double[] b = stops.get(i);
            if (Math.abs(a[0]) > 90 || Math.abs(b[0]) > 90 || Math.abs(a[1]) > 180 || Math.abs(b[1]) > 180) {
                return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
            }
            List<double[]> line = new ArrayList<>();
            // Each leg is a straight line cut into ten equal pieces, with a single step; Google's
            // service follows roads and usually gives many steps per leg.
            for (int k = 0; k <= 10; k++) {
                line.add(new double[]{a[0] + (b[0] - a[0]) * k / 10, a[1] + (b[1] - a[1]) * k / 10});
            }
            route.addAll(route.isEmpty() ? line : line.subList(1, line.size()));
            long distance = Math.round(metres(a[0], a[1], b[0], b[1]));
            // Duration is the straight-line distance at a fixed 40 km/h, so 1000 m gives
            // round(1000 / 11.11) = 90 s; Google's durations come from the road route.
            JSONObject step = new JSONObject().put("distance", new JSONObject().put("value", distance))
                    .put("duration", new JSONObject().put("value", Math.round(distance / SPEED)))
                    .put("start_location", latLng(a)).put("end_location", latLng(b))
                    .put("polyline", new JSONObject().put("points", encode(line)));
            JSONObject leg = new JSONObject(step.toString()).put("start_address", address(a)).put("end_address", address(b));
            leg.remove("polyline");
            legs.put(leg.put("steps", new JSONArray().put(step)));
        }
        // No API key is read or checked, and the only statuses are OK, INVALID_REQUEST and
        // NOT_FOUND; Google's service answers REQUEST_DENIED without a valid key and ZERO_RESULTS
        // when no route exists.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", encode(route)))));
    }

    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException(latLng);
        }
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static JSONObject latLng(double[] point) throws JSONException {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    /** The seed place within 200 m, else the coordinates. */
    private String address(double[] point) throws JSONException {
        // Addresses come from the seed place list or formatted coordinates, where Google's replies
        // carry addresses found by geocoding.
        JSONArray places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (metres(point[0], point[1], place.getDouble("lat"), place.getDouble("lng")) < 200) {
                return place.getString("name");
            }
        }
        return String.format(Locale.US, "%.5f, %.5f", point[0], point[1]);
    }

    /** Google's encoded polyline: per point, lat and lng deltas in 1e-5 degrees, 5 bits a character. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** A stored upload, else for a .gif path a generated 16x16 GIF (a blue dot); null (404) otherwise. */
    private synchronized byte[] image(String path) throws IOException {
        if (images.containsKey(path) || !path.endsWith(".gif")) {
            return images.get(path);
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_INDEXED);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, (x - 8) * (x - 8) + (y - 8) * (y - 8) < 30 ? 0x3366CC : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    private static void form(String encoded, Map<String, String> q) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** multipart/form-data: file parts into files, the others into q (Retrofit's Gson converter sends them JSON-encoded). */
    private static void multipart(byte[] body, String contentType, Map<String, String> q, Map<String, byte[]> files)
            throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String head = part.substring(0, split);
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (head.contains("filename=")) {
                files.put(name.group(1), data);
            } else {
                String value = new String(data, UTF_8);
                q.put(name.group(1), head.contains("application/json") ? String.valueOf(new JSONTokener(value).nextValue()) : value);
            }
        }
    }
}
