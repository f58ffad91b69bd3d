// Stands in for Google Maps' BitmapDescriptor (Play services is not on these machines): a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
