/*
 * Shows a grid of five menu entries and, when one is tapped, opens the matching screen or places a
 * phone call. MenuItemsAdapter serves the entries of mItems to the GridView. The click listener
 * reads the tapped entry back through the same adapter and switches on its Type. The entries'
 * order in the array is the order of the cells in the grid.
 */
package com.bratero.taksivilnius;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class MeniuActivity extends Activity {

	GridView mMeniuGrid;

	/**
	 * Each entry holds its icon, its label and its Type code, and the Type code alone decides what
	 * a tap does.
	 */
	MenuItem[] mItems = {new MenuItem(R.drawable.ic_menu_settings, "Nustatymai", MenuItem.TYPE_SETTINGS),
						  new MenuItem(R.drawable.ic_menu_info, "Apie", MenuItem.TYPE_ABOUT),
						  new MenuItem(R.drawable.ic_menu_history, "Adresai", MenuItem.TYPE_HISTORY),
						  new MenuItem(R.drawable.ic_menu_calculator, "Skaičiuoklė", MenuItem.TYPE_CALCULATOR),
						  new MenuItem(R.drawable.ic_menu_phone, "Skambinti", MenuItem.TYPE_CALL)
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.meniu);
		// The click listener reads items through this field, so it must be set here before any tap
		// can arrive.
		mMeniuGrid = (GridView)findViewById(R.id.MenuItems);

		mMeniuGrid.setAdapter(new MenuItemsAdapter(this));
		mMeniuGrid.setOnItemClickListener(menuClickListener);
	}

	/** Listas kuris priima click pagal paspaustą mygtuką */
	private AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	       // getItemAtPosition goes through the adapter's getItem, so this is the same MenuItem
	       // object that is held in mItems.
	       MenuItem item = (MenuItem)mMeniuGrid.getItemAtPosition(position);

	       // Type is an Integer that is unboxed for the switch, so an entry whose Type is null
	       // would throw here.
	       switch (item.Type)
	       {
	       case MenuItem.TYPE_SETTINGS:{
	    	   startActivity(new Intent(view.getContext(), SettingsActivity.class));
	    	   break;
	       }
	       case MenuItem.TYPE_ABOUT:{	    	   
	    	   startActivity(new Intent(view.getContext(), InfoActivity.class));
	    	   break;
	       }
	       case MenuItem.TYPE_HISTORY:{
	    	   startActivity(new Intent(view.getContext(), HistoryActivity.class));
	    	   break;
	       }
	       case MenuItem.TYPE_CALCULATOR:{
	    	   // The calculator entry opens MapRouteActivity.
	    	   startActivity(new Intent(view.getContext(), MapRouteActivity.class));
	    	   break;
	       }
	       case MenuItem.TYPE_CALL:{	
	    	   callTaksiKelyje();
	    	   break;
	       }
	       default:{
	    	   startActivity(new Intent(view.getContext(), TaksivilniusActivity.class));
	    	   break;
	       }}
	    }
	  };

	public class MenuItemsAdapter extends BaseAdapter
	{
		public static final int ACTIVITY_CREATE=10;
		Context mContext;

		public MenuItemsAdapter(Context context)
        {
			mContext = context;
        }

        public int getCount()
        {
            // getItem indexes mItems directly, so the grid must never ask for a position at or
            // beyond this count.
            return mItems.length;
        }

        public Object getItem(int position)
        {
            return mItems[position];
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Inflating with a null parent means the GridView supplies the cell's layout parameters
         * instead of the root of the icon layout.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
    		View view;
    		TextView tv;
    		ImageView iv;
    		
    		if (null == convertView) {
    			// Create a new view for this item
    			view = getLayoutInflater().inflate(R.layout.icon, null);
    		} else {
    			// Recycle existing view
    			view = convertView;
    		}

    		// Bound on every call, so a recycled view shows this position's item
    		MenuItem menuItem = (MenuItem)getItem(position);
 
    		tv = (TextView) view.findViewById(R.id.icon_text);
    		tv.setText(menuItem.Name);
    		
    		iv = (ImageView) view.findViewById(R.id.icon_image);
    		iv.setImageResource(menuItem.Image);

    		return view;
        }
	}
	/** Funkcija skambina taksi numeriu, pagal SIM kortelės operatoriaus pavadinimą
	 * parenka tinkamą taksi numerį
	 */
	private void callTaksiKelyje()
	{
		TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager)
	        getSystemService(Context.TELEPHONY_SERVICE);
	    // The operator name is compared with equals, which is case-sensitive, so only an exact
	    // match picks one of the first two numbers.
	    String operator = mTelephonyMgr.getSimOperatorName(); 
	
	    // ACTION_CALL starts the call straight away without opening the dialer, which requires the
	    // CALL_PHONE permission.
	    Intent callIntent = new Intent(Intent.ACTION_CALL);

	    if (operator.equals("Omnitel")){
			callIntent.setData(Uri.parse("tel:860000001"));
	    }else if(operator.equals("TELE2")){
			callIntent.setData(Uri.parse("tel:860000002"));
	    }else{
	    	// Any other operator name falls through to this third number.
	    	callIntent.setData(Uri.parse("tel:860000003"));
	    }
	    startActivity(callIntent);
	}
}
