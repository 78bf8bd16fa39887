/*
 * Defines a per-device cloud task that runs a SyncFirmwareVersionCloudWorker for a SmartBike
 * device control. Unlike the data-connectivity tasks, it passes false and ConnectivityType.basic
 * to Task. Its delays are 30 s after an error, 1 h after a success, and a 60 s minimum gap.
 */
package com.drabetec.link.cloud.tasks

import android.content.Context

import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.workers.SyncFirmwareVersionCloudWorker

import valderex.com.au.dao.ConnectivityType

/**
 * Both this cast and the one in getId use a hard cast, so a non-SmartBike control throws
 * ClassCastException during construction.
 */
class SyncFirmwareVersionCloudTask(val deviceControl: DeviceControl, ): Task(getId(deviceControl),
        SyncFirmwareVersionCloudWorker(deviceControl as SmartBikeDeviceControl),
        false, ConnectivityType.basic) {
    companion object {
        /**
         * Private, so callers cannot rebuild this id from outside. It takes the form
         * "SyncFirmwareVersionCloudTask#" followed by the mac.
         */
        private fun getId(deviceControl: DeviceControl) = String.format("%s#%s",
                SyncFirmwareVersionCloudTask::class.java.simpleName, (deviceControl as SmartBikeDeviceControl).device.mac)
    }

    override val device: Device?
        get() = deviceControl.device
    override fun isDeviceCloudTask() = true
    override fun getDelayMsOnError(context: Context) = 30000L
    override fun getDelayMsOnSuccess(context: Context) = 3600000L
    override fun getMinDelayBetweenRun() = 60000L
}
