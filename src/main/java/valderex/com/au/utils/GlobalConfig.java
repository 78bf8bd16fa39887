package valderex.com.au.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's global settings. Each is kept in the default SharedPreferences under its key, and the
 * web UI names it by its name.
 */
public class GlobalConfig {

    /**
     * mKey is the SharedPreferences key, mName the name the web UI passes to fromName, and
     * mDefaultValue a Boolean for the _BOOL settings and an Integer for the _INTEGER ones.
     * ALLOW_MOBILE_DATA_BOOL is stored inverted, as only_use_wifi.
     */
    public enum SettingsKey {
        /**
         * The default false is for only_use_wifi, so getBool returns true when unset: mobile data
         * is allowed.
         */
        ALLOW_MOBILE_DATA_BOOL("only_use_wifi", "ALLOW_MOBILE_DATA_BOOL", false),
        AUDIBLE_DIFFICULTY_INTEGER("audible_difficulty", "AUDIBLE_DIFFICULTY_INTEGER", 0),
        AUDIBLE_SPLITS_INTEGER("audible_splits", "AUDIBLE_SPLITS_INTEGER", 0),
        AUDIBLE_STATUS_BOOL("audible_status", "AUDIBLE_STATUS_BOOL", false),
        BACKGROUND_AUTO_START_BOOL("background_auto_start", "BACKGROUND_AUTO_START_BOOL", false),
        CHEER_SCREEN_BOOL("cheer_screen", "CHEER_SCREEN_BOOL", false),
        DEBUG_SENSORS_BOOL("debug_sensors", "DEBUG_SENSORS_BOOL", false),
        /**
         * The name lacks _BOOL, but the default is a Boolean, so read it with getBool.
         */
        SHOW_GRID_AND_STATUS_ON_HEADPHONES("show_grid_and_status_on_headphones", "SHOW_GRID_AND_STATUS_ON_HEADPHONES", false),
        SHOW_INCOMING_CALLS_BOOL("show_incoming_calls", "SHOW_INCOMING_CALLS_BOOL", false),
        SHOW_INCOMING_SMS_BOOL("show_incoming_sms", "SHOW_INCOMING_SMS_BOOL", false),
        USE_CADENCE_FOR_VIRTUAL_HR_BOOL("use_cadence_for_virtual_hr", "USE_CADENCE_FOR_VIRTUAL_HR_BOOL", false),
        USE_POCKET_MODE("use_pocket_mode", "USE_POCKET_MODE", false),
        // Not settable from the web UI, so the default is the value in force
        AUTO_SYNC_RIDES_BOOL("auto_sync_rides", "AUTO_SYNC_RIDES_BOOL", true),
        /**
         * getInteger casts mDefaultValue to Integer, so getBool on an _INTEGER key throws
         * ClassCastException, and getInteger on a Boolean key does too.
         */
        BLOCK_GRID_TICK_DURATION_SECONDS_INTEGER("block_grid_tick_duration_seconds", "BLOCK_GRID_TICK_DURATION_SECONDS_INTEGER", 0),
        DEFAULT_POWER_AVERAGE_SECONDS_INTEGER("default_power_average_seconds", "DEFAULT_POWER_AVERAGE_SECONDS_INTEGER", 0),
        DELETE_RIDES_AFTER_SYNC_BOOL("delete_rides_after_sync", "DELETE_RIDES_AFTER_SYNC_BOOL", false),
        ENABLE_DEBUG_BOOL("enable_debug", "ENABLE_DEBUG_BOOL", false),
        ENABLE_WORKOUT_DOWNLOADS_BOOL("enable_workout_downloads", "ENABLE_WORKOUT_DOWNLOADS_BOOL", true),
        SHOW_CALLS_ONLY_KNOWN_CONTACTS_BOOL("show_calls_only_known_contacts", "SHOW_CALLS_ONLY_KNOWN_CONTACTS_BOOL", false),
        SHOW_CALLS_ONLY_STARRED_CONTACTS_BOOL("show_calls_only_starred_contacts", "SHOW_CALLS_ONLY_STARRED_CONTACTS_BOOL", false);

        public final String mKey;
        public final String mName;
        public final Object mDefaultValue;

        SettingsKey(String key, String name, Object defaultValue) {
            mKey = key;
            mName = name;
            mDefaultValue = defaultValue;
        }

        public String getName() {
            return mName;
        }

        /**
         * The setting with this name, or null when there is none.
         */
        public static SettingsKey fromName(String name) {
            for (SettingsKey key : values()) {
                // Called on mName, so a null name does not throw and returns null.
                if (key.mName.equals(name)) {
                    return key;
                }
            }
            return null;
        }

        /**
         * ALLOW_MOBILE_DATA_BOOL gives the inverse of the stored only_use_wifi.
         */
        public boolean getBool(Context context) {
            // The default applies only when the key is unset. A value stored under the key with
            // another type throws ClassCastException.
            boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(mKey, (Boolean) mDefaultValue);
            return this == ALLOW_MOBILE_DATA_BOOL ? !value : value;
        }

        public int getInteger(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(mKey, (Integer) mDefaultValue);
        }
    }
}
