/*
 * Drives the music stream volume from three inputs: a rear-gear broadcast, vehicle speed from
 * MultiCC or GPS, and boot-time limits. When the rear gear engages, the volume is lowered step by
 * step by a set number of steps or muted; disengaging schedules a restore 10 seconds later through
 * mHandler. Speed is mapped to a band by mSpeedLimits, and the volume moves by the difference
 * between the old and new band's mSpeedRamp entries, no more often than the configured minimum
 * interval. Preference changes reload these settings live, and destroy unregisters listeners and
 * undoes the speed offset. Each one-step volume change is followed by a 500 ms sleep on the
 * calling thread.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.renrinix.asteroid.tools.MultiCC;
import com.renrinix.asteroid.tools.MultiCCInterface;
import com.renrinix.asteroid.tools.MulticcAdapterInfo;

import java.util.ArrayList;

public class VolumeManager implements MultiCCInterface, SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener {
    private static final String TAG = "Funky - VolumeManager";
    private static final boolean DEBUG = false;
    /**
     * Message codes handled in mHandler.dispatchMessage: an observed file creation and the delayed
     * rear-volume restore.
     */
    protected static final int WATCH_OBS_MSG = 0;
    protected static final int BACK_OLD_VOL_MSG = 1;
    /**
     * Special values of mRearAttenuation: 0 leaves the volume alone, -1 mutes, and a positive
     * value is a number of volume steps to remove.
     */
    private static final int NONE = 0;
    private static final int MUTE = -1;

    /**
     * Used when the MIN_TIME_BETWEEN_CHANGE_KEY preference is absent; milliseconds between
     * speed-driven volume changes.
     */
    private static final long DEFAULT_MIN_TIME_BETWEEN_SPEED_CHANGE = 5000;
    /**
     * GPS fixes whose reported accuracy is this value or worse are ignored for speed.
     */
    private static final float MIN_ACCURACY = 30;
    /**
     * Sleep after each single-step volume change so the volume moves gradually.
     */
    private static final long VOLUME_STEP_DELAY = 500;
    /**
     * Starting band index; DEFAULT_OFFSET - 1 (that is -1) is the band below the first speed
     * limit, which adds no offset.
     */
    private static final int DEFAULT_OFFSET = 0;

    public static final String REAR_DECREASE_KEY = "autodecrease_volume_on_rear";
    public static final String REAR_GEAR_STATUS_ACTION = "com.renrinix.reargear";
    public static final String REAR_GEAR_STATUS_EXTRA = "com.renrinix.reargear.status";

    public static final String SPEED_INCREASE_KEY = "autoincrease_volume";
    /**
     * The ramp count is stored under this key, and entry i is stored under the prefix followed by
     * i, such as volumeRamp0 or volumeLimit0.
     */
    public static final String VOLUME_LENGHT_RAMP_KEY = "volumeLenghtRamp";
    public static final String VOLUME_RAMP_PREFIX_KEY = "volumeRamp";
    public static final String VOLUME_LIMIT_PREFIX_KEY = "volumeLimit";
    private static final String MIN_TIME_BETWEEN_CHANGE_KEY = "minTimeBetweenChange";

    public static final String TEST_ACTION = "com.zenberen.test.speed.change";

    private Context mContext;

    private PreferenceManager mPrefs;
    private AudioManager mAudioManager;

    /**
     * Set only while the stream is muted by decreaseRearVolume, so releaseRearVolume unmutes only
     * what it muted.
     */
    private boolean mIsRearMuted = false;
    private int mRearAttenuation = 0;
    /**
     * Music volume captured before the rear decrease; -1 means no decrease is in effect.
     */
    private int mOldRearVolume = -1;
    /**
     * Index of the mSpeedRamp entry whose offset is in the current volume; -1 means none.
     */
    private int mSpeedOffsetIndex = DEFAULT_OFFSET;
    private boolean mSpeedVolumeEnable;

    /**
     * Parallel lists: mSpeedLimits.get(i) is the lower speed bound of band i and mSpeedRamp.get(i)
     * is that band's volume offset.
     */
    private ArrayList<Integer> mSpeedRamp = new ArrayList<Integer>(0);
    private ArrayList<Integer> mSpeedLimits = new ArrayList<Integer>(0);
    /**
     * Last GPS speed used, in whole km/h.
     */
    private int mCurrentSpeed = 0;
    private long mLastSpeedChanged = 0;
    /**
     * Set on the first MultiCC speed report; from then on GPS speeds are ignored, and no shown
     * code clears it.
     */
    private boolean mMultiCCSpeedAvailable = false;
    private LocationManager mLocationManager;
    private FileObserver mObs;
    private MultiCC mMultiCC;
    private BroadcastReceiver mTestReceiver;
    private BroadcastReceiver mRearReceveiver;

    /**
     * Clamps the current music volume into the stored boot range, defaulting to 0..30; with a
     * range of 5..20, a volume of 25 becomes 20 and a volume of 2 becomes 5.
     */
    private void limitBootVolume(Context context) {
        int limitMin = mPrefs.getInt(context.getString(R.string.key_boot_volume_min), 0);
        int limitMax = mPrefs.getInt(context.getString(R.string.key_boot_volume_max), 30);
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < limitMin) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, limitMin, 0);
        }
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > limitMax) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, limitMax, 0);
        }
    }

    public VolumeManager(Context context) {
        Log.i(TAG, "VolumeManager");
        mContext = context;
        mPrefs = new PreferenceManager(mContext);
        // Registered first so that changes made after construction update the cached fields.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        mSpeedVolumeEnable = mPrefs.getBoolean(SPEED_INCREASE_KEY, false);
        // This setting is stored as a string and parsed, so "-1" selects mute; a non-numeric value
        // throws NumberFormatException.
        mRearAttenuation = Integer.parseInt(mPrefs.getString(REAR_DECREASE_KEY, "0"));

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Init rear gear volume broadcasts
        mRearReceveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean status = intent.getBooleanExtra(REAR_GEAR_STATUS_EXTRA, false);
                Log.i(TAG, "onReceive RearGearEvent:" + status);

                if (status) {
                    // A pending restore is cancelled so that reverse, forward, reverse within 10
                    // seconds does not bring the volume back while still reversing;
                    // decreaseRearVolume itself skips a second decrease.
                    mHandler.removeMessages(BACK_OLD_VOL_MSG);
                    decreaseRearVolume();
                } else {
                    // The restore waits 10 seconds and runs on mHandler's thread, where
                    // releaseRearVolume sleeps between steps.
                    mHandler.sendEmptyMessageDelayed(BACK_OLD_VOL_MSG, 10000);
                }
            }
        };
        context.registerReceiver(mRearReceveiver, new IntentFilter(REAR_GEAR_STATUS_ACTION));

        // Init speed volume
        if (mSpeedVolumeEnable) {
            initVolumeSpeed();
        }
        // Runs last, after speed tracking may have started, and applies to the volume at
        // construction time.
        limitBootVolume(context);
    }

    private void initVolumeSpeed() {
        Log.i(TAG, "initVolumeSpeed");
        loadRampSpeed();
        listenUnika();
        // Start listening GPS
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS fixes at most every 1000 ms or 5 m; an IllegalArgumentException, which
            // the framework throws for an unknown provider, is ignored, so speed can then come
            // only from MultiCC.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, this);
        } catch (IllegalArgumentException e1) {
        }
    }

    private void loadRampSpeed() {
        Log.i(TAG, "loadRampSpeed");
        // With no stored count both lists stay empty, and onVolumeSpeedChange does nothing.
        int rampCount = mPrefs.getInt(VOLUME_LENGHT_RAMP_KEY, 0);
        mSpeedRamp.clear();
        mSpeedLimits.clear();
        mSpeedRamp.ensureCapacity(rampCount);
        mSpeedLimits.ensureCapacity(rampCount);
        // Entries missing from the preferences load as 0.
        for (int i = 0; i < rampCount; i++) {
            mSpeedLimits.add(mPrefs.getInt(VOLUME_LIMIT_PREFIX_KEY + i, 0));
        }
        for (int i = 0; i < rampCount; i++) {
            mSpeedRamp.add(mPrefs.getInt(VOLUME_RAMP_PREFIX_KEY + i, 0));
        }
    }

    private void disableVolumeSpeed() {
        Log.i(TAG, "disableVolumeSpeed");
        // Feeding speed 0 undoes the applied ramp offset; the last change is moved back so that
        // the min-time check in changeSpeedVolume lets it through.
        mLastSpeedChanged = SystemClock.elapsedRealtime()
                - mPrefs.getLong(MIN_TIME_BETWEEN_CHANGE_KEY, DEFAULT_MIN_TIME_BETWEEN_SPEED_CHANGE);
        onVolumeSpeedChange(0);
        // Null when speed tracking was never started, because only initVolumeSpeed sets it.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        stopUnika();
    }

    /**
     * Stops preference callbacks first so nothing restarts speed tracking; the music volume then
     * moves back by the current band's offset before the rear receiver is removed.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        disableVolumeSpeed();
        mContext.unregisterReceiver(mRearReceveiver);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key) {
        // A null key is only logged; no cached setting is reloaded.
        if (key == null) {
            Log.e(TAG, "KEY is NULL!");
        } else if (key.equals(REAR_DECREASE_KEY)) {
            mRearAttenuation = Integer.parseInt(mPrefs.getString(REAR_DECREASE_KEY, "0"));
        } else if (key.equals(VOLUME_LENGHT_RAMP_KEY)) {
            Log.i(TAG, "VOLUME_LENGHT_RAMP_KEY modified:" + mPrefs.getInt(key, 0));
            loadRampSpeed();
        } else if (key.startsWith(VOLUME_RAMP_PREFIX_KEY)) {
            // The index comes from the key suffix, so "volumeRamp5" gives 5; an index at or beyond
            // the loaded list size is ignored until the ramp count key changes and the lists
            // reload.
            int index = Integer.parseInt(key.substring(VOLUME_RAMP_PREFIX_KEY.length()));
            Log.i(TAG, "VOLUME_RAMP_PREFIX_KEY modified:" + key + ":" + index + "/"
                    + mPrefs.getInt(key, 0));
            if (index < mSpeedRamp.size()) {
                mSpeedRamp.set(index, mPrefs.getInt(key, 0));
            }
        } else if (key.startsWith(VOLUME_LIMIT_PREFIX_KEY)) {
            int index = Integer.parseInt(key.substring(VOLUME_LIMIT_PREFIX_KEY.length()));
            Log.i(TAG, "VOLUME_LIMIT_PREFIX_KEY modified:" + key + ":" + index + "/"
                    + mPrefs.getInt(key, 0));
            if (index < mSpeedLimits.size()) {
                mSpeedLimits.set(index, mPrefs.getInt(key, 0));
            }
        } else if (key.equals(SPEED_INCREASE_KEY)) {
            Log.i(TAG, "SPEED_INCREASE_KEY modified:" + mPrefs.getBoolean(key, false));
            mSpeedVolumeEnable = mPrefs.getBoolean(key, false);
            // Turning the feature off also removes the applied offset through disableVolumeSpeed;
            // turning it on reloads the ramp and starts both speed sources again.
            if (!mSpeedVolumeEnable) {
                disableVolumeSpeed();
            } else {
                initVolumeSpeed();
            }
        }
    }

    /**
     * Raises the volume back one step every 500 ms. If the saved volume was smaller than the
     * attenuation and the volume is now 0, it climbs to the saved value: with attenuation 5 and a
     * saved 3, it goes 1, 2, 3. Otherwise it climbs mRearAttenuation steps from the current
     * volume: with a saved 12 and a current 7, it goes 8 to 12. A saved volume of 0 skips both
     * branches.
     */
    private void releaseRearVolume() {
        Log.i(TAG, "releaseVolume");
        if (mOldRearVolume > 0) {
            Log.i(TAG, "back to old volume");
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mOldRearVolume < mRearAttenuation && currentVolume == 0) {
                for (int i = 1; i <= mOldRearVolume; i++) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + i, 0);
                    SystemClock.sleep(VOLUME_STEP_DELAY);
                }
            } else {
                for (int i = 1; i <= mRearAttenuation; i++) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + i, 0);
                    SystemClock.sleep(VOLUME_STEP_DELAY);
                }
            }
        }

        if (mIsRearMuted) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mIsRearMuted = false;
        }
        // Reset so the next rear-gear event captures a fresh volume.
        mOldRearVolume = -1;
    }

    private void decreaseRearVolume() {
        if (mRearAttenuation == MUTE) {
            if (!mIsRearMuted) {
                Log.i(TAG, "volume mute");
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                mIsRearMuted = true;
            } else {
                Log.i(TAG, "volume already muted");
            }
        } else if (mRearAttenuation != NONE) {
            // Only the first decrease captures the volume, so repeated rear-gear broadcasts do not
            // stack decreases.
            if (mOldRearVolume == -1) {
                Log.i(TAG, "volume decrease by " + mRearAttenuation);
                mOldRearVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                for (int i = 1; i <= mRearAttenuation; i++) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mOldRearVolume - i, 0);
                    SystemClock.sleep(VOLUME_STEP_DELAY);
                }
            } else {
                Log.i(TAG, "volume already decrease");
            }
        } else {
            Log.i(TAG, "No volume decrease");
        }
    }

    /**
     * Applies the change of band offset to the current volume. With ramp [0, 2, 4], moving from
     * index 0 to 2 gives oldVal 0 and newVal 4, so the volume rises 4 steps over 2 seconds; moving
     * to -1 removes the old offset. A request that comes within the minimum interval is dropped,
     * not queued, so a later speed reading has to repeat it.
     */
    private void changeSpeedVolume(int newIndex) {
        if (SystemClock.elapsedRealtime()
                - mLastSpeedChanged >= mPrefs.getLong(MIN_TIME_BETWEEN_CHANGE_KEY,
                DEFAULT_MIN_TIME_BETWEEN_SPEED_CHANGE)
                && mSpeedOffsetIndex != newIndex) {
            int oldVal = 0;
            int newVal = 0;
            if (mSpeedOffsetIndex != -1) {
                // A step past a ramp made shorter since counts as the new ramp's last.
                oldVal = mSpeedRamp.get(Math.min(mSpeedOffsetIndex, mSpeedRamp.size() - 1));
            }
            // Updated before stepping, so the band is recorded as applied even if the volume stops
            // at a stream limit.
            mSpeedOffsetIndex = newIndex;
            if (mSpeedOffsetIndex != -1) {
                newVal = mSpeedRamp.get(mSpeedOffsetIndex);
            }
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.i(TAG, "Change volume to:" + (newVal - oldVal + curVolume));

            int deltaVolume = newVal - oldVal;
            // Steps are taken from the volume read before the loop; any volume change made
            // elsewhere meanwhile is overwritten.
            for (int i = 1; i <= Math.abs(deltaVolume); i++) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        deltaVolume > 0 ? curVolume + i : curVolume - i, 0);
                SystemClock.sleep(VOLUME_STEP_DELAY);
            }
            // The interval is measured from the end of stepping, not the start.
            mLastSpeedChanged = SystemClock.elapsedRealtime();
        }
    }

    private void listenUnika() {
        Log.i(TAG, "listenUnika");
        mMultiCC = MultiCC.getInstance();
        // Multicc connection check
        Log.i(TAG, "start listener of MultiCCLink");
        // The listener is attached at once only when MultiCC is already connected; otherwise
        // mHandler connects later when its socket appears.
        if (mMultiCC.isConnected()) {
            mMultiCC.setListener(this);
        }
        // Unika connection check
        mObs = new FileObserver("/dev/socket/", FileObserver.CREATE) {
            @Override
            public void onEvent(int event, String path) {
                mHandler.sendMessage(mHandler.obtainMessage(WATCH_OBS_MSG, event, 0, path));
            }
        };
        mObs.startWatching();
    }

    private void stopUnika() {
        Log.i(TAG, "stopUnika");
        if (mMultiCC != null) {
            mMultiCC.setListener(null);
        }
        if (mObs != null) {
            mObs.stopWatching();
        }
    }

    /**
     * Maps a speed to a band and passes it to changeSpeedVolume. With limits [30, 60, 90]: 20
     * gives -1, 45 gives 0, 70 gives 1, and 95 gives mSpeedRamp.size() - 1. This assumes ascending
     * limits; the loop does not break, but ascending bands cannot overlap.
     */
    private void onVolumeSpeedChange(int newSpeed) {
        if (mSpeedLimits.size() > 0) {
            if (newSpeed < mSpeedLimits.get(0)) {
                changeSpeedVolume(DEFAULT_OFFSET - 1);
            } else if (newSpeed >= mSpeedLimits.get(mSpeedLimits.size() - 1)) {
                changeSpeedVolume(mSpeedRamp.size() - 1);
            } else {
                for (int i = 1; i < mSpeedLimits.size(); i++) {
                    if (newSpeed >= mSpeedLimits.get(i - 1) && newSpeed < mSpeedLimits.get(i)) {
                        changeSpeedVolume(i - 1);
                    }
                }
            }
        }
    }

    /**
     * Created without a Looper, so it uses the looper of the thread that constructs VolumeManager;
     * both message kinds are handled here before the default dispatch.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == BACK_OLD_VOL_MSG) {
                releaseRearVolume();
            } else if (msg.what == WATCH_OBS_MSG) {
                String path = (String) msg.obj;
                int event = msg.arg1;
                if (path == null) {
                    Log.e(TAG, "NULL path on observer event");
                } else if (path.contains("multicc")) {
                    // Only a creation whose path contains "multicc" triggers a reconnect, after a
                    // 200 ms pause, and the listener is set only if connect() succeeds.
                    if ((event & FileObserver.CREATE) > 0) {
                        Log.i(TAG, "onUnikaEnable :" + path);
                        SystemClock.sleep(200);
                        mMultiCC = MultiCC.getInstance();
                        if (mMultiCC.connect()) {
                            mMultiCC.setListener(VolumeManager.this);
                        }
                    }
                }
            }
            super.dispatchMessage(msg);
        }
    };

    /**************************************
     * MultiCC Interface
     *************************************/
    @Override
    public void onBeep(Integer arg0) {
    }

    @Override
    public void onCarModel(MulticcAdapterInfo.ADAPTER_CAR_MODEL arg0) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDectectionInProgress() {
    }

    @Override
    public void onDialRqst(String arg0) {
    }

    @Override
    public void onDisConnected() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onIncompatibility() {
    }

    @Override
    public void onInterfaceType(MulticcAdapterInfo.ADAPTER_MODEL arg0) {
    }

    @Override
    public void onNotFound() {
    }

    @Override
    public void onParkingBreakChange(boolean arg0) {
    }

    @Override
    public void onParkingInfo(Integer arg0, Integer arg1, Integer arg2, Integer arg3, Integer arg4,
            Integer arg5, Integer arg6, Integer arg7) {
    }

    @Override
    public void onRearGearChange(boolean arg0) {
    }

    @Override
    public void onMultiCCDestroy() {
    }

    @Override
    public void onSpeedChange(int speed) {
        Log.i(TAG, "Unika - onSpeedChange");
        // From here on GPS speeds are ignored in onLocationChanged.
        mMultiCCSpeedAvailable = true;
        onVolumeSpeedChange(speed);
    }

    @Override
    public void onUnikaHeadLightsChange(boolean arg0, int arg1) {
    }

    @Override
    public void onUpdateNeeded() {
    }

    @Override
    public void onUpdateProgress(int arg0, int arg1) {
    }

    @Override
    public void onUpdateStatus(MultiCC.ADAPTER_UPDATE_STATUS arg0) {
    }

    @Override
    public void onVersionInfo(Integer arg0) {
    }

    /**************************************
     * GPS Listener
     *************************************/

    @Override
    public void onLocationChanged(Location location) {
        // Speed in m/s times 3.6 gives km/h, truncated to an int: 13.9 m/s gives 50.04, which
        // becomes 50. A fix is used only if this whole-number speed changed, its accuracy is under
        // 30, and MultiCC has not reported a speed.
        if (mCurrentSpeed != (int) (location.getSpeed() * 3.6f)
                && location.getAccuracy() < MIN_ACCURACY
                && !mMultiCCSpeedAvailable) {
            Log.i(TAG, "GPS - onSpeedChange");
            mCurrentSpeed = (int) (location.getSpeed() * 3.6f);
            onVolumeSpeedChange(mCurrentSpeed);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
