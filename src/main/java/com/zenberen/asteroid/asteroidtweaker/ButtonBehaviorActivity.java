/*
 * Builds the button-behavior settings screen from an XML resource, then trims it to the head
 * unit's firmware. On product versions starting with "2.0" or "2.1" it removes the TouchOem
 * category; on other versions it removes the Touch category. One switch enables or disables
 * SourceListActivity through PackageManager. Every remaining button list preference shares one
 * listener that passes the key and the chosen value to KeyboardChanger. Activity results go to the
 * same KeyboardChanger, which onCreate creates before any listener or result can use it.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

public class ButtonBehaviorActivity extends PreferenceActivity {
	private static final String	TAG	= "Funky - ButtonBehaviorActivity";
	/**
	 * Created in onCreate; shared by the list-preference listener and onActivityResult.
	 */
	private KeyboardChanger		mKeyboardChanger;
	private Root				mRoot;
	/**
	 * The package's own PreferenceManager (built from a Context), used here only to wipe stored
	 * values when inflation fails.
	 */
	private PreferenceManager	mPrefs	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRoot = Root.getRoot(getApplicationContext());
		mRoot.init(getApplicationContext());
		mKeyboardChanger = new KeyboardChanger(getApplicationContext());
		
		mPrefs = new PreferenceManager(getApplicationContext());
		try {
			// A ClassCastException here means a stored value's type does not match what the XML
			// preference expects. Clearing every stored value and inflating again lets the XML
			// defaults apply.
			addPreferencesFromResource(R.xml.buttonbehavior);
		} catch (ClassCastException e) {
			Log.e(TAG, "Error while inflating, remove preferences!");
			mPrefs.edit().clear().commit();
			// A failed inflation sets no screen. Emptying one set before keeps the second inflation
			// from adding entries twice.
			if (getPreferenceScreen() != null) getPreferenceScreen().removeAll();
			addPreferencesFromResource(R.xml.buttonbehavior);
		}
		
		PreferenceCategory cat;
		// Picks the category to drop by version prefix: on "2.1.x" the TouchOem category goes, and
		// on "2.3.x" the Touch category goes.
		if (OTAHelper.getProductVersion().startsWith("2.0") || OTAHelper.getProductVersion().startsWith("2.1")) {
			cat = (PreferenceCategory)findPreference(getString(R.string.key_button_TouchOem_behavior));
		} else {
			cat = (PreferenceCategory)findPreference(getString(R.string.key_button_Touch_behavior));
		}
		// removePreference returns false when the category is not a direct child of the screen;
		// that case is only logged.
		if (!getPreferenceScreen().removePreference(cat)) {
			Log.e(TAG, "Impossible to remove cat:" + cat.getKey());
		}
		
		Preference p = findPreference(getString(R.string.key_SourceButtonProxy));
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is cast to Boolean, so this key must hold a boolean. true enables
				// SourceListActivity and false disables it; DONT_KILL_APP keeps this process
				// running while the state changes.
				int enabledState = (((Boolean)newValue).booleanValue()) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				ComponentName intentApps = new ComponentName(ButtonBehaviorActivity.this, SourceListActivity.class);
				getPackageManager().setComponentEnabledSetting(intentApps,
						enabledState, PackageManager.DONT_KILL_APP);
				// Returning true lets the new value be stored.
				return true;
			}
		});
		
		manageCustomButtons();
	}
	
	/**
	 * Attaches one shared listener to each button list preference. The version test must match the
	 * one in onCreate, because only keys in the category that was kept are still found on the
	 * screen.
	 */
	private void manageCustomButtons() {
		Preference.OnPreferenceChangeListener keyListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The value is cast to String, as ListPreference values are strings.
				// KeyboardChanger's boolean return decides whether the new choice is stored.
				return mKeyboardChanger.onPrefChange(ButtonBehaviorActivity.this,preference.getKey(),(String)newValue);
			}
		};
		
		ListPreference pref;
		if (OTAHelper.getProductVersion().startsWith("2.0") || OTAHelper.getProductVersion().startsWith("2.1")) {
			pref = (ListPreference)findPreference(getString(R.string.key_button_Touch_App_behavior));
			pref.setOnPreferenceChangeListener(keyListener);
			pref = (ListPreference)findPreference(getString(R.string.key_button_Touch_Volume_behavior));
			pref.setOnPreferenceChangeListener(keyListener);
		} else {
			pref = (ListPreference)findPreference(getString(R.string.key_button_TouchOem_App_behavior));
			pref.setOnPreferenceChangeListener(keyListener);
			pref = (ListPreference)findPreference(getString(R.string.key_button_TouchOem_Volume_behavior));
			pref.setOnPreferenceChangeListener(keyListener);
		}
		
		// The Unika and Remote keys are wired on every firmware version.
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_call_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_endcall_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_next_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_previous_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_Reco_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Unika_Source_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_call_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_endcall_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_next_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_previous_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_Reco_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
		pref = (ListPreference)findPreference(getString(R.string.key_button_Remote_Source_behavior));
		pref.setOnPreferenceChangeListener(keyListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// KeyboardChanger sees each result, with this activity, before the default handling runs.
		mKeyboardChanger.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
