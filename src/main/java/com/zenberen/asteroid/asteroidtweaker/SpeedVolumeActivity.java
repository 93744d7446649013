/*
 * Edits a list of speed-to-volume steps and stores them in preferences; each step is a
 * SpeedVolumeBar added to the main_speedbar_screen layout. On create it loads the saved steps, or
 * five default steps when the stored count is 0. The options menu adds a step, removes the last
 * one, or resets to the defaults. Changes are written only when the back key is pressed.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.helpers.SpeedVolumeBar;

import java.util.ArrayList;

public class SpeedVolumeActivity extends Activity{
	
	private static final String TAG = "Funky - SpeedVolumeActivity";
	private PreferenceManager mPrefs;

	
	/**
	 * Mirrors the bars in the layout in the same order. A bar's volume id equals its index,
	 * because bars are appended with the current size as their id and only ever removed from the
	 * end.
	 */
	ArrayList<SpeedVolumeBar> mSpeedBarList = new ArrayList<SpeedVolumeBar>();
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_volume);

		mPrefs = new PreferenceManager(getApplicationContext());
		
		
		// A stored count of 0, or no stored count at all, loads the defaults instead of reading
		// saved steps.
		if(mPrefs.getInt("volumeLenghtRamp", 0) == 0){
			addDefaultSpeedBars();
		}else{
			initSpeedBars();
		}
		
		
		
	}
	
	
	/**
	 * Five steps of speed limit and volume level, from speed 50 with volume 1 up to speed 150 with
	 * volume 5.
	 */
	private void addDefaultSpeedBars(){
		Log.i(TAG,"default bars");
		
		/* default test values */
		
		addSpeedBar(50, 1);
		addSpeedBar(90, 2);
		addSpeedBar(110, 3);
		addSpeedBar(120, 4);
		addSpeedBar(150, 5);
	}
	
	
	private void initSpeedBars(){
		Log.i(TAG,"initSpeedBars");
		
		int ramps = mPrefs.getInt("volumeLenghtRamp", 0);
		
		mSpeedBarList.ensureCapacity(ramps);
		
		for(int i=0;i<ramps;i++){
			// Step i reads its speed from volumeLimit+i and its volume from volumeRamp+i, the same
			// keys that save writes.
			addSpeedBar(mPrefs.getInt("volumeLimit"+i, 0), mPrefs.getInt("volumeRamp"+i, 0));
		}
		
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.addstep));
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.removestep));
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.resetsteps));
		
		return super.onCreateOptionsMenu(menu);

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG,"onOptionsItemSelected : "+item.getItemId());
		
		if(item.getItemId() == 0){//add
			// The new step gets -1 for both speed and volume; if its speed is still negative when
			// saving, save stores nothing.
			addSpeedBar(-1,-1);
		}else if(item.getItemId() == 1){//remove
			removeSpeedBar();
		}else if(item.getItemId() == 2){//reset
			// The default steps replace the current ones; like any edit, they are saved on back.
			while(mSpeedBarList.size() >0){
				removeSpeedBar();
			}
			addDefaultSpeedBars();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	private void removeSpeedBar(){
		Log.i(TAG,"removeSpeedBar : "+mSpeedBarList.size());
		
		if(mSpeedBarList.size() >0){
			SpeedVolumeBar sb = mSpeedBarList.remove(mSpeedBarList.size()-1);
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.main_speedbar_screen);
			layout.removeView(sb);
		}
		
	}
	
	
	/**
	 * Add a speed volume bar in the linear layout
	 */
	private void addSpeedBar(int speed,int volume){
		Log.i(TAG,"addSpeedBar : "+speed+" "+volume);
		
	
		
		SpeedVolumeBar vb = new SpeedVolumeBar(this);
		

		vb.setVolumeId(mSpeedBarList.size());
		vb.setSpeed(speed);
		vb.setVolume(volume);

		mSpeedBarList.add(vb);
		

		LinearLayout layout = (LinearLayout) findViewById(R.id.main_speedbar_screen);

		layout.addView(vb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG,"onKeyDown:"+keyCode);
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			save();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	
	
	private void save(){
		Log.i(TAG,"saving");

		SharedPreferences.Editor edit = mPrefs.edit();

		// The count goes under the key that onCreate checks; every put stays pending in the editor
		// until the commit below.
		edit.putInt("volumeLenghtRamp", mSpeedBarList.size());

		for(SpeedVolumeBar sb:mSpeedBarList){
			int speedVal = sb.getSpeedValue();

			// A single bar with a negative speed ends save before the commit, so none of the
			// pending values are stored and no toast is shown.
			if(speedVal<0){
				/* error */
				return;
			}

			edit.putInt("volumeRamp"+sb.getVolumeId(), sb.getVolumeValue());
			edit.putInt("volumeLimit"+sb.getVolumeId(), speedVal);

		}

		Log.i(TAG,"commit");
		Toast.makeText(this, getString(R.string.modifsaved), Toast.LENGTH_SHORT).show();
		edit.commit();
	}	
	
	

}
