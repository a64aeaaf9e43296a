/*
 * Covers the main screen and the screens it opens, under Robolectric, with the stub server
 * answering lookups. It checks address updates from map touches and the locate button, the extras
 * of order intents, and the map type read from the settings preferences. It also checks back-press
 * exit, the options menu, the menu grid, the about screen and saving settings. Settings are
 * written straight into the preferences file before a screen starts, and that screen shows them.
 */
package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.idleUntil;
import static stubs.StartApp.simulateFix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private SharedPreferences settings;

	@Before
	public void start() throws Exception {
		StubServer.start();
		// Each test gets a new application, so these preferences start empty.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("com.bratero.taksivilnius.settings", Context.MODE_PRIVATE);
	}

	private TaksivilniusActivity mainScreenWithAddress() throws Exception {
		TaksivilniusActivity activity = Robolectric.buildActivity(TaksivilniusActivity.class).setup().get();
		// Waits for the first lookup of the map centre, so later steps start from a known address.
		assertTrue(idleUntil(() -> address(activity).equals("Savanorių pr. 255, Kaunas")));
		return activity;
	}

	private static String address(Activity activity) {
		return ((TextView) activity.findViewById(R.id.addressField)).getText().toString();
	}

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void addressOfTheMapCentreFollowsATouchOnTheMap() throws Exception {
		TaksivilniusActivity activity = mainScreenWithAddress();
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		map.getController().setCenter(new GeoPoint(54683300, 25289600));
		long now = SystemClock.uptimeMillis();
		// Only a lifted finger is sent, and that is enough to start a lookup of the new centre.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));

		assertTrue(idleUntil(() -> address(activity).equals("Pilies g. 22, Vilnius")));
	}

	@Test
	public void locateButtonLocatesAgainWithItsDialog() throws Exception {
		TaksivilniusActivity activity = mainScreenWithAddress();
		Dialog first = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.taikiklis).performClick();
		// Each press of the locate button shows a new dialog object, which stays up until a fix is
		// handled.
		Dialog locating = ShadowDialog.getLatestDialog();
		assertNotSame(first, locating);
		assertTrue(locating.isShowing());

		simulateFix(activity, 54.6965, 25.2768);
		assertTrue(idleUntil(() -> address(activity).equals("Konstitucijos pr. 7, Vilnius")));
		assertFalse(locating.isShowing());
	}

	@Test
	public void orderButtonsPassTheAddressAndTheMapCentre() throws Exception {
		TaksivilniusActivity activity = mainScreenWithAddress();
		// Both order buttons pass the same extras, split out of the current address. The
		// cordinates extra holds the map centre as latitude,longitude text.
		for (int button : new int[] {R.id.bookButton, R.id.bookChangeButton}) {
			activity.findViewById(button).performClick();
			Intent order = nextStarted(activity);
			assertEquals(StartOrderActivity.class.getName(), order.getComponent().getClassName());
			assertEquals("255", order.getStringExtra("house"));
			assertEquals("Savanorių pr.", order.getStringExtra("street"));
			assertEquals("Kaunas", order.getStringExtra("locality"));
			assertEquals("54.925465,23.940239", order.getStringExtra("cordinates"));
		}
		activity.findViewById(R.id.openMeniuButton).performClick();
		assertEquals(MeniuActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void mapTypeFollowsTheSettingAlsoOnReturn() {
		// Type 2 gives the plain map and type 1 gives satellite, as the asserts show.
		settings.edit().putInt("mapViewType", 2).commit();
		ActivityController<TaksivilniusActivity> controller = Robolectric.buildActivity(TaksivilniusActivity.class).setup();
		MapView map = (MapView) controller.get().findViewById(R.id.mapview);
		assertFalse(map.isSatellite());

		settings.edit().putInt("mapViewType", 1).commit();
		// Pause and resume make the screen read the setting again.
		controller.pause().resume();
		assertTrue(map.isSatellite());

		settings.edit().putInt("mapViewType", 2).commit();
		// The route screen reads the same setting.
		MapView routeMap = (MapView) Robolectric.buildActivity(MapRouteActivity.class).setup().get().findViewById(R.id.mapview);
		assertFalse(routeMap.isSatellite());
	}

	@Test
	public void backPressedTwiceCloses() {
		TaksivilniusActivity activity = Robolectric.buildActivity(TaksivilniusActivity.class).setup().get();
		// The first press only warns with a toast; a second press right after finishes the screen.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals("Spausk atgal dar kartą, kad uždarytum programą.", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuOpensSettingsCallsByOperatorAndExits() {
		TaksivilniusActivity activity = Robolectric.buildActivity(TaksivilniusActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		String[][] operators = {{"Omnitel", "tel:860000001"}, {"TELE2", "tel:860000002"}, {"Bitė", "tel:860000003"}};
		for (String[] operator : operators) {
			// The call item takes its number from the SIM operator name, so each name is set
			// before its click.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName(operator[0]);
			shadowOf(activity).clickMenuItem(R.id.call);
			Intent call = nextStarted(activity);
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals(operator[1], call.getDataString());
		}

		shadowOf(activity).clickMenuItem(R.id.exit);
		// Exit kills the app's own process instead of only finishing the screen.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void menuGridTilesOpenTheirScreensOrCall() {
		MeniuActivity activity = Robolectric.buildActivity(MeniuActivity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("TELE2");
		GridView grid = (GridView) activity.findViewById(R.id.MenuItems);
		assertEquals(5, grid.getAdapter().getCount());
		Class<?>[] screens = {SettingsActivity.class, InfoActivity.class, HistoryActivity.class, MapRouteActivity.class};
		// The first four tiles open the listed screens in order, and the fifth calls the number
		// for the operator set above.
		for (int i = 0; i < 5; i++) {
			android.view.View tile = grid.getAdapter().getView(i, null, grid);
			// Each tile is labelled with its menu item's Name.
			assertEquals(((MenuItem) grid.getAdapter().getItem(i)).Name, ((TextView) tile.findViewById(R.id.icon_text)).getText().toString());
			grid.performItemClick(tile, i, 0);
			Intent started = nextStarted(activity);
			if (i < screens.length) {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
			} else {
				assertEquals("tel:860000002", started.getDataString());
			}
		}
	}

	@Test
	public void aboutScreenShowsItsText() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(activity.getString(R.string.infoText),
				((TextView) activity.findViewById(R.id.infoTextLine1)).getText().toString());
	}

	@Test
	public void settingsShowSwitchAndSave() {
		settings.edit().putString("phone", "860012345").putString("vardas", "Jonas").putInt("mapViewType", 2).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView phone = (TextView) activity.findViewById(R.id.phoneEdit);
		TextView mapViewText = (TextView) activity.findViewById(R.id.mapViewText);
		assertEquals("860012345", phone.getText().toString());
		assertEquals("Jonas", ((TextView) activity.findViewById(R.id.nameEdit)).getText().toString());
		// Type 2 shows the plain map label. The ortofoto button switches the label, and saving
		// then stores type 1.
		assertEquals("Žemėlapis", mapViewText.getText().toString());

		activity.findViewById(R.id.mapTypeOrtofoto).performClick();
		assertEquals("Ortofoto", mapViewText.getText().toString());
		phone.setText("860099999");
		activity.findViewById(R.id.saveSettings).performClick();

		// Saving writes the edited phone and the switched type, then confirms with a toast.
		assertEquals("860099999", settings.getString("phone", ""));
		assertEquals(1, settings.getInt("mapViewType", 0));
		assertEquals("Nustatymai išsaugoti", ShadowToast.getTextOfLatestToast());
	}
}
