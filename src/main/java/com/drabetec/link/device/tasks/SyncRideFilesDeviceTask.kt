/*
 * Wraps a ride file sync on a Dash2 device in a Task keyed like "SyncRideFilesDeviceTask#"
 * followed by the mac, and passes true as the Task's third argument.
 */
package com.drabetec.link.device.tasks

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncRideFilesDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class SyncRideFilesDeviceTask(private val deviceControl: DeviceControl) :
    Task(
        TAG + "#" + deviceControl.device.mac,
        SyncRideFilesDeviceWorker(deviceControl as Dash2DeviceControl),
        true
    ) {

    override val device: Device
        get() = deviceControl.device

    companion object {
        private val TAG = SyncRideFilesDeviceTask::class.java.simpleName
    }
}
