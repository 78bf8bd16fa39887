/*
 * Uploads every file queued in the app's per-device "shared/<mac>" directory to the device's
 * "add_files" folder through the BLE control. Each local copy is deleted once its upload
 * completes. run stores the DeviceState that process reports progress to, and turns any exception
 * into a false result. It logs cancellations as warnings rather than errors.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.workers.DashSyncDeviceWorker
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

@Suppress("BlockingMethodInNonBlockingContext", "BlockingMethodInNonBlockingContext")
class SyncSharedFilesDeviceWorker(override val deviceControl: Dash2DeviceControl) : DashSyncDeviceWorker(deviceControl, SyncStatusMessage.SyncType.OTHER) {

	override suspend fun run(context: Context, state: DeviceState): Boolean {
		val tag = this::class.java.simpleName

		this.state = state

		return try {
			process(context)
		} catch (e : ApiException) {
			// An ApiException caused by a CancellationException counts as a cancellation, not a
			// failure.
			if (e.cause == null || e.cause !is CancellationException)
				Log.e(tag, "Worker failed", e)
			else
				Log.w(tag, "Worker cancelled")
			false
		} catch (e : CancellationException) {
			Log.w(tag, "Worker cancelled")
			false
		} catch (e : Exception) {
			Log.e(tag, "Worker failed", e)
			false
		}
	}

	suspend fun process(context: Context): Boolean {
		// Try to send each file
		var error = false
		val tag = this::class.java.simpleName
		val mac = deviceControl.device.mac
		val cacheFile = File(context.filesDir, java.lang.String.format("shared/%s", mac))

		if (!cacheFile.exists()) {
			Log.w(tag,"Process cache directory '" + cacheFile + "' does not exist. Exiting.")
			return true
		}

		// A null listing, for example when the path is not a directory, is treated as nothing to
		// send.
		val filesToSend = cacheFile.listFiles() ?: return true

		for (file in filesToSend) {
			val remoteFile = "add_files" + File.separator + file.name
			// With 4 files, the file at index 2 reports progress across the range from percent(2,
			// 4) to percent(3, 4).
			val percent = DeviceState.percent(filesToSend.indexOf(file), filesToSend.size)
			val nextPercent = DeviceState.percent(filesToSend.indexOf(file) + 1, filesToSend.size)
			try {
				state.update(deviceControl.device, DeviceState.TaskType.shared, taskState = DeviceState.TaskState.writing, progress = percent)
				deviceControl.bleControl.putFile(remoteFile, file, false, DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, percent, nextPercent))
				// Only files that were sent are removed from the cache
				if (!file.delete()) {
					Log.w(tag, "Failed to delete file " + file.absolutePath)
					// The file stays in the cache, so a later run sends it again.
					error = true
				}
			} catch (e: IOException) {
				// The failed file is kept and the loop continues. Exception types not caught here
				// reach run and skip the remaining files.
				Log.w(tag, "process: failed to sync $remoteFile", e)
				error = true
			} catch (e: TimeoutException) {
				Log.w(tag, "process: failed to sync $remoteFile", e)
				error = true
			} catch (e: InterruptedException) {
				Log.w(tag, "process: failed to sync $remoteFile", e)
				error = true
			}
			// Progress advances even after a failure, so the bar still reaches the end.
			state.update(taskState = DeviceState.TaskState.writing, progress = nextPercent)
		}
		return !error
	}

	companion object

}
