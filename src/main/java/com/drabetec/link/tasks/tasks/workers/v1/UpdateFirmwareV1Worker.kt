/*
 * Runs a firmware update on a Dash device over the DashIO_V1 BLE file interface. run checks the
 * preconditions and fetches the firmware binary into a local cache, keeping it only if its MD5
 * matches. It then installs language and factory packs when they are needed, writes the binary and
 * an update.cfg into a fresh nrf_update directory on the device, and issues a reset. Each step
 * reports through the shared DeviceState in the state field, which run sets before any helper
 * reads it with !!. Filesystem mode and the on-device toast are undone in run's finally block, but
 * only if they were entered.
 */
package com.drabetec.link.tasks.tasks.workers.v1

import android.content.Context

import com.drabetec.dash1.ble.AbstractBleCommand
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash1.ble.commands.v1.BleCommand_Dash_V1_Reset
import com.drabetec.dash1.ble.commands.v1.DashIO_V1
import com.drabetec.link.device.Dash1
import com.drabetec.link.device.DeviceState
import com.drabetec.link.services.GlobalService

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import com.drabetec.utils.md5
import com.drabetec.utils.unzip
import org.apache.commons.io.FileUtils

import valderex.com.au.api.TPClient
import valderex.com.au.dao.headunit.dash.v1.BLEFile

/**
 * The context is used at construction only to resolve the firmware cache directory; dashio is
 * handed to the base class.
 */
class UpdateFirmwareV1Worker constructor(context: Context, dashio: DashIO_V1) : AbstractDashV1Worker(dashio) {

    /**
     * Set by run and read with !! by showFailed and the install and write helpers, so those
     * helpers must not be called before run assigns it.
     */
    var state: DeviceState? = null
    /**
     * The same directory holds the cached binary, update.cfg and the unzipped lang and factory
     * folders, and it receives the pack downloads.
     */
    val dir = getFirmwareCacheDir(context)

