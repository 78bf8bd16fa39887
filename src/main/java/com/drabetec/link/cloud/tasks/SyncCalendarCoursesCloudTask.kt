/*
 * Defines a cloud task that is tied to no device (device is null). It runs a
 * SyncCalendarCoursesCloudWorker under ConnectivityType.data and reruns 30 s after an error or 1 h
 * after a success, with runs at least 60 s apart.
 */
package com.drabetec.link.cloud.tasks

import android.content.Context

import com.drabetec.link.cloud.workers.SyncCalendarCoursesCloudWorker
import com.drabetec.link.device.Device
import com.drabetec.link.tasks.Task

import valderex.com.au.dao.ConnectivityType

class SyncCalendarCoursesCloudTask(): Task(id,
        SyncCalendarCoursesCloudWorker(),
        true, ConnectivityType.data) {
    companion object {
        /**
         * The id is the bare class name, so every instance shares one task id.
         */
        val id = String.format("%s", SyncCalendarCoursesCloudTask::class.java.simpleName)
    }

    override fun isDeviceCloudTask() = true
    override val device: Device?
        get() = null
    override fun getDelayMsOnError(context: Context) = 30000L
    override fun getDelayMsOnSuccess(context: Context) = 3600000L
    override fun getMinDelayBetweenRun() = 60000L
}
