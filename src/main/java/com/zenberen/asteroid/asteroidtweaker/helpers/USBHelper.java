/*
 * Finds USB disks by reading /proc/mounts for devices under /tmp/udev/dev/sd and returning their
 * mount points as Files. startListiningUSB takes a first snapshot, then watches /tmp/udev/dev/ for
 * created or deleted entries. On each sd event it rescans, compares the result with the snapshot
 * and posts added and removed disks through a Handler, so the listener runs on the looper of the
 * thread that called start. stopListiningUSB only stops the observer, so start must have run
 * first.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class USBHelper {
    protected final static boolean DEBUG = false;
    private static final String TAG = "Funky - USBHelper";

    private FileObserver mFileObserver;
    /**
     * Result of the last scan; it is replaced whole after each event, so the next comparison uses
     * it.
     */
    private ArrayList<File> mUSBDisk;
    private Handler mHandler;
    private static final int USB_ADD_MSG = 0;
    private static final int USB_DEL_MSG = 1;

    private USBListener mListener;


    public interface USBListener {
        void onUSBPlugged(File file);
        void onUSBUnPlugged(File file);
    }

    public void startListiningUSB(final USBListener listener, final boolean needRead) {
        mListener = listener;
        mHandler = new Handler(){
            @Override
            public void dispatchMessage(Message msg) {
                // Because dispatchMessage is overridden, the listener is called here on the
                // Handler's looper thread for each message, before the default handling.
                if (mListener != null && msg.what == USB_ADD_MSG) {
                    mListener.onUSBPlugged((File) msg.obj);
                } else if (mListener != null && msg.what == USB_DEL_MSG) {
                    mListener.onUSBUnPlugged((File) msg.obj);
                }
                super.dispatchMessage(msg);
            }
        };

        mFileObserver = new FileObserver("/tmp/udev/dev/", FileObserver.CREATE | FileObserver.DELETE) {

            @Override
            public void onEvent(int event, String path) {
                // Events with no name, or for entries whose names do not start with sd, cause no
                // rescan.
                if (path == null)
                    return;
                if (!path.startsWith("sd"))
                    return;
                // Blocks the observer thread for one second before rescanning, so a mount made
                // within that second after the node appears is included.
                SystemClock.sleep(1000);
                ArrayList<File> usbDisk = getUSBDisk(needRead);

                // find new usb disk
                for(File f: usbDisk){
                    // contains relies on File.equals, which compares paths, so a disk remounted at
                    // the same path between two scans gives no event.
                    if (!mUSBDisk.contains(f)) {
                        Log.i(TAG, "USB added! " + f.getAbsolutePath());
                        mHandler.sendMessage(mHandler.obtainMessage(USB_ADD_MSG, f));
                    }
                }

                // find delete usb disk
                for(File f: mUSBDisk){
                    if (!usbDisk.contains(f)) {
                        Log.w(TAG, "USB removed! " + f.getAbsolutePath());
                        mHandler.sendMessage(mHandler.obtainMessage(USB_DEL_MSG, f));
                    }
                }
                mUSBDisk = usbDisk;
            }
        };
        // The snapshot is taken before watching starts, so disks that are already mounted are
        // never reported as added.
        mUSBDisk = getUSBDisk(needRead);
        mFileObserver.startWatching();
    }

    public void stopListiningUSB() {
        mFileObserver.stopWatching();
    }

    /**
     * Check if a file exist and is readable
     *
     * @param filename file to check
     * @return the File or null if it is not a file or if it is not readable
     */
    private static File checkFileExist(String filename) {
        File file = new File(filename);
        if (!file.exists() || !file.isFile() || !file.canRead())
            return null;
        return file;
    }

    public static ArrayList<File> getUSBDisk(){
        return getUSBDisk(true);
    }
    public static ArrayList<File> getUSBDisk(boolean needRead) {
        Log.i(TAG, "checkUSBFile");
        FileInputStream fstream = null;
        BufferedReader br = null;
        File mounts = checkFileExist("/proc/mounts");
        ArrayList<File> disks = new ArrayList<File>();
        if (mounts != null) {
            try {
                fstream = new FileInputStream(mounts);
                br = new BufferedReader(new InputStreamReader(fstream));
                String strLine;
                // Read File Line By Line
                while ((strLine = br.readLine()) != null) {
                    if (strLine.startsWith("/tmp/udev/dev/sd")) {
                        // A mounts line reads device, mount point, type and options; the mount
                        // point is the text between the first and second space. For example,
                        // "/tmp/udev/dev/sda1 /mnt/usb vfat rw 0 0" yields /mnt/usb.
                        int posStart = strLine.indexOf(' ') + 1;
                        int posEnd = strLine.indexOf(' ', posStart);
                        String path = strLine.substring(posStart, posEnd);
                        Log.w(TAG, "USB key is plugged at " + path);
                        File file = new File(path);
                        // With needRead false, an existing mount point is enough; with true, it
                        // must also be readable by this process.
                        if (file.exists() && (!needRead || (needRead && file.canRead()))) {
                            disks.add(file);
                        } else {
                            Log.w(TAG, "Cannot access to USB Key:" + path + " " + file.exists() + " " + file.canRead());
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Errors while closing are ignored. An IO error partway through still returns the
                // disks found before it.
                try {
                    if (br != null) br.close();
                    if (fstream != null) fstream.close();
                } catch (IOException e) {

                }
            }
        } else {
            Log.e(TAG, "cannot access to mounts file");
        }
        return disks;
    }
}
