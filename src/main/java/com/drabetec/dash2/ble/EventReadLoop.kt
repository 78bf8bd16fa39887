package com.drabetec.dash2.ble

import android.util.Log
import com.drabetec.utils.TAG
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Moves events from eventReceiveChannel to eventChannel until the coroutine is cancelled. While
 * there is no open source channel it polls every 2000 ms.
 */
internal suspend fun Dash2BleControl.readEvents() {
    // Checks the running coroutine, not the receiver's own scope
    while (kotlin.coroutines.coroutineContext.isActive) {
        val eventChannel = eventReceiveChannel
        if (eventChannel == null) {
            delay(2000)
        } else {
            try {
                val event = readEvent(eventChannel)
                this.eventChannel.send(event)
            } catch (timeout: TimeoutCancellationException) {
                Log.e(TAG, "Failed to read event.", timeout)
            } catch (cancel: CancellationException) {
                Log.w(TAG, "Event handling cancelled.")
                throw cancel
            } catch (closed: ClosedReceiveChannelException) {
                // The link dropped and its channel with it; poll until a connect opens the next.
                delay(2000)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read event.", e)
            }
        }
    }
}
