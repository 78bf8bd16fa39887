/*
 * Turns a Model.Changes into the filenames of activities that are neither collected nor deleted,
 * for workers built on DashUpdateRideListsWorker.
 */
package com.drabetec.dash2.workers

import com.drabetec.dash2.protobuf.Model
import com.drabetec.link.device.workers.DashUpdateRideListsWorker

abstract class UpdateRideListsDeviceWorker : DashUpdateRideListsWorker() {
    companion object {
        /**
         * Keeps the order of activitiesList; empty input gives an empty mutable list.
         */
        fun toRideFileNames(changes: Model.Changes): MutableList<String> {
            val result = mutableListOf<String>()
            changes.activitiesList.forEach { activity ->
                if (!activity.collected && !activity.deleted) {
                    result.add(activity.filename)
                }
            }
            return result
        }
    }
}
