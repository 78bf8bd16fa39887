/*
 * Unit of work run by Task; runTask reports success.
 */
package com.drabetec.link.tasks

import android.content.Context
import com.drabetec.link.device.DeviceState

interface TaskWorker {
    fun cancel()
    fun runTask(context: Context, state: DeviceState): Boolean
}
