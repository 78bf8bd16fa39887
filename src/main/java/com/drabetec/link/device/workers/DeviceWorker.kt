/*
 * Base for device tasks: holds a device control that may be null, a replaceable device state and a
 * cancellation flag, and bridges the blocking task entry to a suspending run.
 */
package com.drabetec.link.device.workers

import android.content.Context
import com.drabetec.link.device.DeviceControl
import com.drabetec.link.device.DeviceState
import com.drabetec.link.tasks.TaskWorker
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

abstract class DeviceWorker(open val deviceControl: DeviceControl?) : TaskWorker {

    var state: DeviceState = DeviceState()
        protected set
    var cancelled = AtomicBoolean(false)
        private set

    override fun cancel() {
        cancelled.set(true)
    }

    override fun runTask(context: Context, state: DeviceState)
            = runBlocking { run(context, state) }

    abstract suspend fun run(context: Context, state: DeviceState): Boolean
}
