/*
 * Shows a map, finds the device's location, turns it into house, street, locality and a printed
 * address, and hands these with the map-centre coordinates to the order screen. `onCreate` loads
 * settings first, because `initMapView` reads them. It then starts both a device-location lookup
 * (`locationClick`) and a lookup of the map centre (`requestAddress`). Both callbacks write the
 * same three address fields, so whichever answers later sets them. After each finger release on
 * the map, a timer task waits one second, moves to the UI thread and looks up the new centre
 * again. The options menu opens settings, places a call or ends the process, and Back must be
 * pressed twice within four seconds to leave.
 */
package com.bratero.taksivilnius;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.bratero.taksivilnius.utils.MyAddress;

import java.util.Timer;
import java.util.TimerTask;

public class TaksivilniusActivity extends MapActivity
{
	MapView mapView;
	private GestureDetector _detector;
	/**
	 * Holds one background thread for every address refresh scheduled by map touches.
	 */
	private final Timer _myTimer = new Timer();
	/**
	 * `_houseField`, `_streetField` and `_locality` hold the last address found by either lookup.
	 * They stay null until one succeeds and are read when an order is started.
	 */
	private String _houseField;
	private String _streetField;
	private String _locality;
	private ProgressDialog dialog;
	SharedPreferences settings;
	/**
	 * One instance is reused for the first fix and for every later GPS-button press.
	 */
	MyLocation myLocation = new MyLocation();
	/**
	 * Zero means no earlier press, so the first Back press always shows the warning.
	 */
	private long lastBackPressTime = 0;
	private Toast toast;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.map);
        
        // Must come before `initMapView`, which reads `settings` and would otherwise hit a null
        // field.
        initSettings();
        initButtons();
        
        // initialize double tap gesture detector and attach it to MapView
        _detector = new GestureDetector(this, new TapDetector());

        initMapView();
        requestAddress();
	}
	
	private void initMapView()
	{
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.getController().setZoom(16);
        // `GeoPoint` takes microdegrees, so these integers are the degrees times one million.
        mapView.getController().setCenter(new GeoPoint(54925465, 23940239));
        
        // The dialog stays up until the address callback in `locationClick` dismisses it.
        dialog = new ProgressDialog(TaksivilniusActivity.this);
	    dialog.setMessage("Nustatoma vieta..");
	    dialog.show();

        locationClick();
        
        mapView.setOnTouchListener(new MapOnTouchListener());
        mapView.setBuiltInZoomControls(false);
		mapView.setFocusable(true);
		
	    // With no stored value the default of 1 gives satellite view. Any other stored integer
	    // gives the plain map.
	    if (1 == settings.getInt("mapViewType", 1 )) {
	        mapView.setSatellite(true);
	    }
	    else {
	        mapView.setSatellite(false);
	    }
	    
	    mapView.invalidate();
	}
	
	private void initSettings()
	{
        // The same preferences file is read again in `onResume`.
        settings = this.getSharedPreferences("com.bratero.taksivilnius.settings", MODE_PRIVATE);
	}
	
	private void initButtons()
    {
	    //Order button
        ImageButton bookButton = (ImageButton)findViewById(R.id.bookButton);
    	// Both order buttons get separate instances of the same listener, so they behave
    	// identically.
    	bookButton.setOnClickListener(new OnOrderNowClickListener());
    	
        Button bookChangeButton = (Button)findViewById(R.id.bookChangeButton);
    	bookChangeButton.setOnClickListener(new OnOrderNowClickListener());
    	
    	ImageButton GPSsearchButton = (ImageButton)findViewById(R.id.taikiklis);
    	GPSsearchButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
		        // Replaces the `dialog` field, so the pending callback dismisses this newest
		        // dialog.
		        dialog = new ProgressDialog(TaksivilniusActivity.this);
			    dialog.setMessage("Nustatoma vieta..");
			    dialog.show();
		        
				locationClick();
			}
		});
    	
    	ImageButton openMeniuButton = (ImageButton)findViewById(R.id.openMeniuButton);
    	openMeniuButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				Intent myIntent = new Intent(v.getContext(), MeniuActivity.class);
            	startActivity(myIntent);
			}
		});
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		initSettings();
		
		// Re-read on every resume so that a view type changed in the settings screen applies on
		// return.
		if (1 == settings.getInt("mapViewType", 1 ))
		{
	        mapView.setSatellite(true);
	    }
	    else 
	    {
	        mapView.setSatellite(false);
	    }
	    
	    mapView.invalidate();
	}
	
	@Override
	protected void onDestroy()
	{
		// Drops an address refresh still pending from a touch, and ends the timer's thread.
		_myTimer.cancel();
		super.onDestroy();
	}
	
	private void locationClick()
	{
	     // Chains two lookups: the device location first, then the address for that location,
	     // which fills the fields, shows the text, recentres the map and closes the dialog.
	     MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
	     {
		    @Override
		    public void gotLocation(Location location)
		    {
		        //Got the location!
		    	//Get adress
		    	MyAddress myAddress = new MyAddress();
		    	MyAddress.AddressResult addressResult = new MyAddress.AddressResult()
		        {
		    		@Override
		    		public void gotAddress(Address address)
		    		{
		    			if (address != null)
		    			{
		    				// Picks the house part. The sub-thoroughfare is used when present.
		    				// Otherwise, if the feature name differs from the street, the street
		    				// name is cut out of the first address line, so "Main St 12A" with
		    				// street "Main St" gives "12A". Otherwise the house part is empty.
		    				if (address.getSubThoroughfare() != null)
		    				{
		    					_houseField = address.getSubThoroughfare();
		    				}
		    				else if ((address.getFeatureName() != null) && (!address.getFeatureName().equals(address.getThoroughfare())))
		    				{
		    					String adresas = address.getAddressLine(0);
		    					String gatve = address.getThoroughfare();
		    					if (gatve == null) {_houseField = "";}
		    					else {_houseField = adresas.replace(gatve, "").trim();};
		    				}
		    				else
		    				{
		    					_houseField = "";
		    				}
		    				_locality = address.getLocality();
		    				_streetField = address.getThoroughfare();
		    				setAddress(address.getAddressLine(0));
		    				
		    				//Change map center
		    		        int latitude = (int) (address.getLatitude()* Math.pow(10, 6));
		    		        int longitude = (int) (address.getLongitude()* Math.pow(10, 6));
		    				
		    		        final GeoPoint point = new GeoPoint(latitude, longitude);
		    		        // This callback runs on the lookup's thread; the map moves on the UI thread.
		    		        runOnUiThread(new Runnable()
		    		        {
		    		        	public void run()
		    		        	{
		    		        		mapView.getController().animateTo(point);
		    		        	}
		    		        });
		    			}
		    			else
		    			{
		    				// On a failed lookup the old field values are kept and only the shown
		    				// text changes.
		    				setAddress("Nepavyko rasti adreso.");
		    			}
		    			dialog.dismiss();
		    		}
		        };
		        myAddress.getAddressForLocation(getApplicationContext(), location, addressResult);
		    }
	     };
	     myLocation.getLocation(this, locationResult);
	}
	
	// set address to field
	private void setAddress(final String address)
	{
		// Callers can be on lookup threads, and views may only be changed on the UI thread.
		runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
		        TextView addressField = (TextView) findViewById(R.id.addressField);
		        addressField.setText(address);
	        }
		});
	}
	
	@Override
	protected boolean isRouteDisplayed() 
	{
       // `MapActivity` requires this; false reports that no route is drawn.
       return false;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result = true;
    	
    	switch (item.getItemId()) {
        case R.id.settings:
            startActivity(new Intent(getBaseContext(), SettingsActivity.class));
            break;

        case R.id.call:
            
        	TelephonyManager mTelephonyMgr;
            
            mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
            // The SIM operator name is compared exactly and case-sensitively against two fixed
            // names, and any other name, including an empty one, gets the third number.
            String operator = mTelephonyMgr.getSimOperatorName();
            	
            // `ACTION_CALL` places the call directly rather than opening the dialer.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
        	
        	if (operator.equals("Omnitel"))
        	{
        		callIntent.setData(Uri.parse("tel:860000001"));
        	} 
        	else
        	if (operator.equals("TELE2"))
        	{
        		callIntent.setData(Uri.parse("tel:860000002"));
        	}
        	else
        	{
        		callIntent.setData(Uri.parse("tel:860000003"));
        	}
           
            startActivity(callIntent);
            break;
            
        case R.id.exit:
            // Ends the app's whole process at once instead of finishing only this activity.
            android.os.Process.killProcess(android.os.Process.myPid());
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
    	}
    	
    	return result;
    }
    
    // double tap gesture detector
    private class TapDetector extends SimpleOnGestureListener 
    {
		public boolean onDoubleTap(MotionEvent e) 
		{
	        // Each double tap zooms in by one level.
	        mapView.getController().zoomIn();
	        return true;
		}
    }
    
    // class to attach tap detector to MapView's OnTouchListener
    private class MapOnTouchListener implements OnTouchListener 
    {
    	public boolean onTouch(View v, MotionEvent event) 
    	{
			// Every event goes to the detector so that it can recognise a double tap across
			// several events.
			_detector.onTouchEvent(event);
			
			//refresh address after scroll 
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				_myTimer.schedule(new TimerTask()
				{

			         @Override

			         public void run()
			         {
			        	 TimerMethod();
			         }

			     }, 1000);
			}
			
			// Returning false lets the `MapView` still handle the same event for panning.
			return false;
	    }
    }
    
    private class OnOrderNowClickListener implements OnClickListener {
		public void onClick(View view)
		{
			GeoPoint point = mapView.getMapCenter();
			// Microdegrees back to degrees: 54925465 / 10^6 = 54.925465, sent as "lat,lon", for
			// example "54.925465,23.940239".
			double lat = point.getLatitudeE6()/Math.pow(10, 6);
			double lon = point.getLongitudeE6()/Math.pow(10, 6);
			
			Intent myIntent;
			myIntent = new Intent(view.getContext(), StartOrderActivity.class);
			
			// Extras may be null if no address has been found yet.
			myIntent.putExtra("house", _houseField);
	        myIntent.putExtra("street", _streetField);
	        myIntent.putExtra("locality", _locality);
	        myIntent.putExtra("cordinates", String.valueOf(lat) + ',' + String.valueOf(lon));
	        
	        startActivity(myIntent);
		}
	}
    
    /**
     * Runs on the UI thread, so `requestAddress` reads the map centre there.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            requestAddress();
        }
    };
    
    private void TimerMethod()
	{
	   //This method is called directly by the timer and runs in the same thread as the timer.
	   //We call the method that will work with the UI through the runOnUiThread method.
	   this.runOnUiThread(Timer_Tick);
	}
    
    /**
     * Uses the same house-number rules as `locationClick`, but it looks up the current map centre,
     * does not move the map and does not touch the dialog.
     */
    private void requestAddress()
    {
    	MyAddress myAddress = new MyAddress();
    	MyAddress.AddressResult addressResult = new MyAddress.AddressResult()
        {
    		@Override
    		public void gotAddress(Address address)
    		{
    			if (address != null)
    			{
    				if (address.getSubThoroughfare() != null)
    				{
    					_houseField = address.getSubThoroughfare();
    				}
    				else if ((address.getFeatureName() != null) && (!address.getFeatureName().equals(address.getThoroughfare())))
    				{
    					String adresas = address.getAddressLine(0);
    					String gatve = address.getThoroughfare();
    					if (gatve == null) {_houseField = "";}
    					else {_houseField = adresas.replace(gatve, "").trim();};
    				}
    				else
    				{
    					_houseField = "";
    				}
    				_locality = address.getLocality();
    				_streetField = address.getThoroughfare();
    				setAddress(address.getAddressLine(0));
    			}
    			else
    			{
    				setAddress("Nepavyko rasti adreso.");
    			}
    		}
        };
        myAddress.getAddressForGeoPoint(getApplicationContext(), mapView.getMapCenter(), addressResult);
    }
    
	@Override
	public void onBackPressed() {
	    // Shows the warning when the last press was more than 4000 ms ago. With a press at 10000,
	    // a press at 12500 exits, but a press at 15000 warns again and restarts the window.
	    if (this.lastBackPressTime < System.currentTimeMillis() - 4000) {
	        toast = Toast.makeText(this, "Spausk atgal dar kartą, kad uždarytum programą.", Toast.LENGTH_SHORT);
	        toast.show();
	        this.lastBackPressTime = System.currentTimeMillis();
	    } else {
	        if (toast != null) {
	            toast.cancel();  
	        }
	        // Cancels the warning toast first so that it does not linger after the activity
	        // closes.
	        super.onBackPressed();
	    }
	}
}
