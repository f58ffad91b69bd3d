/*
 * Wraps one map of string fields plus two lists of stop maps. Each getter looks up a fixed key
 * through get, which turns a missing or null value into "". The constructor keeps the given map
 * and lists by reference, and the list getters return those same objects. Changes made through
 * them or by the caller show up in this model. Being Serializable lets it go into Intents, which
 * works only while every Object stored in the stop maps is itself Serializable.
 */
package com.lanlebex.vanr.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A booking in a list (current, history, advance): its fields ("" when missing) and its pick-up and drop-off stops.
 */
public class HistoryModel implements Serializable {
    private final HashMap<String, String> values;
    private final ArrayList<HashMap<String, Object>> picklist;
    private final ArrayList<HashMap<String, Object>> droplist;

    public HistoryModel(HashMap<String, String> values, ArrayList<HashMap<String, Object>> picklist,
            ArrayList<HashMap<String, Object>> droplist) {
        this.values = values;
        this.picklist = picklist;
        this.droplist = droplist;
    }

    /**
     * Protected so that subclasses share the same "" default. For example, with no "price" key
     * getPrice returns "" rather than null. A null values map would throw here.
     */
    protected String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * Returns the stored list itself, so edits to it change this model.
     */
    public ArrayList<HashMap<String, Object>> getPicklist() {
        return picklist;
    }

    public ArrayList<HashMap<String, Object>> getDroplist() {
        return droplist;
    }

    public String getId() {
        return get("id");
    }

    public String getBooking_id() {
        return get("booking_id");
    }

    public String getBookingstatus() {
        return get("booking_status");
    }

    public String getBookingtype() {
        return get("booking_type");
    }

    public String getCustomer_id() {
        return get("customer_id");
    }

    public String getCustomername() {
        return get("customer_name");
    }

    public String getCustomerimg() {
        return get("customer_image");
    }

    public String getDriverPhoneNumber() {
        return get("driver_phone");
    }

    public String getDriver_id() {
        return get("driver_id");
    }

    public String getDriverName() {
        return get("driver_name");
    }

    public String getDriverimg() {
        return get("driver_image");
    }

    /**
     * Despite its name, this reads the "van_type" key.
     */
    public String getVanName() {
        return get("van_type");
    }

    public String getVanimg() {
        return get("van_image");
    }

    public String getModel() {
        return get("vehicle_model");
    }

    public String getNumber() {
        return get("vehicle_number");
    }

    /**
     * Reads the "type" key.
     */
    public String getItems() {
        return get("type");
    }

    public String getDetails() {
        return get("details");
    }

    /**
     * The fare comes from "main_price", which is a different key from the "price" read by
     * getPrice.
     */
    public String getFare() {
        return get("main_price");
    }

    public String getPrice() {
        return get("price");
    }

    public String getDrivers_com() {
        return get("drivers_comm");
    }

    public String getPaymentmethod() {
        return get("payment_method");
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

    /**
     * The raw "created" text, left unparsed.
     */
    public String getDate() {
        return get("created");
    }

    public String getTotalDistance() {
        return get("total_distance");
    }

    public String getParcel_image() {
        return get("parcel_image");
    }

    public String getMaplink() {
        return get("map_link");
    }
}
