/*
 * Lets the user enter a start and a destination address, typed or picked through HistoryActivity,
 * and shows a driving route between them with its distance, duration and an estimated price. The
 * calculate button starts a chain: showRoute geocodes the start, its callback calls
 * getDestination, and that callback calls drawRoute once both addresses are known. drawRoute
 * fetches the route on a worker thread, posts the overlay to the UI thread and messages mHandler,
 * which shows the result text and dismisses the progress dialog. The order button sends the start
 * address and the locality from the last drawn route to StartOrderActivity.
 */
package com.bratero.taksivilnius;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.bratero.taksivilnius.maproute.GoogleParser;
import com.bratero.taksivilnius.maproute.Parser;
import com.bratero.taksivilnius.maproute.Route;
import com.bratero.taksivilnius.maproute.RouteOverlay;
import com.bratero.taksivilnius.utils.MyAddress;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapRouteActivity extends MapActivity {
	
	MapView mapView;
	GestureDetector detector;
	
	Dialog addressListDialog;
	
	/**
	 * Created by the calculate button. It is dismissed by whichever ends the chain: mHandler after
	 * a route is drawn, or addressNotFound after a failed lookup.
	 */
	private ProgressDialog dialog;
	
	LinearLayout linearLayout;
	
	/**
	 * Geocoded start and destination. showRoute clears them, the lookup callbacks fill them, and
	 * drawRoute reads both on its own thread.
	 */
	Address from;
	Address to;
	
	/**
	 * Written by the drawRoute thread and read by mHandler once its message arrives.
	 */
	Route new_route;
	
	/**
	 * Locality of the last geocoded start. It is empty until a route has been drawn and is sent
	 * along with the order.
	 */
	private String _locality = "";
	
	//Intents
	static final int PICK_ADDRESS_REQUEST_FROM = 0;
	/**
	 * Request codes for HistoryActivity. onActivityResult uses them to decide which pair of fields
	 * receives the picked address.
	 */
	static final int PICK_ADDRESS_REQUEST_TO   = 1;
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.map_road);
	    
	    mapView = (MapView) findViewById(R.id.mapview);
	    // Touches are fed to this detector so that a double tap zooms the map in one step.
	    detector = new GestureDetector(this, new TapDetector());
	    
	    mapView.setBuiltInZoomControls(false);
	    mapView.setFocusable(true);
	    mapView.setOnTouchListener(new MapOnTouchListener());
	    
	    // The map type comes from the shared settings file. The stored value 1, which is also the
	    // default when nothing is stored, selects satellite view; any other value selects the
	    // plain map.
	    SharedPreferences preferences = getSharedPreferences("com.bratero.taksivilnius.settings", MODE_PRIVATE);
		int mapTypeSetting = preferences.getInt("mapViewType", 1);
		if (1 == mapTypeSetting) {
			mapView.setSatellite(true);
		} else {
			mapView.setSatellite(false);
		}
	    
	    mapView.invalidate();
	    initButtons();
	  }
	
	private Route directions(final GeoPoint start, final GeoPoint dest) {
        
        // First, we need to determine the url for the specific GeoPoint navigation
        String jsonURL = "http://maps.google.com/maps/api/directions/json?";
        // Coordinates are written in degrees. For example, a latitude of 54687157 millionths
        // divided by 1E6 gives 54.687157. Driving mode and Lithuanian-language text are requested.
        StringBuffer sBuf = new StringBuffer(jsonURL);
        sBuf.append("origin=");
        sBuf.append(start.getLatitudeE6()/1E6);
        sBuf.append(',');
        sBuf.append(start.getLongitudeE6()/1E6);
        sBuf.append("&destination=");
        sBuf.append(dest.getLatitudeE6()/1E6);
        sBuf.append(',');
        sBuf.append(dest.getLongitudeE6()/1E6);
        sBuf.append("&sensor=true&mode=driving&language=lt");
        
        Log.d("debug:", sBuf.toString());
        // GoogleParser is given the URL, and parse() produces the Route. This runs on drawRoute's
        // worker thread.
        Parser parser = new GoogleParser(sBuf.toString());
        return parser.parse();
    }

	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled picks leave the fields unchanged. The extras come from
		// HistoryActivity.sendResultForActivity, where a contact pick gives an empty house.
		if (RESULT_OK ==  resultCode){
			
			if ( PICK_ADDRESS_REQUEST_FROM == requestCode ) {
				EditText fromHouse = (EditText) findViewById(R.id.fromHouseField);
				EditText fromStreet = (EditText) findViewById(R.id.fromStreetField);
				
				fromHouse.setText(data.getStringExtra("house"));
				fromStreet.setText(data.getStringExtra("street"));
			}
			if ( PICK_ADDRESS_REQUEST_TO == requestCode ) {
				EditText toHouse = (EditText) findViewById(R.id.houseField);
				EditText toStreet = (EditText) findViewById(R.id.streetField);
				
				toHouse.setText(data.getStringExtra("house"));
				toStreet.setText(data.getStringExtra("street"));
			}
		}
	}
	
	
	private void initButtons(){
		// Both search buttons open HistoryActivity in pick mode. Only the request code differs,
		// and it decides whether the answer fills the start or the destination fields.
		ImageButton fromSearchButton = (ImageButton) findViewById(R.id.fromSearchButton);
		fromSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				Intent getAddressIntent = new Intent(getBaseContext(), HistoryActivity.class);
            	getAddressIntent.putExtra("startActivityForResult", true);
				startActivityForResult(getAddressIntent, PICK_ADDRESS_REQUEST_FROM);
	        }
	    });
		
		ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				Intent getAddressIntent = new Intent(getBaseContext(), HistoryActivity.class);
            	getAddressIntent.putExtra("startActivityForResult", true);
				startActivityForResult(getAddressIntent, PICK_ADDRESS_REQUEST_TO);
	        }
	    });
		
		ImageButton calcButton = (ImageButton) findViewById(R.id.calcButton);
		calcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				
				EditText fromStreet = (EditText) findViewById(R.id.fromStreetField);
				EditText toStreet = (EditText) findViewById(R.id.streetField);
				
				// Proceeds when either street has text. An empty side is then geocoded from the
				// house number and the fixed city text alone.
				if 	(fromStreet.getText().length() > 0 || toStreet.getText().length() > 0) {
					//show wait dialog
					dialog = new ProgressDialog(MapRouteActivity.this);
					dialog.setMessage("Skaičiuojamas maršrutas..");
					dialog.show();
					
					showRoute();
				} else {
					new AlertDialog.Builder(v.getContext())
			    	.setTitle("Perspėjimas")
			    	.setMessage("Prašau įvesti adresą.")
			    	.setPositiveButton("Gerai", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) { 
			    			return;
			    		}
			    	})
			    	.show();
				}
	        }
	    });
		
		ImageButton orderButton = (ImageButton) findViewById(R.id.orderButton);
		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				
				EditText fromHouse = (EditText) findViewById(R.id.fromHouseField);
				EditText fromStreet = (EditText) findViewById(R.id.fromStreetField);

				// Only the start street is required; the house may be empty.
				if (fromStreet.getText().length() > 0){
					Intent myIntent = new Intent(v.getContext(), StartOrderActivity.class);
					myIntent.putExtra("house", fromHouse.getText().toString());
					myIntent.putExtra("street", fromStreet.getText().toString());
					myIntent.putExtra("locality", _locality);
					startActivity(myIntent);
				} else {
					new AlertDialog.Builder(v.getContext())
			    	.setTitle("Perspėjimas")
			    	.setMessage("Prašau įvesti adresą.")
			    	.setPositiveButton("Gerai", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) { 
			    			return;
			    		}
			    	})
			    	.show();
				}
	        }
	    });
		
	}
	


	private class TapDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	mapView.getController().zoomIn();
	        return true;
	    }
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
	private class MapOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes each touch to the gesture detector and returns false, so the MapView's own
			// touch handling still runs.
			detector.onTouchEvent(event);
	        return false;
		}
		
	}
	
	
	/**
	 * Geocodes the start first, then the destination from the start's callback, and draws only
	 * when both are found. A null address at either step ends the chain with a warning.
	 */
	private void showRoute() {
		// Both are cleared first so that addresses from an earlier run cannot be drawn when this
		// run's lookup fails.
		from = null;
		to = null;
		
		MyAddress myAddress = new MyAddress();
		
		MyAddress.AddressResult addressFromResult = new MyAddress.AddressResult(){
            
			@Override
			public void gotAddress(Address address) {
				if (null != address) {
					from = address;
					getDestination();
				} else {
					addressNotFound();
				}
			}

			
        };
		
        EditText fromHouse = (EditText) findViewById(R.id.fromHouseField);
		EditText fromStreet = (EditText) findViewById(R.id.fromStreetField);
		// The query is the start street and house followed by the fixed city and country; for
		// example, street A and house 5 give "A 5, Vilnius, Lithuania".
		myAddress.getAddressForName(getApplicationContext(), String.format("%s %s, Vilnius, Lithuania", fromStreet.getText().toString(), fromHouse.getText().toString()), addressFromResult);
        
	}
	
	void getDestination() {

		MyAddress myAddress = new MyAddress();
				
		MyAddress.AddressResult addressToResult = new MyAddress.AddressResult(){
            
			@Override
			public void gotAddress(Address address) {
				if (null != address) {
					to = address;
					
					// This lookup is only started after from has been set, so the check passes and
					// the route is drawn.
					if (null != from) {
						drawRoute();
					}
				} else {
					addressNotFound();
				}
			}

        };
		
		EditText House = (EditText) findViewById(R.id.houseField);
		EditText Street = (EditText) findViewById(R.id.streetField);
		
		myAddress.getAddressForName(getApplicationContext(), String.format("%s %s, Vilnius, Lithuania", Street.getText().toString(), House.getText().toString()), addressToResult);
	}
	
	
	/** Called from a lookup's thread: ends the wait and tells the user on the UI thread. */
	void addressNotFound() {
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				new AlertDialog.Builder(MapRouteActivity.this)
		    	.setTitle("Perspėjimas")
		    	.setMessage("Nepavyko rasti adreso.")
		    	.setPositiveButton("Gerai", null)
		    	.show();
			}
		});
	}
	
	void drawRoute() {
		new Thread() {
			
			@Override
		    public void run() {
				// _locality is written here on the worker thread and read later by the order
				// button.
				_locality = from.getLocality();
	    		double fromLat = from.getLatitude();
	    		double fromLon = from.getLongitude();
	    		
	            double toLat = to.getLatitude();
	    		double toLon = to.getLongitude();
	            
	            // Degrees become integer millionths for GeoPoint. For example, 54.6871579 * 1E6 =
	            // 54687157.9, and the cast drops the fraction to give 54687157.
	            GeoPoint src = new GeoPoint((int) ((1E6)*fromLat), (int) ((1E6)*fromLon));
	    		GeoPoint dest = new GeoPoint((int) ((1E6)*toLat), (int) ((1E6)*toLon));
	    	    
	    	    new_route = directions(src,dest);
	    		final RouteOverlay routeOverlay = new RouteOverlay(new_route, Color.BLUE);
	    		// The map is changed on the UI thread, which also draws it.
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				mapView.getOverlays().clear();
	    				mapView.getOverlays().add(routeOverlay);
	    				
	    				//zoomToRoute
	    				
	    				new_route.zoomToRoute(new_route.getPoints(),mapView);
	    			}
	    		});
	            
	    	    // The message is sent after the overlay update has been posted, so mHandler runs
	    	    // on the UI thread and shows the distance, duration and price.
	    	    mHandler.sendEmptyMessage(0);
		    }
	    }.start();    
	}
	
	/**
	 * Built with the no-argument constructor while the activity is being constructed, so it is
	 * bound to the main thread's looper and handleMessage runs on the UI thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
	    	double _distance = 0;
	    	double	_price = 0;
	    	Log.d("debug:","Start handle message");
	    	// The route length is divided by 1000, and the price is 2 plus 2.5 per resulting unit.
	    	// For example, a length of 4000 gives a distance of 4 and a price of 2 + 10 = 12.
	    	_distance = new_route.getLength()/1000;
			_price = 2 + (2.5*_distance);
			
	    	// The calculatorResult string receives distance, duration and price, in that order.
	    	String mResult = String.format(getResources().getString(R.string.calculatorResult), _distance, new_route.getDuration(), _price);
	    	
			TextView tv_description = (TextView) findViewById(R.id.description);
			tv_description.setText(mResult);
			tv_description.setVisibility(View.VISIBLE);
	    	mapView.invalidate();
	    	dialog.dismiss();
	    }
	};
	
	
	private Address getLocationForAddress(String streetName, String streetHouseNumber) throws IOException {
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		   
		// Asks for at most one match inside the box with lower-left (54.80306, 23.717995) and
		// upper-right (54.97919, 24.101143) latitude and longitude. The house number comes before
		// the street here, the reverse of showRoute's query.
		List<Address> addresses = gc.getFromLocationName(String.format("%s %s, Vilnius, Lithuania", streetHouseNumber, streetName), 1, 54.80306, 23.717995, 54.97919, 24.101143);
		
		// An empty result list makes get(0) throw IndexOutOfBoundsException.
		return addresses.get(0);
	}
	
	
	
	
}
