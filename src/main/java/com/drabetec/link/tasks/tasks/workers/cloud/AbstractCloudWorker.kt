/*
 * Adapts TaskWorker for cloud workers: runTask passes the context and device state to run and
 * returns its Boolean result unchanged.
 */
package com.drabetec.link.tasks.tasks.workers.cloud

import android.content.Context
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.TaskWorker

abstract class AbstractCloudWorker : TaskWorker {
    override fun runTask(context: Context, state: DeviceState): Boolean {
        return run(context, state)
    }

    abstract fun run(context: Context, state: DeviceState): Boolean

    companion object {
        val TAG: String = AbstractCloudWorker::class.java.simpleName
    }
}
