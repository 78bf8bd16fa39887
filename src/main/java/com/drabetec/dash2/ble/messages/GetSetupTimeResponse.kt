package com.drabetec.dash2.ble.messages

import com.drabetec.utils.writeLong
import java.io.ByteArrayOutputStream

/**
 * Response: GET_SETUP_TIME, the operation byte then the setup time as int64 (0 = not set up).
 */
data class GetSetupTimeResponse(
    val timestamp: Long,
) : Message(OPERATION) {
    companion object {
        val OPERATION = Operation.GET_SETUP_TIME
    }

    override fun isLong(): Boolean {
        // Nine bytes: the operation code and the int64 timestamp. Unlike other responses, there is
        // no status byte.
        return 9 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        val output = ByteArrayOutputStream(9)
        output.write(operation.code)
        output.writeLong(timestamp)
        return output.toByteArray()
    }
}
