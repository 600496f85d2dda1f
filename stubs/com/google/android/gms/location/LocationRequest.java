// Stand-in for Play services' location request. The stand-in client hands on every fix, so the
// settings are only accepted.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
