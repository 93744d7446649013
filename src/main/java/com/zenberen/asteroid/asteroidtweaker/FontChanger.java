/*
 * Swaps the system DroidSans regular and bold fonts using root shell commands, then reboots.
 * Before any swap it keeps ".original" copies in /system/fonts, made only once, so they hold the
 * first fonts seen. Choosing the old font first extracts the app's "fonts" assets into a private
 * directory and installs them from there. The other choice copies the .original backups back.
 * /system is remounted read-write only for these copies and set read-only again before the reboot.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.helpers.ExtinctionHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FontChanger {
	private static final String TAG = "FontChanger";

	public static void applyOldFont(Context context,boolean oldOne) {
		Log.i(TAG,"applyOldFont:"+oldOne);
		Root root = Root.getRoot(context);
		// The same private directory copyAssets fills, so the assets must be named DroidSans.ttf
		// and DroidSans-Bold.ttf.
		String temppath = context.getDir("fonts", 0).getAbsolutePath()+"/";
		if (oldOne)
			copyAssets(context);
		
		if (root.isReady() && root.allowed()) {
			root.exec("mount -o rw,remount /system /system");
			File fileOriginal, fileOriginalBold;
			fileOriginal = new File("/system/fonts/DroidSans.ttf.original");
			fileOriginalBold = new File("/system/fonts/DroidSans-Bold.ttf.original");
			
			if (!fileOriginal.exists())
				root.exec("cp /system/fonts/DroidSans.ttf /system/fonts/DroidSans.ttf.original");
			
			if (!fileOriginalBold.exists())
				root.exec("cp /system/fonts/DroidSans-Bold.ttf /system/fonts/DroidSans-Bold.ttf.original");
			
			if (oldOne) {
				root.exec("cp "+temppath+"DroidSans.ttf /system/fonts/DroidSans.ttf");
				root.exec("cp "+temppath+"DroidSans-Bold.ttf /system/fonts/DroidSans-Bold.ttf");
			} else {
				root.exec("cp /system/fonts/DroidSans.ttf.original /system/fonts/DroidSans.ttf");
				root.exec("cp /system/fonts/DroidSans-Bold.ttf.original /system/fonts/DroidSans-Bold.ttf");
			}
			// Flushes the copied files to storage before /system goes back to read-only and the
			// device reboots.
			root.exec("sync");
			root.exec("mount -o ro,remount /system /system");
	
				// The reboot is reached only when root was ready and allowed.
				ExtinctionHelper.reboot(context,true,null);

		} else {
			Log.e(TAG,"applyButton : not ready or not allowed");
			Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Copies each entry under assets/fonts into the private "fonts" directory, overwriting files
	 * of the same name. A failed copy is logged and the loop moves on, so true means the list was
	 * read, not that every file copied.
	 */
	private static boolean copyAssets(Context context) {
		Log.i(TAG,"copyAssets");
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		try {
			files = assetManager.list("fonts");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
			return false;
		}
		for (String filename : files) {
			Log.i(TAG,"copyAssets:"+filename);
			InputStream in = null;
			OutputStream out = null;

			try {
				in = assetManager.open("fonts/" + filename);
				File outFile = new File(context.getDir("fonts", 0), filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + filename, e);
			}
		}
		Log.i(TAG,"copyAssets OK");

		return true;
	}


	/**
	 * Moves data in chunks of up to 1024 bytes until read returns -1; callers close both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
