/*
 * Gives JavaScript in a WebView two kinds of storage: named key/value caches, each its own private
 * SharedPreferences file, and app-wide settings named by GlobalConfig.SettingsKey and held in the
 * default SharedPreferences. Cache writes go through setKey, which also records each cache id in
 * an index file so that onLogout can wipe every cache that was ever written, not just those opened
 * by this instance. Setting setters turn a key name into an enum constant, pick the storage type
 * from the constant's ordinal, write with a synchronous commit and, only when that succeeds,
 * notify GlobalService. The constructor registers the object as a UserManager login listener, and
 * close unregisters it.
 */
package valderex.com.au.stages.webinterfaces;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

import net.valderex.services.users.VUser;

import valderex.com.au.api.IUserLoginListener;
import valderex.com.au.api.UserManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.utils.GlobalConfig;

/**
 * Exposes key/value persistence and global settings methods to the JS context of a WebView.
 */
public class WebAppInterfacePersistence extends WebAppInterface implements IUserLoginListener, Closeable {
    /**
     * Maps each cacheId to its SharedPreferences file so later calls reuse it; entries are added
     * lazily by getKey and setKey and never removed.
     */
    public Map<String, SharedPreferences> prefsMap = new HashMap<>();

    /**
     * Guards writes to prefsMap and the cache files in setKey and onLogout, so a logout wipe
     * cannot interleave with a write.
     */
    public final Object lock = new Object();

    /**
     * Read once at construction from GlobalService, so a later change to the debug flag is not
     * seen by this instance.
     */
    public final boolean IS_DEBUG;

    public WebAppInterfacePersistence(Context context, WebView view) {
        super(context, view, WebAppInterfacePersistence.class.getSimpleName());

        // Registration here must be paired with close(), which removes this object from the same
        // listener list.
        UserManager.SINGLETON.add(this);
        IS_DEBUG = GlobalService.getInstance().isDebug();
    }

//region IUserLoginListener
    @Override
    public void onLogin(String username, String access_token, VUser me, String newTempPassword, Map<String, Object> originalState) {

    }

    @Override
    public void onRefresh(VUser me, String newTempPassword, Map<String, Object> originalState) {

    }

