/*
 * Syncs favorite courses between a local cache and a Dash2 device by supplying course-specific
 * hooks to SyncFilesDeviceWorker. getMap indexes a Changes message by course id.
 * purgeNonRequiredDeviceRecords asks the device to purge ids that exist only there, then returns a
 * merged set that keeps the newer record for each local id. putRequiredFiles uploads cached course
 * files that the device lacks, has marked deleted, or holds with a different crc32. The cache
 * directory is shared with SyncFavoriteCoursesCloudWorker.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.messages.SyncStatusMessage.SyncType
import com.drabetec.dash2.protobuf.Model.Changes
import com.drabetec.dash2.protobuf.Model.Course
import com.drabetec.dash2.protobuf.Model.ModelType
import com.drabetec.link.cloud.workers.SyncFavoriteCoursesCloudWorker
import com.drabetec.link.device.Dash.Features
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceState.TaskType

import com.drabetec.utils.TAG
import java.io.File

import org.apache.commons.lang3.ArrayUtils

class SyncFavoriteCoursesDeviceWorker(
        override val deviceControl: Dash2DeviceControl
) : SyncFilesDeviceWorker<Course>(deviceControl, SyncType.ROUTES) {
    override val taskType = TaskType.routes
    override fun isFeatureSupported(): Boolean =
        ArrayUtils.contains(deviceControl.device.features, Features.ROUTES.string)
    override val fileModelType = ModelType.COURSE_FAVORITE

    override fun getCacheDir(context: Context): File =
            SyncFavoriteCoursesCloudWorker.getCacheDir(context)

    /**
     * If an id appears twice in changes, the course listed last wins, because each later put
     * overwrites the earlier one.
     */
    override fun getMap(changes: Changes): MutableMap<String, Course> {
        val map = HashMap<String, Course>()
        var id: String
        for (course in changes.coursesList) {
            id = course.id
            map[id] = course
        }
        return map
    }

    override suspend fun purgeNonRequiredDeviceRecords(localMap: Map<String, Course>, deviceMap: Map<String, Course>): Changes {
        // Purge device records that no longer exist locally
        val builder = Changes.newBuilder()
        // Only device ids absent from localMap are collected, and purgeChanges is called even when
        // none are found.
        for ((key, value) in deviceMap) {
            if (!localMap!!.containsKey(key)) {
                builder.addCourses(value)
            }
        }
        deviceControl.purgeChanges(builder.build())

        // The merged set of local and device records
        val mergedBuilder = Changes.newBuilder()
        // The loop walks only localMap, so records that exist only on the device never reach the
        // merged set.
        for ((key, value) in localMap!!) {
            val remote = deviceMap[key]
            // On equal updatedAt values the local record is kept.
            if (remote != null && remote.updatedAt > value.updatedAt) {
                // Remote change is newer, so use it
                mergedBuilder.addCourses(remote)
            } else {
                mergedBuilder.addCourses(value)
            }
        }
        return mergedBuilder.build()
    }

    override suspend fun putRequiredFiles(localMap: Map<String, Course>, deviceMap: Map<String, Course>, cacheDir: File) {
        val total = localMap!!.size
        var index = 0
        for (local in localMap.values) {
            // Only the name part of local.filename is used, so any directory in it is ignored when
            // locating the cache file.
            val file = File(cacheDir, File(local.filename).name)
            if (file.exists()) {
                val start = DeviceState.percent(index, total)
                val end = DeviceState.percent(index + 1, total)
                val remote = deviceMap[local.id]
                // Locally deleted courses are never uploaded, and a live device copy with a
                // matching crc32 is skipped.
                if (!local.deleted && (remote == null || remote.deleted || remote.crc32 != local.crc32)) {
                    // Missing, deleted or outdated on the device
                    putFileQuietly(local.filename, file, start, end)
                }
            } else {
                Log.w(TAG, "Cache file does not exist: " + file.absolutePath)
            }
            // index advances for every local entry, including skipped or missing files, so each
            // entry uses one slot of the progress range.
            index++
        }
    }

    override fun updateLastSyncTime() {
        // Stored as epoch milliseconds, and saveDevices then persists it.
        deviceControl.device.lastRouteSync = System.currentTimeMillis()
        DeviceManager.instance.saveDevices()
    }
}