    /**
     * Returns true if cancellation was already flagged or the whole sequence ran through, and
     * false on missing update info, any failed step, or an InterruptedException or IOException.
     * Other exceptions propagate, but the finally block still runs.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    override fun run(context: Context, state: DeviceState): Boolean {
        if (cancelled.get()) return true

        // The update info and its dash section must both be present, and this check comes before
        // the state field is assigned.
        if (dashio.device.fwUpdate == null || dashio.device.fwUpdate!!.dash == null) {
            return false
        }

        this.state = state

        var hasFS = false
        var toast = false

        // Marks the firmware task as processing at 0 before anything else can fail, so every exit
        // path passes through the idle reset in finally.
        state.update(dashio.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.processing, null, 0)
        try {
            // verify allowed builds
            if (this.denyStmUpdateRequired()) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_stm_update_required)
                return false
            }
            // load file
            val bin = File(dir, String.format("dash-%s.bin", dashio.device.fwUpdate!!.version))
            // A cached binary is reused only when its MD5 equals the expected one. Otherwise it is
            // deleted and downloaded again, and the download is copied in only if its hash also
            // matches.
            if (!bin.exists() || bin.md5() != dashio.device.fwUpdate!!.md5) {
                if (bin.exists()) bin.delete()
                val download = TPClient.SINGLETON.doGetDownload(dir, dashio.device.fwUpdate!!.url, false)
                if (download.code == 200 && download.result != null && download.result.exists()) {
                    String.format("Firmware update has been downloaded to %s", download.result.absolutePath)
                    if (download.result.md5() == dashio.device.fwUpdate!!.md5) {
                        FileUtils.copyFile(download.result, bin)
                    }
                    // The temporary download is removed whether or not its hash matched.
                    download.result.delete()
                }
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, 5)
            // This re-check covers both an HTTP failure and a hash mismatch: either way no valid
            // binary exists, and run ends with no_download.
            if (!bin.exists() || bin.md5() != dashio.device.fwUpdate!!.md5) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_no_download)
                return false
            }
            if (!dashio.device.isConnected) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_no_connected)
                return false
            }
            // Refuses at 10 or below, so a level of 10 fails and 11 proceeds.
            if (dashio.device.batteryLevel <= 10) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_battery)
                return false
            }
            // show toast
            if (!this.toastPleaseWait()) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_no_connected)
                return false
            } else toast = true
            // set fs mode
            if (!dashio.setFilesystemMode(true, false)) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_file)
                return false
            } else hasFS = true
            // The device's working directory must be root, because the later mkdir, cd and upload
            // of the binary use relative names.
            if (!dashio.cd("/")) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_no_connected)
                return false
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, 10)
            // install lang packs
            var index = 0
            // Counts progress steps: rm, mkdir, cd, binary, cfg and cd-root use six increments,
            // plus one for each pack required. For example, with both packs immax is 9 and index
            // reaches 8; with neither, immax is 7 and index reaches 6. Completion then jumps to
            // 100.
            val immax = 7 +
                    (if (this.isLanguagePackRequired()) 1 else 0) +
                    (if (this.isFactoryPackRequired()) 1 else 0)
            if (this.isLanguagePackRequired()) {
                if (!this.installLanguagePacks(
                        context,
                        DeviceState.percent(index, immax, 10, 100),
                        DeviceState.percent(++index, immax, 10, 100)
                    )
                ) {
                    this.showFailed(DeviceState.StateErrorKey.firmware_updated_lang_update_required)
                    return false
                }
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(index, immax, 10, 100))
            if (this.isFactoryPackRequired()) {
                if (!this.installFactoryPacks(
                        context,
                        DeviceState.percent(index, immax, 10, 100),
                        DeviceState.percent(++index, immax, 10, 100)
                    )
                ) {
                    // The factory pack failure reports the same error key as the language pack
                    // failure.
                    this.showFailed(DeviceState.StateErrorKey.firmware_updated_lang_update_required)
                    return false
                }
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(index, immax, 10, 100))
            // rm -rf
            val ls: List<BLEFile>? = getRootList()
            if (ls != null) {
                for (file in ls) {
                    if (file.filename == "nrf_update") {
                        if (!dashio.rmdir("/nrf_update", null)) {
                            this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_partial)
                            return false
                        }
                    }
                }
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(++index, immax, 10, 100))
            // mkdir nrf_update / cd nrf_update
            if (!this.mkdir()) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_director)
                return false
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(++index, immax, 10, 100))
            if (!this.cddir()) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_director)
                return false
            }
            this.state!!.updateStateProgress(DeviceState.TaskState.processing, DeviceState.percent(++index, immax, 10, 100))
            // put files
            if (!this.writeFile(
                    bin,
                    DeviceState.percent(index, immax, 10, 100),
                    DeviceState.percent(++index, immax, 10, 100)
                )
            ) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_file)
                return false
            }
            // update.cfg is created once in the cache directory with three space bytes; an
            // existing file is reused unchanged. It is uploaded after the binary, into the same
            // nrf_update directory.
            val cfg = File(getFirmwareCacheDir(context), "update.cfg")
            if (!cfg.exists()) {
                cfg.createNewFile()
                var fileOutputStream: FileOutputStream? = null
                try {
                    //write data
                    fileOutputStream = FileOutputStream(cfg)
                    val data = "   ".toByteArray()
                    fileOutputStream.write(data)
                    fileOutputStream.flush()
                    fileOutputStream.close()
                } catch (e: java.lang.Exception) {
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close()
                        } catch (ignored: IOException) {
                        }
                    }
                }
            }
            if (!this.writeFile(
                    cfg,
                    DeviceState.percent(index, immax, 10, 100),
                    DeviceState.percent(++index, immax, 10, 100)
                )
            ) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_file)
                return false
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(index, immax, 10, 100))
            // cd / & reboot
            if (!dashio.cd("/")) {
                this.showFailed(DeviceState.StateErrorKey.firmware_updated_failed_no_connected)
                return false
            }
            this.state!!.update(state.mac, state.type, null, DeviceState.TaskState.processing, null, DeviceState.percent(++index, immax, 10, 100))
            // Only a confirmed reset shows the reboot toast and cancels the device's service
            // through GlobalService, when an instance exists.
            if (this.reboot()) {
                // cancel device service
                this.toastReboot()
                GlobalService.instance?.cancel(dashio.device)
            }
            // Completion is recorded whether or not reboot returned true.
            this.state!!.updateStateProgress(DeviceState.TaskState.completed, 100)
        } catch (e: InterruptedException) {
            return false
        } catch (e: IOException) {
            return false
        } finally {
            if (hasFS) {
                dashio.setFilesystemMode(false, false)
            }
            if (toast) {
                dashio.disposeToast()
            }
            // Resets the task to idle with progress -1 on every exit, including early returns
            // inside try.
            state.update(dashio.device, DeviceState.TaskType.idle, null, DeviceState.TaskState.idle, null, -1)
        }
        return true
    }

    /**
     * Downloads the factory zip, checks its MD5, unzips it into the cache factory folder and
     * deletes the zip. It then clears and recreates /factory on the device and writes each
     * top-level entry recursively. Returns false on HTTP failure, hash mismatch or any write
     * failure. The range from start to end is split into 1 plus the entry count steps.
     */
    @Throws(IOException::class)
    fun installFactoryPacks(context: Context, start: Int, end: Int): Boolean {
        "Install factory pack ${dashio.device.fwUpdate!!.dash!!.dependencies!!.factory!!.build}"
        val uri: String? = dashio.device.fwUpdate!!.dash!!.dependencies!!.factory!!.url
        val download = TPClient.SINGLETON.doGetDownload(dir, uri, false)
        if (download.code == 200 && download.result != null && download.result.exists()) {
            if (download.result.md5() == dashio.device.fwUpdate!!.dash!!.dependencies!!.factory!!.md5) {
                val folder = File(getFirmwareCacheDir(context), "factory")
                        download.result.unzip(folder)

                download.result.delete()
                var index = 1
                // The extra step is for the rmdir. For example, 3 entries give immax 4: rmdir
                // covers steps 0 to 1, and the entries cover 1 to 2, 2 to 3 and 3 to 4.
                val immax = 1 + folder.listFiles().size
                dashio.rmdir("/factory", DashIO.getProgressTracker(
                    this.state, DeviceState.SubTaskType.factory, DeviceState.TaskState.processing, start,
                    DeviceState.percent(index, immax, start, end)
                ))
                // The results of rmdir and mkdir are not checked; only the uploads decide the
                // return value.
                dashio.mkdir("/factory")
                for (f: File in folder.listFiles()) {
                    f.name
                    val progStart = DeviceState.percent(index, immax, start, end)
                    val progEnd = DeviceState.percent(++index, immax, start, end)
                    this.state!!.update(
                        this.state!!.mac,
                        this.state!!.type,
                        DeviceState.SubTaskType.factory,
                        DeviceState.TaskState.processing,
                        null,
                        progStart
                    )
                    if (!writeFactoryFile("/factory", f, progStart, progEnd)) return false
                }
                this.state!!.update(
                    this.state!!.mac,
                    this.state!!.type,
                    DeviceState.SubTaskType.factory,
                    DeviceState.TaskState.processing,
                    null,
                    end
                )
                return true
            }
        }
        return false
    }

