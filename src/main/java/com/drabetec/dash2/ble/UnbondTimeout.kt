package com.drabetec.dash2.ble

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

internal suspend fun CoroutineScope.unbondWithTimeout(control: Dash2BleControl, context: Context) {
    // The unbond attempt is allowed 10,000 ms (ten seconds) to be handled.
    control.unbond(context = context, timeMillis = 10_000)
}

/**
 * Unbonds from a caller that cannot suspend, blocking until the attempt ends or times out.
 */
internal fun Dash2BleControl.unbondBlocking(context: Context) = runBlocking { unbondWithTimeout(this@unbondBlocking, context) }
