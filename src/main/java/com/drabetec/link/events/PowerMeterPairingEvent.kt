/*
 * Event reporting a power meter pairing status code for a mac, serialized to JSON with a Moshi
 * adapter held in the companion.
 */
package com.drabetec.link.events

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.link.device.DeviceEvent

@ExperimentalStdlibApi
class PowerMeterPairingEvent(
        mac: String,
        val status: Int
) : DeviceEvent(ID, mac) {
    companion object {
        const val ID = "POWER_METER_PAIRING_EVENT"
        private val moshi = Moshi.Builder().run {
            add(KotlinJsonAdapterFactory())
            build()
        }
        /**
         * Created once and reused by every toJson call on this class.
         */
        private val jsonAdapter = moshi.adapter(PowerMeterPairingEvent::class.java)
    }
    override fun toJson(): String = jsonAdapter.toJson(this)
}
