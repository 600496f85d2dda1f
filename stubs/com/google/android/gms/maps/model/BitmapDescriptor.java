// Stand-in for the maps library's marker image: a default marker of the given hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
