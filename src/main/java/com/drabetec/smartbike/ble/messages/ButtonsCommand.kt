/*
 * Command codes for setting or getting buttons. fromCode returns null for unknown codes.
 */
package com.drabetec.smartbike.ble.messages

enum class ButtonsCommand(val code: Int) {
    SET(0),
    GET(1);

    companion object {
        private val map = values().associateBy(ButtonsCommand::code)
        fun fromCode(code: Int) = map[code]
    }
}
