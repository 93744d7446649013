/*
 * A SeekBar dialog preference that sets the hibernation delay in minutes. It exchanges the delay
 * with a service over the socket /dev/socket/extinction through AsteroidCom: command 0 reads it,
 * command 1 writes it, and both carry milliseconds (minutes × 60000). Opening the dialog adds a
 * label and loads the current value; confirming stores the chosen one. When isUpdateNeeded finds a
 * binary copy missing in /system/xbin, setValue first installs the bundled binary as root,
 * restarts extinctionSvc, sends the value and reboots. isUpdateNeeded knows only products
 * "fidji"/"rnb5" on versions "2.1" or "2.3.38"; for any other it shows "Incompatible" and answers
 * false.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.preference.SeekBarDialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.ExtinctionHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;
import com.renrinix.asteroid.asteroidCom.AsteroidCom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class HibernationPreference extends SeekBarDialogPreference {
	private static final int	SET_VALUE_CMD	= 1;
	private static final int	GET_VALUE_CMD	= 0;
	private static final String	TAG				= "Funky - TunerVolumePreference";
	/**
	 * Milliseconds per minute; it converts the service's value to minutes and back.
	 */
	private static final int	MINUTE			= 60000;
	/**
	 * Minutes shown when no value can be read or a binary install is still pending.
	 */
	private static final int	DEFAULT_VALUE	= 10;
	private SeekBar				mSeekBar;
	private TextView			mTextView;
	private Root				mRoot;
	
	public HibernationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRoot = Root.getRoot(context);
	}

	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// A new label is made on each bind and added to the dialog's root view, which the cast
		// requires to be a LinearLayout.
		mTextView = new TextView(getContext());
		
		
		LinearLayout layout = (LinearLayout)view;
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mTextView.setPadding(10, 0, 10, 30);
				
		layout.addView(mTextView);
		layout.postInvalidate();
		
		mSeekBar = getSeekBar(view);
		
		// The range is 0–599 minutes on "2.3" firmware and 0–299 on every other version.
		if (OTAHelper.getProductVersion().startsWith("2.3"))
			mSeekBar.setMax(599);
		else
			mSeekBar.setMax(299);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.i(TAG, "Progress Changed:"+progress);
				// Example: progress 45 shows "45 min.", and 135 shows "2h 15 min." (135/60 = 2,
				// 135%60 = 15). The red battery warning appears only above 300, which the bar can
				// reach only on "2.3" firmware.
				if (progress < 60) {
					mTextView.setText(progress + " min.");
				} else {
					mTextView.setText((progress / 60)+"h "+(progress % 60)+ " min.");
				}
				if (progress > 300) {
					//Warn the user
					mTextView.setTextColor(Color.RED);
					mTextView.setText(mTextView.getText() + "\n"+seekBar.getResources().getString(R.string.warning_battery));
				} else
					mTextView.setTextColor(Color.WHITE);
					

				mTextView.setGravity(Gravity.CENTER);
			}
		});
		// Called after the listener is attached, so setting the progress can also fill in the
		// label.
		updateValue();
		
	}
	
	private void updateValue() {
		Log.i(TAG,"updateValue");
		// The service is asked only when no install is pending; otherwise the bar starts at
		// DEFAULT_VALUE.
		if (!isUpdateNeeded(getContext())) {
			mSeekBar.setProgress(ConnectAndGet(getContext()));
		} else {
			mSeekBar.setProgress(DEFAULT_VALUE);
		}
	}

	protected void onDialogClosed(boolean positiveResult) {
		Log.i(TAG, "onDialogClosed" + positiveResult);
		if (positiveResult) {
			int value = mSeekBar.getProgress();
			// Confirmed values of 0–2 are raised to 3 before sending.
			if (value < 3) //3 min is the minimum
				value = 3;
			setValue(value);
		}
		super.onDialogClosed(positiveResult);
	}
	
	/**
	 * Example: "fidji" on "2.1.x" checks /system/xbin/fidjitb.original and fidjitb.2.1, and
	 * returns true if either is missing. The version-tagged copy therefore marks that the bundled
	 * binary has been installed.
	 */
	public static boolean isUpdateNeeded(Context context) {
		boolean updateNeeded=false;
		
		String filepath = "/system/xbin/";
		String binaryName;
		if (Build.PRODUCT.equals("fidji")) {
			binaryName = "fidjitb";
		} else if (Build.PRODUCT.equals("rnb5")) {
			binaryName = "rnb5tb";
		} else {
			Toast.makeText(context,"Incompatible", Toast.LENGTH_SHORT).show();
			return updateNeeded;
		}
		File file = null;
		File fileOriginal;
		
		fileOriginal = new File(filepath+binaryName+".original");
		if (OTAHelper.getProductVersion().startsWith("2.3.38")) {
			file = new File(filepath+binaryName+".2.3-2");
		} else if (OTAHelper.getProductVersion().startsWith("2.1")) {
			file = new File(filepath+binaryName+".2.1");
		} else {
			Toast.makeText(context,"Incompatible", Toast.LENGTH_SHORT).show();
			return updateNeeded;
		}
		if (!fileOriginal.exists() || !file.exists()) {
			updateNeeded = true;
		}
		
		return updateNeeded;
	}
	
	/**
	 * If an install is needed, it copies the bundled binary over the device one, keeping backups,
	 * and then sends the value and reboots. If not, it only sends the value.
	 */
	private void setValue(int value) {
		Log.i(TAG,"set value: "+value);
		if (isUpdateNeeded(getContext())) {
			String binaryName = null;
			String filepath = "/system/xbin/";
			String temppath = getContext().getDir("assets", 0).getAbsolutePath()+"/";

			if (Build.PRODUCT.equals("fidji"))
				binaryName = "fidjitb";
			else if (Build.PRODUCT.equals("rnb5"))
				binaryName = "rnb5tb";
			
			File fileOriginal, file = null;
			
			fileOriginal = new File(filepath+binaryName+".original");
			if (OTAHelper.getProductVersion().startsWith("2.3.38"))
				file = new File(filepath+binaryName+".2.3-2");
			else if (OTAHelper.getProductVersion().startsWith("2.1"))
				file = new File(filepath+binaryName+".2.1");
			
			Log.w(TAG,"Binary need to be change");
			// copyAssets fills the private "assets" directory; the install goes ahead only if a
			// file named for this product ended up there.
			if (copyAssets() && new File(temppath+binaryName).exists()) {
				if (mRoot.isReady() && mRoot.allowed()) {
					mRoot.exec("mount -o rw,remount /system /system");
					if (!fileOriginal.exists())
						mRoot.exec("cp "+filepath+binaryName+" "+filepath+binaryName+".original");
					// Copying the bundled binary under the version-tagged name creates the marker
					// file that makes isUpdateNeeded return false from then on.
					if (!file.exists())
						if (OTAHelper.getProductVersion().startsWith("2.3.38"))
							mRoot.exec("cp "+temppath+binaryName+" "+filepath+binaryName+".2.3-2");
						else if (OTAHelper.getProductVersion().startsWith("2.1"))
							mRoot.exec("cp "+temppath+binaryName+" "+filepath+binaryName+".2.1");
											
					mRoot.exec("cp "+temppath+binaryName+" "+filepath+binaryName);
					// The new binary gets its permissions and capabilities before /system is made
					// read-only again and the service is restarted. The 200 ms and 1000 ms pauses
					// come between stop, start and the first connection.
					mRoot.exec("chmod 777 "+filepath+binaryName);
					mRoot.exec("capchecker -all "+filepath+binaryName);
					mRoot.exec("sync");
					mRoot.exec("mount -o ro,remount /system /system");
					mRoot.exec("stop extinctionSvc");
					SystemClock.sleep(200);
					mRoot.exec("start extinctionSvc");
					SystemClock.sleep(1000);
					ConnectAndSend(value,getContext());
					ExtinctionHelper.reboot(getContext(),true,null);
					
				} else {
					Log.e(TAG,"applyButton : not ready or not allowed");
					Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.e(TAG,"No binary available:"+temppath+binaryName);
				Toast.makeText(getContext(), "Failed", Toast.LENGTH_SHORT).show();
			}
		} else {
			// With no install needed, it logs the value the service currently holds and then sends
			// the new one.
			Log.i(TAG, ""+ConnectAndGet(getContext()));
			//Connect and send the command:
			ConnectAndSend(value,getContext());
		}
	}

	/**
	 * Converts the service's milliseconds to whole minutes by integer division: 600000 becomes 10,
	 * and 659999 also becomes 10. On any failure it returns DEFAULT_VALUE. Once connected, every
	 * path closes the connection.
	 */
	public static int ConnectAndGet(Context context) {
		Log.i(TAG,"ConnectAndGet");
		int result = DEFAULT_VALUE;
		AsteroidCom comlib = new AsteroidCom();

		comlib.init("/dev/socket/extinction");
		if (comlib.isConnected()) {   // Connection succeeded
			if (!comlib.sendEmptyCommand(GET_VALUE_CMD, null)) {
				Log.e(TAG,"Command cannot be sent");
				Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
				comlib.close();
			} else {
				Collection<Object> ans = comlib.getResponse(GET_VALUE_CMD);
				if (ans != null) {
					int val = AsteroidCom.getFirstInteger(ans);
					Log.i(TAG,"Value is:"+val);
					comlib.close();
					result = val/ MINUTE;
				} else {
					Log.e(TAG,"No answer");
					comlib.close();
				}
			}
		} else {
			Log.e(TAG,"sockect not ready");
			Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * Example: 15 minutes is sent as 900000. It returns true only when the command was sent and
	 * waits for no reply.
	 */
	public static boolean ConnectAndSend(int value, Context context) {
		Log.i(TAG,"ConnectAndSend");
		int commandValue = value*MINUTE;
		AsteroidCom comlib = new AsteroidCom();
		boolean result = false;

		comlib.init("/dev/socket/extinction");
		Log.i(TAG,"Sending Command with value:"+commandValue);
		if (comlib.isConnected()) { // Connection succeeded
			if (comlib.sendEmptyCommand(SET_VALUE_CMD, commandValue)) {
				comlib.close();
				result = true;
			} else {
				Log.e(TAG,"Command cannot be sent");
				Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
				comlib.close();
				result = false;
			}
		} else {
			Log.e(TAG,"sockect not ready");
			Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private boolean copyAssets() {
		Log.i(TAG,"copyAssets");
		AssetManager assetManager = getContext().getAssets();
		String[] files = null;
		try {
			files = assetManager.list("binaries");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
			return false;
		}
		for (String filename : files) {
			Log.i(TAG,"copyAssets:"+filename);
			// On "2.3" firmware the plain rnb5tb and fidjitb assets are skipped. Their "-2.3-2"
			// builds are written under the plain names instead, so the file setValue looks for is
			// the right build on either firmware.
			if ((filename.equals("rnb5tb") && OTAHelper.getProductVersion().startsWith("2.3")) || (filename.equals("fidjitb") && OTAHelper.getProductVersion().startsWith("2.3"))) { 
				Log.i(TAG," - ignored");
				
			} else {
				InputStream in = null;
				OutputStream out = null;

				String outfilename = filename;
				if (filename.equals("rnb5tb-2.3-2") && OTAHelper.getProductVersion().startsWith("2.3"))
					outfilename = "rnb5tb";
				if (filename.equals("fidjitb-2.3-2") && OTAHelper.getProductVersion().startsWith("2.3"))
					outfilename = "fidjitb";
				
				try {
					in = assetManager.open("binaries/" + filename);
					File outFile = new File(getContext().getDir("assets", 0), outfilename);
					out = new FileOutputStream(outFile);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} catch (IOException e) {
					Log.e("tag", "Failed to copy asset file: " + filename, e);
				}
			}
		}
		Log.i(TAG,"copyAssets OK");

		return true;
	}

	/**
	 * Same chunked copy as in FontChanger: up to 1024 bytes at a time until end of stream, with
	 * both streams left open.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
