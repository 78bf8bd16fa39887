/*
 * Maps the result byte of a control point response to a named outcome; valueOf throws
 * IllegalArgumentException for any unlisted byte.
 */
package com.drabetec.ble.services.cps

enum class ControlPointResponse(val code: Int) {
    SUCCESS(0x1),
    OP_CODE_NOT_SUPPORTED(0x2),
    INVALID_PARAMETER(0x3),
    OPERATION_FAILED(0x4),
    CCCD_IMPROPERLY_CONFIGURED(0xfd);

    companion object {
        private val map = values().associateBy(ControlPointResponse::code)
        fun valueOf(code: Int) = map[code] ?: throw IllegalArgumentException("Bad code: $code")
    }
}
