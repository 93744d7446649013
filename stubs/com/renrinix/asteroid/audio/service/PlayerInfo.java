// Stand-in for the head unit's SDK: play state and track position.
package com.renrinix.asteroid.audio.service;

public class PlayerInfo {
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	/** Bit of onPlayerInfoChanged's mask: the position changed. */
	public static final int CHANGED_POSITION = 0x40;

	private final int mState;
	private final int mPosition;

	public PlayerInfo(int state, int position) {
		mState = state;
		mPosition = position;
	}

	public int getState() {
		return mState;
	}

	public int getPosition() {
		return mPosition;
	}
}
