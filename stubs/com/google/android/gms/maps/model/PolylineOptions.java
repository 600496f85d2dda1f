// Stand-in for the maps library's line options: keeps the points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Both start at 0, unlike the library's default width of 10 and opaque black colour.
	 */
	private float width;
	private int color;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions width(float width) { this.width = width; return this; }
	public PolylineOptions color(int color) { this.color = color; return this; }

	public List<LatLng> getPoints() { return points; }
	public float getWidth() { return width; }
	public int getColor() { return color; }
}
