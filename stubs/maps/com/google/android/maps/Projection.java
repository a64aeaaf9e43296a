// Stand-in for the Google Maps add-on (com.google.android.maps): only the members this app calls.
package com.google.android.maps;

import android.graphics.Point;

/** Turns map points into screen pixels of the MapView. */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
