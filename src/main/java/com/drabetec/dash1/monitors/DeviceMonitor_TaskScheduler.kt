/*
 * Turns BLE connection events and ride-state changes into task cancellations and schedules on
 * GlobalService for one device. Every method casts this to DeviceMonitor_TaskScheduler_DashV1 to
 * reach dashio, so an instance of any other subclass throws ClassCastException. When
 * GlobalService.instance is null, the schedule and cancel calls do nothing. rescheduleAll is the
 * common entry: it schedules cloud tasks whatever the link state, and device-side sync tasks only
 * while the device reports isConnected.
 */
package com.drabetec.dash1.monitors

import android.content.Context
import android.util.Log
import com.drabetec.dash1.ble.IBleDeviceListener
import com.drabetec.dash1.ble.commands.v1.DashIO_V1
import com.drabetec.link.cloud.tasks.SyncUserHeadUnitCloudTask
import com.drabetec.link.device.Dash
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.Task
import com.drabetec.link.tasks.tasks.OnConnectDeviceTask
import com.drabetec.link.tasks.tasks.SyncConfigFilesDashTask
import com.drabetec.link.tasks.tasks.SyncRideFilesDashTask
import com.drabetec.link.tasks.tasks.SyncSharedFilesDashTask
import com.drabetec.link.tasks.tasks.SyncWorkoutFilesDashTask
import com.drabetec.link.tasks.tasks.cloud.SyncConfigFilesCloudTask
import com.drabetec.link.tasks.tasks.workers.v1.UpdateRideListsV1Worker
import com.drabetec.utils.getBool
import valderex.com.au.utils.GlobalConfig

abstract class DeviceMonitor_TaskScheduler(val device: Device): IBleDeviceListener {
    /**
     * On connect, leftover tasks for the device are cancelled before the on-connect task is
     * queued. The two do not overlap.
     */
    override fun onConnect(context: Context) {
        (this as DeviceMonitor_TaskScheduler_DashV1).let { ts ->
            Log.i(javaClass.simpleName, String.format("onConnect - %s", ts.dashio.device.name))

            // cancel any tasks scheduled for this device
            GlobalService.instance?.cancel(ts.dashio.device)

            GlobalService.instance?.schedule(OnConnectDeviceTask(ts.dashio, true))
        }

        // Arguments: timers not reset, every category included, not a user request. Ride download
        // therefore depends on the auto-sync setting.
        rescheduleAll(context, false, true, true, true, true, false)
    }

    override fun onDisconnect(context: Context) {
        (this as DeviceMonitor_TaskScheduler_DashV1).let { ts ->
            Log.i(javaClass.simpleName, String.format("onDisconnect - %s", ts.dashio.device.name))

            // Cancels all queued work for the device, resets the service notification, then tells
            // DeviceManager. Nothing is rescheduled until the next connect.
            GlobalService.instance?.cancel(ts.dashio.device)

            GlobalService.instance?.resetNotification()

            DeviceManager.instance.notifyDeviceDisconnected(ts.dashio.device)
        }
    }

    /**
     * The new state is stored and observers are notified before any task reacts. Branching uses
     * the enum ordinal, so reordering Dash.RideState changes which branch runs. Ordinal 0
     * reschedules ride sync with timers reset, ordinal 1 cancels queued ride and workout syncs,
     * and every other ordinal only updates the state.
     */
    fun onRideStateChanged(context: Context, rideState: Dash.RideState) {
        (this as DeviceMonitor_TaskScheduler_DashV1).let { ts ->
            ts.dashio.device.apply {
                this.rideState = rideState
            }.also {
                it.notifyDeviceUpdated()
            }
            when (rideState.ordinal) {
                0 -> {
                    ts.rescheduleSyncDeviceRides(context, true, false)
                }
                1 -> {
                    GlobalService.instance?.cancel(SyncRideFilesDashTask.getId(ts.dashio.device))
                    GlobalService.instance?.cancel(SyncWorkoutFilesDashTask.getId(ts.dashio.device))
                }
                else -> {}
            }
        }
    }

