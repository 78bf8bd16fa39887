/*
 * Syncs calendar workouts between locally cached workout files and the device, plugging workout
 * records into a generic file-sync base class. getMap keys each change set's workouts by id.
 * purgeNonRequiredDeviceRecords sends the device removals and returns a merged record list.
 * putRequiredFiles copies cached files to the device when needed. The cache directory is shared
 * with the cloud workout worker.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.cloud.workers.SyncCalendarWorkoutsCloudWorker
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.utils.TAG
import java.io.File

class SyncCalendarWorkoutsDeviceWorker(
    override val deviceControl: Dash2DeviceControl
) : SyncFilesDeviceWorker<Model.Workout>(deviceControl, SyncStatusMessage.SyncType.WORKOUTS) {

    override val fileModelType: Model.ModelType = Model.ModelType.WORKOUT_CALENDAR

    override fun getCacheDir(context: Context): File {
        return SyncCalendarWorkoutsCloudWorker.getCacheDir(context)
    }

    /**
     * Duplicate ids overwrite earlier entries, so the last workout with a given id wins.
     */
    override fun getMap(changes: Model.Changes): Map<String, Model.Workout> {
        val map = HashMap<String, Model.Workout>()
        for (item in changes.workoutsList) {
            val key = item.id
            map[key] = item
        }
        return map
    }

    override val taskType: DeviceState.TaskType
        get() = DeviceState.TaskType.workouts

    override suspend fun purgeNonRequiredDeviceRecords(
        localMap: Map<String, Model.Workout>,
        deviceMap: Map<String, Model.Workout>
    ): Model.Changes {
        // Assemble changes necessary to remove device records
        val deviceBuilder = Model.Changes.newBuilder()
        // A device record is purged when its id has no local entry, or when the device copy is
        // marked deleted even if a local entry exists.
        deviceMap.forEach { (id, model) ->
            if (id !in localMap || (id in localMap && model.deleted)) {
                // Either device record has no local record OR the device record is deleted
                deviceBuilder.addWorkouts(model)
            }
        }
        val deviceUpdate = deviceBuilder.build()

        // Forward changes to device database and pending updates list
        deviceControl.purgeChanges(deviceUpdate)

        // Return a list of records we know exist on device and up-to-date
        val matchBuilder = Model.Changes.newBuilder()
        // The result covers exactly the local ids, so device-only records are left out. Per id the
        // larger updatedAt wins and ties keep the local copy; e.g. device 200 against local 100
        // returns the device copy.
        localMap.forEach { (id, model) ->
            val remote = deviceMap[id]
            if (remote != null && remote.updatedAt > model.updatedAt) {
                // Remote is up-to-date
                matchBuilder.addWorkouts(remote)
            } else {
                // Assume everything else is already in sync
                matchBuilder.addWorkouts(model)
            }
        }

        return matchBuilder.build()
    }

    override suspend fun putRequiredFiles(
        localMap: Map<String, Model.Workout>,
        deviceMap: Map<String, Model.Workout>,
        cacheDir: File
    ) {
        var startPercent: Int
        var progressPercent: Int
        var moved = 0
        val total = localMap.size
        localMap.values.forEach { model ->
            val file = File(cacheDir, File(model.filename).name)

            // Check if cache file exists before moving to device
            if (file.exists()) {
                // Bounds come from the position counter, which also advances for skipped or
                // missing files; e.g. the third of four records spans percent(2,4) to
                // percent(3,4).
                startPercent = DeviceState.percent(moved, total)
                progressPercent = DeviceState.percent(moved + 1, total)
                val remote = deviceMap[model.id]
                // Equal crc32 values on a live device copy skip the transfer, and deleted local
                // records are never pushed.
                val newerRequiredFile =
                    (remote == null || remote.deleted || remote.crc32 != model.crc32)
                if (!model.deleted && newerRequiredFile) {
                    putFileQuietly(model.filename, file, startPercent, progressPercent)
                }
            } else {
                Log.w(this.TAG, "Cache file does not exist: ${file.absolutePath}")
            }
            moved += 1
        }
    }

    override fun updateLastSyncTime() {
        // Record the sync time and persist devices
        with(deviceControl.device) {
            lastWorkoutSync = System.currentTimeMillis()
        }
        // Saving through the manager singleton persists the updated timestamp.
        DeviceManager.getInstance().saveDevices()
    }

    override fun isFeatureSupported(): Boolean {
        // Supported on all devices
        return true
    }
}
