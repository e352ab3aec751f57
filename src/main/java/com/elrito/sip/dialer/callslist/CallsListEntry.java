/*
 * Carries one call's id, active flag, number, name and optional picture inside an Intent;
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.elrito.sip.dialer.callslist;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call of the calls list, as it travels in an Intent.
 */
public class CallsListEntry implements Parcelable {
	private int mCallId;
	private boolean mIsActive;
	private String mNumber;
	private String mName;
	private Bitmap mImage;

	public CallsListEntry(int callId, boolean isActive, String number, String name, Bitmap image) {
		mCallId = callId;
		mIsActive = isActive;
		mNumber = number;
		mName = name;
		mImage = image;
	}

	public static final Parcelable.Creator<CallsListEntry> CREATOR = new Parcelable.Creator<CallsListEntry>() {
		public CallsListEntry createFromParcel(Parcel in) {
			// Reads in writeToParcel's order: the id, the active flag as 0 or 1, the number, the
			// name, then the bitmap, which comes back null when null was written.
			return new CallsListEntry(in.readInt(), in.readInt() != 0, in.readString(),
					in.readString(), (Bitmap) in.readParcelable(Bitmap.class.getClassLoader()));
		}

		public CallsListEntry[] newArray(int size) {
			return new CallsListEntry[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mCallId);
		out.writeInt(mIsActive ? 1 : 0);
		out.writeString(mNumber);
		out.writeString(mName);
		out.writeParcelable(mImage, flags);
	}
}
