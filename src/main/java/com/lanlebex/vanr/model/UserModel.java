/*
 * Reads reply and user fields from a map by fixed keys. The private get turns a missing or null
 * value into "", so a failed reply without "flag" gives getFlag() == "" rather than null.
 */
package com.lanlebex.vanr.model;

import java.util.HashMap;

/**
 * A log-in or sign-up reply: its flag and message, and the user's fields ("" when missing).
 */
public class UserModel {
    private final HashMap<String, String> values;

    public UserModel(HashMap<String, String> values) {
        this.values = values;
    }

    /**
     * The same "" default as HistoryModel.get.
     */
    private String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public String getFlag() {
        return get("flag");
    }

    public String getMsg() {
        return get("msg");
    }

    public String getEmail() {
        return get("email");
    }

    /**
     * HashMap lookups are case-sensitive, so the reply must use exactly "UserId", unlike the
     * lower-case keys elsewhere.
     */
    public String getUserid() {
        return get("UserId");
    }

    public String getFname() {
        return get("fname");
    }

    public String getLname() {
        return get("lname");
    }

    public String getUser_type_id() {
        return get("user_type_id");
    }

    public String getProfileBlur() {
        return get("profile_blur");
    }

    public String getProfileThumb176() {
        return get("profile_thumb176");
    }

    public String getProfileThumb72() {
        return get("profile_thumb72");
    }

    public String getPhone() {
        return get("phone_number");
    }

    public String getRefcode() {
        return get("refcode");
    }

    public String getRefreshToken() {
        return get("refresh_token");
    }
}
