/*
 * Defines a per-Dash cloud task that runs a SyncUserHeadUnitCloudWorker under
 * ConnectivityType.basic. The Dash passed in serves both as the overridden device and as the
 * source of the id. It retries 30 s after an error, reruns 1 h after a success, and keeps runs at
 * least 60 s apart.
 */
package com.drabetec.link.cloud.tasks

import android.content.Context

import com.drabetec.link.cloud.workers.SyncUserHeadUnitCloudWorker
import com.drabetec.link.device.Dash
import com.drabetec.link.device.Device
import com.drabetec.link.tasks.Task

import valderex.com.au.dao.ConnectivityType

class SyncUserHeadUnitCloudTask(override val device: Dash): Task(getId(device),
        SyncUserHeadUnitCloudWorker(device),
        true, ConnectivityType.basic) {
    companion object {
        /**
         * Accepts any Device, so the same id can be computed without a task instance.
         */
        fun getId(device: Device) = String.format("%s#%s",
                SyncUserHeadUnitCloudTask::class.java.simpleName, device.mac)
    }

    override fun isDeviceCloudTask() = true
    override fun getDelayMsOnError(context: Context) = 30000L
    override fun getDelayMsOnSuccess(context: Context) = 3600000L
    override fun getMinDelayBetweenRun() = 60000L
}
