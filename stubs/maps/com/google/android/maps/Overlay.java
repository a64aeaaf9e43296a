// Stand-in for the Google Maps add-on (com.google.android.maps): only the members this app calls.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map; the map calls draw after its own background. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
