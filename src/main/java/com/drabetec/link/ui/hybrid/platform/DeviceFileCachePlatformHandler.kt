package com.drabetec.link.ui.hybrid.platform

import android.content.Context
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.drabetec.utils.TAG
import com.drabetec.utils.write
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.drabetec.dash1.Dash1DeviceControl
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.database.android.Changes
import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceManager
import com.drabetec.link.services.GlobalService
import com.drabetec.link.tasks.tasks.cloud.SyncConfigFilesCloudTask
import com.drabetec.link.tasks.tasks.workers.cloud.SyncConfigFilesCloudWorker
import com.drabetec.link.tasks.tasks.workers.v1.SyncConfigFilesDashV1Worker
import com.drabetec.smartbike.SmartBikeDeviceControl

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.commons.io.FileUtils


/** Javascript device file management.  */
class DeviceFileCachePlatformHandler(context: Context, webView: WebView) : PlatformHandler(context, webView), Closeable {

    // Lock for retrieving or writing files.
    private val LOCK = Any()

    private val gson = Gson()

    /**
     * Delete a cached device configuration file.
     * @param mac The device MAC address.
     * @param fileName The filename which needs to be deleted.
     * @return true on success, false if failed to delete.
     */
    @JavascriptInterface
    fun deleteConfigFile(mac: String, fileName: String): Boolean {
        Log.d(TAG, "deleteConfigFile %s/%s".format(mac, fileName))
        synchronized(LOCK) {
            val file = try {
                // A name that escapes the cache directory, such as "../x", makes getFile throw,
                // and the call returns false before anything is deleted.
                getFile(mac, fileName)
            } catch (e: IOException) {
                Log.w(TAG, "deleteConfigFile Invalid file name", e)
                return false
            }
            if (file.exists()) {
                return file.delete()
            }
        }
        // A file that is already absent counts as deleted, so deleting twice returns true both
        // times.
        return true
    }

    /**
     * Get a current config file from a cached file.
     * @param mac the MAC address of the device.
     * @return JSON of the current configuration
     */
    @JavascriptInterface
    fun getConfigFile(mac: String, fileName: String): String? {
        Log.d(TAG, "getConfigFile %s/%s")

        // A connected Dash2 or SmartBike device is answered from its live state, and fileName is
        // ignored. Other devices, or none, fall through to the file cache.
        val deviceControl = DeviceManager.instance.getControl(mac)
        if (deviceControl != null) {
            when (deviceControl) {

                is Dash2DeviceControl -> {
                    try {
                        return getDash2Config(deviceControl)
                    } catch (ex: Exception) {
                        Log.e(TAG, "Failed to get device config", ex)
                    }
                    // A Dash2 failure returns null and does not fall back to the cached file.
                    return null
                }

                is SmartBikeDeviceControl -> {
                    return deviceControl.settings.toJson()
                }
            }
        }

        synchronized(LOCK) {
            var data: ByteArray? = null
            val file = try {
                getFile(mac, fileName)
            } catch (e: IOException) {
                Log.w(TAG, "getConfigFile Invalid file name", e)
                return null
            }
            var stream: DataInputStream? = null
            try {
                // The buffer is sized from the length before reading. If the file grows in the
                // meantime, only that many bytes are read. A missing file gives length 0 and then
                // fails to open, so the result is null.
                data = ByteArray(file.length().toInt())
                stream = DataInputStream(FileInputStream(file))
                stream.readFully(data)
            } catch (e: IOException) {
                Log.i("FileUtils", "readBinary Failed", e)
                data = null
            } finally {
                try {
                    stream?.close()
                } catch (ignore: IOException) {
                }
            }

            if(data != null) {
                // The bytes are Base64 encoded without line breaks, so the JSON string has no
                // embedded newlines. For example, 3 bytes become 4 characters.
                val jsonData = NativeFile(file.name, Base64.encodeToString(data, Base64.NO_WRAP))
                val json = gson.toJson(jsonData)
                Log.d(TAG, "getConfigFile Returning ${data.size} bytes as ${json.length} characters")
                return json
            }
        }

        return null
    }

    // Get back a config file in a JSON encoded string (for v2).
    fun getDash2Config(deviceControl: Dash2DeviceControl): String {
        // Get the current state of the database (full sync)
        val changes = deviceControl.getCacheChanges(-1, Model.ModelType.ALL, false)

        // Encode it into a NativeFile.
        val file = NativeFile("", Base64.encodeToString(changes.toByteArray(), Base64.NO_WRAP))
        return gson.toJson(file)
    }

