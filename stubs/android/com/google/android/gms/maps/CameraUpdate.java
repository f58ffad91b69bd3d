// Stands in for Google Maps' CameraUpdate (Play services is not on these machines).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom; // NaN: keep the current zoom
    final CameraPosition position; // set: the whole position

    CameraUpdate(LatLng target, float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null)
            return position;
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
