package com.zenberen.asteroid.asteroidtweaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.helpers.Root;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Rewrites Android key layout files under /system through a root shell so hardware buttons send
 * other key names. It also launches a chosen app when one of four custom slots fires. Each
 * KEYSTRING_* name is both the key name written into a layout file and the preference key of one
 * custom slot; that slot's value is the preference key that owns it.
 */
public class KeyboardChanger implements Root.RootListener {

	private static final String FILE_VTK = "system/usr/keylayout/parrotVTK.kl";
	private static final String FILE_OEM_VTK = "system/usr/keylayout/oemVTK.kl";
	private static final String FILE_MULTICC = "system/usr/keylayout/MultiCC_KBD.kl";
	private static final String FILE_SAMOS = "system/usr/keylayout/samos_kbd.kl";
	private static final String FILE_KBD = "system/usr/keylayout/qwerty.kl";

	public static final String BUTTON_VOLUME_MASTER_UP = "VOLUME_MASTER_UP";
	public static final String BUTTON_VOLUME_MASTER_DOWN = "VOLUME_MASTER_DOWN";
	public static final String BUTTON_VOLUME_MUTE = "VOLUME_MUTE";
	
	private static final String KEYSTRING_VOLUME_MASTER_UP = BUTTON_VOLUME_MASTER_UP;
	private static final String KEYSTRING_VOLUME_MASTER_DOWN = BUTTON_VOLUME_MASTER_DOWN;
	private static final String KEYSTRING_VOLUME_MUTE = BUTTON_VOLUME_MUTE;
	private static final String KEYSTRING_HEADSETHOOK = "HEADSETHOOK";
	
	public static final String OLD_BUTTON_EXTRA = "old_button_extra";
	public static final String FILE_EXTRA = "file_extra";
	public static final String KEY_PREF_EXTRA = "key_pref_extra";
	public static final String KEY_CUSTOM_APP_EXTRA = "key_custom_app_extra";
	public static final String KEY_CUSTOM_PACK_EXTRA = "key_custom_pack_extra";
	public static final String KEY_CUSTOM_KEYEVENT = "key_custom_keyevent_extra";

	public static final String CUSTOM_APP_NAME_1 = "customAppName1";
	public static final String CUSTOM_APP_PACKAGE_1 = "customAppPackage1";
	public static final String CUSTOM_APP_NAME_2 = "customAppName2";
	public static final String CUSTOM_APP_PACKAGE_2 = "customAppPackage2";
	public static final String CUSTOM_APP_NAME_3 = "customAppName3";
	public static final String CUSTOM_APP_PACKAGE_3 = "customAppPackage3";
	public static final String CUSTOM_APP_NAME_4 = "customAppName4";
	public static final String CUSTOM_APP_PACKAGE_4 = "customAppPackage4";
	
	private static final String TAG = "Funky - KeyboardChanger";
	private Root mRoot;
	private Context mContext;
	private PreferenceManager mPref = null;

	private HashMap<String, String> mButtonVTKKeys, mButtonOemVTKKeys, mButtonMultiCCKeys, mButtonSamosKeys, mButtonKBDKeys;
	public static final String ACTION_CUSTOM_BUTTON_VOLUME_INTENT = "com.renrinix.action.VOLUME_KEY";

