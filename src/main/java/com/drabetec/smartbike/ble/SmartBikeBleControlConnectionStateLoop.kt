/*
 * Feeds connection state changes into onConnectionStateChanged, reading them one at a time from a
 * channel, until the scope stops being active. Exceptions from a change are logged or ignored, so
 * the loop keeps going.
 */
package com.drabetec.smartbike.ble

import android.util.Log
import com.drabetec.ble.BleDeviceControl
import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SmartBikeBleControl.runConnectionStateLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            // The channel field is null between connections, and polling once a second waits for
            // the next subscription to set it.
            if (onConnectionStateChangeChannel != null) {
                val change = onConnectionStateChangeChannel!!.receive()
                onConnectionStateChanged(BleDeviceControl.BleConnectionState.valueOf(change.newState))
            } else {
                delay(1000)
            }
        } catch (e: TimeoutCancellationException) {
            // Ignore.
        } catch (e: CancellationException) {
            // Cancellation is only logged here, so the loop continues while the scope is still
            // active.
            Log.w(scope.TAG, "onConnectionStateChange handler cancelled.")
        } catch (e: ClosedReceiveChannelException) {
            // The link was closed: wait for the next connection's subscription.
            onConnectionStateChangeChannel = null
        } catch (e: Exception) {
            Log.e(scope.TAG, "onConnectionStateChange handler failed.", e)
        }
    }
}
