/*
 * Adapts a numeric progress callback to ProgressUpdater with rounding: 12.4 reports 12 and 99.6
 * reports 100.
 */
package com.drabetec.dash2.ble

import com.drabetec.link.tasks.ProgressUpdater
import kotlin.math.roundToInt

internal class PutFileChunkProgress(private val onProgress: ProgressUpdater) : (Number) -> Unit {
    override fun invoke(value: Number) {
        val percent = value.toFloat()
        onProgress.onProgress(percent.roundToInt())
    }
}
