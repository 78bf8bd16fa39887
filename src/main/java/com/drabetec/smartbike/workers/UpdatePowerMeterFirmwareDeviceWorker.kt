/*
 * Updates one power meter's firmware over Nordic DFU and reports progress through the shared
 * DeviceState held in `state`, which run assigns before it calls process. process first finds the
 * meter's MAC address with up to three scans. It then takes the firmware URL from the device or
 * from the newest listed release, and downloads the image into the app's download folder unless a
 * file with that name is already there. It then starts DFU and waits on a conflated channel that
 * the listener callbacks feed until COMPLETED or ERROR arrives. Sensor firmware-version
 * subscriptions are suspended for the DFU and restored in a finally block.
 */
package com.drabetec.smartbike.workers

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.link.Link
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.DeviceState.TaskState
import com.drabetec.link.device.DeviceState.TaskType
import com.drabetec.link.device.FirmwareUpdate
import com.drabetec.link.device.workers.DeviceWorker
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.services.firmware.FirmwareApiService
import com.drabetec.smartbike.services.firmware.FirmwareRepository
import com.drabetec.utils.md5
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import valderex.com.au.api.TPClient
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter

/**
 * isLeft picks which crank's power meter is scanned for and which version fields are written after
 * a successful update; it defaults to the left side.
 */
