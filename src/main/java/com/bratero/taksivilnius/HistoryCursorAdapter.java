/*
 * Binds each row of a history or bookmarks cursor to a list item by joining its street and house
 * columns into the item's single text view.
 */
package com.bratero.taksivilnius;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/** Shows a history or bookmarks row as "street house" in its text1 view. */
public class HistoryCursorAdapter extends SimpleCursorAdapter {

	public HistoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView text = (TextView) view.findViewById(R.id.text1);
		// Both columns are looked up by name on every bind, so a cursor that lacks either one
		// throws IllegalArgumentException instead of showing a row.
		text.setText(cursor.getString(cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_STREET_NAME)) + " "
				+ cursor.getString(cursor.getColumnIndexOrThrow(HistoryDbAdapter.KEY_HOUSE_NUMBER)));
	}
}
