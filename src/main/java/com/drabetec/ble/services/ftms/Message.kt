/*
 * Base type for control point messages and the parser that turns raw packets back into them.
 * Subclasses supply toPacket, and toValidPacket rejects any result longer than maxPacketSize.
 * fromPacket reads the first byte as an opcode, looks it up in Operation.map, and decodes the
 * remaining bytes as little-endian for the three set commands. RESPONSE and NONE packets become
 * empty messages, and their other bytes are not read.
 */
package com.drabetec.ble.services.ftms

import com.drabetec.utils.int16
import com.drabetec.utils.toUInt8
import com.drabetec.utils.uint8
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * maxPacketSize defaults to 20 and is mutable, so each instance can set its own limit before
 * toValidPacket is called.
 */
abstract class Message(val operation: Operation, var maxPacketSize: Int = 20) {
    abstract fun toPacket(): ByteArray

    /**
     * Builds the packet once and rejects it with an IOException when it is too long, so an
     * oversized packet is never returned.
     */
    fun toValidPacket(): ByteArray {
        val res = toPacket()
        if (res.size > maxPacketSize) {
            throw IOException("Invalid packet size: ${res.size} max: $maxPacketSize")
        }
        return res
    }

    companion object {
        private val ENCODING = Charsets.UTF_8

        /**
         * An empty packet throws on packet[0], and an unknown opcode throws
         * IllegalArgumentException. The when must cover every Operation constant, so adding a
         * constant requires a new branch.
         */
        fun fromPacket(packet: ByteArray): Message {
            val opCode = packet[0].toUInt8()
            return when (val operation = Operation.map[opCode] ?: throw IllegalArgumentException("Bad code: $opCode")) {
                Operation.SET_INDOOR_BIKE_SIMULATION_PARAMETERS -> {
                    val buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    // Reading the opcode again moves the buffer past it, so the next read starts
                    // at the payload.
                    val code = buf.get().toUInt8()
                    if (code == FtmsSetIndoorBikeParametersMessage.OPERATION.code) {
                        val windSpeed = buf.int16
                        // The grade comes back from hundredths, so 250 gives 2.5.
                        val grade = buf.int16 / 100f
                        // get() is signed, so a byte written from 200 reads back as -56.
                        val crr = buf.get().toInt()
                        val cw = buf.get().toInt()
                        FtmsSetIndoorBikeParametersMessage(windSpeed, grade, crr, cw)
                    } else {
                        throw IOException(
                            "Wrong operation code, expected: ${FtmsSetIndoorBikeParametersMessage.OPERATION.code}, found: $code"
                        )
                    }
                }
                Operation.SET_TARGET_POWER -> {
                    val buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val code = buf.get().toUInt8()
                    if (code == FtmsSetTargetPowerMessage.OPERATION.code) {
                        val target = buf.int16
                        FtmsSetTargetPowerMessage(target)
                    } else {
                        throw IOException(
                            "Wrong operation code, expected: ${FtmsSetTargetPowerMessage.OPERATION.code}, found: $code"
                        )
                    }
                }
                Operation.SET_RESISTANCE_LEVEL -> {
                    val buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
                    val code = buf.get().toUInt8()
                    if (code == FtmsSetResistanceLevelMessage.OPERATION.code) {
                        // uint8 is used here, unlike the signed reads for crr and cw.
                        val resistance = buf.uint8
                        FtmsSetResistanceLevelMessage(resistance)
                    } else {
                        throw IOException(
                            "Wrong operation code, expected: ${FtmsSetResistanceLevelMessage.OPERATION.code}, found: $code"
                        )
                    }
                }
                // These cases return empty messages without checking the packet length.
                Operation.RESPONSE -> ResponseMessage()
                Operation.NONE -> NoMessage()
            }
        }
    }
}
