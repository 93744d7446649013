/*
 * Turns a home-screen widget into a one-tap shortcut: each placed widget carries a stored type
 * number, and the type picks both its icon and the action string of the broadcast it sends when
 * tapped. onUpdate reads each widget's type from the "widgets" preferences and hands it to
 * updateAppWidget, which builds the RemoteViews and a click PendingIntent aimed back at this
 * class. When that broadcast arrives, onReceive matches the action and performs it: reboot,
 * launching voice activities, volume, mute, night-mode cycling, brightness via changeBackLigth, or
 * the hibernation timer. Static fields keep the mute and brightness state between broadcasts for
 * as long as the process lives.
 */
package com.zenberen.asteroid.asteroidtweaker.widget;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.HibernationPreference;
import com.zenberen.asteroid.asteroidtweaker.PreferenceManager;
import com.zenberen.asteroid.asteroidtweaker.R;
import com.zenberen.asteroid.asteroidtweaker.helpers.ExtinctionHelper;

public class AsteroidWidget extends AppWidgetProvider {
	private static final String TAG="funky - AsteroidWidget";
	
	// TYPE / ACTIONS 
	// when add a new type, the EXTRA_TYPE and ACTION must be updated in updateAppWidget()
	private static final int TYPE_REBOOT=0;
	/**
	 * These values are also row indexes in the configuration list, because AsteroidWidgetConfigure
	 * stores the clicked row's id, which an ArrayAdapter reports as the position; the order of
	 * R.array.widgets therefore has to follow these numbers.
	 */
	private static final int TYPE_RECO_MUSIC=1;
	private static final int TYPE_RECO_CONTACT=2;
	private static final int TYPE_REDIAL=3;
	private static final int TYPE_VOL_MEDIA_PLUS=4;
	private static final int TYPE_VOL_MEDIA_MOINS=5;
	private static final int TYPE_VOL_NOTIF_PLUS=6;
	private static final int TYPE_VOL_NOTIF_MOINS=7;
	private static final int TYPE_VOL_MUTE=8;
	private static final int TYPE_DAY_NIGHT=9;
	private static final int TYPE_BRIGHTNESS_PLUS=10;
	private static final int TYPE_BRIGHTNESS_MINUS=11;
	private static final int TYPE_SLEEP_NOW=12;
	/**
	 * The type rides along on the click intent as this extra, but onReceive dispatches on the
	 * action alone and never reads it.
	 */
	private static final String EXTRA_TYPE="widget_type";
	/**
	 * Each action string must differ from the others, because it is both what onReceive compares
	 * and the only thing that tells apart the PendingIntents, which all use request code 0.
	 */
	private static final String ACTION_REBOOT_CLICK = "com.zenberen.asteroidTweaker.widget.reboot";
	private static final String ACTION_RECO_MUSIC_CLICK = "com.zenberen.asteroidTweaker.widget.reco_music";
	private static final String ACTION_RECO_CONTACT_CLICK = "com.zenberen.asteroidTweaker.widget.reco_contact";
	private static final String ACTION_REDIAL_CLICK = "com.zenberen.asteroidTweaker.widget.redial";
	private static final String ACTION_VOL_MEDIA_PLUS_CLICK = "com.zenberen.asteroidTweaker.widget.volmediaplus";
	private static final String ACTION_VOL_MEDIA_MOINS_CLICK = "com.zenberen.asteroidTweaker.widget.volmediamoins";
	private static final String ACTION_VOL_NOTIF_PLUS_CLICK = "com.zenberen.asteroidTweaker.widget.volnotifplus";
	private static final String ACTION_VOL_NOTIF_MOINS_CLICK = "com.zenberen.asteroidTweaker.widget.volnotifmoins";
	private static final String ACTION_VOL_MUTE = "com.zenberen.asteroidTweaker.widget.volmute";
	private static final String ACTION_DAY_NIGH = "com.zenberen.asteroidTweaker.widget.daynight";
	private static final String ACTION_BRIGHTNESS_PLUS = "com.zenberen.asteroidTweaker.widget.brightness.plus";
	private static final String ACTION_BRIGHTNESS_MINUS = "com.zenberen.asteroidTweaker.widget.brightness.minus";
	private static final String ACTION_SLEEP_NOW = "com.zenberen.asteroidTweaker.widget.sleepnow";
	
	
	/**
	 * Holds the mute state this class last applied, not the real stream state; it is static
	 * because each broadcast is handled by a fresh receiver instance.
	 */
	private static boolean sMute=false;
	/**
	 * Set only in onUpdate; onReceive creates its own PreferenceManager where it needs one.
	 */
	private PreferenceManager mPrefs;
	/**
	 * A value of -1 means "not yet read from settings"; changeBackLigth fills both levels on its
	 * first call and afterwards changes only its own copies.
	 */
	private static int sBacklightNight=-1;
	private static int sBacklightDay=-1;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,	int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		// This is the same "widgets" store that AsteroidWidgetConfigure writes to, keyed by the
		// widget id as a decimal string.
		mPrefs = new PreferenceManager(context,"widgets");
		       

