// Stand-in for the maps library's camera move: the bounds to show in a width x height area with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	public final LatLngBounds bounds;
	public final int width, height, padding;

	CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}
}
