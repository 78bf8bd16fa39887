package com.drabetec.smartbike.ble

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs the three loops as children of one scope, so this returns only after all three end or one
 * fails.
 */
internal suspend fun SmartBikeBleControl.runAll() = coroutineScope {
    val job1 = async(coroutineContext) { runJob1(this) }
    val job2 = async(coroutineContext) { runJob2(this) }
    val job3 = async(coroutineContext) { runJob3(this) }

    // Set before awaiting, since the loops never finish while the scope is active.
    isReady.set(true)
    awaitAll(job1, job2, job3) 
}
