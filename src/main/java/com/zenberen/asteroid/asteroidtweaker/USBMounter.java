/*
 * Keeps a link under /mnt/obb for each USB disk while the MountUSB preference is on and root is
 * ready. Root readiness is passed through mHandler, which starts or stops monitoring only when the
 * preference is set. The preference listener starts or stops monitoring when the setting changes.
 * Starting links every disk already present, and after that links and unlinks disks as USBHelper
 * reports them.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenberen.asteroid.asteroidtweaker.helpers.Root;
import com.zenberen.asteroid.asteroidtweaker.helpers.USBHelper;

import java.io.File;
import java.util.ArrayList;

public class USBMounter implements USBHelper.USBListener,Root.RootListener{

	private String TAG = "Funky - USBMounter";
	private USBHelper mUSBHelper;
	private Root mRoot;

	private Handler mHandler = null;

	private PreferenceManager mPrefs;

	public USBMounter(Context ctx){
		// The Handler is bound to the looper of the thread that builds this object, so root
		// readiness is acted on there; what is 1 for ready and 0 otherwise.
		mHandler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				boolean enable = (msg.what == 1);

				if(mPrefs.getBoolean("MountUSB", false)){
					if(enable){
						start();
					}else{
						stop();
					}
				}
			}
		};

		mRoot = Root.getRoot(ctx);
		mRoot.init(ctx);
		mPrefs = new PreferenceManager(ctx);

		mRoot.addListener(this);
		if(mRoot.isReady())onRootReady(true);

		// mSettingsObserver is a field initializer, so it is already set when it is registered
		// here.
		mPrefs.registerOnSharedPreferenceChangeListener(mSettingsObserver);
	}

	private void start(){
		Log.i(TAG, "start");

		// A non-null helper means monitoring is already running, so repeated starts do nothing.
		if(mUSBHelper == null){
			/** first, list all already plugged usb */
			ArrayList<File> usbs = USBHelper.getUSBDisk(false);

			for(File file:usbs){
				Log.i(TAG,"USB : "+file.getAbsolutePath());
				mount(file);
			}

			/** now monitoring usb */
			mUSBHelper = new USBHelper();
			mUSBHelper.startListiningUSB(this,false);
		}

	}

	private void stop(){
		Log.i(TAG, "stop");

		if(mUSBHelper != null){
			// Stops monitoring only; links made earlier are left in place.
			mUSBHelper.stopListiningUSB();
			mUSBHelper = null;
		}



	}


	private SharedPreferences.OnSharedPreferenceChangeListener mSettingsObserver = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(key==null)Log.e(TAG,"KEY is NULL!");
			else{
				if(key.equals("MountUSB")){
					if(mPrefs.getBoolean("MountUSB", false)){
						start();
					}else{
						stop();
					}
				}
			}

		}
	};

	@Override
	public void onUSBPlugged(File file) {
		Log.i(TAG,"onUSBPlugged:"+file.getAbsolutePath());
		mount(file);
	}

	@Override
	public void onUSBUnPlugged(File file) {
		Log.i(TAG,"onUSBUnPlugged:"+file.getAbsolutePath());
		umount(file);
	}

	private void mount(File usb){
		if(mRoot.allowed()){
			// The link is named after the disk's last path element: a disk at /mnt/usb/sda1
			// becomes /mnt/obb/sda1.
			String cmd = "busybox ln -s "+usb.getAbsolutePath()+" /mnt/obb/"+usb.getName();

			Log.i(TAG,"mount:"+cmd);
			mRoot.exec(cmd);
		}
	}
	private void umount(File usb){
		if(mRoot.allowed()){
			Log.i(TAG,"UNmount:"+usb.getAbsolutePath());
			// Removes the link by the same name that mount gave it.
			mRoot.exec("rm /mnt/obb/"+usb.getName());
		}
	}

	@Override
	public void onRootReady(boolean isReady) {
		Log.i(TAG,"onRootReady");
		mHandler.sendEmptyMessage(isReady?1:0);
	}

}
