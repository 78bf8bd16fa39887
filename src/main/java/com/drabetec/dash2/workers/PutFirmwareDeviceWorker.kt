/*
 * Puts a firmware package onto a Dash device over BLE in resumable 1024-byte chunks, then asks the
 * device to join the chunks into one file. process first asks the device whether a finished
 * package or a partial chunk set is already there. When needed, it downloads the zipped image,
 * checks its md5 and unpacks it into the app's firmware folder, then writes chunks starting at the
 * persisted chunksCompletedCount. Progress lives in device.fwUpdate and is saved through
 * DeviceManager after each step, so a later run picks up where the last one stopped. run is the
 * entry point: it sets state before process uses it and turns any escaping exception into an error
 * state.
 */
package com.drabetec.dash2.workers

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.drabetec.dash1.ble.commands.DashIO
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.ble.commands.ApiException
import com.drabetec.dash2.ble.messages.SyncStatusMessage
import com.drabetec.link.device.Dash
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.device.DeviceState
import com.drabetec.link.device.tasks.PutFirmwareTask
import com.drabetec.link.device.workers.DashSyncDeviceWorker
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.workers.CachedActivity
import com.drabetec.utils.TAG
import com.drabetec.utils.isInsideDirectory
import com.drabetec.utils.md5
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.zip.ZipFile
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.apache.commons.io.FilenameUtils
import valderex.com.au.api.TPClient

/**
 * putAllChunks decides whether one run writes every remaining chunk or only the next one. restart
 * makes process call clear first, which throws away any partial upload.
 */
class PutFirmwareDeviceWorker(deviceControl: Dash2DeviceControl, val putAllChunks: Boolean, val restart: Boolean) : DashSyncDeviceWorker(deviceControl, SyncStatusMessage.SyncType.FILE) {

