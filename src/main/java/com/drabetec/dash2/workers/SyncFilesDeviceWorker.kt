/*
 * Synchronises one kind of file record between a Dash2 device and the app's local cache, with
 * subclasses supplying the model type, the key mapping, the file upload and the purge logic. run
 * checks feature support and API compatibility, stores the shared DeviceState and then calls
 * process. Any exception from process sets the task state to error and makes run return false.
 * process reads the last sync record and builds keyed maps of device and local changes. It then
 * computes a purge diff, uploads the required files, applies the diff to both stores and advances
 * the sync token.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log

import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.database.android.Sync
import com.drabetec.dash2.protobuf.Model.Changes
import com.drabetec.dash2.protobuf.Model.ModelType
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceState.TaskState
import com.drabetec.link.device.DeviceState.TaskType
import com.drabetec.link.device.workers.DashSyncDeviceWorker

import com.drabetec.utils.TAG
import java.io.File
import java.util.concurrent.CancellationException

abstract class SyncFilesDeviceWorker<T>(
    deviceControl: Dash2DeviceControl,
    syncType: SyncStatusMessage.SyncType,
) : DashSyncDeviceWorker(deviceControl, syncType) {

    override val deviceControl: Dash2DeviceControl = deviceControl

    /**
     * Returns true when the feature is unsupported or the device API is too new, so both cases end
     * without an error state; otherwise the result comes from process.
     */
    override suspend fun run(context: Context, state: DeviceState): Boolean {
        if (!isFeatureSupported()) {
            Log.w(TAG, "Feature not supported by device. Exiting.")
            return true
        } else if (!canSyncDevice()) {
            Log.w(TAG, "Dash API is newer than app supports. Exiting.")
            return true
        } else {
            this.state = state
        }

        // Every failure path sets the task to error and returns false; ApiException is caught
        // first, so one that wraps a CancellationException is logged as a cancellation rather than
        // a failure.
        return try {
            val startTime = System.currentTimeMillis()
            var complete = process(context)
            Log.d(TAG, "process complete, complete: $complete, " +
                    "in ${System.currentTimeMillis() - startTime}")
            complete
        } catch (e: ApiException) {
            state.update(deviceControl.device, taskType, taskState = TaskState.error)
            if (e.cause is CancellationException) {
                Log.w(TAG, "Worker cancelled")
            } else {
                Log.e(TAG, "Worker failed", e)
            }
            false
        } catch (e: CancellationException) {
            Log.w(TAG, "Syncing cancelled")
            state.update(deviceControl.device, taskType, taskState = TaskState.error)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Worker failed", e)
            state.update(deviceControl.device, taskType, taskState = TaskState.error)
            false
        }
    }

    suspend fun process(context: Context): Boolean {

        // Read before any changes are fetched or written, so updateSync later receives the sync
        // record as it stood at the start of this pass.
        val lastSync: Sync = deviceControl.getLastSyncFromLocal(fileModelType)

        // get the latest changes from the device
        val deviceChanges = deviceControl.getChanges(fileModelType, -1)
        val deviceMap = getMap(deviceChanges)

        // get local changes
        val localChanges = deviceControl.getCacheChanges(since = -1, fileModelType, false)
        val localMap = getMap(localChanges)

        // The diff is computed from both maps before any file is put, and is later written to the
        // local cache and then to the device.
        val purgeDiff = purgeNonRequiredDeviceRecords(localMap, deviceMap)

        val cacheDir = getCacheDir(context)

        // Subclasses decide from the two maps which files to upload, and receive the directory
        // returned by getCacheDir.
        putRequiredFiles(localMap, deviceMap, cacheDir)

        // update the local db with any deletion that has occurred on the device
        deviceControl.putCacheChanges(purgeDiff)

        // update the device with any change & deletions have occurred locally
        deviceControl.bleControl.putChanges(purgeDiff, true)

        // update the sync on both device & local continuation token
        deviceControl.updateSync(lastSync, localChanges.lastSeq)

        // update last sync time on client transient state, update ui
        updateLastSyncTime()
        deviceControl.notifyDeviceSynced()

        // Reached only when no earlier step threw; any failure propagates to the handlers in run.
        return true
    }

    /**
     * Errors from the BLE upload are logged and swallowed, so a failed file does not abort the
     * caller; progress is reported between startProgress and finishProgress using the state set by
     * run.
     */
    suspend fun putFileQuietly(
        toFilename: String,
        source: File,
        startProgress: Int,
        finishProgress: Int,
    ) {
        val progress = DashIO.getProgressTracker(
            state, null, TaskState.writing, startProgress, finishProgress)
        try {
            Log.w(TAG, "Putting file `$toFilename` to device but it is empty.")
            deviceControl.bleControl.putFile(toFilename, source, true, progress)
        } catch (e: Exception) {
            Log.e(TAG, "putFile error", e)
        }
    }

    abstract val fileModelType: ModelType
    abstract val taskType: TaskType

    /**
     * The same mapping is applied to device and local changes, so the two maps can be compared by
     * key.
     */
    abstract fun getMap(changes: Changes): Map<String, T>

    abstract fun getCacheDir(context: Context): File
    abstract fun updateLastSyncTime()
    abstract fun isFeatureSupported(): Boolean

    abstract suspend fun putRequiredFiles(
        localMap: Map<String, T>,
        deviceMap: Map<String, T>,
        cacheDir: File,
    )

    /**
     * Returns the Changes that process writes first to the local cache and then to the device.
     */
    abstract suspend fun purgeNonRequiredDeviceRecords(
        localMap: Map<String, T>,
        deviceMap: Map<String, T>,
    ): Changes
}
