// Stands in for Google Maps' Marker (Play services is not on these machines): one entry of GoogleMap.markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private final MarkerOptions options;

    public Marker(List<Marker> shownOn, MarkerOptions options) {
        this.shownOn = shownOn;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