    companion object {
        /**
         * Creates the firmware folder under the app's files directory on first use. It fails with
         * IOException if the folder cannot be made, so callers never receive a folder that is
         * missing.
         */
        private fun getCacheDir(context: Context): File {
            val cacheDir = File(context.filesDir, "firmware")
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    throw IOException(
                        "Failed to create cache directory: " + cacheDir.absolutePath
                    )
                }
            }
            return cacheDir
        }

        /**
         * Takes the last path segment of the URL, swaps its extension for .uhupkg and uses the
         * result both as the local cache name and as the name on the device. For example, a last
         * segment of image.zip gives image.uhupkg. A URL with no path segment throws
         * MalformedURLException, which process catches.
         */
        fun getFirmwareFilename(url: String): String {
            return "${FilenameUtils.removeExtension(
                Uri.parse(url)
                    .lastPathSegment ?: throw MalformedURLException(url.format().format())
            )}.uhupkg"
        }

        /**
         * Extracts the given ZIP file to the output directory. Note: This does not take care of symlinks.
         *
         * @param file      the zip file to be extracted
         * @param outputDir the directory where the extracted files will end up
         * @throws java.io.IOException when reading the zip file or writing a file failed
         */
        @Throws(IOException::class)
        fun unzip2(file: File, outputDir: File) {
            // Open the ZIP file
            ZipFile(file).use { zip ->
                val canonicalOutputDir = outputDir.canonicalFile
                // Enumerate each entry
                for (entry in zip.entries()) {
                    // Get the entry name and file
                    val zipEntryName = entry.name
                    // The entry name is joined onto the uncanonicalised outputDir. The check below
                    // compares it with the canonical folder, so an entry such as ../x is refused
                    // with IOException. Entries extracted before the refused one stay on disk.
                    val outputFile = File(outputDir, zipEntryName)
                    if (!isInsideDirectory(outputFile, canonicalOutputDir)) {
                        throw IOException("Zip entry is outside of the output directory: $zipEntryName")
                    }
                    if (entry.isDirectory) {
                        // If the entry is a directory, create the directory
                        outputFile.mkdirs()
                    } else {
                        // If the entry is a file, extract the file
                        outputFile.parentFile.mkdirs()
                        // Each entry is streamed into its own file with an 8 KB buffer. Both
                        // streams are closed even when the copy fails.
                        zip.getInputStream(entry).use { zipInputStream ->
                            FileOutputStream(outputFile).use { outputStream ->
                                zipInputStream.copyTo(outputStream, 8192)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a partial or finished upload from the device and from the local cache, then resets
     * the progress fields. If there is no fwUpdate, it does nothing at all.
     */
    suspend fun clear(context: Context, device: Dash) {
        val fwUpdate = device.fwUpdate ?: return

        val filename = fwUpdate.filename
        if (!TextUtils.isEmpty(filename)) {
            // Try to delete in case the file exists.
            try {
                // Failing to delete on the device is only logged. A missing remote file or a BLE
                // timeout must not stop the local reset.
                deviceControl.bleControl.deleteFile("update/$filename")
            } catch (ex: TimeoutException) {
                Log.e(TAG, "Failed to delete ${device.fwUpdate?.filename}", ex)
            } catch (ex: IOException) {
                Log.e(TAG, "Failed to delete ${device.fwUpdate?.filename}", ex)
            } catch (ex: InterruptedException) {
                Log.e(TAG, "Failed to delete ${device.fwUpdate?.filename}", ex)
            }
            
            val cacheDir =
                getCacheDir(context)
            val file = File(cacheDir, filename)

            if (file.exists()) {
                // A local delete failure throws before the fields below are reset. The stored
                // filename and counts then remain, so the next clear tries again.
                if (!file.delete()) {
                    throw IOException("Failed to delete firmware image.")
                }
            }
        }
        
        // These fields are reset even when filename was empty, so the counters always start from
        // zero after a clear.
        device.fwUpdate!!.progress = 0f
        device.fwUpdate!!.filename = ""
        device.fwUpdate!!.chunksCompletedCount = 0
        device.fwUpdate!!.chunksTotalCount = 0
        
        DeviceManager.getInstance().saveDevices()
        device.notifyDeviceUpdated()
    }

    /**
     * Returns the unpacked .uhupkg file in the cache. An existing copy is returned as is unless
     * force is set. If the download fails, the returned File may not exist, and callers must check
     * exists(), as process does.
     */
    fun downloadFirmwareUpdate(
        context: Context,
        url: String,
        expectedMd5: String,
        force: Boolean
    ): File {

        val cacheDir =
            getCacheDir(context)

        val uri = Uri.parse(url)
        val filename = getFirmwareFilename(url)

        // This is the raw downloaded name, before the extension is changed. It is only removed in
        // the finally block below.
        val tmpFile = File(cacheDir, uri.lastPathSegment)
        val tmpDirectory = File(cacheDir, "tmp")
        if (tmpDirectory.exists()) {
            tmpDirectory.delete()
        }
        
        val file = File(cacheDir, filename)
        // The cached package works as a download cache across runs. force deletes it first so that
        // a fresh copy is fetched.
        if (file.exists()) {
            if (!force) {
                return file
            }
            
            if (!file.delete()) {
                throw IOException("Failed to delete firmware image.")
            }
        }

        val tpResult =
            TPClient.SINGLETON.doGetDownload(cacheDir, uri.toString(), false)

        // The download counts only when it returned HTTP 200 and a file that exists. Any other
        // result falls through to the error log and leaves file absent.
        if (tpResult.code == HttpURLConnection.HTTP_OK && tpResult.result != null && (tpResult.result as File).exists()) {
            val tempFile = tpResult.result as File
            try {
                // An md5 mismatch throws IOException. The finally block still deletes the
                // download, so a bad image is never kept.
                if (tempFile.md5() != expectedMd5) {
                    throw IOException("The downloaded firmware image does not have the expected md5.")
                }

                unzip2(tempFile, tmpDirectory)
                // The archive must hold an entry at its root with exactly the derived .uhupkg
                // name. Otherwise copyTo fails because its source is missing. copyTo does not
                // overwrite, which is why any old file was deleted above.
                val destinationFile = File(tmpDirectory, filename)
                destinationFile.copyTo(file)
                Log.d(TAG, "Firmware update has been downloaded to ${file.absolutePath}")
            } finally {
                if (!tempFile.delete()) {
                    Log.w(TAG, "Failed to delete temporary download file.")
                }
                
                if (!tmpFile.delete()) {
                    Log.w(TAG, "Failed to delete temporary download file.")
                }

                if (!tmpDirectory.delete()) {
                    Log.w(TAG, "Failed to delete temporary download file.")
                }
            }
        } else {
            Log.e(TAG, "Failed to download firmware file.")
        }
        
        return file
    }

    /**
     * Returns true when the package is complete, when the work was cancelled, or when more chunks
     * were rescheduled. Returns false on missing data or on a failure that stops this attempt.
     */
    suspend fun process(context: Context): Boolean {
        // Stop early if the work has been cancelled.
        if (cancelled.get()) return true
        val device = deviceControl.device
        val fwUpdate = device.fwUpdate
        
        // A URL and an md5 are both needed to download and check the image, so nothing is tried
        // without them.
        if (fwUpdate == null || fwUpdate.url == null || fwUpdate.md5 == null) {
            Log.e(TAG, "Device firmware information is missing.")
            return false
        }

        if (restart) {
            try {
                clear(context, device)
            } catch (ex: IOException) {
                Log.e(TAG, "Failed to clear.", ex)
                return false
            }
        }

        if (fwUpdate.progress == null) {
            fwUpdate.progress = 0f
        }
        if (fwUpdate.chunksCompletedCount == null) {
            fwUpdate.chunksCompletedCount = 0
        }

        // Reports the stored progress, rounded to an int, as the start value of this writing task.
        state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.writing, null, Math.round(device.fwUpdate!!.progress))
        
        val filename: String
        try {
            filename = PutFirmwareDeviceWorker.getFirmwareFilename(fwUpdate.url)
        } catch (ex: MalformedURLException) {
            Log.e(TAG, "Device firmware update url is malformed.", ex)
            return false
        }
        
        var uhpFileExists = false
        val filePath = "update/$filename"
        // The filename is stored before the checks below, so a clear during this run knows which
        // remote and local files to delete.
        fwUpdate.filename = filename

        // Three probes run in order: the package under update/, the package at the device root,
        // then the chunk set. An IOException means "not found" and moves on to the next probe.
        // Interruption or timeout ends the attempt with false.
        try {
            // First check whether the package already exists in the update folder.
            deviceControl.bleControl.getFileSize(filePath)
            // getFileSize only matters for whether it throws. Success means the joined package is
            // already on the device.
            fwUpdate.progress = 100f
            uhpFileExists = true
        } catch (ex: InterruptedException) {
            Log.w(TAG, "Failed to get the file size for %s ".format(filePath), ex)
            return false
        } catch (ex: TimeoutException) {
            Log.w(TAG, "Failed to get the file size for %s ".format(filePath), ex)
            return false
        } catch (ex: IOException) {
            // Next, check for the plain filename outside the update folder.
        }

        if (!uhpFileExists) {
            try {
                deviceControl.bleControl.getFileSize(filename)
                fwUpdate.progress = 100f
                uhpFileExists = true
            } catch (ex: InterruptedException) {
                Log.w(TAG, "Failed to get file size.", ex)
                return false
            } catch (ex: TimeoutException) {
                Log.w(TAG, "Failed to get file size.", ex)
                return false
            } catch (ex: IOException) {
                // Next, check if there is a chunked version
            }
        }

        if (!uhpFileExists) {
            try {
                val conf = deviceControl.bleControl.getConcatFileInfo(filePath)
                // The device's chunk count must match the locally saved count of completed chunks.
                // If they differ, clear resets the counters to zero and the upload starts over.
                if (conf.totalChunkCount != fwUpdate.chunksCompletedCount.toLong()) {
                    Log.e(TAG, "Chunk count mismatch. Something went wrong so we are restarting.")
                    clear(context, device)
                }
            } catch (ex: InterruptedException) {
                Log.w(TAG, "Failed to get file chunk info.", ex)
                return false
            } catch (ex: TimeoutException) {
                Log.w(TAG, "Failed to get file chunk info.", ex)
                return false
            } catch (ex: IOException) {
                // File doesn't exists. Start the download and chunking process from the beginning.
                fwUpdate.chunksTotalCount = 0
                fwUpdate.chunksCompletedCount = 0
                fwUpdate.progress = 0f
            }
        }
        
        DeviceManager.getInstance().saveDevices()
        device.notifyDeviceUpdated()
        
        // A package found by either size probe ends the work here, with no download.
        if (device.fwUpdate!!.progress == 100f) {
            Log.d(TAG, "All Chunks complete and got file size.")
            return true
        }
        
        val file = downloadFirmwareUpdate(context, fwUpdate.url, fwUpdate.md5, false)

        if (cancelled.get()) return true
        
        state.update(device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.writing, null, 1)
        
        if (!file.exists()) {
            Log.e(TAG, "Firmware file not available for put")
            return false
        }
        
        val chunkSize = 1024
        // Progress 1 marks that the download stage is done. Chunk progress is then scaled into the
        // range above 1.
        if (device.fwUpdate!!.progress == 0f) {
            fwUpdate.progress = 1f
        }
        
        var completed = fwUpdate.chunksCompletedCount
        val length = file.length().toFloat()
        
        // For example, 2500 bytes give ceil(2500 / 1024) = 3 chunks, at offsets 0, 1024 and 2048.
        // The last chunk is shorter than chunkSize.
        val chunkCount = ceil(length / chunkSize.toDouble()).toInt()
        fwUpdate.chunksTotalCount = chunkCount

        // Unless all chunks are requested, a single chunk is put per run.
        val lastChunk = completed + 1
        var chunkIndex = completed
        
        try {
            while ((putAllChunks || chunkIndex < lastChunk) && chunkIndex < chunkCount) {
                if (cancelled.get()) return true
                // start and end bound this chunk's share of progress. They are scaled by 0.99 and
                // shifted by 1 to stay above the download marker set earlier.
                val start = DeviceState.percentf(chunkIndex, chunkCount) * 0.99f + 1f
                val end = DeviceState.percentf(chunkIndex + 1, chunkCount) * 0.99f + 1f
                
                fwUpdate.progress = start
                // The count is saved before each chunk is written, so a crash in the middle of a
                // chunk resends that chunk on the next run.
                fwUpdate.chunksCompletedCount = completed
                
                DeviceManager.getInstance().saveDevices()
                device.notifyDeviceUpdated()

                Log.d(TAG, "Chunking ${file.name}: $chunkIndex...")
                // Each chunk becomes its own file, named by its index, in a folder named after the
                // package under update/. concatFile later joins them.
                val fileName = "update/${file.name}/$chunkIndex.chnk"
                val progressWrapper = DashIO.getProgressTracker(state, null, DeviceState.TaskState.writing, start.roundToInt(), end.roundToInt())
                val offset = chunkIndex.toLong() * chunkSize.toLong()
                deviceControl.bleControl.putFileChunk(file, fileName, offset, chunkSize.toLong(), false, progressWrapper)
                completed++
                chunkIndex++
            }
        } catch (ex: IOException) {
            // A failed chunk ends the loop but not the method. completed still counts only the
            // chunks that were acknowledged, and the shortfall below schedules a retry.
            Log.e(TAG, "Failed to put chunk $chunkIndex", ex)
        } catch (ex: TimeoutException) {
            Log.e(TAG, "Failed to put chunk $chunkIndex", ex)
        } catch (ex: InterruptedException) {
            Log.e(TAG, "Failed to put chunk $chunkIndex", ex)
        }
        
        fwUpdate.chunksCompletedCount = completed

        DeviceManager.getInstance().saveDevices()
        device.notifyDeviceUpdated()
            
        // The file was not completely written so we need to come back later and finish.
        if (completed != chunkCount) {
            // An unfinished upload is left for a new PutFirmwareTask in 10 s. It writes one chunk
            // per run and never restarts. If GlobalService has no instance, nothing is scheduled.
            Log.w(TAG, "Schedule doing more chunks in 10000 ms...")
            GlobalService.getInstance()
                ?.scheduleAfter(PutFirmwareTask(deviceControl, putAllChunks = false, restart = false), 10000L)
            return true
        }
        
        // The file has been successfully written.
        Log.d(TAG, "File has been fully written with $completed chunks.")
        // This call is outside any try block. Its failures reach run, which records an error
        // state.
        val fileChunkInfo = deviceControl.bleControl.getConcatFileInfo(filePath)
        if (fileChunkInfo.totalChunkCount == fwUpdate.chunksCompletedCount.toLong()) {
            val bytes = file.length()
            // The CRC and byte length of the whole local file are sent along, so the device can
            // check the joined result.
            val crc = CachedActivity.calculateCrc(file)
            try {
                deviceControl.bleControl.concatFile(filePath, crc, bytes)
                fwUpdate.progress = 100f
                fwUpdate.chunksTotalCount = chunkCount
                fwUpdate.chunksCompletedCount = chunkCount
                DeviceManager.getInstance().saveDevices()
                device.notifyDeviceUpdated()
            } catch (ex: IOException) {
                Log.e(TAG, "Failed to concatenate file.", ex)
                try {
                    // A failed join throws away every chunk, so the next attempt starts from
                    // scratch. Any failure of that clear is only logged.
                    clear(context, device)
                } catch (ex2: IOException) {
                    Log.e(TAG, "Failed to clear", ex2)
                }
                return false
            }
        } else {
            Log.e(TAG, "Chunk count mismatch expected:${fwUpdate.chunksCompletedCount} != found:${fileChunkInfo.totalChunkCount}. Something went wrong so we are restarting.")
            clear(context, device)
            return false
        }
        
        return true
    }

    /**
     * Stores state first, because process and the progress trackers use it. Every exception is
     * caught, so the caller only ever sees a boolean.
     */
    override suspend fun run(context: Context, state: DeviceState): Boolean {
        Log.d(TAG, "Start putting Dash firmware image")
        this.state = state
        
        var result = false
        try {
            result = process(context)
        } catch (ex: ApiException) {
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
            // ApiException can wrap a cancellation. It is logged as a warning instead of a
            // failure, but the task state is still set to error.
            if (ex.cause is CancellationException) {
                Log.w(TAG, "Worker cancelled")
            } else {
                Log.e(TAG, "Worker failed", ex)
            }
        } catch (ex: CancellationException) {
            Log.w(TAG, "Worker cancelled")
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
        } catch (ex: Exception) {
            Log.e(TAG, "Worker failed", ex)
            state.update(deviceControl.device, DeviceState.TaskType.firmware, null, DeviceState.TaskState.error, null, 0)
        }
        
        return result
    }
}
