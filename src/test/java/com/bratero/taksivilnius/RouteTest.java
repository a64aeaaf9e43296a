/*
 * Drives MapRouteActivity under Robolectric, with StubServer answering its geocoding, directions
 * and order requests. Each test first starts the server, whose proxy settings must be in place
 * before the activity is built, then works the screen through its fields and buttons. The route
 * test waits in two phases: first for the route's thread to post to the main looper, then for that
 * work to show the description. It checks the figures against the distance they derive from. The
 * other tests call GoogleParser directly, check the warnings for empty and unfound addresses, and
 * pass picked addresses back through activity results before ordering.
 */
package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.idleUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratero.taksivilnius.maproute.GoogleParser;
import com.bratero.taksivilnius.maproute.Route;
import com.bratero.taksivilnius.maproute.RouteOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	private MapRouteActivity activity;

	@Before
	public void start() throws Exception {
		// Runs before the activity is built, so the proxy properties that send its requests to the
		// local server are already set; later calls reuse the one running server.
		StubServer.start();
		activity = Robolectric.buildActivity(MapRouteActivity.class).setup().get();
	}

	private void type(int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	private String text(int field) {
		return ((TextView) activity.findViewById(field)).getText().toString();
	}

	@Test
	public void calculateDrawsTheRouteWithDistanceDurationAndPrice() throws Exception {
		type(R.id.fromStreetField, "Gedimino pr.");
		type(R.id.fromHouseField, "9");
		type(R.id.streetField, "Ukmergės g.");
		type(R.id.houseField, "280");
		activity.findViewById(R.id.calcButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		// The route's thread hands the map to the main looper and leaves it as it is.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		// looper.idle() has emptied the queue, so the looper stays idle until the route's thread
		// posts to it. This waits up to fifteen seconds for that post, and the empty overlays then
		// show that nothing is drawn before the main looper runs it.
		for (long end = System.currentTimeMillis() + 15000; looper.isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertTrue(map.getOverlays().isEmpty());

		TextView description = (TextView) activity.findViewById(R.id.description);
		// idleUntil runs the posted work until the description appears, after which the progress
		// dialog must already be closed.
		assertTrue(idleUntil(() -> description.getVisibility() == View.VISIBLE));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The text must match exactly, one figure per line: kilometres and litas with two
		// decimals, and whole minutes.
		Matcher figures = Pattern.compile("Atstumas: (\\d+\\.\\d\\d) km\\nTrukmė: (\\d+) min\\nKaina: (\\d+\\.\\d\\d) Lt")
				.matcher(description.getText());
		assertTrue(description.getText().toString(), figures.matches());
		double km = Double.parseDouble(figures.group(1));
		// The tolerance is half the last shown digit, so only 5.30 may be printed.
		assertEquals(5.30, km, 0.005);
		// The minutes must equal the distance at 30 km/h, rounded: 5.30 km gives 10.6, so 11.
		assertEquals(Math.round(km / 30 * 60), Long.parseLong(figures.group(2)));
		// The fare is 2 plus 2.5 per kilometre: 5.30 km gives 15.25.
		assertEquals(2 + 2.5 * km, Double.parseDouble(figures.group(3)), 0.01);

		assertEquals(1, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof RouteOverlay);
		// The map centre is checked in microdegrees, within ten of each expected value.
		assertEquals(54708480, map.getMapCenter().getLatitudeE6(), 10);
		assertEquals(25261275, map.getMapCenter().getLongitudeE6(), 10);
	}

	@Test
	public void parserDecodesThePolylineAndGivesNoPointsForANonOkAnswer() {
		Route route = new GoogleParser("http://maps.google.com/maps/api/directions/json?origin=54.687157,25.279651"
				+ "&destination=54.6833,25.2896&sensor=true&mode=driving&language=lt").parse();
		List<GeoPoint> points = route.getPoints();
		assertEquals(2, points.size());
		// StubServer's polyline keeps five decimals, so 54.687157, 25.279651 decodes to 54.68716
		// and 25.27965, that is 54687160 and 25279650 in microdegrees.
		assertEquals(54687160, points.get(0).getLatitudeE6());
		assertEquals(25279650, points.get(0).getLongitudeE6());
		assertEquals(54683300, points.get(1).getLatitudeE6());
		assertEquals(25289600, points.get(1).getLongitudeE6());

		// An origin given by name gets INVALID_REQUEST with no routes from StubServer, so the
		// parser must give an empty route of length exactly zero.
		Route unread = new GoogleParser("http://maps.google.com/maps/api/directions/json?origin=Vilnius&destination=54.6833,25.2896").parse();
		assertTrue(unread.getPoints().isEmpty());
		assertEquals(0, unread.getLength(), 0);
	}

	@Test
	public void emptyFieldsWarnInsteadOfCalculatingOrOrdering() {
		for (int button : new int[] {R.id.calcButton, R.id.orderButton}) {
			// With every address field empty, each button must show the same warning.
			activity.findViewById(button).performClick();
			assertEquals("Prašau įvesti adresą.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Closes the warning before the next button is clicked.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// Neither click may have started another screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anAddressNotFoundEndsTheWaitWithAWarning() throws Exception {
		// The unfound street is tried first as the start and then as the destination, so each
		// failing lookup must end the wait.
		String[][] fromTo = {{"Nežinoma g.", "Pilies g."}, {"Pilies g.", "Nežinoma g."}};
		for (String[] streets : fromTo) {
			type(R.id.fromStreetField, streets[0]);
			type(R.id.streetField, streets[1]);
			activity.findViewById(R.id.calcButton).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog has to close before the warning is read.
			assertTrue(idleUntil(() -> !progress.isShowing()));
			assertEquals("Nepavyko rasti adreso.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void pickedAddressesFillTheirFieldsAndTheStartIsOrdered() {
		ShadowActivity shadow = shadowOf(activity);
		int[][] pickers = {{R.id.fromSearchButton, R.id.fromStreetField, R.id.fromHouseField},
				{R.id.searchButton, R.id.streetField, R.id.houseField}};
		String[] streets = {"Pilies g.", "Konstitucijos pr."};
		for (int i = 0; i < 2; i++) {
			activity.findViewById(pickers[i][0]).performClick();
			Intent pick = shadow.getNextStartedActivityForResult().intent;
			assertEquals(HistoryActivity.class.getName(), pick.getComponent().getClassName());
			// The picker must be started for a result and carry the startActivityForResult extra
			// set to true.
			assertTrue(pick.getBooleanExtra("startActivityForResult", false));
			// Returns the picked street and a house number, "20" for the start and "21" for the
			// destination, which must land in the matching pair of fields.
			shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("street", streets[i]).putExtra("house", "2" + i));
			assertEquals(streets[i], text(pickers[i][1]));
			assertEquals("2" + i, text(pickers[i][2]));
		}

		activity.findViewById(R.id.orderButton).performClick();
		Intent order = shadow.getNextStartedActivity();
		assertEquals(StartOrderActivity.class.getName(), order.getComponent().getClassName());
		// The order takes the start address, the first pair, not the destination.
		assertEquals("Pilies g.", order.getStringExtra("street"));
		assertEquals("20", order.getStringExtra("house"));
	}
}
