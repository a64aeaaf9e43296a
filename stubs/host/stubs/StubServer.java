// Stand-in for the servers the app talks to, which are not to be had here: the order server's
// JSON-RPC methods (Order.JSONRPCURL, over HTTPS) and the directions and geocoding web services
// (over HTTP), on 127.0.0.1. start() points the JVM's HTTP proxy setting at the web services and
// its HTTPS proxy setting at a tunnel to the order server, so the app's URLs stay as written; the
// order server's certificate, for orders.example, is made by the build (pom.xml, stub-tls.p12).
// Geocoding answers come from stubs/data/addresses.tsv, directions are a straight line.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
	// Order statuses, as Order numbers them.
	static final int NEW = 0, SEARCHING = 1, WAITING = 2, CANCELED = 3, CONFIRMED = 4, UNAVAILABLE = 5, ERROR = 6;
	static final double CITY_SPEED_KMH = 30;
	static final double NEAR_METRES = 500;

	private static StubServer running;

	/** Taxis free to take an order; a test may set it. */
	public volatile int freeTaxis = 3;
	private final List<String[]> addresses = new ArrayList<String[]>();
	private final Map<Integer, JSONObject> orders = new HashMap<Integer, JSONObject>();
	private final HttpServer server;
	private final HttpsServer orderServer;
	private final ServerSocket tunnel;

	private StubServer() throws IOException {
		BufferedReader data = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream("/addresses.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = data.readLine()) != null; ) {
			if (!line.isEmpty()) {
				addresses.add(line.split("\t"));
			}
		}
		HttpHandler handler = exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				JSONObject answer;
				if (path.endsWith("/geocode/json")) {
					answer = geocode(query(exchange));
				} else if (path.endsWith("/directions/json")) {
					answer = directions(query(exchange));
				} else if (exchange instanceof HttpsExchange) {
					answer = rpc(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				} else {
					reply(exchange, 403, "{\"error\":\"the order server answers over HTTPS only\"}");
					return;
				}
				reply(exchange, 200, answer.toString());
			} catch (JSONException e) {
				reply(exchange, 400, "{\"error\":\"bad request\"}");
			}
		};
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		SSLContext tls = tls();
		orderServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		orderServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		orderServer.createContext("/", handler);
		orderServer.start();
		// The phone trusts the order server's certificate, as it would a real server's.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			try {
				while (true) {
					Socket client = tunnel.accept();
					daemon(() -> connect(client));
				}
			} catch (IOException e) {
				// the tunnel is closed
			}
		});
	}

	/** Starts the server once and sends the JVM's plain HTTP and its HTTPS through it. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) {
			running = new StubServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(running.tunnel.getLocalPort()));
		}
		return running;
	}

	/** The order server's key and certificate, which the build makes with keytool. */
	private static SSLContext tls() throws IOException {
		char[] password = "stubserver".toCharArray();
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-tls.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** The HTTPS proxy's side of one connection: answers its CONNECT and joins it to the order server. */
	private void connect(Socket client) {
		try (Socket order = new Socket(InetAddress.getByName("127.0.0.1"), orderServer.getAddress().getPort()); client) {
			InputStream in = client.getInputStream();
			// The CONNECT request ends with an empty line.
			for (int lineEnds = 0; lineEnds < 4; ) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				lineEnds = b == '\r' || b == '\n' ? lineEnds + 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> pipe(order, client));
			pipe(client, order);
		} catch (IOException e) {
			// either side went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side went away
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Parses "lat,lon", or gives null. */
	private static double[] point(String text) {
		try {
			String[] parts = text.split(",");
			return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double metresBetween(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// Geocoding: by point, the nearest address within NEAR_METRES; by name, the addresses whose
	// street the name holds, those with the house number and the town first.
	private JSONObject geocode(Map<String, String> params) throws JSONException {
		List<String[]> found = new ArrayList<String[]>();
		double[] at = params.containsKey("latlng") ? point(params.get("latlng")) : null;
		// Reverse lookups give at most one address, the nearest within NEAR_METRES, and none
		// farther out, whereas the geocoding service gives several results for a point.
		if (at != null) {
			String[] nearest = null;
			double nearestMetres = NEAR_METRES;
			for (String[] address : addresses) {
				double metres = metresBetween(at, latLon(address));
				if (metres <= nearestMetres) {
					nearest = address;
					nearestMetres = metres;
				}
			}
			if (nearest != null) {
				found.add(nearest);
			}
		} else if (params.containsKey("address")) {
			String name = params.get("address").toLowerCase(Locale.ROOT);
			for (String[] address : addresses) {
				if (name.contains(address[0].toLowerCase(Locale.ROOT))) {
					found.add(address);
				}
			}
			found.sort((a, b) -> nameScore(name, b) - nameScore(name, a));
		} else {
			return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
		}
		JSONArray results = new JSONArray();
		for (String[] address : found) {
			// Each result has only street number, street and town components and a bare location,
			// with none of the country, postal code, place id or viewport that the geocoding
			// service's results carry.
			results.put(new JSONObject()
					.put("formatted_address", address[0] + " " + address[1] + ", " + address[2])
					.put("address_components", new JSONArray()
							.put(component(address[1], "street_number"))
							.put(component(address[0], "route"))
							.put(component(address[2], "locality")))
					.put("geometry", new JSONObject().put("location", new JSONObject()
							.put("lat", Double.parseDouble(address[3])).put("lng", Double.parseDouble(address[4])))));
		}
		return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
	}

	private static int nameScore(String name, String[] address) {
		int score = name.contains((address[0] + " " + address[1]).toLowerCase(Locale.ROOT)) ? 2 : 0;
		return score + (name.contains(address[2].toLowerCase(Locale.ROOT)) ? 1 : 0);
	}

	private static double[] latLon(String[] address) {
		return new double[] {Double.parseDouble(address[3]), Double.parseDouble(address[4])};
	}

	private static JSONObject component(String name, String type) throws JSONException {
		return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
	}

	// Directions: a straight line from origin to destination, timed at CITY_SPEED_KMH.
	private static JSONObject directions(Map<String, String> params) throws JSONException {
		double[] from = point(String.valueOf(params.get("origin")));
		double[] to = point(String.valueOf(params.get("destination")));
		// Places given by name get INVALID_REQUEST with no routes, whereas the directions service
		// looks names up; RouteTest relies on this for its origin of Vilnius.
		if (from == null || to == null) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
		}
		long metres = Math.round(metresBetween(from, to));
		long seconds = Math.round(metres / (CITY_SPEED_KMH / 3.6));
		// The one leg holds only distance and duration, with none of the steps, addresses or start
		// and end locations that the service's legs carry.
		JSONObject leg = new JSONObject()
				.put("distance", new JSONObject().put("value", metres).put("text", String.format(Locale.ROOT, "%.1f km", metres / 1000.0)))
				.put("duration", new JSONObject().put("value", seconds).put("text", Math.max(1, Math.round(seconds / 60.0)) + " min"));
		JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
				.put("overview_polyline", new JSONObject().put("points", encode(from) + encodeDelta(from, to)));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
	}

	private static String encode(double[] point) {
		return encodeDelta(new double[] {0, 0}, point);
	}

	/** The encoded polyline text of the step from one point to the next. */
	private static String encodeDelta(double[] from, double[] to) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			int value = (int) (Math.round(to[i] * 1E5) - Math.round(from[i] * 1E5));
			value = value < 0 ? ~(value << 1) : value << 1;
			while (value >= 0x20) {
				out.append((char) ((0x20 | (value & 0x1f)) + 63));
				value >>= 5;
			}
			out.append((char) (value + 63));
		}
		return out.toString();
	}

	// The order server's JSON-RPC methods. Params that are orders come as base64 of their JSON.
	private synchronized JSONObject rpc(JSONObject request) throws JSONException {
		JSONObject response = new JSONObject().put("id", request.opt("id"));
		JSONArray params = request.optJSONArray("params");
		String method = request.optString("method");
		JSONObject result;
		try {
			if (method.equals("new_order")) {
				result = newOrder(decode(params.getString(0)));
			} else if (method.equals("proggress")) {
				result = progress(params.getInt(0));
			} else if (method.equals("status")) {
				JSONObject change = decode(params.getString(0));
				result = changeStatus(change.getInt("id"), change.getInt("status"));
			} else {
				return response.put("error", new JSONObject().put("code", -32601).put("message", "Method not found"));
			}
		} catch (JSONException | RuntimeException e) {
			result = answer(ERROR, "Neteisinga užklausa.");
		}
		return response.put("result", result).put("error", JSONObject.NULL);
	}

	private static JSONObject decode(String base64) throws JSONException {
		return new JSONObject(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8));
	}

	private static JSONObject answer(int status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message);
	}

	private JSONObject newOrder(JSONObject order) throws JSONException {
		if (order.optString("phone").isEmpty()
				|| (order.optString("street").isEmpty() && order.optString("cordinates").isEmpty())) {
			return answer(ERROR, "Užsakyme trūksta telefono arba adreso.");
		}
		int id = orders.size() + 1;
		orders.put(id, order.put("status", NEW).put("message", "Užsakymas priimtas."));
		return answer(NEW, "Užsakymas priimtas.").put("id", id);
	}

	/** Each poll moves the order a step: new, searching, then a driver's offer or no free taxi. */
	private JSONObject progress(int id) throws JSONException {
		JSONObject order = orders.get(id);
		if (order == null) {
			return answer(ERROR, "Užsakymas nerastas.");
		}
		int status = order.getInt("status");
		if (status == NEW) {
			order.put("status", SEARCHING).put("message", "Ieškomas laisvas taksi..");
		} else if (status == SEARCHING && freeTaxis > 0) {
			order.put("status", WAITING).put("message", "Taksi atvyks per 5 min. Ar patvirtinate užsakymą?");
		} else if (status == SEARCHING) {
			order.put("status", UNAVAILABLE).put("message", "Šiuo metu laisvų taksi nėra.");
		}
		return answer(order.getInt("status"), order.getString("message"));
	}

	/** A driver's offer can be confirmed; anything but a confirmed order can be cancelled. */
	private JSONObject changeStatus(int id, int wanted) throws JSONException {
		JSONObject order = orders.get(id);
		if (order == null) {
			return answer(ERROR, "Užsakymas nerastas.");
		}
		int status = order.getInt("status");
		if (wanted == CONFIRMED && status == WAITING && freeTaxis > 0) {
			freeTaxis--;
			order.put("status", CONFIRMED).put("message", "Užsakymas patvirtintas. Taksi jau važiuoja.");
		} else if (wanted == CANCELED && status != CONFIRMED) {
			order.put("status", CANCELED).put("message", "Užsakymas atšauktas.");
		} else {
			return answer(ERROR, "Užsakymo būsenos pakeisti negalima.");
		}
		return answer(order.getInt("status"), order.getString("message"));
	}
}
