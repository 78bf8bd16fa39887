/*
 * Fills a Dash's two ride lists: the names of ride files the device reports holding, and the names
 * of ride files waiting in the phone's pending directory for that device. Both helpers sit on the
 * companion, so callers need no worker instance.
 */
package com.drabetec.link.device.workers

import android.content.Context
import com.drabetec.link.device.Dash
import com.drabetec.link.tasks.tasks.workers.cloud.SyncRideFilesCloudWorker
import java.io.File

abstract class DashUpdateRideListsWorker protected constructor(): DeviceWorker(null) {

    companion object {
        fun setRidesOnDash(device: Dash, rides: MutableList<String>) {
            if (rides.isEmpty()) {
                device.ridesOnDashT = mutableListOf()
            } else {
                device.ridesOnDashT = rides
                    .map { it.trim { c -> c <= ' ' } }
                    .filter { SyncRideFilesCloudWorker.isRideFile(File(it))  }
                    .map { File(it).name }
            }
        }

        fun setRidesOnPhone(context: Context, device: Dash) {
            val destDir = SyncRideFilesCloudWorker.getPendingFileDir(context, device)
            if (destDir.exists() && destDir.isDirectory) {
                // A null from listFiles, as on an I/O error, yields an empty list.
                device.ridesOnPhoneT = destDir.listFiles()
                    ?.filter { SyncRideFilesCloudWorker.isRideFile(it) }
                    ?.map { it.name }
                    ?: mutableListOf()
            } else {
                device.ridesOnPhoneT = mutableListOf()
            }
        }
    }
}
