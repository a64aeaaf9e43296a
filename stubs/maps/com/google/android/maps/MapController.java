// Stand-in for the Google Maps add-on (com.google.android.maps): only the members this app calls.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/** Moves straight to the point: the stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public boolean zoomIn() {
		return mapView.zoom != setZoom(mapView.zoom + 1);
	}

	/** Takes the closest zoom at which both spans fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double spanDegrees = Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6)) / 1E6;
		int size = Math.min(mapView.getWidth(), mapView.getHeight());
		if (size <= 0) {
			size = MapView.TILE_SIZE;
		}
		int zoom = MapView.MAX_ZOOM;
		while (zoom > 1 && spanDegrees / MapView.degreesPerPixel(zoom) > size) {
			zoom--;
		}
		setZoom(zoom);
	}
}
