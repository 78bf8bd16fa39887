/*
 * Schedules a calendar workout sync for a Dash2 device and watches only the workout download
 * preference, rescheduling after it changes if the device is connected.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncCalendarWorkoutsDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class SyncCalendarWorkoutsDeviceTask(private val deviceControl: DeviceControl) :
    Task(
        TAG + "#" + deviceControl.device.mac,
        SyncCalendarWorkoutsDeviceWorker(deviceControl as Dash2DeviceControl),
        true
    ) {

    override val device: Device
        get() = deviceControl.device

    override fun rescheduleOnPreferenceChanges(): Array<String> {
        return arrayOf(
            "enable_workout_downloads"
        )
    }

    /**
     * Both parts must hold. A change of "enable_workout_downloads" on a connected device gives
     * true. A null or any other key gives false without reading the connection state.
     */
    override fun reschedule(preferenceKey: String?, value: Any): Boolean {
        return when (preferenceKey) {
            "enable_workout_downloads" -> true
            else -> false
        } && deviceControl.device.isConnected
    }

    companion object {
        private val TAG = SyncCalendarWorkoutsDeviceTask::class.java.simpleName
    }
}
