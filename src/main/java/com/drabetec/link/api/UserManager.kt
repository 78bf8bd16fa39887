/*
 * Keeps the signed-in user session: on construction it loads the cached auth map from Config, then
 * refreshes it from the server on a daemon thread. Login, logout and the refresh methods share one
 * lock. A successful login or refresh loads /rest/users/me, then the "pwr" and "bpm" zones, the
 * modified timestamp and the domain, and writes the auth map and domain back to Config. Each
 * change is announced to the registered IUserLoginListener instances, and each listener call is
 * wrapped in its own try so one failing listener does not stop the others.
 */
package com.drabetec.link.api

import android.content.Context
import android.util.Log

import com.google.gson.reflect.TypeToken
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.services.LinkFirebaseMessagingService
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker
import com.drabetec.link.tasks.tasks.workers.v1.SyncWorkoutFilesCloudV1Worker
import com.drabetec.link.ui.hybrid.HybridPageActivity
import com.drabetec.link.ui.hybrid.platform.UiMessage

import java.io.IOException
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

import com.drabetec.utils.delete

import net.valderex.services.users.VUser
import net.valderex.services.users.VUserZone
import net.valderex.services.users.VUserZones

import valderex.com.au.api.IUserLoginListener
import valderex.com.au.api.TPClient
import valderex.com.au.api.TPClient2
import valderex.com.au.utils.Config
import valderex.com.au.utils.GsonManager

/**
 * The constructor is private, so the only instance comes from the companion init.
 */
class UserManager private constructor(private val context: Context) {
    /**
     * Login, logout, the refresh methods and collectZonesFor synchronize on this object. Kotlin
     * synchronized is reentrant, so login can call logout and refreshUser can call collectZonesFor
     * on the same thread without deadlocking.
     */
    private val lock = Object()
    /**
     * A concurrent queue lets broadcasts iterate while other threads add or remove listeners.
     */
    private val listeners: Queue<IUserLoginListener> = ConcurrentLinkedQueue()

    /**
     * This is evaluated on every access and yields the runtime class's simple name.
     */
    private val TAG: String
        get() = javaClass.simpleName

    /**
     * Volatile so that values written by the background refresh thread are seen by callers that
     * read without taking the lock.
     */
    @Volatile
    var user: VUser? = null
        private set

    /**
     * Holds the whole login or whoami response; its "user" entry is merged with /rest/users/me
     * fields by refreshUser, and the map is persisted as "user_json".
     */
    @Volatile
    var mAuthDataMap: MutableMap<String, Any?>? = null

    /**
     * Set from /rest/utils/domain, or from the cached "user_domain" at start-up.
     */
    @Volatile
    var domain: String? = null
        private set

    init {
        // With no cached "user_json" the string is null, Gson returns null, and the manager starts
        // signed out.
        @Suppress("UNCHECKED_CAST")
        mAuthDataMap = GsonManager.SINGLETON.fromJson(Config.SINGLETON[String::class.java, "user_json", null], MutableMap::class.java) as MutableMap<String, Any?>?

        if (mAuthDataMap == null) {
            user = null
            domain = null
        } else {
            // The nested "user" value is an untyped map, so it goes through a JSON tree to be
            // bound to VUser without a string round trip.
            val userJsonElement = GsonManager.SINGLETON.toJsonTree(mAuthDataMap!!["user"])
            user = GsonManager.SINGLETON.fromJson(userJsonElement, VUser::class.java)
            domain = Config.SINGLETON[String::class.java, "user_domain", null]
        }

        // Refresh user in the background
        val refreshThread = object : Thread() {
            override fun run() {
                refresh()
            }
        }
        // A daemon thread does not keep the process alive while it waits on the network.
        refreshThread.isDaemon = true
        refreshThread.start()
    }

    /**
     * Returns false for a listener that is already registered; otherwise it returns the queue's
     * add result.
     */
    fun add(listener: IUserLoginListener): Boolean = if (!listeners.contains(listener)) listeners.add(listener) else false

    fun remove(listener: IUserLoginListener): Boolean = listeners.remove(listener)

