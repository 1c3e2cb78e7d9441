// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect.
// The stand-in client never fails, so it never makes one.
package com.google.android.gms.common;

public final class ConnectionResult {
}
