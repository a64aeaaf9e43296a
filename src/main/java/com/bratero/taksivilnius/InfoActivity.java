/*
 * Shows the static info layout and has no state, input or result.
 */
package com.bratero.taksivilnius;

import android.app.Activity;
import android.os.Bundle;

/** About screen: shows the info text. */
public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