    /**
     * Hands each listener the client's server and token together with the new user, domain and
     * auth map.
     */
    fun broadcastLogin(server: String?, token: String?, user: VUser?, domain: String?, userAuthMap: MutableMap<String, Any?>?) {
        for (listener in listeners) {
            try {
                listener.onLogin(server, token, user, domain, userAuthMap)
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception in onLogin broadcast", e)
            }
        }
    }

    fun broadcastLoginError(status: Int, reason: String?) {
        for (listener in listeners) {
            try {
                listener.onLoginError(status, reason)
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception in onLoginError broadcast", e)
            }
        }
    }

    fun broadcastLogout() {
        for (listener in listeners) {
            try {
                listener.onLogout()
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception in onLogout broadcast", e)
            }
        }
    }

    fun broadcastRefresh(user: VUser?, domain: String?, userAuthMap: MutableMap<String, Any?>?) {
        for (listener in listeners) {
            try {
                listener.onRefresh(user, domain, userAuthMap)
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception in onRefresh broadcast", e)
            }
        }
    }

    /**
     * Replaces the zones with a fresh VUserZones first, so a failed fetch leaves that list as the
     * new object has it rather than keeping old values. Returns true whatever the two fetches
     * return, and needs a non-null user.
     */
    fun collectUserZones(): Boolean {
        user!!.zones = VUserZones()
        collectZonesFor("pwr")
        collectZonesFor("bpm")
        return true
    }