    /**
     * Downloads the language zip, checks its MD5, unzips it into the cache lang folder and ensures
     * /lang exists on the device. Each top-level entry is then uploaded as a single file after
     * deleting its remote copy, with the range from start to end split evenly. Returns false on
     * HTTP failure, hash mismatch or any upload failure.
     */
    @Throws(IOException::class)
    fun installLanguagePacks(context: Context, start: Int, end: Int): Boolean {
        dashio.device.fwUpdate!!.dash!!.dependencies!!.lang!!.version
        val uri: String? = dashio.device.fwUpdate!!.dash!!.dependencies!!.lang!!.url
        val download = TPClient.SINGLETON.doGetDownload(dir, uri, false)
        if (download.code == 200 && download.result != null && download.result.exists()) {
            if (download.result.md5() == dashio.device.fwUpdate!!.dash!!.dependencies!!.lang!!.md5) {
                val folder = File(getFirmwareCacheDir(context), "lang")
                download.result.unzip(folder)
                for (f: File in folder.listFiles()) { f.absolutePath }
                download.result.delete()
                dashio.mkdir("/lang")
                var index = 0
                val immax = folder.listFiles().size
                for (f: File in folder.listFiles()) {
                    f.name
                    val progStart = DeviceState.percent(index, immax, start, end)
                    val progEnd = DeviceState.percent(++index, immax, start, end)
                    // This per-file update passes TaskType.idle as the type, while the closing
                    // update passes the state's own type.
                    this.state!!.update(
                        this.state!!.mac,
                        DeviceState.TaskType.idle,
                        DeviceState.SubTaskType.language,
                        DeviceState.TaskState.processing,
                        null,
                        progStart
                    )
                    dashio.delete("/lang/${f.name}")
                    if (!dashio.upload("/lang/${f.name}", f, DashIO.getProgressTracker(
                        this.state, DeviceState.SubTaskType.language, DeviceState.TaskState.writing, progStart, progEnd
                    ))) return false
                }
                this.state!!.update(
                    this.state!!.mac,
                    this.state!!.type,
                    DeviceState.SubTaskType.language,
                    DeviceState.TaskState.processing,
                    null,
                    end
                )
                return true
            }
        }
        return false
    }

