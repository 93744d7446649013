/*
 * Abstract root-access API plus a factory that lazily creates one shared HSTIRoot, but only on
 * product versions starting 2.0. through 2.4. On any other version it shows a toast and returns
 * whatever instance is already stored, which is null if none was created.
 */
package com.zenberen.asteroid.asteroidtweaker.helpers;

import android.content.Context;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.OTA.OTAHelper;
import com.zenberen.asteroid.asteroidtweaker.R;

public abstract class Root {

    public interface RootListener {
        abstract void onRootReady(boolean booleanReady);
    }

    private static Root sHSTIRoot;

    /**
     *
     * @param context application context
     * @return HSTI Root object
     */
    public static synchronized Root getRoot(Context context) {
        // The version is fetched once per prefix tested; 2.3.1 passes the check, while 3.0.0 or
        // 1.9 shows the toast instead.
        if (!OTAHelper.getProductVersion().startsWith("2.4.")
                && !OTAHelper.getProductVersion().startsWith("2.3.")
                && !OTAHelper.getProductVersion().startsWith("2.2.")
                && !OTAHelper.getProductVersion().startsWith("2.1.")
                && !OTAHelper.getProductVersion().startsWith("2.0.")) {
            Toast.makeText(context, context.getString(R.string.need_root), Toast.LENGTH_SHORT).show();
        } else if (sHSTIRoot == null) {
            sHSTIRoot = new HSTIRoot(context);
        }
        return sHSTIRoot;
    }

    // rooting
    abstract public void addListener(RootListener l);

    abstract public void removeListener(RootListener l);

    abstract public void init(Context ctx);

    abstract public boolean allowed();

    abstract public boolean isReady();

    abstract public void exec(String command);

}
