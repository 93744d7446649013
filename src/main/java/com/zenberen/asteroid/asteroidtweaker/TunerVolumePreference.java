/*
 * Dialog preference whose seek bar reads and sets the volume of the first source of type 7, using
 * synchronous HSTI commands. Two readiness flags gate every command: mHSTIready follows host
 * connect and disconnect events, and mMediaReady follows the media manager. updateValue is called
 * from both callbacks, so the bar is filled by whichever callback arrives last. Pressing the
 * positive button sends the bar's position back as the tuner volume.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.preference.SeekBarDialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renrinix.asteroid.Manager;
import com.renrinix.asteroid.ManagerObserverInterface;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;
import com.renrinix.asteroid.tools.HSTIHelpers;
import com.renrinix.hsti.HSTIInterface;
import com.renrinix.hsti.SysListener;
import com.renrinix.hsti.data.HSTIArgId;
import com.renrinix.hsti.generated.Command;
import com.renrinix.hsti.generated.Event;
import com.renrinix.hsti.router.GenericSystemEvt;

import java.util.ArrayList;

public class TunerVolumePreference extends SeekBarDialogPreference implements SysListener, ManagerObserverInterface{
	
	private static final String TAG = "Funky - TunerVolumePreference";

	private SeekBar mSeekBar;


	private HSTIInterface mHSTI;
	private boolean mHSTIready = false;

	private MediaManager mMediaManager;
	private boolean mMediaReady = false;

	private Source mTunerSource;

	private int mMin;
	private int mMax;

	
	
	public TunerVolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mSeekBar = getSeekBar(view);

		// One HSTI interface serves every opening of the dialog.
		if (mHSTI == null) {
			mHSTI = new HSTIInterface("funky", getContext());
			mHSTI.registerSystemEvt(2, this);// host connected
			mHSTI.registerSystemEvt(3, this);// host disconnected
			mHSTI.startInternalInterface();
		}

		mMediaManager = MediaManagerFactory.getMediaManager(getContext());
		// The observer is added each time the dialog is bound and removed in onDialogClosed, so
		// each opening gets a fresh ready callback.
		mMediaManager.addManagerObserver(this);
		if(mMediaManager.isManagerReady()){
			onManagerReady(true, mMediaManager);
		}

	}

	
	

	public void onSysEvt(GenericSystemEvt event) {
		Log.i(TAG,"onSysEvt");
		
		// Any event other than id 2, here the disconnect event 3, marks the host as not ready, so
		// later reads and writes are skipped.
		if(event.getId() == 2){
			Log.i(TAG,"HSTISERVICE_HOSTCONNECTED");
			mHSTIready = true;
			updateValue();
		}else{
			mHSTIready = false;

			//TODO : warn user
		}
	}


	public void onManagerReady(boolean isReady, Manager manager) {
		Log.i(TAG,"onManagerReady");
		
		if(isReady){
			mMediaReady = true;
			
			ArrayList<Source> list = mMediaManager.getAllSource();
			
			for(Source s:list){
				if(s.getType() == 7){// tuner source
					// Only the first type-7 source is used.
					mTunerSource = s;
					updateValue();
					
					break;
				}
			}
			
			// With no tuner the bar is disabled for this opening; mTunerSource stays null, so
			// updateValue and setValue send no commands.
			if(mTunerSource == null){
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.notuner), Toast.LENGTH_LONG).show();
				mSeekBar.setEnabled(false);
			}
			
		}else{
			mMediaReady = false;
		}
	}

	
	private void updateValue(){
		Log.i(TAG, "updateValue");

		if(mHSTIready && mMediaReady){

			if(mTunerSource != null){

				//////// get max et min value of tuner //////////
				Command.CSVR cmdCSVR = new Command.CSVR();
				cmdCSVR.setSynchronous();
				mHSTI.send(cmdCSVR);


				Event.CSVR evtCSVR = (Event.CSVR) HSTIHelpers.getEventType(798716460, cmdCSVR);

				if(evtCSVR != null){
					mMin = evtCSVR.minLevel;
					mMax = evtCSVR.maxLevel;
					// Shifts the signed range so that the bar starts at 0: with min -10 and max
					// 10, the bar runs from 0 to 20.
					mSeekBar.setMax(Math.abs(mMax)+Math.abs(mMin));//Add min for ProgressBar 

					Log.i(TAG,"min : "+mMin);
					Log.i(TAG,"max : "+mMax);
				}else{
					Log.i(TAG,"No CSVR event");
				}


				//////// get value of tuner //////////
				Command.CGSV cmdCGSV = new Command.CGSV(new HSTIArgId(mTunerSource.getId()));
				cmdCGSV.setSynchronous();
				mHSTI.send(cmdCGSV);


				Event.CGSV evtCGSV = (Event.CGSV) HSTIHelpers.getEventType(1320045020, cmdCGSV);


				if(evtCGSV != null){
					Log.i(TAG,"vol : "+evtCGSV.Volume);
					// The same shift applies to the current value: a volume of -3 with min -10
					// shows as 7.
					mSeekBar.setProgress(evtCGSV.Volume+Math.abs(mMin));

				}else{
					Log.i(TAG,"No CGSV event");
				}

			}

		}
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		Log.i(TAG, "onDialogClosed"+positiveResult);


		if(positiveResult){
			setValue(mSeekBar.getProgress());
		}
		// Removes the observer added in onBindDialogView, whether or not the change was accepted.
		mMediaManager.deleteManagerObserver(this);

		super.onDialogClosed(positiveResult);
	}



	private void setValue(int value){
		Log.i(TAG, "set value: "+value);
		
		// Reverses the shift made in updateValue: position 7 with min -10 gives -3, the value sent
		// to the tuner.
		int val = value - Math.abs(mMin);

		Log.i(TAG, "calculated set value: "+val);
		
		if(mHSTIready && mMediaReady){

			if(mTunerSource != null){

				////// set tuner value ///////
				Command.CSSV cmdCSSV = new Command.CSSV(new HSTIArgId(mTunerSource.getId()), val);
				cmdCSSV.setSynchronous();//send synchronously
				mHSTI.send(cmdCSSV);
			}
		}

	}
}
