/*
 * Wraps a map of setting values. Unlike the other models, its getters apply no default: a missing
 * key returns null, so callers must null-check before parsing a number.
 */
package com.lanlebex.vanr.model;

import java.util.HashMap;

/**
 * The server's price settings, as numeric text; null when the server did not send one.
 */
public class SettingsModel {
    private final HashMap<String, String> values;

    public SettingsModel(HashMap<String, String> values) {
        this.values = values;
    }

    public String getExdl_charge() {
        return values.get("exdl_charge");
    }

    public String getPd_charge() {
        return values.get("pd_charge");
    }

    public String getDistance_rad() {
        return values.get("distance_rad");
    }

    /**
     * The key is looked up exactly as spelled, "congestion_change".
     */
    public String getCongestion_change() {
        return values.get("congestion_change");
    }

    public String getBook_wait_time() {
        return values.get("book_wait_time");
    }

    public String getDrivers_percent() {
        return values.get("drivers_percent");
    }
}
