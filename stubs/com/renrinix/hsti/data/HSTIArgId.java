// Stand-in for the head unit's SDK: a command argument naming a source id.
package com.renrinix.hsti.data;

public class HSTIArgId {
	private final String mId;

	public HSTIArgId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
