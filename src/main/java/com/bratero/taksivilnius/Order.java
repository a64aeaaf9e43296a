/*
 * Holds the fields of one taxi order and exchanges them with the order server over JSON-RPC,
 * through a single client built in the constructor. createOrder sends the whole order and, when it
 * succeeds, stores the id the server assigned. checkStatus and sendStatus then send that id, which
 * stays 0 until then. Every successful reply copies the server's status and message into status
 * and last_message, so the caller can show them. Failures come back as a false return value.
 */
package com.bratero.taksivilnius;

import android.util.Base64;
import android.util.Log;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	
	static final String JSONRPCURL = "https://orders.example/webservices";
	
	public static final Integer VERSION = 1;
	public static final String PLATFORM = "Android";

	/** Uzsakymas sukurtas tik programoje. Dar neuzregistruotas uzsakymas serveryje. */
	public static final Integer STATUS_NEW = 0;
	
	/** Uzsakymas paduotas ir laukiama ar yra bent vienas laisvas taksistas. */
	public static final Integer STATUS_SEARCHING = 1;
	
	/** Uzsakymas nukreiptas vienam taksistui, kuris turi patvirtinti uzsakyma. */
	public static final Integer STATUS_WAITING = 2;
	
	/** Uzsakymas atsauktas. */
	public static final Integer STATUS_CANCELED = 3;
	
	/** Uzsakymas patvirtintas. Po sio etapo uzsakymo nebegalima keisti ar atsaukti! */
	public static final Integer STATUS_CONFIRMED = 4;
	
	/** Uzsakymas negalimas, pvz nera laisvų taksistu kurie galetų vykdyti. */
	public static final Integer STATUS_UNAVAILABLE = 5;
	
	/** Kita bendra klaida. Serverio logika, internetas arba duomenu duoamzes klaida. */
	public static final Integer STATUS_ERROR = 6;	
	
	
	/** Uzsakymo ID, gaunamas is serverio */
	public Integer id = 0;
	
	/** namo numeris */
	public String house = "";
	
	/** gatve */
	public String street = "";
	
	/** paseniunija */
	public String locality = "";
	
	/** keleiviu skaicius */
	public Integer passengers = 1;
	
	/** uzsakymo laikas */
	public String time;
	
	/** papildomi paaiskinimai */
	public String comments;
	
	/** kliento telefono numeris */
	public String phone;
	
	/** Uzsakymo statusas */
	public Integer status = 0;
	
	/** Nuskaitomas is serverio ir atvaizduojamas naudotojui kas vyksta su uzsakymu. */
	public String last_message;
	
	/** kliento vardas */
	public String name = "";
	
	/** koordinates */
	public String cordinates = "";
	
	/** Laikoma aktyvaus uzsakymo JSON-RPC klase, per kuria vyksta bendravimas su serveriu */
	private JSONRPCClient jsonRpcClient;

	public Order()
	{
		// Both the connection wait and the read wait are limited to 5000 ms, so an unreachable
		// server makes a call fail instead of blocking indefinitely.
		jsonRpcClient = JSONRPCClient.create(JSONRPCURL);
		jsonRpcClient.setConnectionTimeout(5000);
		jsonRpcClient.setSoTimeout(5000);
	}
	
	/** Baigiant uzsakima, bandoma sukurti uzsakyma pagal turimus duomenis. Grazina atsakyma ar pavyko sukurti uzsakyma
	 * is vidinio kintamo last_message gali buti uzsakymo busenos arba klaidos pranesimas */
	public boolean createOrder()
	{
		boolean result = false;

		JSONObject order = new JSONObject();
		try {
			order.put("version", VERSION);
			order.put("platform", PLATFORM);
			order.put("house", house);
			order.put("street", street);
			order.put("locality", locality);
			order.put("passengers", passengers);
			order.put("time", time);
			order.put("comments", comments);
			order.put("phone", phone);
			order.put("status", status);
			order.put("last_message", last_message);
			order.put("name", name);
			// When put is given a null value it drops the key, so an unset time, comments, phone
			// or last_message is left out of the request, whereas the coordinates key is always
			// sent, as an empty string when unset.
			order.put("cordinates", cordinates == null ? "" : cordinates);
			
			// The order is serialized to JSON text and sent as a single Base64 string parameter.
			JSONObject jsonResult = jsonRpcClient.callJSONObject("new_order", Base64.encodeToString(order.toString().getBytes(), Base64.DEFAULT));
			
			// The server's status and message overwrite the fields even when the order is refused,
			// so last_message then holds the reason.
			status = jsonResult.getInt("status");
			last_message = jsonResult.getString("message");
			
			// Success means the server replied with STATUS_NEW; only then is an id expected and
			// read.
			if (status.equals(STATUS_NEW))
			{
				id = jsonResult.getInt("id");
				result = true;
			}
		} catch (JSONException e) {
			// A missing reply field or an RPC failure ends up here, leaving result false; status
			// and last_message may already have been updated by then.
			Log.d("debug", e.getMessage());
		} catch(JSONRPCException e) {
			Log.d("debug2", e.getMessage());
		}
		
		return result;
	}
	
	public boolean checkStatus()
	{
		boolean result = false;
		
		try
		{
			// This call sends the raw id without encoding it, unlike the other requests.
			JSONObject jsonResult = callServer("proggress", id);
			// serveris nepasiekiamas
			if (jsonResult == null)
				return result;
			status = jsonResult.getInt("status");
			last_message = jsonResult.getString("message");
			result = true;
		} catch(JSONException e){}
		
		return result;
	}
	
	public boolean hasHouse()
	{
		return house != null && !house.equals("");
	}
	
	public boolean hasStreet()
	{
		return street != null && !street.equals("");
	}
	
	/**
	 * The parameter shadows the field, which is why the reply is stored through this.status.
	 */
	public boolean sendStatus(int status)
	{
		boolean result = false;
		
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("status", status);
			// Sends the id together with the requested status, Base64-encoded in the same way as a
			// new order.
			JSONObject jsonResult = callServer("status", obj);
			// serveris nepasiekiamas
			if (jsonResult == null)
				return result;
			this.status = jsonResult.getInt("status");
			last_message = jsonResult.getString("message");
			result = true;
		} catch(JSONException e){}
		
		return result;
	}

	/**
	 * A JSONRPCException is swallowed and turned into null, which the callers treat as an
	 * unreachable server.
	 */
	private JSONObject callServer(String method, JSONObject params)
	{
		JSONObject result = null;
		try {
			result = jsonRpcClient.callJSONObject(method, Base64.encodeToString(params.toString().getBytes(), Base64.DEFAULT));
		} catch (JSONRPCException e) {}

		return result;
	}

	private JSONObject callServer(String method, Integer id)
	{	
		JSONObject result = null;
		try {
			result = jsonRpcClient.callJSONObject(method, id);
		} catch (JSONRPCException e) {}

		return result;
	}
}
