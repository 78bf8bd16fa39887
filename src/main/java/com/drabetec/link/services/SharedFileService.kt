/*
 * Copies shared content into an app-specific shared directory, then copies every file there into a
 * per-device directory and asks connected device controls to sync. Work arrives through
 * enqueueWork and runs in onHandleWork on JobIntentService's background thread. Toasts go back
 * through mHandler. The shared directory works as a queue between runs, because a file stays there
 * until it reaches at least one device.
 */
package com.drabetec.link.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.util.Log

import androidx.core.app.JobIntentService

import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.link.device.DeviceManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.apache.commons.io.FileUtils

class SharedFileService : JobIntentService() {

    /**
     * This Handler is created when the service is constructed, which happens on the main thread,
     * so the toasts from the background work run there.
     */
    val mHandler = Handler()

    // Stores the shared content in the shared directory, then hands it to every known device
    override fun onHandleWork(intent: Intent) {
        // A share (ACTION_SEND) carries its content in the clip data or EXTRA_STREAM, not in data
        val uri = intent.data ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (uri != null) {
            val name = uri.lastPathSegment
            if (name != null) {
                val sharedDir = getSharedFileDirectory(this)
                val file = File(sharedDir, name)
                // The target must sit directly in the shared directory. A decoded last segment
                // such as "../x" resolves to the parent, so nothing is written for it.
                if (file.canonicalFile.parentFile == sharedDir.canonicalFile) {
                    try {
                        // An earlier file with the same name is overwritten.
                        copyContentFile(this, uri, file)
                    } catch (e: IOException) {
                        Log.w(TAG, "Failed to copy shared content: $uri", e)
                    } catch (e: SecurityException) {
                        Log.w(TAG, "Failed to copy shared content: $uri", e)
                    }
                } else {
                    Log.w(TAG, "Ignoring shared content with invalid file name: $name")
                }
            }
        }
        // This runs on every job, even without a usable URI, so files left from earlier runs are
        // tried again.
        copySharedFilesToDeviceCache(this, mHandler)
    }

    companion object {
        val TAG = SharedFileService::class.java.simpleName

        fun enqueueWork(context:Context, intent:Intent) {
            // JobIntentService needs one fixed job id per service class, so every request uses
            // 1000.
            JobIntentService.enqueueWork(context, SharedFileService::class.java, 1000, intent)
        }

        fun getSharedFileDirectory(context: Context): File {
            val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val target = File(downloadDir, "shared")
            if(!target.exists()) {
                // Throws IOException when the directory is missing and cannot be created; an
                // existing directory is returned as is.
                if(!target.mkdirs()) {
                    throw IOException(String.format("Failed to create shared file directory: %s", target.absolutePath))
                }
            }
            Log.d(TAG, target.absolutePath)
            return target
        }

        private fun copyContentFile(context: Context, uri: Uri, file: File) {
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                // A null stream is turned into an IOException, so onHandleWork logs it like any
                // other copy failure.
                input = context.contentResolver.openInputStream(uri)
                if (input == null) {
                    throw IOException("Failed to open stream.")
                }
                output = FileOutputStream(file)
                // Copies one byte at a time until read returns -1 at the end of the stream.
                while (true) {
                    val read = input.read()
                    if (read == -1) {
                        break
                    }
                    output.write(read)
                }
            } catch (e: IOException) {
                // A partly written file is removed so it is not distributed
                if (output != null) {
                    // output is non-null only once FileOutputStream has created the file, so a
                    // failure before that leaves any existing file alone.
                    file.delete()
                }
                throw e
            } finally {
                // Close failures are ignored
                if (input != null) {
                    try {
                        input.close()
                    } catch (e: IOException) {
                    }
                }
                if (output != null) {
                    try {
                        output.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }

        private fun copySharedFilesToDeviceCache(context: Context, handler: Handler?) {
            // listFiles returns null on an I/O error; an empty array just loops zero times.
            val files = getSharedFileDirectory(context).listFiles()
            if (files == null) {
                Log.w(TAG, "Unable to list files in shared file directory.")
            } else {
                for (file in files) {
                    // Set when at least one device got a copy; it decides whether the source is
                    // deleted.
                    var copied = false
                    for (device in DeviceManager.getInstance().devices()) {
                        val deviceDir = File(context.filesDir, String.format("shared/%s", device.mac))
                        val target = File(deviceDir, file.name)
                        try {
                            FileUtils.copyFile(file, target)
                            copied = true
                            // Only connected devices are asked to sync now; a disconnected device
                            // keeps the copy in its directory.
                            if (device.isConnected) {
                                val control = DeviceManager.getInstance().getControl(device.mac)
                                if (control is Dash1DeviceControl) {
                                    control.dashio.taskScheduler.rescheduleSyncSharedFiles(context, true)
                                } else if (control is Dash2DeviceControl) {
                                    control.taskScheduler.scheduleSyncSharedFiles(true)
                                }
                            }
                        } catch (e: IOException) {
                            Log.w(TAG, "Failed to copy " + file.absolutePath + " to " + target.absolutePath, e)
                        }
                    }
                    if (handler != null) {
                        // The toast is posted for each file whether or not any copy succeeded.
                        handler.post(CopySharedFilesRunnable(file.name, context))
                    }
                    // The source is deleted once it reached at least one device; a file that
                    // reached none stays for the next run.
                    if (copied && !file.delete()) {
                        Log.w(TAG, "Failed to deleted the shared file: " + file.absolutePath)
                    }
                }
            }
        }

    }
}
