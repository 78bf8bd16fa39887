package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

/**
 * Request: GET_SETUP_TIME, the operation byte then the setup type (0 = the generic setup files).
 */
class GetSetupTimeRequest : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.GET_SETUP_TIME
    }

    override fun isLong(): Boolean {
        return 2 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val output = ByteArrayOutputStream(2)
        output.write(operation.code)
        // Setup type 0, the generic setup files; this request cannot ask for any other type.
        output.write(0x00)
        return output.toByteArray()
    }
}
