/*
 * Finds a contact by its exact number through one shared instance, decoding the stored image into
 * a Bitmap.
 */
package com.elrito.sip.persistence;

import android.database.Cursor;
import android.graphics.BitmapFactory;

/**
 * Looks contacts up by number in the contacts table of DatabaseHelper.
 */
public class ContactsRepository {
	private static final String[] COLUMNS = {"name", "image"};
	private static final ContactsRepository INSTANCE = new ContactsRepository();

	public static ContactsRepository getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the contact with this number, or null when there is none.
	 */
	public Contact fetch(String number) {
		// The number is a bound argument; when several rows share it, only the first row returned
		// is used.
		Cursor cursor = DatabaseHelper.getDb().query("contacts", COLUMNS, "number=?",
				new String[] {number}, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;

			// Index 1 is image and index 0 is name, following COLUMNS; a null blob, or bytes
			// BitmapFactory cannot decode, give a null picture.
			byte[] image = cursor.getBlob(1);
			return new Contact(cursor.getString(0),
					image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length));
		} finally {
			cursor.close();
		}
	}
}