    // COMMANDS
    fun isFactoryPackRequired(): Boolean {
        if (dashio.device.fwUpdate != null && dashio.device.fwUpdate!!.dash != null && dashio.device.fwUpdate!!.dash!!.dependencies != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.factory != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.factory!!.build != null) {
            val current: Int? = (dashio.device as Dash1).factoryBuild
            if (current == null) {
                return true
            } else if (current < dashio.device.fwUpdate!!.dash!!.dependencies!!.factory!!.build!!) {
                return true
            }
            return false
        }
        return false
    }

    /**
     * Unlike the factory check, a null langBuild yields false, so a pack is installed only when
     * the device reports a lower known build.
     */
    fun isLanguagePackRequired(): Boolean {
        if (dashio.device.fwUpdate != null && dashio.device.fwUpdate!!.dash != null && dashio.device.fwUpdate!!.dash!!.dependencies != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.lang != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.lang!!.build != null) {
            val current: Int? = (dashio.device as Dash1).langBuild
            if (current == null) {
                return false
            } else if (current < dashio.device.fwUpdate!!.dash!!.dependencies!!.lang!!.build!!) {
                return true
            }
            return false
        }
        return false
    }

    fun getRootList(): List<BLEFile>? {
        return dashio.ls()
    }

    /**
     * Returns false, allowing the update, only when an stm build is declared and hwBuild truncated
     * to Int is at least that build. In every other case, including a missing dependency or a null
     * hwBuild, it returns true and run stops. For example, hwBuild 3.9 becomes 3, and against a
     * build of 4 the update is denied.
     */
    fun denyStmUpdateRequired(): Boolean {
        if (dashio.device.fwUpdate != null && dashio.device.fwUpdate!!.dash != null && dashio.device.fwUpdate!!.dash!!.dependencies != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.stm != null && dashio.device.fwUpdate!!.dash!!.dependencies!!.stm!!.build != null) {
            val hw: Double? = dashio.device.hwBuild
            if (hw != null && hw.toInt() >= dashio.device.fwUpdate!!.dash!!.dependencies!!.stm!!.build!!) {
                return false
            }
        }
        return true
    }

