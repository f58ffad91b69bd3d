/*
 * Holds one route leg as the parser built it; nothing changes after construction. It stores two
 * addresses, the distance and duration, the start and end coordinates, and the points to draw.
 * Nothing is computed here, and the getters return the stored values.
 */
package com.lanlebex.vanr.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One leg of a Directions route: its ends, length (metres), duration (seconds) and the points to draw.
 */
public class PolylineDraw {
    private final String startaddress;
    private final String endaddress;
    /**
     * Stored as a float, although RouteDraw passes a whole number of metres.
     */
    private final float distance;
    private final int duration;
    /**
     * Start and end coordinates are in degrees; RouteDraw gives 0 for all four when the route is
     * empty.
     */
    private final double starlat;
    private final double startlong;
    private final double endlat;
    private final double endlong;
    private final List<LatLng> polyline;

    public PolylineDraw(String startaddress, String endaddress, float distance, int duration, double starlat,
                        double startlong, double endlat, double endlong, List<LatLng> polyline) {
        this.startaddress = startaddress;
        this.endaddress = endaddress;
        this.distance = distance;
        this.duration = duration;
        this.starlat = starlat;
        this.startlong = startlong;
        this.endlat = endlat;
        this.endlong = endlong;
        this.polyline = polyline;
    }

    public String getStartaddress() {
        return startaddress;
    }

    public String getEndaddress() {
        return endaddress;
    }

    public float getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public double getStarlat() {
        return starlat;
    }

    public double getStartlong() {
        return startlong;
    }

    public double getEndlat() {
        return endlat;
    }

    public double getEndlong() {
        return endlong;
    }

    /**
     * Returns the stored list itself, so a caller's changes are seen by every other holder of this
     * object.
     */
    public List<LatLng> getPolyline() {
        return polyline;
    }
}
