/*
 * Lists the opcodes written as each packet's first byte; map resolves codes during parsing.
 */
package com.drabetec.ble.services.ftms

enum class Operation(val code: Int) {
    SET_INDOOR_BIKE_SIMULATION_PARAMETERS(17),
    SET_TARGET_POWER(5),
    SET_RESISTANCE_LEVEL(4),
    RESPONSE(128),
    NONE(0xff);

    companion object {
        val map = values().associateBy { it.code }
    }
}
