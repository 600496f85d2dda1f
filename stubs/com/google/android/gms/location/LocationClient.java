// Stand-in for Play services' location client: hands on to Android's LocationManager (GPS and
// network providers), delivering updates on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failed) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// Calls onConnected at once, on the caller's thread, with a null hint, unlike Play
		// services, which connects asynchronously.
		callbacks.onConnected(null);
	}

	/** Also drops the updates still requested. */
	public void disconnect() {
		for (android.location.LocationListener l : listeners.values())
			manager.removeUpdates(l);
		listeners.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The last known fix of GPS, else of the network provider; null when neither has one. */
	public Location getLastLocation() {
		for (String p : PROVIDERS) {
			Location l = manager.getLastKnownLocation(p);
			if (l != null)
				return l;
		}
		return null;
	}

	/**
	 * Ignores request, so every fix from both providers is passed on, with no interval or priority
	 * applied.
	 */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		android.location.LocationListener l = listener::onLocationChanged;
		listeners.put(listener, l);
		for (String p : PROVIDERS)
			manager.requestLocationUpdates(p, 0, 0, l, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener l = listeners.remove(listener);
		if (l != null)
			manager.removeUpdates(l);
	}
}
