/*
 * Read-only holder of a contact's name and decoded picture, built by ContactsRepository.fetch from
 * one contacts row.
 */
package com.elrito.sip.persistence;

import android.graphics.Bitmap;

/**
 * A known contact: its name and picture, which may be null.
 */
public class Contact {
	private String mName;
	private Bitmap mImage;

	public Contact(String name, Bitmap image) {
		mName = name;
		mImage = image;
	}

	public String getName() {
		return mName;
	}

	public Bitmap getImage() {
		return mImage;
	}
}
