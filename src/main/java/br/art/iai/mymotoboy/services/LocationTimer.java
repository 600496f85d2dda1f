/*
 * Alarm-driven receiver that, on each wake, reschedules itself about 20 seconds later, asks the
 * GPS provider for updates, and starts an MMGeoService lookup. When the lookup yields a location
 * more than 5 metres from the last one sent (kept in Services.lastLat/lastLng), it sends the
 * coordinates to the server through Services.sendGeoLoc. The GPS listener removes itself on the
 * first fix.
 */
package br.art.iai.mymotoboy.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocationTimer extends BroadcastReceiver implements LocationListener {

	LocationManager locationManager;
	/**
	 * Context of the latest onReceive, held weakly.
	 */
	WeakReference<Context> c;
	
	@Override
	public void onReceive(final Context context, Intent data) {

		//acordei
		c = new WeakReference<Context>(context);
		
		Log.d("LocationTimerMymotoboy", new Date().toString());
		  
		// vou dormir 20 segundos. 
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		Calendar cal = new GregorianCalendar();
		// Copies every field of the current time into a fresh calendar, adding 20 to the seconds.
		// The calendar is lenient, so overflow rolls forward: at 10:15:50, second 70 normalizes to
		// 10:16:10.
		cal.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
		cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, calendar.get(Calendar.SECOND)+20);
		cal.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
		cal.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocationTimer.class);
		// Request code 0 with the same intent always resolves to the same PendingIntent, so cancel
		// removes any earlier pending alarm before set arms the single next one. FLAG_ONE_SHOT
		// allows it to fire once.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		am.cancel(pendingIntent);
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		
		// Reused across wakes only while this receiver object lives; a fresh receiver instance
		// fetches the manager again.
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        
		// Zero minimum time and distance ask for every update; onLocationChanged unregisters after
		// the first.
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);
		
		// Each wake creates a new MMGeoService, which connects at once and reports through this
		// callback, possibly first with a null cached location.
		new MMGeoService(context, new MMGeoService.MMGeoServiceCallback(){

			@Override
			public void gotLocation(Location l) {
				if(l != null) {
					double lat = l.getLatitude();
					double lng = l.getLongitude();
					// Filters out small moves so the server gets no send when the device has moved
					// 5 metres or less since the last recorded position.
					if (isDistanceAccountable(lat, lng, Services.lastLat, Services.lastLng)) {
						Services.getInstance(context.getApplicationContext()).sendGeoLoc(context, null, "" + l.getLatitude(), "" + l.getLongitude(), false);
					}
				}			
			}
		
		});
	}

	private final String TAG = "LocationTimerMyMotoboy";
	
	// The GPS is asked for one fix per wake, so the next wake's request does not pile up on this one.
	public void onLocationChanged(Location location) {
		locationManager.removeUpdates(this);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private boolean isDistanceAccountable(double currentLatitude, double currentLongitude, double previousLatitude, double previousLongitude) {
		float[] distance = new float[1];
		boolean result = true;
		// A zero previous latitude or longitude is read as no earlier position, so the first fix
		// is always sent.
		if (previousLatitude == 0 || previousLongitude == 0) {
			result = true;
		}
		else 
		{
			// distanceBetween writes the distance in metres into distance[0]; for example, 3.2
			// gives false and 7.8 gives true.
			Location.distanceBetween(currentLatitude, currentLongitude, previousLatitude, previousLongitude, distance);
			if (distance[0] > 5) {
				Log.v(TAG+" > isDistanceAccountable()", "Distance = " + distance[0] + "return true");
				result = true;
			}
			else {
				result = false;
			}
		}
		
		return result;
	}
}
