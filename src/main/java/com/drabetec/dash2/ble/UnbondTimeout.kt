package com.drabetec.dash2.ble

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.unbondWithTimeout(control: Dash2BleControl, context: Context) {
    // The unbond attempt is allowed 10,000 ms (ten seconds) to be handled.
    control.unbond(context = context, handleTimeoutMillis = 10_000)
}
