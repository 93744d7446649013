// Stand-in for the head unit's SDK: the commands sent to the host.
package com.renrinix.hsti.generated;

import com.renrinix.hsti.data.HSTIArgId;

public abstract class Command {
	private boolean mSynchronous;
	private Event mAnswer;

	public void setSynchronous() {
		mSynchronous = true;
	}

	public boolean isSynchronous() {
		return mSynchronous;
	}

	/** The answer of a synchronous command once sent, else null. */
	public Event getAnswer() {
		return mAnswer;
	}

	public void setAnswer(Event answer) {
		mAnswer = answer;
	}

	/** A shell command the head unit runs as root. */
	public static class STEC extends Command {
		private final String mCommandLine;

		public STEC(String commandLine) {
			mCommandLine = commandLine;
		}

		public String getCommandLine() {
			return mCommandLine;
		}
	}

	/** Asks the tuner volume range: answered by Event.CSVR. */
	public static class CSVR extends Command {
	}

	/** Asks a source's tuner volume: answered by Event.CGSV. */
	public static class CGSV extends Command {
		private final HSTIArgId mSource;

		public CGSV(HSTIArgId source) {
			mSource = source;
		}

		public HSTIArgId getSource() {
			return mSource;
		}
	}

	/** Sets a source's tuner volume. */
	public static class CSSV extends Command {
		private final HSTIArgId mSource;
		private final int mVolume;

		public CSSV(HSTIArgId source, int volume) {
			mSource = source;
			mVolume = volume;
		}

		public HSTIArgId getSource() {
			return mSource;
		}

		public int getVolume() {
			return mVolume;
		}
	}
}
