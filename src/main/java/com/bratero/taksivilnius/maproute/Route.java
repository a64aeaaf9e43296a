/*
 * Holds what the route parser extracts and can fit a map to a list of points. Points only grow
 * through addPoints. The length starts at 0 and the duration at an empty string until they are
 * set.
 */
package com.bratero.taksivilnius.maproute;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/** A driving route: its points, its length in metres and its duration as the service words it. */
public class Route {
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private double length = 0;
	private String duration = "";

	public List<GeoPoint> getPoints() {
		// The field itself is returned, so callers see later additions and can change the route's
		// points.
		return points;
	}

	public void addPoints(List<GeoPoint> newPoints) {
		points.addAll(newPoints);
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/** Centres the map on the points and zooms so that they all show; no points, no change. */
	public void zoomToRoute(List<GeoPoint> routePoints, MapView mapView) {
		if (routePoints.isEmpty()) {
			return;
		}
		// Starting from the extreme int values makes the first point set all four bounds.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		// Works on the list passed in, not on this route's own points.
		for (GeoPoint point : routePoints) {
			minLat = Math.min(minLat, point.getLatitudeE6());
			maxLat = Math.max(maxLat, point.getLatitudeE6());
			minLon = Math.min(minLon, point.getLongitudeE6());
			maxLon = Math.max(maxLon, point.getLongitudeE6());
		}
		// Span and centre are in microdegrees. Latitudes 54,600,000 and 54,700,000 give a span of
		// 100,000 and a centre of 54,650,000; a single point gives a span of 0.
		mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
		mapView.getController().animateTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
	}
}