    /**
     * The v1 cache is searched first and the cloud cache only if the v1 file is missing. If
     * neither exists, the cloud path is returned, so callers must check exists().
     */
    private fun getFile(mac: String, fileName: String): File {
        var dir = SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(context, mac)
        var file = childFile(dir, fileName)

        // If not found in the v1 file cache, then cloud files.
        if (!file.exists()) {
            dir = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, mac)
            file = childFile(dir, fileName)
        }
        return file
    }

    // Resolve a file name within a directory, rejecting names that lead outside of it.
    private fun childFile(dir: File, name: String): File {
        // Canonicalising the base makes the prefix test hold when the cache directory path
        // contains symlinks or relative parts. Adding the separator rejects both a sibling like
        // "dir2" for "dir" and a name that resolves to the directory itself, such as "" or ".".
        val base = dir.canonicalFile
        val file = File(dir, name)
        if (!file.canonicalPath.startsWith(base.path + File.separator)) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    /**
     * Save a device configuration.
     * @param mac The MAC Address of the device configuration file to be saved.
     * @param nativeFileJson A JSON String which contains the NativeFile object.
     * @return true on success, false otherwise.
     */
    @JavascriptInterface
    fun saveConfigFile(mac: String, nativeFileJson: String): Boolean {
        synchronized(LOCK) {

            // The device lookup and every write run under LOCK, so a concurrent read never sees a
            // half-written file.
            val deviceControl = DeviceManager.instance.getControl(mac)
            if (deviceControl != null) {
                try {
                    return when (deviceControl) {

                        is Dash1DeviceControl -> {

                            try {

                                // Unpack the JSON and then deserialise the bytes within.
                                val nativeFile = gson.fromJson(nativeFileJson, NativeFile::class.java)
                                val dataBytes = Base64.decode(nativeFile.data, Base64.NO_WRAP)

                                Log.d(TAG, "saveConfigFile Writing %d bytes to %s/%s".format(dataBytes.size, mac, nativeFile.name))
                                val dir1 = SyncConfigFilesDashV1Worker.getLocalCachedConfigDir(context, mac)
                                val file1 = childFile(dir1, nativeFile.name)
                                // Stale copies are deleted before the write.
                                if (file1.exists()) {
                                    file1.delete()
                                }
                                // This is the v1 cache write. Its result alone becomes the return
                                // value, so a failed cloud write still reports success.
                                val result1 = dataBytes.write(file1)

                                val dir2 = SyncConfigFilesCloudWorker.getCloudUploadConfigDir(context, mac)
                                val dir3 = SyncConfigFilesCloudWorker.getCloudCachedConfigDir(context, mac)
                                val file2 = childFile(dir2, nativeFile.name)
                                val file3 = childFile(dir3, nativeFile.name)
                                if (file2.exists()) {
                                    file2.delete()
                                }
                                val result2 = dataBytes.write(file2)
                                if (result2) {
                                    // Make sure the times match.
                                    file2.setLastModified(file1.lastModified())

                                    if (file3.exists()) {
                                        file3.delete()
                                    }
                                    FileUtils.copyFile(file2, file3)
                                    file3.setLastModified(file2.lastModified())

                                    // Schedule an upload to the Cloud.
                                    GlobalService.instance?.schedule(SyncConfigFilesCloudTask(context, deviceControl.device), ignoreTimer = false)
                                }
                                result1
                            } catch (ex: JsonSyntaxException) {
                                Log.w(TAG, "saveConfigFile Could not decode NativeFile from JSON", ex)
                                false
                            }
                        }

                        is Dash2DeviceControl -> {
                            saveDash2Config(deviceControl, nativeFileJson)
                        }

                        else -> {
                            throw IllegalArgumentException("Unknown device control")
                        }
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Failed to save config.", ex)
                }
            }

            return false
        }
    }

    fun saveDash2Config(deviceControl: Dash2DeviceControl, nativeFileJson: String?): Boolean {
        // Unpack the JSON and then deserialise the bytes within.
        val nativeFile = gson.fromJson(nativeFileJson, NativeFile::class.java)
        // This throws if the data is not a valid Changes protobuf. The caller catches that and
        // returns false.
        val changes = Model.Changes.parseFrom(Base64.decode(nativeFile.data, Base64.NO_WRAP))

        // Save the changes
        deviceControl.putCacheChanges(changes, false)

        // FIXME: Write to Cloud
        return true
    }

    /**
     * Field names form the JSON shape the web side sees: name and data, where data is Base64.
     */
    inner class NativeFile(val name: String, val data: String)

    override fun close() {
    }
}
