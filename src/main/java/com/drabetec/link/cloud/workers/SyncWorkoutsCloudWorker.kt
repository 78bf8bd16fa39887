/*
 * Keeps a local folder of workout files and the head unit's workout cache in step with a map of
 * remote workouts keyed by id. refreshFilesCache lists cached files with the current format's
 * extension, deletes those no longer remote, downloads new or newer ones through download, and
 * drops from the map any entry it could not fetch. refreshDeviceCache then purges device records
 * that are deleted or gone remotely and pushes every remaining entry with a CRC of its cached
 * file. All three cast this to SyncCalendarWorkoutsCloudWorker for the file format, so any other
 * subclass fails with ClassCastException.
 */
package com.drabetec.link.cloud.workers

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.database.model.Workout
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.utils.isEmpty
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.tasks.workers.CachedActivity
import java.io.File
import java.io.IOException
import java.util.Locale
import valderex.com.au.api.TPClient

abstract class SyncWorkoutsCloudWorker: SyncFilesCloudWorker<Model.Workout>() {

    /**
     * extension names cached files and cloudPath is the format segment of the download URL.
     */
    enum class WorkoutFileFormat(val extension: String, val cloudPath: String, val fileNameSuffix: String) {
        DASH1("swo", "stages", ""),
        DASH2("fit", "fitdash", "-dash"),
        FIT("fit", "fit", "")
    }

    /**
     * The path is built from the id without its domain and the format's cloudPath, e.g. FIT with
     * an id part of 42 gives /rest/workouts/download/power/fit/42.
     */
    fun download(workoutId: String, file: File, updatedAt: Long) {
        val idWithoutDomain = getIdWithoutDomain(workoutId)
        val path = String.format(Locale.US, "/rest/workouts/download/power/%s/%d", (this as SyncCalendarWorkoutsCloudWorker).workoutFileFormat.cloudPath, idWithoutDomain)
        val response = TPClient.SINGLETON.doGetDownload(downloadDirectory, path, true)
        var success = false
        // Success needs a 200 response, an existing File result and a successful rename; anything
        // else ends in the IOException below, which refreshFilesCache catches.
        if (response.code == 200) {
            val downloaded = response.result as? File
            if (downloaded?.exists() == true) {
                if (downloaded.renameTo(file)) {
                    // The file's modified time is set to the server's updatedAt so
                    // refreshFilesCache can later tell whether the remote copy is newer.
                    file.setLastModified(updatedAt)
                    success = true
                } else {
                    // A download that cannot be moved into place is deleted rather than left in
                    // downloadDirectory.
                    downloaded.delete()
                }
            }
        }

        if (!success) {
            throw IOException("Failed to download workout: $workoutId")
        }
    }

    override fun refreshDeviceCache(deviceControl: DeviceControl, remoteMap: MutableMap<String, Model.Workout>) {
        val dash2DeviceControl = deviceControl as Dash2DeviceControl
        val dash2Database = dash2DeviceControl.database
        val worker = this as SyncCalendarWorkoutsCloudWorker
        val changes = dash2DeviceControl.getCacheChanges(0, worker.modelType, true)
        changes.workoutsList.forEach {
            // The condition reduces to "not remote, or marked deleted", so such records are purged
            // before the fresh set is pushed.
            if (remoteMap.containsKey(it.id) && it.deleted || !remoteMap.containsKey(it.id)) {
                Workout.getById(dash2Database, it.id).purge(dash2Database)
            }
        }

        val modelsBuilder = Model.Changes.newBuilder()

        remoteMap.forEach {
            val file = File("$cacheDirectory/${it.key}.${worker.workoutFileFormat.extension}")
            // The CRC comes from the cached file, which refreshFilesCache has just written for
            // each entry it kept.
            modelsBuilder.addWorkouts(Model.Workout.newBuilder(it.value).setCrc32(CachedActivity.calculateCrc(file).toInt()).build())
        }

        val models = modelsBuilder.build()
        // Changes are pushed and the sync point updated only when there is at least one workout to
        // send.
        if (!models.isEmpty()) {
            dash2DeviceControl.putCacheChanges(models)
            dash2DeviceControl.updateSync(dash2DeviceControl.getLastSyncFromCloud(worker.modelType), dash2DeviceControl.database.lastSeq)
        }
    }

    override fun refreshFilesCache(remoteMap: MutableMap<String, Model.Workout>) {
        val allFiles = HashMap<String, File>()
        // Files are named and filtered with workoutFileFormat, the same format that
        // refreshDeviceCache builds names from.
        val format = (this as SyncCalendarWorkoutsCloudWorker).workoutFileFormat
        // listFiles returns null when the folder is missing or unreadable, leaving the map empty;
        // keys drop the extension, so "abc.fit" becomes "abc".
        val files = cacheDirectory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.name.endsWith(".${format.extension}")) {
                    allFiles[file.nameWithoutExtension] = file
                }
            }
        }

        // Delete any existing files from the cache that are no longer in use.
        allFiles.forEach {
            if (!remoteMap.containsKey(it.key)) {
                it.value.delete()
            }
        }

        // Entries whose download fails or comes back empty are collected here and dropped from the map.
        val missingFiles = mutableListOf<String>()

        // Update the local cache with any newer workout files.
        remoteMap.forEach {
            var file = allFiles[it.key]
            if (file != null) {
                // Example: a file last modified at 1000 with a remote updatedAt of 2000 is deleted
                // and removed here, so the check below downloads it again.
                if (it.value.updatedAt > file.lastModified()) {
                    // The remote file has a new modified time so delete the outdated file.
                    file.delete()
                    allFiles.remove(it.key)
                }
            }

            if (!allFiles.containsKey(it.key)) {
                // We didn't already have the file, fetch a new copy
                file = File(cacheDirectory, "${it.key}.${format.extension}")
                try {
                    download(it.key, file, it.value.updatedAt)
                    // An empty download counts as missing, and the empty file is removed.
                    if (file.length() == 0L) {
                        file.delete()
                        missingFiles.add(it.key)
                    }
                } catch (e: IOException) {
                    missingFiles.add(it.key)
                }
            }
        }

        // Removal waits until after the loop because changing remoteMap inside its own forEach
        // would throw ConcurrentModificationException for the standard map types.
        missingFiles.forEach {
            remoteMap.remove(it)
        }
    }
}
