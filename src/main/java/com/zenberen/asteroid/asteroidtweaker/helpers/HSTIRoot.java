/*
 * Implements Root on top of an HSTIInterface. The constructor registers for system events 2 and 3
 * and starts the interface. onSysEvt then sets or clears a ready flag as those events arrive and
 * tells every registered listener the new state. exec wraps a command string in a synchronous STEC
 * message and sends it. allowed and isReady both report the flag, and init does nothing.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.util.Log;

import com.renrinix.hsti.HSTIInterface;
import com.renrinix.hsti.SysListener;
import com.renrinix.hsti.generated.Command;
import com.renrinix.hsti.router.GenericSystemEvt;

import java.util.ArrayList;

public class HSTIRoot extends Root implements SysListener {

    private static final String TAG = "Funky - Root";
    private HSTIInterface mHSTI;
    private boolean mHSTIready;
    /**
     * Guarded by this object's lock in add, remove and the notify loop.
     */
    private ArrayList<RootListener> mListeners = new ArrayList<RootListener>();

    public HSTIRoot(Context ctx) {
        super();
        // Create a HSTIInterface
        mHSTI = new HSTIInterface("root", ctx);

        // We are interrested in the following system events
        mHSTI.registerSystemEvt(2, this);
        mHSTI.registerSystemEvt(3, this);

        // Start the interface
        mHSTI.startInternalInterface();
    }

    @Override
    public void init(Context ctx) {

    }

    @Override
    public synchronized void exec(String cmd) {
        Command.STEC stec = new Command.STEC(cmd);
        stec.setSynchronous();
        mHSTI.send(stec);
    }

    @Override
    public boolean allowed() {
        return mHSTIready;
    }

    @Override
    public void onSysEvt(GenericSystemEvt event) {
        Log.i(TAG, "onSysEvt");
        // The flag checks make each change fire once: event 2 while already ready, or event 3
        // while not ready, is ignored and listeners hear nothing.
        if ((event.getId() == 2) && !mHSTIready) {
            Log.i(TAG, "HSTISERVICE_HOSTCONNECTED");
            // We can now use the command we want
            mHSTIready = true;
            onRootReady();

        } else if ((event.getId() == 3) && mHSTIready) {
            // Use of commands is not possible in that case
            mHSTIready = false;
            onRootReady();

        }
    }

    private synchronized void onRootReady() {
        for (RootListener l : mListeners) {
            l.onRootReady(mHSTIready);
        }
    }

    @Override
    public synchronized void addListener(RootListener l) {
        mListeners.add(l);
    }

    @Override
    public synchronized void removeListener(RootListener l) {
        mListeners.remove(l);
    }

    @Override
    public boolean isReady() {
        return mHSTIready;

    }

}
