/*
 * Adds driver-screen getters on top of HistoryModel, all reading the same values map through the
 * inherited get, so a missing key gives "". Several read the same keys as parent getters:
 * getBookingid matches getBooking_id, getBooking_type matches getBookingtype, getCustomerid
 * matches getCustomer_id, getVantype matches getVanName, getType matches getItems, and
 * getDrivers_comm matches getDrivers_com.
 */
package com.lanlebex.vanr.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One booking as the driver's screens show it: its fields ("" when missing) and its pick-up and drop-off stops.
 */
public class ConfirmBookingModel extends HistoryModel {

    public ConfirmBookingModel(HashMap<String, String> values, ArrayList<HashMap<String, Object>> picklist,
            ArrayList<HashMap<String, Object>> droplist) {
        super(values, picklist, droplist);
    }

    public String getBookingid() {
        return get("booking_id");
    }

    public String getBooking_type() {
        return get("booking_type");
    }

    public String getCustomerid() {
        return get("customer_id");
    }

    /**
     * The customer's number is read from "customer_phone".
     */
    public String getCustomernumber() {
        return get("customer_phone");
    }

    public String getVantype() {
        return get("van_type");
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

    public String getDrivers_comm() {
        return get("drivers_comm");
    }

    /**
     * Returned as raw text, with no unit conversion.
     */
    public String getTotalDuration() {
        return get("total_duration");
    }

}
