/*
 * Passes numeric progress on to ProgressUpdater, rounded to the nearest integer, so 42.5 reports
 * 43.
 */
package com.drabetec.dash2.ble

import com.drabetec.link.tasks.ProgressUpdater
import kotlin.math.roundToInt

internal class GetFileProgress(private val onProgress: ProgressUpdater) : (Number) -> Unit {
    override fun invoke(value: Number) {
        val percent = value.toFloat()
        onProgress.onProgress(percent.roundToInt())
    }
}