    /**
     * Relative to the current device directory, which run sets to root first.
     */
    fun mkdir(): Boolean {
        return dashio.mkdir("nrf_update")
    }

    fun cddir(): Boolean {
        return dashio.cd("nrf_update")
    }

    /**
     * Queues the reset command on the control queue and blocks until its result arrives. An
     * interrupt while waiting returns false.
     */
    fun reboot(): Boolean {
        val command: AbstractBleCommand<Boolean> = BleCommand_Dash_V1_Reset()
        dashio.control.add(command)
        return try {
            command.getResult()
        } catch (e: InterruptedException) {
            false
        }
    }

    // PROGRESS METHODS
    fun showFailed(key: DeviceState.StateErrorKey?) {
        val state = this.state!!
        if (key != null) {
            state.update(subType = state.subType, taskState = DeviceState.TaskState.error, error = key, progress = 0)
        }
    }

    /**
     * Uploads under the bare file name, so the file lands in whatever directory the device is in,
     * nrf_update when run calls it.
     */
    fun writeFile(file: File, start: Int, end: Int): Boolean {
        return dashio.upload(file.name, file, DashIO.getProgressTracker(
            this.state, null, DeviceState.TaskState.writing, start, end
        ))
    }

    /**
     * Drops one trailing slash from path. A directory is created remotely, and its range is split
     * evenly over its children, each written recursively. A directory whose listing is null counts
     * as success. A plain file has its remote copy deleted, then is uploaded. For example, path
     * "/factory/" with a subdirectory named fonts yields "/factory/fonts".
     */
    fun writeFactoryFile(path: String, file: File, start: Int, end: Int): Boolean {
        var path = path
        if (path.endsWith("/")) path = path.substring(0, path.length - 1)
        if (file.isDirectory) {
            val dir = path + "/" + file.name

            dashio.mkdir(dir)

            val files: Array<File> = file.listFiles() ?: return true

            var index = 0
            val dataMax = files.size

            for (f: File in files) {
                val progStart =
                    DeviceState.percent(index, dataMax, start, end)
                val progEnd = DeviceState.percent(++index, dataMax, start, end)
                this.state!!.update(
                    this.state!!.mac,
                    this.state!!.type,
                    DeviceState.SubTaskType.factory,
                    DeviceState.TaskState.writing,
                    null,
                    progStart
                )
                if (!writeFactoryFile(dir, f, progStart, progEnd))
                    return false
            }

            this.state!!.update(
                this.state!!.mac,
                this.state!!.type,
                DeviceState.SubTaskType.factory,
                DeviceState.TaskState.writing,
                null,
                end
            )

            return true
        } else {
            dashio.delete("$path/${file.name}")
            return dashio.upload("$path/${file.name}", file, DashIO.getProgressTracker(
                this.state, DeviceState.SubTaskType.factory, DeviceState.TaskState.writing, start, end
            ))
        }
    }

    fun toastPleaseWait(): Boolean {
        // Requires GlobalService.instance to be set; the text is the localized firmware notice.
        return dashio.showToast(GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.sync_firmware_dash_notice), 1, 1000)
    }

    @Throws(InterruptedException::class)
    fun toastReboot(): Boolean {
        // Shows the localized completion text; like the notice, this needs a GlobalService
        // instance.
        return dashio.showToast(GlobalService.instance!!.getLanguageString(GlobalService.LanguageStringKey.sync_firmware_dash_done), 1, 1000)
    }

    companion object {
        @JvmStatic
        fun getFirmwareCacheDir(context: Context): File {
            // Lives under the app's private files directory, so the cached binary and packs
            // persist across runs until replaced.
            return File(context.filesDir, "firmware")
        }
    }
}
