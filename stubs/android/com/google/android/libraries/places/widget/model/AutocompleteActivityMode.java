// Stands in for the Places SDK's AutocompleteActivityMode (Google's servers are not reachable here).
package com.google.android.libraries.places.widget.model;

/**
 * Only OVERLAY here; the Places SDK also has FULLSCREEN.
 */
public enum AutocompleteActivityMode { OVERLAY }
