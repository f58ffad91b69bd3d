// Stands in for the Places SDK's AutocompleteActivity (Google's servers are not reachable here): the screen
// Autocomplete.IntentBuilder starts; it shows nothing, the host answers it (see Autocomplete.java).
package com.google.android.libraries.places.widget;

import android.app.Activity;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;
}
