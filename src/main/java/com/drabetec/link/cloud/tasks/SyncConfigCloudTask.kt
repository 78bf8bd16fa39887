/*
 * Defines a per-device cloud task that runs a SyncConfigCloudWorker for a Dash2 device control
 * under ConnectivityType.data. Its id and its device both come from the given deviceControl. It
 * retries 30 s after an error, reruns 1 h after a success, and keeps runs at least 60 s apart.
 */
package com.drabetec.link.cloud.tasks

import android.content.Context

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.SyncConfigCloudWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

import valderex.com.au.dao.ConnectivityType

/**
 * Any deviceControl that is not a Dash2DeviceControl makes construction throw
 * IllegalArgumentException before the Task exists.
 */
class SyncConfigCloudTask(val deviceControl: DeviceControl): Task(getId(deviceControl),
        SyncConfigCloudWorker(deviceControl as? Dash2DeviceControl ?: throw java.lang.IllegalArgumentException()),
        true, ConnectivityType.data) {
    override val device: Device?
        get() = deviceControl.device
    override fun isDeviceCloudTask() = true
    override fun getDelayMsOnError(context: Context) = 30000L
    override fun getDelayMsOnSuccess(context: Context) = 3600000L
    override fun getMinDelayBetweenRun() = 60000L

    companion object {
        /**
         * Builds an id such as "SyncConfigCloudTask#" followed by the device mac, so each device
         * gets its own task id.
         */
        fun getId(deviceControl: DeviceControl) = String.format("%s#%s",
                SyncConfigCloudTask::class.java.simpleName, deviceControl.device.mac)
    }
}
