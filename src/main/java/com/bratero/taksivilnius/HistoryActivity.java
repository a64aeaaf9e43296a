/*
 * Shows one of three lists in one ListActivity: saved history rows, bookmarks, or device contacts
 * that have postal addresses. Three tab buttons call the fill methods, which set mActiveList and
 * swap the list adapter, and the tab handlers then recolor the tabs. Context menus, their actions
 * and row clicks all branch on mActiveList. When started with the boolean extra
 * startActivityForResult, a row click returns street and house to the caller and finishes.
 * Otherwise a contact row opens an order screen and any other row opens the context menu. Both
 * database adapters are opened in onCreate and onResume and closed in onDestroy.
 */
package com.bratero.taksivilnius;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bratero.taksivilnius.db.BookmarksAdapter;
import com.bratero.taksivilnius.db.ContactEntry;
import com.bratero.taksivilnius.db.ContactsAdapter;

import java.util.ArrayList;

public class HistoryActivity extends ListActivity {
	
	private Context mContext;
	private HistoryDbAdapter mHistoryDbHelper;
	private BookmarksAdapter mBookmarksDbHelper;
	private Cursor mCursor;
	/**
	 * Read once from the launching intent. True puts the activity in pick mode, where a row click
	 * returns its address through setResult instead of starting an order.
	 */
	boolean startActivityForResult;
	/**
	 * Holds one of the three constants below. Every fill method sets it first, because the context
	 * menu, its actions and row clicks all read it to know which list is shown.
	 */
	private int mActiveList;

	final static int HISTORY_LIST   = 1;
	final static int BOOKMARKS_LIST = 2;
	final static int CONTACTS_LIST  = 3;
	
	ContextMenu mContextMenu;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        
        startActivityForResult = getIntent().getBooleanExtra("startActivityForResult", false);
        
        mContext = this;
        // init database
        mHistoryDbHelper = new HistoryDbAdapter(mContext);
        mHistoryDbHelper.open();
        
        mBookmarksDbHelper = new BookmarksAdapter(mContext);
        mBookmarksDbHelper.open();
        
        initButtons();
        // Bookmarks are the first list shown.
        fillBookmarksData();
        
