/*
 * Status codes of a zero reset, each tied to a distinct integer.
 */
package com.drabetec.link.events

enum class ZeroResetStatus(val value: Int) {
    INITIATED(0),
    SUCCESS(1),
    ERROR_NO_CONNECTION(2),
    ERROR_TIMEOUT(3),
    ERROR_REQUEST(4),
    ERROR_INVALID_CRANK_POSITION(5),
    MANUFACTURER_CODE(6);
    companion object {
        private val map = ZeroResetStatus.values().associateBy(ZeroResetStatus::value)
        /**
         * Looks up by code, so 3 gives ERROR_TIMEOUT, and any code outside 0..6 throws
         * IllegalArgumentException.
         */
        fun valueOf(code: Int) = map[code] ?: throw IllegalArgumentException("Bad code: $code")
    }
}
