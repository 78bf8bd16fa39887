/*
 * Fetches the newest smart bike and power meter firmware descriptions from the firmware repository
 * and attaches them to the device held by deviceControl. run connects the blocking task interface
 * to the suspending process through runBlocking. The cancelled flag is shared by cancel and
 * process, and it is read only once, at the start of process. A cancel that arrives mid-fetch does
 * not stop it. An Exception thrown during the fetch ends as an error task state and a false
 * result.
 */
package com.drabetec.smartbike.workers

import android.content.Context
import android.util.Log
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.FirmwareUpdate
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractCloudWorker
import com.drabetec.smartbike.SmartBikeDeviceControl
import com.drabetec.smartbike.services.firmware.FirmwareApiService
import com.drabetec.smartbike.services.firmware.FirmwareRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

class SyncFirmwareVersionCloudWorker (val deviceControl: SmartBikeDeviceControl) : AbstractCloudWorker() {

    private val TAG: String
        get() = javaClass.simpleName

    /**
     * Cancelled state
     */
    var cancelled: AtomicBoolean = AtomicBoolean(false)

    /**
     * Cancel task
     */
    override fun cancel() {
        cancelled.set(true)
    }

    /**
     * Fetches the latest smart bike and power meter releases and stores them on the device.
     * Returns true only if both release lists are non-empty.
     */
    suspend fun process(): Boolean {
        // A cancelled worker reports success without contacting the repository, so the caller does
        // not see it as a failure.
        if (cancelled.get()) {
            return true
        }
        val deviceControl = this.deviceControl
        val bike = deviceControl.device
        val repository = FirmwareRepository(FirmwareApiService.API)
        // Smart bike firmware version
        val versions = repository.getVersions()
        val releases = versions.releases
        if (releases.isNotEmpty()) {
            // Only the first entry is used, and the remaining releases are ignored.
            val release = releases.get(0)
            bike.firmwareUpdate =
                FirmwareUpdate(
                    release.version,
                    release.versionCode,
                    release.url,
                    release.md5
                )

        } else {
            Log.w(TAG, "No smart bike releases available.")
        }
        // Power meter version
        val pmVersions = repository.getPowerMeterVersions()
        val pmReleases = pmVersions.releases
        if (pmReleases.isNotEmpty()) {
            val release = pmReleases.get(0)
            bike.powerMeterFirmwareUpdate =
                FirmwareUpdate(
                    release.version,
                    release.versionCode,
                    release.url,
                    release.md5
                )

        } else {
            Log.w(TAG, "No power meter releases available.")
        }
        // The device is saved and listeners are notified when at least one list has entries. With
        // bike releases present but no power meter releases, the update is persisted but process
        // still returns false.
        if (releases.isEmpty() && pmReleases.isEmpty()) {
            Log.w(TAG, "No releases available. Device not updated.")

        } else {
            DeviceManager.instance.saveDevices()
            DeviceManager.instance.notifyDeviceUpdated(bike)
        }

        return releases.isNotEmpty() && pmReleases.isNotEmpty()
    }

    /**
     * Run task
     */
    override fun run(context: Context, state: DeviceState): Boolean {
        try {
            // run is not a suspend function, so the calling thread is blocked until both
            // repository calls finish.
            val success = runBlocking {
                process()

            }
            return success

        } catch (e: Exception) {
            Log.e(TAG, "Worker failed", e)
            // Records the failure against the device's config task so it is visible beyond this
            // log line.
            state.update(
                deviceControl.device,
                DeviceState.TaskType.config,
                null,
                DeviceState.TaskState.error,
                null,
                0
            )

        }

        // Reached only after an exception was caught above.
        return false
    }
}
