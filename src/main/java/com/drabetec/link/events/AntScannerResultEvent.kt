/*
 * Event carrying one ANT scan result, an antId and rssi for a mac, serialized to JSON through a
 * reflective Moshi adapter.
 */
package com.drabetec.link.events

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.link.device.DeviceEvent

internal class AntScannerResultEvent (
        mac: String,
        val antId: Int = 0,
        val rssi: Int = 0
) : DeviceEvent(ID, mac ) {
    companion object {
        const val ID = "ANT_SCANNER_RESULT_EVENT"
    }
    /**
     * A new Moshi and adapter are built on every call.
     */
    override fun toJson(): String = Moshi.Builder().run {
        add(KotlinJsonAdapterFactory())
        build()
    }.adapter(AntScannerResultEvent::class.java).toJson(this)
}
