/*
 * Schedules a shared file sync for a Dash2 device under a key built from the device's mac, with no
 * preference keys to watch.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncSharedFilesDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class SyncSharedFilesDeviceTask(
    private val deviceControl: DeviceControl
) : Task(
    TAG + "#" + deviceControl.device.mac,
    SyncSharedFilesDeviceWorker(deviceControl as Dash2DeviceControl)
) {
    override val device: Device get() = deviceControl.device
    override fun rescheduleOnPreferenceChanges(): Array<String> = emptyArray()
    /**
     * Returns true for any key or value while the device is connected, and false otherwise.
     */
    override fun reschedule(preferenceKey: String?, value: Any): Boolean = deviceControl.device.isConnected
    companion object {
        private val TAG = SyncSharedFilesDeviceTask::class.java.simpleName
    }
}