    fun rescheduleAll(context: Context, resetTimers: Boolean, incRideFiles: Boolean, incWorkouts: Boolean, incRoutes: Boolean, incConfigs: Boolean, userRequest: Boolean) {
        (this as DeviceMonitor_TaskScheduler_DashV1).let { ts ->
            // ignore push notifications for the next 5 minutes
            ts.dashio.device.ignorePushNotificationsUntil = System.currentTimeMillis() + 300000L

            // Example: with the device disconnected and incConfigs true, only the two cloud config
            // tasks are queued, by id. SyncConfigFilesDashTask is skipped.
            if (incRideFiles && ts.dashio.device.isConnected) {
                rescheduleSyncDeviceRides(context, resetTimers, userRequest)
            }
            if (incConfigs) {
                GlobalService.instance?.schedule(SyncUserHeadUnitCloudTask.getId(ts.dashio.device), resetTimers)

                if (ts.dashio.device.isConnected) {
                    GlobalService.instance?.schedule(SyncConfigFilesDashTask(context, ts.dashio), resetTimers)
                }
                GlobalService.instance?.schedule(SyncConfigFilesCloudTask.getId(ts.dashio.device), resetTimers)
            }
            if (incWorkouts) {
                // The workout upload is scheduled by a string id, while the Dash-side workout sync
                // needs a live connection and a task object.
                if (ts.dashio is DashIO_V1) {
                    // upload workouts to the cloud
                    GlobalService.instance?.schedule("SyncWorkoutFilesCloudV1Task", resetTimers)
                }

                if (ts.dashio.device.isConnected) {
                    // sync workout files with the Dash
                    GlobalService.instance?.schedule(SyncWorkoutFilesDashTask(context, ts.dashio), resetTimers)
                }
            }
            if (incRoutes) {
                // download calendar routes
                GlobalService.instance?.schedule("SyncCalendarCoursesCloudTask", resetTimers)

                // download favourite routes
                GlobalService.instance?.schedule("SyncFavoriteCoursesCloudTask", resetTimers)

                if (ts.dashio.device.isConnected) {
                }
            }
            // Shared files are resynced on every call while connected, regardless of the inc
            // flags.
            if (ts.dashio.device.isConnected) {
                rescheduleSyncSharedFiles(context, resetTimers)
            }
        }
    }

    /**
     * A user request bypasses AUTO_SYNC_RIDES_BOOL. Otherwise the ride download runs only when
     * that setting is true. When neither holds, resetTimers is ignored and a ride-list update is
     * run immediately instead.
     */
    fun rescheduleSyncDeviceRides(context: Context, resetTimers: Boolean, userRequest: Boolean) {
        if (userRequest || context.getBool(GlobalConfig.SettingsKey.AUTO_SYNC_RIDES_BOOL)) {
            // download rides from the Dash
            GlobalService.instance?.schedule(SyncRideFilesDashTask(context, (this as DeviceMonitor_TaskScheduler_DashV1).dashio), resetTimers)
        } else {
            val dashio = (this as DeviceMonitor_TaskScheduler_DashV1).dashio
            // The anonymous Task takes its id from UpdateRideListsV1Worker.getId and returns
            // dashio.device as its device.
            GlobalService.instance?.scheduleNow(object : Task(UpdateRideListsV1Worker.getId(dashio.device), UpdateRideListsV1Worker(dashio)) {
                override val device: Device = dashio.device })
        }
    }

    /**
     * Open so that subclasses may replace it. The task is queued only if it reports a worker;
     * otherwise nothing is scheduled.
     */
    open fun rescheduleSyncSharedFiles(context: Context, resetTimers: Boolean) {
        SyncSharedFilesDashTask(context, (this as DeviceMonitor_TaskScheduler_DashV1).dashio).let {
            if (it.hasWorker()) {
                GlobalService.instance?.schedule(it, resetTimers)
            }
        }
    }
}
