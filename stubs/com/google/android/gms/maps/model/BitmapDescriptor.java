// Stand-in for the Google Maps API: it only holds state for the app's calls (no map service).
package com.google.android.gms.maps.model;

/** A marker icon, kept as the drawable resource it was made from. */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
