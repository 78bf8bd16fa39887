/*
 * Runs a power meter firmware update for one side of a SmartBike device, retrying one minute after
 * an error.
 */
package com.drabetec.link.device.tasks

import android.content.Context
import com.drabetec.link.device.Device
import com.drabetec.link.tasks.Task
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.workers.UpdatePowerMeterFirmwareDeviceWorker

class UpdateSmartBikePowerMeterFirmwareTask(
    private val deviceControl: SmartBikeDeviceControl,
    isLeft: Boolean
) :
    Task(
        TAG + "#" + deviceControl.device.mac + isLeft,
        UpdatePowerMeterFirmwareDeviceWorker(deviceControl, isLeft)
    ) {

    override val device: Device
        get() = deviceControl.device

    override fun getDelayMsOnError(context: Context): Long = 60_000L
    companion object {
        private val TAG = UpdateSmartBikePowerMeterFirmwareTask::class.java.simpleName
    }
}
