/*
 * Connects a Play Services LocationClient on construction and passes locations to a callback. On
 * connection it first reports the cached last location, which may be null, then requests
 * balanced-power updates. After the second report it disconnects. The latest location reported is
 * also stored in a static field visible app-wide.
 */
package br.art.iai.mymotoboy.services;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;

public class MMGeoService implements LocationListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Counts the reports delivered; the cached location in onConnected is report one, so the first
	 * live update is report two.
	 */
	int count = 0;
	
	public interface MMGeoServiceCallback{
		public void gotLocation(Location location);
	}
	
	MMGeoServiceCallback callback;
	
	private static final int MILLISECONDS_PER_SECOND = 1000;
	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 1000 × 5 = 5000 ms between requested updates; the fastest interval works out to 1000 ms.
	 */
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	/**
	 * Shared across all instances: whichever instance reported last wins, and it can be null.
	 */
	public static Location lastLocation = null;
	
	WeakReference<Context> c;
	LocationClient locationClient;
	
	public MMGeoService(Context c, MMGeoServiceCallback callback){
		this.c = new WeakReference<Context>(c);
		this.callback = callback;
		// The client uses this object for both connection and failure callbacks; connect completes
		// asynchronously, and reports start only in onConnected.
		locationClient = new LocationClient(this.c.get(), this, this);
		locationClient.connect();
	}
	
	public void kill(){
		try {
			// Calls finalize directly to disconnect the client early instead of waiting for
			// garbage collection.
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	

	@Override
	protected void finalize() throws Throwable {
		try{
			locationClient.disconnect();
            if (locationClient.isConnected()) {
            	locationClient.removeLocationUpdates(this);
            }
		}catch(Exception ex){}
		
		super.finalize();
	}


	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("MyMotoboy", "Location Callback. onConnected");
		
		// getLastLocation returns the cached fix, which can be null; it is still passed on below.
		Location currentLocation = locationClient.getLastLocation();
		
        // Create the LocationRequest object
        LocationRequest locationRequest = LocationRequest.create();
        // Use balanced power accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the update interval to 5 seconds
        locationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Request location updates
        locationClient.requestLocationUpdates(locationRequest, this);
   
        // Passes the cached fix through the normal path so the callback fires right away and the
        // counter advances.
        onLocationChanged(currentLocation);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		
		if (callback != null)
			callback.gotLocation(location);

		count++;
		// From the second report on, each call disconnects the client, so the callback normally
		// sees the cached fix and then one live update.
		if (count > 1){
			locationClient.disconnect();
            if (locationClient.isConnected()) {
            	locationClient.removeLocationUpdates(this);
            }
		}
		
	}
}
