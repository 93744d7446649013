// Stand-in for the head unit's SDK: the steering-wheel and car adapter. There is none on this
// machine: it never connects and sends no event.
package com.renrinix.asteroid.tools;

import android.util.Log;

public class MultiCC {
	private static final String TAG = "MultiCC";
	private static MultiCC sInstance;

	public enum ADAPTER_UPDATE_STATUS { SUCCESS, FAILURE }

	private MultiCCInterface mListener;

	public static synchronized MultiCC getInstance() {
		if (sInstance == null) {
			sInstance = new MultiCC();
		}
		return sInstance;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean connect() {
		Log.i(TAG, "no adapter");
		return false;
	}

	public void setListener(MultiCCInterface listener) {
		mListener = listener;
	}
}
