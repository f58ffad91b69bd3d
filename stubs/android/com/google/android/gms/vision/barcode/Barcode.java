// Stands in for Play services vision's Barcode (Play services is not on these machines); only GeoPoint is named.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static class GeoPoint {
    }
}