    /**
     * Clears in two passes: first the files this instance has opened, then every id in the
     * "PersistenceHandler.cacheIds" index, which also covers caches written by other instances or
     * earlier runs.
     */
    @Override
    public void onLogout() {
        // wipe every cache that was opened through this interface
        synchronized (lock) {
            for (Map.Entry<String, SharedPreferences> entry : prefsMap.entrySet()) {
                SharedPreferences preferences = entry.getValue();
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
            }
            // Each key of the index file is a cacheId that setKey stored with the value true; only
            // the key set is used, and the index itself is left intact.
            for (String id : mContext.getSharedPreferences("PersistenceHandler.cacheIds", Context.MODE_PRIVATE).getAll().keySet()) {
                mContext.getSharedPreferences(id, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }

    @Override
    public void onLoginError(int code, String message) {

    }

    @Override
    public void close() {
        // Call when the WebView is discarded so this object stops receiving logout callbacks from
        // UserManager.
        UserManager.SINGLETON.listeners.remove(this);
    }

//endregion

//region set/get/clear key
    @JavascriptInterface
    public String getKey(String cacheId, String key, String default_value) {
        String.format("getKey requested. cacheId=%s, key=%s", cacheId, key);
        // Opens the file on first use and caches it, but unlike setKey does not add the id to the
        // index, so a cache that is only read is not listed for logout wiping.
        SharedPreferences preferences = prefsMap.get(cacheId);
        if (preferences == null) {
            preferences= mContext.getSharedPreferences(cacheId, Context.MODE_PRIVATE);
            prefsMap.put(cacheId, preferences);
        }
        // Returns default_value when the key was never set or was removed by a blank setKey.
        return preferences.getString(key, default_value);
    }

    @JavascriptInterface
    public boolean setKey(String cacheId, String key, String value) {
        String.format("setKey requested. cacheId=%s, key=%s, value=%s", cacheId, key, value);

        // The whole lookup, index update and write run under the lock so onLogout sees either none
        // or all of it.
        synchronized (lock) {
            SharedPreferences preferences = prefsMap.get(cacheId);
            if (preferences == null) {
                preferences = mContext.getSharedPreferences(cacheId, Context.MODE_PRIVATE);
                prefsMap.put(cacheId, preferences);
            }
            // Adds the id to the index before writing, so any cache holding data is listed for the
            // logout wipe; a duplicate id just overwrites the same entry.
            mContext.getSharedPreferences("PersistenceHandler.cacheIds", Context.MODE_PRIVATE).edit().putBoolean(cacheId, true).commit();

            // a blank value removes the key
            SharedPreferences.Editor editor = preferences.edit();
            // Null, empty and whitespace-only values such as "  " delete the key rather than
            // storing an empty string.
            if (value == null || value.trim().length() == 0) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }  // end if else
            // commit writes synchronously and its boolean result is passed back to JavaScript as
            // the success flag.
            return editor.commit();
        }  // end synchronized
    }

//endregion

//region setGlobalSettingBool

    @JavascriptInterface
    public boolean setGlobalSettingBool(String settingsKeyStr, boolean value) {
        if(IS_DEBUG){
            String gString = "setGlobalSettingBool: " + settingsKeyStr + " " + value;}

        // fromName resolves the JavaScript key name; an unknown name yields null and the call
        // returns false without writing.
        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            return false;
        }  // end if

        // Do special check for phone READ_PHONE_STATE and READ_CONTACTS permission as well..
        if (settingsKey == GlobalConfig.SettingsKey.SHOW_INCOMING_CALLS_BOOL &&
                value == true) {
            // Enabling incoming-call display needs both READ_PHONE_STATE and READ_CONTACTS;
            // disabling it skips the check.
            boolean hasPermission =
                    (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED);
            if( ! hasPermission){
                Activity activity = GlobalService.getInstance().getForegroundActivity();
                if(activity!=null){
                    // Request code 7 identifies this call request; nothing is stored, so
                    // JavaScript has to call again after the user grants access.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS},
                            7);}
                // Returns false whether or not a dialog was shown, including when there is no
                // foreground activity to show it.
                return false;
            }
        }  // end if

        // Do special check for Messages  RECEIVE SMS, READ SMS and READ Contacts  permission
        if (settingsKey == GlobalConfig.SettingsKey.SHOW_INCOMING_SMS_BOOL &&
                value == true) {
            // Enabling incoming-SMS display needs RECEIVE_SMS, READ_SMS and READ_CONTACTS
            // together, and asks for them with request code 8.
            boolean hasPermission =
                    (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECEIVE_SMS)
                            == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS)
                            == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED);
            if( ! hasPermission){
                Activity activity = GlobalService.getInstance().getForegroundActivity();
                if(activity!=null){
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS},
                            8);}
                return false;
            }
        }  // end if

        Context c = mContext;
        String gString = "set " + settingsKey + " " + value;

        boolean ret = false;

        // Dispatches on the enum ordinal, so the case numbers depend on the declaration order of
        // SettingsKey; per the case comments, 0 and 3 to 11 are booleans and 1 and 2 are integers,
        // and reordering the enum would route keys to the wrong type.
        switch (settingsKey.ordinal()) {

            // ---------------------- boolean settings -----------------------------------------
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                boolean finalValue = value;
                // Example: setting ALLOW_MOBILE_DATA_BOOL to true stores false under its mKey.
                if (settingsKey == GlobalConfig.SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    // stored inverted
                    finalValue = !value;
                }
                ret = PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(settingsKey.mKey, finalValue).commit();
            }  // end case
            break;

            default:
                break;

        }  // end switch

        // The listener receives the value as passed in, not the inverted stored value, and is
        // skipped for integer keys, which reach the default case and leave ret false.
        if (ret) {
            GlobalService.getInstance().onPreferenceChanged(settingsKey.mKey, value);
        }

        return ret;
    }  // end method

//endregion

//region setGlobalSettingInteger for GlobalConfig

    @JavascriptInterface
    public boolean setGlobalSettingInteger(String settingsKeyStr, int value) {
        if(IS_DEBUG){
            String gString = "setGlobalSettingInteger: " + settingsKeyStr + " " + value;}

        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            return false;
        }  // end if

        Context c = mContext;
        String gString = "set " + settingsKey + " " + value;

        boolean ret = false;

        // Only the integer ordinals 1 and 2 are written; a boolean key name passed here returns
        // false and stores nothing.
        switch (settingsKey.ordinal()) {

            // ---------------------- integer settings -----------------------------------------
            case 1:
            case 2: {
                ret = PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(settingsKey.mKey, value).commit();
            }  // end case
            break;

            default:
                break;

        }  // end switch

        if (ret) {
            GlobalService.getInstance().onPreferenceChanged(settingsKey.mKey, value);
        }

        return ret;
    }  // end method

//endregion

//region setGlobalSettingString for GlobalConfig

    @JavascriptInterface
    public boolean setGlobalSettingString(String settingsKeyStr, String value) {
        if(IS_DEBUG){
            String gString = "setGlobalSettingString: " + settingsKeyStr + " " + value;}

        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            return false;
        }  // end if

        Context c = mContext;
        String gString = "set " + settingsKey + " " + value;

        boolean ret = false;

        // The editor is created before the switch but only committed in the boolean case, so
        // integer keys return false without a write.
        SharedPreferences.Editor pe = PreferenceManager.getDefaultSharedPreferences(c).edit();

        switch (settingsKey.ordinal()) {

            // ---------------------- boolean settings -----------------------------------------
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                String finalValue = value;
                // Boolean.valueOf is true only for "true" in any case; so "TRUE" stores true,
                // while "yes", "1" or null store false, and for the inverted key "yes" becomes
                // false, then "true".
                if (settingsKey == GlobalConfig.SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    // stored inverted
                    finalValue = String.valueOf(!Boolean.valueOf(finalValue));
                }
                ret = pe.putBoolean(settingsKey.mKey, Boolean.valueOf(finalValue)).commit();
            }  // end case
            break;

            // ---------------------- catch-all -----------------------------------------
            default:
                break;

        }  // end switch

        if (ret) {
            // Passes the original string, not the parsed or inverted boolean.
            GlobalService.getInstance().onPreferenceChanged(settingsKey.mKey, value);
        }

        return ret;
    }  // end method

