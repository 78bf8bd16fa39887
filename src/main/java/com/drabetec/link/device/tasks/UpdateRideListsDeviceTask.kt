/*
 * Declares a task named after its class that passes no worker to Task and has no device to report.
 */
package com.drabetec.link.device.tasks

import com.drabetec.link.device.Device
import com.drabetec.link.tasks.Task

// Placeholder task without a worker or device
class UpdateRideListsDeviceTask protected constructor() :
    Task(UpdateRideListsDeviceTask::class.java.simpleName, null) {
    override val device: Device
        get() = throw NullPointerException()

    companion object
}