        // Both a long press on a row and the openContextMenu call in onListItemClick go through
        // onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    /**
     * Each tab handler fills its list, then paints its own label white and the other two labels in
     * the dark text color, so the white label marks the active list.
     */
    private void initButtons() {
    	Button bookmarksButton = (Button) findViewById(R.id.bookmarksButton);
    	bookmarksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillBookmarksData();
				Button historyButton = (Button) findViewById(R.id.historyButton);
		        historyButton.setTextColor(getResources().getColor(R.color.dark_text_color));
		        Button bookmarksButton = (Button) findViewById(R.id.bookmarksButton);
		        bookmarksButton.setTextColor(getResources().getColor(R.color.white));
		        Button contactsButton = (Button) findViewById(R.id.contactsButton);
		        contactsButton.setTextColor(getResources().getColor(R.color.dark_text_color));
			}
		});
    	
    	Button historyButton = (Button) findViewById(R.id.historyButton);
    	historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillHistoryData();
				Button historyButton = (Button) findViewById(R.id.historyButton);
		        historyButton.setTextColor(getResources().getColor(R.color.white));
		        Button bookmarksButton = (Button) findViewById(R.id.bookmarksButton);
		        bookmarksButton.setTextColor(getResources().getColor(R.color.dark_text_color));
		        Button contactsButton = (Button) findViewById(R.id.contactsButton);
		        contactsButton.setTextColor(getResources().getColor(R.color.dark_text_color));
			}
		});
    	
    	Button contactsButton = (Button) findViewById(R.id.contactsButton);
    	contactsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fillContactsData();
				Button historyButton = (Button) findViewById(R.id.historyButton);
		        historyButton.setTextColor(getResources().getColor(R.color.dark_text_color));
		        Button bookmarksButton = (Button) findViewById(R.id.bookmarksButton);
		        bookmarksButton.setTextColor(getResources().getColor(R.color.dark_text_color));
		        Button contactsButton = (Button) findViewById(R.id.contactsButton);
		        contactsButton.setTextColor(getResources().getColor(R.color.white));
			}
		});
    }
    
    private void fillContactsData() {
    	mActiveList = CONTACTS_LIST;
    	
    	ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
		
		ContentResolver cr;
		cr = getContentResolver();
		
		String where;
		String wheres[];
		Cursor addrCur;
		
		// Every contact is fetched with no projection or filter. For each contact with a phone
		// number, a second query fetches its postal-address data rows, and each address becomes
		// one ContactEntry. A contact with two addresses therefore appears twice, and one with
		// none does not appear.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
		    null, null, null, null);

		if (cur.getCount() > 0) {
		    while (cur.moveToNext()) {
		        String id = cur.getString(
		                cur.getColumnIndex(ContactsContract.Contacts._ID));
		        String name = cur.getString(cur.getColumnIndex(
		                ContactsContract.Contacts.DISPLAY_NAME));
		        
		        // HAS_PHONE_NUMBER is read as a string and parsed. Only contacts whose value is
		        // above zero get the address query.
		        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
		                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
		        	
		        	where = ContactsContract.Data.CONTACT_ID + " = ? AND "
	                + ContactsContract.Data.MIMETYPE + " = ?";
	                // Data rows are matched on contact id and on the structured-postal MIME type,
	                // both passed as selection arguments rather than written into the clause.
	                wheres = new String[]{ id,
	                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
	            
	                // Request all addresses for this contact
	                addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, wheres, null);
	                
	                while(addrCur.moveToNext()) {
	                	// Read the fields from this address
	                	String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract
	                	        .CommonDataKinds.StructuredPostal.STREET));
	                	
	                	// Only the STREET field is kept, and the contact's name is repeated on
	                	// every entry made for that contact.
	                	ContactEntry entry = new ContactEntry();
	                	entry.mName = name;
	                	entry.mAddress = street;
	                	contacts.add(entry);
	                	
	                }
	                addrCur.close();
		        }
		    }
		}
		cur.close();
		
    	// The entries live only in memory, so this list has no cursor behind it.
    	ContactsAdapter entries = new ContactsAdapter(this, R.layout.history_row, contacts);
    	setListAdapter(entries);
    }
    
    private void fillBookmarksData() {
    	mActiveList = BOOKMARKS_LIST;
    	
    	// The helper is reopened before fetching because the bookmark action in
    	// onContextItemSelected calls close() on it.
    	mBookmarksDbHelper.open();
        mCursor = mBookmarksDbHelper.fetchAllRows();
        // The activity manages this cursor with its own lifecycle. Each refill registers a new
        // cursor and replaces mCursor.
        startManagingCursor(mCursor);
        
        String[] from = new String[] {
            BookmarksAdapter.KEY_ROWID,
            BookmarksAdapter.KEY_STREET_NAME,
            BookmarksAdapter.KEY_HOUSE_NUMBER,
        };
        
    	int[] to = new int[] { 
    		R.id.text1,
    	};
    	// Both database lists use the same row layout and adapter class. Three column names are
    	// given against a single view id, and HistoryCursorAdapter decides how they are shown.
    	HistoryCursorAdapter entries = new HistoryCursorAdapter(this, R.layout.history_row, mCursor, from, to);
    	setListAdapter(entries);
    }
    
    private void fillHistoryData() {
    	mActiveList = HISTORY_LIST;
    	
        // open() is called on every refill, so the list can still be filled after the helper has
        // been closed.
        mHistoryDbHelper.open();
        mCursor = mHistoryDbHelper.fetchAllRows();
        startManagingCursor(mCursor);
        
        String[] from = new String[] {
            HistoryDbAdapter.KEY_ROWID,
            HistoryDbAdapter.KEY_STREET_NAME,
            HistoryDbAdapter.KEY_HOUSE_NUMBER,
        };
        
    	int[] to = new int[] { 
    		R.id.text1,
    	};
    	HistoryCursorAdapter entries = new HistoryCursorAdapter(this, R.layout.history_row, mCursor, from, to);
    	setListAdapter(entries);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the history and bookmark lists inflate a menu. For contacts nothing is inflated, so
		// no items are added.
		MenuInflater inflater = getMenuInflater();
		// check active list
		if (mActiveList == HISTORY_LIST) {
			inflater.inflate(R.menu.history_context_menu, menu);
		}
        else
    	if (mActiveList == BOOKMARKS_LIST) {
    		inflater.inflate(R.menu.bookmarks_context_menu, menu);
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // info.id is the id the list adapter reports for the pressed row. It is passed straight to
	    // find and deleteRow as a table _id.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    boolean result = true;
	    switch (item.getItemId()) {
	        case R.id.bookmarkButton: {
	        	// Copies the pressed row into bookmarks by reading its street and house. The
	        	// lookup always goes to the history table, whichever list is active.
	        	Cursor c = mHistoryDbHelper.find(info.id);
	        	mBookmarksDbHelper.createRow(
	        			c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_STREET_NAME)),
	        			c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_HOUSE_NUMBER)));
	        	c.close();
	        	// The bookmarks helper is closed here and opened again by the next
	        	// fillBookmarksData or onResume.
	        	mBookmarksDbHelper.close();
	            break;
	        }
	        case R.id.startOrderButton: {
        		Cursor c;
        		// Any list other than history is read as bookmarks. Column indexes use
        		// HistoryDbAdapter's key names for both lists, so the bookmarks cursor must have
        		// the same column names, or getColumnIndexOrThrow throws.
        		if (mActiveList == HISTORY_LIST) {
        			c = mHistoryDbHelper.find(info.id);
        		} else{
        			c = mBookmarksDbHelper.find(info.id);
        		}
        		Intent StartOrderIntent = new Intent(getBaseContext(), StartOrderActivity.class);
        		StartOrderIntent.putExtra("street", c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_STREET_NAME)));
        		StartOrderIntent.putExtra("house", c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_HOUSE_NUMBER)));
        		c.close();
        		startActivity(StartOrderIntent);
	            break;
	        }
	        case R.id.deleteButton: {
	        	// After deleting, the list is refilled so the removed row disappears from view.
	        	if (mActiveList == HISTORY_LIST) {
        			mHistoryDbHelper.deleteRow(info.id);
        			fillHistoryData();
        		} else{
        			mBookmarksDbHelper.deleteRow(info.id);
        			fillBookmarksData();
        		}
	            break;
	        }
	        default: {
	        	// Items not handled here go to the default handling, and its result is returned.
	        	result = super.onContextItemSelected(item);
	        }
	    }
	    return result;
	}
    
    @Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// In pick mode, a contact row returns the address text shown in its view as the street,
    	// with an empty house. A database row returns both fields read from its table by id.
    	if (startActivityForResult) {
    		if (mActiveList == CONTACTS_LIST) {
        		TextView contactAddress = (TextView) v.findViewById(R.id.contactAddress);
        		sendResultForActivity(contactAddress.getText().toString(), "");
        	} else {
        		Cursor c;
        		if (mActiveList == HISTORY_LIST) {
        			c = mHistoryDbHelper.find(id);
        		} else{
        			c = mBookmarksDbHelper.find(id);
        		}
	    		sendResultForActivity(
	    			c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_STREET_NAME)),
	    			c.getString(c.getColumnIndexOrThrow(HistoryDbAdapter.KEY_HOUSE_NUMBER))
	    		);
	    		c.close();
        	}
    	} else {
    		// Outside pick mode, a contact row starts an order with the shown address as the
    		// street, sent as a CharSequence with no house. A database row opens the same context
    		// menu as a long press.
    		if (mActiveList == CONTACTS_LIST) {
        		TextView contactAddress = (TextView) v.findViewById(R.id.contactAddress);
        		Intent StartOrderIntent = new Intent(mContext, StartOrderActivity.class);
        		StartOrderIntent.putExtra("street", contactAddress.getText());
        		startActivity(StartOrderIntent);
        	} else {
        		openContextMenu(v);
        	}
    	}
    }
    
    private void sendResultForActivity (String street, String house) {
    	// The result reuses the intent that started this activity, with house and street extras
    	// added. RESULT_OK followed by finish() delivers it to the caller's onActivityResult.
    	Intent intent = getIntent();
		intent.putExtra("house", house);
		intent.putExtra("street", street);
		setResult(RESULT_OK, intent);
		finish();
    }

	
	@Override
	protected void onResume() {
		super.onResume();
		// Both adapters are reopened whenever the activity returns to the foreground, which covers
		// the close() in the bookmark action.
		mBookmarksDbHelper.open();
		mHistoryDbHelper.open();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBookmarksDbHelper.close();
		mHistoryDbHelper.close();
	}

}
