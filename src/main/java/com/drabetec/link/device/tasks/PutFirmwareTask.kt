/*
 * Runs a firmware transfer on a Dash2 device as a Task named after the device's mac, and passes
 * both flags on to the worker.
 */
package com.drabetec.link.device.tasks

import android.content.Context
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.workers.PutFirmwareDeviceWorker
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.Task

class PutFirmwareTask(
    private val deviceControl: DeviceControl,
    putAllChunks: Boolean,
    restart: Boolean
) :
    Task(
        TAG + "#" + deviceControl.device.mac,
        PutFirmwareDeviceWorker(
            deviceControl as? Dash2DeviceControl ?: throw NotImplementedError(),
            putAllChunks,
            restart
        )
    ) {

    override val device: Device
        get() = deviceControl.device

    /**
     * After an error, the retry waits one minute.
     */
    override fun getDelayMsOnError(context: Context): Long = 60_000L
    companion object {
        private val TAG = PutFirmwareTask::class.java.simpleName
    }
}
