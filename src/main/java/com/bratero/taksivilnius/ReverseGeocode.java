/*
 * Builds a query for the geocoding web service from a point or a place name, fetches the JSON with
 * getJSON and turns each result into an Address in the lt_LT locale. Each Address keeps the street
 * number, street, locality, formatted line and coordinates. Both public lookups go through
 * geocode, which caps the results at maxResults. The route parser also uses getJSON.
 */
package com.bratero.taksivilnius;

import android.location.Address;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Web geocoder used when the phone's Geocoder fails: asks the geocoding web service for addresses
 * by point or by name. Gives null when the service cannot be read, an empty list when it finds
 * nothing.
 */
public class ReverseGeocode {
	static final String GEOCODE_URL = "http://maps.google.com/maps/api/geocode/json?sensor=true&language=lt&";

	public static List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Coordinates go in as Java's decimal text, so 54.68716 and 25.27965 give
		// latlng=54.68716,25.27965.
		return geocode("latlng=" + latitude + "," + longitude, maxResults);
	}

	public static List<Address> getFromLocationName(String locationName, int maxResults) {
		try {
			// URLEncoder's UnsupportedEncodingException is an IOException, so this catch returns
			// null just as a read failure does. A name such as "Pilies g." is sent as Pilies+g.
			return geocode("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
		} catch (IOException e) {
			return null;
		}
	}

	private static List<Address> geocode(String query, int maxResults) {
		try {
			JSONObject answer = getJSON(GEOCODE_URL + query);
			JSONArray results = answer.optJSONArray("results");
			List<Address> addresses = new ArrayList<Address>();
			// A missing results array and a maxResults of 0 or less both give an empty list, not
			// null. Five results with maxResults 3 keep the first three.
			for (int i = 0; results != null && i < results.length() && i < maxResults; i++) {
				addresses.add(toAddress(results.getJSONObject(i)));
			}
			return addresses;
		} catch (IOException | JSONException e) {
			Log.d("debug", "geocoding failed: " + e);
		}
		return null;
	}

	private static Address toAddress(JSONObject result) throws JSONException {
		Address address = new Address(new Locale("lt", "LT"));
		JSONArray components = result.getJSONArray("address_components");
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			// The types array is matched as its JSON text, with quotes, so only whole type names
			// match. A component fills only the first of street number, street and locality that
			// it carries.
			String types = component.getJSONArray("types").toString();
			String name = component.getString("long_name");
			if (types.contains("\"street_number\"")) {
				address.setSubThoroughfare(name);
			} else if (types.contains("\"route\"")) {
				address.setThoroughfare(name);
			} else if (types.contains("\"locality\"")) {
				address.setLocality(name);
			}
		}
		address.setAddressLine(0, result.getString("formatted_address"));
		JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
		address.setLatitude(location.getDouble("lat"));
		address.setLongitude(location.getDouble("lng"));
		return address;
	}

	/** Reads a JSON answer of a web service. */
	public static JSONObject getJSON(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds each for connecting and for reading, so a dead service ends in an
		// IOException instead of blocking.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getInputStream throws IOException on an HTTP error status, and the finally block still
		// disconnects.
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(body);
		} finally {
			connection.disconnect();
		}
		// The body is decoded as UTF-8 before parsing; text that is not a JSON object throws
		// JSONException.
		return new JSONObject(body.toString("UTF-8"));
	}
}
