// Stands in for Google Maps' BitmapDescriptorFactory (Play services is not on these machines).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    // the placeholder map draws no icons
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
