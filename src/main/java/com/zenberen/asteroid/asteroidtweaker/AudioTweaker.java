/*
 * Remembers which audio source was last in use, saves it across standby, and relaunches it once
 * the media manager reports it ready again. As an observer of the media manager, it updates
 * mLastSource on source changes and records state and position from player updates. Ready, updated
 * and manager-ready callbacks all lead to playOnSource when the event matches the remembered
 * source by type and name. Standby saves the source to preferences and freezes tracking through
 * mHibernating, and waking clears the flag and retries a restart. A delayed handler message
 * forgets the remembered source if it does not come back within the configured timeout.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.renrinix.asteroid.Manager;
import com.renrinix.asteroid.ManagerObserverInterface;
import com.renrinix.asteroid.audio.service.Metadata;
import com.renrinix.asteroid.audio.service.PlayerInfo;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;
import com.renrinix.asteroid.media.MediaObserverInterface;

import java.util.ArrayList;

public class AudioTweaker implements ManagerObserverInterface, MediaObserverInterface {
    public static final String ACTION_STANDBY_INTENT= "com.renrinix.asteroid.StandBy";
    public static final String EXTRA_STANDBY_REASON = "reason";
    private static final String TAG = "Funky-Service-Audio";
    
    public static final String EXTRA_MEDIAPLAYER_SWITCH_SOURCE = "switch_source";
    /**
     * Set by onManagerReady. Until it is true, tryToRestartonLastSaved skips the scan of available
     * sources and only arms the forget timer.
     */
    private boolean mAudioReady;
    private Source mLastSource = null;
    /**
     * True between a standby with a reason and the following wake. While it is set, source
     * changes, removals, states and positions are not recorded, so the values saved on standby
     * stay in force.
     */
    private boolean mHibernating = false;
    private int mLastPosition =-1;
    private int mLastState=-1;
    /**
     * This is the time of construction, not of device boot; onSourceChanged measures its 10-second
     * startup window from it.
     */
    private long mBootTime=0L;
    
    protected static final int OBSELETE_LAST_SOURCE=0;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs this object.
     */
    Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            if (msg.what==OBSELETE_LAST_SOURCE) {
                Log.i(TAG, "obselete last source");
                // forget the last played source
                setLastSource(null);
            }
        }
    };
    private PreferenceManager mPrefs;
    private MediaManager mMediaManager;
    private Context mContext;

    public AudioTweaker(Context ctx) {
        mContext=ctx;
        // Restores what onStandbye(true) saved. With nothing saved, the type is -1 and the name is
        // null.
        mPrefs = new PreferenceManager(mContext);
        mBootTime=SystemClock.elapsedRealtime();
        int type = mPrefs.getInt("lastSourceType", -1);
        String sourceName = mPrefs.getString("lastSourceName", null);
        mLastState = mPrefs.getInt("lastState", -1);
        Log.i(TAG, "last source : "+sourceName+ " last State:"+mLastState);
        // Only type and name come from preferences because isSameSource compares nothing else; the
        // other constructor arguments are fixed values.
        mLastSource=new Source("S0",sourceName,type,0,false,false,false,false,false,false,false,false,0,1,false);
        mMediaManager = MediaManagerFactory.getMediaManager(mContext);
        mMediaManager.addManagerObserver(this);
        mMediaManager.addListener(this);
    }
    
    
    public void onStandbye(boolean reason) {
        if (reason) {
            mHibernating=true;
            // Hibernate
            if (mLastSource!=null) {
                Log.i(TAG,"save last source: "+mLastSource.getIntId()+" type:"+mLastSource.getType()+" name:"+mLastSource.getSourceName()+" state:"+mLastState);
                mPrefs.edit()
                .putInt("lastSourceType", mLastSource.getType())
                .putString("lastSourceName", mLastSource.getSourceName())
                .putInt("lastState", mLastState)
                .commit();
                
                if (mLastSource.isTrackPositionAvailable()) {
                    // Rewinds the saved position by one before standby, e.g. a recorded position
                    // of 120 seeks to 119. Positions of 0 or 1 are left alone.
                    if (mLastPosition>1) {
                        mMediaManager.seekToPosition(mLastPosition-1);
                    }
                }
            } else {
                Log.w(TAG,"save empty source");
                // With no source remembered, the saved type and name are removed so the next
                // construction starts empty; lastState is kept.
                mPrefs.edit()
                .remove("lastSourceType")
                .remove("lastSourceName")
                .commit();
            }
        } else {
            mHibernating=false;
            // Waking re-enables tracking and tries to resume the remembered source right away.
            tryToRestartonLastSaved();
        }
    }

    public void destroy() {
     
    }
    @Override
    public void onManagerReady(boolean isReady, Manager manager) {
        mAudioReady=isReady;
        // Each readiness report gives the saved source another restart attempt, or re-arms the
        // forget timer.
        tryToRestartonLastSaved();
    }
    @Override
    public void onCreatingSource(Source source) {
        if (isSameSource(source)) {
            // The remembered source is being recreated, so the pending forget is cancelled while
            // it becomes ready.
            mHandler.removeMessages(OBSELETE_LAST_SOURCE);
            Log.i(TAG,"almost ready!");
        }
    }
    @Override
    public void onManagerDestroyed(Object arg0) {}
    @Override
    public void onMetadataChanged(Metadata arg0, int arg1) {}
    @Override
    public void onModeChanged(int arg0, int arg1) {}
    @Override
    public void onPlayerInfoChanged(PlayerInfo info, int mask) {
        // Only updates with bit 0x40 set in the mask lead to a position being recorded.
        if ((mask&0x40)!=0) {
            if (!mHibernating) {
                // Position is stored only while the current source is the remembered one, so it is
                // never taken from another source.
                if (isSameSource(mMediaManager.getCurrentSource())) {
                    mLastPosition=info.getPosition();
                }
            }
        }
    }
    @Override
    public void onPlayerStatus(Source arg0, PlayerInfo arg1, Metadata arg2) {}
    @Override
    public void onPreparingSource(Source arg0) {}
    @Override
    public void onSourceChanged(Source source) {
        if (!mHibernating) {
            // a source of type 7 or 1 shortly after boot is ignored unless the last source was of one of these types
            if (((source.getType()==7)||(source.getType()==1))&&
                ((SystemClock.elapsedRealtime()-mBootTime)<10000)&&(
                 (mLastSource==null)|| ((mLastSource.getType()!=7)&&
                                        (mLastSource.getType()!=1)))) {
                // Example: a type 7 source reported 4 s after construction, while the remembered
                // type is 3, lands here and is not remembered.
                Log.i(TAG, "Ignoring auto tuner!");
            } else {
                Log.i(TAG, "onSource changed to "+source+" type:"+source.getType()+"");
                // A source with an id of 0 or below clears the remembered source instead of
                // replacing it.
                if (source.getIntId()>0) {
                    setLastSource(source);
                } else {
                    setLastSource(null);
                }
            }
        } else {
            Log.i(TAG, "IGNORE onSource changed to "+source);
        }
    }

    @Override
    public void onSourceError(Source source) {
        if (isSameSource(source)) {
            Log.w(TAG,"last SourceError "+source);
        }
    }
    @Override
    public void onSourceReady(Source source) {
        Log.i(TAG,"Source ready: "+source.getIntId()+" type:"+source.getType()+" name:"+source.getSourceName());
        if (isSameSource(source)) {
            Log.i(TAG,"onSourceReady - TRY to boot source?"+source);
            // A source that is ready but not connected is left for onSourceUpdated, which starts
            // it once it is connected and in state 2.
            if (source.getConnexState()) {
                playOnSource(source);
            } else {
                Log.w(TAG, "Not yet connected... wait!");
            }
        }
    }
    @Override
    public void onSourceRemoved(Source source) {
        if (!mHibernating) {
            if (isSameSource(source)) {
                Log.w(TAG,"last Source Removed!"+source);
                // Removal outside standby forgets the source, subject to the behavior preference
                // checked in setLastSource, so it is not restarted unless it becomes current
                // again.
                setLastSource(null);
            }
        } else {
            Log.i(TAG, "IGNORE onSource Removed to "+source);
        }
    }
    
    @Override
    public void onSourceUpdated(Source source) {
        // These are the same start conditions as the scan in tryToRestartonLastSaved: a matching
        // source, connected, in state 2.
        if (isSameSource(source) && source.getConnexState() && (source.getState()==2)) {
            Log.i(TAG,"onSourceUpdated : TRY to boot source!"+source);
            playOnSource(source);
        } else {
            Log.v(TAG, "onSourceUpdated : ignored"+source.getSourceName()+" state:"+source.getState()+" conn:"+source.getConnexState());
        }
    }
    @Override
    public void onStateChanged(PlayerInfo info) {
        if (!mHibernating) {
            if (isSameSource(mMediaManager.getCurrentSource())) {
                Log.i(TAG,"state changed: "+info.getState());
                // Recorded so wasPlaying can later decide whether a relaunched source is left
                // playing or paused.
                mLastState=info.getState();
            }
        }
    }
    @Override
    public void onTrackProgress(int arg0, int arg1) {}

    private void playOnSource(Source source) {
        Log.i(TAG,"playOnSource:"+source);
        // Types 13 and 12 are never auto-started; the log calls them web/smart radio.
        if ((source.getType()!=13)&&
            (source.getType()!=12)) {
            // Starting a source cancels the pending forget, so the source is not cleared during
            // launch.
            mHandler.removeMessages(OBSELETE_LAST_SOURCE);
            if (mPrefs.getBoolean("autostart_music", false)) {
                Source currentSource=mMediaManager.getCurrentSource();
                // Switches only when the remembered source is not already current, so repeated
                // ready events do not relaunch it. The media player below is still started each
                // time.
                if (currentSource==null||(!currentSource.equals(source))) {
                    Log.i(TAG,"let's go change source now!");
                    // The engine is suspended around the launch and pause, then resumed. The
                    // sleeps block the calling thread for 200 ms, plus another 300 ms when
                    // pausing.
                    mMediaManager.suspendEngine();
                    MediaManagerFactory.getMediaManager(mContext).launchSource(source,false);
                    // time to launch source before asking for pause....
                    SystemClock.sleep(200);
                    // A source that was not playing when last recorded is paused right after
                    // launch, so only a saved state of 2 or 9 keeps it playing.
                    if (!wasPlaying()) {
                        Log.i(TAG,"try to pause source");
                        mMediaManager.pause(true);
                        SystemClock.sleep(300);
                    }
                    mMediaManager.resumeEngine();
                }
                if (mPrefs.getBoolean("autostart_mediaplayer", true)) {
                    // then let's launch the player
                    try {
                        Intent mediaIntent = new Intent("com.renrinix.mediaplayer");
                        // This flag is needed to start an activity from a context that is not an
                        // activity.
                        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mediaIntent.putExtra(EXTRA_MEDIAPLAYER_SWITCH_SOURCE,source);
                        mContext.startActivity(mediaIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG,"player Auto start disable");
                }
            } else {
                Log.i(TAG,"music Auto start disable");
            }
        } else {
            Log.w(TAG,"playOnSource -> Ignoring web/smart radio -> not yet comatible");
        }
    }


    private boolean wasPlaying() {
        boolean state=false;
        // Reads the saved lastState, or -1 when none was saved; -1 lands in default and counts as
        // not playing.
        switch (mLastState) {
            case 2:
            case 9:
                state=true;
                break;
            case 0:
            case 1:
            case 3:
                state=false;
                break;
            default:
                state=false;
                Log.w(TAG,"unknown state:"+mLastState);
                break;
        }
        return state;
    }


    private boolean tryToRestartonLastSaved() {
        if (mAudioReady) {
            // A source is started only if it matches, is in state 2 and is connected. The first
            // such match wins and ends the method.
            ArrayList<Source> sources = mMediaManager.getAllSource();
            for (Source source : sources) {
                if (isSameSource(source)) {
                    if (source.getState()==2) {
                        if (source.getConnexState()) {
                            playOnSource(source);
                            return true;
                        }
                    }
                }
            }
        } 
        // Any earlier forget message is dropped before re-arming, so only one timer is pending.
        mHandler.removeMessages(OBSELETE_LAST_SOURCE);
        // The timeout is in milliseconds, stored as a string with a default of 300000 (five
        // minutes). A value of 0 or below disables forgetting.
        long timeout=Long.parseLong(mPrefs.getString("autostart_source_timeout", "300000"));
        if (timeout>0) {
            mHandler.sendEmptyMessageDelayed(OBSELETE_LAST_SOURCE, timeout);
        }
        return false;
    }

    private boolean isSameSource(Source source) {
        // A null on either side never matches, so once the source is forgotten nothing matches.
        if ((mLastSource!=null)&&(source!=null)) {
            // sources are matched by type and name
            if ((source.getType()==mLastSource.getType())&&
                (source.getSourceName().equals(mLastSource.getSourceName()))) {
                return true;
            }
        }
        return false;
    }

    private void setLastSource(Source source) {
        // The forget timer is cancelled in every case, even when the change itself is ignored.
        mHandler.removeMessages(OBSELETE_LAST_SOURCE);
        // Only the default behavior "auto" tracks changes. Any other value keeps the restored
        // source fixed, which also makes the timer's forget do nothing.
        if ("auto".equals(mPrefs.getString("autostart_source_behavior", "auto"))) {
            mLastSource=source;
        } else {
            Log.i(TAG,"Ignoring source changed -> fix restart source "+mPrefs.getString("autostart_source_behavior",null));
        }
    }
}
