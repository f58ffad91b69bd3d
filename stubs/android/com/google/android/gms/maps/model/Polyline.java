// Stands in for Google Maps' Polyline (Play services is not on these machines): one entry of GoogleMap.polylines.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }
}
