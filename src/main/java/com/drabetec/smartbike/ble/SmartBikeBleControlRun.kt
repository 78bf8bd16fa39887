/*
 * Runs the event, command and connection state loops concurrently in one scope and suspends until
 * all three finish.
 */
package com.drabetec.smartbike.ble

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SmartBikeBleControl.runAll() = coroutineScope {
    val eventLoop = async(coroutineContext) { runEventLoop(this) }
    val commandLoop = async(coroutineContext) { runCommandLoop(this) }
    val connectionStateLoop = async(coroutineContext) { runConnectionStateLoop(this) }

    // Set right after the three loops are launched.
    isReady.set(true)
    awaitAll(eventLoop, commandLoop, connectionStateLoop) 
}
