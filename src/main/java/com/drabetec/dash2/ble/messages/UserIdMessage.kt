/*
 * Encodes a user-id message as the operation code, then the status code, then the id's bytes in
 * STRING_ENCODING. toPacket writes the two header bytes and appends what toPayload returns.
 */
package com.drabetec.dash2.ble.messages

import java.io.ByteArrayOutputStream

data class UserIdMessage(
    val status: Status,
    val userId: String = ""
): Message(OPERATION) {
    companion object {
        val OPERATION = Operation.USER_ID
    }

    enum class Status (val code: Int) {
        GET_ID( 0x00 ),
        SET_ID( 0x01 ),
        SUCCESS (0x02),
        ERROR (0x03);

        companion object {
            val map = values().associateBy(Status::code)
        }
    }


    override fun isLong(): Boolean {
        return (2 + userId.length) > maxPacketSize
    }

    override fun toPacket(): ByteArray {
        var payload = toPayload()
        val out = ByteArrayOutputStream(2 + payload.size)
        out.write(operation.code )
        out.write(status.code )
        out.write(toPayload())
        return out.toByteArray()
    }

    fun toPayload(): ByteArray {
        // An empty id, which is the default, yields no payload, so the packet is only the two
        // header bytes.
        if (0 == userId.length) {
            return byteArrayOf()
        }
        // Encoding happens first, so the capacity uses the encoded byte count, which can differ
        // from the character count.
        val userIdBytes = userId.toByteArray(STRING_ENCODING)
        val out = ByteArrayOutputStream(userIdBytes.size)
        out.write(userIdBytes)
        return out.toByteArray()
    }
}
