/*
 * Runs a firmware update on a smart bike as a device worker. The image URL and md5 come from the
 * constructor, then from the device's stored update info, and then from the first release the
 * firmware API returns. The image is downloaded, its md5 is checked, and it is cached under the
 * app's external downloads folder. The worker then rescans BLE for the bike, or for its bootloader
 * one address above, and starts DFU. It waits on a conflated channel that the progress listener
 * feeds. On success it records the new version and, for old builds, re-pairs the bike under its
 * new address. run must be the entry point because it assigns the state that process reports to.
 */
package com.drabetec.smartbike.workers

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.link.Link
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.FirmwareUpdate
import com.drabetec.link.device.SmartBike
import com.drabetec.link.device.workers.DeviceWorker
import com.drabetec.link.services.GlobalService
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.services.firmware.FirmwareApiService
import com.drabetec.smartbike.services.firmware.FirmwareRepository
import com.drabetec.utils.TAG
import com.drabetec.utils.md5
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.util.concurrent.CancellationException
import kotlin.io.copyTo
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import valderex.com.au.api.TPClient

/**
 * Empty url or md5 mean "resolve later": process overwrites both fields with the values it finds.
 */
class UpdateFirmwareDeviceWorker(
    override val deviceControl: SmartBikeDeviceControl,
    var url: String = "",
    var md5: String = ""
): DeviceWorker(deviceControl) {
    companion object {

    }

    /**
     * Reuses an existing file unless force is set, in which case it deletes it first. Otherwise it
     * downloads to a temporary file, checks the md5 and copies the temporary file to the final
     * name. On a failed download it only logs and still returns the target path, so callers must
     * check that the file exists.
     */
    fun downloadFirmwareUpdate(context: Context, url: String, expectedMd5: String, force: Boolean): File {
        val uri = Uri.parse(url)
        val filename = getFirmwareFilename(url)

        val downloadDirectory = getDownloadDirectory(context)
        val downloadFile = File(downloadDirectory, filename)
        if (downloadFile.exists()) {
            if (force) {
                if (!downloadFile.delete())
                    throw IOException("Failed to delete firmware image.")
            } else {
                return downloadFile
            }
        }

        val response = TPClient.SINGLETON.doGetDownload(
            downloadDirectory,
            uri.toString(),
            false
        )
        // A download counts only with HTTP 200 and a result that is an existing File.
        if (response.code == 200 && response.result != null && (response.result as File).exists()) {
            val file = response.result as File
            try {
                val md5 = file.md5()
                // A mismatch throws, but the finally block below still deletes the temporary file,
                // so no unverified image stays at the target name.
                if (md5 != expectedMd5)
                    throw IOException("The downloaded firmware image does not have the expected md5.")
                // copyTo does not overwrite by default, so this relies on the target having been
                // removed or been absent above.
                file.copyTo(downloadFile)
                Log.d(TAG, "Firmware update has been downloaded to ${downloadFile}.absolutePath")
            } finally {
                if (!file.delete())
                    Log.w(TAG, "Failed to delete temporary download file.")
            }
        } else {
            Log.e(TAG, "Failed to download firmware file.")
        }

        return downloadFile
    }

    /**
     * Uses a "downloads" subfolder of the app-specific external Downloads directory and creates it
     * on first use. It throws IOException if the folder cannot be made.
     */
    fun getDownloadDirectory(context: Context): File {
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloads")
        if (!file.exists() && !file.mkdirs())
            throw IOException(String.format("Failed to create download file directory: %s", file.absolutePath))
        Log.d(TAG, file.absolutePath)
        return file
    }

    /**
     * The cached file is named after the URL's last path segment: a path ending "/fw/app.zip"
     * gives "app.zip". A URL with no path segment throws MalformedURLException.
     */
    fun getFirmwareFilename(url: String): String {
        val uri = Uri.parse(url)
        return uri.lastPathSegment ?: throw MalformedURLException(String.format(String.format(url)))
    }

    /**
     * Returns true at once when cancelled before starting. It returns false for every failure
     * path, and true only when DFU reports completion.
     */
    suspend fun process(): Boolean {
        if (cancelled.get()) return true
        val device = deviceControl.device

        state.updateMessage("Starting...")
        state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.processing, null, 0)

        // Resolution order is constructor values, then device.firmwareUpdate, then the API. The
        // API is queried only when both earlier sources leave url empty.
        if (url.isEmpty()) {
            url = device.firmwareUpdate.url
            md5 = device.firmwareUpdate.md5
            if (url.isEmpty()) {
                val service = FirmwareApiService.API
                val repository = FirmwareRepository(service)
                val versions = repository.getVersions()
                if (versions.releases.isNotEmpty()) {
                    // The first release is taken as the target and stored on the device. It is
                    // persisted and broadcast only when the device is not already in DFU mode.
                    val ver = versions.releases[0]
                    device.firmwareUpdate = FirmwareUpdate(ver.version, ver.versionCode, ver.url, ver.md5)
                    url = ver.url
                    md5 = ver.md5
                    if (!device.inDfuMode) {
                        DeviceManager.instance.saveKnownDevice(device)
                        DeviceManager.instance.notifyDeviceUpdated(device)
                    }
                } else {
                    // No releases ends the task without setting an error state.
                    return false
                }
            }
        }
        // Both values are required, for example when the stored update info has a url but an empty
        // md5.
        if (url.isEmpty() || md5.isEmpty()) {
            Log.w(TAG, "Insufficient information for firmware update: url:${url}, md5:${md5}")
            state.updateMessage("Update failed. Insufficient information.")
            state.update(taskState = DeviceState.TaskState.error)
            return false
        }

        val filename = getFirmwareFilename(url)
        val downloadDirectory = getDownloadDirectory(Link.instance.applicationContext)
        val downloadFile = File(downloadDirectory, filename)

        // A cached image is reused without re-checking its md5. force is false, so nothing is
        // deleted here.
        if (!downloadFile.exists())
            downloadFirmwareUpdate(Link.instance.applicationContext, url, md5, false)

        state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.processing, null, 0)

        // CONFLATED keeps only the newest message, so the listener's non-blocking offer never
        // waits. The loop below needs only the terminal value.
        val progressChannel = Channel<DfuMessage>(Channel.CONFLATED)
        // reports DFU progress to the device state and the final result to the channel
        val progressListener = object : DfuProgressListenerAdapter() {
            override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
                state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.processing, null, percent)
            }

            override fun onDfuCompleted(deviceAddress: String) {
                progressChannel.offer(DfuMessage.COMPLETED)
            }

            override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
                progressChannel.offer(DfuMessage.ERROR)
            }

            override fun onDfuAborted(deviceAddress: String) {
                progressChannel.offer(DfuMessage.ERROR)
            }
        }

        // Checked again because downloadFirmwareUpdate can return a path that was never written.
        if (!downloadFile.exists()) {
            Log.e(TAG, "Firmware download failed.")
            state.updateMessage("Failed to download the latest update.")
            state.update(taskState = DeviceState.TaskState.error)
            return false
        }

        // disconnect the smart bike and then discover it again to get the latest BLE address
        deviceControl.bleControl.disconnect()

        // scannedAddress records that only the bootloader address, mac + 1, was found. After the
        // update this decides how the app address is recovered.
        var appAddress = ""
        var appName = ""
        var scannedAddress = false
        try {
            // This is a three-stage search. It waits 5 s for the app address, then 3 s for the
            // address one higher, where the bike advertises in bootloader mode. After that it
            // scans for the app address with no timeout. For example, a mac ending ":0A" is
            // searched as ":0B" in the second stage.
            withTimeout(5000) {
                val btDevice = BleDeviceControl.scanForDeviceByAddress(device.mac)
                appAddress = btDevice.address
                appName = btDevice.name
            }
        } catch (e: TimeoutCancellationException) {
            try {
                // look for the bootloader one address above the app address
                withTimeout(3000) {
                    val btDevice = BleDeviceControl.scanForDeviceByAddress(
                            BleDeviceControl.stringAddrFromLongAddr(BleDeviceControl.longAddrFromStringAddr(deviceControl.device.mac) + 1)
                    )
                    appAddress = btDevice.address
                    scannedAddress = true
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "No smart bike found for: ${appAddress}. Waiting...")
                state.updateMessage("Scanning for smart bike...")
                // This scan has no timeout and suspends until the bike appears or the coroutine is
                // cancelled.
                val btDevice = BleDeviceControl.scanForDeviceByAddress(device.mac)
                appAddress = btDevice.address
                appName = btDevice.name
                state.updateMessage("Scan completed...")
            }
        }
        // Starting at IN_PROGRESS means that an exception from dfu leaves a non-completed state,
        // which the finally block reports as an error.
        var dfuState = DfuMessage.IN_PROGRESS

        try {
            deviceControl.dfu(Link.instance.applicationContext, downloadFile, appAddress, progressListener)

            // Suspends until the listener delivers COMPLETED or ERROR, whether from an error or an
            // abort; progress updates bypass the channel.
            while (dfuState != DfuMessage.COMPLETED && dfuState != DfuMessage.ERROR) {
                dfuState = progressChannel.receive()
            }

            if (dfuState == DfuMessage.COMPLETED) {
                // firmware update succeeded

                // for older updates, we need to remove and re-add the device as the mac address will now be different
                var isDeviceUpgradeRequired = false
                // The old build is read before it is overwritten. If it is null, the !! throws
                // after the finally block has seen COMPLETED, so run's generic handler marks the
                // task as failed.
                val oldBuild = device.build
                val dfuBuild = device.firmwareUpdate.versionCode

                device.fwVersion = device.firmwareUpdate.version
                device.build = dfuBuild.toDouble()

                DeviceManager.instance.saveDevices()
                DeviceManager.instance.notifyDeviceUpdated(device)

                // Builds up to and including 617 need migration, for example 617 migrates and 618
                // does not.
                if (oldBuild!! <= 617)
                    isDeviceUpgradeRequired = true

                if (isDeviceUpgradeRequired) {
                    state.updateMessage("Device mac address changed. Reconnecting...")
                    Log.d(TAG, "Migrating device for old firmware update.")

                    // The app address is recovered either as bootloader address − 1 or by the
                    // advertised name captured before the update.
                    val btDevice = if (scannedAddress) {
                        // the app address is one below the bootloader address found before the update
                        BleDeviceControl.scanForDeviceByAddress(
                                BleDeviceControl.stringAddrFromLongAddr(BleDeviceControl.longAddrFromStringAddr(appAddress) - 1)
                        )
                    } else {
                        BleDeviceControl.scanForDeviceByName(appName)
                    }

                    val origDevice = device
                    // A new device record is created at the new address, connected and paired, and
                    // the old record is forgotten only after that succeeds.
                    val newDevice = SmartBike(btDevice.name, btDevice.address)
                    DeviceManager.instance.startMonitoringAndConnect(newDevice)
                    val bleDeviceControl = DeviceManager.instance.getControl(newDevice.mac)
                            ?: throw IllegalStateException("Device control not found.")

                    (bleDeviceControl as SmartBikeDeviceControl).pair(GlobalService.instance!!.state)

                    bleDeviceControl.onConnect(Link.instance.applicationContext)

                    // remove the old device from the saved device list
                    DeviceManager.instance.forgetDevice(origDevice)
                }

                // Completion is reported against the original device object, even after migration.
                state.update(
                    device,
                    DeviceState.TaskType.firmware,
                    null,
                    DeviceState.TaskState.completed,
                    null,
                    100
                )
                Log.d(TAG, "Firmware update completed: ${downloadFile.absolutePath}")
            }
        } finally {
            // The channel is closed on every exit path, whether success, error or exception.
            progressChannel.close()

            if (dfuState != DfuMessage.COMPLETED) {
                // firmware update failed
                state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null)
            }
        }

        return dfuState == DfuMessage.COMPLETED
    }

    /**
     * Stores the state for process and turns every exception into an error state with progress 0,
     * returning false.
     */
    override suspend fun run(context: Context, state: DeviceState): Boolean {
        this.state = state

        try {
            return process()
        } catch (e: ApiException) {
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
            // An ApiException that wraps a cancellation is logged as a cancellation rather than a
            // failure; both cases set the error state.
            if (e.cause is CancellationException) {
                Log.w(TAG, "Worker cancelled")
            } else {
                Log.e(TAG, "Worker failed", e)
            }
        } catch (e: CancellationException) {
            Log.w(TAG, "Worker cancelled")
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update firmware.", e)
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
        }

        return false
    }
}
