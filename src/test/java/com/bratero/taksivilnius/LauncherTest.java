package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.StartApp.idleUntil;
import static stubs.StartApp.simulateFix;

import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private TaksivilniusActivity activity;
	private TextView address;

	@Before
	public void start() throws Exception {
		StubServer.start();
		activity = Robolectric.buildActivity(TaksivilniusActivity.class).setup().get();
		address = (TextView) activity.findViewById(R.id.addressField);
		// The map centre's own lookup comes first.
		assertTrue(idleUntil(() -> address.getText().toString().equals("Savanorių pr. 255, Kaunas")));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fixIsReverseGeocodedIntoTheAddressField() throws Exception {
		simulateFix(activity, 54.68716, 25.27965);

		assertTrue(idleUntil(() -> address.getText().toString().equals("Gedimino pr. 9, Vilnius")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		assertEquals(54687157, map.getMapCenter().getLatitudeE6());
		assertEquals(25279651, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void fixWithNoAddressSaysSo() throws Exception {
		simulateFix(activity, 55.5, 20.0);

		assertTrue(idleUntil(() -> address.getText().toString().equals("Nepavyko rasti adreso.")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
