/*
 * Wraps an OnIncomingCallWorker as a Runnable, so processIncoming can run it on its own thread
 * with a fresh DeviceState.
 */
package com.drabetec.link.services

import android.content.Context

import com.drabetec.link.cloud.workers.OnIncomingCallWorker
import com.drabetec.link.device.DeviceState

class OnIncomingCallRunnable(
        val worker: OnIncomingCallWorker,
        val context: Context
    ) : Runnable
{
    override fun run() {
        worker.run(context, DeviceState())
    }
}
