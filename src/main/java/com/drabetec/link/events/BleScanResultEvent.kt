/*
 * Event carrying one BLE scan result for a mac, with name, rssi, product and model, serialized to
 * JSON through a reflective Moshi adapter.
 */
package com.drabetec.link.events

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.link.device.DeviceEvent

internal class BleScanResultEvent(
    mac: String,
    val name: String,
    val rssi: Int = 0,
    val product: String,
    val model : String
) : DeviceEvent(ID, mac) {
    companion object {
        const val ID = "BLE_SCAN_RESULT_EVENT"
    }
    /**
     * A new Moshi and adapter are built on every call.
     */
    override fun toJson(): String = Moshi.Builder().run {
        add(KotlinJsonAdapterFactory())
        build()
    }.adapter(BleScanResultEvent::class.java).toJson(this)
}
