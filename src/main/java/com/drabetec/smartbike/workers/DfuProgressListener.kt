/*
 * Turns Nordic DFU library callbacks into status text and firmware progress on the worker's state,
 * and passes the two final outcomes, completion and error, back over a channel. Connection and
 * phase callbacks only change the message. Progress callbacks also update the device's firmware
 * task, with progress held below 100. Each send uses runBlocking, so the callback thread waits
 * until the channel accepts the message.
 */
package com.drabetec.smartbike.workers

import android.util.Log
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.SmartBike
import com.drabetec.utils.TAG
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter

/**
 * Holds the worker whose state gets every update, the bike that progress is reported against, and
 * the channel the worker reads outcomes from.
 */
class DfuProgressListener(
        private val worker: UpdateFirmwareDeviceWorker,
        private val device: SmartBike,
        private val channel: Channel<DfuMessage>,
) : DfuProgressListenerAdapter() {

    override fun onDeviceConnecting(deviceAddress: String) {
        worker.state.updateMessage("Connecting to $deviceAddress...")
    }

    override fun onDeviceConnected(deviceAddress: String) {
        println("onDeviceConnected")
        worker.state.updateMessage("Connected to $deviceAddress...")
    }

    override fun onEnablingDfuMode(deviceAddress: String) {
        println("onEnablingDfuMode")
        worker.state.updateMessage("Enabling DFU mode...")
    }

    /**
     * A report of 100 percent is stored as 99, while 42 passes through unchanged; the message is
     * set to the same text on every call.
     */
    override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
    ) {
        // progress is capped at 99 while the update is still running
        worker.state.update(
                device,
                DeviceState.TaskType.firmware,
                taskState = DeviceState.TaskState.processing,
                progress = percent.coerceAtMost(maximumValue = 99)
        )
        worker.state.updateMessage("Updating firmware...")
    }
    override fun onDeviceDisconnecting(deviceAddress: String?) {
        worker.state.updateMessage("Disconnecting from $deviceAddress...")
    }

    override fun onDeviceDisconnected(deviceAddress: String) {
        worker.state.updateMessage("Disconnected from $deviceAddress...")
    }

    override fun onDfuProcessStarting(deviceAddress: String) {
        println("onDfuProcessStarting")
        worker.state.updateMessage("Starting update...")
    }

    override fun onDfuProcessStarted(deviceAddress: String) {
        worker.state.updateMessage("Transmitting firmware to $deviceAddress...")
    }

    /**
     * Leaves progress at 99 in processing state, so the COMPLETED message on the channel is this
     * listener's only completion signal.
     */
    override fun onDfuCompleted(deviceAddress: String) {
        println("onDfuCompleted")
        worker.state.update(
                device,
                DeviceState.TaskType.firmware,
                taskState = DeviceState.TaskState.processing,
                progress = 99
        )
        worker.state.updateMessage("Firmware update complete.")
        runBlocking { channel.send(DfuMessage.COMPLETED) }
    }

    /**
     * Only logs and sets the message; unlike completion and error, it sends nothing on the
     * channel.
     */
    override fun onDfuAborted(deviceAddress: String) {
        Log.w(TAG, "onDfuAborted")
        worker.state.updateMessage("Firmware update aborted.")
    }

    /**
     * The message changes only when the library passes a non-null one, and the passed text itself
     * is not shown; the state moves to error and ERROR is sent either way.
     */
    override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
        if (message != null) worker.state.updateMessage("DFU failed.")
        worker.state.update(
                taskState = DeviceState.TaskState.error
        )
        runBlocking { channel.send(DfuMessage.ERROR) }
    }
}
