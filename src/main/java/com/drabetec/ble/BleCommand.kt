/*
 * Base for BLE commands: each instance owns one Job and runs its coroutines on Dispatchers.IO
 * under it, while subclasses implement executeNoReturn with a timeout.
 */
package com.drabetec.ble

import com.norlenex.able.experimental.Gatt
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * Base class that wraps a command and supports cancellation and timeouts.
 */
abstract class BleCommand : CoroutineScope {
    open val defaultTimeoutMillis = 30000L

    private var job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Callers that omit timeoutMillis get this instance's defaultTimeoutMillis, including a
     * subclass override of it.
     */
    abstract suspend fun executeNoReturn(gatt: Gatt, maxPacketSize: Int, timeoutMillis: Long = defaultTimeoutMillis)
}
