/*
 * Schedules a calendar course sync for a Dash2 device under a key built from the device's mac, and
 * asks to be rescheduled whenever the device is connected, whatever preference changed.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncCalendarCoursesDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class SyncCalendarCoursesDeviceTask(private val deviceControl: DeviceControl) :
    Task(
        TAG + "#" + deviceControl.device.mac,
        SyncCalendarCoursesDeviceWorker(deviceControl as Dash2DeviceControl),
        true
    ) {

    override val device: Device
        get() = deviceControl.device

    override fun rescheduleOnPreferenceChanges(): Array<String> = emptyArray()

    override fun reschedule(preferenceKey: String?, value: Any): Boolean {
        return deviceControl.device.isConnected
    }

    companion object {
        private val TAG = SyncCalendarCoursesDeviceTask::class.java.simpleName
    }
}