class UpdatePowerMeterFirmwareDeviceWorker constructor(override val deviceControl: SmartBikeDeviceControl, val isLeft:Boolean = true) :
    DeviceWorker(deviceControl) {
    companion object {
        private val TAG = UpdatePowerMeterFirmwareDeviceWorker::class.java.simpleName
    }

    /**
     * Builds a "downloads" subfolder under the app's external Downloads files directory and
     * creates it when missing; an IOException is thrown only when it is missing and mkdirs also
     * fails.
     */
    @Throws(IOException::class)
    fun getDownloadDirectory(context: Context): File {
        val dowloadDirectory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloads")
        if (!dowloadDirectory.exists() && !dowloadDirectory.mkdirs())
            throw IOException(String.format("Failed to create download file directory: %s", dowloadDirectory.absolutePath))

        Log.d(TAG, "Downloading to ${dowloadDirectory.absolutePath}.")
        return dowloadDirectory
    }

    /**
     * Uses the last path segment as the local filename, so a URL whose path ends in "/fw/pm.zip"
     * gives "pm.zip"; a URL with no path segment throws MalformedURLException.
     */
    @Throws(MalformedURLException::class)
    fun getFirmwareFilename(url: String): String {
        val uri = Uri.parse(url)
        return uri.lastPathSegment ?: throw MalformedURLException(url)
    }

    /**
     * When the cancelled flag is already set, this returns true at once without scanning,
     * downloading or touching the device.
     */
    suspend fun process(): Boolean {
        if (cancelled.get())
            return true

        val device = deviceControl.device
        state.updateMessage("Starting...")
        state.update(device, TaskType.firmware2, taskState = TaskState.processing, progress = 0)
        var url = device.powerMeterFirmwareUpdate.url
        state.updateMessage("Scanning for power meter...")
        var macAddress = ""
        // Scanning runs in three stages: a normal scan for 5 s, then a 3 s search by the DFU
        // bootloader's advertised name, then a normal scan with no limit, so the fallback is
        // reached after about 8 s.
        try {
            // Look for power meter advertising normally.
            withTimeout(5000) {
                macAddress = deviceControl.getPowerMeterMacAddress(isLeft)
                state.updateMessage("Scan completed...")
            }
        }
        catch (e: TimeoutCancellationException) {
            // Look for the power meter looking for advertisements that indicates dfu
            // mode is enabled and you are trying to recover from a failed update.
            try {
                withTimeout(3000) {
                    macAddress = deviceControl.getMacAddressByName("DfuTarg")
                    Log.w(TAG, "Found a power meter in dfu mode: $macAddress. Recovering...")
                    state.updateMessage("Recovering from previous update...")
                }
            }
            catch (e: TimeoutCancellationException) {
                // Look for power meter advertising normally without timeout.
                state.updateMessage("Scanning for power meter...spin those cranks!...")
                // This call has no timeout, so process stays suspended here until the meter is
                // found or the coroutine is cancelled.
                macAddress = deviceControl.getPowerMeterMacAddress(isLeft)
                state.updateMessage("Scan completed...")
            }
        }


        // md5 stays empty when the device already holds a URL, and downloadFirmwareFile then skips
        // the checksum check.
        var md5 = ""
        if (url.isEmpty()) {
            // Fetch the latest power meter release when no update url is known.
            val firmwareApiService = FirmwareApiService.API
            val firmwareRepository = FirmwareRepository(firmwareApiService)
            val powerMeterVersions = firmwareRepository.getPowerMeterVersions()
            val releases = powerMeterVersions.releases
            if (releases.isNotEmpty()) {
                // The first entry in the list is treated as the release to install. It is stored
                // as the device's pending update, saved and broadcast, and the success path later
                // copies its version into the left or right fields.
                val release = releases[0]
                device.powerMeterFirmwareUpdate = FirmwareUpdate(
                    release.version,
                    release.versionCode,
                    release.url,
                    release.md5
                )
                url = release.url
                md5 = release.md5
                DeviceManager.getInstance().saveKnownDevice(device)
                DeviceManager.getInstance().notifyDeviceUpdated(device)
            }
        }
        // An empty releases list leaves url empty as well, so that case also ends here as an
        // error.
        if (url.isEmpty() || macAddress.isEmpty()) {
            Log.w(TAG, "Insufficient information for power meter firmware update: mac:$macAddress, url:$url")
            state.updateMessage("Update failed. Insufficient information.")
            state.update(taskState = TaskState.error)
            return false
        }

        // Check to see if we've already downloaded the file.
        val filename = getFirmwareFilename(url)
        val downloadDirectory = getDownloadDirectory(Link.instance.applicationContext)
        val downloadedFile = File(downloadDirectory, filename)
        // A file already present under this name is reused with no checksum check. The Boolean
        // from downloadFirmwareFile is ignored; the existence check further down decides whether
        // DFU goes ahead.
        if (!downloadedFile.exists()) {
            // Download the firmware to the filesystem.
            downloadFirmwareFile(url, md5)
        }

        // Finally, start the DFU process to the device.
        val channel = Channel<DfuMessage>(Channel.CONFLATED)
        val dfuListener = object : DfuProgressListenerAdapter() {
            override fun onDeviceConnected(deviceAddress: String) {
                println("onDeviceConnected")
                state.updateMessage("Connected to $deviceAddress...")
            }

            override fun onDeviceConnecting(deviceAddress: String) {
                state.updateMessage("Connecting to $deviceAddress...")
            }

            override fun onDeviceDisconnected(deviceAddress: String) {
                state.updateMessage("Disconnected from $deviceAddress...")
            }

            override fun onDeviceDisconnecting(deviceAddress: String) {
                state.updateMessage("Disconnecting from $deviceAddress...")
            }

            override fun onDfuAborted(deviceAddress: String) {
                Log.w(TAG, "onDfuAborted")
                state.updateMessage("Firmware update aborted.")
                state.update(taskState = TaskState.error)
                // Listener callbacks are plain functions, so runBlocking is needed to call the
                // suspending send; on a conflated channel this returns immediately.
                runBlocking {
                    channel.send(DfuMessage.ERROR)
                }
            }

            override fun onDfuCompleted(deviceAddress: String) {
                println("onDfuCompleted")
                // Progress stops at 99 here. 100 is set only after the new version has been saved
                // on the success path.
                state.update(device, TaskType.firmware2, taskState = TaskState.processing, progress = 99)
                state.updateMessage("Firmware update complete.")
                runBlocking {
                    channel.send(DfuMessage.COMPLETED)
                }
            }

            override fun onDfuProcessStarted(deviceAddress: String) {
                state.updateMessage("Transmitting firmware to $deviceAddress...")
            }

            override fun onDfuProcessStarting(deviceAddress: String) {
                println("onDfuProcessStarting")
                state.updateMessage("Starting update...")
            }

            override fun onEnablingDfuMode(deviceAddress: String) {
                println("onEnablingDfuMode")
                state.updateMessage("Enabling DFU mode...")
            }

            override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
                message?.let {
                    state.updateMessage(it)
                }
                state.update(taskState = TaskState.error)
                runBlocking {
                    channel.send(DfuMessage.ERROR)
                }
            }

            override fun onProgressChanged(
                deviceAddress: String,
                percent: Int,
                speed: Float,
                avgSpeed: Float,
                currentPart: Int,
                partsTotal: Int
            ) {
                // Capping at 99 keeps, for example, a 100% report from the DFU library from
                // showing completion before the success handling has run.
                state.update(device, TaskType.firmware2, taskState = TaskState.processing, progress = kotlin.math.min(percent, 99))
                state.updateMessage("Updating firmware...")
            }
        }

        // lastDfuMessage stays IN_PROGRESS if an exception is thrown before a terminal message
        // arrives; the finally block and the return value both read it.
        var lastDfuMessage = DfuMessage.IN_PROGRESS
        if (!downloadedFile.exists()) {
            Log.e(TAG, "Firmware download failed.")
            state.updateMessage("Failed to download the latest update.")
            state.update(taskState = TaskState.error)
            return false
        }
        else {
            try {
                // Suspend subscriptions.
                deviceControl.bleControl.unsubscribeToSensorFirmwareVersions()

                deviceControl.dfu(Link.instance.applicationContext, downloadedFile, macAddress, dfuListener)

                // The loop ignores any message other than COMPLETED or ERROR and keeps receiving
                // until one of those two arrives.
                while (lastDfuMessage != DfuMessage.COMPLETED && lastDfuMessage != DfuMessage.ERROR) {
                    lastDfuMessage = channel.receive()
                }

                if (lastDfuMessage == DfuMessage.COMPLETED) {
                    Log.d(TAG, "Power meter firmware update completed: ${downloadedFile.absolutePath}");
                    // isLeft false means the right-side meter was flashed, so the right fields get
                    // the version from the pending update.
                    if (!isLeft) {
                        device.rightPowerMeterVersion = device.powerMeterFirmwareUpdate.version
                        device.rightPowerMeterVersionCode = device.powerMeterFirmwareUpdate.versionCode
                    } else {
                        device.leftPowerMeterVersion = device.powerMeterFirmwareUpdate.version
                        device.leftPowerMeterVersionCode = device.powerMeterFirmwareUpdate.versionCode
                    }
                    DeviceManager.getInstance().saveDevices()
                    DeviceManager.getInstance().notifyDeviceUpdated(device)
                    state.update(device, TaskType.firmware2, taskState = TaskState.completed, progress = 100)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update power meter firmware", e)
            }
            finally {
                channel.close()

                // On every outcome except COMPLETED, including a caught exception, the task state
                // is set to error.
                if (lastDfuMessage != DfuMessage.COMPLETED) {
                    state.update(device, TaskType.firmware2, taskState = TaskState.error)
                }

                // Make sure to resubscribe in any case.
                deviceControl.subscribeToSensorFirmwareVersions()
            }
        }

        return lastDfuMessage == DfuMessage.COMPLETED
    }

    @Throws(IOException::class)
    private suspend fun downloadFirmwareFile(url: String, expectedMd5:String): Boolean {
        val applicationContext = Link.instance.applicationContext
        val uri = Uri.parse(url)
        val filename = getFirmwareFilename(url)
        val downloadDirectory = getDownloadDirectory(applicationContext)
        val downloadedFile = File(downloadDirectory, filename)
        if (!downloadedFile.exists()) {
            val tpClient = TPClient.SINGLETON
            val response = tpClient.doGetDownload(downloadDirectory, uri.toString(), false)
            // A non-200 response, or a missing temporary file, is only logged, and the method
            // falls through to return false.
            if (response.code == 200) {
                val tempFile = response.result
                if (tempFile == null || !tempFile.exists())
                    Log.e(TAG, "Failed to download firmware file.");
                else {
                    try {
                        // Make sure this file really is the file we expected to download. Check its
                        // md5 checksum... if it is different, something is wrong.
                        if (expectedMd5.isNotEmpty()) {
                            val md5 = tempFile.md5()
                            if (md5 != expectedMd5) {
                                throw IOException("The downloaded firmware image does not have the expected md5.")
                            }
                        }

                        Log.d(TAG, "Firmware update has been downloaded to ${downloadedFile.absolutePath}")
                        // copyTo without overwrite would fail if the target existed; the exists
                        // check above keeps it absent here.
                        tempFile.copyTo(downloadedFile)
                        return true
                    }
                    finally {
                        // Deleting in finally removes the temporary file both after a successful
                        // copy and after an md5 mismatch, so a rejected image never ends up under
                        // the final name.
                        if (!tempFile.delete()) {
                            Log.w(TAG, "Failed to delete temporary download file.");
                        }
                    }
                }
            }
            else
                Log.e(TAG, "Failed to download firmware file.");
        }

        return false
    }

    /**
     * state must be set before process runs, because process and its DFU listener report through
     * it. ApiException, CancellationException and any other exception each set the task to error
     * with progress 0 and return false. An ApiException caused by cancellation is logged as a
     * warning, not as an error.
     */
    override suspend fun run(context: Context, state: DeviceState): Boolean {
        Log.d(TAG, "Starting...");
        this.state = state
        try {
            return process()
        }
        catch (e: ApiException) {
            state.update(deviceControl.device, TaskType.firmware2, taskState = TaskState.error, progress = 0)
            if (e.cause is CancellationException)
                Log.w(TAG, "Worker cancelled")
            else
                Log.e(TAG, "Worker failed", e)
            return false
        }
        catch (e: CancellationException) {
            Log.w(TAG, "Worker cancelled")
            state.update(deviceControl.device, TaskType.firmware2, taskState = TaskState.error, progress = 0)
            return false
        }
        catch (e: Exception) {
            Log.e(TAG, "Failed to update firmware.", e);
            state.update(deviceControl.device, TaskType.firmware2, taskState = TaskState.error, progress = 0)
            return false
        }
    }
}
