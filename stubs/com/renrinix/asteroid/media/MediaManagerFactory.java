// Stand-in for the head unit's SDK: gives the one MediaManager of the application (a new
// Application, i.e. a new process or a new Robolectric test, gets a new one).
package com.renrinix.asteroid.media;

import android.content.Context;

public class MediaManagerFactory {
	private static MediaManager sManager;
	private static Context sOwner;

	public static synchronized MediaManager getMediaManager(Context ctx) {
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (sManager == null || sOwner != app) {
			sOwner = app;
			sManager = new MediaManager();
		}
		return sManager;
	}

	/** The manager made by getMediaManager(Context), or null before. */
	public static synchronized MediaManager getMediaManager() {
		return sManager;
	}
}