		for (int i=0; i<N; i++) {
			Log.i(TAG,"onUpdate:" + i + " : " + appWidgetIds[i]) ;
			// A widget that was never configured has no key here and gets -1; for example, id 42
			// is looked up under "42".
			int type = mPrefs.getInt(""+appWidgetIds[i],-1);
			
			if (type==-1) {
				Log.w(TAG,"Unknown widget!");
			}
			// A -1 type is still passed on; updateAppWidget returns at once for it, so that widget
			// is left as the host last drew it.
			updateAppWidget(context, appWidgetManager, appWidgetIds[i], type);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(TAG,"onEnabled");

		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG,"onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG,"onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"onReceive:"+intent.getAction());
		// Only the action selects a branch, and an unknown or null action matches none of them and
		// goes straight to super.onReceive.
		if (ACTION_REBOOT_CLICK.equals(intent.getAction())) {
			ExtinctionHelper.reboot(context, true,null);
		} else if (ACTION_RECO_MUSIC_CLICK.equals(intent.getAction())) {
			Intent recoMusic = new Intent("com.renrinix.voicereco.MUSIC");
			// NEW_TASK is needed because a receiver's context is not an activity; if nothing
			// handles the action, the exception is swallowed and the tap does nothing.
			recoMusic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(recoMusic);
			} catch (ActivityNotFoundException e) {}
		} else if (ACTION_RECO_CONTACT_CLICK.equals(intent.getAction())) {
			Intent recoContact = new Intent("com.renrinix.voicereco.CONTACT");
			recoContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(recoContact);
			} catch (ActivityNotFoundException e) {}
		} else if (ACTION_REDIAL_CLICK.equals(intent.getAction())) {
			Intent redial = new Intent("com.renrinix.action.LONG_PRESS_ON_CALL");
			// Sent as a plain broadcast rather than an activity start, so the tap has no effect
			// unless some receiver is registered for this action.
			context.sendBroadcast(redial);
		} else if (ACTION_VOL_MEDIA_PLUS_CLICK.equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Adds or removes one step of the stream's current index; flags of 0 mean the system
			// volume panel is not shown.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1, 0);
		} else if (ACTION_VOL_MEDIA_MOINS_CLICK.equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
		} else if (ACTION_VOL_NOTIF_PLUS_CLICK.equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+1, 0);
		} else if (ACTION_VOL_NOTIF_MOINS_CLICK.equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)-1, 0);
		} else if (ACTION_VOL_MUTE.equals(intent.getAction())) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Both streams are set to the opposite of sMute before the flag is flipped, so the
			// first tap mutes them (false becomes true) and the next one unmutes.
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,!sMute);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC,!sMute);
			
			sMute=!sMute;
		} else if (ACTION_DAY_NIGH.equals(intent.getAction())) {
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			int mode=uiModeManager.getNightMode();
			Log.i(TAG,"old night mode :" + mode);
			// Cycles AUTO to NO to YES and back to AUTO, with a toast naming the new mode; any
			// other mode value falls through all three tests and is left unchanged.
			if (mode==UiModeManager.MODE_NIGHT_AUTO) {
				Toast.makeText(context, context.getString(R.string.day_mode), Toast.LENGTH_SHORT).show();
				uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
			} else if (mode==UiModeManager.MODE_NIGHT_NO) {
				Toast.makeText(context, context.getString(R.string.night_mode), Toast.LENGTH_SHORT).show();
				uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
			} 
			else if (mode==UiModeManager.MODE_NIGHT_YES) {
				Toast.makeText(context, context.getString(R.string.auto_mode), Toast.LENGTH_SHORT).show();
				uiModeManager.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
			}

		} else if (ACTION_BRIGHTNESS_MINUS.equals(intent.getAction())) {
			// Each tap moves the brightness by 10 on the 0 to 255 scale used by SCREEN_BRIGHTNESS.
			changeBackLigth(-10,context);
		} else if (ACTION_BRIGHTNESS_PLUS.equals(intent.getAction())) {
			changeBackLigth(+10,context);
		} else if (ACTION_SLEEP_NOW.equals(intent.getAction())) {
			// The current hibernation time is read and saved under "oldextinctionTimer" before
			// ConnectAndSend is called with 10; if isUpdateNeeded reports true, only a toast is
			// shown.
			if(!HibernationPreference.isUpdateNeeded(context)) {
				PreferenceManager prefs = new PreferenceManager(context);  
	        	prefs.edit().putInt("oldextinctionTimer", HibernationPreference.ConnectAndGet(context)).commit();	 
				HibernationPreference.ConnectAndSend(10, context);
			}
			else {
				Toast.makeText(context, "Please set an hibernation time first in the app", Toast.LENGTH_SHORT).show();
			}
		}
		// Passing every intent to the parent lets AppWidgetProvider route the standard widget
		// broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	
	/**
	 * Moves the cached day or night level by diff and writes it to SCREEN_BRIGHTNESS, choosing
	 * which level to use from the current secure settings.
	 */
	private void changeBackLigth(int diff,Context context) {
		// When the ro.pcmode property is 1, the method returns before touching any setting.
		final boolean pcMode = SystemProperties.getInt("ro.pcmode", -1) == 1;
		if (pcMode) {
				Log.w(TAG,"PC MODE");
			    return;
			}
		if (sBacklightDay==-1 || sBacklightNight==-1) {
			 sBacklightDay = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
			 // Without a stored night level, it defaults to half the day level but not below 20: a
			 // day level of 200 gives 100, and 30 gives 20.
			 sBacklightNight= android.provider.Settings.System.getInt(context.getContentResolver(), "night_mode_brightness_preference", Math.max(sBacklightDay / 2, 20));
		}
		
		boolean nightMode;
		int mode = android.provider.Settings.Secure.getInt(context.getContentResolver(), "ui_night_mode",  UiModeManager.MODE_NIGHT_AUTO);
        boolean mode_auto = android.provider.Settings.Secure.getInt(context.getContentResolver(),"night_mode_brightness_enable", -1) == 1;
        boolean mode_night = android.provider.Settings.Secure.getInt(context.getContentResolver(),"night_mode_enabled", -1) == 1;
        
        // The night level is used only when night_mode_brightness_enable is 1 and the UI mode is
        // either YES, or AUTO with night_mode_enabled set to 1; a mode of NO always uses the day
        // level.
        nightMode = mode_auto && (mode == UiModeManager.MODE_NIGHT_YES || (mode == UiModeManager.MODE_NIGHT_AUTO && mode_night));
        
        

		
		if (nightMode) {
			// The bounds are strict: at 250, adding 10 gives 260 and is rejected, and at 10,
			// subtracting 10 gives 0 and is rejected. In both cases neither the cache nor the
			// setting changes.
			if (sBacklightNight+diff < 255 && sBacklightNight+diff > 0) {
				sBacklightNight+=diff;
				android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, sBacklightNight);
			}
			Log.i(TAG, "setBacklightBrightness night : " + sBacklightNight);
		} else {
			if (sBacklightDay+diff < 255 && sBacklightDay+diff > 0) {
				sBacklightDay+=diff;
				android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, sBacklightDay);
			}
			Log.i(TAG, "setBacklightBrightness day : " + sBacklightDay);
		}
	}

	/**
	 * Draws one widget: it picks the icon for the type, sets the matching action on an explicit
	 * intent back to this class, and binds that intent to the whole widget root as its click.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,	int appWidgetId, int type) {
		Log.i(TAG,"updateAppWidget:"+type);
		if (type==-1) {
			return;
		}
		
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
		
		// Because the intent names this class explicitly, the tap reaches onReceive here even
		// though the actions are not listed in any filter shown.
		Intent intent = new Intent(context, AsteroidWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        intent.putExtra(EXTRA_TYPE,type);
        
       
        
        if (type==TYPE_REBOOT) {
        	views.setImageViewResource(R.id.button, R.drawable.onoff);
        	intent.setAction(ACTION_REBOOT_CLICK);
        } else if (type==TYPE_RECO_MUSIC) {
        	views.setImageViewResource(R.id.button, R.drawable.vr_icon_music);
        	intent.setAction(ACTION_RECO_MUSIC_CLICK);
        } else if (type==TYPE_RECO_CONTACT) {
        	views.setImageViewResource(R.id.button, R.drawable.vr_icon_contact);
        	intent.setAction(ACTION_RECO_CONTACT_CLICK);
        } else if (type==TYPE_REDIAL) {
        	views.setImageViewResource(R.id.button, R.drawable.redial);
        	intent.setAction(ACTION_REDIAL_CLICK);
        } else if (type==TYPE_VOL_MEDIA_PLUS) {
        	views.setImageViewResource(R.id.button, R.drawable.vol_media_plus);
        	intent.setAction(ACTION_VOL_MEDIA_PLUS_CLICK);
        } else if (type==TYPE_VOL_MEDIA_MOINS) {
        	views.setImageViewResource(R.id.button, R.drawable.vol_media_moins);
        	intent.setAction(ACTION_VOL_MEDIA_MOINS_CLICK);
        } else if (type==TYPE_VOL_NOTIF_PLUS) {
        	views.setImageViewResource(R.id.button, R.drawable.vol_notif_plus);
        	intent.setAction(ACTION_VOL_NOTIF_PLUS_CLICK);
        } else if (type==TYPE_VOL_NOTIF_MOINS) {
        	views.setImageViewResource(R.id.button, R.drawable.vol_notif_moins);
        	intent.setAction(ACTION_VOL_NOTIF_MOINS_CLICK);
        } else if (type==TYPE_VOL_MUTE) {
        	views.setImageViewResource(R.id.button, R.drawable.vol_mute);
        	intent.setAction(ACTION_VOL_MUTE);
        } else if (type==TYPE_DAY_NIGHT) {
        	views.setImageViewResource(R.id.button, R.drawable.ic_settings_display);
        	intent.setAction(ACTION_DAY_NIGH);
        } else if (type==TYPE_BRIGHTNESS_MINUS) {
        	views.setImageViewResource(R.id.button, R.drawable.ic_settings_display_minus);
        	intent.setAction(ACTION_BRIGHTNESS_MINUS);
        } else if (type==TYPE_BRIGHTNESS_PLUS) {
        	views.setImageViewResource(R.id.button, R.drawable.ic_settings_display_plus);
        	intent.setAction(ACTION_BRIGHTNESS_PLUS);
        } else if (type==TYPE_SLEEP_NOW) {
        	views.setImageViewResource(R.id.button, R.drawable.sleep);
        	intent.setAction(ACTION_SLEEP_NOW);
        } else {
        	// An unmanaged type gets the launcher icon and no action, so its clicks reach
        	// onReceive with a null action and do nothing.
        	views.setImageViewResource(R.id.button, R.drawable.ic_launcher);
        	Log.e(TAG,"Type not managed:"+type);
        }
		
		
        PendingIntent pendingIntent;
    
        // Request code 0 and flags 0 mean that two widgets of the same type get the same
        // PendingIntent, which keeps the extras it was first made with; the action stays correct,
        // and that is all onReceive uses.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.asteroid_widget, pendingIntent);
        
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	/**
	 * Passes -1, so this overload only logs and returns without drawing anything.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,	int appWidgetId) {
		Log.i(TAG,"updateAppWidget");
		updateAppWidget(context, appWidgetManager, appWidgetId,-1);
	}
}