//endregion

//region getGlobalSettingBool

    @JavascriptInterface
    public boolean getGlobalSettingBool(String settingsKeyStr) {
        // Unknown names return false, which JavaScript cannot tell apart from a stored false.
        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            return false;
        }  // end if

        // Reads through the enum's own getBool rather than the ordinal switch used by the string
        // getter.
        return settingsKey.getBool(mContext);
    }

    @JavascriptInterface
    public boolean[] getGlobalSettingBoolForKeys(String[] settingsKeyStrings) {
        // Each index holds the result for the same index of the input; unknown names give false
        // there, and a null array throws NullPointerException on length.
        boolean[] result = new boolean[settingsKeyStrings.length];
        for (int i = 0; i < settingsKeyStrings.length; i++) {
            result[i] = getGlobalSettingBool(settingsKeyStrings[i]);
        }
        return result;
    }

//endregion

//region getGlobalSettingInteger for GlobalConfig

    @JavascriptInterface
    public int getGlobalSettingInteger(String settingsKeyStr) {
        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            // Returns -1 both for unknown names and for non-integer keys, so a stored -1 looks the
            // same as a failure.
            return -1;
        }  // end if

        int ret = -1;
        Context c = mContext;
        switch (settingsKey.ordinal()) {

            // ---------------------- integer settings -----------------------------------------
            case 1:
            case 2: {
                // Reads the stored integer through CollectionUtils.getIntValue, with the enum's
                // mDefaultValue cast to Integer as the fallback.
                ret = CollectionUtils.getIntValue(c, settingsKey.mKey, (Integer) settingsKey.mDefaultValue);
            }  // end case
            break;

            // ---------------------- catch-all -----------------------------------------
            default:
                break;

        }  // end switch

        return ret;
    }

    @JavascriptInterface
    public int[] getGlobalSettingIntegerForKeys(String[] settingsKeyStrings) {
        // Unknown or non-integer names give -1 at their index.
        int[] result = new int[settingsKeyStrings.length];
        for (int i = 0; i < settingsKeyStrings.length; i++) {
            result[i] = getGlobalSettingInteger(settingsKeyStrings[i]);
        }
        return result;
    }

//endregion

//region getGlobalSettingString for GlobalConfig

    @JavascriptInterface
    public String getGlobalSettingString(String settingsKeyStr) {
        GlobalConfig.SettingsKey settingsKey = GlobalConfig.SettingsKey.fromName(settingsKeyStr);
        if(settingsKey==null){
            Log.e(TAG, "setGlobalSettingInteger: settingsKey not known for " + settingsKeyStr);
            return null;
        }  // end if

        String ret = null;
        Context c = mContext;
        // Returns every readable setting as text: booleans as "true" or "false", integers in
        // decimal, and null for unknown names or other ordinals.
        switch (settingsKey.ordinal()) {
            // ---------------------- boolean settings -----------------------------------------
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // The default is mDefaultValue cast to Boolean, so each boolean-ordinal key must
                // have a Boolean default or the cast throws.
                boolean b = PreferenceManager.getDefaultSharedPreferences(c).getBoolean(settingsKey.mKey, (Boolean) settingsKey.mDefaultValue);
                ret = String.valueOf(b);
                // Undoes the inverted storage of setGlobalSettingBool, so a stored false is
                // reported as "true", matching what was set.
                if (settingsKey == GlobalConfig.SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    // Inverse
                    ret = String.valueOf(!b);
                }
            }  // end case
            break;

            // ---------------------- integer settings -----------------------------------------
            case 1:
            case 2: {
                // Example: a stored integer 30 comes back as the string "30".
                ret = String.valueOf(CollectionUtils.getIntValue(c, settingsKey.mKey, (Integer) settingsKey.mDefaultValue));
            }  // end case
            break;

            // ---------------------- catch-all -----------------------------------------
            default:
                break;

        }  // end switch

        return ret;
    }

    @JavascriptInterface
    public String[] getGlobalSettingStringForKeys(String[] settingsKeyStrings) {
        // Unknown names give null at their index, leaving the array the same length as the input.
        String[] result = new String[settingsKeyStrings.length];
        for (int i = 0; i < settingsKeyStrings.length; i++) {
            result[i] = getGlobalSettingString(settingsKeyStrings[i]);
        }
        return result;
    }

//endregion
}  // end class
