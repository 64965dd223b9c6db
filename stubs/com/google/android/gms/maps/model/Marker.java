// Stand-in for the Google Maps API: it only holds state for the app's calls (no map service).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map: its options, and whether its info window is shown. */
public final class Marker {

	private final List<Marker> map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker, which passes its list of markers. */
	public Marker(MarkerOptions options, List<Marker> map) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		map.add(this);
	}

	public void remove() {
		infoWindowShown = false;
		map.remove(this);
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
