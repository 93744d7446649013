// Stand-in for the head unit's SDK: the host's answer events.
package com.renrinix.hsti.generated;

public abstract class Event {
	public abstract int getId();

	/** Tuner volume range. */
	public static class CSVR extends Event {
		public static final int ID = 798716460;
		public int minLevel;
		public int maxLevel;

		public CSVR(int minLevel, int maxLevel) {
			this.minLevel = minLevel;
			this.maxLevel = maxLevel;
		}

		@Override
		public int getId() {
			return ID;
		}
	}

	/** A source's tuner volume. */
	public static class CGSV extends Event {
		public static final int ID = 1320045020;
		public int Volume;

		public CGSV(int volume) {
			Volume = volume;
		}

		@Override
		public int getId() {
			return ID;
		}
	}
}
