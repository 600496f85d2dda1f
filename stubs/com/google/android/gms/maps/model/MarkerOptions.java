// Stand-in for the maps library's marker options: keeps the values set.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title, snippet;
	private boolean visible = true;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }
	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
	public MarkerOptions title(String title) { this.title = title; return this; }
	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
	public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

	public LatLng getPosition() { return position; }
	public BitmapDescriptor getIcon() { return icon; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	public boolean isVisible() { return visible; }
}
