/*
 * Queues the cloud and device sync tasks for one Dash2 head unit on the shared GlobalService.
 * scheduleAll mutes push notifications for five minutes. It then runs the per-category helpers
 * chosen by its flags, in a fixed order: rides, config, workouts and courses. Shared files are
 * always included. Cloud tasks are queued whether or not the unit is connected, while device tasks
 * are only queued when device.isConnected is true. Only scheduleSyncConfig throws when
 * GlobalService.instance is null; every other helper silently skips in that case.
 */
package com.drabetec.dash2

import android.content.Context

import com.drabetec.link.cloud.tasks.SyncCalendarCoursesCloudTask
import com.drabetec.link.cloud.tasks.SyncCalendarWorkoutsCloudTask
import com.drabetec.link.cloud.tasks.SyncConfigCloudTask
import com.drabetec.link.cloud.tasks.SyncFavoriteCoursesCloudTask
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.device.Dash2
import com.drabetec.link.device.tasks.SyncCalendarCoursesDeviceTask
import com.drabetec.link.device.tasks.SyncCalendarWorkoutsDeviceTask
import com.drabetec.link.device.tasks.SyncConfigDeviceTask
import com.drabetec.link.device.tasks.SyncFavoriteCoursesDeviceTask
import com.drabetec.link.device.tasks.SyncRideFilesDeviceTask
import com.drabetec.link.device.tasks.SyncSharedFilesDeviceTask
import com.drabetec.link.device.tasks.UpdateRideListsDeviceTask
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.Task

import com.drabetec.utils.getBool

import valderex.com.au.utils.GlobalConfig.SettingsKey

class Dash2TaskScheduler(val deviceControl: Dash2DeviceControl) {

    /**
     * Read once at construction, so every helper works on this same device object.
     */
    val device: Dash2 = deviceControl.device

    fun scheduleAll(
            context: Context,
            resetTimers: Boolean,
            incRideFiles: Boolean,
            incWorkouts: Boolean,
            incRoutes: Boolean,
            incConfigs: Boolean,
            userRequest: Boolean) {
        // since we're scheduling lots of tasks of different types here
        // turn off push notifications for a while
        device.ignorePushNotificationsUntil = System.currentTimeMillis() + (5 * 60 * 1000)

        // schedule all tasks
        if (incRideFiles) {
            scheduleSyncRides(context, resetTimers, userRequest)
        }
        if (incConfigs) {
            scheduleSyncConfig(resetTimers)
        }
        if (incWorkouts) {
            scheduleSyncWorkouts(resetTimers)
        }
        if (incRoutes) {
            scheduleSyncCourses(resetTimers)
        }
        scheduleSyncSharedFiles(resetTimers)
    }

    /**
     * Each cloud task is first rescheduled by its descriptor id. If that schedule call returns
     * false, a newly built task is scheduled instead, without resetTimers.
     */
    fun scheduleSyncConfig(resetTimers: Boolean) {
        // The !! throws if the service is absent, unlike the ?. calls in the other helpers.
        val service = GlobalService.instance!!

        val userHeadUnitDescriptor = SyncUserHeadUnitCloudTask.getId(device)
        if (!service.schedule(userHeadUnitDescriptor, resetTimers)) {
            GlobalService.instance?. schedule(SyncUserHeadUnitCloudTask(device))
        }
        val configDescriptor = SyncConfigCloudTask.getId(deviceControl)
        if (!GlobalService.instance!!.schedule(configDescriptor, resetTimers)) {
            GlobalService.instance?.schedule(SyncConfigCloudTask(deviceControl))
        }
        // The two cloud tasks above are still queued while disconnected; only the device-side
        // config sync needs the connection.
        if (!device.isConnected) return
        GlobalService.instance?.schedule(SyncConfigDeviceTask(deviceControl), resetTimers)
    }

    fun scheduleSyncCourses(resetTimers: Boolean) {
        // schedule favorite courses
        GlobalService.instance?.schedule(SyncFavoriteCoursesCloudTask.id, resetTimers)
        if (device.isConnected) {
            val task = SyncFavoriteCoursesDeviceTask(deviceControl)
            GlobalService.instance?.schedule(task, resetTimers)
        }

        // schedule calendar courses
        GlobalService.instance?.schedule(SyncCalendarCoursesCloudTask.id, resetTimers)
        if (device.isConnected) {
            val task = SyncCalendarCoursesDeviceTask(deviceControl)
            GlobalService.instance?.schedule(task, resetTimers)
        }
    }

    fun scheduleSyncRides(context: Context, resetTimers: Boolean, userRequest: Boolean) {
        // When disconnected, nothing is queued, not even the ride list refresh.
        if (!device.isConnected) return
        // full ride sync on user request or with autosync, otherwise only refresh the ride lists
        if (userRequest || context.getBool(SettingsKey.AUTO_SYNC_RIDES_BOOL)) {
            GlobalService.instance?.schedule(
                    SyncRideFilesDeviceTask(deviceControl),
                    resetTimers)
        } else {
            // The id is the task's simple class name, then '#', then the device MAC. It
            // reschedules that task immediately by id and ignores resetTimers.
            val deviceListDescriptor =
                    UpdateRideListsDeviceTask::class.java.simpleName + "#${device.mac}"
            GlobalService.instance?.scheduleNow(deviceListDescriptor)
        }
    }

    fun scheduleSyncSharedFiles(resetTimers: Boolean) {
        // no need to schedule shared files if the head unit is not connected
        if (!device.isConnected) return
        // if there is no needed worker, there is no need to schedule the job at all
        val task: Task = SyncSharedFilesDeviceTask(deviceControl)
        // A task without a worker is built but never scheduled.
        if (task.hasWorker()) {
            GlobalService.instance?.schedule(task, resetTimers)
        }
    }

    fun scheduleSyncWorkouts(resetTimers: Boolean) {
        // The cloud calendar sync is queued by id even when the unit is offline.
        GlobalService.instance?.schedule(SyncCalendarWorkoutsCloudTask.id, resetTimers)
        if (!device.isConnected) return
        GlobalService.instance?.schedule(SyncCalendarWorkoutsDeviceTask(deviceControl), resetTimers)
    }
}
