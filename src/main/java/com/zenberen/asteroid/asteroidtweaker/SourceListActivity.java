/*
 * Shows a single-choice list of audio sources that launches whichever row is checked after a
 * three-second idle timeout, then closes itself. Three pseudo-entries (media player, music voice
 * recognition, contact voice recognition) are put at the head of mSourceList in onCreate. The
 * media manager's source stack is appended once the manager reports ready, and at that point the
 * adapter is set and the timer started. Each new intent moves the check down one row and restarts
 * the timer, so repeated triggers cycle through the list, and a tap runs the same handler at once.
 * The handler either switches to a real source and opens the media player with it, or starts the
 * matching launcher, and in every case finishes the activity.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.asteroid.Manager;
import com.renrinix.asteroid.ManagerObserverInterface;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class SourceListActivity extends ListActivity implements ManagerObserverInterface,AdapterView.OnItemClickListener {

    private static final String TAG = "Funky - SourceListActivity";
    /**
     * Negative type codes mark the pseudo-entries, keeping them apart from the source types keyed
     * in mSourceIconsMap, which are all non-negative; getIconId and the timeout handler switch on
     * them.
     */
    private static final int TYPE_LAUNCH_RECO_CONTACT = -2;
    private static final int TYPE_LAUNCH_RECO_MUSIC = -3;
    private static final int TYPE_LAUNCH_MEDIAPLAYER = -4;

    /**
     * Idle time in milliseconds before the checked row is launched; each restart of the timer in
     * onNewIntent and onManagerReady counts from zero again.
     */
    private static final long DELAY = 3000L;
    private MediaManager mMediaManager;

    /**
     * Row order is the adapter order: positions 0 to 2 are the pseudo-entries added in onCreate
     * and real sources follow from position 3, which the timeout handler relies on.
     */
    private ArrayList<Source> mSourceList = new ArrayList<Source>(10);


    public static final String EXTRA_MEDIAPLAYER_SWITCH_SOURCE = "switch_source";
    /**
     * Maps a source type, or for type 8 its sub type, to a drawable; SparseIntArray.get yields 0
     * for a missing key, which getIconId treats as no icon.
     */
    private SparseIntArray mSourceIconsMap;

    /**
     * Keyed by source name for type 12 sources; a name with no entry gives null.
     */
    private HashMap<String,Integer> mJavaSourceIconsMap;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJavaSourceIconsMap = new HashMap<>();

        mSourceIconsMap = new SparseIntArray();

        /* source type (or internal tuner sub type) -> icon */
        mSourceIconsMap.put(2, R.drawable.ic_sourcesaudio_bt);
        mSourceIconsMap.put(5, R.drawable.ic_sourcesaudio_sd);
        mSourceIconsMap.put(3, R.drawable.ic_sourcesaudio_default_source);
        mSourceIconsMap.put(9, R.drawable.ic_sourcesaudio_linein);
        mSourceIconsMap.put(4, R.drawable.ic_sourcesaudio_usb);
        mSourceIconsMap.put(0, R.drawable.ic_sourcesaudio_default_source);
        mSourceIconsMap.put(1, R.drawable.ic_sourcesaudio_default_source);
        mSourceIconsMap.put(10, R.drawable.ic_sourcesaudio_default_source);
        mSourceIconsMap.put(11, R.drawable.ic_sourcesaudio_upnp);
        mSourceIconsMap.put(7, R.drawable.ic_sourcesaudio_carradio);



        /* now, if we have java source */
        mJavaSourceIconsMap.put("Deezer",R.drawable.ic_sourcesaudio_deezer);
        mJavaSourceIconsMap.put("Spotify",R.drawable.ic_sourcesaudio_spotify);
        mJavaSourceIconsMap.put("Simfy",R.drawable.ic_sourcesaudio_simfy);
        mJavaSourceIconsMap.put("Liveradio",R.drawable.ic_sourcesaudio_liveradio);
        mJavaSourceIconsMap.put("TuneIn", R.drawable.ic_sourcesaudio_tunein);
        mJavaSourceIconsMap.put("RHMediaEngine",R.drawable.ic_sourcesaudio_rhapsody);
        mJavaSourceIconsMap.put("RDMediaEngine",R.drawable.ic_sourcesaudio_rdio);
        mJavaSourceIconsMap.put("KKMediaEngine",R.drawable.ic_sourcesaudio_kkbox);
        mJavaSourceIconsMap.put("SKMediaEngine",R.drawable.ic_sourcesaudio_slacker);


        Log.i(TAG,"onCreate");

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setFastScrollEnabled(false);



        mMediaManager = MediaManagerFactory.getMediaManager(this);


        ///// here i'm inserting mediaplayer and reco as sources to switch /////
        Source mediaPlayerSource = new Source("S0", getString(R.string.start_MP), TYPE_LAUNCH_MEDIAPLAYER,0,false,false,false,false,false,false,false,false,0,1,false);
        mSourceList.add(mediaPlayerSource);

        Source recoContactSource = new Source("S0", getString(R.string.reco_contact), TYPE_LAUNCH_RECO_CONTACT,0,false,false,false,false,false,false,false,false,0,1,false);
        mSourceList.add(recoContactSource);

        Source recoMusicSource = new Source("S0", getString(R.string.reco_music), TYPE_LAUNCH_RECO_MUSIC,0,false,false,false,false,false,false,false,false,0,1,false);
        mSourceList.add(recoMusicSource);

        // The observer is registered before the readiness check, so the list is filled either
        // right now or in a later callback; onDestroy removes it.
        mMediaManager.addManagerObserver(this);

        if (mMediaManager.isManagerReady()){
            onManagerReady(true,mMediaManager);
        }

        getListView().setOnItemClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Moves the check down one row and wraps: with 7 rows and row 6 checked, (6+1)%7 gives 0.
        // With nothing checked, getCheckedItemPosition returns -1 and the result is row 0. The
        // list holds the three pseudo-entries from onCreate, so the divisor is never zero.
        int posItemChecked = (getListView().getCheckedItemPosition() + 1)%mSourceList.size();

        Log.i(TAG,"onNewIntent -> go to new item : " + posItemChecked);

        Log.i(TAG,"current pos : "+getListView().getCheckedItemPosition());


        getListView().setItemChecked(posItemChecked, true);

        getListView().setSelection(posItemChecked);


        // Restarting the timer means a launch happens only DELAY after the last intent, so rapid
        // intents keep cycling through the rows without launching anything.
        mHandler.removeCallbacksAndMessages(null);// stop
        mHandler.sendEmptyMessageDelayed(0,DELAY);// start again
    }

    @Override
    protected void onPause() {
        // Cancels a pending launch so that nothing starts once the activity has left the
        // foreground.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Overrides dispatchMessage, so every message posted here runs this code whatever its what
     * value; both the timeout and a tap take this path.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {

            int itemPos = getListView().getCheckedItemPosition();
            Log.i(TAG,"Timeout! : "+itemPos);

            // With nothing checked (-1) nothing is launched, but the activity still finishes
            // below.
            if(itemPos >=0){
                Source src = mSourceList.get(itemPos);

                // Positions 3 and up are real sources: the manager switches to the source, and the
                // media player is opened with that Source as the switch-source extra.
                if(itemPos > 2){// normal selected source
                    mMediaManager.launchSource(src, false);

                    launchMediaplayer(src);
                }else{// mediaplayer and reco
                    // Pseudo-entries are told apart by their negative type code.
                    switch(src.getType()){
                        case TYPE_LAUNCH_MEDIAPLAYER:
                            launchMediaplayer(null);
                            break;
                        case TYPE_LAUNCH_RECO_MUSIC:
                            launchMusicReco();
                            break;
                        case TYPE_LAUNCH_RECO_CONTACT:
                            launchContactReco();
                            break;
                    }
                }

            }

            // Finishing after every timeout or tap makes the list a one-shot chooser.
            finish();
        }
    };


    public void onManagerReady(boolean isReady, Manager manager) {

        if (isReady){
            Log.i(TAG,"onManagerReady!");

            mSourceList.addAll(mMediaManager.getSourceStack());

            Log.i(TAG,"listSize:"+mSourceList.size());

            // The timer starts only once sources are known, so the first automatic launch comes
            // DELAY after the list appears, with row 0 (the media player entry) checked.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(0,DELAY);

            // The adapter is set here rather than in onCreate, so the list is not shown before the
            // manager is ready.
            setListAdapter(new AudioSourceAdapter());

            getListView().setItemChecked(0, true);
            getListView().setSelection(0);

        }

    }

    @Override
    protected void onDestroy() {
        mMediaManager.deleteManagerObserver(this);
        super.onDestroy();
    }



    /**
     * Called when an item is click on the list
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In single-choice mode the list view checks the tapped row itself, so the handler
        // launches that row right away instead of after DELAY.
        mHandler.sendEmptyMessage(0);
    }


    private void launchMediaplayer(Source src){
        try {// launch parrot audio mediaplayer
            Intent i = new Intent("com.renrinix.mediaplayer");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // src is null for the plain media player entry, and the extra is then null.
            i.putExtra(EXTRA_MEDIAPLAYER_SWITCH_SOURCE, src);

            // If no activity handles the action, the exception is only printed and the caller
            // still finishes the activity.
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void launchMusicReco(){
        try {
            Intent i = new Intent("com.renrinix.voicereco.MUSIC");

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
    private void launchContactReco(){
        try {
            Intent i = new Intent("com.renrinix.voicereco.CONTACT");

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a row icon. Pseudo-entries get fixed drawables, type 1 gets one only for the name
     * "Car stereo", type 8 is looked up by sub type with the key-0 icon as fallback, type 12 by
     * name, and any other type by type; a result of 0 from any branch becomes the default source
     * icon.
     */
    public int getIconId(Source src){
        int resId = 0;

        switch(src.getType()){
            case TYPE_LAUNCH_MEDIAPLAYER:
                resId = R.drawable.icon110;
                break;
            case TYPE_LAUNCH_RECO_MUSIC:
                resId = R.drawable.vr_icon_music;
                break;
            case TYPE_LAUNCH_RECO_CONTACT:
                resId = R.drawable.vr_icon_contact;
                break;
            case 1:
                if("Car stereo".equals(src.getSourceName()))resId = R.drawable.ic_sourcesaudio_carradio;
                break;
            case 8:
                resId = mSourceIconsMap.get(src.getSubType());
                // Example: a type 8 source with sub type 6 has no entry, so get returns 0 and the
                // key-0 icon is used.
                if(resId == 0)resId = mSourceIconsMap.get(0);//default icon for internal tuner
                break;
            case 12:
                try{
                    // A name with no entry returns null, and unboxing it into an int throws
                    // NullPointerException; the catch leaves resId at 0, so the default icon is
                    // applied below.
                    resId = mJavaSourceIconsMap.get(src.getSourceName());
                }catch(Exception e){
                    Log.d(TAG,"no icon associated with this source");
                }
                break;
            default:
                resId = mSourceIconsMap.get(src.getType());
                break;
        }

        if(resId == 0){
            resId = R.drawable.ic_sourcesaudio_default_source;
        }

        return resId;

    }
	
	

    public class AudioSourceAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = LayoutInflater.from(SourceListActivity.this);

        public int getCount() {
            return mSourceList.size();
        }

        public Source getItem(int position) {
            return mSourceList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled through convertView, and the icon and text are set on every call,
            // so a reused row never keeps a previous source's values.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.audio_source_list_item, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text1);
            ImageView icon = (ImageView) convertView.findViewById(R.id.source_icon);

            Source src = mSourceList.get(position);
            icon.setImageResource(getIconId(src));
            text.setText(src.getSourceName());

            return convertView;
        }
    }
}
