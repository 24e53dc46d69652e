/*
 * Only two of the library's many result codes exist here.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which is not served as a usable jar: only
 * the result codes that GoogleApiAvailability gives here.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
