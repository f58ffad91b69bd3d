/*
 * A mutable, Serializable bean, so it can travel in Intent extras or a Bundle. Its string fields
 * start as "" and its numbers as 0, so an unset stop reads as empty rather than null.
 */
package com.lanlebex.vanr.model;

import java.io.Serializable;

/**
 * One stop of a quoted route: where it is, and the distance (metres) and duration (seconds) of the leg from it.
 */
public class DeliveryQuoteModel implements Serializable {
    private String latitude = "";
    private String longitude = "";
    /**
     * The pin is stored as given, and nothing here checks its range.
     */
    private int pin;
    private String address = "";
    /**
     * Distance is a float and duration an int; setters store them unchanged.
     */
    private float distance;
    private int duration;
    /**
     * A free-form coordinates string, kept separately from the latitude and longitude fields.
     */
    private String coordinates = "";

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }
}
