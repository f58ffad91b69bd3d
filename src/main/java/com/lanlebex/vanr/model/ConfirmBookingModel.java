package com.lanlebex.vanr.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One booking as the driver's screens show it: its fields ("" when missing) and its pick-up and drop-off stops.
 */
public class ConfirmBookingModel {
    private final HashMap<String, String> values;
    private final ArrayList<HashMap<String, Object>> picklist;
    private final ArrayList<HashMap<String, Object>> droplist;

    public ConfirmBookingModel(HashMap<String, String> values, ArrayList<HashMap<String, Object>> picklist,
            ArrayList<HashMap<String, Object>> droplist) {
        this.values = values;
        this.picklist = picklist;
        this.droplist = droplist;
    }

    private String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public ArrayList<HashMap<String, Object>> getPicklist() {
        return picklist;
    }

    public ArrayList<HashMap<String, Object>> getDroplist() {
        return droplist;
    }

    public String getId() {
        return get("id");
    }

    public String getBookingid() {
        return get("booking_id");
    }

    public String getBookingstatus() {
        return get("booking_status");
    }

    public String getBooking_type() {
        return get("booking_type");
    }

    public String getCustomerid() {
        return get("customer_id");
    }

    public String getCustomername() {
        return get("customer_name");
    }

    public String getCustomerimg() {
        return get("customer_image");
    }

    public String getCustomernumber() {
        return get("customer_phone");
    }

    public String getVantype() {
        return get("van_type");
    }

    public String getVanimg() {
        return get("van_image");
    }

    public String getNumbers() {
        return get("numbers");
    }

    public String getType() {
        return get("type");
    }

    public String getLength() {
        return get("length");
    }

    public String getWidth() {
        return get("width");
    }

    public String getHeight() {
        return get("height");
    }

    public String getWeight() {
        return get("weight");
    }

    public String getComments() {
        return get("comments");
    }

    public String getPrice() {
        return get("price");
    }

    public String getDrivers_comm() {
        return get("drivers_comm");
    }

    public String getSpecific_time() {
        return get("specific_time");
    }

    public String getScheduled_date() {
        return get("scheduled_date");
    }

    public String getScheduled_time() {
        return get("scheduled_time");
    }

    public String getDate() {
        return get("created");
    }

    public String getTotalDistance() {
        return get("total_distance");
    }

    public String getTotalDuration() {
        return get("total_duration");
    }

    public String getParcel_image() {
        return get("parcel_image");
    }

    public String getMaplink() {
        return get("map_link");
    }
}
