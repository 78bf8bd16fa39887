/*
 * Syncs calendar courses between the local cache and the device through hooks that
 * SyncFilesDeviceWorker calls. getMap indexes courses by id. purgeNonRequiredDeviceRecords deletes
 * unwanted device records and returns the merged list of courses to keep. putRequiredFiles uploads
 * the cached course files the device lacks or holds in an outdated form. updateLastSyncTime
 * records when the route sync happened.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.dash2.protobuf.Model.Changes
import com.drabetec.dash2.protobuf.Model.Course
import com.drabetec.dash2.protobuf.Model.ModelType
import com.drabetec.link.cloud.workers.SyncCalendarCoursesCloudWorker
import com.drabetec.link.device.Dash
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.utils.TAG
import org.apache.commons.lang3.ArrayUtils
import java.io.File

class SyncCalendarCoursesDeviceWorker(override val deviceControl: Dash2DeviceControl) :
    SyncFilesDeviceWorker<Course>(deviceControl, SyncStatusMessage.SyncType.ROUTES) {
    override val fileModelType = ModelType.COURSE_CALENDAR

    override fun getCacheDir(context: Context): File {
        return SyncCalendarCoursesCloudWorker.getCacheDir(context)
    }

    override fun getMap(changes: Changes): Map<String, Course> {
        val map = HashMap<String, Course>()
        // If two courses share an id, the later one in the list replaces the earlier.
        changes.coursesList.forEach { course -> map[course.id] = course }
        return map
    }

    override val taskType: DeviceState.TaskType
        get() = DeviceState.TaskType.routes

    override fun isFeatureSupported(): Boolean {
        return ArrayUtils.contains(
            deviceControl.device.features,
            Dash.Features.ROUTES.string
        )
    }

    override suspend fun purgeNonRequiredDeviceRecords(
        localMap: Map<String, Course>,
        deviceMap: Map<String, Course>
    ): Changes {
        val toDelete = Changes.newBuilder()

        // A device course is skipped only when the local map has its id and the device copy is not
        // marked deleted. Every other device course is added for deletion.
        deviceMap.forEach { (id, deviceCourse) ->
            if (localMap.containsKey(id) && (!localMap.containsKey(id) || !deviceCourse.deleted))
                return@forEach

            toDelete.addCourses(deviceCourse)
        }
        val toDeleteChanges = toDelete.build()
        deviceControl.purgeChanges(toDeleteChanges)

        val toKeep = Changes.newBuilder()

        // The result holds only local ids. The device version is used only when its updatedAt is
        // strictly greater, so a tie keeps the local course.
        localMap.forEach { (id, localCourse) ->
            val deviceCourse = deviceMap[id]

            if (deviceCourse != null &&
                deviceCourse.updatedAt > localCourse.updatedAt // Replace with newER changes.
            ) toKeep.addCourses(deviceCourse)
            else toKeep.addCourses(localCourse)
        }

        return toKeep.build()
    }

    override suspend fun putRequiredFiles(
        localMap: Map<String, Course>,
        deviceMap: Map<String, Course>,
        cacheDir: File
    ) {

        val objectCount = localMap.size
        localMap.values.forEachIndexed { objectIndex, localCourse ->
            val cachedFile = File(cacheDir, File(localCourse.filename).name)
            if (cachedFile.exists()) {
                // Each course gets the progress slice from its own index up to the next index, out
                // of the total number of local courses.
                val percentStart = DeviceState.percent(objectIndex, objectCount)
                val percentEnd = DeviceState.percent(objectIndex + 1, objectCount)

                val deviceCourse = deviceMap[localCourse.id]

                // A file is sent only for a course that is not deleted locally, and only when the
                // device lacks it, has it marked deleted, or holds a different crc32. An unchanged
                // crc on a live device copy skips the upload.
                val needsFile =
                    !localCourse.deleted && (deviceCourse == null || deviceCourse.deleted || deviceCourse.crc32 != localCourse.crc32)

                if (needsFile) putFileQuietly(
                    localCourse.filename,
                    cachedFile,
                    percentStart,
                    percentEnd
                )
            } else {
                Log.w(TAG, "Cache file does not exist: " + cachedFile.absolutePath)
            }
        }
    }

    override fun updateLastSyncTime() {
        // The time is stored in epoch milliseconds, and saveDevices persists it along with the
        // other device data.
        deviceControl.device.lastRouteSync = System.currentTimeMillis()
        DeviceManager.getInstance().saveDevices()
    }
}
