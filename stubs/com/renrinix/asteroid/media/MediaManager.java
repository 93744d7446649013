// Stand-in for the head unit's SDK: its audio sources and player. A run plays the head unit's
// part with addSource. State changes at once; listeners are told after, posted on the main looper.
package com.renrinix.asteroid.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrinix.asteroid.Manager;
import com.renrinix.asteroid.audio.service.PlayerInfo;
import com.renrinix.asteroid.audio.service.Source;

import java.util.ArrayList;
import java.util.function.Consumer;

public class MediaManager extends Manager {
	private static final String TAG = "MediaManager";

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final ArrayList<Source> mAllSources = new ArrayList<Source>();
	private final ArrayList<Source> mSourceStack = new ArrayList<Source>();
	private final ArrayList<MediaObserverInterface> mListeners = new ArrayList<MediaObserverInterface>();
	private Source mCurrent;
	private int mState = PlayerInfo.STATE_STOPPED;
	private int mTrack;
	private int mPosition;

	MediaManager() {
		mMain.post(() -> setManagerReady(true));
	}

	/** The head unit's part: a source appears (onSourceReady), or replaces the one with its id (onSourceUpdated). */
	public synchronized void addSource(Source source) {
		int i = mAllSources.indexOf(source);
		if (i >= 0) {
			mAllSources.set(i, source);
			mSourceStack.set(mSourceStack.indexOf(source), source);
			if (source.equals(mCurrent)) {
				mCurrent = source;
			}
			tell(l -> l.onSourceUpdated(source));
		} else {
			mAllSources.add(source);
			mSourceStack.add(source);
			tell(l -> l.onSourceReady(source));
		}
	}

	public synchronized void addListener(MediaObserverInterface listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized ArrayList<Source> getAllSource() {
		return new ArrayList<Source>(mAllSources);
	}

	public synchronized ArrayList<Source> getSourceStack() {
		return new ArrayList<Source>(mSourceStack);
	}

	public synchronized Source getCurrentSource() {
		return mCurrent;
	}

	/** Makes a known source current at its first track, playing unless startPaused. */
	public synchronized void launchSource(Source source, boolean startPaused) {
		int i = mAllSources.indexOf(source);
		if (i < 0) {
			Log.w(TAG, "unknown source " + source);
			return;
		}
		Source current = mCurrent = mAllSources.get(i);
		mTrack = 0;
		mPosition = 0;
		Log.i(TAG, "launchSource " + current);
		tell(l -> l.onSourceChanged(current));
		setState(startPaused ? PlayerInfo.STATE_PAUSED : PlayerInfo.STATE_PLAYING);
	}

	public synchronized void playpause() {
		setState(mState == PlayerInfo.STATE_PLAYING ? PlayerInfo.STATE_PAUSED : PlayerInfo.STATE_PLAYING);
	}

	/** pause(true) pauses, pause(false) plays on. */
	public synchronized void pause(boolean pause) {
		setState(pause ? PlayerInfo.STATE_PAUSED : PlayerInfo.STATE_PLAYING);
	}

	public synchronized void nextMedia() {
		changeTrack(mTrack + 1);
	}

	public synchronized void previousMedia() {
		changeTrack(Math.max(0, mTrack - 1));
	}

	public synchronized void seekToPosition(int position) {
		if (mCurrent != null && mCurrent.isTrackPositionAvailable()) {
			setPosition(Math.max(0, position));
		} else {
			Log.w(TAG, "no track position on " + mCurrent);
		}
	}

	public void suspendEngine() {
		Log.i(TAG, "engine suspended");
	}

	public void resumeEngine() {
		Log.i(TAG, "engine resumed");
	}

	private void changeTrack(int track) {
		if (mCurrent != null) {
			mTrack = track;
			Log.i(TAG, "track " + mTrack);
			setPosition(0);
		}
	}

	private void setPosition(int position) {
		mPosition = position;
		PlayerInfo info = new PlayerInfo(mState, mPosition);
		tell(l -> l.onPlayerInfoChanged(info, PlayerInfo.CHANGED_POSITION));
	}

	private void setState(int state) {
		if (mCurrent != null && state != mState) {
			mState = state;
			PlayerInfo info = new PlayerInfo(mState, mPosition);
			tell(l -> l.onStateChanged(info));
		}
	}

	private void tell(Consumer<MediaObserverInterface> call) {
		mMain.post(() -> {
			MediaObserverInterface[] listeners;
			synchronized (this) {
				listeners = mListeners.toArray(new MediaObserverInterface[0]);
			}
			for (MediaObserverInterface l : listeners) {
				call.accept(l);
			}
		});
	}
}
