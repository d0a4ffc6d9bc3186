// Stand-in for Google Play services' ConnectionResult: the type a failed connection is reported
// with (the stand-in's LocationClient always connects, so it never makes one).
package com.google.android.gms.common;

public class ConnectionResult {
}
