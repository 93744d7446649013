// Stand-in for the head unit's SDK: a command socket to a head-unit daemon. Only the extinction
// daemon is there: it keeps its standby timer (ms); command 1 sets it, command 0 answers it.
package com.renrinix.asteroid.asteroidCom;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AsteroidCom {
	private static final String TAG = "AsteroidCom";
	private static final String EXTINCTION = "/dev/socket/extinction";
	private static final int GET_TIMER = 0;
	private static final int SET_TIMER = 1;

	private static int sStandbyTimer = 30 * 60000;

	private boolean mConnected;
	private final Map<Integer, Collection<Object>> mResponses = new HashMap<Integer, Collection<Object>>();

	public void init(String path) {
		mConnected = EXTINCTION.equals(path);
		if (!mConnected) {
			Log.w(TAG, "no daemon on " + path);
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean sendEmptyCommand(int command, Object value) {
		if (!mConnected) {
			return false;
		}
		ArrayList<Object> answer = new ArrayList<Object>();
		synchronized (AsteroidCom.class) {
			if (command == GET_TIMER) {
				answer.add(sStandbyTimer);
			} else if (command == SET_TIMER && value instanceof Integer && (Integer) value >= 0) {
				sStandbyTimer = (Integer) value;
			} else {
				Log.w(TAG, "refused command " + command + " " + value);
				return false;
			}
		}
		mResponses.put(command, answer);
		return true;
	}

	/** The answer of the last command of that number, once; null if there is none. */
	public Collection<Object> getResponse(int command) {
		return mResponses.remove(command);
	}

	/** The first Integer of an answer, 0 if there is none. */
	public static int getFirstInteger(Collection<Object> answer) {
		if (answer != null) {
			for (Object o : answer) {
				if (o instanceof Integer) {
					return (Integer) o;
				}
			}
		}
		return 0;
	}

	public void close() {
		mConnected = false;
		mResponses.clear();
	}
}
