// Stand-in for the Google Maps API: it only holds state for the app's calls (no map service).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map: its points, width and colour. */
public final class Polyline {

	private final List<Polyline> map;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/** Made by GoogleMap.addPolyline, which passes its list of lines. */
	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
		map.add(this);
	}

	public void remove() {
		map.remove(this);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
