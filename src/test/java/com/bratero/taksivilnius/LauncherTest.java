/*
 * Starts the main screen against the stub server and checks how a location, or the lack of one,
 * ends up in the address field and closes the locating dialog. Each test begins only after the map
 * centre's own lookup has filled the address and the locating dialog is showing.
 */
package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.idleUntil;
import static stubs.StartApp.simulateFix;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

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
		// The map centre moves to the fix, in microdegrees.
		assertEquals(54687157, map.getMapCenter().getLatitudeE6());
		assertEquals(25279651, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void fixWithNoAddressSaysSo() throws Exception {
		// The stub gives no address for this point.
		simulateFix(activity, 55.5, 20.0);

		assertTrue(idleUntil(() -> address.getText().toString().equals("Nepavyko rasti adreso.")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noFixGivesTheLastKnownLocationThenNone() throws Exception {
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		Location last = new Location(LocationManager.NETWORK_PROVIDER);
		last.setLatitude(54.6833);
		last.setLongitude(25.2896);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
		// Running the main looper past WAIT_MILLIS fires the MyLocation timeout, which reports the
		// newest last known location instead of a fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLocation.WAIT_MILLIS));
		assertTrue(idleUntil(() -> address.getText().toString().equals("Pilies g. 22, Vilnius")));

		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		// With both providers off and no last fix, the locate button's timeout runs at once with
		// null. That gives the same text as the no-address test and still closes the dialog.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity.findViewById(R.id.taikiklis).performClick();
		assertTrue(idleUntil(() -> address.getText().toString().equals("Nepavyko rasti adreso.")));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
