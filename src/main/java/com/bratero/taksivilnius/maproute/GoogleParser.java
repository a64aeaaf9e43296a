/*
 * Fetches a directions answer from the URL given at construction and fills a Route from the first
 * leg of the first route. The distance value becomes the length, the duration text is kept as is,
 * and the overview polyline is decoded into the points. Polyline decoding turns the packed text
 * into GeoPoints in microdegrees.
 */
package com.bratero.taksivilnius.maproute;

import android.util.Log;

import com.bratero.taksivilnius.ReverseGeocode;
import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Directions JSON answer into a Route. An answer that is not OK, or cannot be read, gives a
 * Route with no points.
 */
public class GoogleParser implements Parser {
	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public Route parse() {
		Route route = new Route();
		try {
			JSONObject answer = ReverseGeocode.getJSON(feedUrl);
			// optString gives an empty string when status is absent, and that also counts as not
			// OK.
			if (!"OK".equals(answer.optString("status"))) {
				Log.d("debug", "directions status " + answer.optString("status"));
				return route;
			}
			JSONObject firstRoute = answer.getJSONArray("routes").getJSONObject(0);
			JSONObject leg = firstRoute.getJSONArray("legs").getJSONObject(0);
			// Fields are set in order, so a failure after this line leaves a route with a length,
			// and perhaps a duration, but no points. An empty routes or legs array throws and
			// leaves the route empty.
			route.setLength(leg.getJSONObject("distance").getDouble("value"));
			route.setDuration(leg.getJSONObject("duration").getString("text"));
			route.addPoints(decodePolyLine(firstRoute.getJSONObject("overview_polyline").getString("points")));
		} catch (IOException | JSONException e) {
			Log.d("debug", "directions failed: " + e);
		}
		return route;
	}

	/** Decodes an encoded polyline: per point, latitude then longitude deltas in 1E-5 degrees. */
	static List<GeoPoint> decodePolyLine(String poly) {
		List<GeoPoint> decoded = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < poly.length()) {
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int shift = 0;
				int value = 0;
				int b;
				do {
					// Each character minus 63 gives five data bits plus a continuation bit, 0x20,
					// and chunks are joined low bits first. For example, "_@" gives chunks 32 and
					// 1, so the value is 0 | 1<<5 = 32.
					b = poly.charAt(index++) - 63;
					value |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit carries the sign. Value 32 is even and decodes to 16; "A" gives
				// value 2 and delta 1; "@" gives value 1 and delta ~0 = -1.
				delta[i] = ((value & 1) != 0) ? ~(value >> 1) : (value >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Deltas add up into running sums, and multiplying by 10 turns 1E-5 degrees into
			// GeoPoint's microdegrees. The string "A@" alone gives one point at (10, -10).
			decoded.add(new GeoPoint(lat * 10, lng * 10));
		}
		return decoded;
	}
}
