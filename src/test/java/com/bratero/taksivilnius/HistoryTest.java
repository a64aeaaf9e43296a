/*
 * Drives the history screen under Robolectric. Before each test the database gets two history rows
 * and one bookmark. The tests switch between the bookmarks, history and contacts tabs and act on
 * rows through the context menu or a click. They then check the order intent or, in picker mode,
 * the screen's result. Contacts come from a stub provider that the tests fill through the content
 * resolver.
 */
package com.bratero.taksivilnius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.taksivilnius.db.BookmarksAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	@Before
	public void addresses() {
		// Robolectric gives every test a new application, so these three rows are the whole
		// starting data. Lists show rows created later ahead of these.
		HistoryDbAdapter history = new HistoryDbAdapter(RuntimeEnvironment.getApplication()).open();
		history.createRow("Pilies g.", "22");
		history.createRow("Gedimino pr.", "9");
		new BookmarksAdapter(RuntimeEnvironment.getApplication()).open().createRow("Konstitucijos pr.", "7");
	}

	private static HistoryActivity open(boolean picker) {
		// The boolean extra turns on picker mode, where a row click finishes the screen with the
		// chosen address instead of starting an order.
		return Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("startActivityForResult", picker)).setup().get();
	}

	private static String row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		// Cursor rows are a bare TextView read through text1, while contact rows are a layout read
		// through contactAddress.
		return ((TextView) view.findViewById(view instanceof TextView ? R.id.text1 : R.id.contactAddress)).getText().toString();
	}

	/** Chooses a context menu item on a row of the shown list. */
	private static void choose(HistoryActivity activity, int item, int position) {
		ListView list = activity.getListView();
		// The context menu target comes from this info, built as a long press would build it: the
		// row view, its position and its adapter id.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// RoboMenuItem is subclassed because the activity reads the chosen row from getMenuInfo.
		activity.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static void addContact(long id, String name, int hasPhone, String street) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts._ID, id);
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, hasPhone);
		// The contact and its postal address are two inserts tied together by the same id.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		ContentValues address = new ContentValues();
		address.put(ContactsContract.Data.CONTACT_ID, id);
		// The StructuredPostal MIME type makes this data row count as the contact's address.
		address.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		address.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, address);
	}

	@Test
	public void bookmarksFirstThenHistoryWithRecolouredTabs() {
		HistoryActivity activity = open(false);
		ListView list = activity.getListView();
		// Bookmarks are the tab shown at start.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Konstitucijos pr. 7", row(list, 0));

		activity.findViewById(R.id.historyButton).performClick();
		// History lists the later insert first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gedimino pr. 9", row(list, 0));
		assertEquals("Pilies g. 22", row(list, 1));
		int white = activity.getResources().getColor(R.color.white);
		int dark = activity.getResources().getColor(R.color.dark_text_color);
		// The chosen tab's text turns white and the other tab's turns dark.
		assertEquals(white, ((Button) activity.findViewById(R.id.historyButton)).getCurrentTextColor());
		assertEquals(dark, ((Button) activity.findViewById(R.id.bookmarksButton)).getCurrentTextColor());
	}

	@Test
	public void contextMenuBookmarksOrdersAndDeletes() {
		HistoryActivity activity = open(false);
		activity.findViewById(R.id.historyButton).performClick();
		// Bookmarks the older history row at position 1, then orders the newer one at position 0.
		choose(activity, R.id.bookmarkButton, 1);
		choose(activity, R.id.startOrderButton, 0);
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("Gedimino pr.", order.getStringExtra("street"));
		assertEquals("9", order.getStringExtra("house"));
		choose(activity, R.id.deleteButton, 0);
		// Deleting the newer row leaves only the older one.
		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals("Pilies g. 22", row(activity.getListView(), 0));

		activity.findViewById(R.id.bookmarksButton).performClick();
		// The new bookmark now heads the bookmarks list, and deleting it leaves only the one from
		// setup.
		assertEquals("Pilies g. 22", row(activity.getListView(), 0));
		choose(activity, R.id.deleteButton, 0);
		assertEquals(1, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void closingOneBookmarksAdapterLeavesAnotherOpen() {
		BookmarksAdapter first = new BookmarksAdapter(RuntimeEnvironment.getApplication()).open();
		BookmarksAdapter second = new BookmarksAdapter(RuntimeEnvironment.getApplication()).open();
		first.close();
		// A positive row id shows that the second adapter's database stayed open after the first
		// adapter closed.
		assertTrue(second.createRow("Pilies g.", "22") > 0);
	}

	@Test
	public void contactsWithAPhoneGiveTheirStreetToAnOrder() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		addContact(1, "Jonas", 1, "Pilies g. 22");
		addContact(2, "Ona", 0, "Ukmergės g. 280");
		HistoryActivity activity = open(false);
		activity.findViewById(R.id.contactsButton).performClick();
		ListView list = activity.getListView();
		// Only the contact that has a phone is listed.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pilies g. 22", row(list, 0));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartOrderActivity.class.getName(), order.getComponent().getClassName());
		// The street arrives as a CharSequence extra, so it is read with getCharSequenceExtra.
		assertEquals("Pilies g. 22", order.getCharSequenceExtra("street").toString());
	}

	@Test
	public void pickerReturnsTheStreetAndHouseOfEachList() {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		addContact(1, "Jonas", 1, "Pilies g. 22");
		String[][] expected = {{"Konstitucijos pr.", "7"}, {"Gedimino pr.", "9"}, {"Pilies g. 22", ""}};
		int[] tabs = {R.id.bookmarksButton, R.id.historyButton, R.id.contactsButton};
		for (int i = 0; i < tabs.length; i++) {
			// A new picker screen is opened for each tab, since each pick finishes the activity.
			HistoryActivity activity = open(true);
			activity.findViewById(tabs[i]).performClick();
			ListView list = activity.getListView();
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
			ShadowActivity shadow = shadowOf(activity);
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			assertEquals(expected[i][0], shadow.getResultIntent().getStringExtra("street"));
			// A contact gives its whole street line as the street and an empty house.
			assertEquals(expected[i][1], shadow.getResultIntent().getStringExtra("house"));
		}
	}
}
