// Stand-in for the maps library's marker image factory; hues are in degrees.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0;
	public static final float HUE_YELLOW = 60;
	public static final float HUE_GREEN = 120;
	public static final float HUE_AZURE = 210;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
