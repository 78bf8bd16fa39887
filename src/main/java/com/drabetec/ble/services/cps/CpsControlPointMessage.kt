/*
 * Decodes control point response indications into typed messages. fromPacket reads little-endian
 * bytes strictly in order because each read advances the buffer: response op code, request op
 * code, result, then parameters only on success. A packet that does not start with the RESPONSE
 * code, or that answers an unlisted request, gives null.
 */
package com.drabetec.ble.services.cps

import com.drabetec.utils.int16
import com.drabetec.utils.uint16
import com.drabetec.utils.uint8
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

abstract class CpsControlPointMessage protected constructor() :
    Message(Operation.NONE, 0) {

    companion object {
        private val charset: Charset = Charsets.UTF_8

        /**
         * Reads a control point RESPONSE indication: response code, request operation, result,
         * then the request's response parameter. Other indications give null.
         */
        fun fromPacket(packet: ByteArray): Message? {
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
            if (buffer.uint8 != Operation.RESPONSE.code) {
                return null
            }
            val requestCode = buffer.uint8
            // An unknown result byte throws IllegalArgumentException here, before the request code
            // is checked.
            val result = ControlPointResponse.valueOf(buffer.uint8)
            // For example, a successful crank length reply with a raw value of 345 yields 172.5,
            // and a failed one yields 0.0.
            return when (requestCode) {
                // The crank length is sent in half millimetres.
                Operation.GET_CRANK_LENGTH.code -> CpsGetCrankLengthMessage(
                    if (result == ControlPointResponse.SUCCESS) buffer.uint16 / 2.0 else 0.0
                )
                Operation.START_ENHANCED_OFFSET_COMPENSATION.code ->
                    if (result == ControlPointResponse.SUCCESS) {
                        CpsEnhancedOffsetMessage(result, buffer.int16, buffer.int16)
                    } else {
                        CpsEnhancedOffsetMessage(result)
                    }
                else -> null
            }
        }
    }
}
