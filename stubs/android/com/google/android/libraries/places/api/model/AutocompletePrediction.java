// Stands in for the Places SDK's AutocompletePrediction (Google's servers are not reachable here); only named, never made.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    SpannableString getPrimaryText(CharacterStyle matchStyle);

    SpannableString getSecondaryText(CharacterStyle matchStyle);

    SpannableString getFullText(CharacterStyle matchStyle);

    String getPlaceId();
}
