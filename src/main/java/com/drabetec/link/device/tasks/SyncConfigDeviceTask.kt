/*
 * Wraps a config sync worker in a Task named after the device's mac. It takes a Dash2DeviceControl
 * directly, so no cast or type check happens here.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncConfigDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.tasks.Task

class SyncConfigDeviceTask(private val deviceControl: Dash2DeviceControl) :
    Task(
        TAG + "#" + deviceControl.device.mac,
        SyncConfigDeviceWorker(deviceControl)
    ) {

    override val device: Device get() = deviceControl.device
    companion object {
        private val TAG = SyncConfigDeviceTask::class.java.simpleName
    }
}
