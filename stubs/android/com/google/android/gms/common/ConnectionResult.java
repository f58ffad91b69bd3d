// Stands in for Play services' ConnectionResult (Play services is not on these machines).
package com.google.android.gms.common;

/**
 * Only SUCCESS here; Play services defines many more codes, such as SERVICE_MISSING.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
