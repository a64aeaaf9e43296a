/*
 * Renders a Route on a map as a stroked path. Every point is converted to screen pixels on each
 * draw, so the line follows panning and zooming.
 */
package com.bratero.taksivilnius.maproute;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/** Draws a route's points as one line in its colour, through the map's projection. */
public class RouteOverlay extends Overlay {
	private final Route route;
	private final Paint paint = new Paint();

	public RouteOverlay(Route route, int color) {
		this.route = route;
		paint.setColor(color);
		// STROKE keeps the path from being filled. The width of 5 is in pixels, and anti-aliasing
		// smooths the edges.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Path path = new Path();
		// One Point is reused for every conversion, since toPixels writes into it.
		Point pixel = new Point();
		for (GeoPoint point : route.getPoints()) {
			mapView.getProjection().toPixels(point, pixel);
			// The first point starts the path and each later one adds a segment. With no points
			// the path stays empty and nothing shows.
			if (path.isEmpty()) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
