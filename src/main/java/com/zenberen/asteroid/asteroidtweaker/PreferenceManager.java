/*
 * Wraps one SharedPreferences file and makes its typed reads tolerant. When a key holds a value of
 * another type, the getter removes that key and returns the default instead of throwing. The first
 * instance built in the process also runs a one-time migration of old keys under a static lock and
 * flag, and later instances skip it whichever file they open.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

public class PreferenceManager {

	private SharedPreferences mPref;
	/**
	 * Both fields are static, so the migration runs at most once per process however many wrappers
	 * are created.
	 */
	private static Object mCompatLock = new Object();
	private static boolean mCompat;

	public PreferenceManager(Context ctx, String prefName) {
		mPref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		compat(ctx);
	}

	public PreferenceManager(Context ctx) {
		// packageName plus "_preferences" is the file Android's default shared preferences use, so
		// this reads what the preference screens write.
		mPref = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences",
				Context.MODE_PRIVATE);
		compat(ctx);
	}

	private void compat(Context ctx) {
		synchronized (mCompatLock) {
			if (mCompat) {
				return;
			}
			
			try{
				// A non-boolean autoincrease_volume is deleted with a synchronous commit, so it is
				// gone before a checkbox screen inflates.
				mPref.getBoolean("autoincrease_volume", false);
			}catch(ClassCastException e){
				mPref.edit().remove("autoincrease_volume").commit();
			}
			String s = mPref.getString("button1_behavior", null);
			if (s != null) {
				// Both old button keys move to the same new key; when both exist, button2's value
				// is written last and is the one kept.
				mPref.edit().remove("button1_behavior")
						.putString(ctx.getString(R.string.key_button_Touch_App_behavior), s).commit();
			}
			
			s = mPref.getString("button2_behavior", null);
			if (s != null) {
				mPref.edit().remove("button2_behavior")
						.putString(ctx.getString(R.string.key_button_Touch_App_behavior), s).commit();
			}
			
			

			// Set only after every migration, inside the lock, so a concurrent constructor waits
			// and then returns early.
			mCompat = true;
		}
	}
	
	public String getString(String key, String defVal) {
		try{
			return mPref.getString(key, defVal);
		}catch(ClassCastException e){
			// apply removes the mismatched value in the background while the caller gets defVal at
			// once.
			mPref.edit().remove(key).apply();
		}
		return defVal;
	}
	
	/**
	 * Returns null when the key is absent or held another type; the other single-argument getters
	 * fall back to 0 or false the same way.
	 */
	public String getString(String key) {
		String str=null;
		try{
			str= mPref.getString(key, null);
		}catch(ClassCastException e){
			mPref.edit().remove(key).apply();
		}
		return str;
	}
	
	public int getInt(String key, int defaultValue){
		try{
			return mPref.getInt(key, defaultValue);
		}catch(ClassCastException e){
			mPref.edit().remove(key).apply();
		}
		return defaultValue;
	}
	
	public int getInt(String key){
		int res=0;
		try{
			res=mPref.getInt(key, 0);
		}catch(ClassCastException e){
			mPref.edit().remove(key).apply();
		}
		return res;
	}
	
	public boolean getBoolean(String key, boolean defaultValue){
		try{
			return mPref.getBoolean(key, defaultValue);
		}catch(ClassCastException e){
			mPref.edit().remove(key).apply();
		}
		
		return defaultValue;
	}
	
	public boolean getBoolean(String key){
		boolean b=false;
		try{
			b=mPref.getBoolean(key, false);
		}catch(ClassCastException e){
			mPref.edit().remove(key).apply();
		}
		return b;
	}
	
	public long getLong(String key, long defaultValue){
		try {
			return mPref.getLong(key, defaultValue);
		} catch (ClassCastException e) {
			mPref.edit().remove(key).apply();
		}
		return defaultValue;
	}
	
	public long getLong(String key){
		long res=0;
		try {
			res=mPref.getLong(key, 0);
		} catch (ClassCastException e) {
			mPref.edit().remove(key).apply();
		}
		return res;
	}
	
	/**
	 * Edits made through this editor go to the same file and take effect only once committed or
	 * applied.
	 */
	public Editor edit(){
		return mPref.edit();
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		mPref.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		mPref.unregisterOnSharedPreferenceChangeListener(listener);
	}

	


}
