/*
 * Event reporting a zero reset's status with left and right calibration values for a mac. The
 * companion's Moshi registers ZeroResetStatusAdapter, so status is written as its integer code
 * rather than the enum name.
 */
package com.drabetec.link.events

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.link.device.DeviceEvent

@ExperimentalStdlibApi
class ZeroResetEvent(
    mac: String,
    val status: ZeroResetStatus,
    val leftPowerMeterCalibration: Int = 0,
    val rightPowerMeterCalibration: Int = 0
) : DeviceEvent(ID, mac) {
    companion object {
        const val ID = "ZERO_RESET_EVENT"
        private val moshi = Moshi.Builder().run {
            add(KotlinJsonAdapterFactory())
            add(ZeroResetStatusAdapter())
            build()
        }
        private val jsonAdapter = moshi.adapter(ZeroResetEvent::class.java)
    }
    override fun toJson(): String = jsonAdapter.toJson(this)

    /**
     * Leaves out mac, so events for different devices print alike.
     */
    override fun toString(): String =
        "ZeroResetEvent(status=$status, leftPowerMeterCalibration=$leftPowerMeterCalibration, rightPowerMeterCalibration=$rightPowerMeterCalibration)"

}
