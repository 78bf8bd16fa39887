package com.drabetec.dash2.workers

import android.content.Context
import android.util.Log

import com.google.gson.reflect.TypeToken
import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.utils.ChangesType
import com.drabetec.dash2.utils.filter
import com.drabetec.dash2.utils.isEmpty
import com.drabetec.link.api.UserManager
import com.drabetec.link.device.Dash
import com.drabetec.link.device.Device
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.tasks.workers.cloud.AbstractCloudWorker

import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

import com.drabetec.utils.TAG
import com.drabetec.utils.md5

import valderex.com.au.api.TPClient
import valderex.com.au.dao.FileMetadata

class SyncConfigCloudWorker(
    @JvmField val deviceControl: Dash2DeviceControl
) : AbstractCloudWorker() {

    @JvmField
    var cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
    }

    // -----------------------------------------------------------------------------------
    // download
    //
    // Config files are uploaded by head units to the backend.
    // Here we attempt to download an individual file. We first consider our last local
    // modified timestamp of the cached file. If the hash matches the remote hash, we
    // skip downloading. If different, but locally more recent, we skip downloading.
    // -----------------------------------------------------------------------------------

    fun download(context:Context, remote:FileMetadata, userId:Long) {
        val device = deviceControl.device

        // the "local" bin file we might be overwriting
        val cacheDir = getCloudCachedConfigDir(context, device)
        val local = File(cacheDir, remote.filename)
        // Rejects names that resolve outside the cache directory, such as "../x". The trailing
        // separator stops a sibling like "cloud2" from passing the prefix test, and canonical
        // paths resolve ".." and links before comparing.
        if (!local.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            throw IOException("Invalid file name: ${remote.filename}")
        }

        // When there is no cached copy, neither hash nor time is checked and the file is always
        // requested.
        if (local.exists()) {
            // If we already have the file, check md5 hashes.
            // If the md5's match, no download required.
            val localHash = local.md5()
            // Equal hashes mean identical content, so the modified-time check below is reached
            // only when contents differ.
            if (localHash == remote.md5sum) {
                return // no download required
            }

            // If somehow the local file is newer than the remote file, do not download
            // (thereby overwriting the local file.)
            if (local.lastModified() > remote.lastModifiedTs) {
                return // no download required
            }
        }

        // perform the actual request
        val response = TPClient.SINGLETON.doGetDownload(
            getCloudCachedConfigDir(context, device),
            String.format("/rest/users/headunits/download/%d/%d/%s/%s", userId, device.manufacturerId, device.serial, remote.filename),
            true)
        // Success needs all three checks: HTTP 200, a non-null result and a file that exists on
        // disk. Any other outcome falls through to the IOException below, which the caller logs
        // per file.
        if (response.code == HttpURLConnection.HTTP_OK && response.result != null && response.result!!.exists()) {
            // very important to set the downloaded file's last modified time to the
            // remote's modified time - so on the next iteration, we don't re-download
            response.result!!.setLastModified(remote.lastModifiedTs)
            return // yay, success
        }

        throw IOException("Failed to download file.")
    }

    @Throws(IOException::class)
    fun upload(file: File, userId:Long, device:Dash) {
        Log.i(TAG, "Uploading file: $file")

        // An empty file is skipped, not treated as an error. The caller then deletes it as though
        // it had been uploaded.
        if (file.length() == 0L) {
            Log.w(TAG, "File ${file.absolutePath} has 0 length. Not uploading.")
            return
        }

        val responseType: Type = object : TypeToken<Boolean?>() {}.type
        var response = TPClient.SINGLETON.doUpload(
            responseType,
            file,
            String.format("/rest/users/headunits/upload/%d/%d/%s", userId, device.manufacturerId, device.serial))

        if (response.code != HttpURLConnection.HTTP_OK || response.result == null) {
            throw IOException("upload Failed: " + response.code)
        }

        // Runs only after a confirmed 200 with a body, so a failed upload leaves push handling
        // unchanged.
        device.markIgnorePushNotificationsUntil()
    }

    // =======================================================================================================
    // performs the logic of running this task, pull remote file signatures from cloud and determine if
    // we should download or upload anything
    // =======================================================================================================

    fun process(context: Context): Boolean {
        val device = deviceControl.device

        // ensure we have all of our local config directories


        val cloudCachedConfigDir = SyncConfigCloudWorker.getCloudCachedConfigDir(context, device)
        if (!cloudCachedConfigDir.exists() && !cloudCachedConfigDir.mkdirs()) {
            Log.e(TAG, "Failed to create directory: " + cloudCachedConfigDir.absolutePath)
        }
        val cloudUploadConfigDir = SyncConfigCloudWorker.getCloudUploadConfigDir(context, deviceControl.device)
        if (!cloudUploadConfigDir.exists() && !cloudUploadConfigDir.mkdirs()) {
            Log.w(TAG, "Failed to create directory: " + cloudUploadConfigDir.absolutePath)
        }


        // Cancellation here still counts as success (true). Missing connectivity, serial or user
        // below returns false.
        if (cancelled.get()) {
            return true
        }

        // ensure we have an online connection
        if (!TPClient.SINGLETON.ready()) {
            return false
        }

        // ensure we have a serial and a user
        if (device.serial == null) return false
        UserManager.SINGLETON?.refresh()
        val user = UserManager.SINGLETON?.user
        if (user == null || user.id == null) return false
        val userId = user.id

        // get the file listing from that cloud
        val remoteFileListing: MutableMap<String, FileMetadata> = HashMap()
        // A user id of 0 skips the listing request. With no remote files, nothing is downloaded
        // and every local ".bin" counts as new for upload.
        val remoteFiles: List<FileMetadata> = if (userId == 0L) {
            ArrayList()
        } else {
            val responseType: Type = object : TypeToken<List<FileMetadata?>?>() {}.type
            try {
                val response = TPClient.SINGLETON.doGet<List<FileMetadata>>(
                    responseType,
                    String.format("/rest/users/headunits/list/%d/%d/%s", userId, device.manufacturerId, device.serial))
                if (response.code == HttpURLConnection.HTTP_OK && response.result != null) {
                    response.result!!
                } else ArrayList()
            } catch (e: IOException) {
                // A failed listing is treated as an empty cloud rather than aborting, so uploads
                // below still run.
                Log.e(Companion.TAG, "Failed to query for remote config files listing", e)
                ArrayList()
            }
        }

        for (file in remoteFiles) {
            // When filenames repeat in the listing, the later entry replaces the earlier one.
            remoteFileListing[file.filename] = file
        }

        val cachedConfigFile = File(SyncConfigCloudWorker.getCloudCachedConfigDir(context, device), "stages_config.bin")

        // find our sync tracker we use for cloud to local
        val cloudToLocalSync = deviceControl.getLastSyncFromCloud(Model.ModelType.ALL)

        // find our sync tracker we use for local to cloud
        val localToCloudSync = deviceControl.getLastSyncToCloud(Model.ModelType.ALL)

        // check to see if we have any local changes since our last cloud sync
        val localToCloudSyncUnpushed = deviceControl.database.lastSeq > localToCloudSync.lastSeq

        // check to see if we have config files to pull from the cloud
        // if we do, process them locally, then upload our local changes to the cloud if we have any

        // for each cloud file
        for (cloudFile in remoteFileListing.values) {
            // Stops further downloads, but any work already done is kept and the parse and upload
            // steps below still run.
            if (cancelled.get()) break
            try {
                download(context, cloudFile, userId)
            } catch (e: IOException) {
                Log.w("Failed to download file", e)
            }
        }

        // see if we should parse the remote file
        if (cachedConfigFile.lastModified() > cloudToLocalSync.updatedAt) {
            // parse it, or use empty changes if it is missing
            val remoteChanges: Model.Changes = if (!cachedConfigFile.exists()) {
                Model.Changes.newBuilder().build()
            } else {
                cachedConfigFile.inputStream().use {
                    try {
                        Model.Changes.parseFrom(it)
                    } catch (e: IOException) {
                        throw e
                    }
                }
            }

            // store the changes in the cache
            deviceControl.putCacheChanges(remoteChanges)
            if (!remoteChanges.isEmpty()) {
                deviceControl.notifyDeviceSynced()
            }

            // update the tracking
            deviceControl.updateSync(cloudToLocalSync, deviceControl.database.lastSeq)
        }

        // if there are unpushed we need to upload our files
        if (localToCloudSyncUnpushed) {
            // create the upload file
            val uploadFile = File(SyncConfigCloudWorker.getCloudUploadConfigDir(context, deviceControl.device), "stages_config.bin")
            // Activity changes are left out of the upload file; they stay local.
            val localChanges = deviceControl.getCacheChanges(-1)
                .filter(drop=setOf(ChangesType.ACTIVITIES))
            // This overwrites any earlier pending upload file of the same name, so only the latest
            // snapshot is sent.
            uploadFile.createNewFile()
            uploadFile.outputStream().use { f ->
                try {
                    localChanges.writeTo(f)
                } catch (e: IOException) {
                    // Deleting a partly written file keeps a truncated config out of the upload
                    // loop on a later run.
                    if (!uploadFile.delete()) {
                        Log.w(Companion.TAG, "Failed to delete file " + uploadFile.absolutePath + " on exception")
                    }
                    throw e
                }
            }

            // upload all the files, overwrite existing cloud files, purge already uploaded files

            val uploadDir = SyncConfigCloudWorker.getCloudUploadConfigDir(context, deviceControl.device)
            var allUploaded = true
            if (uploadDir.exists()) {
                val uploadFiles = uploadDir.listFiles()
                if (uploadFiles != null) {
                    for (file in uploadFiles) {
                        if (cancelled.get()) {
                            allUploaded = false
                            break
                        }

                        val localFileName = file.name
                        val remoteFile = remoteFileListing[localFileName]
                        // A file is uploaded when the cloud has no entry of that name or the local
                        // copy is newer. Otherwise the cloud already holds it and the local copy
                        // is purged. A failed upload keeps the file, so the next run retries it.
                        if (remoteFile == null || file.lastModified() > remoteFile.lastModifiedTs) {
                            // Only ".bin" files are sent. Other newer or unknown files stay in the
                            // directory untouched.
                            if (localFileName.endsWith(".bin")) {
                                try {
                                    upload(file, userId, deviceControl.device)
                                    file.delete()
                                } catch (e: IOException) {
                                    Log.e(TAG, "Failed to upload file: " + file.absolutePath, e)
                                    allUploaded = false
                                }
                            }
                        } else {
                            file.delete()
                        }
                    }
                }
            } else {
                Log.w(TAG, "Uploads directory does not exist.")
            }

            // update the local to cloud sync tracking
            if (allUploaded) {
                deviceControl.updateSync(localToCloudSync, deviceControl.database.lastSeq)
            }
        }

        return true
    }

    override fun run(context: Context, state: DeviceState): Boolean {
        var ret = false

        Log.i(TAG, "BEGIN ")
        try {
            ret = process(context)
        }
        catch (e: Exception) {
            Log.e(TAG, "Worker failed", e)
            // Any exception from process marks the config task as errored and makes run return
            // false.
            state.update(deviceControl.device, DeviceState.TaskType.config, null, DeviceState.TaskState.error, null, 0)
        }
        Log.i(TAG, "END ")

        return ret
    }

    companion object {
        fun getCloudCachedConfigDir(context: Context, device:Device):File {
            return File(context.filesDir, String.format("configs/%s/cloud", device.mac))
        }
        fun getCloudUploadConfigDir(context: Context, device:Device):File {
            return File(context.filesDir, String.format("configs/%s/upload", device.mac))
        }
    }
}
