/*
 * Loads the phone, name and map view type from the private settings file and lets the user switch
 * between two map buttons. Nothing is written until the save button is pressed, and then all three
 * values are committed together. The map type lives only in a field while editing, so leaving
 * without saving discards a toggle.
 */
package com.bratero.taksivilnius;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the phone, name and map view type kept in the shared "com.bratero.taksivilnius.settings"
 * file, which StartOrderActivity reads by the same keys.
 */
public class SettingsActivity extends Activity {
	private EditText phoneEdit;
	private EditText firstNameEdit;
	private ImageButton MapButton;
	private ImageButton OrtofotoButton;
	private Button SaveButton;
	private TextView mapViewText;
	
	/**
	 * Either 1 or 2. The value 2 selects the button with the map icon and 1 selects the other one.
	 */
	private int mapViewType;
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		phoneEdit = (EditText)findViewById(R.id.phoneEdit);
		firstNameEdit = (EditText)findViewById(R.id.nameEdit);
		MapButton = (ImageButton)findViewById(R.id.mapTypeMap);
		OrtofotoButton = (ImageButton)findViewById(R.id.mapTypeOrtofoto);
		SaveButton = (Button)findViewById(R.id.saveSettings);
		mapViewText = (TextView)findViewById(R.id.mapViewText);
		
		sharedPref = getSharedPreferences("com.bratero.taksivilnius.settings", MODE_PRIVATE);
		
		phoneEdit.setText(sharedPref.getString("phone", ""));
		firstNameEdit.setText(sharedPref.getString("vardas" , ""));
		// With no stored value the default of 1 applies, so a first launch shows the second button
		// as active.
		mapViewType = sharedPref.getInt("mapViewType", 1);
		
		MapButton.setOnClickListener(mapViewClickListener);
		OrtofotoButton.setOnClickListener(mapViewClickListener);
		
		// Only the active button is restyled here and the other keeps its layout appearance,
		// whereas the click handler sets both.
		if (mapViewType == 2) {
			MapButton.setBackgroundResource(R.drawable.button_active);
			MapButton.setImageResource(R.drawable.map_black);
			mapViewText.setText("Žemėlapis");
		} else {
			OrtofotoButton.setBackgroundResource(R.drawable.button_active);
			OrtofotoButton.setImageResource(R.drawable.gaublys_black);
			mapViewText.setText("Ortofoto");
		}
		
		SaveButton.setOnClickListener(settingsSaveClickListener);
		// One editor is created and reused for every save, and each save overwrites the same three
		// keys.
		editor = sharedPref.edit();
	}
	
	private View.OnClickListener mapViewClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Any view other than the map button counts as the second choice, so only the two
			// registered buttons should share this listener.
			if (view.getId() == R.id.mapTypeMap){
				MapButton.setBackgroundResource(R.drawable.button_active);
				MapButton.setImageResource(R.drawable.map_black);
				OrtofotoButton.setBackgroundResource(R.drawable.rounded_corners);
				OrtofotoButton.setImageResource(R.drawable.gaublys);
				mapViewText.setText("Žemėlapis");
				mapViewType = 2;
			} else {
				MapButton.setBackgroundResource(R.drawable.rounded_corners);
				MapButton.setImageResource(R.drawable.map);
				OrtofotoButton.setBackgroundResource(R.drawable.button_active);
				OrtofotoButton.setImageResource(R.drawable.gaublys_black);
				mapViewText.setText("Ortofoto");
				mapViewType = 1;
			}
		}
	};
	
	private View.OnClickListener settingsSaveClickListener = new View.OnClickListener() {
		
		public void onClick(View view) {
			editor.putString("phone", phoneEdit.getText().toString());
			editor.putString("vardas", firstNameEdit.getText().toString());
			// Any value other than 1 is written as 2, so the stored type is always one of the two
			// values the load step expects.
			if (mapViewType == 1) {
				editor.putInt("mapViewType", 1);
			} else {
				editor.putInt("mapViewType", 2);
			}
			// commit writes synchronously, so StartOrderActivity reading the file right afterwards
			// sees the new phone and name.
			editor.commit();
			Toast.makeText(getApplicationContext(), "Nustatymai išsaugoti", Toast.LENGTH_SHORT).show();
		}
	};
}
