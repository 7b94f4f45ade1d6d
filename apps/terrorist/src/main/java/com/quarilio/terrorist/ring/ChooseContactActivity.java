/*
 * Shows contacts whose name contains the search text, sorted by name. Each edit of the search box
 * re-queries the Contacts provider and passes the new cursor to changeCursor, which closes the old
 * one; onDestroy passes null to close the last. A tap stores the launching intent's data URI, such
 * as the MediaStore entry from RingLibrary.assingToContact, as that contact's custom ringtone and
 * closes the screen, so the intent must carry a data URI.
 */
package com.quarilio.terrorist.ring;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.quarilio.terrorist.R;

/**
 * Lists the contacts, filtered by name as the search box changes. A tap gives that contact the
 * ringtone URI of the intent's data, then closes.
 */
public class ChooseContactActivity extends ListActivity implements TextWatcher {
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.choose_contact_title);
		setContentView(R.layout.choose_contact);

		// Contacts._ID is in the projection because CursorAdapter needs an _id column; it is also
		// the id passed to onListItemClick.
		mAdapter = new SimpleCursorAdapter(this, R.layout.contact_row, queryContacts(""),
				new String[] { Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.CUSTOM_RINGTONE },
				new int[] { R.id.row_display_name, R.id.row_starred, R.id.row_ringtone });
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.row_display_name) {
					// Returning false lets the adapter bind the name text itself.
					return false;
				}
				// The star shows for starred contacts, the ringtone icon when one is set.
				boolean bShow = view.getId() == R.id.row_starred ? cursor.getInt(columnIndex) != 0
						: cursor.getString(columnIndex) != null;
				view.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
				return true;
			}
		});
		setListAdapter(mAdapter);

		((EditText) findViewById(R.id.search_filter)).addTextChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private Cursor queryContacts(String strFilter) {
		// The filter is wrapped in % on both sides, so "ann" matches "Joanna"; an empty filter
		// gives "%%", which matches every row with a name.
		return getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.CUSTOM_RINGTONE },
				Contacts.DISPLAY_NAME + " LIKE ?", new String[] { "%" + strFilter + "%" },
				Contacts.DISPLAY_NAME + " ASC");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
		// id is the contact's _ID from the adapter's cursor, so only that contact's row is
		// updated.
		getContentResolver().update(Contacts.CONTENT_URI, values, Contacts._ID + "=?",
				new String[] { String.valueOf(id) });
		Toast.makeText(this, R.string.success_contact_ringtone, Toast.LENGTH_SHORT).show();
		finish();
	}

	public void afterTextChanged(Editable s) {
		mAdapter.changeCursor(queryContacts(s.toString()));
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
