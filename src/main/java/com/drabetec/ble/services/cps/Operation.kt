/*
 * Maps control point op codes to named operations; valueOf throws IllegalArgumentException for a
 * code not listed here.
 */
package com.drabetec.ble.services.cps

enum class Operation(val code: Int) {
    GET_CRANK_LENGTH(0x5),
    START_ENHANCED_OFFSET_COMPENSATION(0x10),
    RESPONSE(0x20),
    NONE(0xff);

    companion object {
        private val map = values().associateBy(Operation::code)
        fun valueOf(code: Int) = map[code] ?: throw IllegalArgumentException("Bad code: $code")
    }
}
