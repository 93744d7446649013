// Stand-in for the head unit's SDK: a host system event (2: host connected).
package com.renrinix.hsti.router;

public class GenericSystemEvt {
	private final int mId;

	public GenericSystemEvt(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
