/*
 * Encodes a gear-state event after the gearing operation and notification sub-operation codes:
 * model type, front and rear gear indices, tooth counts, the dream-drive flag and its big step. It
 * is an EventMessage, not a request.
 */
package com.drabetec.smartbike.ble.messages

import com.drabetec.utils.writeUInt16
import java.io.ByteArrayOutputStream

data class GearingNotificationMessage(val modelType: ModelType,
                                      val frontIndex: Int,
                                      val rearIndex: Int,
                                      val frontTeeth: Int,
                                      val rearTeeth: Int,
                                      val isDreamDrive: Boolean,
                                      val dreamDriveBigStep: Int) : EventMessage(OPERATION) {

    companion object {
        val OPERATION = Operation.GEARING
        val SUB_OPERATION = GearingSubOperation.NOTIFICATION
    }

    override val isLong: Boolean get() {
        // The 11 bytes are seven single-byte fields plus two two-byte tooth counts.
        return 11 > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        return ByteArrayOutputStream(11).apply {
            write(operation.code)
            write(SUB_OPERATION.code)
            write(modelType.code)
            // Indices and dreamDriveBigStep are written as single bytes, so only their low 8 bits
            // are sent.
            write(frontIndex)
            write(rearIndex)
            writeUInt16(frontTeeth)
            writeUInt16(rearTeeth)
            write(if(isDreamDrive) 1 else 0)
            write(dreamDriveBigStep)
        }.toByteArray()
    }

}
