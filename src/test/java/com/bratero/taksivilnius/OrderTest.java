/*
 * Walks the taxi order screen through the stub server. Submit shows a waiting dialog, the server's
 * offer arrives as a dialog with OK and NO buttons, and each outcome shows as an alert. Setup
 * stores a phone number and opens the screen for a fixed address with three free taxis. The last
 * test calls Order directly to check how it keeps the server's status.
 */
package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.idleUntil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bratero.taksivilnius.db.BookmarksAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private StubServer server;
	private StartOrderActivity activity;

	@Before
	public void start() throws Exception {
		server = StubServer.start();
		// Three free taxis let the stub make an offer; one test sets 0 to get none.
		server.freeTaxis = 3;
		RuntimeEnvironment.getApplication().getSharedPreferences("com.bratero.taksivilnius.settings", Context.MODE_PRIVATE)
				.edit().putString("phone", "860012345").commit();
		activity = Robolectric.buildActivity(StartOrderActivity.class, new Intent()
				.putExtra("house", "9").putExtra("street", "Gedimino pr.").putExtra("locality", "Vilnius")).setup().get();
	}

	@After
	public void stop() {
		activity.finish();
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void submit() {
		activity.findViewById(R.id.submitButton).performClick();
	}

	@Test
	public void confirmedOrderLandsInTheHistory() throws Exception {
		submit();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Užsakymas priimtas.", shadowOf((ProgressDialog) progress).getMessage().toString());

		// The offer dialog is told apart by its OK button, which the progress dialog lacks.
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK) != null));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		assertEquals("Taksi atvyks per 5 min. Ar patvirtinate užsakymą?",
				((TextView) offer.findViewById(R.id.text)).getText().toString());

		offer.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("Užsakymas patvirtintas. Taksi jau važiuoja.", latestAlert());
		// Confirming saves the address to history, where columns 1 and 2 hold the street and the
		// house after the id.
		HistoryDbAdapter history = new HistoryDbAdapter(activity).open();
		Cursor rows = history.fetchAllRows();
		assertTrue(rows.moveToFirst());
		assertEquals("Gedimino pr.", rows.getString(1));
		assertEquals("9", rows.getString(2));

		rows.close();
		// The alert's positive button goes back to the main screen, started through the
		// application, so the application's shadow is asked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TaksivilniusActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offerCanBeCancelled() throws Exception {
		submit();
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNO) != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonNO).performClick();
		assertEquals("Užsakymas atšauktas.", latestAlert());
	}

	@Test
	public void noPhoneOpensSettings() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.bratero.taksivilnius.settings", Context.MODE_PRIVATE)
				.edit().putString("phone", "").commit();
		submit();
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With no phone there is no request and no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noFreeTaxiEndsTheWait() throws Exception {
		server.freeTaxis = 0;
		submit();
		Dialog progress = ShadowDialog.getLatestDialog();
		// With no free taxi the wait ends by itself.
		assertTrue(idleUntil(() -> !progress.isShowing()));
		assertEquals("Šiuo metu laisvų taksi nėra.", latestAlert());
	}

	@Test
	public void cancellingTheWaitCancelsTheOrderAndTheLimitHoldsASecondSubmit() {
		submit();
		// Cancelling the waiting dialog cancels the order.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Užsakymas atšauktas.", latestAlert());

		submit();
		// A second submit right after is refused by the 30-second limit.
		assertEquals("Naują užsakymą galima daryti tik kas 30 sekundžių!", latestAlert());
	}

	@Test
	public void unreachableServerLetsTheUserTryAgain() {
		String port = System.getProperty("https.proxyPort");
		// Port 1 is set only around this submit and restored in finally, so only the first request
		// fails.
		System.setProperty("https.proxyPort", "1");
		try {
			submit();
		} finally {
			System.setProperty("https.proxyPort", port);
		}
		assertEquals("Įvyko klaida pamėginkite dar kartą arba vėliau.", latestAlert());
		submit();
		// A failed request does not start the limit, so the next submit goes through and shows its
		// dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void bookmarkTimeAndPassengers() {
		activity.findViewById(R.id.bookmarkButton).performClick();
		assertEquals(activity.getString(R.string.messageBookmarkSaved), latestAlert());
		Cursor bookmarks = new BookmarksAdapter(activity).open().fetchAllRows();
		assertTrue(bookmarks.moveToFirst());
		assertEquals("Gedimino pr.", bookmarks.getString(1));
		bookmarks.close();

		activity.findViewById(R.id.pickTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(9, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chosen time shows as two-digit hours and minutes.
		assertEquals("09:05", ((TextView) activity.findViewById(R.id.timeDisplay)).getText().toString());

		((RatingBar) activity.findViewById(R.id.passengers)).setRating(3);
		// The rating bar's value sets the passenger count text.
		assertEquals("3", ((TextView) activity.findViewById(R.id.passengersCountView)).getText().toString());
	}

	@Test
	public void orderKeepsTheServerAnswers() {
		Order order = new Order();
		// Without a phone and a street no order is created, and the status is ERROR.
		assertFalse(order.createOrder());
		assertEquals(Order.STATUS_ERROR, order.status);

		order.phone = "860012345";
		order.street = "Pilies g.";
		assertTrue(order.createOrder());
		// Each checkStatus takes the next status from the server: first SEARCHING, then WAITING.
		assertTrue(order.checkStatus());
		assertEquals(Order.STATUS_SEARCHING, order.status);
		assertTrue(order.checkStatus());
		assertEquals(Order.STATUS_WAITING, order.status);
		assertTrue(order.sendStatus(Order.STATUS_CONFIRMED));
		assertEquals(Order.STATUS_CONFIRMED, order.status);
		// Sending CANCELED returns true, yet the status ends as ERROR.
		assertTrue(order.sendStatus(Order.STATUS_CANCELED));
		assertEquals(Order.STATUS_ERROR, order.status);
	}
}
