// Stand-in for the phone's contacts provider (ContactsContract): contacts and their data rows,
// kept in an in-memory SQLite database. Register it with
// Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (" + ContactsContract.Contacts._ID + " INTEGER PRIMARY KEY, "
				+ ContactsContract.Contacts.DISPLAY_NAME + " TEXT, "
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " INTEGER)");
		db.execSQL("CREATE TABLE data (" + ContactsContract.Data._ID + " INTEGER PRIMARY KEY, "
				+ ContactsContract.Data.CONTACT_ID + " INTEGER, " + ContactsContract.Data.MIMETYPE + " TEXT, "
				+ ContactsContract.CommonDataKinds.StructuredPostal.STREET + " TEXT)");
		return true;
	}

	/** The table behind a contacts or data URI. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the platform contacts provider, which gives the MIME
		// type of contacts and data URIs.
		return null;
	}
}
