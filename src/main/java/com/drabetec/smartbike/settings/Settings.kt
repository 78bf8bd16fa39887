/*
 * Holds the rider's settings: virtual setups, weight, the control modes and the Bluetooth pairing
 * flag. The settings convert to and from JSON with Moshi. A polymorphic adapter writes each
 * ControlMode with a "type" field holding its ControlModeType name and uses that field to rebuild
 * the matching subclass.
 */
package com.drabetec.smartbike.settings

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.drabetec.smartbike.ble.messages.ButtonAdapter

/**
 * A plain Settings() has an empty controlModes list; default() fills in the modes.
 */
data class Settings(
    var virtualSetups: List<VirtualSetup> = listOf(),
    var currentVirtualSetup: Int = 0,
    var userWeight: Float = DEFAULT_USER_WEIGHT,
    var controlModes: List<ControlMode> = listOf(),
    var currentControlMode: Int = 0,
    var pairWithBluetooth: Boolean = false,
) {
    companion object {
        const val DEFAULT_USER_WEIGHT: Float = 80.0f

        /**
         * Builds settings with one instance of each of the four control modes, each left at its
         * own defaults.
         */
        fun default(): Settings =
            Settings(
                controlModes = listOf(
                    SimulationControlMode(),
                    ErgControlMode(),
                    LevelControlMode(),
                    ExternalControlMode()
                )
            )

        /**
         * The Moshi setup must match toJson, or saved JSON will not read back.
         */
        fun fromJson(json: String): Settings {
            val moshi = Moshi.Builder()
                .add(
                    PolymorphicJsonAdapterFactory.of(ControlMode::class.java, "type")
                        .withSubtype(SimulationControlMode::class.java, ControlModeType.Simulation.name)
                        .withSubtype(ErgControlMode::class.java, ControlModeType.Erg.name)
                        .withSubtype(LevelControlMode::class.java, ControlModeType.Level.name)
                        .withSubtype(ExternalControlMode::class.java, ControlModeType.External.name)
                )
                .add(KotlinJsonAdapterFactory())
                .add(ButtonAdapter())
                .build()
            val adapter = moshi.adapter(Settings::class.java)
            // The JSON literal null makes fromJson return null, and the !! then throws
            // NullPointerException.
            return adapter.fromJson(json)!!
        }
    }

    /**
     * The adapter setup here mirrors fromJson, so the JSON it writes can be read back.
     */
    fun toJson(): String {
        val moshi = Moshi.Builder()
            .add(
                PolymorphicJsonAdapterFactory.of(ControlMode::class.java, "type")
                    .withSubtype(SimulationControlMode::class.java, ControlModeType.Simulation.name)
                    .withSubtype(ErgControlMode::class.java, ControlModeType.Erg.name)
                    .withSubtype(LevelControlMode::class.java, ControlModeType.Level.name)
                    .withSubtype(ExternalControlMode::class.java, ControlModeType.External.name)
            )
            .add(KotlinJsonAdapterFactory())
            .add(ButtonAdapter())
            .build()
        val adapter = moshi.adapter(Settings::class.java)
        return adapter.toJson(this)
    }
}
