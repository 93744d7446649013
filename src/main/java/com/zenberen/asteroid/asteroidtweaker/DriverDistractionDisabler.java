/*
 * Keeps the secure setting "driver_distraction" at 0 while the stored boolean
 * "disable_driver_distraction" is true. A handler message does the check and the write. It is
 * posted 5000 ms after construction and again 2000 ms after each observed change to that setting,
 * so a value written back is reset shortly afterwards.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

public class DriverDistractionDisabler {
	private static final String	TAG							= "Funky-Service-Driver";
	
	private static final int	DISABLE_DRIVER_PROTECTION	= 0;
	
	private Context				mContext;
	PreferenceManager			mPrefs;
	private Handler				mHandler;
	
	public DriverDistractionDisabler(Context context) {
		mContext = context;
		mPrefs = new PreferenceManager(context);

		// Handler() binds to the constructing thread's Looper, so the constructor must run on a
		// thread that has one.
		mHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					case DISABLE_DRIVER_PROTECTION:
						Log.i(TAG,"DISABLE_DRIVER_PROTECTION ? "+mPrefs.getBoolean("disable_driver_distraction", false));
						if (mPrefs.getBoolean("disable_driver_distraction", false)) {
							Settings.Secure.putInt(mContext.getContentResolver(), "driver_distraction", 0);
						}
						break;
						
					default:
						break;
				}
				super.dispatchMessage(msg);
			}
		};

		mHandler.sendEmptyMessageDelayed(DISABLE_DRIVER_PROTECTION, 5000);

		Uri uri = Settings.Secure.getUriFor("driver_distraction");
		mContext.getContentResolver().registerContentObserver(uri, true,mSettingsObserver);
	}

	/**
	 * Instance initialisers run before the constructor body, so this observer already exists when
	 * the constructor registers it.
	 */
	private ContentObserver	mSettingsObserver	= new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.i(TAG,"onChange driver distraction !");
			// When selfChange is false, the recheck is queued 2000 ms later instead of running at
			// once.
			if (!selfChange)
				mHandler.sendEmptyMessageDelayed(DISABLE_DRIVER_PROTECTION, 2000);
		}
	};

}
