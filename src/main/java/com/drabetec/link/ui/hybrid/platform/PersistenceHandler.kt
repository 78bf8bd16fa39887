/*
 * Exposes app settings and per-cache string storage to JavaScript running in a WebView, and every
 * public method is reached through the JavaScript bridge. Global settings are looked up by
 * SettingsKey name and read or written in the default SharedPreferences, and a successful write is
 * reported to GlobalService. Free-form key/value data lives in one private SharedPreferences file
 * per cacheId, cached in prefsMap, and each cacheId ever written is recorded in a separate index
 * file. The instance registers with UserManager when it is built, so that a logout wipes all of
 * that data, and close() must be called to unregister it.
 */
package com.drabetec.link.ui.hybrid.platform

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.drabetec.link.api.UserManager
import com.drabetec.link.services.GlobalService

import java.io.Closeable

import net.valderex.services.users.VUser

import valderex.com.au.api.IUserLoginListener
import valderex.com.au.utils.GlobalConfig.SettingsKey

class PersistenceHandler(context: Context, webView: WebView) : PlatformHandler(context, webView),
    IUserLoginListener, Closeable {
    /**
     * Lazily filled cache from cacheId to its SharedPreferences. It exists only in memory, so it
     * holds only the stores that this instance has opened.
     */
    private val prefsMap: MutableMap<String, SharedPreferences> = HashMap()
    private val lock = Any()

    init {
        // The `!!` makes construction throw if UserManager.SINGLETON is null. The registration
        // made here stays in effect until close() removes it.
        val userMan: UserManager? = UserManager.SINGLETON
        userMan!!.add(this)
    }

    /**
     * Login, refresh and login errors need no action here; only a logout changes the stored data.
     */
    override fun onLogin(server: String, token: String, user: VUser, domain: String?, authDataMap: Map<String, Any>) {
    }


    override fun onLoginError(code: Int, message: String) {
    }

    override fun onRefresh(user: VUser, domain: String?, authDataMap: Map<String, Any?>) {
    }

    /**
     * First empties every store in prefsMap, then every cacheId listed in the index file. The
     * second pass also reaches stores written by earlier instances or earlier app runs that
     * prefsMap never opened. commit() writes synchronously, so the data is cleared before the lock
     * is released. The index entries themselves are kept.
     */
    override fun onLogout() {
        synchronized(lock) {
            for (sp in prefsMap.values) {
                val editor = sp.edit()
                editor.clear()
                editor.commit()
            }
            for (id in cacheIdsPrefs.all.keys) {
                context.getSharedPreferences(id, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }
    }

    /**
     * Counterpart of the registration in init; after this call, logouts no longer reach this
     * instance.
     */
    override fun close() {
        UserManager.SINGLETON!!.remove(this)
    }

    ///
    /// Global Settings
    ///

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingBool(settingsKeyName: String): Boolean {
        // An unknown name makes fromName return null, and the method then answers false, which
        // JavaScript cannot tell apart from a stored false.
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return false
        }
        return key.getBool(context)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingBoolForKeys(keyNames: Array<String>): BooleanArray {
        // Results are index-aligned with keyNames, so ["A","B"] gives [value of A, value of B]. An
        // unknown name puts false in its slot, and an empty array gives an empty result.
        val results = BooleanArray(keyNames.size)
        for (ii in keyNames.indices) {
            results[ii] = getGlobalSettingBool(keyNames[ii])
        }
        return results
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingInteger(settingsKeyName: String): Int {
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return -1
        }
        // Only the two audible integer keys are read. Any other known key answers -1, the same as
        // an unknown name.
        return when (key) {
            SettingsKey.AUDIBLE_DIFFICULTY_INTEGER, SettingsKey.AUDIBLE_SPLITS_INTEGER -> key.getInteger(context)
            else -> -1
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingIntegerForKeys(keyNames: Array<String>): IntArray {
        val results = IntArray(keyNames.size)
        for (ii in keyNames.indices) {
            results[ii] = getGlobalSettingInteger(keyNames[ii])
        }
        return results
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingString(settingsKeyName: String): String? {
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return null
        }
        // Stays null for keys not listed below, so JavaScript receives null both for unknown names
        // and for unsupported keys.
        var result: String? = null
        when (key) {
            SettingsKey.ALLOW_MOBILE_DATA_BOOL,
            SettingsKey.AUDIBLE_STATUS_BOOL,
            SettingsKey.CHEER_SCREEN_BOOL,
            SettingsKey.BACKGROUND_AUTO_START_BOOL,
            SettingsKey.SHOW_GRID_AND_STATUS_ON_HEADPHONES,
            SettingsKey.SHOW_INCOMING_CALLS_BOOL,
            SettingsKey.SHOW_INCOMING_SMS_BOOL,
            SettingsKey.USE_CADENCE_FOR_VIRTUAL_HR_BOOL,
            SettingsKey.USE_POCKET_MODE,
            SettingsKey.DEBUG_SENSORS_BOOL -> {
                // Boolean keys are read directly from the default preferences by mKey, with
                // mDefaultValue cast to Boolean as the fallback.
                var value =
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key.mKey, key.mDefaultValue as Boolean)
                // Mobile data is stored inverted, so a stored false is reported as "true". This
                // matches the inversion done in every setter.
                if (key === SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    value = !value
                }
                result = value.toString()
            }
            SettingsKey.AUDIBLE_DIFFICULTY_INTEGER, SettingsKey.AUDIBLE_SPLITS_INTEGER -> result =
                key.getInteger(context).toString()
            else -> {}
        }
        return result
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getGlobalSettingStringForKeys(keyNames: Array<String>): Array<String?> {
        // Uses the same index-aligned batching as the boolean variant, with null marking a name
        // that produced no value.
        val results = arrayOfNulls<String>(keyNames.size)
        for (ii in keyNames.indices) {
            results[ii] = getGlobalSettingString(keyNames[ii])
        }
        return results
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setGlobalSettingBool(settingsKeyName: String, value: Boolean): Boolean {
        Log.d(logTag, "setGlobalSettingBool")
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return false
        }

        // check that we have the relevant permissions for this settings key
        if (key === SettingsKey.SHOW_INCOMING_CALLS_BOOL && value) {
            if (!(ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_CONTACTS
                        ) == PackageManager.PERMISSION_GRANTED)
            ) {
                // When permissions are missing, the system dialog is requested from the current
                // foreground activity if there is one. False is then returned without storing
                // anything. A later grant does not save the setting, so JavaScript has to call
                // again.
                val globalService = GlobalService.getInstance()
                val foregroundActivity = globalService?.foregroundActivity
                if (foregroundActivity != null) {
                    ActivityCompat.requestPermissions(
                        foregroundActivity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS),
                        7
                    )
                }
                return false
            }
        } else if (key === SettingsKey.SHOW_INCOMING_SMS_BOOL && value) {
            if (!(ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECEIVE_SMS
                ) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_SMS
                ) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                val globalService = GlobalService.getInstance()
                val foregroundActivity = globalService?.foregroundActivity
                if (foregroundActivity != null) {
                    ActivityCompat.requestPermissions(
                        foregroundActivity, arrayOf(
                            Manifest.permission.RECEIVE_SMS,
                            Manifest.permission.READ_SMS,
                            Manifest.permission.READ_CONTACTS
                        ),
                        8
                    )
                }
                return false
            }
        }
        val result: Boolean

        // storedValue is what is written to disk and what GlobalService is told about. It differs
        // from value only for mobile data, where value true stores false.
        var storedValue = value
        when (key) {
            SettingsKey.ALLOW_MOBILE_DATA_BOOL, SettingsKey.AUDIBLE_STATUS_BOOL, SettingsKey.BACKGROUND_AUTO_START_BOOL, SettingsKey.CHEER_SCREEN_BOOL, SettingsKey.USE_CADENCE_FOR_VIRTUAL_HR_BOOL, SettingsKey.USE_POCKET_MODE, SettingsKey.SHOW_GRID_AND_STATUS_ON_HEADPHONES, SettingsKey.SHOW_INCOMING_CALLS_BOOL, SettingsKey.SHOW_INCOMING_SMS_BOOL, SettingsKey.DEBUG_SENSORS_BOOL -> {
                if (key === SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    storedValue = !value
                }
                // commit() writes synchronously and its boolean becomes the result, so a failed
                // write suppresses the change notification.
                result = PreferenceManager.getDefaultSharedPreferences(
                    context
                ).edit().putBoolean(key.mKey, storedValue).commit()
            }
            // These integer keys, like any other key not listed above, are rejected with false.
            SettingsKey.DEFAULT_POWER_AVERAGE_SECONDS_INTEGER, SettingsKey.BLOCK_GRID_TICK_DURATION_SECONDS_INTEGER -> result = false
            else -> result = false
        }
        // GlobalService is notified only after a successful write, and the notification is skipped
        // if no GlobalService instance exists.
        if (result) {
            val globalService = GlobalService.getInstance()
            globalService?.onPreferenceChanged(key.mKey, storedValue)
        }
        return result
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setGlobalSettingInteger(settingsKeyName: String, value: Int): Boolean {
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return false
        }

        val ret: Boolean
        when (key) {
            // Only the two audible integer keys are written. Every other key returns false and
            // produces no notification.
            SettingsKey.AUDIBLE_DIFFICULTY_INTEGER, SettingsKey.AUDIBLE_SPLITS_INTEGER -> ret =
                PreferenceManager.getDefaultSharedPreferences(
                    context
                ).edit().putInt(key.mKey, value).commit()
            SettingsKey.ALLOW_MOBILE_DATA_BOOL, SettingsKey.AUDIBLE_STATUS_BOOL, SettingsKey.BACKGROUND_AUTO_START_BOOL, SettingsKey.CHEER_SCREEN_BOOL, SettingsKey.USE_CADENCE_FOR_VIRTUAL_HR_BOOL, SettingsKey.USE_POCKET_MODE, SettingsKey.SHOW_GRID_AND_STATUS_ON_HEADPHONES, SettingsKey.SHOW_INCOMING_CALLS_BOOL, SettingsKey.SHOW_INCOMING_SMS_BOOL, SettingsKey.DEFAULT_POWER_AVERAGE_SECONDS_INTEGER, SettingsKey.BLOCK_GRID_TICK_DURATION_SECONDS_INTEGER -> ret =
                false
            else -> ret = false
        }
        if (ret) {
            val globalService = GlobalService.getInstance()
            globalService?.onPreferenceChanged(key.mKey, value)
        }
        return ret
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setGlobalSettingString(settingsKeyName: String, value: String): Boolean {
        val key = SettingsKey.fromName(settingsKeyName)
        if (key == null) {
            Log.e(logTag, "setGlobalSettingInteger: settingsKey not known for $settingsKeyName")
            return false
        }
        val result: Boolean
        // The editor is opened up front but committed only in the boolean branch; the other
        // branches drop it unused.
        val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()

        var storedValue = value
        when (key) {
            SettingsKey.ALLOW_MOBILE_DATA_BOOL, SettingsKey.AUDIBLE_STATUS_BOOL, SettingsKey.BACKGROUND_AUTO_START_BOOL, SettingsKey.CHEER_SCREEN_BOOL, SettingsKey.USE_CADENCE_FOR_VIRTUAL_HR_BOOL, SettingsKey.USE_POCKET_MODE, SettingsKey.SHOW_GRID_AND_STATUS_ON_HEADPHONES, SettingsKey.SHOW_INCOMING_CALLS_BOOL, SettingsKey.SHOW_INCOMING_SMS_BOOL, SettingsKey.DEBUG_SENSORS_BOOL -> {
                // the bool arrives as a string
                if (key === SettingsKey.ALLOW_MOBILE_DATA_BOOL) {
                    // String.toBoolean is true only for "true" in any letter case. So for mobile
                    // data, "TRUE" stores false and "yes" stores true.
                    storedValue = (!value.toBoolean()).toString()
                }
                // For the other boolean keys, any string except a case-insensitive "true", such as
                // "1", stores false.
                result = edit.putBoolean(key.mKey, storedValue.toBoolean()).commit()
            }
            // Integer keys cannot be set through the string path and return false.
            SettingsKey.AUDIBLE_DIFFICULTY_INTEGER, SettingsKey.AUDIBLE_SPLITS_INTEGER, SettingsKey.DEFAULT_POWER_AVERAGE_SECONDS_INTEGER, SettingsKey.BLOCK_GRID_TICK_DURATION_SECONDS_INTEGER -> result =
                false
            else -> result = false
        }
        if (result) {
            val globalService = GlobalService.getInstance()
            // The notification carries the parsed stored boolean, which is the inverted value for
            // mobile data.
            globalService?.onPreferenceChanged(key.mKey, storedValue.toBoolean())
        }
        return result
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getKey(cacheId: String, key: String?, defaultValue: String?): String? {
        Log.i(logTag, "getKey with cacheId=${cacheId} key=${key}")
        // Opens and caches the store for cacheId on first access. Reading does not record cacheId
        // in the index file; only setKey does that.
        var keyTransfer = prefsMap[cacheId]
        if (keyTransfer == null) {
            keyTransfer = context.getSharedPreferences(cacheId, Context.MODE_PRIVATE)
            prefsMap[cacheId] = keyTransfer
        }
        // A missing key returns defaultValue, which may itself be null.
        return keyTransfer!!.getString(key, defaultValue)
    }

    @Suppress("unused")
    @JavascriptInterface
    fun setKey(cacheId: String, key: String?, value: String?): Boolean {
        Log.i(logTag, String.format("setKey requested. cacheId=%s, key=%s, value=%s", cacheId, key, value))
        synchronized(lock) {
            var keyTransfer = prefsMap[cacheId]
            if (keyTransfer == null) {
                keyTransfer = context.getSharedPreferences(cacheId, Context.MODE_PRIVATE)
                prefsMap[cacheId] = keyTransfer
            }
            // Records cacheId in the index on its first write, so onLogout can clear this store
            // even from a later instance whose prefsMap is empty. The contains() check avoids
            // rewriting the index on every call.
            if (!cacheIdsPrefs.contains(cacheId)) cacheIdsPrefs.edit().putBoolean(cacheId, true).commit()
            val editor = keyTransfer!!.edit()
            if (value != null) {
                // Null, empty or whitespace-only values delete the key rather than store it. This
                // trim strips every character up to and including space, so "\t \n" also deletes
                // the key.
                if (value.trim { it <= ' ' }.isEmpty()) {
                    editor.remove(key)
                } else {
                    editor.putString(key, value)
                }
            } else {
                editor.remove(key)
            }
            // Returns the synchronous commit result, which is true once the change is written to
            // disk.
            return editor.commit()
        }
    }

    /**
     * Index file whose keys are the cacheIds ever written. The stored true values are never read;
     * only the key set is used.
     */
    private val cacheIdsPrefs: SharedPreferences
        get() = context.getSharedPreferences("PersistenceHandler.cacheIds", Context.MODE_PRIVATE)

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private val logTag: String
        get() = this.javaClass.name
}
