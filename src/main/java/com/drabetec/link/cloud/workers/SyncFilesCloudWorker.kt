/*
 * Runs one sync pass for a kind of cloud file. It sets up the cache and download directories,
 * checks login and user, gets the remote map from the subclass, refreshes the file cache and then
 * refreshes each Dash2 device's cache. process calls the abstract steps in that fixed order, so
 * the device step sees the files the file step has already placed. run wraps process so that any
 * exception is logged and returned as false.
 */
package com.drabetec.link.cloud.workers

import android.content.Context
import android.util.Log
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractCloudWorker
import com.drabetec.utils.TAG
import valderex.com.au.api.TPClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

abstract class SyncFilesCloudWorker<T> : AbstractCloudWorker() {

    enum class CourseFormat(val extension: String) {
        FIT("fit"),
        SRO("sro")
    }

    lateinit var cacheDirectory: File
    lateinit var downloadDirectory: File
    /**
     * This is checked only once, after the directories are created, so a cancel during the remote,
     * file or device steps does not stop the pass.
     */
    var cancelled = AtomicBoolean(false);

    override fun cancel() {
        cancelled.set(true)
    }

    abstract fun getCacheDir(context: Context): File
    abstract fun getRemoteFileMap(userId: Long): Map<String, T>
    abstract fun refreshFilesCache(remoteMap: MutableMap<String, T>)
    abstract fun refreshDeviceCache(deviceControl: DeviceControl, remoteMap: MutableMap<String, T>)

    fun process(context: Context): Boolean {
        cacheDirectory = getCacheDir(context)
        createDirectory(cacheDirectory)
        downloadDirectory = File(context.filesDir, "download")
        createDirectory(downloadDirectory)

        // Cancellation counts as success and returns true, while the login and user checks return
        // false.
        if (cancelled.get()) {
            return true
        }

        if (!TPClient.SINGLETON.ready()) {
            Log.w(TAG, "Not logged in. Exiting.")
            return false
        }

        // Need a logged-in user to sync
        val user = UserManager.SINGLETON?.user

        if (user == null || user.id == null) {
            Log.w(TAG, "User is null. Exiting.")
            return false
        }

        // Get remote file map
        val remoteFileMap = getRemoteFileMap(user.id).toMutableMap()

        // Refresh local file cache
        refreshFilesCache(remoteFileMap)

        // Refresh device cache entries
        val devices = DeviceManager.getInstance().deviceControls()
        for (deviceControl in devices) {
            // Devices of any other type are skipped.
            if (deviceControl is Dash2DeviceControl) {
                refreshDeviceCache(deviceControl, remoteFileMap)
            }
        }

        return true
    }

    override fun run(context: Context, state: DeviceState): Boolean {
        try {
            return process(context)
        } catch (e: Exception) {
            Log.e(TAG, "Worker failed", e)
        }
        return false
    }

    companion object {
        /**
         * Without a domain the key is the bare number, so 42 becomes "42".
         */
        fun getIdWithDomain(id: Long): String {
            return UserManager.SINGLETON?.domain?.let {
                it + '-' + id
            } ?: id.toString()
        }

        fun getIdWithoutDomain(id: String): Long {
            // Parses everything after the first '-'. With no '-', indexOf gives -1, so "42"
            // becomes 42, just as "abc-42" does. A part that is not a number throws
            // NumberFormatException.
            return id.substring(id.indexOf('-') + 1).toLong()
        }

        private fun createDirectory(directory: File) {
            if (!directory.exists()) {
                // A failure is only logged, and process carries on.
                if (!directory.mkdirs()) {
                    Log.e(TAG, "Failed to create directory: " + directory.absolutePath)
                }
            }
        }
    }
}
