/*
 * A long-running service that owns the app's helpers and routes incoming intents to them. onCreate
 * builds the audio tweaker, driver-distraction disabler, USB mounter, update checker and key
 * listener with the application context, then applies startup settings from preferences.
 * onStartCommand restores the action of intents forwarded by BroadcastReceiverTweaker, then
 * dispatches update, download, key, boot and standby actions. A connectivity receiver, registered
 * in onCreate and removed in onDestroy, triggers update checks.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.zenberen.asteroid.asteroidtweaker.OTA.OTACheckerLoop;
import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.UnikaHelper;

public class BackgroundService extends Service {
    private static final String TAG = "Funky-Service";

    private AudioTweaker mAudioTweaker;
    private DriverDistractionDisabler mDriverDistrication;
    private USBMounter mUSBMounter;
    private OTACheckerLoop mOTACheckerLoop;
    private KeyboardChanger mKeyListener;
    private PreferenceManager mPrefs;

    /**
     * Every connectivity change runs an update check with false, whereas the explicit update
     * action passes true.
     */
    private BroadcastReceiver mInternetBroadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.i(TAG, "Connectivty changed!");
            mOTACheckerLoop.check(false);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // The service cannot be bound; it is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Service start");
        // The application context is passed, so the helpers do not hold a reference to the service
        // itself.
        mDriverDistrication= new DriverDistractionDisabler(getApplicationContext());
        mAudioTweaker = new AudioTweaker(getApplicationContext());
        mUSBMounter = new USBMounter(getApplicationContext());
        mOTACheckerLoop = new OTACheckerLoop(getApplicationContext());
        mKeyListener = new KeyboardChanger(getApplicationContext());
        registerReceiver(mInternetBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        
        mPrefs=new PreferenceManager(getApplicationContext());
        // Unika is started only when the preference is on and the product version is exactly 2.1.0
        // or 2.1.1.
        if (mPrefs.getBoolean("startUnika",false)&& (OTAHelper.getProductVersion().equals("2.1.1")||OTAHelper.getProductVersion().equals("2.1.0"))) {
            Log.i(TAG, "AutoStart of unika needed");
            UnikaHelper.startUnika();
        } else {
            Log.i(TAG, "AutoStart of unika NOT needed");
        }
        
        // A stored value of -1 means there is no timer. Otherwise the value is removed before
        // being sent, so it is applied on only one service start.
        int hib = mPrefs.getInt("oldextinctionTimer", -1);
        if (hib!=-1) {
            Log.i(TAG,"Reload old extinction timer:"+hib);
            mPrefs.edit().remove("oldextinctionTimer").commit();
            HibernationPreference.ConnectAndSend(hib, getApplicationContext());
        } else {
            Log.i(TAG,"Reload old extinction timer NOT needed");
        }

        // Enables or disables SourceListActivity to match the preference on every service
        // creation; DONT_KILL_APP keeps the running process alive.
        int setting = mPrefs.getBoolean(getString(R.string.key_SourceButtonProxy),false)?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName name = new ComponentName(this, SourceListActivity.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(name, setting, PackageManager.DONT_KILL_APP);
        if (!OTAHelper.getProductVersion().equals("2.0.0")&&!OTAHelper.getProductVersion().equals("2.0.1")) {
            // Not kept in a field; it is created on every product version except 2.0.0 and 2.0.1.
            new VolumeManager(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mInternetBroadcastReceiver);
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the system restarts the service with a null intent
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // BroadcastReceiverTweaker forwards broadcasts with an explicit component and puts the
        // original action in this extra. Restoring it lets the checks below see that action.
        if (intent.hasExtra("receiver_action")) {
            intent.setAction(intent.getStringExtra("receiver_action"));
        }
        if (intent.getAction()!= null) {
            final String action = intent.getAction();
            if ("com.zenberen.update".equals(intent.getAction())) {
                mOTACheckerLoop.check(true);
            } else if ("com.zenberen.dl".equals(intent.getAction())) {
                mOTACheckerLoop.startDL(intent.getStringExtra("uri"));
            } else if (KeyboardChanger.ACTION_CUSTOM_BUTTON_VOLUME_INTENT.equals(action)) {
                mKeyListener.onReceive(getApplicationContext(), intent);
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                mKeyListener.onReceive(getApplicationContext(), intent);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                Log.i(TAG,"ACTION_BOOT_COMPLETED intent");
                if (mPrefs.getBoolean("startUnika",false)&& (OTAHelper.getProductVersion().equals("2.1.1")||OTAHelper.getProductVersion().equals("2.1.0"))) {
                    Log.i(TAG, "AutoStart of unika needed");
                    UnikaHelper.startUnika();
                } else {
                    Log.i(TAG, "AutoStart of unika NOT needed");
                }
            } else if (AudioTweaker.ACTION_STANDBY_INTENT.equals(action)) {
                Log.i(TAG,"StandBye intent");
                // A reason extra means going to standby. Its absence means waking, which also runs
                // the Unika autostart check again.
                mAudioTweaker.onStandbye(intent.getStringExtra(AudioTweaker.EXTRA_STANDBY_REASON)!=null);
                if (intent.getStringExtra(AudioTweaker.EXTRA_STANDBY_REASON)==null) {
                    if (mPrefs.getBoolean("startUnika",false)&& (OTAHelper.getProductVersion().equals("2.1.1")||OTAHelper.getProductVersion().equals("2.1.0"))) {
                        Log.i(TAG, "AutoStart of unika needed");
                        UnikaHelper.startUnika();
                    } else {
                        Log.i(TAG, "AutoStart of unika NOT needed");
                    }
                }
            }
        }
        // Intents with no action or an unknown action fall through to the default start result.
        return super.onStartCommand(intent, flags, startId);
    }

}
