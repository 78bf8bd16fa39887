/*
 * Takes queued commands one at a time and runs each against the current GATT connection until the
 * given scope stops being active. A command whose execution throws an exception is logged, and the
 * loop goes on with the next one.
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

internal suspend fun SmartBikeBleControl.runCommandLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        // Commands are only taken while connected; otherwise they stay queued and the loop
        // rechecks every second.
        if (isConnected) {
            val command = channel.receive()
            try {
                val gatt= this.gatt
                command.executeNoReturn(gatt, maxPacketSize)
            } catch (e: TimeoutCancellationException) {
                Log.e(scope.TAG, "Command failed: $command", e)
            } catch (e: CancellationException) {
                Log.w(scope.TAG, "Command channel cancelled.")
            } catch (e: ClosedReceiveChannelException) {
                // Ignore.
            } catch (e: Exception) {
                Log.e(scope.TAG, "Command failed: $command", e)
            }
        } else {
            delay(1000)
        }
    }
}
