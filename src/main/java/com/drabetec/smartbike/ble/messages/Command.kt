/*
 * Enum of command codes 0x0 to 0x7, with a lookup from code to constant.
 */
package com.drabetec.smartbike.ble.messages

enum class Command(val code: Int) {

    FACTORY_RESET(0x0),
    FACTORY_RESET_IN_PROGRESS(0x1),

    GET_STATUS(0x2),
    STATUS_NOT_CONFIGURED(0x3),
    STATUS_CONFIGURED(0x4),

    SET_UICR(0x5),
    SET_UICR_IN_PROGRESS(0x6),

    ERROR_INVALID_CRC(0x7);

    companion object {
        /**
         * Looking up a code with no matching constant gives null.
         */
        @JvmField
        val map = values().associateBy(Command::code)
    }
    
}