	public KeyboardChanger(Context ctx) {
		mContext = ctx.getApplicationContext();
		mPref = new PreferenceManager(ctx);

		// Root is set up before the maps are filled; onRootReady does nothing here.
		mRoot = Root.getRoot(ctx);
		mRoot.init(ctx);
		mRoot.addListener(this);
		if (mRoot.isReady()) {
			onRootReady(true);
		}

		// store preferences in local maps, to avoid asking again and again
		mButtonVTKKeys = new HashMap<String, String>(2);
		mButtonMultiCCKeys = new HashMap<String, String>(2);
		mButtonKBDKeys = new HashMap<String, String>(2);
		mButtonSamosKeys = new HashMap<String, String>(2);
		mButtonOemVTKKeys = new HashMap<String, String>(2);

		mButtonOemVTKKeys.put(ctx.getString(R.string.button_TouchOem_App_behavior_default_value),
				loadCustom(R.string.key_button_TouchOem_App_behavior, R.string.button_TouchOem_App_behavior_default_value));
		mButtonOemVTKKeys.put(ctx.getString(R.string.button_TouchOem_Volume_behavior_default_value),
				loadCustom(R.string.key_button_TouchOem_Volume_behavior, R.string.button_TouchOem_Volume_behavior_default_value));
	
		mButtonVTKKeys.put(ctx.getString(R.string.button_Touch_App_behavior_default_value),
				loadCustom(R.string.key_button_Touch_App_behavior, R.string.button_Touch_App_behavior_default_value));
		mButtonVTKKeys.put(ctx.getString(R.string.button_Touch_Volume_behavior_default_value),
				loadCustom(R.string.key_button_Touch_Volume_behavior, R.string.button_Touch_Volume_behavior_default_value));

		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_Source_behavior_default_value),
				loadCustom(R.string.key_button_Unika_Source_behavior, R.string.button_Unika_Source_behavior_default_value));
		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_call_behavior_default_value),
				loadCustom(R.string.key_button_Unika_call_behavior, R.string.button_Unika_call_behavior_default_value));
		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_endcall_behavior_default_value),
				loadCustom(R.string.key_button_Unika_endcall_behavior, R.string.button_Unika_endcall_behavior_default_value));
		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_next_behavior_default_value),
				loadCustom(R.string.key_button_Unika_next_behavior, R.string.button_Unika_next_behavior_default_value));
		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_previous_behavior_default_value),
				loadCustom(R.string.key_button_Unika_previous_behavior, R.string.button_Unika_previous_behavior_default_value));
		mButtonMultiCCKeys.put(ctx.getString(R.string.button_Unika_Reco_behavior_default_value),
				loadCustom(R.string.key_button_Unika_Reco_behavior, R.string.button_Unika_Reco_behavior_default_value));

		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_Source_behavior_default_value),
				loadCustom(R.string.key_button_Remote_Source_behavior, R.string.button_Remote_Source_behavior_default_value));
		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_call_behavior_default_value),
				loadCustom(R.string.key_button_Remote_call_behavior, R.string.button_Remote_call_behavior_default_value));
		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_endcall_behavior_default_value),
				loadCustom(R.string.key_button_Remote_endcall_behavior, R.string.button_Remote_endcall_behavior_default_value));
		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_next_behavior_default_value),
				loadCustom(R.string.key_button_Remote_next_behavior, R.string.button_Remote_next_behavior_default_value));
		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_previous_behavior_default_value),
				loadCustom(R.string.key_button_Remote_previous_behavior, R.string.button_Remote_previous_behavior_default_value));
		mButtonSamosKeys.put(ctx.getString(R.string.button_Remote_Reco_behavior_default_value),
				loadCustom(R.string.key_button_Remote_Reco_behavior, R.string.button_Remote_Reco_behavior_default_value));

		mPref = new PreferenceManager(ctx);
	}

	/**
	 * Returns the key name the button should send now: a stored simple key, the owning slot's key
	 * name, or the default.
	 */
	private String loadCustom(int keyId, int button_default_value) {
		String key = mContext.getString(keyId);
		String defaultkey = mContext.getString(button_default_value);
		String keyCode = mPref.getString(key, defaultkey);

		// A custom choice is stored as the custom marker, not as a key name. The owning slot is
		// found by looking for the slot whose stored value is this preference key. If no slot
		// holds it, the button falls back to its default.
		if (!keyCode.equals(mContext.getString(R.string.button_custom_app_behavior))) {
			// Not custom Application -> simple keys
			Log.v(TAG, "Key " + key + " was  found in simple keys: " + keyCode);
		} else {
			// Custom application - we have to find the keycode in custom keys
			if (key.equals(mPref.getString(KEYSTRING_VOLUME_MASTER_UP))) {
				keyCode = KEYSTRING_VOLUME_MASTER_UP;
				Log.v(TAG, "Key " + key + " was  found in custom keys: " + keyCode);
			} else if (key.equals(mPref.getString(KEYSTRING_VOLUME_MASTER_DOWN))) {
				keyCode = KEYSTRING_VOLUME_MASTER_DOWN;
				Log.v(TAG, "Key " + key + " was  found in custom keys: " + keyCode);
			} else if (key.equals(mPref.getString(KEYSTRING_VOLUME_MUTE))) {
				keyCode = KEYSTRING_VOLUME_MUTE;
				Log.v(TAG, "Key " + key + " was  found in custom keys: " + keyCode);
			} else if (key.equals(mPref.getString(KEYSTRING_HEADSETHOOK))) {
				keyCode = KEYSTRING_HEADSETHOOK;
				Log.v(TAG, "Key " + key + " was  found in custom keys: " + keyCode);
			} else {
				Log.e(TAG, "Key was not found in custom keys: " + key);
				keyCode = defaultkey;
			}

		}

		return keyCode;
	}

	/**
	 * Get the map base on the filename layout file
	 * 
	 * @param file
	 * @return
	 */
	private HashMap<String, String> getMapFromFile(String file) {
		if (file.equals(FILE_KBD)) {
			return mButtonKBDKeys;
		} else if (file.equals(FILE_MULTICC)) {
			return mButtonMultiCCKeys;
		} else if (file.equals(FILE_SAMOS)) {
			return mButtonSamosKeys;
		} else if (file.equals(FILE_VTK)) {
			return mButtonVTKKeys;
		} else if (file.equals(FILE_OEM_VTK)) {
			return mButtonOemVTKKeys;
		}

		return null;
	}

	/**
	 * Add a new replacement for one button in a map. If File button already set (one for each file), then it will be update
	 * else it create it. 
	 * 	- originalButton allow to remove One button for anothers
	 * 	- newButton the button who indicate what will be sent.
	 * @param file can be FILE_KBD, FILE_MULTICC, FILE_SAMOS, FILE_OEM_VTK and FILE_VTK
	 * @param originalButton can be {@value #BUTTON_VOLUME_MASTER_UP}, {@value #BUTTON_VOLUME_MASTER_DOWN}, {@value #BUTTON_VOLUME_MUTE} 
	 * @param newButton can be {@value #BUTTON_VOLUME_MASTER_UP}, {@value #BUTTON_VOLUME_MASTER_DOWN} and {@value #BUTTON_VOLUME_MUTE} or null.
	 */
	public void changebutton(String file, String originalButton,String newButton) {
		HashMap<String, String> buttons = getMapFromFile(file);

		// override the value for originalButton in case we want
		// when we use channel with simple apps
		if (originalButton != null) {
			// newButton may be null. A null originalButton leaves the map unchanged but still
			// rewrites the file.
			buttons.put(originalButton, newButton);
		}

		applyButton(file, buttons);
	}
	
	/**
	 * Remove a button in a map. If File button already set (one for each file), then it will be remove else it does nothing.
	 * @param file can be FILE_KBD, FILE_MULTICC, FILE_SAMOS, FILE_OEM_VTK and FILE_VTK
	 * @param originalButton can be {@value #BUTTON_VOLUME_MASTER_UP}, {@value #BUTTON_VOLUME_MASTER_DOWN} and {@value #BUTTON_VOLUME_MUTE} 
	 */
	public void removebutton(String file, String originalButton) {
		HashMap<String, String> buttons = getMapFromFile(file);

		// drop the replacement for originalButton
		if (originalButton != null) {
			// Without its entry, the button keeps its meaning from the backup copy, since
			// applyButton always restores from the backup first.
			buttons.remove(originalButton);
		}

		applyButton(file, buttons);
	}

	/**
	 * Apply the changes in a file with a map.
	 * @param file can be FILE_KBD, FILE_MULTICC, FILE_SAMOS, FILE_OEM_VTK and FILE_VTK
	 * @param buttons
	 */
	private void applyButton(String file, HashMap<String, String> buttons) {
		Log.i(TAG, "Apply changes on file : "+file);
		// Nothing is touched unless root is both ready and allowed.
		if (!mRoot.isReady() || !mRoot.allowed()) {
			Log.e(TAG,"applyButton : not ready or not allowed");
			Toast.makeText(mContext, "Failed", Toast.LENGTH_SHORT).show();
			return;
		}

		// /system is remounted writable only for the edit, then synced and set back to read-only
		// before the processes are restarted.
		mRoot.exec("mount -o rw,remount /system /system");
		// we can't modify the file directly, we need to recopy the original
		mRoot.exec("cp " + file + ".old " + file);
		mRoot.exec("cp " + file + " " + file + ".old");

		// apply replacement according to the map
		Iterator<Map.Entry<String, String>> it = buttons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			Log.i(TAG, "replace :" + entry.getKey() + " by " + entry.getValue());
			// Each match becomes value + "_NEW", so a later entry whose key equals an earlier
			// value cannot match again. Swapping VOLUME_MUTE with HEADSETHOOK works because
			// "HEADSETHOOK_NEW" is followed by neither whitespace nor the line's end; the whitespace
			// after a key is kept. With no g flag, only the first match on each line is replaced.
			mRoot.exec("sed -i 's/" + entry.getKey() + "\\(\\s\\|$\\)/" + entry.getValue() + "_NEW\\1/' " + file);
		}
		// Strips the marker once all entries are applied; this must stay after the loop.
		mRoot.exec("sed -i 's/_NEW//' " + file);

		mRoot.exec("sync");
		mRoot.exec("mount -o ro,remount /system /system");

		// The listed processes are killed or restarted only after the file is complete and /system
		// is read-only again.
		mRoot.exec("killall parrotVTK");
		mRoot.exec("killall oemvtk");
		mRoot.exec("stop uart_muticc");
		mRoot.exec("start uart_muticc");
	}

	/**
	 * Manage the behavior to have if a button is pushed. Should return True if managed ;  False if not. At the end, false means by default android manage the button behavior. 
	 * @param context Context to launch a custom application
	 * @param intent Intent sent by Android
	 * @return boolean True if custom automatic behavior set, false otherwise
	 */
	public boolean onReceive(Context context, Intent intent) {
		if (ACTION_CUSTOM_BUTTON_VOLUME_INTENT.equals(intent.getAction()) || Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent evt = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			
			int keyCode = 0;
			if (evt != null) {
				Log.i(TAG, "New KeyEvent!!");
				Log.i(TAG, "info:" +evt.getDevice());
				Log.i(TAG, "info:" +evt.getDeviceId());
				Log.i(TAG, "info:" +evt.getSource());
				if (evt.getDevice() != null) {
					Log.i(TAG, "info:" +evt.getDevice().getKeyboardType());
					Log.i(TAG, "info:" +evt.getDevice().getName());
				}

				keyCode = evt.getKeyCode();
			} else {
				Log.w(TAG,"ERROR ... try only the int");
				// Fallback when no KeyEvent parcel is present. A missing extra gives 0, which
				// matches none of the codes below and returns false.
				keyCode = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, 0);
			}

			String packageName = null;
			String activityExtra = null;
			// The four key codes map to slots 1 to 4 in the same order checkForAvailableCustom
			// assigns them.
			if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN) {
				packageName = mPref.getString(CUSTOM_APP_PACKAGE_1);
				activityExtra = mPref.getString(CUSTOM_APP_NAME_1);
			} else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP) {
				packageName = mPref.getString(CUSTOM_APP_PACKAGE_2);
				activityExtra = mPref.getString(CUSTOM_APP_NAME_2);
			}else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				packageName = mPref.getString(CUSTOM_APP_PACKAGE_3);
				activityExtra = mPref.getString(CUSTOM_APP_NAME_3);
			} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
				packageName = mPref.getString(CUSTOM_APP_PACKAGE_4);
				activityExtra = mPref.getString(CUSTOM_APP_NAME_4);
			} else {
				Log.e(TAG, "Not managed key:" + keyCode);
				return false;
			}

			if (packageName == null || activityExtra == null) {
				Log.e(TAG, "Application pkg/name match not found!");
				return false;
			}

			// TODO avoid crash when uninstall the application ...
			try {
				Intent myintent = new Intent();
				myintent.setClassName(packageName, activityExtra);
				// NEW_TASK is needed to start an activity from a non-activity context. The
				// reset-task flag from the incoming intent is cleared.
				myintent.setFlags((intent.getFlags()&~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)|Intent.FLAG_ACTIVITY_NEW_TASK);
				myintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				context.startActivity(myintent);
				return true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Manage change of a preference. Start the custom activity if needed and/or change the button behavior
	 * @param activity
	 * @param key
	 * @param button
	 * @return True if handled, false if no custom room is left.
	 */
	public boolean onPrefChange(PreferenceActivity activity, String key, String button) {
		// Choosing the custom marker opens ApplicationChooser with the target file, the button's
		// default name and the preference key. It returns false when all four slots are taken.
		if (button.equals(mContext.getString(R.string.button_custom_app_behavior))) {
			Intent customintent = checkForAvailableCustom(key);
			if (customintent == null) {
				Toast.makeText(mContext, "No more room", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				customintent.putExtra(FILE_EXTRA, getFileFromKey(key));
				customintent.putExtra(OLD_BUTTON_EXTRA, getDefaultFromKey(key));
				customintent.putExtra(KEY_PREF_EXTRA, key);
				customintent.setClass(activity, ApplicationChooser.class);
				activity.startActivityForResult(customintent, 1);
			}
		} else {
			resetButton(key, button);
		}

		return true;
	}

	/**
	 * Remove a custom button (use when back to simple behavior)
	 * @param key
	 * @param button
	 */
	private void resetButton(String key, String button) {
		if (mContext.getString(R.string.button_custom_app_behavior).equals(mPref.getString(key))) {
			// We have to release the buttons
			Log.i(TAG, "free a custom room");
			mPref.edit().remove(key).commit();
			// The "empty" default keeps a missing slot from ever equaling key. Clearing the
			// back-reference frees the slot for checkForAvailableCustom.
			if (mPref.getString(KEYSTRING_VOLUME_MASTER_UP, "empty").equals(key))
				mPref.edit().remove(KEYSTRING_VOLUME_MASTER_UP).commit();
			if (mPref.getString(KEYSTRING_VOLUME_MASTER_DOWN, "empty").equals(key))
				mPref.edit().remove(KEYSTRING_VOLUME_MASTER_DOWN).commit();
			if (mPref.getString(KEYSTRING_VOLUME_MUTE, "empty").equals(key))
				mPref.edit().remove(KEYSTRING_VOLUME_MUTE).commit();
			if (mPref.getString(KEYSTRING_HEADSETHOOK, "empty").equals(key))
				mPref.edit().remove(KEYSTRING_HEADSETHOOK).commit();
		}
		// Runs after the slot release, so the layout edit and the freed slot agree.
		changebutton(getFileFromKey(key), getDefaultFromKey(key), button);
	}

	/**
	 * Get the file corresponding of a the preference from the key name.
	 * @param key
	 * @return one of the files values (FILE_*) or null if can't be found.
	 */
	private String getFileFromKey(String key) {
		String file = null;
		if (key.contains("TouchOem")) {
			file = FILE_OEM_VTK;
		} else if (key.contains("Touch")) {
			file = FILE_VTK;
		} else if (key.contains("Unika")) {
			file = FILE_MULTICC;
		} else if (key.contains("Remote")) {
			file = FILE_SAMOS;
		} else if (key.contains("Kbd")) {
			// "TouchOem" is tested before "Touch" because every TouchOem key also contains "Touch"
			// and would otherwise map to the VTK file.
			file = FILE_KBD; // change for key qwerty
		}
		return file;
	}

	/**
	 * Get the root value of a key
	 * @param key
	 * @return the string resource named key + "_default_value",
	 * or null if it is not found.
	 */
	private String getDefaultFromKey(String key) {
		String defaultValue = null;
		String code_name = key + "_default_value";
		// getIdentifier returns 0 when no string resource has that name, so null is returned then.
		int default_code = mContext.getResources().getIdentifier(code_name, "string", mContext.getPackageName());
		if (default_code != 0) {
			defaultValue = mContext.getString(default_code);
		} else {
			Log.e(TAG, "Resource not found:" + code_name);
		}
		return defaultValue;
	}

	/**
	 * @param key
	 * @return intent describing the first free custom slot, or null if none is left
	 */
	private Intent checkForAvailableCustom(String key) {
		Intent intent = new Intent();

		// Hands out the first free slot, or the slot this key already owns, so picking a custom
		// app again for the same button reuses its slot. Slots are tried in order 1 to 4, so at
		// most four buttons can be custom at once.
		if (mPref.getString(KEYSTRING_VOLUME_MASTER_UP, null) == null || mPref.getString(KEYSTRING_VOLUME_MASTER_UP).equals(key)) {
			Log.i(TAG, "CUSTOM_APP_PACKAGE_1 not used");
			intent.putExtra(KEY_CUSTOM_APP_EXTRA, CUSTOM_APP_NAME_1);
			intent.putExtra(KEY_CUSTOM_PACK_EXTRA, CUSTOM_APP_PACKAGE_1);
			intent.putExtra(KEY_CUSTOM_KEYEVENT, KEYSTRING_VOLUME_MASTER_UP);
		} else if (mPref.getString(KEYSTRING_VOLUME_MASTER_DOWN, null) == null || mPref.getString(KEYSTRING_VOLUME_MASTER_DOWN).equals(key)) {
			Log.i(TAG, "CUSTOM_APP_PACKAGE_2 not used");
			intent.putExtra(KEY_CUSTOM_APP_EXTRA, CUSTOM_APP_NAME_2);
			intent.putExtra(KEY_CUSTOM_PACK_EXTRA, CUSTOM_APP_PACKAGE_2);
			intent.putExtra(KEY_CUSTOM_KEYEVENT, KEYSTRING_VOLUME_MASTER_DOWN);
		} else if (mPref.getString(KEYSTRING_VOLUME_MUTE, null) == null || mPref.getString(KEYSTRING_VOLUME_MUTE).equals(key)) {
			Log.i(TAG, "CUSTOM_APP_PACKAGE_3 not used");
			intent.putExtra(KEY_CUSTOM_APP_EXTRA, CUSTOM_APP_NAME_3);
			intent.putExtra(KEY_CUSTOM_PACK_EXTRA, CUSTOM_APP_PACKAGE_3);
			intent.putExtra(KEY_CUSTOM_KEYEVENT, KEYSTRING_VOLUME_MUTE);
		} else if (mPref.getString(KEYSTRING_HEADSETHOOK, null) == null || mPref.getString(KEYSTRING_HEADSETHOOK).equals(key)) {
			Log.i(TAG, "CUSTOM_APP_PACKAGE_4 not used");
			intent.putExtra(KEY_CUSTOM_APP_EXTRA, CUSTOM_APP_NAME_4);
			intent.putExtra(KEY_CUSTOM_PACK_EXTRA, CUSTOM_APP_PACKAGE_4);
			intent.putExtra(KEY_CUSTOM_KEYEVENT, KEYSTRING_HEADSETHOOK);
		} else {
			Log.w(TAG, "NO more room");
			return null;
		}

		return intent;
	}

	/**
	 * Each time you start a custom activity to choose application, if it return you back
	 * If the application and button have been selected, then the data will be set , custom preference save and put
	 * Otherwise the original button is put back.
	 * @param resultCode 
	 * @param requestCode
	 * @param data
	 */
	public void onActivityResult(PreferenceActivity mainActivity, int requestCode, int resultCode, Intent data) {
		if (data == null) {
			Log.e(TAG, "error -> data null on result");
			return;
		}

		// These extras are the ones put in onPrefChange and checkForAvailableCustom, returned with
		// the chooser's result.
		String file = data.getStringExtra(FILE_EXTRA);
		String newButton = data.getStringExtra(KEY_CUSTOM_KEYEVENT);
		String oldButton = data.getStringExtra(OLD_BUTTON_EXTRA);
		String pref_key = data.getStringExtra(KEY_PREF_EXTRA);
		String custom_key_app = data.getStringExtra(KEY_CUSTOM_APP_EXTRA);
		String custom_key_pack = data.getStringExtra(KEY_CUSTOM_PACK_EXTRA);
		String packageName = data.getStringExtra(ApplicationChooser.PACKAGE_EXTRA);
		String activityName = data.getStringExtra(ApplicationChooser.ACTIVITY_EXTRA);

		// Request code 1 matches startActivityForResult in onPrefChange. Success is
		// RESULT_FIRST_USER, not RESULT_OK.
		if (requestCode == 1 && resultCode == Activity.RESULT_FIRST_USER) {
			Log.i(TAG, "success, app:" + custom_key_pack + "/" + custom_key_app + " for key:" + newButton);
			// register to preference what has been selected
			mPref.edit().putString(custom_key_app, activityName).putString(custom_key_pack, packageName).putString(newButton, pref_key).commit();
			changebutton(file, oldButton, newButton);
		} else if (requestCode == 1 && resultCode != Activity.RESULT_FIRST_USER) {
			Log.i(TAG, "failed, put original button back");
			ListPreference listpref = (ListPreference)mainActivity.findPreference(pref_key);
			listpref.getEditor().remove(pref_key).commit();
			removebutton(file, oldButton);
		}
	}

	@Override
	public void onRootReady(boolean allowed) {
	}

	/**
	 * Only a media-button broadcast carrying HEADSETHOOK is reported as one to abort.
	 */
	public static boolean shouldAbortBroadcast(Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) ) {
			KeyEvent evt = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (evt !=null && evt.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
				return true;
			}
		}
		return false;
	}
}
