// Stand-in for the head unit's SDK: an audio source, equal to another when their ids are.
package com.renrinix.asteroid.audio.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Source implements Parcelable {
	private final String mId, mName;
	private final int mType, mSubType, mState, mPriority;
	/** connexState, trackPositionAvailable, the six capability flags, removable. */
	private final boolean[] mFlags;

	public Source(String id, String name, int type, int subType, boolean connexState,
			boolean trackPositionAvailable, boolean playPauseAvailable, boolean nextAvailable,
			boolean previousAvailable, boolean shuffleAvailable, boolean repeatAvailable,
			boolean browseAvailable, int state, int priority, boolean removable) {
		this(id, name, type, subType, state, priority, new boolean[] {connexState, trackPositionAvailable,
				playPauseAvailable, nextAvailable, previousAvailable, shuffleAvailable, repeatAvailable,
				browseAvailable, removable});
	}

	private Source(String id, String name, int type, int subType, int state, int priority, boolean[] flags) {
		mId = id;
		mName = name;
		mType = type;
		mSubType = subType;
		mState = state;
		mPriority = priority;
		mFlags = flags;
	}

	public String getId() {
		return mId;
	}

	/** The number in the id: "S12" gives 12, an id without one gives -1. */
	public int getIntId() {
		try {
			return Integer.parseInt(mId.replaceAll("\\D", ""));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public String getSourceName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public int getSubType() {
		return mSubType;
	}

	public int getState() {
		return mState;
	}

	public boolean getConnexState() {
		return mFlags[0];
	}

	public boolean isTrackPositionAvailable() {
		return mFlags[1];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Source && Objects.equals(mId, ((Source) o).mId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mId);
	}

	@Override
	public String toString() {
		return "Source[" + mId + " " + mName + " type:" + mType + " state:" + mState + "]";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mId);
		out.writeString(mName);
		out.writeIntArray(new int[] {mType, mSubType, mState, mPriority});
		out.writeBooleanArray(mFlags);
	}

	public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
		public Source createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			int[] i = in.createIntArray();
			return new Source(id, name, i[0], i[1], i[2], i[3], in.createBooleanArray());
		}

		public Source[] newArray(int size) {
			return new Source[size];
		}
	};
}