    /**
     * Example: type "bpm" and user id 42 give the path "/rest/users/zones/get/bpm/42/ride".
     * Returns false when the client is not ready, on a non-200 code, on a null body, or on an
     * IOException.
     */
    fun collectZonesFor(type: String): Boolean {
        synchronized(lock) {
            val finalType = object : TypeToken<MutableMap<String, Any?>>() {}.type
            val path = "/rest/users/zones/get/$type/${user!!.id}/ride"

            try {
                if (!TPClient.SINGLETON.ready()) {
                    return false
                }

                val response = TPClient.SINGLETON.doGet<MutableMap<String, Any?>>(finalType, path)
                if (response.code == 200) {
                    val data = response.result ?: return false
                    val zones = mutableListOf<VUserZone>()

                    // Gson parses untyped JSON numbers as Double, which is why min and max are
                    // cast to Double.
                    @Suppress("UNCHECKED_CAST")
                    for (zoneMap in data["zones"] as List<MutableMap<String, Any>>) {
                        val userZone = VUserZone()
                        userZone.colour = zoneMap["colour"] as String?
                        userZone.name = zoneMap["name"] as String?
                        userZone.min = zoneMap["min"] as Double?
                        userZone.max = zoneMap["max"] as Double?
                        zones.add(userZone)
                    }

                    // Any type other than "pwr" is stored as bpm.
                    if (type == "pwr") {
                        user!!.zones.pwr = zones
                    } else {
                        user!!.zones.bpm = zones
                    }
                    return true
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error refreshing domain", e)
            }
            return false
        }
    }

    /**
     * Both a non-200 code and a 200 with no body throw IOException, so callers only see success or
     * failure.
     */
    @Throws(IOException::class)
    fun getUserAttributes(userId: Long): MutableMap<String, Any?> {
        val finalType = object : TypeToken<MutableMap<String, Any?>>() {}.type
        val response = TPClient.SINGLETON.doGet<MutableMap<String, Any?>>(finalType, String.format("/rest/users/attributes/get/%s", userId))
        if (response.code == 200) {
            return response.result ?: throw IOException()
        }
        throw IOException()
    }

    /**
     * Login with the username and password
     */
    fun login(username: String?, password: String?): Boolean {
        Log.v(TAG, "login. username=$username, server=${TPClient.SINGLETON.server}")
        // Logging out first clears local state and cached files, so each login starts from an
        // empty session even when the logout request itself fails.
        synchronized(lock) {
            logout()

            return try {
                val finalType = object : TypeToken<MutableMap<String, Any?>>() {}.type
                val data = hashMapOf<String, Any?>()
                data["username"] = username
                data["password"] = password
                data["token"] = true
                data["clientId"] = "YOUR_CLIENT_ID"
                data["clientSecret"] = "YOUR_CLIENT_SECRET"
                val response = TPClient.SINGLETON.doPost<MutableMap<String, Any?>>(finalType, data, "/rest/auth/login")
                if (response.code == 200 && response.result != null) {
                    Log.v(TAG, "login.POST success.")
                    // The token is set on the client before refreshUser, so the /rest/users/me
                    // call carries it.
                    TPClient.SINGLETON.setToken(response.result!!["token"] as String?)
                    mAuthDataMap = response.result as MutableMap<String, Any?>?
                    if (mAuthDataMap == null) {
                        user = null
                        domain = null
                        collectUserZones()
                    } else {
                        // Fills user, zones, modified time and domain; its return value is ignored
                        // here.
                        refreshUser()
                    }
                    // Persisted after refreshUser, so the merged user fields are what gets saved.
                    Config.SINGLETON["user_json"] = GsonManager.SINGLETON.toJson(mAuthDataMap)
                    Config.SINGLETON["user_domain"] = domain

                    LinkFirebaseMessagingService.registerStoredToken(context)
                    broadcastLogin(TPClient.SINGLETON.server, TPClient.SINGLETON.token, user, domain, mAuthDataMap)
                    // Listeners have already been told of the login, but the result is true only
                    // if a user was actually loaded.
                    user != null
                } else {
                    Log.e(TAG, "login.POST failed. code=${response.code}, error=${response.error}")
                    broadcastLoginError(response.code, response.error)
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Login failed", e)
                // Exceptions are reported to listeners with status 0 and the exception message.
                broadcastLoginError(0, e.message)
                false
            }
        }
    }

    /**
     * Switches to the given server, then authenticates the user
     * @param username In practice, this is email
     * @param password In practice, this is login password
     * @param server The target server
     * @return Returns true if the authentication was successful, otherwise false
     * */
    fun login(username: String?, password: String?, server: String?): Boolean {
        synchronized(lock) {
            // This logout runs before the server switch, so its request goes to the old server.
            logout()

            val client = TPClient.SINGLETON
            val prev = client.server

            // A null or blank server falls back to the default host.
            client.server = if (server == null || server.trim().isEmpty()) "api.server.example" else server

            // A changed server forces another logout and persists the new host, so that session
            // data from the old server is never reused.
            if (prev != client.server) {
                Config.SINGLETON["server"] = client.server
                logout()
            }

            // The inner login logs out once more under the same, reentrant lock.
            return login(username, password)
        }
    }

    fun logout(): Boolean {
        synchronized(lock) {
            // The result only says whether the logout request threw; the finally block clears
            // local state either way.
            var res = try {
                TPClient.SINGLETON.doGet<Void>(Void::class.java, "/rest/auth/logout")
                true
            } catch (e: Exception) {
                Log.e(TAG, "logout failed", e)
                false
            } finally {
                DeviceManager.getInstance().forgetAllDevices()
                user = null
                mAuthDataMap = null
                TPClient.SINGLETON.setToken(null)

                TPClient2.SINGLETON.close()
                // Clearing the cached auth map means the next construction starts with no user.
                Config.SINGLETON["user_json"] = null
                delete(SyncRideFilesCloudWorker.getPendingFileDir(context))
                delete(SyncWorkoutFilesCloudV1Worker.getCachedWorkoutsDir(context))

                broadcastLogout()
                GlobalService.getInstance()!!.resetNotification()
            }
            return res
        }
    }

    fun onUnauthorised() {
        // Acts only while a user is signed in, so further unauthorised replies after logout do
        // nothing.
        if (user != null) {
            // Tell the visible hybrid page that the session is no longer valid
            with(GlobalService.getInstance()!!.foregroundActivity) {
                if (this is HybridPageActivity) {
                    this.uiPlatformHandler.displayMessage(UiMessage.unauthorised!!)
                }
            }

            logout()
        }
    }

    fun refresh(): Boolean {
        Log.v(TAG, "Refreshing user...")
        synchronized(lock) {
            val finalType = object : TypeToken<MutableMap<String, Any?>>() {}.type
            try {
                // When the client is not ready, returns false without touching the current
                // session.
                if (!TPClient.SINGLETON.ready()) {
                    return false
                }

                val response = TPClient.SINGLETON.doGet<MutableMap<String, Any?>>(finalType, "/rest/auth/whoami")
                if (response.code == 200) {
                    // The whoami response replaces the whole auth map before refreshUser merges
                    // profile fields into it.
                    mAuthDataMap = response.result as MutableMap<String, Any?>?
                    if (mAuthDataMap == null) {
                        user = null
                        domain = null
                    } else {
                        refreshUser()
                    }
                    Config.SINGLETON["user_json"] = GsonManager.SINGLETON.toJson(mAuthDataMap)
                    Config.SINGLETON["user_domain"] = domain
                    // The user may be null here when whoami or /rest/users/me returned no body.
                    Log.v(TAG, "Session is still active. userId=${user?.id}, email=${user?.email}")
                    broadcastRefresh(user, domain, mAuthDataMap)
                    return true
                } else if (response.code == -4 || response.code == -3) {
                    Log.e(TAG, "LOGGING YOU OUT!! " + response.code)
                    logout()
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error refreshing user", e)
            }
            return false
        }
    }

    /**
     * Returns true only for a 200 with a body. A 200 with no body clears domain; other codes or an
     * IOException leave it unchanged.
     */
    fun refreshDomain(): Boolean {
        synchronized(lock) {
            val finalType = object : TypeToken<String>() {}.type
            try {
                if (!TPClient.SINGLETON.ready()) {
                    return false
                }

                val response = TPClient.SINGLETON.doGet<String?>(finalType, "/rest/utils/domain")
                if (response.code == 200) {
                    if (response.result == null) {
                        domain = null
                        return false
                    } else {
                        domain = response.result
                        return true
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error refreshing domain", e)
            }
            return false
        }
    }

    fun refreshModified(): Boolean {
        synchronized(lock) {
            try {
                val userAttributes = getUserAttributes(user!!.id)
                // The timestamp arrives as a Gson Double and is truncated with toLong; a missing
                // "ts" still counts as success and leaves modifiedTime as it was.
                val ts = userAttributes["ts"] as Double?
                if (ts == null) {
                    return true
                } else {
                    user!!.modifiedTime = ts.toLong()
                    return true
                }
            } catch (e: IOException) {
                Log.w(TAG, "Failed to refresh user modified.")
                return false
            }
        }
    }

    /**
     * Returns the domain refresh result. A non-200 reply or an IOException returns false and
     * changes nothing.
     */
    fun refreshUser(): Boolean {
        synchronized(lock) {
            val finalType = object : TypeToken<MutableMap<String, Any?>>() {}.type
            try {
                if (!TPClient.SINGLETON.ready()) return false
                val response = TPClient.SINGLETON.doGet<MutableMap<String, Any?>>(finalType, "/rest/users/me")
                if (response.code == 200) {
                    val userJson = response.result
                    if (userJson != null) {
                        val userJsonElement = GsonManager.SINGLETON.toJsonTree(userJson)
                        user = GsonManager.SINGLETON.fromJson(userJsonElement, VUser::class.java)

                        @Suppress("UNCHECKED_CAST")
                        val userMap = mAuthDataMap!!["user"] as MutableMap<String, Any?>?
                        for ((key, value) in userJson) {
                            userMap!![key] = value
                        }
                        mAuthDataMap!!["user"] = userMap
                    } else {
                        // A 200 reply with no body signs the user out locally but keeps the auth
                        // map.
                        user = null
                        domain = null
                    }

                    if (user != null) {
                        collectUserZones()
                        refreshModified()
                    }
                    return refreshDomain()
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error refreshing user", e)
            }
            return false
        }
    }

    companion object {
        /**
         * Stays null until init runs; callers of get must handle null.
         */
        var SINGLETON: UserManager? = null
            private set

        @JvmStatic
        fun get(): UserManager? {
            return SINGLETON
        }

        /**
         * Only the first call creates the instance; later calls and their contexts are ignored.
         */
        fun init(context: Context) {
            if (SINGLETON == null) {
                SINGLETON = UserManager(context)
            }
        }
    }
}
