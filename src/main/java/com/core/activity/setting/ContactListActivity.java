/*
 * Lets the user pick one phone contact from a list with an alphabetic fast-scroll bar, and returns
 * the choice through app.currentContact and RESULT_OK. On a window-focus change while the bar
 * height is still unmeasured, it either reuses the list cached in app.contacts or starts an
 * asynchronous query of the phone-number table. ContactQueryHandler turns the cursor into
 * ContactInfo entries, stores them in app.contacts and calls showContacts. The contacts field
 * holds the same list the adapter shows, so onItemClick can index into it by row position.
 */
package com.core.activity.setting;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.at.lock.R;
import com.core.activity.BaseActivity;
import com.suntek.contact.view.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ContactAdapter;
import unnamed.ContactInfo;
import unnamed.Logger;

/**
 * 联系人选择页
 */
public class ContactListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView listView;

	private QuickAlphabeticBar alphabeticBar;

	private List<ContactInfo> contacts;

	/**
	 * Maps a contact id to the last ContactInfo built for it; readContacts uses it only to skip
	 * later rows of a contact whose numbers are already loaded.
	 */
	private Map<Integer, ContactInfo> contactsById = null;

	private ContactAdapter adapter;

	/**
	 * Stays 0 until the bar reports a measured height; once it is positive, every later focus
	 * change returns at once, so contacts are not reloaded.
	 */
	private int barHeight = 0;
	
	private AsyncQueryHandler queryHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_view);
		listView = (ListView) findViewById(R.id.contact_list);
		listView.setOnItemClickListener(this);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		findViewById(R.id.back).setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (barHeight > 0) {
			return;
		}
		try {
			// If the bar has not been laid out yet, this reads 0, the load below still runs, and
			// the next focus change runs it again.
			barHeight = alphabeticBar.getHeight();
			// An empty app-wide cache means either nothing has been loaded yet or an earlier query
			// found no numbers; both cases query again.
			if (app.contacts.size() == 0) {
				loadContacts();
			}
			else {
				contacts = app.contacts;
				showContacts(contacts);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log(e.toString());
		}
	}

	private void loadContacts() {
		queryHandler = new ContactQueryHandler(getContentResolver());
		Uri uri = Phone.CONTENT_URI;
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key", Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY };
		// Token 0 and a null cookie are passed through unused; the locale-aware collation on
		// sort_key returns rows in the display order the list and bar use.
		queryHandler.startQuery(0, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	class ContactQueryHandler extends AsyncQueryHandler {
		public ContactQueryHandler(ContentResolver cr) {
			super(cr);

		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor leaves contacts untouched and nothing is shown; any non-null
			// cursor is closed here after reading.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					try {
						readContacts(cursor);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.log(e.toString());
					}
				}
				cursor.close();
			}
			super.onQueryComplete(token, cookie, cursor);
		}
		
		/**
		 * For each row, the first time a contact id appears, all phone rows of that contact are
		 * queried and one ContactInfo is added per number. Name, sort key, photo id and lookup key
		 * are copied from the outer row. For example, a contact with two numbers gives two outer
		 * rows: the first adds both entries and the second is skipped, leaving two entries rather
		 * than four.
		 */
		private void readContacts(Cursor phonesCursor) {
			contactsById = new HashMap<Integer, ContactInfo>();
			contacts = new ArrayList<ContactInfo>();
			String name = null;
			String phoneNumber = null;
			String sortKey = null;
			int contactId = 0;
			Long photoId = 0l;
			String lookUpKey = null;
			// Columns are read by projection index: 1 name, 2 number, 3 sort_key, 4 contact id, 5
			// photo id, 6 lookup key; index 0 is not read.
			phonesCursor.moveToFirst();
			for (int i = 0; i < phonesCursor.getCount(); i++) {
				phonesCursor.moveToPosition(i);
				name = phonesCursor.getString(1);
				phoneNumber = phonesCursor.getString(2);
				sortKey = phonesCursor.getString(3);
				contactId = phonesCursor.getInt(4);
				photoId = phonesCursor.getLong(5);
				lookUpKey = phonesCursor.getString(6);
				if (!contactsById.containsKey(contactId)) {
					// 同一联系人的所有号码各生成一条记录
					Cursor phones = getContentResolver().query(
							Phone.CONTENT_URI,
							null,
							Phone.CONTACT_ID + " = " + contactId, null, null);
					while (phones.moveToNext()) {
						// This overwrites the number taken from the outer row, so each entry
						// carries a number from this per-contact query.
						phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						ContactInfo ci = new ContactInfo();
						ci.setName(name);
						ci.setPhone(phoneNumber);
						ci.setSortKey(sortKey);
						ci.setPhotoId(photoId);
						ci.setLookupKey(lookUpKey);
						contacts.add(ci);
						contactsById.put(contactId, ci);
					}
					phones.close();
				}
			}
			
			// The cache is replaced even when the new list is empty, and then the first
			// focus-change check loads again next time.
			app.contacts = contacts;
			
			if(contacts.size() > 0) {
				showContacts(contacts);
			}
		}
	}

	/**
	 * Builds a new adapter on each call and binds the bar to the list; the bar becomes visible
	 * only here.
	 */
	private void showContacts(List<ContactInfo> contacts) {
		Logger.log("alphabeticBar.getHeight() = " + alphabeticBar.getHeight());
		adapter = new ContactAdapter(this, contacts, alphabeticBar);
		listView.setAdapter(adapter);
		alphabeticBar.init(this);
		alphabeticBar.setListView(listView);
		alphabeticBar.setHight(alphabeticBar.getHeight());
		alphabeticBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes the same list given to the adapter, and the launching intent is
		// returned unchanged as the result.
		app.currentContact = contacts.get(position);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
