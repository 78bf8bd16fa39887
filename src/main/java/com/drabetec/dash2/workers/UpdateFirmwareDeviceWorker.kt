/*
 * Runs a firmware update for one device as a FILE-type BLE sync. run() stores the shared
 * DeviceState and delegates to process(). Any ApiException, CancellationException or other
 * Exception becomes an error task state with progress 0 and a false result. process() copies the
 * file named in fwUpdate from the "update/" folder, then resets fwUpdate, saves the devices and
 * notifies listeners.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.workers.DashSyncDeviceWorker

import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException

class UpdateFirmwareDeviceWorker(deviceControl: Dash2DeviceControl)
    : DashSyncDeviceWorker(deviceControl, SyncStatusMessage.SyncType.FILE) {

    override suspend fun run(context: Context, state: DeviceState): Boolean {
        // This must be set before process() runs, because process() reports its progress through
        // this field.
        this.state = state
        return try {
            process()
        } catch (e: ApiException) {
            state.update(device = deviceControl.device, type = DeviceState.TaskType.firmware, taskState = DeviceState.TaskState.error, progress = 0)
            // A cancellation that arrives wrapped in an ApiException is logged only as a warning,
            // but the task is still marked as an error.
            if (e.cause is CancellationException) {
                Log.w(TAG, "Worker cancelled")
            } else {
                Log.e(TAG, "Worker failed", e)
            }
            false
        } catch (e: CancellationException) {
            Log.w(TAG, "Worker cancelled")
            state.update(device = deviceControl.device, type = DeviceState.TaskType.firmware, taskState = DeviceState.TaskState.error, progress = 0)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update firmware.", e)
            state.update(device = deviceControl.device, type = DeviceState.TaskType.firmware, taskState = DeviceState.TaskState.error, progress = 0)
            false
        }
    }

    /**
     * Returns true on success and also when already cancelled. Returns false only when fwUpdate or
     * its filename is null. BLE failures propagate to run() as exceptions.
     */
    suspend fun process(): Boolean {
        // stop if we have been cancelled
        if (cancelled.get()) return true

        val device = deviceControl.device
        val firmware = device.fwUpdate
        // validate the fw update instruction
        val filename = firmware?.filename
        // This early return happens before any state.update call, so no error task state is
        // reported for missing firmware information.
        if (firmware == null || filename == null) {
            Log.e(TAG, "Device firmware information is missing.")
            return false
        }

        // track state
        state.update(
                device = device,
                type = DeviceState.TaskType.firmware,
                taskState = DeviceState.TaskState.processing,
                progress = 0)

        // perform a simple FILE BLE sync for the firmware file
        deviceControl.bleControl.copyFile("update/$filename", filename)
        deviceControl.bleControl.processFiles()

        // clear our firmware information
        device.fwUpdate!!.filename = ""
        device.fwUpdate!!.progress = 0f
        device.fwUpdate!!.chunksTotalCount = 0
        device.fwUpdate!!.chunksCompletedCount = 0

        // save and notify
        DeviceManager.getInstance().saveDevices()
        device.notifyDeviceUpdated()

        // final status update
        state.update(
                device = device,
                type = DeviceState.TaskType.firmware,
                taskState = DeviceState.TaskState.processing,
                progress = 100)

        // The last update reports progress 100 but still uses the processing task state; nothing
        // here sets any other state on success.
        return true
    }

}
