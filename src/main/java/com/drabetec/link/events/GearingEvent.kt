/*
 * Event reporting a mac's gear state as front and rear indices and teeth counts, plus model type
 * and the DreamDrive flag and big step, serialized to JSON.
 */
package com.drabetec.link.events

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.link.device.DeviceEvent

@ExperimentalStdlibApi
class GearingEvent(
    mac: String,
    val modelType: Int,
    val frontIndex: Int,
    val rearIndex: Int,
    val frontTeeth: Int,
    val rearTeeth: Int,
    val isDreamDrive: Boolean,
    val dreamDriveBigStep: Int
) : DeviceEvent(ID, mac) {
    companion object {
        const val ID = "GEARING_EVENT"
        /**
         * Built once for the class and shared by every instance's toJson.
         */
        private val moshi = Moshi.Builder().run {
            add(KotlinJsonAdapterFactory())
            build()
        }
        private val jsonAdapter = moshi.adapter(GearingEvent::class.java)
    }
    override fun toJson(): String = jsonAdapter.toJson(this)
}
