/*
 * Builds a fixed two-byte ride-state packet: the operation byte followed by the protobuf number of
 * the ride action, which defaults to RIDE_END.
 */
package com.drabetec.dash2.ble.messages

import com.drabetec.dash2.protobuf.Event

import java.io.ByteArrayOutputStream

class RideActionMessage(
    val rideAction: Event.RideAction = Event.RideAction.RIDE_END
) : Message(OPERATION) {

    /**
     * The packet never grows, so it is long only when maxPacketSize is below 2.
     */
    override fun isLong() = 2 > maxPacketSize

    override fun toPacket(): ByteArray {
        val stream = ByteArrayOutputStream(2)
        stream.write(operation.code)
        // ByteArrayOutputStream.write keeps only the low 8 bits of the enum number.
        stream.write(rideAction.number)
        return stream.toByteArray()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RideActionMessage) return false

        if (rideAction != other.rideAction) return false

        return true
    }

    override fun hashCode(): Int {
        return rideAction.hashCode()
    }

    override fun toString(): String {
        return "RideActionMessage(rideAction=$rideAction)"
    }

    companion object {
        val OPERATION = Operation.RIDE_STATE
    }
}
