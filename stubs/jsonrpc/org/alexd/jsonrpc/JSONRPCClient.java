// Stand-in for the org.alexd.jsonrpc client library, which no registry serves: only the members
// this app calls. A working JSON-RPC client that posts each call to its URL over HTTP.
package org.alexd.jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class JSONRPCClient {
	private final String uri;
	private int connectionTimeout;
	private int soTimeout;
	private int nextId = 1;

	private JSONRPCClient(String uri) {
		this.uri = uri;
	}

	public static JSONRPCClient create(String uri) {
		return new JSONRPCClient(uri);
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/** Calls the method with the params in order and gives the result object of the answer. */
	public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
		try {
			JSONObject request = new JSONObject();
			request.put("id", nextId++);
			request.put("method", method);
			JSONArray paramArray = new JSONArray();
			for (Object param : params) {
				paramArray.put(param);
			}
			request.put("params", paramArray);

			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(soTimeout);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			} finally {
				connection.disconnect();
			}

			JSONObject response = new JSONObject(body.toString("UTF-8"));
			if (!response.isNull("error")) {
				throw new JSONRPCException("JSON-RPC error: " + response.get("error"), null);
			}
			return response.getJSONObject("result");
		} catch (IOException e) {
			throw new JSONRPCException("IO error: " + e, e);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response: " + e.getMessage(), e);
		}
	}
}
