/*
 * Maps each gearing sub-operation to its wire code; fromCode returns null for unknown codes.
 */
package com.drabetec.smartbike.ble.messages

enum class GearingSubOperation(val code: Int) {
    SUBSCRIPTION(0),
    NOTIFICATION(1),
    TRANSFER(2),
    FRAGMENT(3);

    companion object {
        @JvmField
        val map = values().associateBy{ it.code }
        fun fromCode(code: Int) = map[code]
    }
}
