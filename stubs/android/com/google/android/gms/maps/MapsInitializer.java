// Stands in for Google Maps' MapsInitializer (Play services is not on these machines): the placeholder map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
