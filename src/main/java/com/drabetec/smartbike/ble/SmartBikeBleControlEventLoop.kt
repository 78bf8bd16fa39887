/*
 * Reads events from the current connection's receive channel with readEvent and forwards each one
 * to the shared eventChannel. It runs until the scope stops being active or a cancellation is
 * rethrown. While no receive channel is set, it polls every two seconds.
 */
package com.drabetec.smartbike.ble

import android.util.Log
import com.drabetec.utils.TAG
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SmartBikeBleControl.runEventLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        // The field is copied into a local so that the null check and the read use the same
        // channel, even if the field is replaced meanwhile.
        val eventChannel = this.eventReceiveChannel
        if (eventChannel != null) {
            try {
                val message = readEvent(eventChannel)
                this.eventChannel.send(message)
            } catch (e: TimeoutCancellationException) {
                Log.e(scope.TAG, "Failed to read event.", e)
            } catch (e: CancellationException) {
                Log.w(scope.TAG, "Event handling cancelled.")
                throw (e)
            }
            catch (e: ClosedReceiveChannelException) {
                // The link was closed: wait for the next connection's subscription.
                this.eventReceiveChannel = null
            }
            catch (e: Exception) {
                Log.e(scope.TAG, "Failed to read event.", e)
            }
        } else {
            delay(2000)
        }
    }
}
