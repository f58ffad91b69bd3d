// Stands in for the Places SDK's Autocomplete (Google's servers are not reachable here). IntentBuilder.build
// gives an Intent for AutocompleteActivity; the host answers it with
//   RESULT_OK and new Intent().putExtra(Autocomplete.EXTRA_ADDRESS, "1 High St")
//                             .putExtra(Autocomplete.EXTRA_LAT, 51.5).putExtra(Autocomplete.EXTRA_LNG, -0.12)
// (no EXTRA_LAT/EXTRA_LNG: a place without coordinates), or AutocompleteActivity.RESULT_ERROR with
// EXTRA_STATUS (a message).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    public static final String EXTRA_ADDRESS = "places.address";
    public static final String EXTRA_LAT = "places.lat";
    public static final String EXTRA_LNG = "places.lng";
    public static final String EXTRA_STATUS = "places.status";

    public static Place getPlaceFromIntent(Intent data) {
        LatLng latLng = data.hasExtra(EXTRA_LAT) && data.hasExtra(EXTRA_LNG)
                ? new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0)) : null;
        return new Place(data.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    /**
     * Returns the message String; the Places SDK returns a Status object.
     */
    public static String getStatusFromIntent(Intent data) {
        return data.getStringExtra(EXTRA_STATUS);
    }

    public static final class IntentBuilder {
        // the host's answer does not depend on the mode or fields asked for
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
