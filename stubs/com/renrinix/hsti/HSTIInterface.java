// Stand-in for the head unit's SDK: the link to its host service. Nothing is run: each shell
// command (STEC) is logged under "HSTI-STEC". The tuner range and volumes are shared state.
package com.renrinix.hsti;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrinix.hsti.generated.Command;
import com.renrinix.hsti.generated.Event;
import com.renrinix.hsti.router.GenericSystemEvt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSTIInterface {
	public static final String STEC_TAG = "HSTI-STEC";
	private static final String TAG = "HSTI";
	private static final int HOST_CONNECTED = 2;

	private static int sMinLevel = -10;
	private static int sMaxLevel = 10;
	private static final int START_VOLUME = 0;
	private static final Map<String, Integer> sVolumes = new HashMap<String, Integer>();

	private final String mName;
	private final Map<Integer, List<SysListener>> mListeners = new HashMap<Integer, List<SysListener>>();
	private volatile boolean mConnected;

	public HSTIInterface(String name, Context ctx) {
		mName = name;
	}

	/** The head unit's part: sets the tuner volume range; kept volumes are clamped into it. */
	public static synchronized void setTunerRange(int minLevel, int maxLevel) {
		if (minLevel > maxLevel) {
			throw new IllegalArgumentException(minLevel + " > " + maxLevel);
		}
		sMinLevel = minLevel;
		sMaxLevel = maxLevel;
		sVolumes.replaceAll((id, v) -> clamp(v));
	}

	public synchronized void registerSystemEvt(int id, SysListener listener) {
		mListeners.computeIfAbsent(id, k -> new ArrayList<SysListener>()).add(listener);
	}

	/** The host connects just after: event 2 reaches its listeners, posted on the main looper. */
	public void startInternalInterface() {
		new Handler(Looper.getMainLooper()).post(() -> {
			mConnected = true;
			List<SysListener> list;
			synchronized (this) {
				list = new ArrayList<SysListener>(mListeners.getOrDefault(HOST_CONNECTED, Collections.<SysListener>emptyList()));
			}
			for (SysListener l : list) {
				l.onSysEvt(new GenericSystemEvt(HOST_CONNECTED));
			}
		});
	}

	/** Runs a command; a synchronous one gets its answer event (CSVR, CGSV). */
	public void send(Command cmd) {
		if (!mConnected) {
			Log.w(TAG, mName + ": host not connected, dropped " + cmd.getClass().getSimpleName());
			return;
		}
		Event answer = null;
		synchronized (HSTIInterface.class) {
			if (cmd instanceof Command.STEC) {
				Log.i(STEC_TAG, ((Command.STEC) cmd).getCommandLine());
			} else if (cmd instanceof Command.CSVR) {
				answer = new Event.CSVR(sMinLevel, sMaxLevel);
			} else if (cmd instanceof Command.CGSV) {
				String id = ((Command.CGSV) cmd).getSource().getId();
				answer = new Event.CGSV(clamp(sVolumes.getOrDefault(id, START_VOLUME)));
			} else if (cmd instanceof Command.CSSV) {
				Command.CSSV set = (Command.CSSV) cmd;
				sVolumes.put(set.getSource().getId(), clamp(set.getVolume()));
			}
		}
		if (cmd.isSynchronous()) {
			cmd.setAnswer(answer);
		}
	}

	private static int clamp(int v) {
		return Math.max(sMinLevel, Math.min(sMaxLevel, v));
	}
}
