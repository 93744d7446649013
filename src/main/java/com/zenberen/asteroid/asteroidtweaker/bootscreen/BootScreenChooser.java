/*
 * Lists boot animation archives found in "bootanimations" folders on USB disks, marks the one
 * currently installed, and lets the user install, preview or revert. On create it broadcasts get;
 * when that ordered broadcast completes, the MD5 of the first 500 bytes of the cache copy is
 * compared with that of each listed file to check the matching row. Tapping a row copies the
 * archive into the cache slot and broadcasts change. Menu items broadcast start for a preview or
 * remove to revert. mTestRunning tracks the preview so that back, pause and destroy send stop.
 */
package com.zenberen.asteroid.asteroidtweaker.bootscreen;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.R;
import com.zenberen.asteroid.asteroidtweaker.helpers.USBHelper;
import com.zenberen.asteroid.asteroidtweaker.helpers.ViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class BootScreenChooser extends ListActivity implements
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "Funky - "
            + BootScreenChooser.class.getSimpleName();

    /**
     * The same cache slot the receiver reads on change and writes on get.
     */
    private static final String BOOT_ANIMATION_LOCATION = "/cache/bootanimation.zip";

    /**
     * Starts as a zero-length array so toArray has a typed array to fill; it stays empty when
     * nothing is found.
     */
    private String[] mAnimations = {};

    /**
     * Only the last existing directory seen in the scan is kept, and every row name is resolved
     * against it when copying and comparing.
     */
    private File mAnimationDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser);

        // seek all animation files
        ArrayList<File> usbDisks = USBHelper.getUSBDisk();
        ArrayList<String> animationlist = new ArrayList<>();
        for (File f : usbDisks) {
            // For a disk at /mnt/usb this checks /mnt/usb/bootanimations.
            File dir = new File(f.getAbsolutePath() + "/bootanimations");
            if (dir.exists()) {
                mAnimationDir = dir;
                if (!mAnimationDir.canRead()) {
                    Log.e(TAG, mAnimationDir.getAbsolutePath() + " not readable");
                    Toast.makeText(this, getString(R.string.bootanim_not_readable),
                            Toast.LENGTH_LONG).show();
                } else if (!mAnimationDir.isDirectory()) {
                    Log.e(TAG, mAnimationDir.getAbsolutePath()
                            + " not directory");
                    Toast.makeText(this, getString(R.string.bootanim_not_dir),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Keeps bare names, not paths, of any entry containing ".zip" anywhere, so
                    // "a.zip.bak" is listed too.
                    animationlist.addAll(Arrays.asList(mAnimationDir.list(new FilenameFilter() {
                        public boolean accept(File dir, String filename) {
                            return filename.contains(".zip");
                        }
                    })));
                }
            }
        }
        // With a non-empty list toArray allocates a new array of the list's size; with an empty
        // list it returns the same empty array.
        mAnimations = animationlist.toArray(mAnimations);

        // With no archives, a help dialog is shown and cancelling or pressing OK finishes the
        // activity; no adapter is ever set.
        if (mAnimations == null || mAnimations.length == 0) {
            Log.e(TAG, "no anims");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bootanim_not_found));
            builder.setView(
                    ViewHelper.getViewMessageForDialog(this, getString(R.string.bootanim_help)),
                    10,10,10,10);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    BootScreenChooser.this.finish();
                }
            });
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BootScreenChooser.this.finish();

                        }
                    });
            builder.show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bootanim_found));
            builder.setMessage(getString(R.string.bootanim_found_help));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

            Log.i(TAG, "list of files");
            for (String a : mAnimations) {
                Log.i(TAG, a);
            }
            // get the current boot anim
            sendOrderedBroadcast(new Intent("com.zenberen.bootchanger.get"), null,
                 new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "getter finished");
                        int id = findCurrentAnimation(mAnimations,
                                BOOT_ANIMATION_LOCATION);
                        Log.i(TAG, "current id:" + id);
                        // -1 means there is no cache copy or no match, and then no row is checked.
                        if (id >= 0) {
                            getListView().setItemChecked(id, true);
                            setSelection(id);
                        }

                    }
                 }, null, 0, null, null);

            // The single-choice row layout is what makes setItemChecked show a checked radio
            // button.
            setListAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_single_choice,
                    mAnimations));

            ListView lc = getListView();
            // The listener returns false, so long presses are not consumed.
            lc.setOnItemLongClickListener(this);
            lc.setItemsCanFocus(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKey :" + keyCode + " runnign:" + mTestRunning);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // During a preview the first back press only stops the animation and keeps the
            // activity open; the next one goes to the default handling.
            if (mTestRunning) {
                stopBootAnim();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // onMenuItemSelected dispatches on these ids: Menu.FIRST starts a preview, Menu.FIRST + 1
        // restores the original.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getString(R.string.testbootanim));
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE,
                getString(R.string.originalbootanim));

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (item.getItemId() == Menu.FIRST)
            startBootAnim();
        else if (item.getItemId() == Menu.FIRST + 1)
            originalAnimation();
        else
            Log.w(TAG, "Unknown feature:" + featureId);

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Set by startBootAnim and cleared by stopBootAnim; it decides whether a stop broadcast is
     * needed.
     */
    protected boolean mTestRunning;

    private void stopBootAnim() {


        // Both onPause and onDestroy call this; clearing the flag means only the first call sends
        // stop.
        if (mTestRunning)
            sendBroadcast(new Intent("com.zenberen.bootchanger.stop"));
        mTestRunning = false;

    }

    private void startBootAnim() {
        mTestRunning = true;
        sendBroadcast(new Intent("com.zenberen.bootchanger.start"));
    }

    /**
     * remove deletes only the /data/misc copy; the cache slot and link are left as they are, and
     * the activity closes at once.
     */
    private void originalAnimation() {
        Log.i(TAG, "Use original one");
        sendBroadcast(new Intent("com.zenberen.bootchanger.remove"));
        finish();
    }

    @Override
    protected void onPause() {

        stopBootAnim();
        super.onPause();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
                                   long id) {

        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // Guards against positions outside mAnimations before indexing it.
        if (position >= mAnimations.length || position < 0) {
            Log.e(TAG, "invalid position :" + position);
            return;
        }

        Log.i(TAG, "item : " + mAnimations[position] + "selected");
        // Overwrites the cache slot; the change broadcast then makes the receiver copy it to the
        // system location.
        boolean ok = copyFile(
                mAnimationDir.getAbsolutePath() + "/" + mAnimations[position],
                BOOT_ANIMATION_LOCATION);

        if (!ok)
            Toast.makeText(this, getString(R.string.bootanim_found_failed),
                    Toast.LENGTH_LONG).show();
        else
            sendBroadcast(new Intent("com.zenberen.bootchanger.change"));
    }

    @Override
    protected void onDestroy() {

        stopBootAnim();
        super.onDestroy();
    }

    /**
     * Same copy loop as the receiver's, without creating the file or changing its permissions
     * first; true only after the whole file is written and flushed.
     */
    private boolean copyFile(String src, String dest) {

        OutputStream out = null;
        InputStream in = null;

        try {
            out = new FileOutputStream(dest);
            in = new FileInputStream(src);

            // Transfer bytes from in to out
            byte[] buf = new byte[500];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Returns a buffer holding the first length bytes, or null if the file cannot be opened, an IO
     * error occurs, or the single read returns fewer bytes; a file shorter than 500 bytes
     * therefore never matches.
     */
    private byte[] getBeginningOfFile(String file, int length) {
        InputStream in = null;

        byte[] buf = new byte[length];

        try {

            in = new FileInputStream(file);
            in.available();
            int lenghtread = in.read(buf, 0, length);
            Log.v(TAG, "read:" + lenghtread);
            if (lenghtread == length)
                return buf;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of the first listed file whose leading 500 bytes hash the same as
     * currentFile's, else -1. Only the prefix is compared, so two archives that share their first
     * 500 bytes both match and the earlier one wins.
     */
    private int findCurrentAnimation(String[] animations, String currentFile) {

        // compare MD5 digests of the first bytes of each file
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] current = getBeginningOfFile(currentFile, 500);
        if (current != null) {
            // MD5 yields 16 bytes for every input, so the byte loop below compares arrays of equal
            // length; digest resets md, which lets it be reused for each file.
            current = md.digest(current);
        } else {
            Log.w(TAG, "No current file");
            return -1;
        }

        for (int it = 0; it < animations.length; it++) {
            // Files that cannot be read or are shorter than 500 bytes return null and are skipped.
            byte[] buff = getBeginningOfFile(mAnimationDir + "/" + animations[it], 500);
            if (buff != null) {
                buff = md.digest(buff);
                boolean found = true;
                for (int i = 0; i < buff.length; i++) {
                    // One differing byte is enough to reject this file and move to the next.
                    if (buff[i] != current[i]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    Log.w(TAG, "Found! ");
                    return it;
                } else {
                    Log.w(TAG, "not Found! ");
                }
            }
        }

        return -1;

    }

}
