/*
 * Runs the update check for the app. check decides whether a request may go out, builds the query
 * from the device model, zone, serial, product version and app version, and hands it to a new
 * OTAChecker, which calls back into this object. The callbacks show toasts only when the check was
 * forced. They post a notification when the server offers a newer major.minor version. They store
 * the time of the last completed check in the "updateChecker" preferences, which limits unforced
 * checks to one per day.
 */
package com.zenberen.asteroid.asteroidtweaker.OTA;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.PreferenceManager;
import com.zenberen.asteroid.asteroidtweaker.R;

import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OTACheckerLoop implements OTAChecker.OTACheckerClient {
	private static final String TAG = "Funky - OTACheckerLoop";

	// Minimum time between 2 check in ms, 24h= 24*60*60*1000
	private static final long MINIMUM_DELAY = 24*60*60*1000;
	
	/**
	 * VERSION_KEY holds the baseline that offered updates are compared against; when it is absent,
	 * the app version is used instead.
	 */
	private static final String VERSION_KEY = "lastUpdateChecked";
	private static final String LAST_CHECK_KEY = "lastCheckedTime";

	private String mAppVersion = "8.8.8";
	
	private String mUpdateScriptUrl = "https://updates.example/asteroid/OTA/update.php";

	private Context mContext;
	/**
	 * Set on every check call, even one refused as pending or too soon, and read by the callbacks
	 * to decide whether to show toasts.
	 */
	private boolean mForce;	

	private NotificationManager mNotificationManager;
	private PreferenceManager mPref;

	private String mCurrentVersion;
	private String mCurrentZone;

	private OTAChecker mOTAChecker = null;
	
	public OTACheckerLoop(Context ctx){
		Log.i(TAG,"OTACheckerLoop");
		mAppVersion = OTAHelper.getAppversion(ctx);
		mContext = ctx;
		mCurrentVersion = OTAHelper.getProductVersion();
		mCurrentZone = OTAHelper.getProductZone();

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mPref = new PreferenceManager(ctx, "updateChecker");
		// A stored "updateScriptUrl" entry replaces the built-in server address.
		mUpdateScriptUrl = mPref.getString("updateScriptUrl", mUpdateScriptUrl);
	}

	public void check(boolean force){
		Log.i(TAG,"CheckUpdate force: "+force);
		mForce = force;
		// Without both a product version and a zone, no request is sent and nothing is reported.
		if (mCurrentVersion != null && mCurrentZone != null) {
		    if (mOTAChecker != null && mOTAChecker.mRequestPending) {
		        Log.i(TAG,"Request already pending");
		    }
    		else if(mPref.getLong(LAST_CHECK_KEY, 0) + MINIMUM_DELAY >= System.currentTimeMillis() && !force) {
    			Log.i(TAG,"Too short between 2 check:"+(mPref.getLong(LAST_CHECK_KEY, 0))+"/"+System.currentTimeMillis());
    		} else {
    			// The OTAChecker constructor starts the request at once. With no network it calls
    			// noNetworkError before mOTAChecker is assigned.
    			mOTAChecker = new OTAChecker(this, mContext, mUpdateScriptUrl + "?getversion&product=" + URLEncoder.encode(Build.MODEL)
    					+ "&zone=" + mCurrentZone + "&serialNo=" +Build.SERIAL + "&version=" + mCurrentVersion + "&appversion=" + mAppVersion);
    		}
		}
	}

	public void startDL(String uri){
		// Fetched by whatever views the address, as from the new-version notification.
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	@Override
	public void noNetworkError() {
		// Network errors leave LAST_CHECK_KEY untouched, so the next check may run at once.
		if(mForce){
			Toast.makeText(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void networkError() {
		if(mForce){
			Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Nothing is stored, so after a malformed reply the next unforced check is not held back.
	 */
	@Override
	public void UnknownError() {
	}

	@Override
	public void invalidRqsterror() {
		// A request the server rejects is handled like an up-to-date answer: it stamps the check
		// time and starts a new 24-hour wait.
		upToDate();
	}

	@Override
	public void newUpdate(String newVersionNumber, String newVersionURL, String newVersionMD5, String newVersionFactory, long newVersionSize) {
		int oldVersionMajor = 0;
		int oldVersionMinor = 0;
		int newVersionMajor = 0;
		int newVersionMinor = 0;
		String lastUpdateChecked = mPref.getString(VERSION_KEY, null);
		try {
			// Only the first two dot-separated fields of the baseline are compared, so "2.3.1"
			// counts as 2.3.
			if(lastUpdateChecked == null) lastUpdateChecked = mAppVersion;
			StringTokenizer strtok_oldVers = new StringTokenizer(lastUpdateChecked, ".");
			oldVersionMajor = Integer.parseInt(strtok_oldVers.nextToken());
			oldVersionMinor = Integer.parseInt(strtok_oldVers.nextToken());
			
		} catch (NoSuchElementException e) {
			
			// A malformed baseline leaves the fields that failed to parse at 0, and the product
			// version is stored as the next baseline.
			Log.e(TAG,"Old Version malformed! "+lastUpdateChecked+" -> going back to the real version : "+mCurrentVersion);
			mPref.edit().putString(VERSION_KEY,mCurrentVersion).commit();
		} catch (NumberFormatException e) {
			
			Log.e(TAG,"Old Version malformed! "+lastUpdateChecked+" -> going back to the real version : "+mCurrentVersion);
			mPref.edit().putString(VERSION_KEY,mCurrentVersion).commit();
		}
		
		try
		{
			StringTokenizer strtok = new StringTokenizer(newVersionNumber, ".");
			newVersionMajor = Integer.parseInt(strtok.nextToken());
			newVersionMinor = Integer.parseInt(strtok.nextToken());
		}catch (Exception e) {
			Log.i(TAG,"New Version malformed : "+newVersionNumber);
			// An unparsable offer stamps the check time and returns without a toast or
			// notification.
			mPref.edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).commit();
			return;
		}

		// The update is shown only when the offer is strictly newer and the default preferences'
		// "update" flag is not false. Against a baseline of 2.3, offers of 2.4 or 3.0 notify,
		// while 2.3 or 2.2 go to upToDate.
		if(!((oldVersionMajor < newVersionMajor || ((oldVersionMajor == newVersionMajor && oldVersionMinor < newVersionMinor)))) || !new PreferenceManager(mContext).getBoolean("update", true))
		{
			Log.i(TAG,"UptoDate : "+newVersionNumber+" / "+lastUpdateChecked);
			upToDate();
		} else {
			Uri uri = Uri.parse(newVersionURL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			Log.i(TAG,"Version is useful -> send notification");

			Notification notification = new Notification(android.R.drawable.ic_dialog_info, mContext.getString(R.string.new_version),System.currentTimeMillis());

			// Tapping the notification opens the offered URL with ACTION_VIEW, and
			// FLAG_AUTO_CANCEL removes it. The fixed tag and id make a later offer replace the
			// earlier notification instead of adding one.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			notification.setLatestEventInfo(mContext, mContext.getString(R.string.new_version),mContext.getString(R.string.version)+newVersionNumber, contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify("newversion", 123, notification);
		}
		// Stamped on both branches, so when the offer is not newer the time is written twice, once
		// here and once in upToDate.
		mPref.edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).commit();
	}

	@Override
	public void upToDate() {
		if(mForce){
			Toast.makeText(mContext, mContext.getString(R.string.up_to_date), Toast.LENGTH_SHORT).show();
		}
		mPref.edit().putLong(LAST_CHECK_KEY, System.currentTimeMillis()).commit();
	}
	
}
