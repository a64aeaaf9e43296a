// Stand-in for the Google Maps add-on (com.google.android.maps): only the members this app calls.
// It keeps the centre, zoom, satellite flag and overlays, and draws a plain background with the
// overlays on it; it fetches and shows no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends View {
	static final int TILE_SIZE = 256;
	static final int MAX_ZOOM = 21;

	volatile GeoPoint center = new GeoPoint(0, 0);
	volatile int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static double degreesPerPixel(int zoom) {
		return 360.0 / (TILE_SIZE * Math.pow(2, zoom));
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** A flat projection around the centre, scaled by the zoom level. */
	public Projection getProjection() {
		final GeoPoint mid = center;
		final double degreesPerPixel = degreesPerPixel(zoom);
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mid.getLongitudeE6()) / 1E6 / degreesPerPixel);
				// Latitude scales linearly here, unlike the add-on's Mercator projection, so
				// points far from the centre land on other rows than they would there.
				out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mid.getLatitudeE6()) / 1E6 / degreesPerPixel);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 82, 52) : Color.rgb(238, 232, 214));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
