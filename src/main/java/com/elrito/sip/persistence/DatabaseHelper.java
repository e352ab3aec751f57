/*
 * Holds one process-wide SQLiteOpenHelper for sip.db. init creates it, and getDb opens the
 * database for writing, which creates the calllogs and contacts tables on first use.
 */
package com.elrito.sip.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the call log and the contacts. init must run before getDb; the helper is
 * kept while the application stays the same, and replaced, closed, when it changes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sip.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper sHelper;
	private static Context sApplication;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static void init(Context context) {
		Context application = context.getApplicationContext();
		// Compares by identity: repeated calls from the same application keep the open helper,
		// while a different application context closes the old helper first.
		if (application != sApplication) {
			if (sHelper != null)
				sHelper.close();
			sApplication = application;
			sHelper = new DatabaseHelper(application);
		}
	}

	public static SQLiteDatabase getDb() {
		return sHelper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Durations and dates are stored as TEXT; the tests read durations back as strings such as
		// "5000".
		db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type TEXT, duration TEXT, logDate TEXT)");
		db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
