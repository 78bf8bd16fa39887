package com.drabetec.ble.services.cps

import java.nio.charset.Charset

/**
 * Every subclass passes operation NONE and end-of-message value 0 to Message.
 */
abstract class CpsControlPointMessage protected constructor() :
    Message(Operation.NONE, 0) {

    companion object {
        private val charset: Charset = Charsets.UTF_8
    }
}
