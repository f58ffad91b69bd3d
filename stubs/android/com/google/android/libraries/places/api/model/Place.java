// Stands in for the Places SDK's Place (Google's servers are not reachable here): the place the host's
// answer to the autocomplete screen names (see widget/Autocomplete.java).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public enum Field { ID, NAME, LAT_LNG, ADDRESS_COMPONENTS, ADDRESS }

    private final String address;
    private final LatLng latLng;

    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
