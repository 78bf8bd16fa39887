/*
 * Picks a firmware update worker by the concrete type of the control and wraps it in a Task keyed
 * by the device's mac, retrying one minute after an error.
 */
package com.drabetec.link.device.tasks

import android.content.Context
import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.UpdateFirmwareDeviceWorker
import com.drabetec.link.Link
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task
import com.drabetec.link.tasks.tasks.workers.v1.UpdateFirmwareV1Worker
import com.drabetec.smartbike.SmartBikeDeviceControl

class UpdateFirmwareTask(
    private val deviceControl: DeviceControl
) : Task(
    TAG + "2#" + deviceControl.device.mac,
    when (deviceControl) {
        is Dash1DeviceControl -> UpdateFirmwareV1Worker(Link.instance.applicationContext, deviceControl.dashio)
        is Dash2DeviceControl -> UpdateFirmwareDeviceWorker(deviceControl)
        is SmartBikeDeviceControl -> com.drabetec.smartbike.workers.UpdateFirmwareDeviceWorker(deviceControl)
        else -> throw NotImplementedError()
    }
) {

    override val device: Device
        get() = deviceControl.device

    override fun getDelayMsOnError(context: Context): Long = 60_000L

    companion object {
        private val TAG = UpdateFirmwareTask::class.java.simpleName
    }
}
