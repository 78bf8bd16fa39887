package com.drabetec.link.cloud.workers

import com.drabetec.dash2.Dash2DeviceControl
import com.drabetec.dash2.database.model.Course
import com.drabetec.dash2.protobuf.Model
import com.drabetec.dash2.utils.isEmpty
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.tasks.tasks.workers.CachedActivity
import java.io.File
import valderex.com.au.api.TPClient

abstract class SyncCoursesCloudWorker: SyncFilesCloudWorker<Model.Course>() {

    override fun refreshDeviceCache(deviceControl: DeviceControl, remoteMap: MutableMap<String, Model.Course>) {
        // Throws ClassCastException for any other DeviceControl; process() only passes
        // Dash2DeviceControl instances.
        deviceControl as Dash2DeviceControl

        val courseFormat = CourseFormat.FIT
        val database = deviceControl.database

        // Delete local records for all deleted, or non-existent course records.
        val deviceChanges = deviceControl.getCacheChanges(0, modelType, true)
        for (course in deviceChanges.coursesList) {
            // Purges a device record when the remote copy is marked deleted or the id is absent
            // from the remote map. Ids present remotely and not deleted are kept.
            if ((remoteMap.containsKey(course.id) && course.deleted) || !remoteMap.containsKey(course.id)) {
                Course.getById(database, course.id).purge(database)
            }
        }

        val cdcChanges = Model.Changes.newBuilder()

        // Create records for all remote courses, with the CRC of the cached file
        for ((k, v) in remoteMap) {
            // Must match the name refreshFilesCache writes, "<id>.<extension>", so the CRC is
            // taken from the file downloaded for this id.
            val file = File(cacheDirectory.toString() + "/" + k + "." + courseFormat.extension)
            // The CRC is narrowed to Int to fit the crc32 field, so values above Int.MAX_VALUE
            // come out negative.
            val crc = CachedActivity.calculateCrc(file).toInt()

            cdcChanges.addCourses(
                Model.Course.newBuilder(v)
                    .setCrc32(crc)
                    .build()
            )
        }

        val cdcChangesList = cdcChanges.build()
        // With an empty remote map nothing is written and the sync markers are left unchanged.
        if (!cdcChangesList.isEmpty()) {
            deviceControl.putCacheChanges(cdcChangesList)
            // The sync point is advanced only after the changes are written, pairing the last
            // cloud sync with the database's current sequence.
            deviceControl.updateSync(deviceControl.getLastSyncFromCloud(modelType), deviceControl.database.lastSeq)
        }
    }

    override fun refreshFilesCache(remoteMap: MutableMap<String, Model.Course>) {
        // Load the cached files by name
        val localFileMap = HashMap<String, File>()
        val courseFormat = CourseFormat.FIT

        // listFiles() returns null if the directory is missing or unreadable; the cache is then
        // treated as empty and every course is downloaded.
        cacheDirectory.listFiles()?.forEach { file ->
            val name = file.name
            if (name.endsWith("." + courseFormat.extension)) {
                localFileMap.put(file.nameWithoutExtension, file)
            }
        }

        // Delete any files in cache which are not in the remote
        localFileMap.forEach { (k, f) ->
            if (!remoteMap.containsKey(k)) {
                f.delete()
            }
        }

        // Download any files which are new
        for ((k, v) in remoteMap) {
            var f = localFileMap[k]

            // Existing course, but out of date. Force re-download; the old copy stays until the new
            // one replaces it.
            if (f != null && v.updatedAt > f.lastModified()) {
                // Removing the entry makes the next check treat the course as new and download it
                // again.
                localFileMap.remove(k)
            }

            if (!localFileMap.containsKey(k)) {
                val cacheFile = File(cacheDirectory, "$k.${courseFormat.extension}")
                val modifiedTime = v.updatedAt

                // Download remote file to app cache directory
                val result = TPClient.SINGLETON.doGetDownload(
                    downloadDirectory,
                    String.format("/rest/users/route/download/%d/%s", SyncFilesCloudWorker.getIdWithoutDomain(k), courseFormat.extension),
                    true)

                // Any non-200 result leaves the course uncached, and it is retried on the next
                // run.
                if (result.code == 200) {
                    val file = result.result as File?
                    if (file != null && file.exists()) {
                        // Then rename to actual cache file name
                        if (file.renameTo(cacheFile)) {
                            // Stamps the file with the remote updatedAt so later runs can compare
                            // it against the remote timestamp.
                            cacheFile.setLastModified(modifiedTime)
                        } else {
                            // A failed rename would otherwise leave the download behind in the
                            // shared download directory.
                            file.delete()
                        }
                    }
                }
            }
        }
    }

    abstract val modelType: Model.ModelType

}
