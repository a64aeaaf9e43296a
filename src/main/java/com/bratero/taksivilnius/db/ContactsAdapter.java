/*
 * Adapts a list of contact entries to list rows. It reuses a recycled row when one is given and
 * fills the row's name and address views from the entry at that position.
 */
package com.bratero.taksivilnius.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bratero.taksivilnius.R;

import java.util.List;

/**
 * Shows each contact entry in a contacts_row, name in contactName and street in contactAddress,
 * where HistoryActivity reads the address back on a click.
 */
public class ContactsAdapter extends ArrayAdapter<ContactEntry> {

	public ContactsAdapter(Context context, int textViewResourceId, List<ContactEntry> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The row layout is always contacts_row, whatever resource id was passed to the
			// constructor. Passing false for attachToRoot leaves adding the view to the list
			// itself.
			view = LayoutInflater.from(getContext()).inflate(R.layout.contacts_row, parent, false);
		}
		ContactEntry entry = getItem(position);
		((TextView) view.findViewById(R.id.contactName)).setText(entry.mName);
		((TextView) view.findViewById(R.id.contactAddress)).setText(entry.mAddress);
		return view;
	}
}
