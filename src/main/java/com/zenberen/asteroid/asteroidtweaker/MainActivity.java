/*
 * Builds the tweaker's settings screen from the main preference XML and ties each entry to an
 * action. Depending on the key, that action runs root shell commands, starts a service or
 * activity, opens a dialog or reboots the unit. Toggles are stored through the package's default
 * shared preferences, and mPrefs reads that same file. Several entries are disabled according to
 * the product version reported by OTAHelper. While the screen is showing, the secure
 * driver_distraction setting is held at 0. On stop it is rewritten from the stored disable
 * preference.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.ExtinctionHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;
import com.zenberen.asteroid.asteroidtweaker.helpers.UnikaHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.ViewHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Wiper;
import com.zenberen.asteroid.asteroidtweaker.widget.AsteroidWidgetConfigure;

public class MainActivity extends PreferenceActivity
{// Votre Activité hérite de PreferenceActivity

	private static final String TAG = "Funky - MainActivity";
	/**
	 * Reads the default preferences file the inflated screen writes to, so values read here are
	 * the checkbox states.
	 */
	private PreferenceManager mPrefs = null;
	/**
	 * Kept so onDestroy can dismiss a warning still on screen; only the most recently built dialog
	 * is referenced.
	 */
	private AlertDialog mDriverDistractionPopUp;
	private Root mRoot;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Root is fetched and initialised with the application context before any listener below
		// can call exec on it.
		mRoot = Root.getRoot(this.getApplicationContext());
		mRoot.init(this.getApplicationContext());
		// Started on every creation of this screen; the same service later receives the update
		// action.
		startService(new Intent(this.getApplicationContext(), BackgroundService.class));
		Log.i(TAG, "product version:" + OTAHelper.getProductVersion());
		Log.i(TAG, "App version:" + OTAHelper.getAppversion(this));
		
		// Created before inflation because the catch block below needs it to wipe the stored
		// values.
		mPrefs = new PreferenceManager(this.getApplicationContext());
		
		// A stored value whose type no longer matches its preference in the XML makes inflation
		// throw. All stored values are then wiped, and inflation is retried. A failed inflation sets
		// no screen, so there is only one to empty when one was set before. The retry is not guarded.
		try {
			addPreferencesFromResource(R.xml.main);
		} catch (ClassCastException e) {
			Log.e(TAG, "Error while inflating, remove preferences!");
			mPrefs.edit().clear().commit();
			if (this.getPreferenceScreen() != null) this.getPreferenceScreen().removeAll();
			addPreferencesFromResource(R.xml.main);
		}

		// Appends the app version to the existing title after a single space.
		setTitle(getTitle() + " " + OTAHelper.getAppversion(this.getApplicationContext()));
		
		mPrefs.getBoolean(getString(R.string.keypopup_remote), false);
		CheckBoxPreference cb;
		Preference pref;
		cb = (CheckBoxPreference) findPreference(getString(R.string.key_disable_driver_distraction));
		// Enabling shows a warning, but returning true in both cases lets the new value, on or
		// off, be stored.
		cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((Boolean) newValue == true) {
					showPopup();
				}
				return true;
			}
		});
		
		pref = findPreference(getString(R.string.key_donation));
		// Opens the donation page in a browser through ACTION_VIEW; returning false leaves the
		// click unconsumed.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tweaker-site.example/donation.html"));
				startActivity(i);
				return false;
			}
		});
		
		
		
		
		// Music autostart is offered only on product versions starting with "2.0." or "2.1.". For
		// any other, for example "2.2.0", the box is unchecked, disabled and suffixed with the
		// only21x text, and the source timeout entry gets the same treatment.
		if (!OTAHelper.getProductVersion().startsWith("2.0.")
				&& !OTAHelper.getProductVersion().startsWith("2.1."))
		{
			cb = (CheckBoxPreference) findPreference(getString(R.string.key_autostart_music));
			cb.setChecked(false);
			cb.setEnabled(false);
			cb.setTitle(cb.getTitle() + " " + getString(R.string.only21x));
			pref = findPreference(getString(R.string.key_autostart_source_timeout));
			pref.setEnabled(false);
			pref.setTitle(pref.getTitle() + " " + getString(R.string.only21x));

		} else {
			cb = (CheckBoxPreference) findPreference(getString(R.string.key_autostart_music));
			// Keeps the media player and source timeout entries enabled exactly when autostart is
			// turned on.
			cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					Preference p;
					p = findPreference(getString(R.string.key_autostart_mediaplayer));
					p.setEnabled((Boolean) newValue);
					
					ListPreference l = (ListPreference) findPreference(getString(R.string.key_autostart_source_timeout));
					l.setEnabled((Boolean) newValue);
					return true;
				}
			});
			
			// The change listener fires only on later changes, so the dependent entries take their
			// starting state from the stored checkbox here.
			if (!cb.isChecked()) {
				cb = (CheckBoxPreference) findPreference(getString(R.string.key_autostart_mediaplayer));
				cb.setEnabled(false);
				ListPreference lp = (ListPreference) findPreference(getString(R.string.key_autostart_source_timeout));
				lp.setEnabled(false);
			}
		}

		
		pref = findPreference(getString(R.string.key_reboot));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				// Reboots as soon as the entry is clicked, with no confirmation step in this
				// screen.
				ExtinctionHelper.reboot(getApplicationContext(), true, null);
				return false;
			}
		});
		
		pref = findPreference(getString(R.string.key_update_now));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// BackgroundService receives the "com.zenberen.update" action to trigger the update
				// check.
				startService(new Intent(MainActivity.this, BackgroundService.class).setAction("com.zenberen.update"));

				return false;
			}
		});

		pref = findPreference(getString(R.string.key_about));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				TextView message = ViewHelper.getViewMessageForDialog(MainActivity.this, getString(R.string.about_text));
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.about_title));
				// The message view gets 15 pixels of padding on each side; OK has no listener and
				// just closes the dialog.
				builder.setView(message, 15, 15, 15, 15);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				
				return false;
			}
		});
		
		pref = findPreference(getString(R.string.key_resetReco));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				TextView message = ViewHelper.getViewMessageForDialog(MainActivity.this, getString(R.string.reset_reco_warning));
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(getString(R.string.resetReco_title));
				builder.setView(message, 15, 15, 15, 15);
				// Recognition data is wiped only from the OK button; closing the dialog any other
				// way leaves it untouched.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Wiper.wipeReco(MainActivity.this);
						
					}
				});
				builder.show();
				
				return false;
			}
		});
		
		cb = (CheckBoxPreference) findPreference(getString(R.string.key_startUnika));
		cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Unika is started only when the box is turned on; turning it off just stores the
				// value.
				if ((Boolean) newValue == true) UnikaHelper.startUnika();
				return true;
			}

			
		});
		
		pref = findPreference(getString(R.string.key_widgets));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getApplicationContext(), AsteroidWidgetConfigure.class));
				return false;
			}
			
		});
		cb = (CheckBoxPreference) findPreference(getString(R.string.key_autoincrease_volume));
		cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Turning the option on also opens SpeedVolumeActivity for further setup; the
				// value is stored either way.
				if ((Boolean) newValue == true) startActivity(new Intent(MainActivity.this, SpeedVolumeActivity.class));
				return true;
			}
		});
		
		// Exact matches only, so just 2.0.0 and 2.0.1 disable it; the only210 text is appended to
		// the summary with no separator.
		if (OTAHelper.getProductVersion().equals("2.0.0") || OTAHelper.getProductVersion().equals("2.0.1"))
		{
			cb.setEnabled(false);
			cb.setSummary(cb.getSummary() + getString(R.string.only210));
		}
		
		pref = findPreference(getString(R.string.key_destroy_disco));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Both root checks must pass before any command runs; otherwise only the error
				// toast appears. The directory is removed first and the ck5050 process is killed
				// after it.
				if (!mRoot.isReady() || !mRoot.allowed()) {
					Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
					
				} else {
					mRoot.exec("rm -r /data/CKSOFT/Disco");
					mRoot.exec("killall ck5050");
					Toast.makeText(getApplicationContext(), getString(R.string.success), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		
		pref = findPreference(getString(R.string.key_help));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tweaker-site.example/HTML/Help.html"));
				startActivity(i);
				return false;
			}
		});
		
		pref = findPreference(getString(R.string.key_changeHibernation));
		// startsWith("2.0") covers every 2.0 release, while 2.1 is listed release by release, so
		// for example 2.1.4 keeps hibernation enabled.
		if (OTAHelper.getProductVersion().startsWith("2.0")
				|| (OTAHelper.getProductVersion().equals("2.1.0"))
				|| (OTAHelper.getProductVersion().equals("2.1.1"))
				|| (OTAHelper.getProductVersion().equals("2.1.2"))
				|| (OTAHelper.getProductVersion().equals("2.1.3")))
		{
			pref.setEnabled(false);
		}
		
		cb = (CheckBoxPreference) findPreference(getString(R.string.key_DynTuner));
		cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// On writes 1 into the tuner behaviour file and off deletes it. sync then flushes
				// the change to storage, because every toggle ends in a reboot.
				if ((Boolean) newValue)
				{
					mRoot.exec("echo 1 > /data/CKSOFT/tuner/TunerBehavior.cfg");
				}
				else
				{
					mRoot.exec("rm /data/CKSOFT/tuner/TunerBehavior.cfg");
				}

				mRoot.exec("sync");

				ExtinctionHelper.reboot(getApplicationContext(), true, null);
				
				return true;
			}
		});
		
		// Disabled on any 2.0 or 2.1 release, and also on any unit whose Build.PRODUCT is fidji,
		// whatever its version.
		if(OTAHelper.getProductVersion().startsWith("2.0") || OTAHelper.getProductVersion().startsWith("2.1") ||
				Build.PRODUCT.equals("fidji")){
			cb.setEnabled(false);
		}
		
		cb=(CheckBoxPreference) findPreference(getString(R.string.key_oldFont));
		cb.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The font is applied right away with the new checkbox value.
				FontChanger.applyOldFont(getApplicationContext(),(Boolean) newValue);
				return true;
			}
		});
		
		if(OTAHelper.getProductVersion().startsWith("2.0") || OTAHelper.getProductVersion().startsWith("2.1")){
			cb.setEnabled(false);
		}
		
	}
	
	
	@Override
    protected void onStart() {
  	   Log.i(TAG, "onStart");
  	   Log.i(TAG,"disable DD");
  	   // Zero is written on every start, whatever the stored preference, so driver distraction is
  	   // off while this screen is in front.
  	   Settings.Secure.putInt(getContentResolver(), "driver_distraction", 0);
  	   super.onStart();
     }

	@Override
    protected void onStop() {
  	   Log.i(TAG, "onStop");
  	   // Logs 0 when the disable preference is set and 1 otherwise, which is the same value
  	   // written below.
  	   Log.i(TAG,"enable DD ? "+(mPrefs.getBoolean(getString(R.string.key_disable_driver_distraction),false) ? 0 : 1));
  	   // A stored true keeps 0, so the feature stays off. A false or missing value writes 1,
  	   // turning driver distraction back on.
  	   Settings.Secure.putInt(getContentResolver(), "driver_distraction",
  			   !mPrefs.getBoolean(getString(R.string.key_disable_driver_distraction),false) ? 1 : 0);
  	   super.onStop();
   }
	
	
	 /**
	  * Shows a warning that cannot be cancelled, so only its OK button closes it. Each call builds
	  * a new dialog and replaces the reference held in mDriverDistractionPopUp.
	  */
	 private void showPopup() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setPositiveButton(android.R.string.ok, null)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle(R.string.WARNING_UC)
	    	.setMessage(R.string.APPS_SAFETY_CONTROLLER_POP_UP)
	    	.setCancelable(false);
	    	
	    	mDriverDistractionPopUp = builder.create();
	    	mDriverDistractionPopUp.show();

	    }
	 
	 
	 @Override
	protected void onDestroy() {
		// Dismisses the last warning dialog if one was built, so it is not left attached to a
		// destroyed activity.
		if (mDriverDistractionPopUp != null) mDriverDistractionPopUp.dismiss();
		super.onDestroy();
	}
	

}
