/*
 * Schedules a favourite course sync for a Dash2 device under a key built from the device's mac.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncFavoriteCoursesDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class SyncFavoriteCoursesDeviceTask(
    private val deviceControl: DeviceControl
) : Task(
    TAG + "#" + deviceControl.device.mac,
    SyncFavoriteCoursesDeviceWorker(deviceControl as Dash2DeviceControl)
) {
    override val device: Device get() = deviceControl.device
    override fun rescheduleOnPreferenceChanges(): Array<String> = emptyArray()
    /**
     * Ignores both arguments and returns only whether the device is connected right now.
     */
    override fun reschedule(preferenceKey: String?, value: Any): Boolean = deviceControl.device.isConnected
    companion object {
        private val TAG = SyncFavoriteCoursesDeviceTask::class.java.simpleName
    }
}
